/*
 * Hides the load-more button, keeping its space so the list does not shift, shows the progress
 * bar, then starts the fragment's LoadOlderTask.
 */
package com.pelriro.telrerel.ct.fragment;

import android.view.View;

class PayRecordButtonListener implements View.OnClickListener {

	final PayRecordFragment fragment;

	PayRecordButtonListener(PayRecordFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		fragment.loadMoreButton.setVisibility(View.INVISIBLE);
		fragment.progressBar.setVisibility(View.VISIBLE);
		fragment.new LoadOlderTask().execute();
	}
}
