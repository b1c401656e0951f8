/*
 * Listener told of a state change through one of three int constants.
 */
package app.telrerel.util;

public interface StateCallback {
    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;
    public static final int STATE_THREE = 3;

    public void onStateChanged(int state);
}
