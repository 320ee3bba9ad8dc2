/*
 * Forwards OkHttp WebSocket callbacks to a WebSocketInterface. Each event is passed on unchanged
 * when the target is non-null and is dropped when it is null. When the peer asks to close, this
 * class first replies with status 1000 and a null reason, then forwards the event.
 */
package com.lanlario.socket;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

class EchoWebSocketListener extends WebSocketListener {
    private static final int NORMAL_CLOSURE_STATUS = 1000;
    WebSocketInterface webSocketInterface;

    public EchoWebSocketListener(WebSocketInterface webSocketInterface) {
        this.webSocketInterface = webSocketInterface;
    }

    @Override

    public void onOpen(WebSocket webSocket, Response response) {
        if (webSocketInterface != null) {
            webSocketInterface.onOpen(webSocket, response);
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        if (webSocketInterface != null) {
            webSocketInterface.onMessage(webSocket, text);
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        if (webSocketInterface != null) {
            webSocketInterface.onMessage(webSocket, bytes);
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // The close frame is sent before notifying the target, so the closing handshake completes
        // even when the target is null or throws.
        webSocket.close(NORMAL_CLOSURE_STATUS, null);
        if (webSocketInterface != null) {
            webSocketInterface.onClosing(webSocket, code, reason);
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        if (webSocketInterface != null) {
            webSocketInterface.onFailure(webSocket, t, response);
        }
    }
}
