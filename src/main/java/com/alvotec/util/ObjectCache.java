package com.alvotec.util;

import java.util.ArrayList;

/**
 * Cache of objects by key, with a pinned list and a list of recently used entries.
 */
public class ObjectCache {
	/**
	 * Whether get() loads objects that are not in the cache.
	 */
	public boolean enabled=true;
	
	/**
	 * When an entry in recent has reached this hits count and is not already first, get moves it
	 * to the front and resets its count to zero; otherwise each hit adds one.
	 */
	public int promoteAfter=10;
	
	/**
	 * Zero or less leaves recent unbounded; otherwise put first drops the last entry of recent.
	 */
	public int maxEntries=0;
	
	public ArrayList pinned=new ArrayList();
	public ArrayList recent=new ArrayList();

	/**
	 * Get an object from cache according the key.
	 * if can't find the object, then try to load it.
	 * @throws HgException
	 */
	public Object get(String key) throws HgException{
		CacheEntry result=null;
		// Pinned entries are checked first and never go through shouldEvict or hit counting; with
		// duplicate keys the last match wins.
		for(int i=0;i<pinned.size();i++){
			if(((CacheEntry)pinned.get(i)).key.equals(key)){
				result=(CacheEntry) pinned.get(i);
			}
		}
		if(result==null){
			for(int i=0;i<recent.size();i++){
				if(((CacheEntry)recent.get(i)).key.equals(key)){
					result=(CacheEntry)recent.get(i);
					// A true result drops the entry and the lookup falls through to load, as for a
					// miss.
					if(shouldEvict(key,result.value)){
						recent.remove(i);
						result=null;
					}else{
						if (result.hits==promoteAfter&&i!=0){
							recent.remove(i);
							result.hits=0;
							recent.add(0,result);
						}else{
							result.hits++;
						}
					}
					break;
				}
			}
		}else{
			return result.value;	
		}
		if(result==null){
			// A null from load is returned but not cached, so the next get calls load again.
			if(enabled){
				Object v=load(key);
				if(v!=null){
					this.put(key,v);
				}
				return v;
			}else{
				return null;
			}
		}else{
			return result.value;
		}
	}
	
	/**
	 * Subclass should override this method.It's called when the object is retrieved from 
	 * cache; returning true removes the entry.
	 */
	protected boolean shouldEvict(String key,Object value){
		return false;
	}
	
	/**
	 * Remove object from cache.
	 */
	public void remove(String key){
		// Only recent is searched; pinned entries stay.
		for(int i=0;i<recent.size();i++){
			if(((CacheEntry)recent.get(i)).key.equals(key)){
				recent.remove(i);
				break;
			}
		}
	}
	
	/**
	 * Clear the cache.
	 */
	public void clear(){
		recent.clear();
	}
	
	/**
	 * Put an object into the cache.
	 */
	public void put(String key, Object obj){
		// No existing-key check: putting a key twice adds a second entry, and get returns the
		// earlier one.
		if(maxEntries>0){
			if(recent.size()>=maxEntries){
				recent.remove(recent.size()-1);
			}
		}
		recent.add(new CacheEntry(key,obj));
	}

	/**
	 * Subclass should override this method.
	 */
	protected Object load(String key) throws HgException{
		return new Object();
	}

	/**
	 * Constructor that cache is enabled.
	 */
	public ObjectCache(){
		// The boolean constructor sets enabled after this runs, so init always sees enabled as
		// true.
		this.init();
	}
	
	/**
	 * Constructor
	 */
	public ObjectCache(boolean enabled){
		this();
		this.enabled=enabled;
	}
	
	protected void init(){}
}
