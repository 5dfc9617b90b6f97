package com.alvotec.util;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Reads the body of an HTTP response as text.
 */
class HttpResponseReader implements ResponseCallback{
	/**
	 * Get the response body after handleResponse() called.
	 * @return this.body
	 */
	public String getBody(){return this.body;}
	
	/**
	 * Null until handleResponse() has run.
	 */
	private String body;
	
	public void handleResponse(HttpURLConnection con) throws IOException{
		// Holds the whole response stream read as one string.
		body=StreamUtil.readString(con.getInputStream());
	}
}
