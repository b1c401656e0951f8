/*
 * Positive-button handler of the pending recharge dialog: it carries the order number and amount
 * found by the recharge check and opens MoneyLoadActivity with them, asking it to load at once.
 */
package com.pelriro.telrerel.ct.fragment;

import android.content.DialogInterface;
import android.content.Intent;

import com.pelriro.telrerel.ct.MoneyLoadActivity;
import com.pelriro.telrerel.ct.R;

class RechargeConfirmListener implements DialogInterface.OnClickListener {
		final String rechargeOrderNo;
		final Integer rechargeAmount;
		final WhtFragment fragment;

		RechargeConfirmListener(WhtFragment fragment, String rechargeOrderNo,
				Integer rechargeAmount) {
			this.fragment = fragment;
			this.rechargeOrderNo = rechargeOrderNo;
			this.rechargeAmount = rechargeAmount;
		}

		@Override
		public void onClick(DialogInterface dialog, int which) {
			Intent intent = new Intent(fragment.getActivity(), MoneyLoadActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// These extra keys are the names the receiving activity reads the values by, so they
			// must stay in step with it; loadNow is always true from here.
			intent.putExtra("rechargeOrderNo", rechargeOrderNo);
			intent.putExtra("rechargeAmount", rechargeAmount);
			intent.putExtra("loadNow", true);
			fragment.startActivity(intent);
			fragment.getActivity().overridePendingTransition(R.anim.activity_open_enter,
					R.anim.activity_close_exit);
		}
	}
