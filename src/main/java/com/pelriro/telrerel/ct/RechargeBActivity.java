/*
 * Lets the user pick a pay mode for a recharge amount passed in from the previous screen. It shows
 * the service charge, discount and amount to pay for that mode, then starts payment. The CMPAY and
 * WAP modes hand both amounts to a separate activity. BESTPAY_APP and ALIPAY_APP instead run an
 * AsyncTask here that requests an order through PaymentApi and then launches the payer. The order
 * number from that reply is kept in orderSeq, which the confirm and query tasks later sign and
 * send. Once the server returns a rechargeOrderNo, the screen opens MoneyLoadActivity and
 * finishes.
 */
package com.pelriro.telrerel.ct;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.telrerel.util.ApiResponse;
import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;
import app.security.NativeCrypto;
import app.util.AppConfig;
import tracking.ActivityTracker;
import com.pelriro.telrerel.ct.communicate.PaymentApi;
import pay.PayLauncher;

/**
 * Registered on payModeGroup in initViews, so every change of pay mode recomputes the charge,
 * discount and pay amount.
 */
public class RechargeBActivity extends Activity implements RadioGroup.OnCheckedChangeListener {

	private RadioGroup payModeGroup;
	private MenuItem nextMenuItem;
	private TextView rechargeAmountView, serviceChargeView, discountView, payAmountView;
	
	/**
	 * Amounts are in hundredths of the displayed unit; refreshAmounts divides by 100 for display,
	 * so 2000 shows as "20.00元". payAmount is always derived, never set directly except in
	 * refreshAmounts.
	 */
	private Integer rechargeAmount = 0, payAmount = 0, discountAmount = 0, serviceCharge = 0;
	
	private TextView cmpayDescView, cmpayWapDescView, bestpayWapDescView, bestpayAppDescView, alipayWapDescView, alipayAppDescView;
	private TelrerelApplication app;
	/**
	 * Replaced by a new dialog before each request task starts and cancelled first thing in that
	 * task's result handler.
	 */
	ProgressDialog progressDialog; 
	
	static final int MSG_PAY_RESULT = 1; 
	private static final int VALUE_TWO = 2; 
	/**
	 * Set by ApplyRechargeTask (from ORDERSEQ) or ApplyPayOrderTask (from payOrderNo), then read
	 * and signed by ConfirmPaymentTask and QueryRechargeTask, so an apply must succeed before a
	 * confirm or query is meaningful.
	 */
	String orderSeq = null;
	/**
	 * Filled only by a successful confirm or query reply and passed on to MoneyLoadActivity.
	 */
	String rechargeOrderNo = null;
	
	static String TAG = AppUtils.getLogTag(RechargeBActivity.class);
	Handler handler = new RechargeHandler(this);

	/**
	 * Order request for the BESTPAY_APP mode: builds common params with code 24, signs user id
	 * plus both amounts, and on success hands the whole reply content to PayLauncher.
	 */
	private class ApplyRechargeTask extends AsyncTask<Void, Void, ApiResponse> {
	
		protected ApiResponse requestOrder(Void... params) {
			Map<String, String> commonParams = PaymentApi.buildCommonParams(RechargeBActivity.this
				, app.getTerminalNo(), AppConfig.newUuid(), app.getInstallId(), 24, new Date());
			
			// The signed fields must match what is sent: user id, rechargeAmount and payAmount as
			// decimal strings, in that order.
			String signKey = NativeCrypto.joinEncoded(getPackageManager()
					, app.getTerminalNo(), rechargeAmount.toString(), payAmount.toString());
			
			return PaymentApi.applyBestpayApp(commonParams, rechargeAmount, payAmount, signKey);
		}
		
