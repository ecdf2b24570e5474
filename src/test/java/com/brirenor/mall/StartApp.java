/*
 * Runs the app start to finish and shows what each screen ends up showing, driven through JUnit so
 * that the Robolectric runner supplies the Android environment. main runs the single test and
 * turns its result into the process exit code. run prepares the server and follows screens from
 * the splash. If an account property is given, it follows a second start that continues the screen
 * numbering. follow polls each screen until it hands over its next intent, then prints and saves
 * the screen before launching that intent.
 */
package com.brirenor.mall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import com.brirenor.mall.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

/**
 * The start command (see README): runs the app under Robolectric against the stand-in server,
 * from the manifest's launcher activity on, following each screen it opens. Prints each screen's
 * visible text and saves it as target/screens/N-Name.png. A list dialog gets its first entry
 * picked, as a user would on the first run's store picker. With -Dstart.account=user:password
 * it then logs in and starts again with the saved account. Not a test: its name keeps Surefire off it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h823dp-xhdpi")
public class StartApp {

    public static void main(String[] args) {
        // JUnitCore is what makes the Robolectric runner named by @RunWith apply, so the app
        // classes load in its environment.
        Result result = new JUnitCore().run(StartApp.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        // The exit code is 0 only when the run passed and 1 otherwise, after every failure's trace
        // has gone to stderr.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Host.server();
        // Numbering starts at 1, and the returned next number is handed to the second start so
        // that its PNG names continue rather than overwrite.
        int n = follow(Host.launch(SplashActivity.class), 1);
        String account = System.getProperty("start.account", "");
        if (!account.isEmpty()) {
            // A second start with a saved account: log in as the user would, then follow the restart.
            String[] login = account.split(":", 2);
            System.out.println("--- logs in as " + login[0]);
            follow(Host.launch(Host.login(login[0], login[1])), n);
        }
    }

    /** Shows the screen and each one it opens, numbering them from n; returns the next number. */
    private int follow(Activity screen, int n) throws Exception {
        // At most five screens are shown per call. For example, from n = 1 the screens are 1 to 5.
        // If screen 3 hands over no intent, n becomes 4 and the loop ends, so 4 is returned as the
        // next free number.
        for (int last = n + 5; screen != null && n < last; n++) {
            Activity shown = screen;
            Intent next = null;
            // Each screen gets 8 seconds to hand over an intent, polled every 100 ms, which is
            // about 80 polls. A screen that opens nothing in that time ends the chain.
            long end = System.currentTimeMillis() + 8000;
            while (next == null && System.currentTimeMillis() < end) {
                Host.until(() -> true);
                Thread.sleep(100);
                next = Host.next();
                AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
                if (dialog != null && dialog.isShowing() && dialog.getListView() != null) {
                    // The user's part: a list dialog (the store picker) gets its first entry.
                    System.out.println("--- dialog\n" + Host.text(dialog.getWindow().getDecorView()) + "--- picks the first entry");
                    dialog.getListView().performItemClick(null, 0, 0);
                    // Dismissing makes isShowing false, so the same latest dialog is not clicked
                    // again on the next poll.
                    dialog.dismiss();
                }
            }
            // Work still pending after the intent arrives is let run once more, so the text and
            // PNG show the screen's final state.
            Host.until(() -> true);
            String name = shown.getClass().getSimpleName();
            System.out.println("=== " + n + ". " + name + "\n" + Host.text(shown));
            Host.png(shown, new File("target/screens/" + n + "-" + name + ".png"));
            // The screen that was just shown is never finished here. Each next screen is launched
            // afresh from the intent it handed over.
            screen = next == null ? null : Host.launch(next);
        }
        return n;
    }
}
