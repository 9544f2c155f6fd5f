// Stand-in for the media signaling server: a small WebSocket server on 127.0.0.1 that speaks the
// protocol the SDK's transports and signaling connection speak (register, media requests and acks,
// offers answered, published streams announced). Not the real server; for tests and local runs.
package signaling;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Every request is upgraded to a WebSocket; each socket is one session. Sessions are found by the
 * memberUuid they registered with or by the sid given to them.
 */
public class SignalingServer implements AutoCloseable {
    private static final Pattern MSID = Pattern.compile("^a=ssrc:(\\d+) msid:(\\S+)");
    private final MockWebServer server = new MockWebServer();
    private final List<Session> sessions = new ArrayList<>();
    private volatile int registerCode = 200;

    public static void main(String[] args) throws Exception {
        SignalingServer s = new SignalingServer();
        s.start();
        System.out.println(s.url());
        Thread.currentThread().join();
    }

    public void start() throws IOException {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(new Session());
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** http:// URL for rtcWsRegInfo.signalingServer. */
    public String url() {
        return "http://127.0.0.1:" + server.getPort() + "/";
    }

    @Override
    public void close() throws IOException {
        server.shutdown();
    }

    /** Code register is answered with; anything but 200 refuses registration. */
    public void setRegisterCode(int code) {
        registerCode = code;
    }

    /** Media requests (not acks) received from a session, in order. */
    public synchronized List<JSONObject> requests(String who) {
        Session s = find(who);
        return s == null ? new ArrayList<>() : new ArrayList<>(s.requests);
    }

    public synchronized boolean isOpen(String who) {
        Session s = find(who);
        return s != null && s.open;
    }

    /** Pushes a server request of any type and body (none when null) to a session; false if none matches. */
    public synchronized boolean push(String who, String messageType, JSONObject body) {
        Session s = find(who);
        if (s == null) {
            return false;
        }
        s.push(messageType, body);
        return true;
    }

    private Session find(String who) {
        for (int i = sessions.size() - 1; i >= 0; i--) {
            Session s = sessions.get(i);
            if (who.equals(s.member) || who.equals(s.sid)) {
                return s;
            }
        }
        return null;
    }

    private synchronized void onRequest(Session s, JSONObject msg) {
        String type = msg.getString("messageType");
        JSONObject body = msg.getJSONObject("body") == null ? new JSONObject() : msg.getJSONObject("body");
        s.requests.add(msg);
        JSONObject ackBody = new JSONObject();
        JSONArray ids = body.getJSONArray("streams");
        if ("subscribe".equals(type) && ids != null) {
            s.subscribed.addAll(ids.toJavaList(String.class));
        } else if ("unsubscribe".equals(type) && ids != null) {
            s.subscribed.removeAll(ids.toJavaList(String.class));
        }
        JSONObject jsep = body.getJSONObject("jsep");
        if (jsep != null && jsep.getString("sdp") != null && "offer".equalsIgnoreCase(jsep.getString("type"))) {
            String offer = jsep.getString("sdp");
            updatePublished(s, offer);
            JSONObject answer = new JSONObject();
            answer.put("type", "answer");
            answer.put("sdp", answerFor(s, offer));
            ackBody.put("jsep", answer);
            ackBody.put("answer", "invite".equals(type));
        }
        s.send(envelope(type, msg.getString("requestId"), ackBody, true));
        if ("create".equals(type)) {
            for (Session o : sessions) {
                for (String id : o.published.keySet()) {
                    if (o != s) {
                        s.push("info", newStream(o, id));
                    }
                }
            }
        } else if ("hangup".equals(type)) {
            updatePublished(s, "");
            for (Session o : sessions) {
                if (o != s && o.open) {
                    o.push("hangup", body);
                }
            }
        }
    }

    private void updatePublished(Session s, String offer) {
        Map<String, Map<String, List<String>>> now = streamsOf(offer);
        for (String id : now.keySet()) {
            if (!s.published.containsKey(id)) {
                s.published.put(id, now.get(id));
                for (Session o : sessions) {
                    if (o != s && o.open) {
                        o.push("info", newStream(s, id));
                    }
                }
            }
        }
        for (String id : new ArrayList<>(s.published.keySet())) {
            if (!now.containsKey(id)) {
                s.published.remove(id);
                JSONObject body = new JSONObject();
                body.put("type", "removeStream");
                body.put("stream", id);
                for (Session o : sessions) {
                    o.subscribed.remove(id);
                    if (o != s && o.open) {
                        o.push("info", body);
                    }
                }
            }
        }
        Matcher tag = Pattern.compile("a=saturn: (\\S+) (\\S+)").matcher(offer);
        while (tag.find()) {
            s.tags.put(tag.group(2), tag.group(1));
        }
    }

    private static JSONObject newStream(Session owner, String id) {
        JSONObject stream = new JSONObject();
        stream.put("id", id);
        stream.put("mtype", owner.tags.containsKey(id) ? owner.tags.get(id) : "main");
        stream.put("display", owner.member);
        JSONArray streams = new JSONArray();
        streams.add(stream);
        JSONObject body = new JSONObject();
        body.put("type", "newStream");
        body.put("streams", streams);
        return body;
    }

    /** stream id -> media kind -> the a=ssrc / a=ssrc-group lines of that stream. */
    private static Map<String, Map<String, List<String>>> streamsOf(String sdp) {
        Map<String, Map<String, List<String>>> streams = new LinkedHashMap<>();
        for (List<String> section : sections(sdp)) {
            String kind = section.get(0).substring(2).split(" ")[0];
            Map<String, String> owner = new LinkedHashMap<>();
            for (String line : section) {
                Matcher m = MSID.matcher(line);
                if (m.find()) {
                    owner.put(m.group(1), m.group(2));
                }
            }
            for (String line : section) {
                String[] t = line.split(" ");
                String ssrc = line.startsWith("a=ssrc:") ? t[0].substring(7) : line.startsWith("a=ssrc-group:") && t.length > 1 ? t[1] : null;
                if (ssrc != null && owner.containsKey(ssrc)) {
                    streams.computeIfAbsent(owner.get(ssrc), k -> new LinkedHashMap<>())
                            .computeIfAbsent(kind, k -> new ArrayList<>()).add(line);
                }
            }
        }
        return streams;
    }

    /** Lines of each m= section (the first line is the m= line); session lines are left out. */
    private static List<List<String>> sections(String sdp) {
        List<List<String>> sections = new ArrayList<>();
        for (String line : sdp.split("\r?\n")) {
            if (line.startsWith("m=")) {
                sections.add(new ArrayList<>());
            }
            if (!sections.isEmpty() && !line.isEmpty()) {
                sections.get(sections.size() - 1).add(line);
            }
        }
        return sections;
    }

    /**
     * The answer keeps the offer's m-lines and codecs, drops the offerer's own ssrc lines, takes
     * the server's ICE role and candidate, and carries the ssrc lines of the streams the session
     * subscribed to, each in the section of its kind.
     */
    private String answerFor(Session s, String offer) {
        StringBuilder sb = new StringBuilder();
        for (String line : offer.split("\r?\n")) {
            if (line.startsWith("m=")) {
                break;
            }
            if (line.startsWith("o=")) {
                line = "o=- " + Math.abs((long) s.hashCode()) + " 2 IN IP4 127.0.0.1";
            }
            if (!line.isEmpty() && !line.startsWith("a=saturn")) {
                sb.append(line).append("\r\n");
            }
        }
        for (List<String> section : sections(offer)) {
            String kind = section.get(0).substring(2).split(" ")[0];
            for (String line : section) {
                if (!line.startsWith("a=ssrc") && !line.startsWith("a=candidate") && !line.startsWith("a=ice-")
                        && !line.startsWith("a=setup") && !line.startsWith("a=end-of-candidates")) {
                    sb.append(line).append("\r\n");
                }
            }
            sb.append("a=ice-ufrag:srv0\r\na=ice-pwd:standinstandinstandin00\r\na=setup:active\r\n");
            sb.append("a=candidate:1 1 udp 2122260223 127.0.0.1 ").append(server.getPort()).append(" typ host\r\n");
            for (String id : s.subscribed) {
                for (Session o : sessions) {
                    Map<String, List<String>> kinds = o.published.get(id);
                    if (o != s && kinds != null && kinds.containsKey(kind)) {
                        for (String line : kinds.get(kind)) {
                            sb.append(line).append("\r\n");
                        }
                    }
                }
            }
        }
        return sb.toString();
    }

    private static JSONObject envelope(String messageType, String requestId, JSONObject body, boolean response) {
        JSONObject msg = new JSONObject();
        msg.put("topic", "media");
        msg.put("messageType", messageType);
        msg.put("requestId", requestId);
        msg.put("messageId", UUID.randomUUID().toString());
        msg.put("bornTime", System.currentTimeMillis());
        msg.put("body", body);
        JSONObject from = new JSONObject();
        from.put("sessionId", "system");
        msg.put("from", from);
        if (response) {
            msg.put("response", true);
            msg.put("responseCode", 200);
            msg.put("responseMsg", "");
        }
        return msg;
    }

    private class Session extends WebSocketListener {
        final List<JSONObject> requests = new ArrayList<>();
        final Map<String, Map<String, List<String>>> published = new LinkedHashMap<>();
        final Map<String, String> tags = new LinkedHashMap<>();
        final Set<String> subscribed = new LinkedHashSet<>();
        WebSocket ws;
        String member;
        String sid;
        boolean open;

        void send(JSONObject msg) {
            ws.send(msg.toJSONString());
        }

        void push(String messageType, JSONObject body) {
            send(envelope(messageType, UUID.randomUUID().toString().replace("-", ""), body, false));
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            synchronized (SignalingServer.this) {
                ws = webSocket;
                open = true;
                sessions.add(this);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            JSONObject msg = JSONObject.parseObject(text);
            String topic = msg.getString("topic");
            if ("media".equals(topic) && !msg.getBooleanValue("response")) {
                onRequest(this, msg);
            } else if ("register".equals(msg.getString("messageType"))) {
                register(msg);
            }
        }

        private void register(JSONObject msg) {
            synchronized (SignalingServer.this) {
                answerRegister(msg);
            }
        }

        private void answerRegister(JSONObject msg) {
            JSONObject regInfo = msg.getJSONObject("body");
            member = msg.getJSONObject("from").getString("sessionId");
            if (sid == null) {
                sid = regInfo != null && regInfo.getString("sid") != null ? regInfo.getString("sid") : UUID.randomUUID().toString().replace("-", "");
            }
            JSONObject reply = new JSONObject();
            reply.put("topic", msg.getString("topic"));
            reply.put("messageType", "register");
            reply.put("requestId", msg.getString("requestId"));
            reply.put("response", true);
            reply.put("responseCode", registerCode);
            reply.put("responseMsg", registerCode == 200 ? "" : "register refused");
            JSONObject body = new JSONObject();
            if (registerCode == 200) {
                body.put("sid", sid);
            }
            reply.put("body", body);
            send(reply);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(code, null);
            gone();
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            gone();
        }

        private void gone() {
            synchronized (SignalingServer.this) {
                if (open) {
                    open = false;
                    updatePublished(this, "");
                }
            }
        }
    }
}
