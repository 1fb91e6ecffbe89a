package com.syrenor.libs.secnet.client;

/**
 * Gets the response of an asynchronous request.
 */
public interface ResponseListener {
	void onResponse(HttpResponse response);
}
