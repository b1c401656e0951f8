/*
 * Hand-driven CompatAnimator for platforms without the animation framework. start records the
 * target view's drawing time and posts frameCallback, which is built with this animator, about 16
 * ms later. setTarget must come before start, and before any cancel that follows a start, because
 * both read view.
 */
package animator;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

class LegacyAnimatorCompat implements AnimatorCompatImpl {

	@Override
	public CompatAnimator create() {
		return new LegacyAnimator();
	}

	static class LegacyAnimator implements CompatAnimator {
		long startTime;
		View view;
		List<AnimatorStateListener> animatorListeners = new ArrayList<AnimatorStateListener>();
		List<AnimatorUpdateListener> updateListeners = new ArrayList<AnimatorUpdateListener>();
		/**
		 * Default duration in milliseconds, kept when setDuration is not called before start.
		 */
		long duration = 200;
		float fraction = 0.0f;
		private boolean started = false;
		private boolean canceled = false;

		public LegacyAnimator() {
		}

		Runnable frameCallback = new FrameCallback(this);

		final void notifyUpdate() {
			// Listeners are notified newest first, because the loop iterates backwards over the
			// list.
			for (int i = updateListeners.size() - 1; i >= 0; i--) {
				updateListeners.get(i).onAnimationUpdate(this);
			}
		}

		final long frameTime() {
			return view.getDrawingTime();
		}

		private void notifyStart() {
			for (int i = animatorListeners.size() - 1; i >= 0; i--) {
				animatorListeners.get(i).onAnimationStart(this);
			}
		}

		final void notifyEnd() {
			for (int i = animatorListeners.size() - 1; i >= 0; i--) {
				animatorListeners.get(i).onAnimationEnd(this);
			}
		}

		private void notifyCancel() {
			for (int i = animatorListeners.size() - 1; i >= 0; i--) {
				animatorListeners.get(i).onAnimationCancel(this);
			}
		}

		@Override
		public void start() {
			// A second start is ignored and started is never reset, so one instance runs at most
			// once.
			if (!started) {
				started = true;
				notifyStart();
				fraction = 0.0f;
				startTime = frameTime();
				view.postDelayed(frameCallback, 16);
			}
		}

		@Override
		public void setDuration(long duration) {
			// Ignored once started, so the duration cannot change mid-run.
			if (!started) {
				this.duration = duration;
			}
		}

		@Override
		public void setTarget(View target) {
			this.view = target;
		}

		@Override
		public void addListener(AnimatorStateListener listener) {
			animatorListeners.add(listener);
		}

		@Override
		public void addUpdateListener(AnimatorUpdateListener listener) {
			updateListeners.add(listener);
		}

		@Override
		public void cancel() {
			// Repeated cancels do nothing. End is notified even if the animator never started, but
			// cancel callbacks fire only after a start.
			if (!canceled) {
				canceled = true;
				if (started) {
					view.removeCallbacks(frameCallback);
					notifyCancel();
				}
				notifyEnd();
			}
		}

		@Override
		public float getAnimatedFraction() {
			return fraction;
		}

	}
}
