/*
 * Sends one JSON POST request on whatever thread runs it, using the URL, body and headers fixed at
 * construction or changed through the setters beforehand.
 */
package com.calsator.scheduler;

import com.calsator.util.Utilities;

import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.json.JSONObject;

public class SyncWorkThread implements Runnable {
	private static final Logger LOGGER = LogManager.getLogger(SyncWorkThread.class);
	private JSONObject request;
	private String requestUrl;
	private Map requestHeaders;

	public SyncWorkThread(JSONObject request, String requestUrl, Map requestHeaders) {
		this.request = request;
		this.requestUrl = requestUrl;
		this.requestHeaders = requestHeaders;
	}

	@Override
	public void run() {
		try {
			// The response is only logged. A failed request is logged and swallowed, so the thread
			// ends normally and the caller is not told of the failure.
			String response = Utilities.sendPostRequest(requestUrl, request.toString(), ContentType.APPLICATION_JSON,
					requestHeaders);
			LOGGER.debug("RESPONSE: " + response);

		} catch (Exception e) {
			LOGGER.error(e.getMessage(), e);
		}

	}

	public JSONObject getRequest() {
		return request;
	}

	public void setRequest(JSONObject request) {
		this.request = request;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public Map getRequestHeaders() {
		return requestHeaders;
	}

	public void setRequestHeaders(Map requestHeaders) {
		this.requestHeaders = requestHeaders;
	}

}