		protected void onOrderResult(ApiResponse result) {
			// Cancelled before any branch so the dialog closes on null, failure and success alike.
			progressDialog.cancel();
			if (result == null) {
				showErrorDialog("支付申请异常！");
			}
			else if (!result.isSuccess()) {
				showErrorDialog("支付申请异常！" + result.getReturnCode() + ":" + result.getMemo());
			}
			else {
				try {
					// Saved before launching the payer because ConfirmPaymentTask, started later
					// from onActivityResult, signs and sends this value.
					orderSeq = result.getContent().getString("ORDERSEQ");
				} catch (JSONException e) {
					DebugLog.logError(TAG, e.getLocalizedMessage(), e);
					showErrorDialog("支付申请异常！");
					return;
				}
				// Every key of the reply content, ORDERSEQ included, is copied as a string into
				// this table and passed unchanged to PayLauncher; a JSONException on any key
				// aborts the launch with the error dialog.
				Hashtable<String, String> param = new Hashtable<String, String>();

				JSONObject content = result.getContent();
				Iterator<?> it = content.keys();

				try {
					while (it.hasNext()) {
						String key = (String) it.next();
						String val = content.getString(key);
						param.put(key, val);
					}
				} catch (JSONException e) {
					DebugLog.logError(TAG, e.getLocalizedMessage(), e);
					showErrorDialog("支付申请异常！");
					return;
				}
				PayLauncher.startPayment(RechargeBActivity.this, param);
			}

		}
		
		@Override
		protected ApiResponse doInBackground(Void... params) {
			return requestOrder(params);
		}
		
		@Override
		protected void onPostExecute(ApiResponse result) {
			onOrderResult(result);
		}
	}

	
	/**
	 * Started from onActivityResult when the payer returns RESULT_OK; confirms the order in
	 * orderSeq with code 25 and, on success, moves to the money-load screen.
	 */
	private class ConfirmPaymentTask extends AsyncTask<Void, Void, ApiResponse> {
		
		protected ApiResponse confirmPayment(Void... params) {
			
			try {
				// Waits two seconds on the background thread before sending; an interrupt only
				// shortens the wait, and the request still goes out.
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			
			Map<String, String> commonParams = PaymentApi.buildCommonParams(RechargeBActivity.this
								, app.getTerminalNo(), AppConfig.newUuid(), app.getInstallId(), 25, new Date());

			// Signature covers only the user id and orderSeq, the same pair passed to
			// confirmBestpayApp.
			String signKey = NativeCrypto.joinEncoded(getPackageManager()
						, app.getTerminalNo(), orderSeq);
					
			return PaymentApi.confirmBestpayApp(commonParams, orderSeq, signKey);
		}
		
		protected void onConfirmResult(ApiResponse result) {
			progressDialog.cancel();
			if (result == null) {
				showErrorDialog("支付确认异常！");
			}
			else if (!result.isSuccess()) {
				// A non-success reply only shows a toast with code and memo; the user stays on
				// this screen and may retry.
				AppUtils.makeShortToast(RechargeBActivity.this, result.getReturnCode() + ":" + result.getMemo()).show();
			}
			else {
				try {
					// A reply without rechargeOrderNo is treated like a failed confirm and never
					// reaches openMoneyLoad.
					rechargeOrderNo = result.getContent().getString("rechargeOrderNo");
				} catch (JSONException e) {
					DebugLog.logError(TAG, e.getLocalizedMessage(), e);
					showErrorDialog("支付确认异常！");
					return;
				}
				
				/////// 跳转到圈存页面
				openMoneyLoad();
			}
			
		}
		
		@Override
		protected ApiResponse doInBackground(Void... params) {
			return confirmPayment(params);
		}
		
		@Override
		protected void onPostExecute(ApiResponse result) {
			onConfirmResult(result);
		}
	}

	/**
	 * Counterpart of ConfirmPaymentTask for orders made by ApplyPayOrderTask: same two-second wait
	 * and same handling, but it uses code 27 and confirmAlipayApp.
	 */
	class QueryRechargeTask extends AsyncTask<Void, Void, ApiResponse> {

		protected ApiResponse queryRecharge(Void... params) {

			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			Map<String, String> commonParams = PaymentApi.buildCommonParams(RechargeBActivity.this
					, app.getTerminalNo(), AppConfig.newUuid(), app.getInstallId(), 27, new Date());

			String signKey = NativeCrypto.joinEncoded(getPackageManager()
					, app.getTerminalNo(), orderSeq);

			return PaymentApi.confirmAlipayApp(commonParams, orderSeq, signKey);
		}

