/*
 * Builds an HTTP request through chained setters and hands it to an HttpClient to run, either
 * blocking or with a listener. create calls the package-private constructor, which keeps the
 * application context and sets defaults: GET, 30000 for both timeouts, secure networking on,
 * response handling not in background, and UTF-8 encoding. Each with method changes this one
 * object and returns it, so a request is configured first and then finished by a verb method,
 * which sets the method field before delegating to execute or executeAsync. Unless withHttpClient
 * replaces it, every request uses one static HttpClient built with 4.
 */
package com.syrenor.libs.secnet.client;

import android.content.Context;
import android.util.Base64;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class HttpRequest {

	/**
	 * Created once when the class loads and shared by every request that does not call
	 * withHttpClient.
	 */
	private static final HttpClient defaultHttpClient = new HttpClient(4);

	Context context;

	String url;

	HttpMethod method;

	Map<String, String> headers;

	Map<String, String> queryParams;

	HttpBody body;

	int connectTimeout;

	int readTimeout;

	String encoding;

	boolean secureNetworkingEnabled;

	boolean handleResponseInBackground;

	private HttpClient customHttpClient = defaultHttpClient;

	private static final String CHARSET = "UTF-8";

	HttpRequest(Context context) {
		// Keeps the application context instead of the one passed in, so the request does not hold
		// on to an activity or service context.
		this.context = context.getApplicationContext();

		// Defaults go through the same setters callers use, so any of them can be overridden
		// later; a verb method replaces the method in any case.
		this.withMethod(HttpMethod.GET);
		this.withConnectTimeout(30000);
		this.withReadTimeout(30000);
		this.withSecureNetworking(true);
		this.withHandleResponseInBackground(false);
		this.withEncoding(CHARSET);
	}

	HttpRequest withMethod(HttpMethod method) {
		this.method = method;
		return this;
	}

	public HttpRequest withContentType(String contentType) {
		// Content-Type is stored verbatim, because URL-encoding would turn the slash and semicolon
		// in a value like application/json; charset=utf-8 into percent escapes.
		return this.withHeader("Content-Type", contentType, false);
	}

	public HttpRequest withUrl(String url) {
		this.url = url;
		return this;
	}

	/**
	 * Headers added this way are URL-encoded, so the value a b is sent as a+b; use the
	 * three-argument form for values that must be sent as they are.
	 */
	public HttpRequest withHeader(String name, Object value) {
		return this.withHeader(name, value, true);
	}

	public HttpRequest withHeader(String name, Object value, boolean encodeUrl) {
		// The map is created on first use; a repeated name replaces the earlier value, since a
		// HashMap keeps one value per key.
		if (this.headers == null) {
			this.headers = new HashMap<>();
		}
		try {
			// String.valueOf turns a null value into the text null instead of failing.
			String stringValue = String.valueOf(value);
			this.headers.put(name, encodeUrl ? URLEncoder.encode(stringValue, CHARSET) : stringValue);
		} catch (UnsupportedEncodingException e) {
			// URLEncoder only throws this for an unknown charset name; wrapping it in an unchecked
			// exception lets the setter keep its chaining signature.
			throw new IllegalArgumentException("Invalid header: " + name + "=" + value, e);
		}
		return this;
	}

	public HttpRequest withHeaders(Map<String, Object> headers, boolean encodeUrl) {
		for (Map.Entry<String, Object> entry : headers.entrySet()) {
			this.withHeader(entry.getKey(), entry.getValue(), encodeUrl);
		}
		return this;
	}

	public HttpRequest withHeaders(Map<String, Object> headers) {
		for (Map.Entry<String, Object> entry : headers.entrySet()) {
			this.withHeader(entry.getKey(), entry.getValue(), true);
		}
		return this;
	}

	public HttpRequest withBasicAuth(String username, String password) {
		// The value is Basic followed by Base64 of username:password with no line breaks, so user
		// and pw encode user:pw. It is not URL-encoded, because that would change the + and =
		// characters Base64 can produce. getBytes uses the platform default charset, and a null
		// username or password makes concat throw NullPointerException.
		this.withHeader("Authorization", "Basic " + Base64.encodeToString(username.concat(":").concat(password).getBytes(), Base64.NO_WRAP),
				false);
		return this;
	}

	public HttpRequest withQueryParam(String name, Object value) {
		// Values are URL-encoded here but names are not, and buildUrl joins both as stored.
		if (this.queryParams == null) {
			this.queryParams = new HashMap<>();
		}
		try {
			String stringValue = String.valueOf(value);
			this.queryParams.put(name, URLEncoder.encode(stringValue, CHARSET));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalArgumentException("Invalid query param: " + name + "=" + value, e);
		}
		return this;
	}

	public HttpRequest withBody(byte[] data) {
		this.body = new HttpBody(data);
		return this;
	}

	public HttpRequest withBody(String data) {
		this.body = new HttpBody(data);
		return this;
	}

	public HttpRequest withBody(JSONObject data) {
		// The JSON is turned into a string now, so later changes to the JSONObject are not sent.
		this.body = new HttpBody(data.toString());
		return this;
	}

	public HttpRequest withConnectTimeout(int connectTimeout) {
		this.connectTimeout = connectTimeout;
		return this;
	}

	public HttpRequest withReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
		return this;
	}

	public HttpRequest withEncoding(String encoding) {
		this.encoding = encoding;
		return this;
	}

	public HttpRequest withSecureNetworking(boolean enabled) {
		this.secureNetworkingEnabled = enabled;
		return this;
	}

	public HttpRequest withHandleResponseInBackground(boolean handleResponseInBackground) {
		this.handleResponseInBackground = handleResponseInBackground;
		return this;
	}

	public HttpRequest withHttpClient(HttpClient httpClient) {
		this.customHttpClient = httpClient;
		return this;
	}

	/**
	 * Appends the stored parameters to url, with ? before the first pair and & before each later
	 * one. For url /p with a=1 and b=x y it returns /p?a=1&b=x+y, but pair order follows HashMap
	 * iteration and is not fixed. The url is expected to carry no query of its own, or the result
	 * gets a second ?.
	 */
	public String buildUrl() {
		// With no parameters the url is returned unchanged, even when it is null.
		if (this.queryParams == null || this.queryParams.isEmpty()) {
			return this.url;
		}
		boolean first = true;
		StringBuilder queryBuilder = new StringBuilder();
		for (Map.Entry<String, String> entry : this.queryParams.entrySet()) {
			queryBuilder.append(first ? '?' : '&').append(entry.getKey()).append('=').append(entry.getValue());
			first = false;
		}
		return this.url + queryBuilder.toString();
	}

	@WorkerThread
	HttpResponse execute() {
		return this.customHttpClient.execute(this.context, this);
	}

	void executeAsync(@Nullable ResponseListener responseListener) {
		this.customHttpClient.executeAsync(this.context, this, responseListener);
	}

	/**
	 * Each verb method sets the method before delegating, so the verb chosen here wins over any
	 * earlier withMethod call.
	 */
	@WorkerThread
	public HttpResponse get() {
		return this.withMethod(HttpMethod.GET).execute();
	}

	public void getAsync(@Nullable ResponseListener responseListener) {
		this.withMethod(HttpMethod.GET).executeAsync(responseListener);
	}

	@WorkerThread
	public HttpResponse post() {
		return this.withMethod(HttpMethod.POST).execute();
	}

	public void postAsync(@Nullable ResponseListener responseListener) {
		this.withMethod(HttpMethod.POST).executeAsync(responseListener);
	}

	@WorkerThread
	public HttpResponse head() {
		return this.withMethod(HttpMethod.HEAD).execute();
	}

	public void headAsync(@Nullable ResponseListener responseListener) {
		this.withMethod(HttpMethod.HEAD).executeAsync(responseListener);
	}

	@WorkerThread
	public HttpResponse options() {
		return this.withMethod(HttpMethod.OPTIONS).execute();
	}

	public void optionsAsync(@Nullable ResponseListener responseListener) {
		this.withMethod(HttpMethod.OPTIONS).executeAsync(responseListener);
	}

	@WorkerThread
	public HttpResponse put() {
		return this.withMethod(HttpMethod.PUT).execute();
	}

	public void putAsync(@Nullable ResponseListener responseListener) {
		this.withMethod(HttpMethod.PUT).executeAsync(responseListener);
	}

	@WorkerThread
	public HttpResponse delete() {
		return this.withMethod(HttpMethod.DELETE).execute();
	}

	public void deleteAsync(@Nullable ResponseListener responseListener) {
		this.withMethod(HttpMethod.DELETE).executeAsync(responseListener);
	}

	@WorkerThread
	public HttpResponse trace() {
		return this.withMethod(HttpMethod.TRACE).execute();
	}

	public void traceAsync(@Nullable ResponseListener responseListener) {
		this.withMethod(HttpMethod.TRACE).executeAsync(responseListener);
	}

	/**
	 * The only public way to construct a request, since the constructor is package-private.
	 */
	public static HttpRequest create(Context context) {
		return new HttpRequest(context);
	}
}
