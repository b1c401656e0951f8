/*
 * Shows a successful top-up. The balance before the top-up and the amount arrive as integer extras
 * in cents and are displayed, along with their sum, as yuan with two decimals. Every exit goes
 * through returnToIndex: the home button, the records button, the action-bar home item and the
 * back key. returnToIndex reopens IndexActivity at a chosen tab and finishes this screen.
 */
package com.pelriro.telrerel.ct;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;
import tracking.ActivityTracker;

/**
 * 充值成功提示界面
 */
public class RechargeSuccessActivity extends Activity implements View.OnClickListener {
	private static String logTag = AppUtils.getLogTag(RechargeSuccessActivity.class);
	private TextView balanceText, amountText, afterBalanceText;
	private Button backHomeButton, toRecordButton;

	public RechargeSuccessActivity() {
		super();
	}

	/**
	 * return to index with specified tab
	 * 
	 * @param tabIndex one-based tab number
	 */
	private void returnToIndex(int tabIndex) {
		Intent intent = new Intent(this, IndexActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Converts the one-based tab number to the zero-based extra: 1 becomes 0 and 3 becomes 2.
		intent.putExtra("tabIndex", --tabIndex);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter,
				R.anim.activity_close_exit);
		finish();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_home:
			returnToIndex(1);
			break;
		case R.id.btn_to_record:
			returnToIndex(3);
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugLog.logInfo(logTag, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge_success);

		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.title_whtRechargeSuccess);
		actionBar.setDisplayHomeAsUpEnabled(true);

		balanceText = (TextView) findViewById(R.id.tv_rs_info1);
		amountText = (TextView) findViewById(R.id.tv_rs_info2);
		afterBalanceText = (TextView) findViewById(R.id.tv_rs_info3);
		backHomeButton = (Button) findViewById(R.id.btn_back_home);
		backHomeButton.setOnClickListener(this);
		toRecordButton = (Button) findViewById(R.id.btn_to_record);
		toRecordButton.setOnClickListener(this);

		Intent intent = getIntent();
		// Missing extras default to 0, so every line then reads 0.00.
		Integer preBalance = intent.getIntExtra("preBalance", 0);
		Integer amount = intent.getIntExtra("rechargeAmount", 0);
		// Converts cents to yuan, for example 1250 becomes 12.50.
		balanceText.setText(String.format("充值前余额： %.2f 元：", (float) preBalance
				/ 100.0F));
		amountText.setText(String.format("充值金额： %.2f 元：", (float) amount
				/ 100.0F));
		// The sum is taken in int cents before dividing: 1250 + 5000 = 6250, shown as 62.50.
		afterBalanceText.setText(String.format("充值后余额： %.2f 元：",
				(float) (preBalance + amount) / 100.0F));
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		switch (keyCode) {
		// The back key never reaches the default back behaviour; it goes to the first tab instead.
		case KeyEvent.KEYCODE_BACK:
			returnToIndex(1);
			break;
		default:
			// Other keys return false without calling super, so they are reported as unhandled
			// here.
			result = false;
			break;
		}

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			returnToIndex(1); // app icon in
								// action bar
								// clicked
			break;
		default:
			break;
		}
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActivityTracker.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityTracker.onResume(this);
	}

}