		protected void onQueryResult(ApiResponse result) {
			progressDialog.cancel();
			if (result == null) {
				showErrorDialog("支付确认异常！");
			}
			else if (!result.isSuccess()) {
				AppUtils.makeShortToast(RechargeBActivity.this, result.getReturnCode() + ":" + result.getMemo()).show();
			}
			else {
				try {
					rechargeOrderNo = result.getContent().getString("rechargeOrderNo");
				} catch (JSONException e) {
					DebugLog.logError(TAG, e.getLocalizedMessage(), e);
					showErrorDialog("支付确认异常！");
					return;
				}

				/////// 跳转到圈存页面
				openMoneyLoad();
			}

		}

		@Override
		protected ApiResponse doInBackground(Void... params) {
			return queryRecharge(params);
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			onQueryResult(result);
		}
	}

	/**
	 * Order request for the ALIPAY_APP mode with code 26. Unlike ApplyRechargeTask, it keeps only
	 * payOrderNo (as orderSeq) and orderInfo from the reply.
	 */
	class  ApplyPayOrderTask extends AsyncTask<Void, Void, ApiResponse>{
		final RechargeBActivity rechargeActivity = RechargeBActivity.this;

		private ApplyPayOrderTask() {
		}

		protected ApiResponse requestPayOrder(Void... params) {
			Map<String, String> commonParams = PaymentApi.buildCommonParams(RechargeBActivity.this
					, app.getTerminalNo(), AppConfig.newUuid(), app.getInstallId(), 26, new Date());

			String signKey = NativeCrypto.joinEncoded(getPackageManager()
					, app.getTerminalNo(), rechargeAmount.toString(), payAmount.toString());

			return PaymentApi.applyAlipayApp(commonParams, rechargeAmount, payAmount, signKey);
		}

		protected void onPayOrderResult(ApiResponse result){

			progressDialog.cancel();
			if (result == null) {
				showErrorDialog("支付申请异常！");
			}
			else if (!result.isSuccess()) {
				showErrorDialog("支付申请异常！" + result.getReturnCode() + ":" + result.getMemo());
			}
			else {
				String orderInfo = null;
				try {
					// Both fields are read inside one try, so if either is missing, the payer is
					// never started.
					orderSeq = result.getContent().getString("payOrderNo");
					orderInfo = result.getContent().getString("orderInfo");
				} catch (JSONException e) {
					DebugLog.logError(TAG, e.getLocalizedMessage(), e);
					showErrorDialog("支付申请异常！");
					return;
				}
				DebugLog.logInfo(TAG, "order info :" + orderInfo);
				// 阿里支付
				PayOrderRunnable payOrderRunnable = new PayOrderRunnable(this, orderInfo);
				// The payer runnable runs on its own plain thread rather than in this AsyncTask,
				// and it receives this task and the orderInfo string.
				Thread payThread = new Thread(payOrderRunnable);
				payThread.start();
			}
		}

		@Override
		protected ApiResponse doInBackground(Void... voids) {
			return requestPayOrder(voids);
		}

		@Override
		protected void onPostExecute(ApiResponse response) {
			onPayOrderResult(response);
		}
	}
	
	/**
	 * Modal error dialog with a single confirm button; the button's behaviour lives in
	 * RechargeBResetListener.
	 */
	final void showErrorDialog(String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
			.setTitle("错误信息").setMessage(message);
		builder.setPositiveButton("确定", new RechargeBResetListener(this));
		builder.create().show();
	}

