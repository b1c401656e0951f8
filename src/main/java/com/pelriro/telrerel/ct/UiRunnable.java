/*
 * Performs one countdown step for BindActivity's resend button. It decrements the shared second
 * count and shows it on the button; once the count drops below 1, it cancels the timer and
 * re-enables the button with the resend text.
 */
package com.pelriro.telrerel.ct;

class UiRunnable implements Runnable {
	final BindActivity.CountdownTask task;

	UiRunnable(BindActivity.CountdownTask countdownTask) {
		this.task = countdownTask;
	}

	@Override
	public void run() {
		task.bindActivity.countdownSeconds--;
		task.bindActivity.sendCodeButton.setText(task.bindActivity.countdownSeconds + "秒后重发");
		if (task.bindActivity.countdownSeconds < 1) {
			task.bindActivity.countdownTimer.cancel(); // stop the timer
			task.bindActivity.sendCodeButton.setText("重新发送");
			task.bindActivity.sendCodeButton.setEnabled(true);
		}
	}
}
