/*
 * Runs the app under Robolectric as a live session for a set time. It starts MainActivity, then
 * repeatedly advances the main looper and follows activity starts and finishes with its own stack
 * of controllers. A started activity is built from the recorded intent and pushed, and the one
 * beneath it is paused and stopped; a finishing top activity is destroyed and popped, and the one
 * beneath restarts. After each step the top screen's visible text is printed whenever it changes.
 * The loop ends at the deadline or when the stack empties, and the back end is stopped either way.
 */
package com.syviro.surf_tv;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.StandIn;

/**
 * The host's part of the start command, not a test (surefire's default run skips it): runs the
 * app under Robolectric against the stand-in back end, keeps the main looper running for
 * -Dlaunch.seconds, prints each activity it starts and each screen's visible text as it changes,
 * and signs in with -Dlaunch.user / -Dlaunch.password when the login screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void run() throws Exception {
        // The back end is started from stubs/standin.json before any activity, so the app's first
        // requests reach it.
        StandIn standIn = new StandIn("stubs/standin.json");
        standIn.start();
        String user = System.getProperty("launch.user", "");
        String password = System.getProperty("launch.password", "");
        // The deadline is wall-clock time: 60 seconds by default, and -Dlaunch.seconds=120 gives
        // two minutes.
        long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("launch.seconds", "60"));
        // the device's id, as the host sets it
        Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID, "launcher-device");

        List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        stack.add(Robolectric.buildActivity(MainActivity.class).setup());
        Show("started MainActivity");
        String shown = "";
        try {
            while (System.currentTimeMillis() < end && !stack.isEmpty()) {
                // The sleep lets background threads progress between steps, and idleFor runs the
                // main-looper tasks due within the next 100 ms of looper time.
                Thread.sleep(100);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                ActivityController<? extends Activity> top = stack.get(stack.size() - 1);
                // Only one start is taken per pass; any others wait for later passes.
                Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                if (next != null && next.getComponent() != null) {
                    Show("started " + next.getComponent().getClassName());
                    // The covered activity is paused and stopped before the new one is set up, as
                    // when one screen opens over another.
                    top.pause().stop();
                    Class<? extends Activity> cls = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                    top = Robolectric.buildActivity(cls, next).setup();
                    stack.add(top);
                    // Credentials are typed and sign-in is clicked only when launch.user is set;
                    // otherwise the login screen is left waiting for input.
                    if (top.get() instanceof LoginActivity && user.length() > 0) {
                        ((TextView) top.get().findViewById(R.id.username)).setText(user);
                        ((TextView) top.get().findViewById(R.id.password)).setText(password);
                        top.get().findViewById(R.id.email_sign_in_button).performClick();
                    }
                } else if (top.get().isFinishing()) {
                    Show("finished " + top.get().getClass().getSimpleName());
                    // The finishing activity is fully destroyed and dropped, and the one beneath
                    // is restarted and resumed; continue skips the text dump for the screen just
                    // destroyed.
                    top.pause().stop().destroy();
                    stack.remove(stack.size() - 1);
                    if (!stack.isEmpty()) {
                        stack.get(stack.size() - 1).restart().resume();
                    }
                    continue;
                }
                // The text is collected afresh on each pass and printed only when it differs from
                // the last print, so a screen that does not change prints once.
                StringBuilder text = new StringBuilder();
                VisibleText(top.get().getWindow().getDecorView(), text);
                if (!text.toString().equals(shown)) {
                    shown = text.toString();
                    Show("[" + top.get().getClass().getSimpleName() + "]" + shown);
                }
            }
        } finally {
            standIn.stop();
        }
    }

    // the app prints diagnostics too: the launcher's own lines start with "surf-tv>"
    private static void Show(String line) {
        System.out.println("surf-tv> " + line);
    }

    /**
     * Walks the view tree depth-first: an invisible view and all its children are skipped, as is
     * empty text, and a field with password masking prints as asterisks so its content does not
     * reach the output.
     */
    private static void VisibleText(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            boolean hidden = ((TextView) view).getTransformationMethod() instanceof PasswordTransformationMethod;
            text.append(" | ").append(hidden ? "****" : ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VisibleText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
