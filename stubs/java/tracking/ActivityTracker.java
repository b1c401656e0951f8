/*
 * Stand-in for the analytics service the screens report to (not available here): it only counts
 * what the screens report, so the app's calls run.
 */
package tracking;

import android.content.Context;

public final class ActivityTracker {
    private static int launches, resumed;

    private ActivityTracker() { }

    public static void onLaunch(Context context) {
        launches++;
    }

    public static void onResume(Context context) {
        resumed++;
    }

    public static void onPause(Context context) {
        resumed--;
    }
}
