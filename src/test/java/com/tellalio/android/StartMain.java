package com.tellalio.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.tellalio.android.argus.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServer;

/**
 * The program's start under Robolectric, which is its host here: does the host's part
 * ({@link TestSupport#startServer()}: the server replacement as the app's server, install-time
 * permissions, the services the app binds to), launches the launcher activity (and, as the
 * system does, each activity the app then starts, and each service start), prints the texts of the screen that is shown
 * and writes it to target/start-screen.png. Run: mvn -B test -Dtest=StartMain [-Dstart.signUp=email:password]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartMain {

    /**
     * Bounds the chain of screens that follow() launches, so an app that keeps starting activities
     * cannot keep the run going forever.
     */
    private static final int MAX_ACTIVITIES_FOLLOWED = 5;

    @Test
    public void start() throws Exception {
        StubServer server = TestSupport.startServer();
        try {
            Context context = RuntimeEnvironment.getApplication();
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // Waits up to 10 × 50 ms for each next screen the launcher starts.
            Activity shown = follow(launch(launch), 10);

            // Optional -Dstart.signUp=email:password: the user's taps and typing on the first-launch
            // and sign-up screens, to see the screen a signed-in user gets.
            String signUp = System.getProperty("start.signUp");
            // Runs only on the first-launch screen (the one with the get-started button); text
            // before the first colon is the e-mail and the rest the password, typed twice.
            if (signUp != null && signUp.contains(":") && shown.findViewById(R.id.getstartedbtn) != null) {
                shown.findViewById(R.id.getstartedbtn).performClick();
                shown = follow(shown, 10);
                View form = ((FragmentActivity) shown).getSupportFragmentManager()
                        .findFragmentById(R.id.fragment_sign_up).getView();
                ((TextView) form.findViewById(R.id.edit_text_email)).setText(signUp.substring(0, signUp.indexOf(':')));
                ((TextView) form.findViewById(R.id.edit_text_password)).setText(signUp.substring(signUp.indexOf(':') + 1));
                ((TextView) form.findViewById(R.id.edit_text_repeat_password)).setText(signUp.substring(signUp.indexOf(':') + 1));
                form.findViewById(R.id.action_sign_in).performClick();
                // Sign-up waits on the server, so the wait for each next screen is longer: up to
                // 200 × 50 ms.
                shown = follow(shown, 200);
            }

            File png = new File("target", "start-screen.png");
            writeScreenshot(shown.getWindow().getDecorView(), png);
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Shows each activity the app starts (at most a few), as the system would, waiting up to
     * waitSteps × 50 ms for the next one while the shown one stays.
     */
    private static Activity follow(Activity shown, int waitSteps) throws Exception {
        String packageName = shown.getPackageName();
        for (int i = 0; i < MAX_ACTIVITIES_FOLLOWED; i++) {
            Intent next = null;
            for (int wait = 0; wait < 100 && next == null; wait++) {
                next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next == null) {
                    // The app may start the next screen once a server answer is back.
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                    TestSupport.deliverStartedServices();
                    Thread.sleep(50);
                }
                // Past waitSteps rounds it gives up, but a finishing screen is waited on for up to
                // 100 rounds, since it may still start the screen that replaces it.
                if (next == null && wait >= waitSteps && !shown.isFinishing()) {
                    break;
                }
            }
            // Only explicit intents for this app's own activities are followed; anything else ends
            // the chain with the current screen.
            if (next == null || next.getComponent() == null || !packageName.equals(next.getComponent().getPackageName())) {
                break;
            }
            shown = launch(next);
        }
        return shown;
    }

    private static Activity launch(Intent intent) throws Exception {
        ComponentName component = intent.getComponent();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> activityClass = (Class<? extends Activity>) Class.forName(component.getClassName());
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(activityClass, intent).create();
        // As the system does: an activity that finishes while it is created is never shown.
        if (!controller.get().isFinishing()) {
            controller.start().postCreate(null).resume().visible();
        }
        idle();
        Activity activity = controller.get();
        // A screen that finished right away is returned but not printed, since the system would
        // not show it.
        if (!activity.isFinishing()) {
            System.out.println("Screen: " + activity.getClass().getName());
            printTexts(activity.getWindow().getDecorView());
        }
        return activity;
    }

    private static void idle() throws InterruptedException {
        // Lets the app's background work post its results to the main thread.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            TestSupport.deliverStartedServices();
            Thread.sleep(25);
        }
    }

    private static void printTexts(View view) {
        // A hidden view prints nothing, and neither do its children.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            CharSequence text = textView.getText();
            // An empty edit field prints its hint in brackets, to tell it from typed text.
            if (text.length() == 0 && view instanceof EditText && textView.getHint() != null) {
                System.out.println("  [" + textView.getHint() + "]");
            } else if (text.length() > 0) {
                System.out.println("  " + text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void writeScreenshot(View root, File file) throws Exception {
        // At least 1 × 1: a root that was never laid out has a width and height of 0, and
        // createBitmap rejects a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates target if it does not exist yet.
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
