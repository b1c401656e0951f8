/*
 * Adapts the platform animation framework to the CompatAnimator interface. create wraps a
 * ValueAnimator running from 0 to 1. The wrapper forwards start, duration, target and cancel
 * straight through, and wraps listeners in bridges so their callbacks receive the CompatAnimator
 * rather than the platform Animator.
 */
package animator;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;

class HoneycombAnimatorCompat implements AnimatorCompatImpl {

	@Override
	public CompatAnimator create() {
		return new AnimatorWrapper(ValueAnimator.ofFloat(0.0f,
				1.0f));
	}

	/**
	 * Each callback is passed the wrapper, not the platform Animator argument, so listeners see
	 * the same CompatAnimator they registered on.
	 */
	static class AnimatorListenerBridge implements Animator.AnimatorListener {
		final AnimatorStateListener callback;
		final CompatAnimator animator;

		public AnimatorListenerBridge(AnimatorStateListener callback,
				CompatAnimator wrapper) {
			this.callback = callback;
			this.animator = wrapper;
		}

		@Override
		public void onAnimationCancel(Animator animation) {
			callback.onAnimationCancel(animator);
		}

		@Override
		public void onAnimationEnd(Animator animation) {
			callback.onAnimationEnd(animator);
		}

		@Override
		public void onAnimationRepeat(Animator animation) {
			callback.onAnimationRepeat(animator);
		}

		@Override
		public void onAnimationStart(Animator animation) {
			callback.onAnimationStart(animator);
		}

	}

	static class AnimatorWrapper implements CompatAnimator {
		final Animator animator;

		public AnimatorWrapper(Animator animator) {
			this.animator = animator;
		}

		@Override
		public void start() {
			this.animator.start();
		}

		@Override
		public void setDuration(long duration) {
			this.animator.setDuration(duration);
		}

		@Override
		public void setTarget(View v) {
			this.animator.setTarget(v);
		}

		@Override
		public void addListener(AnimatorStateListener listener) {
			// A new bridge is made per call, so adding the same listener twice registers it twice.
			this.animator.addListener(new AnimatorListenerBridge(listener, this));
		}

		@Override
		public void addUpdateListener(AnimatorUpdateListener listener) {
			// Update listeners are dropped for wrapped animators that are not ValueAnimators;
			// create always supplies a ValueAnimator.
			if (this.animator instanceof ValueAnimator) {
				((ValueAnimator) this.animator)
						.addUpdateListener(new UpdateListenerBridge(this,
								listener));
			}
		}

		@Override
		public void cancel() {
			this.animator.cancel();
		}

		@Override
		public float getAnimatedFraction() {
			// Casts unconditionally, relying on the wrapped animator being a ValueAnimator, which
			// create guarantees.
			return ((ValueAnimator) this.animator).getAnimatedFraction();
		}

	}
}