	/**
	 * Needs app to be set, since every mode reads its name, description and enabled flag from
	 * app.getPaymentInfo().
	 */
	private void initViews() {
		// header
		rechargeAmountView = (TextView) findViewById(R.id.recharge_amount);
		serviceChargeView = (TextView) findViewById(R.id.serviceCharge);
		discountView = (TextView) findViewById(R.id.discount);
		payAmountView = (TextView) findViewById(R.id.pay_amount);
		
		// body, 支付方式选择
		payModeGroup = (RadioGroup) findViewById(R.id.rg_paymode);
		payModeGroup.setOnCheckedChangeListener(this);
		
		RadioButton rbCmpay = (RadioButton) findViewById(R.id.paymode_cmpay);
		rbCmpay.setText(app.getPaymentInfo().getChannelName("CMPAY"));
		cmpayDescView = (TextView) findViewById(R.id.paymode_cmpay_desc);
		cmpayDescView.setText(app.getPaymentInfo().describeRates("CMPAY"));
		// A disabled mode is hidden, made unselectable and has its description hidden, so it can
		// never become the checked id.
		if (!app.getPaymentInfo().isEnabled("CMPAY")) {
			rbCmpay.setVisibility(View.GONE);
			rbCmpay.setEnabled(false);
			cmpayDescView.setVisibility(View.GONE);
		}

		// Applied after the config check, so CMPAY is hidden and disabled whatever its enabled
		// flag says; CMPAY_WAP gets the same treatment below.
		rbCmpay.setVisibility(View.GONE);
		rbCmpay.setEnabled(false);
		cmpayDescView.setVisibility(View.GONE);

		RadioButton rbCmpayWap = (RadioButton) findViewById(R.id.paymode_cmpay_wap);
		rbCmpayWap.setText(app.getPaymentInfo().getChannelName("CMPAY_WAP"));
		cmpayWapDescView = (TextView) findViewById(R.id.paymode_cmpay_wap_desc);
		cmpayWapDescView.setText(app.getPaymentInfo().describeRates("CMPAY_WAP"));
		if (!app.getPaymentInfo().isEnabled("CMPAY_WAP")) {
			rbCmpayWap.setVisibility(View.GONE);
			rbCmpayWap.setEnabled(false);
			cmpayWapDescView.setVisibility(View.GONE);
		}

		//关闭移动支付通道
		rbCmpayWap.setVisibility(View.GONE);
		rbCmpayWap.setEnabled(false);
		cmpayWapDescView.setVisibility(View.GONE);

		RadioButton rbBestpayWap = (RadioButton) findViewById(R.id.paymode_bestpay_wap);
		rbBestpayWap.setText(app.getPaymentInfo().getChannelName("BESTPAY_WAP"));
		bestpayWapDescView = (TextView) findViewById(R.id.paymode_bestpay_wap_desc);
		bestpayWapDescView.setText(app.getPaymentInfo().describeRates("BESTPAY_WAP"));
		if (!app.getPaymentInfo().isEnabled("BESTPAY_WAP")) {
			rbBestpayWap.setVisibility(View.GONE);
			rbBestpayWap.setEnabled(false);
			bestpayWapDescView.setVisibility(View.GONE);
		}

		RadioButton rbBestpayApp = (RadioButton) findViewById(R.id.paymode_bestpay_app);
		rbBestpayApp.setText(app.getPaymentInfo().getChannelName("BESTPAY_APP"));
		bestpayAppDescView = (TextView) findViewById(R.id.paymode_bestpay_app_desc);
		bestpayAppDescView.setText(app.getPaymentInfo().describeRates("BESTPAY_APP"));
		if (!app.getPaymentInfo().isEnabled("BESTPAY_APP")) {
			rbBestpayApp.setVisibility(View.GONE);
			rbBestpayApp.setEnabled(false);
			bestpayAppDescView.setVisibility(View.GONE);
		}
		//阿里
		RadioButton rbAlipayWap = (RadioButton) findViewById(R.id.paymode_alipay_wap);
		rbAlipayWap.setText(app.getPaymentInfo().getChannelName("ALIPAY_WAP"));
		alipayWapDescView = (TextView) findViewById(R.id.paymode_alipay_wap_desc);
		alipayWapDescView.setText(app.getPaymentInfo().describeRates("ALIPAY_WAP"));
		if (!app.getPaymentInfo().isEnabled("ALIPAY_WAP")) {
			rbAlipayWap.setVisibility(View.GONE);
			rbAlipayWap.setEnabled(false);
			alipayWapDescView.setVisibility(View.GONE);
		}

		RadioButton rbAlipayApp = (RadioButton) findViewById(R.id.paymode_alipay_app);
		rbAlipayApp.setText(app.getPaymentInfo().getChannelName("ALIPAY_APP"));
		alipayAppDescView = (TextView) findViewById(R.id.paymode_alipay_app_desc);
		alipayAppDescView.setText(app.getPaymentInfo().describeRates("ALIPAY_APP"));
		if (!app.getPaymentInfo().isEnabled("ALIPAY_APP")) {
			rbAlipayApp.setVisibility(View.GONE);
			rbAlipayApp.setEnabled(false);
			alipayAppDescView.setVisibility(View.GONE);
		}

		// Starts with no charge or discount, so until a mode is picked payAmount equals
		// rechargeAmount.
		serviceCharge = 0;
		discountAmount = 0;
		
		refreshAmounts();
	}
	
