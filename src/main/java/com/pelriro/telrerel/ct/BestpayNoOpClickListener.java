/*
 * Dialog click handler bound to the bestpay WAP activity that does nothing when clicked, so the
 * activity stays open.
 */
package com.pelriro.telrerel.ct;

import android.content.DialogInterface;

class BestpayNoOpClickListener implements DialogInterface.OnClickListener {
    final RechargeBestpayWapActivity activity;

    BestpayNoOpClickListener(RechargeBestpayWapActivity rechargebestpaywapactivity) {
        activity = rechargebestpaywapactivity;
    }

    @Override
    public void onClick(DialogInterface dialoginterface, int i) {
    }
}
