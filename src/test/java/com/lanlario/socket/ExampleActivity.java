/*
 * Runs ISWMSocket the way an app would and records what its callbacks receive. onCreate builds the
 * socket from the "host" and "port" intent extras, passes the activity itself as the callback
 * interface, and starts it. Each callback appends a tagged string to the events queue, which the
 * tests drain from their own thread.
 */
package com.lanlario.socket;

import android.app.Activity;
import android.os.Bundle;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import okhttp3.Response;
import okhttp3.WebSocket;

import okio.ByteString;

/** Uses the library as an app does; keeps what each callback brings for the tests. */
public class ExampleActivity extends Activity implements ISWMSocket.ISWMSocketInterface {
    static final String TOPIC = "news";
    /**
     * The queue is unbounded, so add never blocks or fails inside a callback, and readers poll it
     * with a timeout.
     */
    final BlockingQueue<String> events = new LinkedBlockingQueue<>();
    ISWMSocket socket;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        socket = new ISWMSocket(this, getIntent().getStringExtra("host"), getIntent().getStringExtra("port"));
        socket.start();
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        // The topic is joined from onOpen, so every open, including one that follows retry, sends
        // its own join.
        socket.subscribeTopic(TOPIC);
        events.add("open");
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        events.add("text " + text);
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        // hex() writes two lowercase digits per byte; bytes 1, 2 and 255 become "bytes 0102ff".
        events.add("bytes " + bytes.hex());
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        events.add("closing " + code + " " + reason);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        events.add("failure " + t);
    }
}
