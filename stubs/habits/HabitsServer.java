/*
 * Stand-in for the habits server behind https://habits.example, which can't be had here.
 * It serves GET /api/v1/widget, POST /api/v1/steps and POST /api/v1/devices (Bearer token)
 * over the JDK's own HTTPS server. Users, their goals and the parts of the feed that no
 * request changes come from stubs/habits.json; steps and devices are kept in memory, and each
 * feed is computed from them.
 */
package habits;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class HabitsServer {
    private final HttpsServer server;
    private final Map<String, JSONObject> users = new HashMap<>();
    private final Map<String, List<JSONObject>> steps = new HashMap<>();
    private final Map<String, Map<String, JSONObject>> devices = new HashMap<>();

    /** Loads stubs/habits.json and serves it on 127.0.0.1:443 with target/habits.p12. */
    public HabitsServer() throws Exception {
        JSONArray data = new JSONArray(Files.readString(Paths.get("stubs/habits.json")));
        for (int i = 0; i < data.length(); i++) {
            JSONObject u = data.getJSONObject(i);
            String token = u.getString("token");
            users.put(token, u);
            devices.put(token, new LinkedHashMap<>());
            List<JSONObject> s = new ArrayList<>();
            // "history" lists the days ago on which the first goal had a step.
            JSONArray ago = u.optJSONArray("history");
            for (int k = 0; ago != null && k < ago.length(); k++) {
                s.add(new JSONObject().put("goalId", u.getJSONArray("goals").getJSONObject(0).get("goalId"))
                        .put("kind", "worked_on").put("client_id", "history-" + k).put("source", "history")
                        .put("at", LocalDate.now().minusDays(ago.getInt(k)) + "T12:00:00Z"));
            }
            steps.put(token, s);
        }
        server = https(443);
        server.createContext("/api/v1/", this::handle);
        server.start();
    }

    /** An HTTPS server on 127.0.0.1 with the build's self-signed habits.example key. */
    public static HttpsServer https(int port) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12", "SUN");
        try (InputStream in = new FileInputStream("target/habits.p12")) {
            ks.load(in, "habits".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, "habits".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        HttpsServer s = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        return s;
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized List<JSONObject> steps(String token) {
        return new ArrayList<>(steps.get(token));
    }

    public synchronized List<JSONObject> devices(String token) {
        return new ArrayList<>(devices.get(token).values());
    }

    private synchronized void handle(HttpExchange x) throws IOException {
        String auth = x.getRequestHeaders().getFirst("Authorization");
        String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
        JSONObject user = users.get(token);
        String route = x.getRequestMethod() + " " + x.getRequestURI().getPath();
        try {
            if (user == null) {
                send(x, 401, "{\"error\":\"unauthorized\"}", null);
            } else if (route.equals("GET /api/v1/widget")) {
                String body = feed(user, steps.get(token)).toString();
                String etag = "\"" + Integer.toHexString(body.hashCode()) + "\"";
                boolean same = etag.equals(x.getRequestHeaders().getFirst("If-None-Match"));
                send(x, same ? 304 : 200, same ? null : body, etag);
            } else if (route.equals("POST /api/v1/steps")) {
                JSONObject step = body(x, "goalId", "kind", "at", "client_id", "source");
                steps.get(token).add(step);
                send(x, 201, step.toString(), null);
            } else if (route.equals("POST /api/v1/devices")) {
                JSONObject device = body(x, "install_id", "platform", "nudges", "app_version");
                devices.get(token).put(device.getString("install_id"), device);
                send(x, 200, device.toString(), null);
            } else {
                send(x, 404, "{\"error\":\"not found\"}", null);
            }
        } catch (Exception e) {
            send(x, 400, "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}", null);
        }
    }

    /** The user's fixed feed parts with today, streak and next computed from the steps. */
    static JSONObject feed(JSONObject user, List<JSONObject> steps) throws JSONException {
        LocalDate today = LocalDate.now();
        TreeSet<LocalDate> days = new TreeSet<>();
        Map<String, LocalDate> last = new HashMap<>();
        int stepsToday = 0;
        for (JSONObject s : steps) {
            LocalDate d = LocalDate.parse(s.getString("at").substring(0, 10));
            days.add(d);
            if (d.equals(today)) stepsToday++;
            String goal = s.optString("goalId");
            if (!last.containsKey(goal) || last.get(goal).isBefore(d)) last.put(goal, d);
        }
        boolean done = days.contains(today);
        int current = 0;
        for (LocalDate d = done ? today : today.minusDays(1); days.contains(d); d = d.minusDays(1)) current++;
        int longest = 0;
        int run = 0;
        LocalDate prev = null;
        for (LocalDate d : days) {
            run = prev != null && prev.plusDays(1).equals(d) ? run + 1 : 1;
            longest = Math.max(longest, run);
            prev = d;
        }
        JSONArray next = new JSONArray();
        JSONArray goals = user.getJSONArray("goals");
        for (int i = 0; i < goals.length(); i++) {
            JSONObject g = goals.getJSONObject(i);
            LocalDate l = last.get(g.getString("goalId"));
            if (today.equals(l)) continue;
            next.put(new JSONObject().put("goalId", g.get("goalId")).put("title", g.get("title"))
                    .put("safeTitle", g.get("safeTitle"))
                    .put("due", String.valueOf(l == null ? today : l.plusDays(g.optInt("everyDays", 1)))));
        }
        JSONObject feed = new JSONObject(user.getJSONObject("feed").toString());
        feed.put("today", new JSONObject().put("done", done).put("stepsToday", stepsToday));
        feed.put("streak", new JSONObject().put("current", current).put("longest", longest)
                .put("atRisk", !done && current > 0));
        feed.put("next", next);
        return feed;
    }

    /** The request's JSON body, cut down to the given keys; a missing key is an error. */
    private static JSONObject body(HttpExchange x, String... keys) throws IOException, JSONException {
        JSONObject in = new JSONObject(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject kept = new JSONObject();
        for (String k : keys) kept.put(k, in.get(k));
        return kept;
    }

    private static void send(HttpExchange x, int code, String body, String etag) throws IOException {
        if (etag != null) x.getResponseHeaders().set("ETag", etag);
        byte[] b = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().set("Content-Type", "application/json");
        x.sendResponseHeaders(code, body == null ? -1 : b.length);
        try (OutputStream out = x.getResponseBody()) {
            out.write(b);
        }
    }
}
