/*
 * Stand-in for the analytics service the screens report their launch, pauses and resumes to (not
 * available here): it takes the reports and sends them nowhere.
 */
package tracking;

import android.content.Context;

public final class ActivityTracker {

    private ActivityTracker() { }

    public static void onLaunch(Context context) { }

    public static void onResume(Context context) { }

    public static void onPause(Context context) { }
}
