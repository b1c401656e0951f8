/*
 * Forwards recharge button clicks to the fragment's startRecharge, which ignores them while the
 * refresh dialog is showing.
 */
package com.pelriro.telrerel.ct.fragment;

import android.view.View;

class WhtRechargeClickListener implements View.OnClickListener {
		final WhtFragment fragment;

		WhtRechargeClickListener(WhtFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onClick(View v) {
			fragment.startRecharge();
		}
	}
