/*
 * Drives MainActivity through Robolectric the way a user and Android would. Each step opens a link
 * or the launcher, types into or presses the password dialog, or answers the certificate-install
 * screen. It then waits until no other thread runs app code and reports what is on screen. run
 * reads the steps from the steps system property and prints each report, while EnrollmentTest
 * calls step directly. The fields carry state between steps: the activity controller, the last
 * install intent and typed password, the number of toasts already reported, and whether a started
 * activity is in front.
 */
package com.pelsatix.ldxdevicepassport;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.pelsatix.ldxdevicepassport.stubs.ShadowKeyChain;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: one Android session of the app in Robolectric, run through the steps of -Dsteps, separated by
 * '|' (see README). Android's part is played here; the app's own code makes every call.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    private ActivityController<MainActivity> controller;
    /**
     * Set by seen() when the app starts the install screen; the install step reads it, so that
     * step must follow one that reported the install.
     */
    private Intent pendingInstall;
    /**
     * Last text typed into the dialog; the install step uses it as the PKCS12 password.
     */
    private String typed = "";
    /**
     * Count of toasts already reported, so that seen() lists each new toast once.
     */
    private int toasts;
    /**
     * True while the activity is paused because an activity it started is in front; it keeps pause
     * from being called twice.
     */
    private boolean away;

    @Test
    public void run() throws Exception {
        // With no property set, the session is a single plain launch.
        for (String step : System.getProperty("steps", "open").split("\\|")) {
            System.out.println("> " + step.trim());
            for (String line : step(step.trim())) {
                System.out.println("  " + line);
            }
        }
    }

    /** Runs one step, waits for the app's workers and returns what the user sees then. */
    public List<String> step(String step) throws Exception {
        String[] words = step.split(" ", 2);
        String argument = words.length > 1 ? words[1].trim() : null;
        switch (words[0]) {
            case "open":
                // Without an argument this is a launcher start; with one, the argument becomes the
                // intent's data URI.
                Intent intent = argument == null ? new Intent(Intent.ACTION_MAIN) : new Intent(Intent.ACTION_VIEW, Uri.parse(argument));
                // A finished activity cannot take a new intent, so a fresh one is built and taken
                // through setup.
                if (controller == null || activity().isFinishing()) {
                    controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
                } else {
                    // Android pauses the running activity, hands it the intent and resumes it
                    if (!away) {
                        controller.pause();
                    }
                    controller.newIntent(intent).resume();
                    away = false;
                }
                break;
            case "type":
                typed = argument == null ? "" : argument;
                ((EditText) dialog().findViewById(R.id.enter_password)).setText(typed);
                break;
            case "ok":
            case "cancel":
                ((AlertDialog) dialog()).getButton(words[0].equals("ok") ? Dialog.BUTTON_POSITIVE : Dialog.BUTTON_NEGATIVE).performClick();
                break;
            case "install":
                // Any argument other than ok or cancel, such as fail, reports RESULT_FIRST_USER,
                // which is neither success nor cancel.
                int result = Activity.RESULT_FIRST_USER;
                if ("ok".equals(argument)) {
                    ShadowKeyChain.install(pendingInstall.getByteArrayExtra("PKCS12"), typed, pendingInstall.getStringExtra("name"));
                    result = Activity.RESULT_OK;
                } else if ("cancel".equals(argument)) {
                    result = Activity.RESULT_CANCELED;
                }
                shadowOf(activity()).receiveResult(pendingInstall, result, null);
                // Coming back from the install screen resumes the activity unless the result made
                // it finish.
                if (away && !activity().isFinishing()) {
                    controller.resume();
                }
                away = false;
                break;
            default:
                throw new IllegalArgumentException("unknown step: " + step);
        }
        waitForApp();
        return seen();
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** The open password dialog, or null. */
    public Dialog dialog() {
        DialogFragment fragment = (DialogFragment) activity().getSupportFragmentManager().findFragmentByTag("EnterPasswordDialogFragment");
        return fragment == null || fragment.getDialog() == null || !fragment.getDialog().isShowing() ? null : fragment.getDialog();
    }

    /** Idles the main looper until no thread has run the app's code for a while. */
    private void waitForApp() throws InterruptedException {
        // Waits at most 60 seconds. The loop ends once five checks in a row, each followed by a 20
        // ms sleep, find no app thread; any busy check resets the count to 0.
        long end = System.currentTimeMillis() + 60_000;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = appThreadRunning() ? 0 : quiet + 1;
            Thread.sleep(20);
        }
        // One last idle runs anything a worker posted to the main thread just before it ended.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean appThreadRunning() {
        for (java.util.Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            for (StackTraceElement frame : thread.getValue()) {
                // The calling thread is skipped because this test class is in the app's package
                // and would always match.
                if (thread.getKey() != Thread.currentThread() && frame.getClassName().startsWith("com.pelsatix.ldxdevicepassport.")) {
                    return true;
                }
            }
        }
        return false;
    }

    private List<String> seen() {
        List<String> lines = new ArrayList<>();
        MainActivity activity = activity();
        View progressBar = activity.findViewById(R.id.progressBar);
        TextView stateInfoField = activity.findViewById(R.id.stateInfoField);
        // The status line is reported only when the status field exists; the progress bar is then
        // expected to exist too.
        if (stateInfoField != null) {
            lines.add("status: \"" + stateInfoField.getText() + "\", progress bar " + (progressBar.getVisibility() == View.VISIBLE ? "shown" : "hidden"));
        }
        lines.add("password dialog: " + (dialog() != null ? "open" : "closed"));
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            lines.add("toast: " + ShadowToast.getTextOfLatestToast());
        }
        ShadowActivity shadowActivity = shadowOf(activity);
        // Draining the queue reports each started activity once.
        for (Intent started; (started = shadowActivity.getNextStartedActivity()) != null; ) {
            lines.add("started: " + started.getAction() + (started.getData() != null ? " " + started.getData() : ""));
            if ("android.credentials.INSTALL".equals(started.getAction())) {
                pendingInstall = started;
            }
            // Only the first started activity pauses ours; later ones find it already paused.
            if (!away && !activity.isFinishing()) {
                // the started activity comes to the front
                controller.pause();
                away = true;
            }
        }
        if (activity.isFinishing()) {
            lines.add("activity finished");
        }
        return lines;
    }
}
