package ai.ralrador.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

import org.json.JSONObject;

/**
 * The local-nudge alarm. On a slot broadcast it fetches the feed, refreshes the
 * widgets, posts the nudge the slot calls for, and plans the next alarm.
 *
 * The pending result is held through the feed fetch so the work finishes before
 * the broadcast is done.
 */
public class NudgeReceiver extends BroadcastReceiver {
    static final String SLOT = "ai.ralrador.app.SLOT";

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context app = context.getApplicationContext();

        if (!SLOT.equals(intent.getAction())) {
            // Any other broadcast: just re-plan the alarm chain.
            Nudges.schedule(app);
            return;
        }

        String slot = intent.getStringExtra("slot");
        final PendingResult done = goAsync();
        new Thread(() -> {
            try {
                // Refresh the widgets and the decision source in the same breath;
                // fetch falls back to the cached feed when offline.
                JSONObject feed = Feed.fetch(app);
                Widgets.updateAll(app);
                // With nudges off or no slot, nothing is posted, but the widgets still update and
                // the chain is still re-planned.
                if (Nudges.on(app) && slot != null) {
                    Nudges.post(app, Nudges.decide(app, slot, feed, Calendar.getInstance()), feed);
                }
                // Plan the next fire before finishing.
                Nudges.schedule(app);
            } finally {
                // finish runs even if post or schedule throws.
                done.finish();
            }
        }).start();
    }
}
