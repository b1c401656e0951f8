/*
 * Handles sync results for the feedback screen. When developer replies arrive, it stops the
 * pull-to-refresh spinner, redraws the list and scrolls to the end; send results are ignored.
 */
package com.pelriro.telrerel.ct.umfb;

import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Reply;

import java.util.List;

class ConversationSyncListener implements SyncListener {
	final ZCUmengFBActivity activity;

	ConversationSyncListener(ZCUmengFBActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onReceiveDevReply(List<Reply> replies) {
		activity.refreshLayout.setRefreshing(false);
		activity.adapter.notifyDataSetChanged();
		activity.scrollToBottom();
	}

	@Override
	public void onSendUserReply(List<Reply> replies) {
	}
}
