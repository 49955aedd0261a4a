/*
 * Tests the nudge chain from the setNudges plugin call to the alarms. setNudges asks for the
 * notification permission, stores the answer, arms or clears the slot alarms and reports the flag
 * to the server. A fired slot alarm fetches, repaints widgets, posts the notification and re-arms.
 * Nudges.decide picks each slot's text or silence, Nudges.post enforces the permission and a daily
 * cap, and boot and foreground re-plan the alarms. Every test runs at local noon against a
 * HabitsServer. The after-step waits for background threads before stopping the server and
 * restoring the time zone.
 */
package ai.ralrador.app;

import static ai.ralrador.app.Harness.ADA;
import static ai.ralrador.app.Harness.await;
import static ai.ralrador.app.Harness.broadcast;
import static ai.ralrador.app.Harness.call;
import static ai.ralrador.app.Harness.launch;
import static ai.ralrador.app.Harness.launcher;
import static ai.ralrador.app.Harness.place;
import static ai.ralrador.app.Harness.post;
import static ai.ralrador.app.Harness.reply;
import static ai.ralrador.app.Harness.settle;
import static ai.ralrador.app.Harness.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import habits.HabitsServer;

import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NudgesTest {
    private static final String NOTIFY = Manifest.permission.POST_NOTIFICATIONS;
    private final Context c = RuntimeEnvironment.getApplication();
    /**
     * The JVM default zone, saved before start changes it. TimeZone.setDefault is global, so stop
     * must put it back.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private HabitsServer server;

    /** Puts the device in the zone where it is now noon, outside every quiet window. */
    @Before
    public void start() throws Exception {
        int utc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Picks a whole-hour offset in -12..+11 that makes the local hour 12. For UTC hour 3:
        // floorMod(21, 24) - 12 = 9, giving "GMT+09:00", and 3 + 9 = 12. For hour 20: floorMod(4,
        // 24) - 12 = -8, giving "GMT-08:00". Minutes are not adjusted.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", Math.floorMod(12 - utc + 12, 24) - 12)));
        server = new HabitsServer();
    }

    @After
    public void stop() throws Exception {
        // Waits for the background fetches and device posts the test started before the server
        // goes away.
        settle();
        server.stop();
        TimeZone.setDefault(zone);
    }

    private List<ScheduledAlarm> alarms() {
        return shadowOf(c.getSystemService(AlarmManager.class)).getScheduledAlarms();
    }

    private static String slot(ScheduledAlarm alarm) {
        // The slot name that the nudge code put on the alarm's PendingIntent.
        return shadowOf(alarm.operation).getSavedIntent().getStringExtra("slot");
    }

    /**
     * Today's calendar moved to that weekday, hour and minute. Seconds stay as they are now.
     */
    private static Calendar at(int dayOfWeek, int hour, int minute) {
        Calendar now = Calendar.getInstance();
        now.set(Calendar.DAY_OF_WEEK, dayOfWeek);
        now.set(Calendar.HOUR_OF_DAY, hour);
        now.set(Calendar.MINUTE, minute);
        return now;
    }

    @Test
    public void setNudgesAsksForNotificationsStoresTheAnswerAndTellsTheServer() throws Exception {
        Feed.link(c, ADA);
        Feed.fetch(c);
        MainActivity a = launch(launcher()).get();

        // The reply cannot come until the permission is answered below, so only the id is kept for
        // now.
        String granted = post(a, "setNudges", new JSONObject().put("on", true));
        await(() -> shadowOf(a).getLastRequestedPermission() != null);
        PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[] {NOTIFY}, ask.requestedPermissions);
        // Also grants the permission in the shadow application, so later permission checks agree
        // with the result passed in.
        shadowOf(a.getApplication()).grantPermissions(NOTIFY);
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        JSONObject r = reply(a, granted).getJSONObject("data");
        assertTrue(r.getBoolean("on") && r.getBoolean("granted") && Nudges.on(c));
        // This feed yields one alarm per slot.
        assertEquals(3, alarms().size());
        await(() -> server.devices(ADA).toString().contains("\"nudges\":true"));

        assertFalse(call(a, "setNudges", new JSONObject().put("on", false)).getJSONObject("data").getBoolean("on"));
        // Turning nudges off cancels every alarm.
        assertEquals(0, alarms().size());
        await(() -> server.devices(ADA).toString().contains("\"nudges\":false"));
    }

    @Test
    public void aDenialStoresNudgesOff() throws Exception {
        MainActivity a = launch(launcher()).get();
        String denied = post(a, "setNudges", new JSONObject().put("on", true));
        await(() -> shadowOf(a).getLastRequestedPermission() != null);
        PermissionsRequest ask = shadowOf(a).getLastRequestedPermission();
        a.onRequestPermissionsResult(ask.requestCode, ask.requestedPermissions,
                new int[] {PackageManager.PERMISSION_DENIED});
        JSONObject r = reply(a, denied).getJSONObject("data");
        // After a denial the reply's two flags and the stored flag must all be false.
        assertFalse(r.getBoolean("on") || r.getBoolean("granted") || Nudges.on(c));
    }

    @Test
    public void slotAlarmFetchesRepaintsPostsTheNudgeAndReArms() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NOTIFY);
        Feed.link(c, ADA);
        int id = place(StreakWidget.class);
        settle();
        JSONObject stale = Feed.cached(c);
        stale.getJSONObject("streak").put("current", 99);
        // Forces a stale count of 99 into the cache and drops the etag. The next fetch then cannot
        // be answered as not modified and must replace the 99.
        Feed.prefs(c).edit().putString("feed", stale.toString()).remove("etag").apply();
        Widgets.updateAll(c);
        assertEquals("🔥 99", text(id, R.id.big));
        Nudges.setOn(c, true);
        // Firing the evening alarm directly runs the same path the alarm would run at its set
        // time.
        ScheduledAlarm evening = alarms().stream().filter(x -> "evening".equals(slot(x))).findFirst().get();

        shadowOf(c.getSystemService(AlarmManager.class)).fireAlarm(evening);
        settle();
        // The widget shows the server's count again, which shows the alarm fetched and repainted.
        assertEquals("🔥 3", text(id, R.id.big));
        Notification n = shadowOf(c.getSystemService(NotificationManager.class)).getNotification(Nudges.NOTIFY_ID);
        assertEquals("Evening check", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A short step before dinner?", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("✓ Worked on it", n.actions[0].title.toString());
        assertEquals("Open", n.actions[1].title.toString());
        assertEquals(3, alarms().size());
        // After re-arming, all three alarms lie in the future again.
        assertTrue(alarms().stream().allMatch(x -> x.triggerAtTime > System.currentTimeMillis()));
    }

    @Test
    public void decideKeepsQuietHoursDoneDaysAndEachSlotsRule() throws Exception {
        Feed.link(c, ADA);
        JSONObject feed = Feed.fetch(c);
        int tue = Calendar.TUESDAY;
        // 23:00 and 06:59 fall in quiet hours, so nothing is chosen, even for a slot that speaks
        // at 19:00.
        assertNull(Nudges.decide(c, "evening", feed, at(tue, 23, 0)));
        assertNull(Nudges.decide(c, "evening", feed, at(tue, 6, 59)));
        // decide returns either null or a four-element array. The values here follow from ADA's
        // feed.
        assertArrayEquals(new String[] {"Evening check", "A short step before dinner?", "run", "morning"},
                Nudges.decide(c, "evening", feed, at(tue, 19, 0)));
        assertArrayEquals(new String[] {"Keep your 3-day streak", "Your plan is working.", "run", null},
                Nudges.decide(c, "late", feed, at(tue, 21, 15)));
        // On Monday the morning slot leads with the weekly quest; on Tuesday it names the goal
        // that is due.
        assertEquals("This week's quest: 2/5", Nudges.decide(c, "morning", feed, at(Calendar.MONDAY, 8, 30))[0]);
        assertArrayEquals(new String[] {c.getString(R.string.n_due_title), "Cardio", "run", null},
                Nudges.decide(c, "morning", feed, at(tue, 8, 30)));
        // The noon slot says nothing for this feed.
        assertNull(Nudges.decide(c, "noon", feed, at(tue, 12, 0)));

        // Once today is done, the evening and late slots go quiet.
        feed.getJSONObject("today").put("done", true);
        assertNull(Nudges.decide(c, "evening", feed, at(tue, 19, 0)));
        assertNull(Nudges.decide(c, "late", feed, at(tue, 21, 15)));
    }

    @Test
    public void postNeedsThePermissionAndStopsAtThreeADay() throws Exception {
        Feed.link(c, ADA);
        JSONObject feed = Feed.fetch(c);
        String[] nudge = {"Title", "Body", "run", null};
        // Refused while the notification permission is missing.
        assertFalse(Nudges.post(c, nudge, feed));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(NOTIFY);
        // Three posts succeed, and a fourth on the same day is refused.
        for (int i = 0; i < 3; i++) assertTrue(Nudges.post(c, nudge, feed));
        assertFalse(Nudges.post(c, nudge, feed));
    }

    @Test
    public void bootReArmsTheEnabledSlotsAtTheFeedsTimes() throws Exception {
        // Under this token the re-armed set is a single alarm, morning at 9:00.
        Feed.link(c, "tok-bo-abcdefghij0123456789");
        Feed.fetch(c);
        // Sets the stored flag directly, as if nudges had been turned on before the reboot.
        Feed.prefs(c).edit().putBoolean("nudges", true).apply();
        broadcast(NudgeReceiver.class, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(1, alarms().size());
        Calendar when = Calendar.getInstance();
        when.setTimeInMillis(alarms().get(0).triggerAtTime);
        // MINUTE is an unpadded int, so 9:00 reads "9:0".
        assertEquals("morning 9:0", slot(alarms().get(0)) + " " + when.get(Calendar.HOUR_OF_DAY) + ":" + when.get(Calendar.MINUTE));
    }

    @Test
    public void foregroundRePlansTheAlarms() throws Exception {
        Feed.link(c, ADA);
        Feed.fetch(c);
        Feed.prefs(c).edit().putBoolean("nudges", true).apply();
        // Launching alone, with nudges already on, arms all three alarms.
        launch(launcher());
        assertEquals(3, alarms().size());
    }
}
