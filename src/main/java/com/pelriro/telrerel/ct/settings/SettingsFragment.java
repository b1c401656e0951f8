/*
 * Builds the settings screen from an XML preference resource. Clicking the feedback entry opens
 * ZCUmengFBActivity, and clicking the help entry opens a manual web page through a VIEW intent.
 * The NFC entry only shows an on/off summary, refreshed on each resume. At creation the fragment
 * also starts a sync of the default feedback conversation and hands the results to
 * SettingsSyncListener.
 */
package com.pelriro.telrerel.ct.settings;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;

import com.umeng.fb.FeedbackAgent;
import com.pelriro.telrerel.ct.R;
import com.pelriro.telrerel.ct.umfb.ZCUmengFBActivity;

public class SettingsFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {

	static final String TAG = AppUtils.getLogTag(SettingsFragment.class);
	public static final String PREF_NFC_NOTIFY = "pref_nfc_notify";
	private Preference nfcPreference, helpPreference, feedbackPreference;
	private FeedbackAgent feedbackAgent;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		nfcPreference = findPreference("pref_nfc");
		
		helpPreference = findPreference("pref_help");
		
		feedbackPreference = findPreference("pref_feedback");
		// Only help and feedback get this listener, so onPreferenceClick never sees the NFC entry.
		helpPreference.setOnPreferenceClickListener(this);
		feedbackPreference.setOnPreferenceClickListener(this);
		
		feedbackAgent = new FeedbackAgent(getActivity());
		syncFeedback();
	}
	
	private void syncFeedback() {
		feedbackAgent.getDefaultConversation().sync(new SettingsSyncListener(this));
	}
	
	@Override
	public boolean onPreferenceClick(Preference preference) {
		DebugLog.logInfo(TAG, "onPreferenceClick:" + preference.getKey());
		// Entries are matched by key. Any other key falls through, and the click is still reported
		// as handled.
		if (preference.getKey().equals(feedbackPreference.getKey())) {
			
			Intent fb = new Intent();
			fb.setClass(getActivity(), ZCUmengFBActivity.class);
			
			startActivity(fb);
			
			
		} else if (preference.getKey().equals(helpPreference.getKey())) {
			Intent help = new Intent();
			help.setAction(Intent.ACTION_VIEW);
			
			help.setData(Uri.parse("http://www.vendor.example/manual.html"));
			
			startActivity(help);
		}
		return true;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		String nfcStatus = "已关闭";
		// Rechecked on every resume, so a change made to NFC while away from this screen shows on
		// return.
		if (AppUtils.isNfcEnabled(getActivity())) {
			nfcStatus = "已启用";
		}
		
		nfcPreference.setSummary(nfcStatus);
	}

}
