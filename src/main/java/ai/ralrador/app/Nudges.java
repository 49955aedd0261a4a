package ai.ralrador.app;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The nudge machine. Up to three alarms a day (morning/evening/late).
 * Everything is decided from the cached feed: it carries the slot times,
 * quiet window, next goals and streak, so a slot can be evaluated (and
 * silently skipped) without the network.
 */
final class Nudges {
    private Nudges() {}

    /**
     * Slot names are the alarm's "slot" extra and the keys in the feed's schedule "slots" and
     * "enabled". Index i also picks the request code and DEFAULT_TIME[i], so both arrays must stay
     * aligned.
     */
    static final String[] SLOTS = {"morning", "evening", "late"};
    private static final String[] DEFAULT_TIME = {"09:00", "19:30", "21:30"};
    /** Daily cap on posted nudges. */
    private static final int MAX_PER_DAY = 3;
    static final String CHANNEL = "nudges";
    /**
     * One fixed ID, so each nudge replaces the one before it instead of stacking.
     */
    static final int NOTIFY_ID = 7;

    static boolean on(Context ctx) {
        return Feed.prefs(ctx).getBoolean("nudges", false);
    }

    static void setOn(Context ctx, boolean v) {
        Feed.prefs(ctx).edit().putBoolean("nudges", v).apply();
        schedule(ctx);
    }

    /**
     * Below API 33 there is no runtime notification permission, so posting is always allowed
     * there.
     */
    static boolean permitted(Context ctx) {
        return Build.VERSION.SDK_INT < 33
            || ctx.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
               == PackageManager.PERMISSION_GRANTED;
    }

