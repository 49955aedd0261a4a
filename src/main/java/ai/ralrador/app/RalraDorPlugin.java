package ai.ralrador.app;

import android.Manifest;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

/**
 * The surface JS callers see:
 *
 *   info / link / unlink / refresh / setNudges / pinWidget
 */
@CapacitorPlugin(
        name = "RalraDorNative",
        permissions = {
                @Permission(
                        alias = "notifications",
                        strings = {Manifest.permission.POST_NOTIFICATIONS})
        })
public class RalraDorPlugin extends Plugin {

    static String version(Context c) {
        try {
            PackageInfo pi = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
            // Produces e.g. "1.4 (42)". Any failure yields "?".
            return pi.versionName + " (" + pi.getLongVersionCode() + ")";
        } catch (Exception e) {
            return "?";
        }
    }

    @PluginMethod
    public void info(PluginCall call) {
        Context c = getContext();
        JSObject r = new JSObject();
        r.put("version", version(c));
        r.put("installId", Feed.installId(c));
        r.put("linked", Feed.linked(c));
        r.put("widgets", Widgets.count(c));
        r.put("nudges", Nudges.on(c));
        r.put("notificationsAllowed", Nudges.permitted(c)); // separate from nudges:on
        r.put("model", Build.MANUFACTURER + " " + Build.MODEL);
        r.put("fetched", Feed.prefs(c).getLong("fetched", 0));
        call.resolve(r);
    }

    /**
     * A minted pairing token: store it, refresh the widgets, then register the device.
     */
    @PluginMethod
    public void link(PluginCall call) {
        String token = call.getString("token");
        // Accepts lengths 20 to 200 inclusive. A missing or out-of-range token is rejected before
        // anything is stored.
        if (token == null || token.length() < 20 || token.length() > 200) {
            call.reject("bad token");
            return;
        }
        Context c = getContext();
        Feed.link(c, token); // also clears the etag so the next fetch is unconditional

        // The device POST runs once the async refresh completes.
        Widgets.refreshAsync(c, () -> Feed.postDevice(c.getApplicationContext(), Nudges.on(c), version(c)));
        call.resolve();
    }

    /** Local teardown only: the token is gone by the time this returns. */
    @PluginMethod
    public void unlink(PluginCall call) {
        Context c = getContext();
        Feed.unlink(c);
        // Re-plan the nudge chain now that the token is gone.
        Nudges.schedule(c);
        Widgets.updateAll(c); // back to the signed-out state, immediately
        call.resolve();
    }

    /** The "refresh now" affordance. */
    @PluginMethod
    public void refresh(PluginCall call) {
        Widgets.refreshAsync(getContext(), null);
        call.resolve();
    }

    @PluginMethod
    public void setNudges(PluginCall call) {
        // Boolean.TRUE.equals turns a null or missing "on" into false.
        boolean on = Boolean.TRUE.equals(call.getBoolean("on", false));
        // Turning nudges on needs the runtime notification permission on 33+.
        if (on && getPermissionState("notifications") != PermissionState.GRANTED
                && Build.VERSION.SDK_INT >= 33) {
            // The call resolves later, in nudgesPermission.
            requestPermissionForAlias("notifications", call, "nudgesPermission");
            return;
        }
        // Turning nudges off, turning them on with permission granted, or turning them on below
        // API 33 applies straight away.
        applyNudges(call, on);
    }

    @PermissionCallback
    private void nudgesPermission(PluginCall call) {
        boolean granted = getPermissionState("notifications") == PermissionState.GRANTED;
        // A denial stores nudges as off, not as on.
        applyNudges(call, granted);
    }

    /**
     * Persist the setting, report it to the server on a background thread, and
     * resolve with the setting and the notification permission.
     */
    private void applyNudges(PluginCall call, boolean on) {
        Context c = getContext();
        Nudges.setOn(c, on);
        // The POST runs unjoined, so the call resolves without waiting for it or learning its
        // result.
        new Thread(() ->
                Feed.postDevice(c.getApplicationContext(), on, version(c))).start();
        JSObject r = new JSObject();
        r.put("on", on);
        r.put("granted", Nudges.permitted(c)); // the settings UI needs the distinction
        call.resolve(r);
    }

    /**
     * Ask the launcher to pin a widget of the requested kind. The user must still
     * confirm on the launcher's own screen.
     */
    @PluginMethod
    public void pinWidget(PluginCall call) {
        Context c = getContext();
        AppWidgetManager mgr = c.getSystemService(AppWidgetManager.class);
        String kind = call.getString("kind");
        // An unknown or missing kind falls back to TodayWidget.
        Class<?> receiver = "streak".equals(kind)
                ? StreakWidget.class
                : "rumi".equals(kind) ? RumiWidget.class : TodayWidget.class;

        boolean supported = mgr != null
                && mgr.isRequestPinAppWidgetSupported();
        boolean asked = supported
                && mgr.requestPinAppWidget(new ComponentName(c, receiver), null, null);

        JSObject r = new JSObject();
        // true only means the launcher accepted the request; the user can still decline.
        r.put("pinned", asked);
        call.resolve(r);
    }
}
