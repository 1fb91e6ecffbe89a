/*
 * Runs HttpRequest against a local HttpServer that each test starts fresh and stops afterwards, so
 * no test depends on the network or on another test's server. Tests build requests through
 * request(), which points at that server and turns secure networking off. They check the status,
 * headers, body and JSON parsing of a response, status 0 on client failures, and which thread an
 * async listener runs on. The /echo reply lets each test read back exactly what the client sent.
 */
package com.syrenor.libs.secnet.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String base;

    /** /echo answers 200 with the method, query, X-Test header and body it got; /json a JSON object; others 404. */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system pick a free port, which is read back to build base; a backlog of
        // 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at "/" receives every path, so the handler branches on the path itself.
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Echo parts are joined with spaces, so an absent query or header prints as "null" and
            // an empty body leaves a trailing space, as in "GET null null ".
            String reply = path.equals("/echo")
                    ? exchange.getRequestMethod() + " " + exchange.getRequestURI().getRawQuery() + " "
                    + exchange.getRequestHeaders().getFirst("X-Test") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)
                    : path.equals("/json") ? "{\"level\":3}" : "not here";
            byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("X-reply", "yes");
            // The length is the UTF-8 byte count, not the character count; "pièce" has 5
            // characters but 6 bytes.
            exchange.sendResponseHeaders(path.equals("/echo") || path.equals("/json") ? 200 : 404, bytes.length);
            // Closing the response body completes the exchange.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private HttpRequest request(String path) {
        // Every test but one uses this helper; the first call in clientFailuresGiveStatusZero
        // leaves out withSecureNetworking(false) and expects status 0 against this plain-http
        // server.
        return HttpRequest.create(context).withUrl(base + path).withSecureNetworking(false);
    }

    @Test
    public void getSendsQueryAndHeadersAndReturnsTheReply() {
        // The space in "a b" is expected to reach the server form-encoded as q=a+b.
        HttpResponse response = request("/echo").withQueryParam("q", "a b").withHeader("X-Test", "v", false).get();
        assertEquals(200, response.getStatusCode());
        assertEquals("OK", response.getStatusMessage());
        assertEquals(Collections.singletonList("yes"), response.getHeaders().get("X-reply"));
        assertEquals("GET q=a+b v ", response.getBody());
    }

    @Test
    public void postSendsItsBody() {
        // "null null" marks the missing query and X-Test header, and the é-free but è-bearing body
        // checks UTF-8 round-tripping.
        assertEquals("POST null null pièce", request("/echo").withBody("pièce").post().getBody());
    }

    @Test
    public void anErrorStatusKeepsItsBody() {
        HttpResponse response = request("/missing").get();
        assertEquals(404, response.getStatusCode());
        assertEquals("not here", response.getBody());
    }

    @Test
    public void clientFailuresGiveStatusZero() {
        assertEquals(0, HttpRequest.create(context).withUrl(base + "/echo").get().getStatusCode());
        server.stop(0);
        // Once the server is stopped the connection fails, and that failure is also expected to
        // come back as status 0 rather than as an exception.
        assertEquals(0, request("/echo").get().getStatusCode());
    }

    @Test
    public void bodyAsJson() {
        assertEquals(3, request("/json").get().getBodyAsJson().optInt("level"));
        // The 404 body "not here" is not JSON, so null is expected.
        assertNull(request("/missing").get().getBodyAsJson());
    }

    @Test
    public void asyncResponsesReachTheListenerOnTheMainThreadUnlessToldOtherwise() throws Exception {
        // Single-slot arrays let the lambdas store results, since they can only capture
        // effectively final locals.
        final HttpResponse[] responses = new HttpResponse[2];
        final Thread[] threads = new Thread[2];
        CountDownLatch done = new CountDownLatch(2);
        request("/echo").getAsync(response -> {
            responses[0] = response;
            threads[0] = Thread.currentThread();
            done.countDown();
        });
        request("/echo").withHandleResponseInBackground(true).deleteAsync(response -> {
            responses[1] = response;
            threads[1] = Thread.currentThread();
            done.countDown();
        });
        // Robolectric runs main-looper tasks only when the looper is idled, so the loop idles it
        // while it waits up to 10 s for both callbacks, checking the latch every 10 ms.
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.await(10, TimeUnit.MILLISECONDS) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("GET null null ", responses[0].getBody());
        assertSame(Looper.getMainLooper().getThread(), threads[0]);
        assertEquals("DELETE null null ", responses[1].getBody());
        // With handleResponseInBackground set, the listener is expected to run off the main
        // thread.
        assertEquals(true, threads[1] != Looper.getMainLooper().getThread());
    }
}
