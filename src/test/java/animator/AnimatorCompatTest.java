/*
 * Robolectric tests that drive CompatAnimator through the paused main Looper, where idleFor
 * advances the clock so that posted frames run. One Events recorder captures the state callbacks
 * in order and the fraction read at each update. The first two tests use AnimatorCompat.create().
 * The third builds a LegacyAnimatorCompat directly, whose frames are posted on the target view.
 */
package animator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The 0..1 animator runs to its end, calling its listeners, and stops when cancelled. */
@RunWith(RobolectricTestRunner.class)
public class AnimatorCompatTest {

    /**
     * Implements both listener interfaces, so one object can be passed to both addListener and
     * addUpdateListener. calls keeps the names of the state callbacks in arrival order; fractions
     * keeps the value read at each frame.
     */
    static class Events implements AnimatorStateListener, AnimatorUpdateListener {
        final List<String> calls = new ArrayList<String>();
        final List<Float> fractions = new ArrayList<Float>();

        public void onAnimationStart(CompatAnimator a) { calls.add("start"); }
        public void onAnimationEnd(CompatAnimator a) { calls.add("end"); }
        public void onAnimationCancel(CompatAnimator a) { calls.add("cancel"); }
        public void onAnimationRepeat(CompatAnimator a) { calls.add("repeat"); }
        public void onAnimationUpdate(CompatAnimator a) { fractions.add(a.getAnimatedFraction()); }
    }

    /**
     * Duration and both listeners are set before start(), so every callback of the run reaches
     * events.
     */
    private static CompatAnimator started(Events events, long duration) {
        CompatAnimator animator = AnimatorCompat.create();
        animator.setDuration(duration);
        animator.addListener(events);
        animator.addUpdateListener(events);
        animator.start();
        return animator;
    }

    @Test
    public void runsFromZeroToOne() {
        Events events = new Events();
        CompatAnimator animator = started(events, 200);
        // 400 ms of clock time is twice the 200 ms duration, which leaves room for the run to
        // reach fraction 1 and end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("[start, end]", events.calls.toString());
        // More than two updates shows that the fraction was reported over several frames, not only
        // at the start and the end.
        assertTrue(events.fractions.size() > 2);
        assertEquals(1f, events.fractions.get(events.fractions.size() - 1), 0f);
        assertEquals(1f, animator.getAnimatedFraction(), 0f);
    }

    @Test
    public void stopsOnCancel() {
        final Events events = new Events();
        final CompatAnimator animator = started(events, 200);
        // Added after events, so on each frame events records the fraction first. This listener
        // then cancels at the first positive fraction. The contains check stops it from cancelling
        // again if further updates arrive.
        animator.addUpdateListener(new AnimatorUpdateListener() {
            public void onAnimationUpdate(CompatAnimator a) {
                if (a.getAnimatedFraction() > 0f && !events.calls.contains("cancel")) {
                    a.cancel();
                }
            }
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        // A cancel is followed by an end callback, and no repeat appears.
        assertEquals("[start, cancel, end]", events.calls.toString());
        float last = events.fractions.get(events.fractions.size() - 1);
        // The frame that triggered the cancel was recorded with a positive fraction. A last value
        // below 1 shows that no later frame ran on to the end.
        assertTrue(last > 0f && last < 1f);
    }

    @Test
    public void legacyAnimatorStopsItsFramesOnCancel() {
        // The legacy animator posts its frames through its target view, so the view is first put
        // into a live activity.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View target = new View(activity);
        activity.setContentView(target);
        Events events = new Events();
        CompatAnimator animator = new LegacyAnimatorCompat().create();
        animator.setTarget(target);
        animator.addListener(events);
        animator.addUpdateListener(events);
        animator.start();
        // No duration is set here. The assertions below need the run to still be unfinished after
        // these 50 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        animator.cancel();
        // The frame count at the moment of cancel. The further 400 ms must add no update, which
        // shows that cancel also dropped the pending next frame.
        int frames = events.fractions.size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals("[start, cancel, end]", events.calls.toString());
        assertEquals(frames, events.fractions.size());
    }
}
