/*
 * Send button handler: it adds the typed text as a user reply, redraws and scrolls the list, then
 * syncs the conversation.
 */
package com.pelriro.telrerel.ct.umfb;

import android.text.TextUtils;
import android.view.View;

class SendClickListener implements View.OnClickListener {
	final ZCUmengFBActivity activity;

	SendClickListener(ZCUmengFBActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		String content = activity.inputField.getText().toString();
		// The field is cleared before the emptiness check, so empty input only clears it.
		activity.inputField.getEditableText().clear();
		if (!TextUtils.isEmpty(content)) {
			activity.conversation.addUserReply(content);
			activity.adapter.notifyDataSetChanged();
			activity.scrollToBottom();
			activity.syncConversation();
		}
	}
}
