/*
 * Places each widget kind through the harness and checks what the host view shows. While unlinked
 * it shows the connect prompt; once linked it shows the feed's counts, chips and goal cards. It
 * also checks parts added or hidden after a resize, and repaints after a step, a pin request or
 * the app going to the background. Updates run on background threads, so tests wait with await or
 * settle for the expected text. The after-step settles before stopping the server.
 */
package ai.ralrador.app;

import static ai.ralrador.app.Harness.ADA;
import static ai.ralrador.app.Harness.await;
import static ai.ralrador.app.Harness.broadcast;
import static ai.ralrador.app.Harness.call;
import static ai.ralrador.app.Harness.launch;
import static ai.ralrador.app.Harness.launcher;
import static ai.ralrador.app.Harness.place;
import static ai.ralrador.app.Harness.resize;
import static ai.ralrador.app.Harness.settle;
import static ai.ralrador.app.Harness.text;
import static ai.ralrador.app.Harness.widget;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import habits.HabitsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private final Context c = RuntimeEnvironment.getApplication();
    private HabitsServer server;

    @Before
    public void start() throws Exception {
        server = new HabitsServer();
    }

    @After
    public void stop() throws Exception {
        settle();
        server.stop();
    }

    @Test
    public void todayShowsConnectThenChipsAndMoreCardsWhenTall() throws Exception {
        int id = place(TodayWidget.class);
        // Unlinked, the Today widget shows the connect title and hides the chips.
        assertEquals(c.getString(R.string.connect_title), text(id, R.id.title));
        assertEquals(View.GONE, widget(id, R.id.chips).getVisibility());

        Feed.link(c, ADA);
        // Placing a second Today widget sends a new update. The first widget, id, is expected to
        // repaint from the now linked feed as well.
        place(TodayWidget.class);
        await(() -> text(id, R.id.g1t).equals("Cardio"));
        assertEquals(View.VISIBLE, widget(id, R.id.chips).getVisibility());
        assertEquals("🔥 3", text(id, R.id.c1));
        assertEquals("Quest 2/5", text(id, R.id.c2));
        assertEquals("On track · 120/365", text(id, R.id.c3));
        assertEquals("✓", text(id, R.id.g1b));
        // At the default size only the first goal card shows, with a short check mark.
        assertEquals(View.GONE, widget(id, R.id.g2).getVisibility());

        // A 300 by 300 size brings the long button label and the second and third goal cards.
        resize(TodayWidget.class, id, 300, 300);
        assertEquals("✓ Worked on it", text(id, R.id.g1b));
        assertEquals("Reading", text(id, R.id.g2t));
        assertEquals("Family", text(id, R.id.g3t));
    }

    @Test
    public void streakShowsTheCountAndTheDoneLine() throws Exception {
        Feed.link(c, ADA);
        int id = place(StreakWidget.class);
        await(() -> text(id, R.id.big).equals("🔥 3"));
        assertEquals(c.getString(R.string.streak_days), text(id, R.id.sub));
        // While today is not done, the line under the count uses the muted color.
        assertEquals(c.getColor(R.color.w_muted), ((TextView) widget(id, R.id.sub)).getCurrentTextColor());

        // Records a step on the run goal. Placing another widget then brings in the new count.
        assertTrue(Feed.postStep(c, "run", "worked_on"));
        place(StreakWidget.class);
        await(() -> text(id, R.id.big).equals("🔥 4"));
        assertEquals(c.getString(R.string.today_done), text(id, R.id.sub));
        // Once today is done, the line turns green.
        assertEquals(Color.parseColor("#16A34A"), ((TextView) widget(id, R.id.sub)).getCurrentTextColor());
    }

    @Test
    public void rumiShowsMoodBadgeAndMessageAndHidesTextWhenSmall() throws Exception {
        // This token's feed has a zero streak and a nudging mood.
        Feed.link(c, "tok-bo-abcdefghij0123456789");
        int id = place(RumiWidget.class);
        await(() -> text(id, R.id.msg).equals("Chopin is waiting."));
        assertEquals(R.drawable.rumi_nudge,
                shadowOf(((ImageView) widget(id, R.id.rumi)).getDrawable()).getCreatedFromResId());
        assertEquals("🔥 0", text(id, R.id.badge));
        assertEquals(View.VISIBLE, widget(id, R.id.text).getVisibility());

        // At 80 wide the text block is hidden.
        resize(RumiWidget.class, id, 80, 200);
        assertEquals(View.GONE, widget(id, R.id.text).getVisibility());
    }

    @Test
    public void stepButtonFlipsAtOncePostsTheStepAndPaintsTheRealState() throws Exception {
        Feed.link(c, ADA);
        int id = place(TodayWidget.class);
        settle();
        assertEquals("Cardio", text(id, R.id.g1t));

        // Clicking fires the button's pending intent, and idling delivers it.
        widget(id, R.id.g1b).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The chip flips at once, before the server answers.
        assertEquals("🔥 4 ✓", text(id, R.id.c1));
        await(() -> text(id, R.id.g1t).equals("Reading"));
        // The server already holds three steps for ADA, so the new step is at index 3.
        assertEquals("run", server.steps(ADA).get(3).getString("goalId"));
    }

    @Test
    public void stepWhileUnlinkedOpensTheDashboard() {
        broadcast(ActionReceiver.class, new Intent(ActionReceiver.STEP).putExtra("goalId", "run"));
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Without a linked token the step is not posted. Instead MainActivity opens at the
        // dashboard, and the server's step count stays at three.
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("/dashboard", opened.getStringExtra("path"));
        assertEquals(3, server.steps(ADA).size());
    }

    @Test
    public void pinWidgetAsksTheLauncherForTheKind() throws Exception {
        MainActivity app = launch(launcher()).get();
        AppWidgetManager mgr = AppWidgetManager.getInstance(c);
        // The shadow does not support pinning by default, so the reply says not pinned.
        assertFalse(call(app, "pinWidget", new JSONObject().put("kind", "streak"))
                .getJSONObject("data").getBoolean("pinned"));

        shadowOf(mgr).setRequestPinAppWidgetSupported(true);
        assertTrue(call(app, "pinWidget", new JSONObject().put("kind", "streak"))
                .getJSONObject("data").getBoolean("pinned"));
        // Once pinning is supported, the request adds one Streak widget.
        assertEquals(1, mgr.getAppWidgetIds(new ComponentName(c, StreakWidget.class)).length);
        call(app, "pinWidget", new JSONObject().put("kind", "moon"));
        // An unknown kind falls back to a Today widget.
        assertEquals(1, mgr.getAppWidgetIds(new ComponentName(c, TodayWidget.class)).length);
    }

    @Test
    public void backgroundRepaintsTheWidgetsFromAFreshFetch() throws Exception {
        Feed.link(c, ADA);
        ActivityController<MainActivity> app = launch(launcher());
        int id = place(StreakWidget.class);
        await(() -> text(id, R.id.big).equals("🔥 3"));
        JSONObject stale = Feed.cached(c);
        stale.getJSONObject("streak").put("current", 99);
        // A stale count with no etag, so a real fetch must replace it.
        Feed.prefs(c).edit().putString("feed", stale.toString()).remove("etag").apply();
        Widgets.updateAll(c);
        assertEquals("🔥 99", text(id, R.id.big));

        // Pausing the activity is expected to fetch and repaint back to the server's count.
        app.pause();
        await(() -> text(id, R.id.big).equals("🔥 3"));
    }
}
