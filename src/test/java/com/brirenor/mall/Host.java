/*
 * Drives app screens inside Robolectric for the tests. server() waits for earlier network work,
 * restarts StubServer with its shipped data and clears the Core and SharedPref singletons. start()
 * and login() then walk the first-run and login flows. launch(), until() and awaitNext() open
 * screens, pump the main looper and collect the intents that screens start, while text() and png()
 * read a screen back as text or as an image. Call server() before start() or login() in every
 * test, because login() decides from Core's state whether to run start().
 */
package com.brirenor.mall;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.brirenor.mall.activity.LoginActivity;
import com.brirenor.mall.activity.SplashActivity;
import com.brirenor.mall.core.Core;
import com.brirenor.mall.core.SharedPref;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.robolectric.Shadows.shadowOf;

/** Plays Android's part for the tests and the start command: runs screens and reads what they show. */
public final class Host {
    private Host() {
    }

    /**
     * Starts the stand-in server (once) with its data as shipped, and gives the test a fresh app
     * process: the app's singletons (Core, SharedPref) would otherwise outlive the test.
     */
    public static void server() {
        // the last test's screens may still have network tasks running, which would read the
        // fresh singletons below without an activity
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The pool is cast to ThreadPoolExecutor so its active count and queue can be polled. Each
        // pass of until() also idles the main looper, so tasks that post results can finish before
        // the singletons are cleared.
        until(() -> tasks.getActiveCount() == 0 && tasks.getQueue().isEmpty());
        StubServer.start();
        StubServer.reset();
        try {
            for (Class<?> c : new Class<?>[]{Core.class, SharedPref.class}) {
                // Each class must declare a static field named instance. Setting it with a null
                // receiver clears the static, so the app can no longer reach the old object
                // through it. A missing field fails the test as an AssertionError.
                Field instance = c.getDeclaredField("instance");
                instance.setAccessible(true);
                instance.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until cond holds; fails after 20 s. */
    public static void until(BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Idling first runs everything already posted to the main thread, such as task results
            // and click handlers, before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            // The condition is tested before the deadline, so one that holds on the last pass
            // still passes. A condition that is always true returns after a single idle, which
            // callers use to flush the looper.
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Creates, starts and resumes the activity of the intent, as Android would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T launch(Intent intent) {
        try {
            Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
            // setup() takes the activity through create, start, post-create, resume and visible,
            // so its views are attached and its first requests have been issued.
            return Robolectric.buildActivity(cls, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    public static <T extends Activity> T launch(Class<T> cls) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), cls));
    }

    /**
     * The app's start as a user makes it on a first run: SplashActivity, the first store in the
     * picker, up to the main screen's intent (not launched).
     */
    public static Intent start() {
        launch(SplashActivity.class);
        // On a first run the splash screen either shows a picker dialog or starts the next screen
        // itself. peek leaves any started intent in place, so awaitNext() below still receives it.
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null || shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            // Position 0 picks the first store. dismiss() closes the dialog in case the click
            // handler leaves it open.
            dialog.getListView().performItemClick(null, 0, 0);
            dialog.dismiss();
        }
        return awaitNext();
    }

    /** Logs in through LoginActivity as a user would; returns the restart intent it ends with. */
    public static Intent login(String username, String password) {
        // login needs the store data that start() sets up, so right after server() has cleared
        // Core it runs the first-run flow first.
        if (Core.getInstance().getDataHolder() == null) start();
        Activity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.activity_login_username_edit_text)).setText(username);
        ((EditText) login.findViewById(R.id.activity_login_password_edit_text)).setText(password);
        login.findViewById(R.id.activity_login_login).performClick();
        Intent restart = awaitNext();
        // A successful login ends by starting SplashActivity. Any other class fails the test, and
        // the failure carries the login screen's text so that the shown message appears in the
        // error.
        if (!SplashActivity.class.getName().equals(restart.getComponent().getClassName())) {
            throw new AssertionError("login did not restart the app: " + text(login));
        }
        return restart;
    }

    /** The next activity any screen started, or null. */
    public static Intent next() {
        // The shadow hands out each started intent once, oldest first. A call consumes it, so a
        // second call returns the next intent or null.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Waits until a screen starts another activity and returns its intent. */
    public static Intent awaitNext() {
        Intent[] found = new Intent[1];
        until(() -> (found[0] = next()) != null);
        return found[0];
    }

    /** The text of every visible TextView (buttons and fields too) on the screen, one a line. */
    public static String text(Activity activity) {
        StringBuilder sb = new StringBuilder();
        collect(activity.getWindow().getDecorView(), sb);
        return sb.toString();
    }

    public static String text(View root) {
        StringBuilder sb = new StringBuilder();
        collect(root, sb);
        return sb.toString();
    }

    private static void collect(View v, StringBuilder sb) {
        // A view that is INVISIBLE or GONE is skipped together with all its children, because the
        // check comes before the recursion.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) {
            CharSequence t = ((TextView) v).getText();
            if (t != null && t.length() > 0) sb.append(t).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), sb);
        }
    }

    /** Draws the screen into a PNG (needs @GraphicsMode(NATIVE)). */
    public static void png(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // A screen that has not been laid out has zero size, so 480 by 800 pixels is used in that
        // case.
        int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
        // Measuring with EXACTLY specs and then laying out at that size gives every child its
        // bounds before draw(). Without this step an unlaid screen would draw nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
