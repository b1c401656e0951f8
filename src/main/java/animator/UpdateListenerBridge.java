package animator;

import android.animation.ValueAnimator;

/**
 * Passes ValueAnimator frames on with the wrapper, so listeners receive the CompatAnimator they
 * registered on.
 */
class UpdateListenerBridge implements ValueAnimator.AnimatorUpdateListener {
	final CompatAnimator animator;
	final AnimatorUpdateListener listener;

	UpdateListenerBridge(CompatAnimator wrapper, AnimatorUpdateListener listener) {
		this.animator = wrapper;
		this.listener = listener;
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		listener.onAnimationUpdate(animator);
	}
}
