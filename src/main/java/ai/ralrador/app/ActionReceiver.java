package ai.ralrador.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The "took the step" button on widgets. Optimistic UI first (the widget flips
 * to a celebration immediately), then POST /api/v1/steps.
 *
 * Un-linked behaviour: open the app on the dashboard rather than silently doing
 * nothing.
 *
 * The network work runs on a background thread; the receiver returns fast.
 */
public class ActionReceiver extends BroadcastReceiver {
    static final String STEP = "ai.ralrador.app.STEP";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!STEP.equals(intent.getAction())) return;

        // Clear the nudge notification once the step is taken.
        NotificationManager nm = context.getSystemService(NotificationManager.class);
        if (nm != null) nm.cancel(Nudges.NOTIFY_ID);

        if (!Feed.linked(context)) {
            try {
                Widgets.open(context, "/dashboard", 3).send();
            } catch (Exception ignored) {}
            return;
        }

        Feed.markDoneLocally(context);
        Widgets.updateAll(context);

        final String goalId = intent.getStringExtra("goalId");
        // goAsync keeps the broadcast alive after onReceive returns; the finally below must call
        // finish() exactly once, even when postStep or fetch throws.
        final PendingResult done = goAsync();
        // The thread outlives this receiver, so it holds the application context rather than the
        // receiver's.
        final Context app = context.getApplicationContext();
        new Thread(() -> {
            try {
                // An empty goalId extra is sent the same as a missing one, as JSON null.
                if (!Feed.postStep(app, (goalId == null || goalId.isEmpty()) ? null : goalId,
                        "worked_on")) {
                    // The POST failed: the optimistic UI shows, and the real state
                    // arrives with this fetch.
                    Feed.fetch(app);
                }
                // Repaints in both branches, so the widget ends up showing whatever the cache
                // holds after the POST or the fallback fetch.
                Widgets.updateAll(app);
            } finally {
                done.finish();
            }
        }).start();
    }
}
