/*
 * Prints what a user would see on the first tap. It launches MainActivity with the package's own
 * launch intent and places a Today, a Streak and a Rumi widget. After waiting for their fetches,
 * it prints each widget's main texts. The HabitsServer is stopped in a finally block.
 */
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
 * user taps the app's icon, places one of each widget and prints what they show. Not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void tapTheIcon() throws Exception {
        HabitsServer server = new HabitsServer();
        try {
            Context c = RuntimeEnvironment.getApplication();
            // The package manager's launch intent is the same one the launcher sends.
            MainActivity app = Harness.launch(
                    c.getPackageManager().getLaunchIntentForPackage(c.getPackageName())).get();
            System.out.println("MainActivity loaded " + shadowOf(app.getBridge().getWebView()).getLastLoadedUrl());
            int today = Harness.place(TodayWidget.class);
            int streak = Harness.place(StreakWidget.class);
            int rumi = Harness.place(RumiWidget.class);
            // Waits for the widgets' background fetches, so the printout shows fetched text rather
            // than the first paint.
            Harness.settle();
            System.out.println("Today widget: " + Harness.text(today, R.id.title) + " / " + Harness.text(today, R.id.msg));
            System.out.println("Streak widget: " + Harness.text(streak, R.id.big) + " / " + Harness.text(streak, R.id.sub));
            System.out.println("Rumi widget: " + Harness.text(rumi, R.id.title) + " / " + Harness.text(rumi, R.id.msg));
        } finally {
            server.stop();
        }
    }
}
