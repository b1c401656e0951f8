/*
 * Runnable run once per timer tick that counts down the activity's countdownSeconds and writes the
 * remaining value onto sendCodeButton. When the count drops below one, it cancels countdownTimer,
 * resets the button label and enables the button again.
 */
package com.pelriro.telrerel.ct;

class ResendCountdownTask implements Runnable {
    final RechargeCmpayActivity.CountdownTask task;

    ResendCountdownTask(RechargeCmpayActivity.CountdownTask countdownTimerTask) {
        task = countdownTimerTask;
    }

    @Override
    public void run() {
        // 每秒递减，倒计时结束后恢复重发按钮
        task.activity.countdownSeconds--;
        task.activity.sendCodeButton.setText(task.activity.countdownSeconds + "\u79d2\u540E\u91CD\u53D1");
        // Starting from 1, the decrement gives 0, so that tick cancels the timer and restores the
        // button.
        if (task.activity.countdownSeconds < 1) {
            task.activity.countdownTimer.cancel();
            task.activity.sendCodeButton.setText("\u91CD\u65B0\u53D1\u9001");
            task.activity.sendCodeButton.setEnabled(true);
        }
    }
}
