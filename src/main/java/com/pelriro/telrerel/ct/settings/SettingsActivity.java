package com.pelriro.telrerel.ct.settings;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.pelriro.telrerel.ct.R;
import com.pelriro.telrerel.ct.fragment.AboutFragment;

/**
 * Settings screen opened from WhtFragment's menu: the preferences (SettingsFragment, a framework
 * fragment) above the about part (AboutFragment, a support fragment).
 */
public class SettingsActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction().replace(R.id.settings_container, new SettingsFragment()).commit();
			getSupportFragmentManager().beginTransaction().replace(R.id.about_container, new AboutFragment()).commit();
		}
	}
}
