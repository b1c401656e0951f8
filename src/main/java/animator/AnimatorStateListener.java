package animator;

/**
 * Start, end, cancel and repeat callbacks; each receives the CompatAnimator it was added to.
 */
public interface AnimatorStateListener {
	void onAnimationStart(CompatAnimator animation);

	void onAnimationEnd(CompatAnimator animation);

	void onAnimationCancel(CompatAnimator animation);

	void onAnimationRepeat(CompatAnimator animation);
}
