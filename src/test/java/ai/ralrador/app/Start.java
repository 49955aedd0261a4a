package ai.ralrador.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import habits.HabitsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start (README): with the stand-in habits server up, does what Android does when the
 * user taps the app's icon and prints what the app shows. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void tapTheIcon() throws Exception {
        HabitsServer server = new HabitsServer();
        try {
            Context c = RuntimeEnvironment.getApplication();
            MainActivity app = Harness.launch(
                    c.getPackageManager().getLaunchIntentForPackage(c.getPackageName())).get();
            System.out.println("MainActivity loaded " + shadowOf(app.getBridge().getWebView()).getLastLoadedUrl());
        } finally {
            server.stop();
        }
    }
}
