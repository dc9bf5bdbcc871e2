/*
 * Runs the app's launcher activity under Robolectric as a scripted session. After a PATH guard and
 * clearing the su log, it loads the launcher class named by the manifest's launch intent and sets
 * it up. For each name in the taps property it clicks that button on whichever window is on top,
 * idles the main looper and prints the screen. show walks the visible view tree for texts and
 * prints toasts not printed before, using the toastsShown counter kept across calls. It also notes
 * when the activity is finishing.
 */
package com.aldenex.unroot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start of Unroot here, where Robolectric is its host (there is no device): launches the
 * manifest's launcher activity, taps the buttons named in -Dtaps in turn (e.g.
 * -Dtaps=Unroot,Yes; "Back" dismisses the dialog) and prints the screen after each step.
 * su is stubs/su, first on the PATH that surefire gives; it records this run's commands in
 * target/su.log.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * This is the number of toasts already printed; the application's shown-toast list only grows,
     * so show prints entries from this index onward.
     */
    private int toastsShown;

    @Test
    public void start() throws Exception {
        // The machine's own su would run the app's commands: only stubs/su may be reached.
        if (!System.getenv("PATH").startsWith(new File("stubs").getAbsolutePath() + File.pathSeparator)) {
            throw new IllegalStateException("stubs/ must come first on the PATH; start with mvn");
        }
        // This clears the log so that it holds only this run's commands.
        new File(System.getenv("SU_LOG")).delete();
        // copyAssets writes to the app's data folder, which a device has and this machine may not.
        new File("/data/data/com.aldenex.unroot").mkdirs();
        Application app = RuntimeEnvironment.getApplication();
        // Loading the class named in the launch intent starts whichever activity the manifest
        // marks as launcher.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch)
                .setup().get();
        show(activity);
        // With no taps property, "" splits into one empty entry. That entry and any empty entry
        // from ",," are skipped.
        for (String tap : System.getProperty("taps", "").split(",")) {
            if (tap.isEmpty()) {
                continue;
            }
            System.out.println("> tap " + tap);
            View screen = screen(activity);
            if (tap.equals("Back")) {
                // Back goes to the dialog when one is on top, else to the activity.
                if (screen != activity.getWindow().getDecorView()) {
                    ShadowDialog.getLatestDialog().onBackPressed();
                } else {
                    activity.onBackPressed();
                }
            } else {
                View button = find(screen, tap);
                if (button == null) {
                    throw new IllegalArgumentException("no button \"" + tap + "\" on the screen");
                }
                button.performClick();
            }
            // Idling runs what the click posted, such as a dialog show, a toast or a finish,
            // before the screen is printed.
            shadowOf(Looper.getMainLooper()).idle();
            show(activity);
        }
    }

    /** The dialog's window while one shows, else the activity's. */
    private static View screen(Activity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only the latest dialog is checked; once it is dismissed it is not showing, so the
        // activity window is used.
        return (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow()).getDecorView();
    }

    private void show(Activity activity) {
        View screen = screen(activity);
        System.out.println((screen == activity.getWindow().getDecorView() ? "screen: " : "dialog: ")
                + texts(screen, new StringBuilder()));
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        for (; toastsShown < toasts.size(); toastsShown++) {
            // The toast text is read by reflection from the shadow's field named text.
            System.out.println("toast: " + ReflectionHelpers.getField(Shadow.extract(toasts.get(toastsShown)), "text"));
        }
        if (activity.isFinishing()) {
            System.out.println("(the activity is finishing)");
        }
    }

    private static StringBuilder texts(View view, StringBuilder out) {
        // An invisible or gone view is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return out;
        }
        // Buttons are TextViews, so their labels print alongside plain text; views with empty text
        // print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
        return out;
    }

    private static View find(View view, String text) {
        // Only a clickable TextView whose text equals the tap name exactly matches. The search is
        // depth-first in child order, and the first match wins.
        if (view instanceof TextView && view.isClickable() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
