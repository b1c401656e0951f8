package animator;

/**
 * Called on every frame; read the progress with getAnimatedFraction().
 */
public interface AnimatorUpdateListener {
	void onAnimationUpdate(CompatAnimator animation);
}
