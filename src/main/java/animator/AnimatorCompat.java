/*
 * Chooses once, at class load, either a framework-backed or a hand-driven animator factory by API
 * level, and create delegates every call to it.
 */
package animator;

import android.os.Build;

public abstract class AnimatorCompat {
	static AnimatorCompatImpl IMPL;
	static {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
			IMPL = new HoneycombAnimatorCompat();
		} else {
			IMPL = new LegacyAnimatorCompat();
		}
	}

	AnimatorCompat() {
	}

	public static CompatAnimator create() {
		return IMPL.create();
	}

}
