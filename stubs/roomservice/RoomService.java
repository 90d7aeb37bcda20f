/*
 * Replacement for the room service (the maker's HTTP back end, which can't be reached here): a
 * small in-memory HTTP server on a free loopback port (JDK com.sun.net.httpserver), started by the
 * tests and the example. Rooms are given with addRoom; everything else is kept in memory.
 *
 * API routes: form POSTs carrying app_id, third_party_user_id (the sender), room_id and
 * access_token; each answers {"code":200,"msg":"success","data":...} or a non-200 code and msg.
 *   /api/room/info (broadcast_id, mode, role)   room info; the sender becomes a member
 *   /api/room/state (stream_id, status)         the sender's publish status; user_publish_callback
 *   /api/room/leave                             the sender is no longer a member
 *   /api/room/apply, /api/room/audit (target_id, status), /api/room/invite (target_id),
 *   /api/room/kick-stream, /api/room/kick, /api/room/force-leave (target_id)   signalling
 *   /api/room/members                           {"list":[{"third_party_user_id","status"}]}
 *   /api/stream/attributes/update (stream_id, attributes), /api/stream/attributes/get (stream_id)
 *   /api/stream/event (stream_id, event)        sent on the channel as a non-Inav event
 *   /api/mix/start (config), /api/mix/stop, /api/mix/main-screen (main_screen),
 *   /api/mix/doc-render (channel_id, start)     the room's mix state
 * GET /channel?room_id=&third_party_user_id=    the message channel: a response that stays open,
 *   one JSON message a line, empty lines as keep-alive. Opening it sends {"event":"Join",...},
 *   losing it {"event":"Leave",...}; signalling is sent as
 *   {"event":"Inav","third_party_user_id":<sender>,"data":{"inav_event":..,"third_party_user_id":<target>,..}}.
 * GET /report and /monitor?k=<event>&token=<Base64 JSON>   log reports, recorded.
 */
package roomservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoomService {

    private static final List<String> ADMINISTRATOR = Arrays.asList("publish_inav_stream", "kick_inav",
            "kick_inav_stream", "publish_inav_another", "askfor_inav_publish", "audit_inav_publish");
    private static final List<String> VIEWER = Arrays.asList("apply_inav_publish");
    private static final long KEEP_ALIVE_MS = 250;

    private static class Room {
        final String id;
        final String type;
        final int sdkAppId;
        final Map<String, Integer> members = new LinkedHashMap<>();
        final Map<String, String> attributes = new HashMap<>();
        final List<BlockingQueue<String>> channels = new ArrayList<>();
        final List<JSONObject> messages = new ArrayList<>();
        JSONObject mix;
        String mainScreen = "";
        String docChannel = "";

        Room(String id, String type, int sdkAppId) {
            this.id = id;
            this.type = type;
            this.sdkAppId = sdkAppId;
        }
    }

    private final Map<String, Room> rooms = new HashMap<>();
    private final List<JSONObject> reports = new ArrayList<>();
    private HttpServer server;
    private ExecutorService executor;

    private RoomService() {
    }

    public static RoomService start() throws IOException {
        RoomService service = new RoomService();
        service.executor = Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "RoomService");
            thread.setDaemon(true);
            return thread;
        });
        service.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        service.server.setExecutor(service.executor);
        service.server.createContext("/", service::handle);
        service.server.start();
        return service;
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        executor.shutdownNow();
        server.stop(0);
    }

    /** A room of engine type "1" (VRTC) or "2" (TRTC, with its sdk app id). */
    public synchronized void addRoom(String roomId, String type, int sdkAppId) {
        rooms.put(roomId, new Room(roomId, type, sdkAppId));
    }

    /** The room's owner closes it: inav_close to every member, and no member is left. */
    public synchronized void closeRoom(String roomId) throws JSONException {
        Room room = rooms.get(roomId);
        room.members.clear();
        signal(room, "", data("inav_close", ""));
    }

    /** Member user ids and their publish status (0 none, then the last status reported). */
    public synchronized Map<String, Integer> members(String roomId) {
        return new LinkedHashMap<>(rooms.get(roomId).members);
    }

    /** Every message sent on the room's channel, in order. */
    public synchronized List<JSONObject> messages(String roomId) {
        return new ArrayList<>(rooms.get(roomId).messages);
    }

    public synchronized String attributes(String roomId, String streamId) {
        return rooms.get(roomId).attributes.get(streamId);
    }

    /** {"running":..,"config":..,"main_screen":..,"doc_channel":..} */
    public synchronized JSONObject mix(String roomId) throws JSONException {
        Room room = rooms.get(roomId);
        return new JSONObject().put("running", room.mix != null).put("config", room.mix)
                .put("main_screen", room.mainScreen).put("doc_channel", room.docChannel);
    }

    /** Reports received: {"path":"/report" or "/monitor","k":..,"token":<decoded JSON>}. */
    public synchronized List<JSONObject> reports() {
        return new ArrayList<>(reports);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
            if (path.equals("/channel")) {
                channel(exchange, query);
            } else if (path.equals("/report") || path.equals("/monitor")) {
                report(path, query);
                send(exchange, answer(200, "success"));
            } else if (path.startsWith("/api/")) {
                String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                send(exchange, api(path, parse(body)));
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        } catch (JSONException e) {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        }
    }

    private synchronized JSONObject api(String path, Map<String, String> p) throws JSONException {
        Room room = rooms.get(p.get("room_id"));
        if (room == null) {
            return answer(404, "room not found: " + p.get("room_id"));
        }
        String user = p.get("third_party_user_id");
        String target = p.get("target_id");
        String streamId = p.get("stream_id");
        switch (path) {
            case "/api/room/info":
                return roomInfo(room, user, p.get("broadcast_id"), p.get("role"));
            case "/api/room/state":
                int status = Integer.parseInt(p.get("status"));
                room.members.put(user, status);
                signal(room, user, data("user_publish_callback", user).put("status", status).put("stream_id", streamId));
                return answer(200, "success");
            case "/api/room/leave":
                room.members.remove(user);
                return answer(200, "success");
            case "/api/room/apply":
                signal(room, user, data("apply_inav_publish", user));
                return answer(200, "success");
            case "/api/room/audit":
                signal(room, user, data("audit_inav_publish", target).put("status", Integer.parseInt(p.get("status"))));
                return answer(200, "success");
            case "/api/room/invite":
                signal(room, user, data("askfor_inav_publish", target));
                return answer(200, "success");
            case "/api/room/kick-stream":
                signal(room, user, data("kick_inav_stream", target).put("type", p.get("type")));
                return answer(200, "success");
            case "/api/room/kick":
                room.members.remove(target);
                signal(room, user, data("kick_inav", target).put("type", p.get("type")));
                return answer(200, "success");
            case "/api/room/force-leave":
                signal(room, user, data("force_leave_inav", target));
                return answer(200, "success");
            case "/api/room/members":
                JSONArray list = new JSONArray();
                for (Map.Entry<String, Integer> member : room.members.entrySet()) {
                    list.put(new JSONObject().put("third_party_user_id", member.getKey()).put("status", member.getValue()));
                }
                return answer(200, "success").put("data", new JSONObject().put("list", list).put("total", list.length()));
            case "/api/stream/attributes/update":
                room.attributes.put(streamId, p.get("attributes"));
                return answer(200, "success");
            case "/api/stream/attributes/get":
                if (!room.attributes.containsKey(streamId)) {
                    return answer(404, "no attributes for stream " + streamId);
                }
                return answer(200, "success").put("data", new JSONObject().put("attributes", room.attributes.get(streamId)));
            case "/api/stream/event":
                JSONObject text = new JSONObject().put("event", p.get("event")).put("stream_id", streamId)
                        .put("third_party_user_id", user);
                publish(room, new JSONObject().put("event", p.get("event")).put("third_party_user_id", user)
                        .put("text", URLEncoder.encode(text.toString(), StandardCharsets.UTF_8)));
                return answer(200, "success");
            case "/api/mix/start":
                room.mix = new JSONObject(p.get("config"));
                return answer(200, "success");
            case "/api/mix/stop":
                if (room.mix == null) {
                    return answer(40001, "no mix is running");
                }
                room.mix = null;
                room.mainScreen = "";
                return answer(200, "success");
            case "/api/mix/main-screen":
                String mainUser = p.get("main_screen").split(":")[0];
                if (!room.members.containsKey(mainUser)) {
                    return answer(40002, "stream not in the room: " + p.get("main_screen"));
                }
                room.mainScreen = p.get("main_screen");
                return answer(200, "success");
            case "/api/mix/doc-render":
                room.docChannel = Boolean.parseBoolean(p.get("start")) ? p.get("channel_id") : "";
                return answer(200, "success");
            default:
                return answer(404, "no such api: " + path);
        }
    }

    private JSONObject roomInfo(Room room, String user, String broadcastId, String role) throws JSONException {
        room.members.putIfAbsent(user, 0);
        String token;
        if ("1".equals(room.type)) {
            token = base64(new JSONObject().put("room_id", room.id).put("user_id", user).toString());
        } else {
            token = "sig." + base64(room.sdkAppId + ":" + room.id + ":" + user);
        }
        JSONObject data = new JSONObject()
                .put("type", room.type)
                .put("inav_token", token)
                .put("pushUrl", broadcastId == null || broadcastId.isEmpty() ? "" : url().replace("http:", "rtmp:") + "/live/" + broadcastId)
                .put("permission", new JSONArray("administrator".equals(role) ? ADMINISTRATOR : VIEWER))
                .put("log_info", new JSONObject().put("host", url() + "/report").put("bu", 1).put("pf", 5))
                .put("sdk_app_id", String.valueOf(room.sdkAppId));
        return answer(200, "success").put("data", data);
    }

    private void channel(HttpExchange exchange, Map<String, String> query) throws IOException, JSONException {
        String user = query.get("third_party_user_id");
        Room room;
        BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        // Registered before the answer starts: a member that sees the channel open gets every later message.
        synchronized (this) {
            room = rooms.get(query.get("room_id"));
            if (room != null) {
                room.channels.add(queue);
                publish(room, new JSONObject().put("event", "Join").put("third_party_user_id", user).put("room_id", room.id));
            }
        }
        if (room == null) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            while (true) {
                String msg = queue.poll(KEEP_ALIVE_MS, TimeUnit.MILLISECONDS);
                out.write(((msg == null ? "" : msg) + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            }
        } catch (IOException | InterruptedException e) {
            // The member closed the channel, or the service stops.
        } finally {
            synchronized (this) {
                room.channels.remove(queue);
                publish(room, new JSONObject().put("event", "Leave").put("third_party_user_id", user).put("room_id", room.id));
            }
            exchange.close();
        }
    }

    private synchronized void report(String path, Map<String, String> query) throws JSONException {
        String token = new String(Base64.getDecoder().decode(query.get("token")), StandardCharsets.UTF_8);
        reports.add(new JSONObject().put("path", path).put("k", query.get("k")).put("token", new JSONObject(token)));
    }

    private static JSONObject data(String event, String target) throws JSONException {
        return new JSONObject().put("inav_event", event).put("third_party_user_id", target);
    }

    private void signal(Room room, String sender, JSONObject data) throws JSONException {
        publish(room, new JSONObject().put("event", "Inav").put("third_party_user_id", sender).put("data", data));
    }

    /** Sends a message to every connection on the room's channel. */
    private void publish(Room room, JSONObject msg) {
        room.messages.add(msg);
        for (BlockingQueue<String> channel : room.channels) {
            channel.offer(msg.toString());
        }
    }

    private static JSONObject answer(int code, String msg) throws JSONException {
        return new JSONObject().put("code", code).put("msg", msg);
    }

    private static void send(HttpExchange exchange, JSONObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    /** Form and query text. */
    private static Map<String, String> parse(String text) {
        Map<String, String> map = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return map;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            String name = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(name, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return map;
    }
}
