/*
 * Holds the status code, message, body and headers of a request result; other classes in this
 * package fill the package-private fields, and the getters expose them with null-safe defaults.
 * forClientFailure wraps a Throwable as a response with status 0 and the throwable's message, and
 * no HTTP status is 0.
 */
package com.syrenor.libs.secnet.client;

import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.syrenor.libs.core.Logger;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpResponse {

	int statusCode;

	String statusMessage;

	HttpBody body;

	Map<String, List<String>> headers;

	public int getStatusCode() {
		return this.statusCode;
	}

	public String getStatusMessage() {
		return this.statusMessage;
	}

	public String getBody() {
		return this.body == null ? null : this.body.getStringBody();
	}

	public byte[] getRawBody() {
		return this.body == null ? null : this.body.getRawBody();
	}

	public Map<String, List<String>> getHeaders() {
		// Callers get a read-only view, and a null map gives an empty one.
		return this.headers == null ? Collections.emptyMap() : Collections.unmodifiableMap(this.headers);
	}

	@Nullable
	public JSONObject getBodyAsJson() {
		// An empty or missing body gives null without logging, and a body that is not a JSON
		// object is logged as a warning and also gives null, so null alone cannot tell the two
		// apart.
		String body = this.getBody();
		if (TextUtils.isEmpty(body)) {
			return null;
		}
		try {
			return new JSONObject(body);
		} catch (JSONException e) {
			Logger.warn(this, "Couldn't parse body", e);
			return null;
		}
	}

	@Override
	public String toString() {
		return "HttpResponse[code=" + this.statusCode + ", message='" + this.statusMessage + "']";
	}

	public static HttpResponse forClientFailure(Throwable failure) {
		HttpResponse response = new HttpResponse();
		response.statusCode = 0;
		// A null exception message gives the text Client failure: null.
		response.statusMessage = "Client failure: " + failure.getMessage();
		return response;
	}
}
