package ai.ralrador.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The widget feed: fetch, cache, and the step and device POSTs.
 */
final class Feed {
    static final String BASE = "https://habits.example";
    /**
     * 30 × 60,000 ms = 1,800,000 ms, so the quip changes every half hour.
     */
    static final long QUIP_MS = 30L * 60_000;

    private static final String PREFS = "ralrador";

    private Feed() {}

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Stable per-install id, sent with the device registration. */
    static String installId(Context c) {
        SharedPreferences p = prefs(c);
        String id = p.getString("install_id", null);
        // The id is generated on first use and reused after that; unlink does not remove it, so it
        // survives sign-out.
        if (id == null) {
            id = UUID.randomUUID().toString();
            p.edit().putString("install_id", id).apply();
        }
        return id;
    }

    static boolean linked(Context c) {
        return prefs(c).getString("token", null) != null;
    }

    /** Set by {@link RalraDorPlugin#link}: the web session becomes a device. */
    static void link(Context c, String token) {
        // Dropping the etag makes the next fetch unconditional, so a feed cached before linking is
        // replaced by a full 200 body and is never kept on a 304.
        prefs(c).edit().putString("token", token).remove("etag").apply();
    }

    /** Local sign-out: forget the token, etag and cached feed. Runs with no network. */
    static void unlink(Context c) {
        // The install_id and fetched entries are left in place.
        prefs(c).edit().remove("token").remove("etag").remove("feed").apply();
    }

