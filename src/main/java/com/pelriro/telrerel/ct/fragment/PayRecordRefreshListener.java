/*
 * On each pull-to-refresh, stamps the current date and time, abbreviated, as the last-updated
 * label and then starts a new LoadNewerTask on the fragment.
 */
package com.pelriro.telrerel.ct.fragment;

import android.text.format.DateUtils;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

class PayRecordRefreshListener implements PullToRefreshBase.OnRefreshListener {
	final PayRecordFragment fragment;

	PayRecordRefreshListener(PayRecordFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onRefresh(PullToRefreshBase refreshView) {
		String label = DateUtils.formatDateTime(fragment.getActivity(), System.currentTimeMillis(),
				DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
		// A new task instance is created each time because an AsyncTask can execute only once.
		fragment.new LoadNewerTask().execute();
	}
}
