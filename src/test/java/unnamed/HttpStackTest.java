/*
 * Runs the HTTP pieces against a local MockWebServer over real sockets. It covers the dispatcher's
 * per-host limit and what happens to a ready call once its executor is shut down, the request
 * builder's method and header rules, and how a Response copies, finds headers, prints and closes.
 * It also covers web socket text both ways and how a socket ends on a server close or a dropped
 * connection. The helpers give every request one X-Device header so the server side can check that
 * headers arrive, poll with a ten-second deadline, and read the dispatcher's two queues under its
 * own lock.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.InterruptedIOException;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import mockwebserver3.MockResponse;
import mockwebserver3.MockWebServer;
import mockwebserver3.RecordedRequest;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The dispatcher, the request builder, Response and the web socket over real sockets. */
@RunWith(RobolectricTestRunner.class)
public class HttpStackTest {
    /**
     * server.url resolves the path, query string included, against the mock server's own host and
     * port; the X-Device: AB pair is what the response and socket tests look for at the server.
     */
    private static Request request(MockWebServer server, String path, String method, byte[] body) {
        return new Request(new HttpUrl(server.url(path).toString()), method, new Headers(new String[] {"X-Device", "AB"}), body);
    }

    /**
     * Checks every 10 ms and fails with "timed out" once 10 s pass, so a stuck background call
     * fails the test instead of hanging it.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
        }
    }

    private static int[] runningAndReady(HttpCall dispatcher) {
        // Both sizes are read in one section synchronized on the dispatcher; the tests take the
        // first as the running calls and the second as the ready ones.
        synchronized (dispatcher) {
            return new int[] {((ArrayDeque) dispatcher.holder).size(), ((ArrayDeque) dispatcher.extra).size()};
        }
    }

    @Test
    public void dispatcherRunsFivePerHostAndFailsReadyCallsAfterShutdown() throws Exception {
        // No permits at first, so each request blocks inside dispatch until the test releases one,
        // keeping calls running as long as the test needs.
        Semaphore release = new Semaphore(0);
        try (MockWebServer server = new MockWebServer()) {
            server.setDispatcher(new mockwebserver3.Dispatcher() {
                @Override
                public MockResponse dispatch(RecordedRequest recorded) throws InterruptedException {
                    release.acquire();
                    return new MockResponse.Builder().body("ok").build();
                }
            });
            server.start();
            RealCall.Client client = new RealCall.Client();
            HttpCall dispatcher = client.dispatcher;
            // Six calls to one host: the asserted [5, 1] shows five start running while the sixth
            // waits as ready.
            for (int i = 0; i < 6; i++) {
                new CallbackRunnable(new RealCall(client, request(server, "/v1/messages", "GET", null)), new CallbackRunnable.Callback()).enqueue();
            }
            assertEquals("[5, 1]", Arrays.toString(runningAndReady(dispatcher)));

            // One permit lets one request finish; that makes room, the ready call is promoted, and
            // the running count is back at 5.
            release.release();
            await(() -> runningAndReady(dispatcher)[1] == 0);
            assertEquals(5, runningAndReady(dispatcher)[0]);

            // A seventh call again finds five running for the same host, so it is queued as ready.
            RealCall late = new RealCall(client, request(server, "/v1/messages", "GET", null));
            new CallbackRunnable(late, new CallbackRunnable.Callback()).enqueue();
            assertEquals("[5, 1]", Arrays.toString(runningAndReady(dispatcher)));
            ((ThreadPoolExecutor) dispatcher.executorService()).shutdown();
            release.release();
            await(() -> late.failure != null);
            assertTrue(late.failure instanceof InterruptedIOException);
            assertEquals("executor rejected", late.failure.getMessage());
            assertEquals(0, runningAndReady(dispatcher)[1]);
            // Ten permits are more than the five requests still blocked, so the running queue
            // drains to zero before the server closes.
            release.release(10);
            await(() -> runningAndReady(dispatcher)[0] == 0);
        }
    }

    @Test
    public void requestBuilderRefusesBodyMethodsAndReplacesHeaders() {
        HttpCall builder = new HttpCall(5);
        builder.setMethod("DELETE");
        assertEquals("DELETE", builder.target);
        // POST, as a method that takes a body, and an empty method are both refused by throwing,
        // and target keeps the DELETE set before.
        assertThrows(IllegalArgumentException.class, () -> builder.setMethod("POST"));
        assertThrows(IllegalArgumentException.class, () -> builder.setMethod(""));
        assertEquals("DELETE", builder.target);
        builder.addHeader("X-Device", "AB");
        // Header names match regardless of case: the lower-case add replaces the earlier pair, so
        // holder keeps only the name and value of the last call.
        builder.addHeader("x-device", "CD");
        assertEquals(Arrays.asList("x-device", "CD"), ((SharedContainer) builder.holder).value);
    }

    @Test
    public void responseFromServerCopiesPrintsAndCloses() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            // A 201 with the reason phrase Created lets the code and the message be checked apart
            // from a default 200 OK.
            server.enqueue(new MockResponse.Builder().status("HTTP/1.1 201 Created").addHeader("X-Kind", "note").body("hi").build());
            server.start();
            // The query string and the POST body let the recorded request line and body show that
            // both reach the server unchanged.
            Request request = request(server, "/v1/acks?x=1", "POST", "{\"id\":1}".getBytes(Charsets.UTF_8));
            Response response = new RealCall(new RealCall.Client(), request).execute();

            RecordedRequest recorded = server.takeRequest();
            assertEquals("POST /v1/acks?x=1 HTTP/1.1", recorded.getRequestLine());
            assertEquals("AB", recorded.getHeaders().get("X-Device"));
            assertEquals("{\"id\":1}", recorded.getBody().utf8());

            // The same-instance checks show that the copy shares the request, protocol, body and
            // cache control; the headers are compared by content because the builder holds them as
            // a list.
            ResponseBuilder copy = response.newBuilder();
            assertSame(request, copy.request);
            assertSame(response.protocol, copy.protocol);
            assertEquals(201, copy.code);
            assertEquals("Created", copy.message);
            assertSame(response.body, copy.body);
            assertEquals(Arrays.asList(response.headers.namesAndValues), copy.headers.value);
            // The mock server speaks plain HTTP, so there is no handshake to copy.
            assertNull(copy.handshake);
            assertEquals(response.sentRequestAtMillis, copy.sentRequestAtMillis);
            assertEquals(response.receivedResponseAtMillis, copy.receivedResponseAtMillis);
            assertSame(CacheControlInfo.DEFAULT, copy.cacheControl);
            // Header lookup ignores the case of the name and answers null for a name that is
            // absent.
            assertEquals("note", Response.header(response, "x-kind"));
            assertNull(Response.header(response, "X-Missing"));
            assertEquals("Response{protocol=http/1.1, code=201, message=Created, url=" + request.url + "}", response.toString());

            // The body buffer holds the two bytes of "hi"; after close its size is 0, which shows
            // that close releases the body.
            DataBuffer body = ((SizedSource) response.body).buffer;
            assertEquals(2, body.size);
            response.close();
            assertEquals(0, body.size);
        }
    }

    @Test
    public void webSocketCarriesTextBothWaysAndEndsWhenServerDrops() throws Exception {
        BlockingQueue<String> atServer = new LinkedBlockingQueue<>();
        BlockingQueue<Object> events = new LinkedBlockingQueue<>();
        AtomicInteger closes = new AtomicInteger();
        CountDownLatch closed = new CountDownLatch(1);
        MockWebServer server = new MockWebServer();
        // First enqueued response: an echo server that wraps each text frame as {"echo": text}, so
        // the client sees its own JSON come back nested.
        server.enqueue(new MockResponse.Builder().webSocketUpgrade(new WebSocketListener() {
            @Override
            public void onMessage(WebSocket webSocket, String text) {
                atServer.add(text);
                webSocket.send("{\"echo\":" + text + "}");
            }
        }).build());
        CountDownLatch serverClosed = new CountDownLatch(1);
        // Second enqueued response closes at once with code 1000 and "done"; the second socket
        // below meets it.
        server.enqueue(new MockResponse.Builder().webSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket webSocket, okhttp3.Response response) {
                webSocket.close(1000, "done");
            }

            @Override
            public void onClosed(WebSocket webSocket, int code, String reason) {
                serverClosed.countDown();
            }
        }).build());
        server.start();
        // Messages reach the first callback already parsed, as the JSONObject casts below show;
        // the close callback counts its runs so the end of the test can prove it ran once.
        ListenerAdapter listener = new ListenerAdapter(message -> events.add(message), () -> {
            closes.incrementAndGet();
            closed.countDown();
            return null;
        }, 15, false);
        RealWebSocket socket = new RealWebSocket(request(server, "/v1/private", "GET", null), listener);
        socket.connect(new RealCall.Client());
        assertTrue(socket.send("{\"n\":1}"));
        assertEquals("{\"n\":1}", atServer.poll(10, TimeUnit.SECONDS));
        assertEquals(1, ((JSONObject) events.poll(10, TimeUnit.SECONDS)).getJSONObject("echo").getInt("n"));
        assertTrue(socket.send("{\"n\":2}"));
        assertEquals(2, ((JSONObject) events.poll(10, TimeUnit.SECONDS)).getJSONObject("echo").getInt("n"));
        // Read under the socket's lock once both echoes are back: 0 shows that both sent frames
        // have left the outgoing queue.
        synchronized (socket) {
            assertEquals(0, socket.queuedBytes);
        }
        // The first recorded request is the upgrade request of the first socket, so the X-Device
        // header travels with the handshake.
        assertEquals("AB", server.takeRequest().getHeaders().get("X-Device"));

        // A close from the server is answered and ends the socket without a failure.
        CountDownLatch cleanClose = new CountDownLatch(1);
        RealWebSocket closing = new RealWebSocket(request(server, "/v1/private", "GET", null),
                new ListenerAdapter(message -> null, () -> {
                    cleanClose.countDown();
                    return null;
                }, 15, false));
        closing.connect(new RealCall.Client());
        assertTrue(serverClosed.await(10, TimeUnit.SECONDS));
        assertTrue(cleanClose.await(10, TimeUnit.SECONDS));
        assertFalse(closing.send("{}"));

        // Closing the server drops the first socket's connection: its close callback must run
        // exactly once, and send then answers false.
        server.close();
        assertTrue(closed.await(10, TimeUnit.SECONDS));
        assertFalse(socket.send("{}"));
        assertEquals(1, closes.get());
    }
}
