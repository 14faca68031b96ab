/*
 * Stand-in for the event REST server, which can't be had here: a small working server on this
 * machine, written from what the app sends and reads (the server contract in shared/JOBS.md). It
 * answers from stubs/server/data.json, serves the placeholder pictures of stubs/server/images, and
 * keeps devices, logins, questions and meal votes in memory. Built on the JDK's HTTP server and
 * compiled with the tests, which start it in-process.
 */
package eventserver;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventServer {

    /** Name of the password header; the app's string resource password_keyword holds the same. */
    public static final String PASSWORD_HEADER = "password";
    public static final String TOKEN_HEADER = "X-Authorization-Token";
    public static final String DEVICE_HEADER = "device_id";

    private final File dir;
    private final JSONObject data;
    private final HttpServer server;
    private final String baseUrl;
    private final Map<String, JSONObject> devices = new HashMap<>();
    private final List<String> tokens = new ArrayList<>();
    private final List<JSONObject> questions = new ArrayList<>();
    private final Map<Long, Integer> votes = new HashMap<>();

    /**
     * Starts the server on localhost; port 0 takes any free port. dir holds data.json and images/.
     */
    public static EventServer start(File dir, int port) throws IOException {
        return new EventServer(dir, port);
    }

    private EventServer(File dir, int port) throws IOException {
        this.dir = dir;
        try {
            data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("Bad data.json", e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.start();
        baseUrl = "http://localhost:" + server.getAddress().getPort() + "/";
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JSONObject> getQuestions() {
        return new ArrayList<>(questions);
    }

    public synchronized int getVotes(long item) {
        return votes.containsKey(item) ? votes.get(item) : 0;
    }

    public synchronized JSONObject getDevice(String deviceId) {
        return devices.get(deviceId);
    }

    /**
     * A new notification, as the organisers would send one; the list serves it from now on.
     */
    public synchronized void addNotification(JSONObject notification) throws JSONException {
        data.getJSONArray("notifications").put(notification);
    }

    private static final class Answer {
        final int code;
        final String type;
        final byte[] body;

        Answer(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().replaceAll("^/+|/+$", "");
        Map<String, String> query = parseQuery(exchange.getRequestURI().getQuery());
        String body = read(exchange.getRequestBody());
        Answer answer;
        try {
            synchronized (this) {
                answer = route(method, path.split("/"), query, exchange.getRequestHeaders(), body);
            }
        } catch (JSONException | NumberFormatException e) {
            answer = error(400, "Bad request: " + e.getMessage());
        }
        exchange.getResponseHeaders().set("Content-Type", answer.type);
        exchange.sendResponseHeaders(answer.code, answer.body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer.body);
        out.close();
        System.out.println("event server: " + method + " " + exchange.getRequestURI() + " -> " + answer.code);
    }

    private Answer route(String method, String[] parts, Map<String, String> query, Headers headers, String body) throws JSONException, IOException {
        String first = parts[0];
        if (method.equals("GET")) {
            if (first.equals("event") && parts.length == 1) {
                return eventList();
            } else if (first.equals("event") && parts.length >= 2) {
                JSONObject event = find(data.getJSONArray("events"), parts[1]);
                if (event == null) {
                    return error(404, "Unknown event");
                } else if (parts.length == 2) {
                    return eventDetail(event, headers.getFirst(PASSWORD_HEADER));
                } else if (parts.length == 3 && parts[2].equals("group")) {
                    return ok(event.getJSONArray("groups"));
                } else if (parts.length == 3 && parts[2].equals("text")) {
                    return ok(event.getJSONArray("texts"));
                } else if (parts.length == 3 && parts[2].equals("schedule")) {
                    return schedule(event, query.get("group"));
                }
            } else if (first.equals("talk") && parts.length == 2) {
                return found(find(data.getJSONArray("talks"), parts[1]));
            } else if (first.equals("catering") && parts.length == 2) {
                return found(find(data.getJSONArray("caterings"), parts[1]));
            } else if (first.equals("notification") && parts.length == 1) {
                return notifications(headers.getFirst(DEVICE_HEADER));
            } else if (first.equals("image") && parts.length == 2) {
                return image(parts[1]);
            }
        } else if (method.equals("POST")) {
            JSONObject json = body.isEmpty() ? new JSONObject() : new JSONObject(body);
            if (first.equals("device") && parts.length == 1) {
                return device(json);
            } else if (first.equals("login") && parts.length == 1) {
                return login(json);
            } else if (first.equals("question") && parts.length == 1) {
                return question(json, headers.getFirst(PASSWORD_HEADER), headers.getFirst(TOKEN_HEADER));
            } else if (first.equals("catering") && parts.length == 2 && parts[1].equals("favorite")) {
                return vote(query.get("item"), headers.getFirst(PASSWORD_HEADER));
            }
        }
        return error(404, "Not found");
    }

    private Answer eventList() throws JSONException {
        JSONArray list = new JSONArray();
        JSONArray events = data.getJSONArray("events");
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            JSONObject item = new JSONObject();
            for (String key : new String[]{"id", "name", "location", "dateFrom", "dateTo", "photo", "description", "active"}) {
                item.put(key, event.get(key));
            }
            item.put("password", !event.isNull("password"));
            item.put("privateZonePassword", !event.isNull("privateZonePassword"));
            list.put(item);
        }
        return ok(list);
    }

    private Answer eventDetail(JSONObject event, String password) throws JSONException {
        if (!passwordFits(event, "password", password)) {
            return error(401, "Wrong password");
        }
        JSONObject group = find(event.getJSONArray("groups"), event.getString("defaultGroup"));
        return ok(new JSONObject()
                .put("id", event.getLong("id"))
                .put("defaultGroup", event.getLong("defaultGroup"))
                .put("defaultGroupName", group == null ? JSONObject.NULL : group.get("name"))
                .put("modules", event.getJSONObject("modules")));
    }

    /**
     * The items of one group; side items come whole, talks and caterings as type and id.
     */
    private Answer schedule(JSONObject event, String group) throws JSONException {
        JSONArray items = new JSONArray();
        JSONArray schedule = event.getJSONArray("schedule");
        for (int i = 0; i < schedule.length(); i++) {
            JSONObject entry = new JSONObject(schedule.getJSONObject(i).toString());
            JSONArray groups = (JSONArray) entry.remove("groups");
            if (group != null && contains(groups, Long.parseLong(group))) {
                items.put(entry);
            }
        }
        return ok(items);
    }

    /**
     * The list for the event that the device was registered with, or every one for a device that
     * gave none; oldest first.
     */
    private Answer notifications(String deviceId) throws JSONException {
        JSONObject device = deviceId == null ? null : devices.get(deviceId);
        String eventId = device == null ? null : device.optString("event_id", null);
        JSONArray list = new JSONArray();
        JSONArray all = data.getJSONArray("notifications");
        for (int i = 0; i < all.length(); i++) {
            JSONObject notification = all.getJSONObject(i);
            if (eventId == null || notification.getString("event").equals(eventId)) {
                list.put(notification);
            }
        }
        return ok(list);
    }

    private Answer device(JSONObject json) throws JSONException {
        if (json.optString("device_id", "").isEmpty() || json.optString("token", "").isEmpty()) {
            return json(400, new JSONObject().put("status", 400));
        }
        devices.put(json.getString("device_id"), json);
        return json(200, new JSONObject().put("status", 200));
    }

    private Answer login(JSONObject json) throws JSONException {
        if (!json.optString("password").equals(data.getString("loginPassword"))) {
            return error(401, "Wrong password");
        }
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return json(200, new JSONObject().put("authorizationToken", token));
    }

    private Answer question(JSONObject json, String password, String token) throws JSONException {
        JSONObject talk = null;
        JSONArray talks = data.getJSONArray("talks");
        for (int i = 0; i < talks.length() && talk == null; i++) {
            if (find(talks.getJSONObject(i).getJSONArray("speakers"), json.optString("speaker")) != null) {
                talk = talks.getJSONObject(i);
            }
        }
        if (talk == null) {
            return error(404, "Unknown speaker");
        }
        JSONObject event = find(data.getJSONArray("events"), talk.getString("event"));
        if (!passwordFits(event, "privateZonePassword", password)) {
            return error(401, "Wrong password");
        }
        JSONObject question = new JSONObject()
                .put("id", questions.size() + 1)
                .put("text", json.getString("text"))
                .put("author", json.optString("author"))
                .put("speaker", json.getLong("speaker"))
                .put("logged", token != null && tokens.contains(token));
        questions.add(question);
        return ok(question);
    }

    private Answer vote(String item, String password) throws JSONException {
        JSONArray caterings = data.getJSONArray("caterings");
        for (int i = 0; i < caterings.length(); i++) {
            JSONObject catering = caterings.getJSONObject(i);
            if (item != null && find(catering.getJSONArray("items"), item) != null) {
                JSONObject event = find(data.getJSONArray("events"), catering.getString("event"));
                if (!passwordFits(event, "privateZonePassword", password)) {
                    return error(401, "Wrong password");
                }
                long id = Long.parseLong(item);
                votes.put(id, getVotes(id) + 1);
                return ok(new JSONObject().put("item", id).put("votes", votes.get(id)));
            }
        }
        return error(404, "Unknown item");
    }

    private Answer image(String name) throws IOException {
        File file = new File(new File(dir, "images"), name);
        if (!name.matches("[a-z]+\\.png") || !file.isFile()) {
            return error(404, "Unknown image");
        }
        return new Answer(200, "image/png", Files.readAllBytes(file.toPath()));
    }

    private static boolean passwordFits(JSONObject event, String key, String given) throws JSONException {
        return event == null || event.isNull(key) || event.getString(key).equals(given);
    }

    private static JSONObject find(JSONArray list, String id) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    private static boolean contains(JSONArray list, long value) throws JSONException {
        for (int i = 0; i < list.length(); i++) {
            if (list.getLong(i) == value) {
                return true;
            }
        }
        return false;
    }

    private Answer found(JSONObject item) throws JSONException {
        return item == null ? error(404, "Not found") : ok(item);
    }

    private Answer ok(Object payload) throws JSONException {
        return json(200, new JSONObject().put("data", payload));
    }

    private Answer error(int code, String message) {
        try {
            return json(code, new JSONObject().put("error", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Picture URLs in the data start with {base}, the address this server runs at.
     */
    private Answer json(int code, JSONObject json) {
        String text = json.toString().replace("{base}", baseUrl);
        return new Answer(code, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> result = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                String[] keyValue = pair.split("=", 2);
                result.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
            }
        }
        return Collections.unmodifiableMap(result);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
