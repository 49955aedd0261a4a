/*
 * Installed as a Robolectric shadow for AppWidgetManager. Every updateAppWidget call passes
 * through one lock before the stock shadow applies it.
 */
package ai.ralrador.app;

import android.appwidget.AppWidgetManager;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Robolectric applies a widget update to the host's view on the caller's thread, and hands a
 * broadcast to every provider, so the providers' refresh threads would apply to one view at once.
 * A real launcher applies updates one at a time; so does this.
 */
@Implements(AppWidgetManager.class)
public class SerialWidgetHost extends ShadowAppWidgetManager {
    @Implementation
    @Override
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        // A single class-wide lock covers every widget id and every manager instance, so no two
        // updates ever apply at the same time.
        synchronized (SerialWidgetHost.class) {
            super.updateAppWidget(appWidgetId, views);
        }
    }
}
