/*
 * Runs a recharge paid by phone number and verification code in two server round trips. The
 * send-code button, once the phone field validates, starts SendCodeTask; a successful reply
 * disables that button, resets countdownSeconds to 60 and starts a Timer that posts a
 * ResendCountdownTask to the UI thread each second. The pay button, once both fields validate,
 * starts CmpayPaymentTask, which sends phone, code and both amounts with a signature. A reply
 * carrying rechargeOrderNo opens MoneyLoadActivity and closes this screen, while failures only
 * show a toast and leave the form for another try. Action bar items lead to RechargeBActivity or,
 * through Up, to IndexActivity.
 */
package com.pelriro.telrerel.ct;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;

import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

import app.security.NativeCrypto;
import app.telrerel.util.ApiResponse;
import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;
import app.util.AppConfig;
import tracking.ActivityTracker;
import com.pelriro.telrerel.ct.communicate.PaymentApi;

/**
 * 移动充值
 *
 */
public class RechargeCmpayActivity extends Activity implements
		View.OnClickListener {

	/**
	 * Cast from getApplication in onCreate; it is the source of the terminal number and install id
	 * sent with each request.
	 */
	private TelrerelApplication app;
	private FormEditText phoneNoEdit;
	private FormEditText phoneCodeEdit;
	private TextView cashText;
	/**
	 * A new Timer is created on each successful code request; this field, sendCodeButton and
	 * countdownSeconds are package-private, so other classes in the package can reach them.
	 */
	Timer countdownTimer;
	private Button payButton;
	Button sendCodeButton;
	private String rechargeOrderNo;
	private Integer rechargeAmount;
	private Integer payAmount;
	/**
	 * Replaced by a new dialog on each button press; each task cancels whichever dialog the field
	 * holds when that task finishes.
	 */
	private ProgressDialog progressDialog;
	
	/**
	 * Seconds for the resend countdown; set back to 60 on each successful code request.
	 */
	int countdownSeconds = 60;

	private class SendCodeTask extends AsyncTask<Void, Void, ApiResponse> {

		@Override
		protected ApiResponse doInBackground(Void... params) {
			return requestPhoneCode(params);
		}
		
		protected ApiResponse requestPhoneCode(Void... params) {
			// Reads the phone field on the worker thread; the signature covers only the terminal
			// number and the phone number.
			String payPhoneNo = phoneNoEdit.getText().toString();
			Map<String, String> commonParamMap = PaymentApi.buildCommonParams(RechargeCmpayActivity.this, app.getTerminalNo(), 
					AppConfig.newUuid(), app.getInstallId(), 18, new Date());
			String signature = NativeCrypto.joinEncoded(getPackageManager(), 
					app.getTerminalNo(), payPhoneNo);
			return PaymentApi.applyCmpay(commonParamMap, payPhoneNo, signature);
		}
		
		@Override
		protected void onPostExecute(ApiResponse result) {
			handleSendCodeResult(result);
		}
		
		protected void handleSendCodeResult(ApiResponse result) {
			progressDialog.cancel();
			if (result == null) {
				AppUtils.makeShortToast(RechargeCmpayActivity.this, "获取验证码失败").show();
			} else if (!result.isSuccess()) {
				AppUtils.makeShortToast(RechargeCmpayActivity.this, result.getReturnCode() + ":" + result.getMemo()).show();
			} else {
				AppUtils.makeShortToast(RechargeCmpayActivity.this, "验证码已经发送！").show();
				// Disabled before the timer starts, so this button can't begin another code
				// request during the countdown.
				sendCodeButton.setEnabled(false);
				countdownSeconds = 60;
				countdownTimer = new Timer();
				// The first tick comes after 1000 ms, then one every 1000 ms, all on the Timer's
				// own thread.
				countdownTimer.schedule(new CountdownTask(), 1000l, 1000l);
			}
		}
	}
	
	class CountdownTask extends TimerTask {
		/**
		 * Holds the outer activity, so code handed this task can reach it.
		 */
		final RechargeCmpayActivity activity = RechargeCmpayActivity.this;

		private CountdownTask() {
		}

		@Override
		public void run() {
			// run is called on the Timer thread; runOnUiThread moves the ResendCountdownTask,
			// built with this task, onto the UI thread.
			runOnUiThread(new ResendCountdownTask(this));
		}

	}

	private class CmpayPaymentTask extends AsyncTask<Void, Void, ApiResponse> {

		@Override
		protected ApiResponse doInBackground(Void... params) {
			return requestPayment(params);
		}
		
		protected ApiResponse requestPayment(Void... params) {
			String payPhoneNo = phoneNoEdit.getText().toString();
			String phoneCode = phoneCodeEdit.getText().toString();
			Map<String, String> commonParamMap = PaymentApi.buildCommonParams(RechargeCmpayActivity.this, app.getTerminalNo(), 
					AppConfig.newUuid(), app.getInstallId(), 19, new Date());
			// Signs terminal number, phone, code, recharge amount and pay amount in that order;
			// confirmCmpay receives the same values.
			String signature = NativeCrypto.joinEncoded(getPackageManager(), 
					app.getTerminalNo(), payPhoneNo, phoneCode, 
					rechargeAmount.toString(), payAmount.toString());
			return PaymentApi.confirmCmpay(commonParamMap, payPhoneNo, 
					phoneCode, rechargeAmount, payAmount, signature);
		}
		
		@Override
		protected void onPostExecute(ApiResponse result) {
			handleResult(result);
		}
		
		/**
		 * Unlike a successful reply, failures only toast and keep the screen open, so the user can
		 * correct the fields and pay again.
		 */
		protected void handleResult(ApiResponse result) {
			progressDialog.cancel();
			if (result == null) {
				AppUtils.makeShortToast(RechargeCmpayActivity.this, "支付失败").show();
			} else if (!result.isSuccess()) {
				AppUtils.makeShortToast(RechargeCmpayActivity.this, result.getReturnCode() + ":" + result.getMemo()).show();
			} else {
				JSONObject jobj = result.getContent();
				try {
					// A success reply without rechargeOrderNo lands in the catch, which toasts and
					// returns before the screen is left.
					RechargeCmpayActivity.this.rechargeOrderNo = jobj.getString("rechargeOrderNo");
				} catch (JSONException e) {
					DebugLog.logError(logTag, e.getMessage());
					AppUtils.makeShortToast(RechargeCmpayActivity.this, "支付失败").show();
					return;
				}
				goToMoneyLoad();
			}
		}
		
	}

	/**
	 * Static and set when the class loads, so it is ready before handleResult can log with it.
	 */
	protected static String logTag = AppUtils.getLogTag(RechargeCmpayActivity.class);

	private void goToRechargeB() {
		Intent intent = new Intent(this, RechargeBActivity.class);
		// CLEAR_TOP closes the activities above an existing RechargeBActivity in the task, this
		// one included; this method does not call finish itself.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
	}

	private void goToIndex() {
		Intent intent = new Intent(this, IndexActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
	}

	private void goToMoneyLoad() {
		Intent intent = new Intent(this, MoneyLoadActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// MoneyLoadActivity gets the order number from CmpayPaymentTask, the amount from the
		// intent and loadNow as true; finish then removes this form.
		intent.putExtra("rechargeOrderNo", rechargeOrderNo);
		intent.putExtra("rechargeAmount", rechargeAmount);
		intent.putExtra("loadNow", true);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
		finish();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_sendPhoneCode:
			if (phoneNoEdit.testValidity()) {
				progressDialog = AppUtils.createProgressDialog(this, "获取验证码", "正在申请获取验证码");
				progressDialog.show();
				SendCodeTask sendCodeTask = new SendCodeTask();
				sendCodeTask.execute();
			}
			break;
		case R.id.btn_pay:
			// check input
			if (!phoneNoEdit.testValidity() || !phoneCodeEdit.testValidity()) {
				break;
			}
			// send payment request
			progressDialog = AppUtils.createProgressDialog(this, "请求支付", "正在请求支付，请稍候.");
			progressDialog.show();
			CmpayPaymentTask paymentTask = new CmpayPaymentTask();
			paymentTask.execute();
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge_cmpay);
		ActionBar actBar = getActionBar();
		actBar.setTitle(R.string.title_whtRechargeC);
		// Up arrives as android.R.id.home in onOptionsItemSelected, which opens IndexActivity.
		actBar.setDisplayHomeAsUpEnabled(true);

		app = (TelrerelApplication)getApplication();
		cashText = (TextView)findViewById(R.id.tv_pay_cash);
		phoneNoEdit = (FormEditText)findViewById(R.id.phoneNo);
		phoneCodeEdit = (FormEditText)findViewById(R.id.phoneCode);
		sendCodeButton = (Button)findViewById(R.id.btn_sendPhoneCode);
		payButton = (Button)findViewById(R.id.btn_pay);
		
		// A missing extra gives 0; rechargeAmount is sent and signed but not shown.
		rechargeAmount = getIntent().getIntExtra("rechargeAmount", 0);
		payAmount = getIntent().getIntExtra("payAmount", 0);
		// Amounts are in hundredths of a yuan: a payAmount of 1990 becomes 19.9 before formatYuan.
		cashText.setText(AppConfig.formatYuan(payAmount.intValue() / 100f));

		sendCodeButton.setOnClickListener(this);
		payButton.setOnClickListener(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.recharge_c, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_recharge_c_prev:
			goToRechargeB();
			break;
		case android.R.id.home:
			goToIndex();
			break;
		default:
			break;
		}
		// Returns true for every item, handled or not, so each menu event is reported as consumed.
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
