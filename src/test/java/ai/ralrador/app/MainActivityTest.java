/*
 * Launches MainActivity through the harness and checks what its Capacitor bridge's WebView loads.
 * It expects the base URL with the RalraDorNative plugin registered, the offline page only for
 * errors in the main frame, and a path taken from the "path" extra at start and on later intents.
 * loaded idles the main looper first, so loads posted there have already happened.
 */
package ai.ralrador.app;

import static ai.ralrador.app.Harness.launch;
import static ai.ralrador.app.Harness.launcher;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private static String loaded(MainActivity a) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(a.getBridge().getWebView()).getLastLoadedUrl();
    }

    @Test
    public void opensTheWebAppWithThePlugin() {
        MainActivity a = launch(launcher()).get();
        assertNotNull(a.getBridge().getPlugin("RalraDorNative"));
        assertEquals("https://habits.example", loaded(a));
    }

    @Test
    public void onlyAMainFrameErrorShowsTheOfflinePage() {
        MainActivity a = launch(launcher()).get();
        WebView web = a.getBridge().getWebView();
        WebViewClient client = shadowOf(web).getWebViewClient();
        // A host lookup failure, as WebView reports for a missing network. Between the two calls
        // below, only the request's main-frame flag differs.
        WebResourceError error = new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            @Override public CharSequence getDescription() { return "offline"; }
        };
        client.onReceivedError(web, request(false), error);
        // An error for a subresource leaves the loaded page unchanged.
        assertEquals("https://habits.example", loaded(a));
        client.onReceivedError(web, request(true), error);
        assertEquals(MainActivity.OFFLINE, loaded(a));
    }

    @Test
    public void opensAPathAtStartAndOnNewIntent() {
        Intent start = launcher().putExtra("path", "/dashboard");
        ActivityController<MainActivity> app = launch(start);
        MainActivity a = app.get();
        assertEquals("https://habits.example/dashboard", loaded(a));
        // The extra is removed from the intent once it has been used.
        assertFalse(start.hasExtra("path"));

        // A path that starts with two slashes would name another host. The URL expected two lines
        // down is still the one from start, so neither this path nor the slashless "dashboard" was
        // loaded.
        Intent evil = new Intent().putExtra("path", "//evil.example");
        app.newIntent(evil);
        app.newIntent(new Intent().putExtra("path", "dashboard"));
        assertEquals("https://habits.example/dashboard", loaded(a));
        // A refused path keeps its extra.
        assertTrue(evil.hasExtra("path"));

        Intent next = new Intent().putExtra("path", "/goals?id=3");
        app.newIntent(next);
        // The query string is kept as given.
        assertEquals("https://habits.example/goals?id=3", loaded(a));
        assertFalse(next.hasExtra("path"));
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // The URL points at a stylesheet, so the request is a subresource unless isForMainFrame
        // says otherwise.
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://habits.example/app.css"); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
