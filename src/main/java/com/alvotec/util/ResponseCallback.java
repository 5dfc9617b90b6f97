package com.alvotec.util;

import java.net.HttpURLConnection;

/**
 * Handles the answer of an HTTP request.
 */
public interface ResponseCallback {
	void handleResponse(HttpURLConnection con) throws Exception;
}
