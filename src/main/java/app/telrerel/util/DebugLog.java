package app.telrerel.util;

import android.util.Log;

public class DebugLog {
	private static final Boolean DEBUG_ENABLED = false;

	private DebugLog() {
	}

	/*
	 * Send a VERBOSE log message .
	 */
	public static int logVerbose(String tag, String msg) {
		return DEBUG_ENABLED ? Log.v(tag, msg) : 0;
	}

	/*
	 * Send a VERBOSE log message and log the exception.
	 */
	public static int logVerbose(String tag, String msg, Throwable tr) {
		return DEBUG_ENABLED ? Log.v(tag, msg, tr) : 0;
	}

	/*
	 * Send a WARN log message and log the exception.
	 */
	public static int logWarn(String tag, Throwable tr) {
		return DEBUG_ENABLED ? Log.w(tag, tr) : 0;
	}

	/*
	 * Send a DEBUG log message .
	 */
	public static int logDebug(String tag, String msg) {
		return DEBUG_ENABLED ? Log.d(tag, msg) : 0;
	}

	/*
	 * Send a DEBUG log message and log the exception.
	 */
	public static int logDebug(String tag, String msg, Throwable tr) {
		return DEBUG_ENABLED ? Log.d(tag, msg, tr) : 0;
	}

	/*
	 * Send a INFO log message.
	 */
	public static int logInfo(String tag, String msg) {
		return DEBUG_ENABLED ? Log.i(tag, msg) : 0;
	}

	/*
	 * Send a INFO log message and log the exception.
	 */
	public static int logInfo(String tag, String msg, Throwable tr) {
		return DEBUG_ENABLED ? Log.i(tag, msg, tr) : 0;
	}

	/*
	 * Send a WARN log message
	 */
	public static int logWarn(String tag, String msg) {
		return DEBUG_ENABLED ? Log.w(tag, msg) : 0;
	}

	/*
	 * Send a WARN log message and log the exception.
	 */
	public static int logWarn(String tag, String msg, Throwable tr) {
		return DEBUG_ENABLED ? Log.w(tag, msg, tr) : 0;
	}

	/*
	 * Send a ERROR log message.
	 */
	public static int logError(String tag, String msg) {
		return DEBUG_ENABLED ? Log.e(tag, msg) : 0;
	}

	/*
	 * Send a ERROR log message and log the exception.
	 */
	public static int logError(String tag, String msg, Throwable tr) {
		return DEBUG_ENABLED ? Log.e(tag, msg, tr) : 0;
	}
}