	/**
	 * CLEAR_TOP returns to an existing RechargeAActivity in the task and drops the activities
	 * above it, instead of stacking a new copy.
	 */
	private void openRechargeA() {
		Intent intent = new Intent(this, RechargeAActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
	}
	
	private void openIndex() {
		Intent intent = new Intent(this, IndexActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
	}

	///////// 移动支付
	private void openCmpay() {
		// The charge and discount stay here; only the recharge and computed pay amounts travel in
		// the intent.
		Intent intent = new Intent(this, RechargeCmpayActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("rechargeAmount", rechargeAmount);
		intent.putExtra("payAmount", payAmount);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
	}

	private void openCmpayWap() {
		Intent intent = new Intent(this, RechargeCmpayWapActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("rechargeAmount", rechargeAmount);
		intent.putExtra("payAmount", payAmount);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
	}

	///////// 翼支付
	private void openBestpayWap() {
		Intent intent = new Intent(this, RechargeBestpayWapActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("rechargeAmount", rechargeAmount);
		intent.putExtra("payAmount", payAmount);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
	}

	/**
	 * Shows the progress dialog before the task starts, so ApplyRechargeTask's result handler
	 * always has a dialog to cancel.
	 */
	private void submitBestpayAppRequest(){
		/*
		 * 启动翼支付客户端支付页面
		 */
		progressDialog = AppUtils.createProgressDialog(RechargeBActivity.this, "提示", "正在提交支付申请。。。");
		progressDialog.show();
		new ApplyRechargeTask().execute();
	}

	//////// 支付宝支付app
	private void submitAlipayAppRequest(){
		/*
		 * 启动支付宝客户端支付页面
		 */
		progressDialog = AppUtils.createProgressDialog(RechargeBActivity.this, "提示", "正在提交支付申请。。。");
		progressDialog.show();
		new ApplyPayOrderTask().execute();
	}

	private void openAlipayWap() {
		Intent intent = new Intent(this, RechargeAlipayWapActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("rechargeAmount", rechargeAmount);
		intent.putExtra("payAmount", payAmount);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
	}

	/**
	 * Passes rechargeAmount, not payAmount, together with the order number and loadNow=true, then
	 * finishes so Back cannot return to a paid order.
	 */
	private void openMoneyLoad() {
		Intent intent = new Intent(this, MoneyLoadActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("rechargeOrderNo", rechargeOrderNo);
		intent.putExtra("rechargeAmount", rechargeAmount);
		intent.putExtra("loadNow", true);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
		finish();
	}
	
	private void refreshAmounts() {
		// Example: rechargeAmount 5000, serviceCharge 200, discountAmount 100 gives payAmount
		// 5100, shown as "51.00元", with the discount shown as "-1.00元".
		payAmount = rechargeAmount + serviceCharge - discountAmount;
		rechargeAmountView.setText(String.format("%1$.2f元", rechargeAmount/100f));
		serviceChargeView.setText(String.format("%1$.2f元", serviceCharge/100f));
		discountView.setText(String.format("-%1$.2f元", discountAmount/100f));
		payAmountView.setText(String.format("%1$.2f元", payAmount/100f));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A null data intent is ignored entirely. Otherwise RESULT_OK starts ConfirmPaymentTask
		// and any other code shows the "result" extra in the error dialog.
		if (data != null) {
			String msg = data.getStringExtra("result");
			if (resultCode == Activity.RESULT_OK) {
				// 支付成功
				progressDialog = AppUtils.createProgressDialog(RechargeBActivity.this, "提示", "支付成功，正在确认圈存订单信息。。。");
				progressDialog.show();
				new ConfirmPaymentTask().execute();
			}
			else {
				// 支付失败
				showErrorDialog("支付失败，" + msg);
				return;
			}
		}
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Needs onCreateOptionsMenu to have run so nextMenuItem is set; once any mode is picked,
		// the next action stays enabled.
		nextMenuItem.setEnabled(true);
		switch (checkedId) {
		case R.id.paymode_cmpay:
			// 移动支付
			serviceCharge = app.getPaymentInfo().calcServiceCharge("CMPAY", rechargeAmount);
			discountAmount = app.getPaymentInfo().calcDiscount("CMPAY", rechargeAmount);
			break;
		case R.id.paymode_cmpay_wap:
			// 移动wap支付
			serviceCharge = app.getPaymentInfo().calcServiceCharge("CMPAY_WAP", rechargeAmount);
			discountAmount = app.getPaymentInfo().calcDiscount("CMPAY_WAP", rechargeAmount);
			break;
		case R.id.paymode_bestpay_wap:
			// 翼支付
			serviceCharge = app.getPaymentInfo().calcServiceCharge("BESTPAY_WAP", rechargeAmount);
			discountAmount = app.getPaymentInfo().calcDiscount("BESTPAY_WAP", rechargeAmount);
			break;
		case R.id.paymode_bestpay_app:
			// APP提交
			serviceCharge = app.getPaymentInfo().calcServiceCharge("BESTPAY_APP", rechargeAmount);
			discountAmount = app.getPaymentInfo().calcDiscount("BESTPAY_APP", rechargeAmount);
			break;
		case R.id.paymode_alipay_wap:
			// 支付宝支付
			serviceCharge = app.getPaymentInfo().calcServiceCharge("ALIPAY_WAP", rechargeAmount);
			discountAmount = app.getPaymentInfo().calcDiscount("ALIPAY_WAP", rechargeAmount);
			break;
		case R.id.paymode_alipay_app:
			// APP提交
			serviceCharge = app.getPaymentInfo().calcServiceCharge("ALIPAY_APP", rechargeAmount);
			discountAmount = app.getPaymentInfo().calcDiscount("ALIPAY_APP", rechargeAmount);
			break;
		}
		// Called after every case, including an unmatched id, so the displayed amounts always
		// reflect the current fields.
		refreshAmounts();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugLog.logInfo(TAG, "onCreate");
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge_b);

		// Show the Up button in the action bar.
		ActionBar actionBar = getActionBar();
		actionBar.setTitle(R.string.title_whtRechargeB);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		app = (TelrerelApplication) this.getApplication();
		
		/////////// 获取上一页面的金额
		rechargeAmount = getIntent().getIntExtra("rechargeAmount", 0);
		
		// Must come after app and rechargeAmount are set, because initViews reads the pay-mode
		// config and refreshAmounts formats rechargeAmount.
		initViews();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.recharge_b, menu);
		// Kept so onCheckedChanged can enable the next action once a mode is chosen.
		nextMenuItem = menu.findItem(R.id.action_recharge_b_next);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		case android.R.id.home:
			openIndex();
			break;
		case R.id.action_recharge_b_prev:
			openRechargeA();
			break;
		case R.id.action_recharge_b_next:
			// Checked in order against each mode's id; with nothing checked, none matches and
			// nothing happens.
			if (payModeGroup.getCheckedRadioButtonId() == R.id.paymode_cmpay) {
				openCmpay();
			} else if (payModeGroup.getCheckedRadioButtonId() == R.id.paymode_cmpay_wap) {
				openCmpayWap();
			} else if (payModeGroup.getCheckedRadioButtonId() == R.id.paymode_bestpay_wap) {
				openBestpayWap();
			} else if(payModeGroup.getCheckedRadioButtonId() == R.id.paymode_alipay_wap) {
				openAlipayWap();
			}
			else if (payModeGroup.getCheckedRadioButtonId() == R.id.paymode_bestpay_app) {
				submitBestpayAppRequest();
			} else if(payModeGroup.getCheckedRadioButtonId() == R.id.paymode_alipay_app) {
				submitAlipayAppRequest();
			}

			break;
		}
		// Returns true for every item, so the menu event is consumed even for ids not handled
		// above.
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Every pause and resume of this screen is reported to ActivityTracker.
		ActivityTracker.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityTracker.onResume(this);
	}
}
