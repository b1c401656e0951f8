/*
 * A pull-to-refresh on the feedback screen starts a conversation sync, and
 * ConversationSyncListener later stops the spinner.
 */
package com.pelriro.telrerel.ct.umfb;

import android.support.v4.widget.SwipeRefreshLayout;

class RefreshListener implements SwipeRefreshLayout.OnRefreshListener {
	final ZCUmengFBActivity activity;

	RefreshListener(ZCUmengFBActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onRefresh() {
		activity.syncConversation();
	}
}
