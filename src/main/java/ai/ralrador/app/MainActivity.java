package ai.ralrador.app;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

/** The WebView shell. Shows a bundled offline page when the main frame fails to
 * load, and opens the path handed over in an intent's "path" extra. */
public class MainActivity extends BridgeActivity {

    static final String OFFLINE = "file:///android_asset/public/offline.html";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate.
        registerPlugin(RalraDorPlugin.class);
        super.onCreate(savedInstanceState);

        // Load failures: only a main-frame error swaps in the offline page, so a
        // failing subresource doesn't blank the whole app.
        getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request,
                                        WebResourceError error) {
                super.onReceivedError(view, request, error);
                // super runs first so the bridge's own error handling still happens.
                if (request.isForMainFrame()) view.loadUrl(OFFLINE);
            }
        });

        // Cold start: the launching intent may carry a path too.
        openPath(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        openPath(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Re-plan nudges each time the app comes to the foreground.
        Nudges.schedule(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Let the widgets catch up when the app goes to the background.
        Widgets.refreshAsync(this, null);
    }

    /** Loads the intent's "path" extra on the fixed host. Only app-relative paths
     * are accepted; protocol-relative ones ("//...") are refused. */
    private void openPath(Intent intent) {
        String path = intent == null ? null : intent.getStringExtra("path");
        // With a null intent or no "path" extra, nothing happens.
        if (path == null || !path.startsWith("/") || path.startsWith("//")) return;
        // Returning before removeExtra leaves the path on the intent.
        if (getBridge() == null) return;
        // Consume the extra so it can't be replayed.
        intent.removeExtra("path");
        // post defers the load to the WebView's queue, after onCreate has installed the client
        // above.
        getBridge().getWebView().post(() ->
                getBridge().getWebView().loadUrl(Feed.BASE + path));
    }
}