    private static PendingIntent slotIntent(Context ctx, int i) {
        Intent it = new Intent(ctx, NudgeReceiver.class)
            .setAction(NudgeReceiver.SLOT)
            .putExtra("slot", SLOTS[i]);
        // Request code 200 + i gives each slot its own PendingIntent, which is what lets schedule
        // cancel it. FLAG_UPDATE_CURRENT refreshes the slot extra.
        return PendingIntent.getBroadcast(ctx, 200 + i, it,
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** (Re)arm all slot alarms from the cached feed times. Cheap; safe to call often. */
    static void schedule(Context ctx) {
        AlarmManager am = ctx.getSystemService(AlarmManager.class);
        if (am == null) return;
        // Cancel first, so turning nudges off, unlinking, or dropping a slot from "enabled" clears
        // alarms already armed.
        for (int i = 0; i < SLOTS.length; i++) am.cancel(slotIntent(ctx, i));
        if (!on(ctx) || !(Feed.linked(ctx) || Feed.debuggable(ctx))) return;

        JSONObject feed = Feed.cached(ctx);
        JSONObject schedule = feed == null ? null : feed.optJSONObject("schedule");
        JSONObject slots = schedule == null ? null : schedule.optJSONObject("slots");
        // A missing "enabled" array arms every slot. An empty one arms none.
        JSONArray enabled = schedule == null ? null : schedule.optJSONArray("enabled");
        for (int i = 0; i < SLOTS.length; i++) {
            if (enabled != null && !contains(enabled, SLOTS[i])) continue;
            String hm = slots == null ? DEFAULT_TIME[i]
                : slots.optString(SLOTS[i], DEFAULT_TIME[i]);
            // Each alarm fires once. The next day's alarm exists only if schedule runs again.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, next(hm), slotIntent(ctx, i));
        }
    }

    private static boolean contains(JSONArray a, String s) {
        for (int i = 0; i < a.length(); i++) if (s.equals(a.optString(i))) return true;
        return false;
    }

    /**
     * Minutes since midnight, e.g. "19:30" gives 19*60+30 = 1170. Any parse failure (null, no
     * colon, non-digits) gives -1.
     */
    private static int minutes(String hm) {
        try {
            String[] p = hm.split(":");
            return Integer.parseInt(p[0]) * 60 + Integer.parseInt(p[1]);
        } catch (Exception e) {
            return -1;
        }
    }

    /** The next occurrence of HH:MM, today if still ahead of now, else tomorrow. */
    private static long next(String hm) {
        int min = minutes(hm);
        // An unparseable time falls back to midnight rather than skipping the slot.
        if (min < 0) min = 0;
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, min / 60);
        c.set(Calendar.MINUTE, min % 60);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // A time less than 30 s ahead counts as passed. Re-arming right at a slot's time then
        // moves it to tomorrow instead of firing again within seconds.
        if (c.getTimeInMillis() <= System.currentTimeMillis() + 30_000) c.add(Calendar.DATE, 1);
        return c.getTimeInMillis();
    }

    static boolean quiet(JSONObject feed, Calendar now) {
        JSONObject schedule = feed.optJSONObject("schedule");
        int start = minutes(schedule == null ? "22:00" : schedule.optString("quietStart", "22:00"));
        int end = minutes(schedule == null ? "08:00" : schedule.optString("quietEnd", "08:00"));
        int cur = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        // An unparseable bound or start == end turns quiet hours off.
        if (start < 0 || end < 0 || start == end) return false;
        // Start is inclusive, end exclusive. With start > end the window wraps midnight:
        // 22:00–08:00 covers 23:00 (1380) and 07:00 (420) but not 10:00 (600).
        return start < end ? (cur >= start && cur < end) : (cur >= start || cur < end);
    }

    /**
     * What (if anything) this slot should say, evaluated offline from the feed.
     * Returns {title, body, goalId, mood} or null to skip.
     * A server line for the slot, if present, overrides title and body and
     * supplies the mood.
     */
    static String[] decide(Context ctx, String slot, JSONObject feed, Calendar now) {
        String[] base = decideBasic(ctx, slot, feed, now);
        // A skipped slot stays skipped even if the server has a line for it.
        if (base == null) return null;
        JSONObject server = Feed.nudgeLine(feed, slot);
        // A null mood makes post fall back to the feed's mood.
        if (server == null) return new String[] { base[0], base[1], base[2], null };
        return new String[] { server.optString("title", base[0]),
            server.optString("message", base[1]), base[2],
            server.optString("mood", null) };
    }

    private static String[] decideBasic(Context ctx, String slot, JSONObject feed, Calendar now) {
        // Quiet hours silence every slot, judged at the time passed in.
        if (feed == null || quiet(feed, now)) return null;
        JSONObject today = feed.optJSONObject("today");
        JSONObject streak = feed.optJSONObject("streak");
        JSONObject quest  = feed.optJSONObject("quest");
        JSONObject rumi = feed.optJSONObject("companion");
        boolean done = today != null && today.optBoolean("done");
        JSONArray next = feed.optJSONArray("next");
        // Only the first "next" entry's goal is attached to the quest, evening and late nudges.
        JSONObject g = (next == null || next.length() == 0) ? null : next.optJSONObject(0);
        String goalId = g == null ? null : g.optString("goalId", null);
        // Rumi's voice on this phone.
        String line  = Feed.companionMessage(ctx, feed);
        String tip   = rumi == null ? "" : rumi.optString("title");

        switch (slot) {
            case "morning": {
                // Quest Monday: the morning of, a quiet reminder of the chosen week.
                if (now.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY
                        && quest != null && quest.optInt("target") > 0) {
                    return new String[] { ctx.getString(R.string.n_quest_title,
                        quest.optInt("done"), quest.optInt("target")), line, goalId };
                }
                // A check-in due today.
                String day = Feed.today();
                for (int i = 0; next != null && i < next.length(); i++) {
                    JSONObject x = next.optJSONObject(i);
                    // "due" is compared as a string with Feed.today(), so both must use the same
                    // format.
                    if (x != null && day.equals(x.optString("due"))) {
                        return new String[] { ctx.getString(R.string.n_due_title),
                            Feed.goalTitle(feed, x), x.optString("goalId") };
                    }
                }
                return null; // otherwise quiet beats noisy
            }
            case "evening":
                // One gentle idea keyed to what's next — only if the day isn't done.
                if (done) return null;
                return new String[] { tip.isEmpty() ? ctx.getString(R.string.today_open) : tip,
                    line, goalId };
            case "late":
                // Save the streak if it's real and at risk — else silence.
                int cur = streak == null ? 0 : streak.optInt("current");
                // A streak under 2 days is not worth saving. A missing streak object counts as 0.
                if (done || cur < 2) return null;
                return new String[] { ctx.getString(R.string.n_streak_title, cur), line, goalId };
        }
        // An unknown slot name yields no nudge.
        return null;
    }

    static void ensureChannel(Context ctx) {
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        // The channel is created once. An existing channel keeps its name and importance, even if
        // they change here.
        if (nm == null || nm.getNotificationChannel(CHANNEL) != null) return;
        NotificationChannel ch = new NotificationChannel(CHANNEL,
            ctx.getString(R.string.ch_nudges), NotificationManager.IMPORTANCE_DEFAULT);
        ch.setDescription(ctx.getString(R.string.ch_nudges_desc));
        nm.createNotificationChannel(ch);
    }

    /**
     * Post a decided nudge with a "Worked on it" action (when a goal is known)
     * and an "Open" action. Capped at MAX_PER_DAY per calendar day.
     */
    static boolean post(Context ctx, String[] nudge, JSONObject feed) {
        if (nudge == null || !permitted(ctx)) return false;
        SharedPreferences p = Feed.prefs(ctx);
        String day = Feed.today();
        // A stored day other than today means the count starts again from 0, so no clean-up is
        // needed.
        int sentToday = day.equals(p.getString("sent_day", "")) ? p.getInt("sent_count", 0) : 0;
        if (sentToday >= MAX_PER_DAY) return false;

        ensureChannel(ctx);
        Notification.Builder b = new Notification.Builder(ctx, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_rumi)
            .setColor(Widgets.accent(feed))
            .setContentTitle(nudge[0])
            .setContentText(nudge[1])
            .setStyle(new Notification.BigTextStyle().bigText(nudge[1]))
            .setLargeIcon(Widgets.moodIcon(ctx, nudge.length > 3 && nudge[3] != null
                    ? nudge[3] : Feed.mood(feed)))
            .setContentIntent(Widgets.open(ctx, "/dashboard", 4))
            .setAutoCancel(true)
            .setVisibility(Notification.VISIBILITY_PRIVATE);
        String goalId = nudge[2];
        // The action needs a non-empty goal id.
        if (goalId != null && !goalId.isEmpty()) {
            b.addAction(new Notification.Action.Builder(null,
                "✓ " + ctx.getString(R.string.worked_on), Widgets.step(ctx, goalId, 9)).build());
        }
        b.addAction(new Notification.Action.Builder(null, ctx.getString(R.string.n_open),
            Widgets.open(ctx, "/dashboard", 5)).build());

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm == null) return false;
        nm.notify(NOTIFY_ID, b.build());
        // Counted only after notify, so posts that fail never use up the cap.
        p.edit().putString("sent_day", day).putInt("sent_count", sentToday + 1).apply();
        return true;
    }
}
