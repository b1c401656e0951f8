package com.pelriro.telrerel.ct.settings;

import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;

import com.umeng.fb.SyncListener;
import com.umeng.fb.model.Reply;

import java.util.List;

/**
 * Sync callback for the settings screen. It only tells the user about developer replies.
 */
class SettingsSyncListener implements SyncListener {
	final SettingsFragment fragment;

	SettingsSyncListener(SettingsFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onReceiveDevReply(List<Reply> replies) {
		DebugLog.logInfo(SettingsFragment.TAG, "onReceiveDevReply:" + replies.size());
		// An empty list means no new developer replies, so no toast appears; nor does one once the
		// user has left the settings screen.
		if (!replies.isEmpty() && fragment.getActivity() != null) {
			AppUtils.makeLongToast(fragment.getActivity(), "您的反馈已经有新的回复！").show();
		}
	}

	@Override
	public void onSendUserReply(List<Reply> replies) {
		DebugLog.logInfo(SettingsFragment.TAG, "onSendUserReply:" + replies.size());
	}
}
