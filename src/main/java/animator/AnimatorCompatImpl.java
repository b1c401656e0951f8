/*
 * Factory contract behind AnimatorCompat: each implementation returns a fresh CompatAnimator.
 */
package animator;

interface AnimatorCompatImpl {
	public CompatAnimator create();
}
