/*
 * First recharge step. It shows how much the card can still take given its stored balance and lets
 * the user pick one of six fixed amounts. The chosen amount goes to RechargeBActivity when the
 * next action is picked. Amounts are kept in hundredths of the label value, so the 10 button
 * stores 1000.
 */
package com.pelriro.telrerel.ct;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;
import tracking.ActivityTracker;

/**
 * 充值操作A步骤界面-选择金额
 *
 */
public class RechargeAActivity extends Activity implements RadioGroup.OnCheckedChangeListener {

	private static String logTag = AppUtils.getLogTag(RechargeAActivity.class);
	
	private MenuItem nextMenuItem;
	private TextView abilityText;
	private RadioGroup amountGroup;
    /**
     * Stays 0 until a radio button is checked.
     */
    private int selectedAmount;

	private TelrerelApplication app;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugLog.logInfo(logTag, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge_a);
		
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.title_whtRechargeA);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		app = (TelrerelApplication) getApplication();
		
		abilityText  = (TextView) findViewById(R.id.tv_rechargeAbility);
		amountGroup  = (RadioGroup) findViewById(R.id.rg_amount);

		// The ability text is derived from the balance of the card info held by the app.
		abilityText.setText(app.getPaymentInfo().buildRechargeNotice(
				app.getCardInfo().getBalance().intValue()));
		
		amountGroup.setOnCheckedChangeListener(this);
		
        RadioButton amount10Button =  (RadioButton)findViewById(R.id.rb_amount_10);
        RadioButton amount30Button =  (RadioButton)findViewById(R.id.rb_amount_30);
        RadioButton amount50Button =  (RadioButton)findViewById(R.id.rb_amount_50);
        RadioButton amount100Button = (RadioButton)findViewById(R.id.rb_amount_100);
        RadioButton amount150Button = (RadioButton)findViewById(R.id.rb_amount_150);
        RadioButton amount200Button = (RadioButton)findViewById(R.id.rb_amount_200);
        
        // Each button whose amount exceeds this maximum is made unclickable. Example: a maximum of
        // 5000 disables 100, 150 and 200, while 50 stays clickable because 5000 > 5000 is false.
        int maxRechargeAmount = app.getPaymentInfo().calcMaxRecharge(
        		app.getCardInfo().getBalance().intValue());
        
        if( 1000 > maxRechargeAmount ) amount10Button.setClickable(false);
        if( 3000 > maxRechargeAmount ) amount30Button.setClickable(false);
        if( 5000 > maxRechargeAmount ) amount50Button.setClickable(false);
        if( 10000 > maxRechargeAmount) amount100Button.setClickable(false);
        if( 15000 > maxRechargeAmount) amount150Button.setClickable(false);
        if( 20000 > maxRechargeAmount) amount200Button.setClickable(false);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.recharge_a, menu);
		// Kept so that onCheckedChanged can enable it once an amount is chosen.
		nextMenuItem = menu.findItem(R.id.action_recharge_a_next);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				goHome();
				break;
			case R.id.action_recharge_a_next:
				goToRechargeB();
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
	
	private void goHome() {
		// Clears activities above IndexActivity; this activity is not finished here.
		Intent intent = new Intent(RechargeAActivity.this, IndexActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
	}
	
	private void goToRechargeB() {
		Intent intent = new Intent(RechargeAActivity.this, RechargeBActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Sends selectedAmount, which is 0 if nothing has been checked.
		intent.putExtra("rechargeAmount", selectedAmount);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Any check enables the next action; an id not listed below keeps the previous amount.
		nextMenuItem.setEnabled(true);
		switch (checkedId) {
		case R.id.rb_amount_10:
			selectedAmount = 1000;
			break;
		case R.id.rb_amount_30:
			selectedAmount = 3000;
			break;
		case R.id.rb_amount_50:
			selectedAmount = 5000;
			break;
		case R.id.rb_amount_100:
			selectedAmount = 10000;
			break;
		case R.id.rb_amount_150:
			selectedAmount = 15000;
			break;
		case R.id.rb_amount_200:
			selectedAmount = 20000;
			break;
		}
	}
}
