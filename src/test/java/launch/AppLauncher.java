/*
 * Follows the start flow for a fixed ten seconds of real time: every 100 ms it sleeps, runs due
 * main-looper work, and if the current screen started another activity it builds that one and
 * makes it current. It then walks the visible view tree of the last screen, and of the latest
 * dialog if still showing, printing every non-empty text. Unlike the other tests it asserts
 * nothing and does not reset BackEnd.
 */
package launch;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import backend.BackEnd;

import com.pelriro.telrerel.ct.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The README's start command: starts the back-end replacement, launches MainActivity under
 * Robolectric, follows the screens the start flow opens and prints the last one with its text.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        BackEnd.shared();
        // A card file given on the command line through telrerel.card wins; otherwise card A is
        // used.
        if (System.getProperty("telrerel.card") == null) {
            System.setProperty("telrerel.card", "stubs/card/card-a.txt");
        }
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            // Advances the looper clock by 100 ms and runs what is due, so timers and delayed
            // posts move along with the real sleep.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
            if (next != null) {
                // Throws if the started component is not an Activity; the previous screen is left
                // as it was, not finished or destroyed.
                screen = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                        .asSubclass(Activity.class), next).setup().get();
            }
        }
        StringBuilder text = new StringBuilder();
        collectText(screen.getWindow().getDecorView(), text);
        // The latest dialog from any screen, so it can belong to an earlier one if that dialog is
        // still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            text.append("[dialog]\n");
            collectText(dialog.getWindow().getDecorView(), text);
        }
        System.out.println("Screen: " + screen.getClass().getSimpleName() + "\n" + text);
    }

    private static void collectText(View view, StringBuilder text) {
        // Invisible and gone views are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) return;
        // Texts are collected depth first, parent before children, in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            text.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectText(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
