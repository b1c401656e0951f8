/*
 * Dialog click handler that finishes the bestpay WAP recharge activity whenever it is clicked,
 * whichever button index is passed.
 */
package com.pelriro.telrerel.ct;

import android.content.DialogInterface;

class BestpayFinishClickListener implements DialogInterface.OnClickListener {
    final RechargeBestpayWapActivity activity;

    BestpayFinishClickListener(RechargeBestpayWapActivity rechargebestpaywapactivity) {
        activity = rechargebestpaywapactivity;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        activity.finish();
    }
}