    static boolean debuggable(Context c) {
        return (c.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    /** Last good feed: the network body if we have one, the bundled mock when
     * we're a debug build that was never linked. Null = nothing to show yet. */
    static JSONObject cached(Context c) {
        String j = prefs(c).getString("feed", null);
        if (j != null) {
            // A stored feed that fails to parse falls through to the mock, or to null.
            try {
                return new JSONObject(j);
            } catch (Exception ignored) {}
        }
        // Release builds and linked debug builds with no usable stored feed get null.
        if (!linked(c) && debuggable(c)) {
            try (InputStream in = c.getAssets().open("mock_widget.json")) {
                return new JSONObject(read(in));
            } catch (Exception ignored) {}
        }
        return null;
    }

    private static void store(Context c, JSONObject feed, String etag) {
        SharedPreferences.Editor e = prefs(c).edit()
                .putString("feed", feed.toString())
                .putLong("fetched", System.currentTimeMillis());
        // A 200 without an ETag header keeps the previous etag.
        if (etag != null) e.putString("etag", etag);
        e.apply();
    }

    /**
     * Conditional GET. 304 → keep cached. 200 → store + return.
     * 401/403 → unlink, return null (the caller paints the signed-out state). Any
     * other status or network error → fallback to cached() so a flaky wifi never
     * blanks a working widget.
     */
    static JSONObject fetch(Context c) {
        String token = prefs(c).getString("token", null);
        if (token == null) return cached(c); // unlinked: bundled mock or nothing

        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(BASE + "/api/v1/widget").openConnection();
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(20_000);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("Accept", "application/json");
            String etag = prefs(c).getString("etag", null);
            // If-None-Match is sent only when a body is cached, because a 304 with nothing cached
            // would leave nothing to return.
            if (etag != null && prefs(c).contains("feed")) {
                conn.setRequestProperty("If-None-Match", etag);
            }

            int code = conn.getResponseCode();
            if (code == 304) return cached(c);
            if (code == 401 || code == 403) {
                // Returns null rather than cached(c), so a debug build doesn't fall back to the
                // bundled mock right after losing its token.
                unlink(c);
                return null;
            }
            if (code != 200) return cached(c); // transient error: don't blank
            // A malformed body throws inside the try, and the catch returns the cached feed.
            JSONObject feed = new JSONObject(read(conn.getInputStream()));
            store(c, feed, conn.getHeaderField("ETag"));
            return feed;
        } catch (Exception e) {
            return cached(c); // timeout / DNS: the last good feed is still the truth
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * POST /api/v1/steps with a fresh client_id. On success the etag is dropped and
     * the feed re-fetched so real state replaces the optimistic one.
     */
    static boolean postStep(Context c, String goalId, String kind) {
        String token = prefs(c).getString("token", null);
        if (token == null) return false;
        HttpURLConnection conn = null;
        int code;
        try {
            // Each call gets a new client_id, so two calls for one tap reach the server as two
            // distinct steps.
            JSONObject body = new JSONObject()
                    .put("goalId", goalId == null ? JSONObject.NULL : goalId)
                    .put("kind", kind)
                    .put("at", iso(new Date()))
                    .put("client_id", UUID.randomUUID().toString())
                    .put("source", "phone-app");

            conn = (HttpURLConnection) new URL(BASE + "/api/v1/steps").openConnection();
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(20_000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            code = conn.getResponseCode();
        } catch (Exception e) {
            return false; // the caller falls back to a plain fetch
        } finally {
            if (conn != null) conn.disconnect();
        }
        // Any 2xx counts as success, e.g. 200 or 201. code is always set here, because the catch
        // has already returned.
        if (code / 100 != 2) return false;
        // The response is the saved step, not the feed — force a full
        // re-pull so real state lands past the optimistic flip.
        prefs(c).edit().remove("etag").apply();
        // The result of this fetch is unused. It only refreshes the cache, and postStep returns
        // true even if it fails.
        fetch(c);
        return true;
    }

    /**
     * POST /api/v1/devices — registers this install with its nudge setting and app version.
     */
    static void postDevice(Context c, boolean nudges, String appVersion) {
        String token = prefs(c).getString("token", null);
        if (token == null) return;
        HttpURLConnection conn = null;
        try {
            JSONObject body = new JSONObject()
                    .put("install_id", installId(c))
                    .put("platform", "android")
                    .put("nudges", nudges)
                    .put("app_version", appVersion);
            conn = (HttpURLConnection) new URL(BASE + "/api/v1/devices").openConnection();
            conn.setConnectTimeout(15_000);
            conn.setReadTimeout(20_000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Authorization", "Bearer " + token);
            conn.setRequestProperty("Content-Type", "application/json");
            try (OutputStream out = conn.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            // getResponseCode sends the request and waits for the reply. The status is ignored,
            // and failures are silent.
            conn.getResponseCode();
        } catch (Exception ignored) {
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /** Optimistic side of the step tap, before the POST lands. */
    static void markDoneLocally(Context c) {
        JSONObject f = cached(c);
        if (f == null) return;
        try {
            JSONObject today = f.optJSONObject("today");
            // A missing "today" object is created so the flip still records the step.
            if (today == null) today = new JSONObject();
            // "was" keeps repeat taps in one day from bumping the streak again, while stepsToday
            // still counts every tap.
            boolean was = today.optBoolean("done");
            today.put("done", true).put("stepsToday", today.optInt("stepsToday") + 1);
            f.put("today", today);

            JSONObject streak = f.optJSONObject("streak");
            if (streak != null && !was) {
                streak.put("current", streak.optInt("current") + 1).put("atRisk", false);
                // longest reads the already-incremented current. With current 4 and longest 4,
                // both become 5.
                streak.put("longest", Math.max(streak.optInt("longest"), streak.optInt("current")));
            }
            JSONObject rumi = f.optJSONObject("companion");
            if (rumi != null) {
                rumi.put("mood", "happy")
                        .put("title", c.getString(R.string.step_saved_title))
                        .put("message", c.getString(R.string.step_saved_msg))
                        .put("safeMessage", c.getString(R.string.step_saved_msg));
            }
            prefs(c).edit().putString("feed", f.toString()).apply();
        } catch (Exception ignored) {
            // A cache we can't update is fine — the POST is the real write.
        }
    }

    /** Display title honouring showGoalNames. */
    static String goalTitle(JSONObject feed, JSONObject goal) {
        JSONObject user = feed.optJSONObject("user");
        String t = (user != null && user.optBoolean("showGoalNames"))
                ? goal.optString("title") : goal.optString("safeTitle");
        // An empty pick falls back to safeTitle. "Goal" is used only when the safeTitle key is
        // absent.
        return t.isEmpty() ? goal.optString("safeTitle", "Goal") : t;
    }

    /** companion.mood, else derived from today.done / streak.atRisk. */
    static String mood(JSONObject feed) {
        JSONObject rumi = feed.optJSONObject("companion");
        if (rumi != null && !rumi.optString("mood").isEmpty()) return rumi.optString("mood");
        JSONObject today = feed.optJSONObject("today");
        JSONObject streak = feed.optJSONObject("streak");
        // done wins over atRisk. With neither set, the mood is "nudge".
        if (today != null && today.optBoolean("done")) return "happy";
        if (streak != null && streak.optBoolean("atRisk")) return "worried";
        return "nudge";
    }

    /**
     * quips[] rotation on a shared QUIP_MS clock: client-side, no fetch per
     * tick, every widget instance lands on the same line at the same instant.
     */
    static JSONObject quip(JSONObject feed, int offset) {
        JSONArray q = feed == null ? null : feed.optJSONArray("quips");
        if (q == null || q.length() == 0) return null;
        // now / QUIP_MS counts half-hour periods. With 3 quips and offset 1, period 100 gives (100
        // + 1) % 3 = 2.
        int idx = (int) (((System.currentTimeMillis() / QUIP_MS) + offset) % q.length());
        return q.optJSONObject(idx);
    }

    /** nudges[slot], non-empty or null — empty/missing means nothing to show. */
    static JSONObject nudgeLine(JSONObject feed, String slot) {
        JSONObject nudges = feed == null ? null : feed.optJSONObject("nudges");
        JSONObject line = nudges == null ? null : nudges.optJSONObject(slot);
        // A slot with a missing or empty title counts as absent.
        if (line == null || line.optString("title").isEmpty()) return null;
        return line;
    }

    /**
     * Companion message with the showGoalNames switch applied; falls back to
     * safeMessage, or to a bundled string when there is no companion.
     */
    static String companionMessage(Context c, JSONObject feed) {
        JSONObject rumi = feed.optJSONObject("companion");
        if (rumi == null) {
            JSONObject today = feed.optJSONObject("today");
            return c.getString(today != null && today.optBoolean("done")
                    ? R.string.step_saved_msg : R.string.fallback_msg);
        }
        JSONObject user = feed.optJSONObject("user");
        String msg = (user != null && user.optBoolean("showGoalNames"))
                ? rumi.optString("message") : rumi.optString("safeMessage");
        // The fallback safeMessage can itself be empty.
        return msg.isEmpty() ? rumi.optString("safeMessage") : msg;
    }

    /** Device-local day as yyyy-MM-dd. */
    static String today() {
        // A new formatter is built on each call because SimpleDateFormat instances are not
        // thread-safe. Locale.US keeps the digits ASCII in any device locale.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
    }

    private static String iso(Date d) {
        // XXX writes the zone offset as "+02:00", or "Z" at UTC.
        return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX", Locale.US).format(d);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8 * 1024];
        int n;
        while ((n = in.read(buf)) > 0) bos.write(buf, 0, n);
        // Decoding happens once at the end, so a multi-byte character split across two reads stays
        // intact.
        return new String(bos.toByteArray(), StandardCharsets.UTF_8);
    }
}
