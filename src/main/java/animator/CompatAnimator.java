package animator;

import android.view.View;

/**
 * An animator running from 0 to 1, made by AnimatorCompat.create().
 */
public interface CompatAnimator {
	void start();

	void setDuration(long duration);

	void setTarget(View target);

	void addListener(AnimatorStateListener listener);

	void addUpdateListener(AnimatorUpdateListener listener);

	void cancel();

	float getAnimatedFraction();
}
