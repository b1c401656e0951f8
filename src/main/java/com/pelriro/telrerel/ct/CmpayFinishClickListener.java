/*
 * Dialog click handler that finishes the cmpay WAP recharge activity on any button press, which
 * closes that screen.
 */
package com.pelriro.telrerel.ct;

import android.content.DialogInterface;

class CmpayFinishClickListener implements DialogInterface.OnClickListener {
    final RechargeCmpayWapActivity activity;

    CmpayFinishClickListener(RechargeCmpayWapActivity rechargecmpaywapactivity) {
        activity = rechargecmpaywapactivity;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
        activity.finish();
    }
}
