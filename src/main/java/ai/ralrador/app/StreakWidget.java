package ai.ralrador.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

/**
 * "Streak" — the streak widget, drawn from the cached feed and refreshed
 * in the background.
 */
public class StreakWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // Draw from the cache first, then keep the broadcast alive until the background refresh
        // finishes.
        Widgets.updateAll(ctx);
        final PendingResult pr = goAsync();
        Widgets.refreshAsync(ctx, pr::finish);
    }
}
