package animator;

/**
 * One frame of LegacyAnimator: computes the fraction from the elapsed time, notifies the update
 * listeners, and ends at 1 or posts the next frame about 16 ms later.
 */
class FrameCallback implements Runnable {
	final LegacyAnimatorCompat.LegacyAnimator animator;

	FrameCallback(LegacyAnimatorCompat.LegacyAnimator animator) {
		this.animator = animator;
	}

	@Override
	public void run() {
		long elapsed = animator.frameTime() - animator.startTime;
		float fraction = (float) elapsed / animator.duration;
		if (fraction > 1.0f) {
			fraction = 1.0f;
		}
		animator.fraction = fraction;
		animator.notifyUpdate();
		if (animator.fraction >= 1.0f) {
			animator.notifyEnd();
		} else {
			animator.view.postDelayed(animator.frameCallback, 16);
		}
	}
}
