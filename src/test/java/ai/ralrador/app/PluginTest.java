/*
 * Calls each RalraDorNative plugin method through the bridge, as the web app would. It checks the
 * reply and the state left behind in Feed.prefs, in the server's device list and on placed
 * widgets. The before-step starts the HabitsServer and launches the app. link and refresh finish
 * their work after replying, so the after-step waits for background threads before stopping the
 * server.
 */
package ai.ralrador.app;

import static ai.ralrador.app.Harness.ADA;
import static ai.ralrador.app.Harness.await;
import static ai.ralrador.app.Harness.call;
import static ai.ralrador.app.Harness.launch;
import static ai.ralrador.app.Harness.launcher;
import static ai.ralrador.app.Harness.place;
import static ai.ralrador.app.Harness.settle;
import static ai.ralrador.app.Harness.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.os.Build;

import habits.HabitsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginTest {
    private HabitsServer server;
    private MainActivity app;
    private SharedPreferences prefs;

    @Before
    public void start() throws Exception {
        server = new HabitsServer();
        app = launch(launcher()).get();
        prefs = Feed.prefs(app);
    }

    @After
    public void stop() throws Exception {
        settle();
        server.stop();
    }

    @Test
    public void infoReportsTheInstall() throws Exception {
        // A fresh install reports nothing linked, no widgets, nudges off, no notification
        // permission and a zero fetch time.
        JSONObject r = call(app, "info", new JSONObject()).getJSONObject("data");
        assertEquals("1.0 (1)", r.getString("version"));
        assertEquals(r.getString("installId"),
                call(app, "info", new JSONObject()).getJSONObject("data").getString("installId"));
        assertFalse(r.getBoolean("linked"));
        assertEquals(0, r.getInt("widgets"));
        assertFalse(r.getBoolean("nudges"));
        assertFalse(r.getBoolean("notificationsAllowed"));
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL, r.getString("model"));
        assertEquals(0, r.getLong("fetched"));
    }

    @Test
    public void linkStoresTheTokenFetchesThenRegistersTheDevice() throws Exception {
        // A missing token and a 19-character token are both refused, while ADA, with 24
        // characters, is accepted below.
        for (JSONObject bad : new JSONObject[] {new JSONObject(), new JSONObject().put("token", "t".repeat(19))}) {
            JSONObject r = call(app, "link", bad);
            assertFalse(r.getBoolean("success"));
            assertEquals("bad token", r.getJSONObject("error").getString("message"));
        }
        assertFalse(Feed.linked(app));

        assertTrue(call(app, "link", new JSONObject().put("token", ADA)).getBoolean("success"));
        assertEquals(ADA, prefs.getString("token", null));
        // The device is registered after the reply, so the test waits for the server to see it.
        await(() -> !server.devices(ADA).isEmpty());
        assertTrue(prefs.getString("feed", "").contains("\"quest\""));
        JSONObject device = server.devices(ADA).get(0);
        // The device record carries the install id, not the token.
        assertEquals(Feed.installId(app), device.getString("install_id"));
        assertEquals("android", device.getString("platform"));
        assertEquals("1.0 (1)", device.getString("app_version"));
        assertFalse(device.getBoolean("nudges"));
    }

    @Test
    public void unlinkForgetsTokenEtagAndFeed() throws Exception {
        String install = Feed.installId(app);
        Feed.link(app, ADA);
        int id = place(TodayWidget.class);
        settle();
        // The placed widget's fetch stored an etag and painted the first goal.
        assertTrue(prefs.contains("etag"));
        assertEquals("Cardio", text(id, R.id.g1t));

        assertTrue(call(app, "unlink", new JSONObject()).getBoolean("success"));
        assertFalse(prefs.contains("token") || prefs.contains("etag") || prefs.contains("feed"));
        // Unlinking keeps the install id.
        assertEquals(install, Feed.installId(app));
        // The widget is repainted with the connect prompt.
        assertEquals(app.getString(R.string.connect_title), text(id, R.id.title));
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception {
        Feed.link(app, ADA);
        assertTrue(call(app, "refresh", new JSONObject()).getBoolean("success"));
        // refresh replies before its fetch is done; the stored fetch time becomes nonzero once the
        // fetch completes.
        await(() -> prefs.getLong("fetched", 0) > 0);
        assertEquals(3, Feed.cached(app).getJSONObject("streak").getInt("current"));
    }
}
