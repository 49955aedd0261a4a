/*
 * Builds the RemoteViews for three kinds of home-screen widget from a cached JSON feed and pushes
 * them to every placed instance. updateAll reads the feed once, then sends each widget id of each
 * provider class to its renderer. For the Today and Rumi widgets, big and small read the host's
 * reported maximum size to pick a layout variant. The renderers share moodRes for the companion
 * image and open/step for tap targets, whose request codes must stay distinct. A null feed makes
 * every renderer show a connect prompt instead of data.
 */
package ai.ralrador.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared rendering logic for the three home-screen widgets. */
final class Widgets {

    private Widgets() {}

    /**
     * Resolves the drawable named "rumi_<mood>" at runtime. A null or empty mood becomes "happy",
     * and a name with no matching drawable (getIdentifier returns 0) falls back to rumi_happy, so
     * "sleepy" without a rumi_sleepy resource still yields a valid id.
     */
    static int moodRes(Context c, String mood) {
        if (mood == null || mood.isEmpty()) mood = "happy";
        int id = c.getResources().getIdentifier("rumi_" + mood, "drawable", c.getPackageName());
        return id != 0 ? id : R.drawable.rumi_happy;
    }

    /** Rasterize Rumi into a 64dp bitmap Icon. */
    static Icon moodIcon(Context c, String mood) {
        Drawable d = c.getDrawable(moodRes(c, mood));
        // Converts 64dp to pixels for the current screen; at density 2.75 this is round(176.0) =
        // 176 px square.
        int px = Math.round(64f * c.getResources().getDisplayMetrics().density);
        Bitmap bmp = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888);
        // With no drawable the icon is still returned, as a blank transparent bitmap of the same
        // size.
        if (d != null) {
            d.setBounds(0, 0, px, px);
            d.draw(new Canvas(bmp));
        }
        return Icon.createWithBitmap(bmp);
    }

    /**
     * True only when data.user.accent is exactly "rose"; null data, a missing user object or any
     * other accent gives false.
     */
    static boolean rose(JSONObject data) {
        JSONObject u = data == null ? null : data.optJSONObject("user");
        return u != null && "rose".equals(u.optString("accent"));
    }

    static int accent(JSONObject data) {
        return Color.parseColor(rose(data) ? "#E11D48" : "#2563EB");
    }

    /**
     * Request codes in use are 1–3 for widget roots and 10–12 for goal cards. Because of
     * FLAG_UPDATE_CURRENT, reusing a code overwrites the stored path extra of the existing
     * PendingIntent.
     */
    static PendingIntent open(Context c, String path, int code) {
        Intent i = new Intent(c, MainActivity.class)
                .setAction("ai.ralrador.app.OPEN." + code)
                .putExtra("path", path)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        return PendingIntent.getActivity(c, code, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    static PendingIntent step(Context c, String goalId, int code) {
        Intent i = new Intent(c, ActionReceiver.class).setAction(ActionReceiver.STEP)
                .putExtra("goalId", goalId);
        // Every step Intent has the same action, so the request code is what keeps the rows apart:
        // goal rows 0–2 get 1000–1002, and each keeps its latest goalId.
        return PendingIntent.getBroadcast(c, code + 1000, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** Repaint all three widgets from the cached feed. */
    static void updateAll(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        // The cache is read once and shared by every instance below; no network call happens here,
        // and each renderer handles a null result.
        JSONObject data = Feed.cached(ctx);

        int[] ids = mgr.getAppWidgetIds(new ComponentName(ctx, TodayWidget.class));
        // Only the Today widget varies by height, the Rumi widget by compactness, and the Streak
        // widget has a single layout.
        for (int id : ids) mgr.updateAppWidget(id, today(ctx, data, big(mgr, id)));

        ids = mgr.getAppWidgetIds(new ComponentName(ctx, StreakWidget.class));
        for (int id : ids) mgr.updateAppWidget(id, streak(ctx, data));

        ids = mgr.getAppWidgetIds(new ComponentName(ctx, RumiWidget.class));
        for (int id : ids) mgr.updateAppWidget(id, rumi(ctx, data, small(mgr, id)));
    }

    /**
     * Total number of placed instances across all three widget providers.
     */
    static int count(Context ctx) {
        AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
        return mgr.getAppWidgetIds(new ComponentName(ctx, TodayWidget.class)).length
                + mgr.getAppWidgetIds(new ComponentName(ctx, StreakWidget.class)).length
                + mgr.getAppWidgetIds(new ComponentName(ctx, RumiWidget.class)).length;
    }

    /** Fetch, repaint and reschedule nudges on a background thread, then run the callback. */
    static void refreshAsync(Context ctx, Runnable then) {
        // The application context is captured so the thread keeps no reference to a possibly
        // short-lived Activity or receiver context.
        Context app = ctx.getApplicationContext();
        new Thread(() -> {
            // Order matters: fetch refreshes the cache that updateAll then reads, and the callback
            // runs on this background thread only after all three steps.
            Feed.fetch(app);
            updateAll(app);
            Nudges.schedule(app);
            if (then != null) then.run();
        }).start();
    }

    /** Tall enough to carry three goal rows. */
    static boolean big(AppWidgetManager mgr, int id) {
        Bundle o = mgr.getAppWidgetOptions(id);
        // The height is in dp; a missing options bundle or height key counts as not big, and 220
        // or more is needed for three rows.
        return o != null && o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0) >= 220;
    }

    /** Compact enough to drop the text column and show Rumi alone. */
    static boolean small(AppWidgetManager mgr, int id) {
        Bundle o = mgr.getAppWidgetOptions(id);
        // The default of 999 means a missing key never counts as small; either dimension under 100
        // dp is enough.
        return o != null && (o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 999) < 100
                || o.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 999) < 100);
    }

    // ---------- widget renderers ----------

    static RemoteViews today(Context ctx, JSONObject data, boolean large) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.w_today);
        v.setOnClickPendingIntent(R.id.root, open(ctx, "/dashboard", 1));
        int[] cards = {R.id.g1, R.id.g2, R.id.g3};
        int[] titles = {R.id.g1t, R.id.g2t, R.id.g3t};
        int[] checks = {R.id.g1b, R.id.g2b, R.id.g3b};
        // All goal cards start hidden; only rows filled in the loop below are made visible, so two
        // goals leave the third card gone.
        for (int k = 0; k < 3; k++) v.setViewVisibility(cards[k], View.GONE);

        if (data == null) {
            v.setImageViewResource(R.id.rumi, R.drawable.rumi_nudge);
            v.setTextViewText(R.id.title, ctx.getString(R.string.connect_title));
            v.setTextViewText(R.id.msg, ctx.getString(R.string.connect_msg));
            v.setViewVisibility(R.id.chips, View.GONE);
            return v;
        }

        JSONObject comp = data.optJSONObject("companion");
        JSONObject today = data.optJSONObject("today");
        JSONObject streak = data.optJSONObject("streak");
        JSONObject quest = data.optJSONObject("quest");
        JSONObject pace = data.optJSONObject("pace");
        boolean done = today != null && today.optBoolean("done");

        // Prefer a quip over the resting message.
        JSONObject quip = Feed.quip(data, 0);
        // A quip supplies mood, title and message together, replacing the companion's resting
        // content.
        if (quip != null) {
            v.setImageViewResource(R.id.rumi, moodRes(ctx, quip.optString("mood")));
            v.setTextViewText(R.id.title, quip.optString("title"));
            v.setTextViewText(R.id.msg, quip.optString("message"));
        } else {
            v.setImageViewResource(R.id.rumi, moodRes(ctx, Feed.mood(data)));
            // Uses the companion title when present and non-empty, otherwise a done/open string
            // chosen by today.done.
            v.setTextViewText(R.id.title, comp != null && !comp.optString("title").isEmpty()
                    ? comp.optString("title") : ctx.getString(done ? R.string.today_done : R.string.today_open));
            v.setTextViewText(R.id.msg, Feed.companionMessage(ctx, data));
        }

        v.setViewVisibility(R.id.chips, View.VISIBLE);
        // With streak.current = 5 and today done, the chip reads "🔥 5 ✓"; a missing streak shows
        // 0.
        v.setTextViewText(R.id.c1, "🔥 " + (streak == null ? 0 : streak.optInt("current")) + (done ? " ✓" : ""));
        // The quest chip appears only for a positive target; done 2 of target 5 fills
        // R.string.quest with 2 and 5.
        if (quest != null && quest.optInt("target") > 0) {
            v.setViewVisibility(R.id.c2, View.VISIBLE);
            v.setTextViewText(R.id.c2, ctx.getString(R.string.quest,
                    quest.optInt("done"), quest.optInt("target")));
        } else v.setViewVisibility(R.id.c2, View.GONE);

        // "ontrack" and "on" both map to pace_on; any other or missing state leaves paceId at 0,
        // which hides the chip.
        int paceId = 0;
        String ps = pace == null ? "" : pace.optString("state");
        if ("ahead".equals(ps)) paceId = R.string.pace_ahead;
        else if ("lag".equals(ps)) paceId = R.string.pace_lag;
        else if ("behind".equals(ps)) paceId = R.string.pace_behind;
        else if ("all".equals(ps)) paceId = R.string.pace_all;
        else if ("ontrack".equals(ps) || "on".equals(ps)) paceId = R.string.pace_on;
        if (paceId != 0 && pace != null) {
            v.setViewVisibility(R.id.c3, View.VISIBLE);
            // Appends year progress, such as "<pace text> · 40/52".
            v.setTextViewText(R.id.c3, ctx.getString(paceId) + " · " + pace.optInt("yearDone")
                    + "/" + pace.optInt("yearTotal"));
        } else v.setViewVisibility(R.id.c3, View.GONE);

        JSONArray next = data.optJSONArray("next");
        // Large layouts show up to three goals and others one, capped by the array length; two
        // goals in a large widget give two rows.
        int shown = next == null ? 0 : Math.min(next.length(), large ? 3 : 1);
        for (int i = 0; i < shown; i++) {
            JSONObject a = next.optJSONObject(i);
            // A non-object entry skips its slot, leaving that card hidden; later entries keep
            // their own slot index rather than moving up.
            if (a == null) continue;
            v.setViewVisibility(cards[i], View.VISIBLE);
            v.setTextViewText(titles[i], Feed.goalTitle(data, a));
            // Only the first row of a large widget gets the longer worked-on label; every other
            // check shows just "✓".
            v.setTextViewText(checks[i], i == 0 && large ? "✓ " + ctx.getString(R.string.worked_on) : "✓");
            v.setInt(checks[i], "setBackgroundResource",
                    rose(data) ? R.drawable.w_check_rose : R.drawable.w_check);
            // Row index i gives step code 1000+i and open code 10+i, keeping each row's tap
            // targets separate.
            v.setOnClickPendingIntent(checks[i], step(ctx, a.optString("goalId"), i));
            v.setOnClickPendingIntent(cards[i], open(ctx, "/dashboard#goal-" + a.optString("goalId"), 10 + i));
        }
        return v;
    }

    static RemoteViews streak(Context ctx, JSONObject data) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.w_streak);
        v.setOnClickPendingIntent(R.id.root, open(ctx, "/dashboard", 2));

        if (data == null) {
            v.setImageViewResource(R.id.rumi, R.drawable.rumi_nudge);
            v.setTextViewText(R.id.big, "—");
            v.setTextViewText(R.id.sub, ctx.getString(R.string.connect_title));
            return v;
        }
        JSONObject streak = data.optJSONObject("streak");
        JSONObject today = data.optJSONObject("today");
        boolean done = today != null && today.optBoolean("done");

        v.setImageViewResource(R.id.rumi, moodRes(ctx, Feed.mood(data)));
        v.setTextViewText(R.id.big, "🔥 " + (streak == null ? 0 : streak.optInt("current")));
        v.setTextViewText(R.id.sub, ctx.getString(done ? R.string.today_done : R.string.streak_days));
        // The subtitle turns green once today is done, otherwise it uses the muted widget color.
        v.setTextColor(R.id.sub, done ? Color.parseColor("#16A34A") : ctx.getColor(R.color.w_muted));
        return v;
    }

    static RemoteViews rumi(Context ctx, JSONObject data, boolean small) {
        RemoteViews v = new RemoteViews(ctx.getPackageName(), R.layout.w_rumi);
        v.setOnClickPendingIntent(R.id.root, open(ctx, "/dashboard", 3));
        // Compact instances hide the text column, but the title and message are still set below so
        // they are ready when it is shown.
        v.setViewVisibility(R.id.text, small ? View.GONE : View.VISIBLE);

        if (data == null) {
            v.setImageViewResource(R.id.rumi, R.drawable.rumi_nudge);
            v.setTextViewText(R.id.badge, "👋");
            v.setTextViewText(R.id.title, ctx.getString(R.string.connect_title));
            v.setTextViewText(R.id.msg, ctx.getString(R.string.connect_msg));
            return v;
        }
        JSONObject streak = data.optJSONObject("streak");
        JSONObject today = data.optJSONObject("today");
        boolean done = today != null && today.optBoolean("done");

        // A quip, if any — otherwise the resting message.
        JSONObject quip = Feed.quip(data, 1);
        // Takes the quip's mood when a quip exists, otherwise the feed's general mood, matching
        // the title and message choices below.
        v.setImageViewResource(R.id.rumi, moodRes(ctx, quip != null ? quip.optString("mood") : Feed.mood(data)));
        v.setTextViewText(R.id.badge, "🔥 " + (streak == null ? 0 : streak.optInt("current")) + (done ? " ✓" : ""));
        v.setTextViewText(R.id.title, quip != null ? quip.optString("title")
                : ctx.getString(done ? R.string.today_done : R.string.today_open));
        v.setTextViewText(R.id.msg, quip != null ? quip.optString("message") : Feed.companionMessage(ctx, data));
        return v;
    }
}
