/*
 * Drives the app under Robolectric the way the system and the web page would. launch builds
 * MainActivity, place and resize bind widget ids and send the launcher's broadcasts, and post and
 * reply go through Capacitor's androidBridge interface. Robolectric runs main-thread work only
 * when the main looper is idled, so every helper idles it before returning. await keeps idling
 * while it polls for work done on background threads. The static counters hand out a fresh
 * callback id and widget id for the rest of the run.
 */
package ai.ralrador.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.getcapacitor.MessageHandler;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android does and calls its plugin as the web app does. */
final class Harness {
    /** A token that stubs/habits.json knows. */
    static final String ADA = "tok-ada-0123456789abcdef";
    /**
     * Source of the callback ids "t1", "t2" and so on. It is never reset, so ids stay unique
     * across all tests in one run.
     */
    private static int calls;
    /**
     * The last widget id handed out. place pre-increments it, so the first id is 1.
     */
    private static int widgets;

    private Harness() {}

    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        // Gives ShadowWebView a current WebView package with a version name, so code that reads
        // the installed WebView's package during launch finds one.
        ShadowWebView.setCurrentWebViewPackage(webView);
        // setup() runs create, start, postCreate, resume and visible. Idling afterwards runs
        // whatever those steps posted to the main thread.
        ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Places a widget as the launcher does: binds an id, then the system's update broadcast. */
    static int place(Class<? extends AppWidgetProvider> provider) {
        int id = ++widgets;
        // Binds the id to this provider in the shadow manager before the update broadcast names
        // it.
        shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .bindAppWidgetId(id, new ComponentName(RuntimeEnvironment.getApplication(), provider));
        broadcast(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {id}));
        return id;
    }

    /** Resizes a placed widget once its refreshes are done: new options, then the system's options broadcast. */
    static void resize(Class<? extends AppWidgetProvider> provider, int id, int maxWidth, int maxHeight)
            throws InterruptedException {
        // Waiting first makes the options broadcast the last thing to repaint the widget, so
        // assertions made after resize see the new layout.
        settle();
        Bundle size = new Bundle();
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, maxWidth);
        size.putInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, maxHeight);
        AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()).updateAppWidgetOptions(id, size);
        broadcast(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, size));
    }

    static void broadcast(Class<?> receiver, Intent intent) {
        Context c = RuntimeEnvironment.getApplication();
        // Setting the component makes the broadcast explicit, so only this receiver gets it.
        // Idling runs its onReceive before the method returns.
        c.sendBroadcast(intent.setComponent(new ComponentName(c, receiver)));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view that the launcher shows for a placed widget. */
    static View widget(int id, int viewId) {
        return shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .getViewFor(id).findViewById(viewId);
    }

    static String text(int id, int viewId) {
        // Throws ClassCastException if the view is not a TextView, and NullPointerException if the
        // id is not in the widget's view.
        return ((TextView) widget(id, viewId)).getText().toString();
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Posts {callbackId, pluginId, methodName, options} to androidBridge; returns the reply. */
    static JSONObject call(MainActivity a, String method, JSONObject options) throws Exception {
        return reply(a, post(a, method, options));
    }

    static String post(MainActivity a, String method, JSONObject options) throws Exception {
        // Returns as soon as the message is posted. A test can therefore answer a permission
        // prompt first and wait with reply afterwards.
        String id = "t" + (++calls);
        ((MessageHandler) shadowOf(a.getBridge().getWebView()).getJavascriptInterface("androidBridge"))
                .postMessage(new JSONObject().put("callbackId", id).put("pluginId", "RalraDorNative")
                        .put("methodName", method).put("options", options).toString());
        return id;
    }

    /** Waits for the bridge's window.Capacitor.fromNative(...) answer to the call. */
    static JSONObject reply(MainActivity a, String id) throws Exception {
        WebView web = a.getBridge().getWebView();
        String mark = "\"callbackId\":\"" + id + "\"";
        // The answer is the last script the bridge evaluated. String.valueOf turns a
        // not-yet-evaluated null into "null", which never contains the mark.
        await(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains(mark));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // Parses the object between the first '{' and the last '}'. For
        // fromNative({"callbackId":"t3",...}) that is the whole argument object, nested braces
        // included.
        return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
    }

    /** Waits until the app's background threads are done, running the main looper meanwhile. */
    static void settle() throws InterruptedException {
        // Threads built with new Thread() and no name are called "Thread-<n>", so any such live
        // thread counts as unfinished work. A thread given another name is not waited for.
        await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("Thread-")));
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds with a 20 ms sleep add up to the ten seconds. The idle comes before the
        // check, so work posted since the last round runs before the condition is read.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
