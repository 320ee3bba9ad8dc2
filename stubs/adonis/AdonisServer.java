// Stand-in for the Adonis-style WebSocket server that the library talks to.
// MockWebServer does the WebSocket work; this class does the server's part of the packets.
package adonis;

import java.util.*;
import java.util.concurrent.*;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.*;

import org.json.JSONException;
import org.json.JSONObject;

public class AdonisServer extends Dispatcher {
    public final MockWebServer server = new MockWebServer();
    public final List<WebSocket> sockets = new CopyOnWriteArrayList<>();
    public final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    public final BlockingQueue<Integer> closes = new LinkedBlockingQueue<>();
    private final Map<WebSocket, Set<String>> topics = new ConcurrentHashMap<>();

    public AdonisServer() {
        server.setDispatcher(this);
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        if (!"/adonis-ws".equals(request.getPath())) {
            return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                sockets.add(ws);
                topics.put(ws, ConcurrentHashMap.newKeySet());
                send(ws, 0, new JSONObject(Map.of("connId", String.valueOf(sockets.size()),
                        "serverInterval", 30000, "serverAttempts", 3, "clientInterval", 1000, "clientAttempts", 3)));
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                received.add(text);
                try {
                    JSONObject packet = new JSONObject(text);
                    int type = packet.getInt("t");
                    // Only joins and pings get a reply here, and every join is acknowledged. A
                    // real Adonis server can refuse a join with an error packet and acknowledges
                    // leave packets, but this stub sends neither.
                    if (type == 1) {
                        String topic = packet.getJSONObject("d").getString("topic");
                        topics.get(ws).add(topic);
                        send(ws, 3, new JSONObject(Map.of("topic", topic)));
                    } else if (type == 8) {
                        send(ws, 9, null);
                    }
                } catch (JSONException e) {
                    throw new IllegalArgumentException(text, e);
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                closes.add(code);
            }
        });
    }

    /** Sends an event packet to each socket that joined the topic. */
    public void event(String topic, String event, Object data) throws JSONException {
        JSONObject d = new JSONObject().put("topic", topic).put("event", event).put("data", data);
        topics.forEach((ws, joined) -> {
            if (joined.contains(topic)) send(ws, 7, d);
        });
    }

    private static void send(WebSocket ws, int type, JSONObject data) {
        ws.send("{\"t\":" + type + (data == null ? "" : ",\"d\":" + data) + "}");
    }
}
