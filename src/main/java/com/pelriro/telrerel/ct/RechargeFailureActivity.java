/*
 * Shows a failed top-up, with the error text and order number taken from intent extras, and offers
 * three choices: go home, go back to retry, or ask for a refund. A refund click shows a progress
 * dialog and starts RefundTask. The task builds the common request parameters and a signature on a
 * background thread. When it finishes, it closes the dialog and reports the result either by a
 * toast or by a dialog whose OK button leads to IndexActivity. The progressDialog field is shared
 * between onClick and the task, so it must be assigned before the task starts.
 */
package com.pelriro.telrerel.ct;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.security.NativeCrypto;
import app.telrerel.util.ApiResponse;
import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;
import app.util.AppConfig;
import tracking.ActivityTracker;
import com.pelriro.telrerel.ct.communicate.PaymentApi;

import java.util.Date;
import java.util.Map;

/**
 * 充值失败的提示界面
 */
public class RechargeFailureActivity extends Activity implements View.OnClickListener {
	private static String logTag = AppUtils.getLogTag(RechargeFailureActivity.class);
	private TextView warnText;
	private Button backHomeButton, retryButton, refundButton;
	private RelativeLayout refundContainer;
	private TelrerelApplication app;
	private String rechargeOrderNo;
	private ProgressDialog progressDialog;

	public RechargeFailureActivity() {
		super();
	}

	/**
	 * Package-visible because FailureDialogListener calls it. CLEAR_TOP removes any activities
	 * stacked above an existing IndexActivity, and finish() then drops this screen as well.
	 */
	final void returnToIndex() {
		Intent intent = new Intent(this, IndexActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter,
				R.anim.activity_close_exit);
		finish();
	}

	private void showMessage(String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(RechargeFailureActivity.this);
		builder.setPositiveButton(R.string.dialog_ok, new FailureDialogListener(this));

		builder.setTitle("提示");
		builder.setMessage(msg);
		builder.create().show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back_home:
			returnToIndex();
			break;
		// Retry only finishes this screen, which returns to the activity below it in the stack.
		case R.id.btn_retry:
			finish();
			break;
		case R.id.btn_refund:
			// 申请退款
			progressDialog = AppUtils.createProgressDialog(RechargeFailureActivity.this,
					"退款申请", "正在提交退款申请。。。");
			// The dialog is shown before execute() so that onPostExecute finds the field already
			// set and can cancel it.
			progressDialog.show();
			new RefundTask().execute();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugLog.logInfo(logTag, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge_failure);

		// setup action bar
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.title_whtRechargeFailure);
		actionBar.setDisplayHomeAsUpEnabled(true);

		app = (TelrerelApplication) getApplication();

		warnText = (TextView) findViewById(R.id.tv_warn_2);
		backHomeButton = (Button) findViewById(R.id.btn_back_home);
		backHomeButton.setOnClickListener(this);
		retryButton = (Button) findViewById(R.id.btn_retry);
		retryButton.setOnClickListener(this);
		// A missing extra gives null here.
		String errorMsg = getIntent().getStringExtra("errorMsg");
		warnText.setText(errorMsg);

		// 申请退款
		refundContainer = (RelativeLayout) findViewById(R.id.container_refund);
		// The refund area starts hidden and is revealed only when the counter check below passes.
		refundContainer.setVisibility(View.INVISIBLE);
		refundButton = (Button) findViewById(R.id.btn_refund);
		refundButton.setOnClickListener(this);
		rechargeOrderNo = getIntent().getStringExtra("rechargeOrderNo");

		// nextCount increments a counter held by the application object, so it counts every
		// creation of this screen in the process. Because it pre-increments, the first call
		// already returns 1.
		if (app.nextCount() >= 1) {
			refundContainer.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			returnToIndex(); // app icon in action bar clicked
			break;
		default:
			break;
		}
		// Returns true for every item, so unmatched items are also reported as consumed.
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

	private class RefundTask extends AsyncTask<Void, Void, ApiResponse> {

		@Override
		protected ApiResponse doInBackground(Void... params) {
			// Runs on a background thread. It passes the value 22 unchanged, together with a fresh
			// UUID and the current time.
			Map<String, String> commonParams = PaymentApi.buildCommonParams(
					RechargeFailureActivity.this, app.getTerminalNo(),
					AppConfig.newUuid(), app.getInstallId(),
					22, new Date());
			// The signature covers the terminal number and then the order number.
			String sign = NativeCrypto.joinEncoded(getPackageManager(),
					new String[] { app.getTerminalNo(), rechargeOrderNo });
			return PaymentApi.applyRefund(commonParams, rechargeOrderNo, sign);
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			progressDialog.cancel();
			// A null result gives a generic failure toast. A non-success result shows its return
			// code and memo joined by a colon.
			if (result == null) {
				AppUtils.makeShortToast(RechargeFailureActivity.this,
						"退款申请失败.").show();
				return;
			} else if(!result.isSuccess()){
				AppUtils.makeShortToast(RechargeFailureActivity.this,
						result.getReturnCode()+":"+result.getMemo()).show();
				return;
			}

			// Only a successful result reaches this line. The dialog's OK button goes back to
			// IndexActivity through FailureDialogListener.
			showMessage("退款申请已经成功提交，您的支付金额将在1-2个工作日内退回您的支付账户！");
		}

	}
}
