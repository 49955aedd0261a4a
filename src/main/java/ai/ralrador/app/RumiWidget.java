package ai.ralrador.app;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.os.Bundle;

/**
 * "Rumi" — the companion widget, drawn from the cached feed and refreshed
 * in the background; resizing switches between the small and full layouts.
 */
public class RumiWidget extends AppWidgetProvider {

    @Override
    public void onUpdate(Context ctx, AppWidgetManager mgr, int[] ids) {
        // Draw from the cache first so the widget shows something at once, then refresh.
        Widgets.updateAll(ctx);
        // The broadcast stays alive until the refresh calls finish.
        final PendingResult pr = goAsync();
        Widgets.refreshAsync(ctx, pr::finish);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context ctx, AppWidgetManager mgr,
                                          int id, Bundle opts) {
        // Redraws just this widget from the cache, without the network. The new size chooses the
        // layout.
        mgr.updateAppWidget(id,
                Widgets.rumi(ctx, Feed.cached(ctx), Widgets.small(mgr, id)));
    }
}
