/*
 * Robolectric tests that run ExampleActivity against an in-process AdonisServer and check both
 * ends of the link. The activity's events queue shows what the callbacks got, while
 * server.received, server.closes and MockWebServer's request log show what reached the server.
 * JUnit builds a new instance for each test, so every test gets its own server, which tearDown
 * shuts down. The helpers read the queues with a five-second limit per poll and move the main
 * looper clock forward for the timed pings.
 */
package com.lanlario.socket;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import adonis.AdonisServer;

import android.content.Intent;
import android.os.Looper;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.concurrent.BlockingQueue;

import okio.ByteString;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ISWMSocketTest {
    private final AdonisServer server = new AdonisServer();

    @After
    public void tearDown() throws Exception {
        server.server.shutdown();
    }

    private ExampleActivity open(String host, String port) {
        Intent intent = new Intent().putExtra("host", host).putExtra("port", port);
        // setup() runs the activity lifecycle through onCreate, so the socket is already built and
        // started on return, and any exception from the constructor or start comes out of this
        // call.
        return Robolectric.buildActivity(ExampleActivity.class, intent).setup().get();
    }

    /** Starts the example against the stand-in server and waits for the open packet. */
    private ExampleActivity connect() throws Exception {
        ExampleActivity activity = open(server.server.getHostName(), String.valueOf(server.server.getPort()));
        // Entries ahead of each prefix are dropped, so connect returns only after the open
        // callback and the server's type-0 packet that follows it.
        next(activity.events, "open");
        next(activity.events, "text {\"t\":0");
        return activity;
    }

    /**
     * Polls and discards entries until one starts with the prefix. Each poll waits up to five
     * seconds, so the search goes on while entries keep arriving, and it fails only after five
     * quiet seconds; with ["open", "text {\"t\":0..."] and prefix "text {\"t\":0", "open" is
     * dropped and the second entry is returned.
     */
    private static String next(BlockingQueue<String> queue, String prefix) throws InterruptedException {
        for (String e; (e = queue.poll(5, SECONDS)) != null; ) {
            if (e.startsWith(prefix)) return e;
        }
        throw new AssertionError("no " + prefix);
    }

    private static void idle(int seconds) {
        // Advances the paused main looper's clock and runs the tasks that fall due, so timed work
        // posted there runs without real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void startRefusesNullAndEmptyHost() {
        // Both a null host and an empty host must throw NullPointerException, and the two differ
        // only in their messages.
        assertEquals("URL can not be null", assertThrows(NullPointerException.class, () -> open(null, "80")).getMessage());
        assertEquals("URL can not be empty", assertThrows(NullPointerException.class, () -> open("", "80")).getMessage());
    }

    @Test
    public void connectsToAdonisPath() throws Exception {
        connect();
        // The first recorded request is the WebSocket upgrade, and the stub answers only this path
        // with an upgrade.
        assertEquals("/adonis-ws", server.server.takeRequest().getPath());
    }

    @Test
    public void joinedTopicEventsArrive() throws Exception {
        ExampleActivity activity = connect();
        next(server.received, "{\"t\":1,\"d\":{\"topic\":\"news\"}}");
        next(activity.events, "text {\"t\":3,\"d\":{\"topic\":\"news\"}}");
        // No socket joined "sport", so the server sends nothing for it and the first type-7 text
        // seen must be the headline.
        server.event("sport", "score", 1);
        server.event("news", "headline", "hi");
        assertEquals("text {\"t\":7,\"d\":{\"topic\":\"news\",\"event\":\"headline\",\"data\":\"hi\"}}",
                next(activity.events, "text {\"t\":7"));
    }

    @Test
    public void pingsOneSecondAfterJoinThenEveryThirty() throws Exception {
        ExampleActivity activity = connect();
        // Timeline from the join: a ping is due at 1 s, none may come by 30 s, and the next is due
        // at 31 s, 30 s after the first.
        idle(1);
        next(server.received, "{\"t\":8}");
        next(activity.events, "text {\"t\":9}");
        idle(29);
        // poll waits one real second here, because the socket's own I/O does not run on the looper
        // clock.
        assertNull(server.received.poll(1, SECONDS));
        idle(1);
        next(server.received, "{\"t\":8}");
    }

    @Test
    public void binaryFramesArrive() throws Exception {
        ExampleActivity activity = connect();
        // Index 0 is the server's end of the only connection opened so far.
        server.sockets.get(0).send(ByteString.of((byte) 1, (byte) 2, (byte) 255));
        next(activity.events, "bytes 0102ff");
    }

    @Test
    public void serverCloseIsAnsweredWithNormalClosure() throws Exception {
        ExampleActivity activity = connect();
        server.sockets.get(0).close(4000, "bye");
        // The library must report the server's code and reason, then answer with code 1000, which
        // the stub's onClosing records.
        next(activity.events, "closing 4000 bye");
        assertEquals(Integer.valueOf(1000), server.closes.poll(5, SECONDS));
    }

    @Test
    public void failureArrivesWhenNothingListens() throws Exception {
        // Binding to port 0 picks a free port, and closing it leaves a port with no listener to
        // connect to.
        ServerSocket free = new ServerSocket(0);
        free.close();
        ExampleActivity activity = open("localhost", String.valueOf(free.getLocalPort()));
        next(activity.events, "failure ");
    }

    @Test
    public void retryConnectsAgain() throws Exception {
        ExampleActivity activity = connect();
        activity.socket.retry();
        next(activity.events, "open");
        // Both the first open and the retry send an upgrade request, so the count is 2.
        assertEquals(2, server.server.getRequestCount());
    }

    @Test
    public void detachStopsPingsAndRetry() throws Exception {
        ExampleActivity activity = connect();
        // Taking the join packet off the queue is needed, or the poll below would return it and
        // fail.
        next(server.received, "{\"t\":1");
        activity.socket.detach();
        activity.socket.retry();
        // 31 seconds is past the first ping and one full 30-second interval, so any ping or
        // reconnect still scheduled would have shown up.
        idle(31);
        assertNull(server.received.poll(1, SECONDS));
        assertEquals(1, server.server.getRequestCount());
    }
}
