package ai.ralrador.app;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as Android does and calls its plugin as the web app does. */
final class Harness {
    /** A token that stubs/habits.json knows. */
    static final String ADA = "tok-ada-0123456789abcdef";
    private static int calls;

    private Harness() {}

    static ActivityController<MainActivity> launch(Intent intent) {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ActivityController<MainActivity> a = Robolectric.buildActivity(MainActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Posts {callbackId, pluginId, methodName, options} to androidBridge; returns the reply. */
    static JSONObject call(MainActivity a, String method, JSONObject options) throws Exception {
        WebView web = a.getBridge().getWebView();
        String id = "t" + (++calls);
        ((MessageHandler) shadowOf(web).getJavascriptInterface("androidBridge")).postMessage(new JSONObject()
                .put("callbackId", id).put("pluginId", "RalraDorNative").put("methodName", method)
                .put("options", options).toString());
        String mark = "\"callbackId\":\"" + id + "\"";
        await(() -> String.valueOf(shadowOf(web).getLastEvaluatedJavascript()).contains(mark));
        String js = shadowOf(web).getLastEvaluatedJavascript();
        return new JSONObject(js.substring(js.indexOf('{'), js.lastIndexOf('}') + 1));
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        fail("timed out");
    }
}
