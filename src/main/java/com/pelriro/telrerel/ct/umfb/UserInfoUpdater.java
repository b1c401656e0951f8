/*
 * Calls the agent's updateUserInfo on the background thread that ZCUmengFBActivity.onCreate
 * starts.
 */
package com.pelriro.telrerel.ct.umfb;

class UserInfoUpdater implements Runnable {
	final ZCUmengFBActivity activity;

	UserInfoUpdater(ZCUmengFBActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		activity.feedbackAgent.updateUserInfo();
	}
}
