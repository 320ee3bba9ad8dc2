package com.lanlario.socket;

import android.content.Context;
import android.os.Handler;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;

import okio.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

public class ISWMSocket extends Exception implements WebSocketInterface {

    private ISWMSocketInterface iswmSocketInterface;
    private Context mContext;
    private OkHttpClient client;
    private WebSocket ws;
    private String url;
    private String port = "80";
    /**
     * Only detach sets this. Once it is true, retry tears the connection down without
     * reconnecting.
     */
    private boolean isSocketClosed = false;
    Handler handler = new Handler();
    /**
     * Heartbeat that sends a message with t set to 8 and reposts itself 30000 ms later, so it
     * keeps running until it is removed from handler.
     */
    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("t", 8);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            ws.send(jsonObject.toString());
            handler.postDelayed(this, 30000);
        }
    };

    public ISWMSocket(Context context, String url, String port) {
        this.mContext = context;
        this.url = url;
        this.port = port;
        // The cast throws ClassCastException when the context does not implement
        // ISWMSocketInterface.
        iswmSocketInterface = (ISWMSocketInterface) context;
        client = new OkHttpClient();
    }

    public void start() {
        if (this.url == null) {
            throw new NullPointerException("URL can not be null");
        }
        if (this.url.isEmpty()) {
            throw new NullPointerException("URL can not be empty");
        }

        Request request = new Request.Builder().url("ws://" + this.url + (this.port != null && !this.port.isEmpty() ? ":" + this.port : ":80") + "/adonis-ws").build();
        EchoWebSocketListener listener = new EchoWebSocketListener(this);
        this.ws = client.newWebSocket(request, listener);
        // Shutting down the executor stops this client from accepting new calls, which is why
        // retry builds a fresh client before calling start again.
        client.dispatcher().executorService().shutdown();
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        // Replaces ws with the socket that actually opened, so later sends go to it.
        ws = webSocket;
        if (iswmSocketInterface != null) {
            iswmSocketInterface.onOpen(webSocket, response);
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        if (iswmSocketInterface != null) {
            iswmSocketInterface.onMessage(webSocket, text);
        }
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        if (iswmSocketInterface != null) {
            iswmSocketInterface.onMessage(webSocket, bytes);
        }
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        if (iswmSocketInterface != null) {
            iswmSocketInterface.onClosing(webSocket, code, reason);
        }
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        if (iswmSocketInterface != null) {
            iswmSocketInterface.onFailure(webSocket, t, response);
        }
    }

    public interface ISWMSocketInterface {
        void onOpen(WebSocket webSocket, Response response);
        void onMessage(WebSocket webSocket, String text);
        void onMessage(WebSocket webSocket, ByteString bytes);
        void onClosing(WebSocket webSocket, int code, String reason);
        void onFailure(WebSocket webSocket, Throwable t, Response response);
    }

    public void detach() {
        // This is set first, so any retry after detach does not reconnect.
        isSocketClosed = true;
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
            handler = null;
        }

        if (ws != null) {
            ws.cancel();
            ws = null;
        }

        if (client != null) {
            client.dispatcher().cancelAll();
            client = null;
        }
    }


    public void subscribeTopic(String topic) {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("t", 1);
            JSONObject data = new JSONObject();

            data.put("topic", topic);
            jsonObject.put("d", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ws.send(jsonObject.toString());
        // Removing the callback before posting keeps a single heartbeat chain. Each new
        // subscription restarts it, with the first ping 1000 ms later.
        handler.removeCallbacks(runnable);
        handler.postDelayed(runnable, 1000);
    }

    public void retry() {
        if (handler != null && runnable != null) {
            handler.removeCallbacks(runnable);
        }

        if (ws != null) {
            ws.cancel();
            ws = null;
        }

        if (client != null) {
            client.dispatcher().cancelAll();
            client = null;
        }

        // Reconnects with a new client unless detach has already run.
        if (!isSocketClosed) {
            client = new OkHttpClient();
            this.start();
        }
    }
}
