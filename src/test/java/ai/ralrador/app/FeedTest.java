/*
 * Checks how Feed.fetch treats each kind of server answer against its cached copy in Feed.prefs. A
 * not-modified reply keeps the stored feed, and an unknown token unlinks. A 503, or no server at
 * all, keeps the last good feed, and an unlinked debug build gets a mock feed. Each test that
 * needs a server starts a HabitsServer first and stops it in a finally block, so a failed
 * assertion does not leave the server bound for the next test.
 */
package ai.ralrador.app;

import static ai.ralrador.app.Harness.ADA;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;

import com.sun.net.httpserver.HttpsServer;

import habits.HabitsServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FeedTest {
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * These are the shared preferences Feed reads its cache from. Tests write the "feed" key
     * directly, so a cached answer can be told apart from a fresh one.
     */
    private final SharedPreferences prefs = Feed.prefs(c);

    @Test
    public void notModifiedKeepsTheCachedFeed() throws Exception {
        HabitsServer server = new HabitsServer();
        try {
            Feed.link(c, ADA);
            // The marker is added only to the local copy. The next fetch can return it only by
            // reading the stored feed instead of a new body from the server.
            JSONObject feed = Feed.fetch(c).put("seen", "before");
            prefs.edit().putString("feed", feed.toString()).apply();
            assertEquals("before", Feed.fetch(c).getString("seen"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void unauthorizedUnlinks() throws Exception {
        HabitsServer server = new HabitsServer();
        try {
            Feed.link(c, "tok-nobody-0123456789");
            assertNull(Feed.fetch(c));
            assertFalse(Feed.linked(c));
        } finally {
            server.stop();
        }
    }

    @Test
    public void serverErrorsAndNoServerKeepTheLastGoodFeed() throws Exception {
        HabitsServer server = new HabitsServer();
        Feed.link(c, ADA);
        String good = Feed.fetch(c).toString();
        server.stop();

        // An HTTPS server from HabitsServer.https on port 443 that replies 503 with a length of
        // -1, which HttpExchange takes as no response body.
        HttpsServer down = HabitsServer.https(443);
        down.createContext("/", x -> {
            x.sendResponseHeaders(503, -1);
            x.close();
        });
        down.start();
        try {
            assertEquals(good, Feed.fetch(c).toString());
        } finally {
            down.stop(0);
        }
        // Nothing is listening now, so this covers the connection failing outright.
        assertEquals(good, Feed.fetch(c).toString());
    }

    @Test
    public void onlyADebugBuildNeverLinkedShowsTheMock() throws Exception {
        ApplicationInfo info = c.getApplicationInfo();
        // Each Robolectric test gets a fresh application, so nothing is linked here and only this
        // flag decides the result. The flag is cleared again two lines below.
        info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        assertEquals("Meet Rumi", Feed.fetch(c).getJSONObject("companion").getString("title"));
        info.flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        assertNull(Feed.fetch(c));
    }
}
