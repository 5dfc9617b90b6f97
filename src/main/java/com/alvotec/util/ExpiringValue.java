/*
 * Holds a value together with its creation time; it counts as expired once more than timeoutMillis
 * milliseconds have passed since construction or the last reset().
 */
package com.alvotec.util;

/**
 * A value that expires after a timeout.
 */
public class ExpiringValue {
	public Object value;
	
	private long createdTime;
	public long timeoutMillis=1800000;
	
	public void reset(){
		createdTime=System.currentTimeMillis();
	}
	
	/**
	 * 返回true表示过期了.
	 */
	public boolean isExpired(){
		boolean result=false;
		// The comparison is strict, so with a 1000 ms timeout, exactly 1000 ms elapsed is not yet
		// expired.
		if((System.currentTimeMillis()-createdTime)>timeoutMillis){
			result=true;
		}
		return result;
	}
	
	public void refresh() throws Exception{
		
	}
	
	public ExpiringValue(Object value){
		this(value,1800000);
	}
	
	public ExpiringValue(Object value,long timeoutMillis){
		this.value=value;
		this.timeoutMillis=timeoutMillis;
		reset();
	}
}
