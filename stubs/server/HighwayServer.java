// Stand-in for the game's highway server, which is not part of this program. It serves every URL
// the SDK posts to and computes its answers from what it received: uids per device and per social
// profile, the level model, state per uid, friends' states from their level events, and insights
// from each uid's events. It prints one line per request.
//
// Run: java -cp json.jar stubs/server/HighwayServer.java PORT [config.json]   (json.jar: org.json)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class HighwayServer {
    private static final Set<String> BASE_KEYS = Set.of("gameKey", "deviceId", "os", "uid");

    private final JSONObject config;
    private final AtomicInteger nextUid = new AtomicInteger(1);
    private final Map<String, String> deviceUids = new ConcurrentHashMap<>();     // deviceId -> device uid
    private final Map<String, String> logins = new ConcurrentHashMap<>();         // deviceId -> "provider:profileId"
    private final Map<String, String> socialUids = new ConcurrentHashMap<>();     // "provider:profileId" -> social uid
    private final Map<String, String> sessions = new ConcurrentHashMap<>();       // deviceId -> signed-in social uid
    private final Map<String, List<JSONObject>> events = new ConcurrentHashMap<>(); // uid -> its events
    private final Map<String, JSONObject> states = new ConcurrentHashMap<>();     // uid -> state
    private final Map<String, String> stateDevices = new ConcurrentHashMap<>();   // uid -> device with state open
    private final Map<String, JSONObject> levelModels = new ConcurrentHashMap<>(); // gameKey -> level model

    HighwayServer(JSONObject config) {
        this.config = config;
    }

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        JSONObject config = new JSONObject(args.length > 1 ? Files.readString(Path.of(args[1])) : "{}");
        HighwayServer highway = new HighwayServer(config);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", highway::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        System.out.println("highway stand-in listening on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        int status = 200;
        JSONObject answer;
        String uid = "";
        try {
            JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            uid = request.optString("uid");
            if (request.optString("gameKey").isEmpty() && !path.equals("/aliveTouch")) {
                status = 401;
                answer = new JSONObject().put("error", "unknown game");
            } else {
                answer = answer(path, request);
                if (answer.has("status")) {
                    status = (Integer) answer.remove("status");
                }
            }
        } catch (Exception e) {
            status = 400;
            answer = new JSONObject().put("error", e.toString());
        }
        System.out.println("POST " + path + " uid=" + uid + " -> " + status + " " + answer);
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String path, JSONObject request) throws Exception {
        String uid = request.optString("uid");
        String deviceId = request.getString("deviceId");
        switch (path) {
            case "/connect":
                return connect(request, deviceId);
            case "/fastlane":
                received(request);
                return new JSONObject();
            case "/metaAndState":
                if (request.has("levelupModel")) {
                    levelModels.put(request.getString("gameKey"), request.getJSONObject("levelupModel"));
                }
                return new JSONObject();
            case "/aliveTouch":
            case "/stopDuration":
            case "/services/hotlanes/state/touch":
                return new JSONObject();
            case "/services/hotlanes/meta":
                return new JSONObject().put("config", config);
            case "/services/hotlanes/state/connect":
                String openOn = stateDevices.putIfAbsent(uid, deviceId);
                if (openOn != null && !openOn.equals(deviceId)) {
                    return new JSONObject().put("status", 409).put("error", "connected on another device");
                }
                return new JSONObject().put("state", states.getOrDefault(uid, new JSONObject()))
                        .put("needed", new JSONArray()).put("aliveTimeout", 60);
            case "/services/hotlanes/state/live":
                received(request);
                return new JSONObject();
            case "/services/hotlanes/state/send":
                JSONObject state = states.computeIfAbsent(uid, u -> new JSONObject());
                for (String key : request.keySet()) {
                    if (!BASE_KEYS.contains(key)) {
                        state.put(key, request.get(key));
                    }
                }
                return new JSONObject();
            case "/services/hotlanes/state/reset":
                states.remove(uid);
                return new JSONObject();
            case "/services/hotlanes/state/stop":
                stateDevices.remove(uid, deviceId);
                return new JSONObject();
            case "/services/query/friendsState":
                return friendsStates(request);
            case "/services/insights":
                return new JSONObject().put("insights", insights(uid));
            default:
                return new JSONObject().put("status", 404).put("error", "no such URL");
        }
    }

    /**
     * A social connect after a login gives the profile's social uid; a device keeps that uid until
     * it logs out. Otherwise the device gets its own uid, the same one each time.
     */
    private JSONObject connect(JSONObject request, String deviceId) throws InterruptedException {
        JSONObject extraInfo = request.optJSONObject("extraInfo");
        boolean socialConnect = extraInfo != null && extraInfo.optBoolean("socialConnect");
        // the login event and the social connect are sent together: give the event a moment
        for (int i = 0; socialConnect && !logins.containsKey(deviceId) && i < 30; i++) {
            Thread.sleep(100);
        }

        String uid;
        boolean deviceOnly = false;
        String signedIn = sessions.get(deviceId);
        if (socialConnect && logins.containsKey(deviceId)) {
            uid = socialUids.computeIfAbsent(logins.get(deviceId), p -> "social-" + nextUid.getAndIncrement());
            sessions.put(deviceId, uid);
        } else if (signedIn != null && signedIn.equals(request.optString("uid"))) {
            uid = signedIn;
        } else {
            uid = deviceUids.computeIfAbsent(deviceId, d -> "device-" + nextUid.getAndIncrement());
            deviceOnly = true;
        }

        JSONArray needed = new JSONArray();
        if (!levelModels.containsKey(request.getString("gameKey"))) {
            needed.put("levelupModel");
        }
        return new JSONObject().put("uid", uid).put("deviceOnly", deviceOnly).put("needed", needed);
    }

    private void received(JSONObject event) {
        String deviceId = event.getString("deviceId");
        JSONObject extra = event.optJSONObject("extra");
        if (event.optString("name").equals("pr_login_finished") && extra != null) {
            logins.put(deviceId, extra.optInt("provider") + ":" + extra.optString("profileId"));
        } else if (event.optString("name").equals("pr_logout_finished")) {
            logins.remove(deviceId);
            sessions.remove(deviceId);
        }
        events.computeIfAbsent(event.optString("uid"), u -> Collections.synchronizedList(new ArrayList<>())).add(event);
    }

    /**
     * Each friend that signed in here gets the worlds and records its own level events reported.
     */
    private JSONObject friendsStates(JSONObject request) {
        int providerId = request.getInt("providerId");
        JSONArray friendsIds = request.getJSONArray("friendsIds");
        JSONArray friendsStates = new JSONArray();
        for (int i = 0; i < friendsIds.length(); i++) {
            String friendUid = socialUids.get(providerId + ":" + friendsIds.getString(i));
            if (friendUid == null) {
                continue;
            }
            JSONObject worlds = new JSONObject();
            JSONObject records = new JSONObject();
            for (JSONObject event : eventsOf(friendUid)) {
                JSONObject extra = event.optJSONObject("extra");
                if (event.optString("name").equals("lv_last_completed_inner_world_changed")) {
                    worlds.put(extra.getString("worldId"), extra.getString("innerWorldId"));
                } else if (event.optString("name").equals("lv_score_record_changed")) {
                    records.put(extra.getString("scoreId"), extra.getDouble("recordScore"));
                }
            }
            friendsStates.put(new JSONObject().put("profileId", friendsIds.getString(i))
                    .put("lastCompletedWorlds", worlds).put("records", records));
        }
        return new JSONObject().put("providerId", providerId).put("friendsStates", friendsStates);
    }

    /**
     * How many events of each name the uid sent.
     */
    private JSONObject insights(String uid) {
        JSONObject counts = new JSONObject();
        List<JSONObject> sent = eventsOf(uid);
        for (JSONObject event : sent) {
            counts.put(event.optString("name"), counts.optInt(event.optString("name")) + 1);
        }
        return new JSONObject().put("eventsSent", sent.size()).put("events", counts);
    }

    private List<JSONObject> eventsOf(String uid) {
        List<JSONObject> sent = events.getOrDefault(uid, List.of());
        synchronized (sent) {
            return new ArrayList<>(sent);
        }
    }
}
