// Stand-in for the app's REST backend (portal / app-backend) and its push relay, see README.
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One small HTTP server on 127.0.0.1 playing the login/profile REST backend, the push relay
 * and a media host. Users are kept as Gson JsonObjects (with a "password" never sent back).
 */
public class BackendServer {
    private static final String[] PROFILE_FIELDS = {"firstName", "lastName", "middleName", "dob",
            "altPhone", "phone", "city", "state", "motherTongue", "country", "notes",
            "fatherFirstName", "fatherMiddleName", "fatherLastName", "fatherEmailID", "fatherPhone",
            "motherFirstName", "motherMiddleName", "motherLastName", "motherEmailID", "motherPhone"};

    private final HttpServer server;
    private final Path mediaDir;
    private final List<JsonObject> users = new CopyOnWriteArrayList<>();
    private final JsonArray centers;
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private final List<String> pushed = new CopyOnWriteArrayList<>();

    private BackendServer(Path seed) throws IOException {
        JsonObject root;
        try (Reader r = Files.newBufferedReader(seed, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(r).getAsJsonObject();
        }
        for (JsonElement u : root.getAsJsonArray("users")) {
            users.add(u.getAsJsonObject());
        }
        centers = root.has("centers") ? root.getAsJsonArray("centers") : new JsonArray();
        Path parent = seed.toAbsolutePath().getParent();
        mediaDir = parent.resolve("media");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
    }

    public static BackendServer start() {
        try {
            String seed = System.getProperty("tataji.backend.seed", "stubs/seed/backend.json");
            BackendServer b = new BackendServer(Paths.get(seed));
            b.server.start();
            String base = "http://127.0.0.1:" + b.port();
            System.setProperty("tataji.portal", base);
            System.setProperty("tataji.backend", base);
            System.setProperty("tataji.push", base);
            return b;
        } catch (IOException e) {
            throw new IllegalStateException("BackendServer could not start", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public List<String> pushedPlayerIds() {
        return Collections.unmodifiableList(new ArrayList<>(pushed));
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            route(ex);
        } catch (Throwable t) {
            try {
                send(ex, 500, "text/plain; charset=utf-8", ("Server error: " + t).getBytes(StandardCharsets.UTF_8));
            } catch (Throwable ignored) {
                // the exchange may be half written
            }
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        if (method.equals("POST") && path.startsWith("/service/")) {
            Map<String, String> form = parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            switch (path) {
                case "/service/login": login(ex, form); return;
                case "/service/forgot-password": forgotPassword(ex, form); return;
                case "/service/change-password": changePassword(ex, form); return;
                case "/service/profile-update": profileUpdate(ex, form); return;
                case "/service/profile-picture": profilePicture(ex, form); return;
                case "/service/registration": registration(ex, form); return;
                default: break;
            }
        } else if (method.equals("GET") && path.equals("/service/center-list")) {
            JsonObject o = new JsonObject();
            o.add("result", centers);
            o.addProperty("responseMessage", "Success");
            o.add("paginator", null);
            json(ex, o);
            return;
        } else if (method.equals("GET") && path.equals("/jsonPlayerResponse")) {
            push(ex);
            return;
        } else if (method.equals("GET") && path.startsWith("/media/")) {
            media(ex, path.substring("/media/".length()));
            return;
        }
        send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
    }

    private void login(HttpExchange ex, Map<String, String> form) throws IOException {
        JsonObject user = findByEmail(form.get("emailID"));
        String password = form.get("password");
        JsonObject o = new JsonObject();
        if (user != null && password != null && password.equals(str(user, "password"))) {
            String session = UUID.randomUUID().toString();
            sessions.put(session, user);
            ex.getResponseHeaders().add("Set-Cookie", "SESSION=" + session + "; Path=/");
            o.addProperty("responseMessage", "Successfully Loggedin");
            o.add("result", publicUser(user));
        } else {
            o.addProperty("responseMessage", "Invalid email ID or password");
        }
        json(ex, o);
    }

    private void forgotPassword(HttpExchange ex, Map<String, String> form) throws IOException {
        text(ex, findByEmail(form.get("email")) != null
                ? "Password reset link is sent to your registered email ID" : "Email ID is not registered");
    }

    private void changePassword(HttpExchange ex, Map<String, String> form) throws IOException {
        JsonObject user = sessionUser(ex);
        if (user == null) {
            text(ex, "Session Timedout");
            return;
        }
        String old = form.get("password");
        String next = form.get("newPassword");
        if (old != null && old.equals(str(user, "password")) && next != null && !next.isEmpty()) {
            user.addProperty("password", next);
            text(ex, "Password changed successfully");
        } else {
            text(ex, "Old password is incorrect");
        }
    }

    private void profileUpdate(HttpExchange ex, Map<String, String> form) throws IOException {
        JsonObject user = sessionUser(ex);
        JsonObject o = new JsonObject();
        if (user == null) {
            o.addProperty("responseMessage", "Session Timedout");
            json(ex, o);
            return;
        }
        for (String f : PROFILE_FIELDS) {
            if (form.containsKey(f)) {
                user.addProperty(f, form.get(f));
            }
        }
        if (form.containsKey("bhagavadGita")) {
            user.addProperty("bhagavadGita", Boolean.parseBoolean(form.get("bhagavadGita")));
        }
        if (form.containsKey("gurugita")) {
            user.addProperty("gurugita", Boolean.parseBoolean(form.get("gurugita")));
        }
        JsonObject center = findCenter(form.get("centerId"));
        if (center != null) {
            user.add("center", center.deepCopy());
        }
        o.addProperty("responseMessage", "Profile updated successfully");
        o.add("result", publicUser(user));
        json(ex, o);
    }

    private void profilePicture(HttpExchange ex, Map<String, String> form) throws IOException {
        JsonObject user = sessionUser(ex);
        if (user == null) {
            text(ex, "Session Timedout");
            return;
        }
        user.addProperty("profilePictureURL", form.get("profilePictureURL"));
        text(ex, "Profile picture updated successfully");
    }

    private synchronized void registration(HttpExchange ex, Map<String, String> form) throws IOException {
        String[] required = {"firstName", "lastName", "emailID", "phone", "password"};
        for (String f : required) {
            String v = form.get(f);
            if (v == null || v.trim().isEmpty()) {
                text(ex, "Please fill all the fields");
                return;
            }
        }
        if (findByEmail(form.get("emailID")) != null) {
            text(ex, "Email ID already registered");
            return;
        }
        JsonObject user = new JsonObject();
        user.addProperty("id", UUID.randomUUID().toString());
        for (String f : PROFILE_FIELDS) {
            user.addProperty(f, "");
        }
        user.addProperty("profilePictureURL", "");
        user.add("center", null);
        for (String f : required) {
            user.addProperty(f, form.get(f).trim());
        }
        user.addProperty("bhagavadGita", false);
        user.addProperty("gurugita", false);
        users.add(user);
        text(ex, "Successfully Registered");
    }

    private void push(HttpExchange ex) throws IOException {
        String query = ex.getRequestURI().getRawQuery();
        Map<String, String> params = parseForm(query == null ? "" : query);
        String ids = params.get("include_player_ids");
        if (ids != null) {
            for (String id : ids.split(",")) {
                id = id.replace("\"", "").trim();
                if (!id.isEmpty()) {
                    pushed.add(id);
                }
            }
        }
        JsonObject o = new JsonObject();
        o.addProperty("id", UUID.randomUUID().toString());
        o.addProperty("recipients", 1);
        json(ex, o);
    }

    private void media(HttpExchange ex, String name) throws IOException {
        Path file = mediaDir.resolve(name);
        if (!Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = Files.probeContentType(file);
        send(ex, 200, type != null ? type : "application/octet-stream", Files.readAllBytes(file));
    }

    // --- helpers ---

    private JsonObject findByEmail(String email) {
        if (email == null) {
            return null;
        }
        for (JsonObject u : users) {
            if (email.trim().equalsIgnoreCase(str(u, "emailID"))) {
                return u;
            }
        }
        return null;
    }

    private JsonObject findCenter(String id) {
        if (id == null) {
            return null;
        }
        for (JsonElement c : centers) {
            JsonObject o = c.getAsJsonObject();
            if (o.has("id") && id.trim().equals(o.get("id").getAsString())) {
                return o;
            }
        }
        return null;
    }

    private JsonObject sessionUser(HttpExchange ex) {
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies == null) {
            return null;
        }
        for (String header : cookies) {
            for (String part : header.split(";")) {
                String p = part.trim();
                if (p.startsWith("SESSION=")) {
                    JsonObject u = sessions.get(p.substring("SESSION=".length()));
                    if (u != null) {
                        return u;
                    }
                }
            }
        }
        return null;
    }

    private static JsonObject publicUser(JsonObject user) {
        JsonObject copy = user.deepCopy();
        copy.remove("password");
        return copy;
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> map = new HashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return map;
    }

    private static void text(HttpExchange ex, String s) throws IOException {
        send(ex, 200, "text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static void json(HttpExchange ex, JsonObject o) throws IOException {
        // toString keeps nulls (e.g. "paginator": null)
        send(ex, 200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }
}
