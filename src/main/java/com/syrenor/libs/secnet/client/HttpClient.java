/*
 * Runs a request on the calling thread with execute, or on a fixed pool with executeAsync. execute
 * turns the request's URL, method, timeouts, headers and body into an HttpURLConnection and folds
 * the status, headers and body of the reply into an HttpResponse. executeAsync calls execute on a
 * pool thread and hands the result to an optional listener. An IOException comes back as a
 * client-failure response rather than being thrown.
 */
package com.syrenor.libs.secnet.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends requests with HttpURLConnection, running up to the given number of async requests at
 * once. With secure networking on, only https URLs are sent.
 */
public class HttpClient {

	/**
	 * Its size is set by the constructor; async requests beyond that many wait in the pool's
	 * queue.
	 */
	private final ExecutorService executor;

	public HttpClient(int threads) {
		this.executor = Executors.newFixedThreadPool(threads);
	}

	/**
	 * Any IOException, a refused plain http URL among them, gives a status 0 response.
	 */
	@WorkerThread
	public HttpResponse execute(Context context, HttpRequest request) {
		try {
			URL url = new URL(request.buildUrl());
			// Checked before any connection opens, so a refused http URL never reaches the
			// network.
			if (request.secureNetworkingEnabled && !"https".equals(url.getProtocol())) {
				throw new IOException("Secure networking allows only https: " + url);
			}
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			try {
				connection.setRequestMethod(request.method.name());
				connection.setConnectTimeout(request.connectTimeout);
				connection.setReadTimeout(request.readTimeout);
				if (request.headers != null) {
					for (Map.Entry<String, String> header : request.headers.entrySet()) {
						connection.setRequestProperty(header.getKey(), header.getValue());
					}
				}
				if (request.body != null) {
					// A string body is turned into bytes in the request's encoding, not in the
					// body's default one.
					request.body.encoding = request.encoding;
					connection.setDoOutput(true);
					try (OutputStream out = connection.getOutputStream()) {
						out.write(request.body.getRawBody());
					}
				}
				HttpResponse response = new HttpResponse();
				response.statusCode = connection.getResponseCode();
				response.statusMessage = connection.getResponseMessage();
				response.headers = connection.getHeaderFields();
				// For status 400 and above the reply is in the error stream, since getInputStream
				// throws there. The error stream can be null, and then response.body stays null.
				InputStream in = response.statusCode >= HttpURLConnection.HTTP_BAD_REQUEST ? connection.getErrorStream() : connection.getInputStream();
				if (in != null) {
					response.body = new HttpBody(readAll(in));
					response.body.encoding = request.encoding;
				}
				return response;
			} finally {
				// Runs on every way out of the inner try, after the response is built as well as
				// on failure.
				connection.disconnect();
			}
		} catch (IOException e) {
			return HttpResponse.forClientFailure(e);
		}
	}

	/**
	 * The listener, if any, gets the response on the main thread, or on the client's thread when
	 * the request handles its response in the background.
	 */
	public void executeAsync(final Context context, final HttpRequest request, @Nullable final ResponseListener listener) {
		this.executor.execute(() -> {
			final HttpResponse response = execute(context, request);
			if (listener == null) {
				return;
			}
			if (request.handleResponseInBackground) {
				listener.onResponse(response);
			} else {
				// The listener call is posted to the main looper, so it runs after this pool task
				// ends.
				new Handler(Looper.getMainLooper()).post(() -> listener.onResponse(response));
			}
		});
	}

	/**
	 * Reads in 8 KB chunks until end of stream, and closes the stream on success or failure.
	 */
	private static byte[] readAll(InputStream in) throws IOException {
		try (InputStream stream = in) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = stream.read(buffer)) != -1; ) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		}
	}
}
