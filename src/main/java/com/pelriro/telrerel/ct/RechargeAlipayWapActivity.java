/*
 * Submits an Alipay WAP payment request and then shows the payment page in a WebView. onCreate
 * reads the recharge and pay amounts from the intent, shows a progress dialog and starts
 * PayOrderTask. That task posts the signed amounts in the background. On success it stores the
 * returned payOrderNo, and only then calls initWebView, whose URL query needs that number. Page
 * scripts reach the activity through the "jsObj" bridge, either to close it or to return to
 * MoneyLoadActivity with an order number. The back key is consumed and only opens a confirmation
 * dialog.
 */
package com.pelriro.telrerel.ct;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;

import app.security.NativeCrypto;
import app.telrerel.util.ApiResponse;
import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;
import tracking.ActivityTracker;
import app.util.AppConfig;
import com.pelriro.telrerel.ct.communicate.ApiConstants;
import com.pelriro.telrerel.ct.communicate.PaymentApi;

/**
 * 支付宝WAP支付透传
 */
public class RechargeAlipayWapActivity extends Activity {
	private static String TAG = AppUtils.getLogTag(RechargeAlipayWapActivity.class);

	// 充值金额
	private Integer rechargeAmount;
	// 实际支付金额
	private Integer payAmount;
	// 充值订单号
	private String rechargeOrderNo;
	// 支付订单号
	private String payOrderNo;

	/**
	 * Supplies the token and install id used in both signatures and in the page URL.
	 */
	private TelrerelApplication app;
	private ProgressDialog progressDialog;

	private WebView webView;
	LinearLayout loadingLayout;

	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		// Runs only from a successful PayOrderTask, so payOrderNo is already set when the URL is
		// built below.
		webView = (WebView) findViewById(R.id.wv);
		loadingLayout = (LinearLayout) findViewById(R.id.ll_load);

		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true);
		webSettings.setDefaultTextEncodingName("utf-8");

		// Page scripts must call htmlGoBack and htmlGoMoneyLoad under the name "jsObj".
		webView.addJavascriptInterface(new MyJavascriptInterface(), "jsObj");

		webView.setWebViewClient(new AlipayWapViewClient(this));

		// The query string from buildPayUrlParams already begins with "?", so it is appended
		// directly after the path.
		webView.loadUrl(ApiConstants.serverBaseUrl + ApiConstants.alipayWapOrderPath + buildPayUrlParams());
	}

	/**
	 * 构建支付参数
	 */
	private String buildPayUrlParams() {
		StringBuffer buf = new StringBuffer("?");
		buf.append("token=").append(app.getToken());
		buf.append("&payOrderNo=").append(payOrderNo);
		// Signs the token and payOrderNo in the same order as they appear in the query.
		buf.append("&signature=").append(NativeCrypto.joinEncoded(this.getPackageManager(), app.getToken(), payOrderNo));

		return buf.toString();
	}

	/**
	 * 弹出关闭确认对话框
	 */
	private void showCloseConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("关闭支付页面").setMessage("关闭支付页面可能导致支付失败或异常，确认要关闭吗？");

		builder.setPositiveButton("确定", new AlipayWapExitListener(this));
		builder.setNegativeButton("取消", new AlipayWapCancelListener(this));

		builder.create().show();
	}

	/**
	 * 打开充值申请页面
	 */
	private void openMoneyLoad() {
		Intent intent = new Intent(this, MoneyLoadActivity.class);
		// With CLEAR_TOP, an existing MoneyLoadActivity in the task is brought forward and the
		// activities above it are cleared.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra("rechargeOrderNo", this.rechargeOrderNo);
		intent.putExtra("rechargeAmount", this.rechargeAmount);
		intent.putExtra("loadNow", true);

		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);

		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugLog.logDebug(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge_alipay_wap);

		app = (TelrerelApplication) getApplication();
		// Missing extras default to 0. The values are boxed, so toString in PayOrderTask yields
		// "0" in that case.
		rechargeAmount = getIntent().getIntExtra("rechargeAmount", 0);// 充值金额
		payAmount = getIntent().getIntExtra("payAmount", 0);// 实际支付金额

		// The dialog is shown before the task starts, and onPostExecute cancels it in every
		// outcome.
		progressDialog = AppUtils.createProgressDialog(this, "提示", "正在提交支付申请。。。");

		// 发起支付申请
		progressDialog.show();
		new PayOrderTask().execute();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean consumed = false;

		// Only the back key is consumed. Any other key returns false without calling super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// 弹出关闭确认对话框
			showCloseConfirm();
			consumed = true;
		}

		return consumed;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// 页面状态跟踪
		ActivityTracker.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 页面状态跟踪
		ActivityTracker.onResume(this);
	}

	/**
	 * 提交支付申请异步任务
	 */
	private class PayOrderTask extends AsyncTask<Void, Void, ApiResponse> {
		@Override
		protected ApiResponse doInBackground(Void... params) {
			// Builds the common request parameters with a fresh UUID and the current time.
			Map<String, String> finalParams = PaymentApi.buildCommonParams(RechargeAlipayWapActivity.this, app.getToken(), AppConfig.newUuid(), app.getInstallId(), 23, new Date());

			// Signs the token and both amounts as decimal strings. For example, a recharge of 100
			// and a payment of 98 sign "100" and "98".
			String signature = NativeCrypto.joinEncoded(RechargeAlipayWapActivity.this.getPackageManager(), app.getToken(), rechargeAmount.toString(), payAmount.toString());

			return PaymentApi.applyAlipayWap(finalParams, rechargeAmount, payAmount, signature);
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			progressDialog.cancel();

			// A null response is treated as a failure: a toast is shown and the activity closes.
			if (result == null) {
				AppUtils.makeShortToast(RechargeAlipayWapActivity.this, "支付申请异常！").show();

				finish();
			} else if (!result.isSuccess()) {
				// The toast shows the server's return code and memo, joined by a colon.
				AppUtils.makeShortToast(RechargeAlipayWapActivity.this, result.getReturnCode() + ":" + result.getMemo()).show();

				finish();
			} else {
				try {
					// If the content JSON lacks payOrderNo, getString throws JSONException and the
					// catch block below handles it.
					payOrderNo = result.getContent().getString("payOrderNo");
				} catch (JSONException e) {
					DebugLog.logError(TAG, e.getLocalizedMessage(), e);

					AppUtils.makeShortToast(RechargeAlipayWapActivity.this, "支付申请异常！").show();

					finish();

					// Returning here keeps initWebView from running without a payment order
					// number.
					return;
				}

				// 初始化HTML组件
				initWebView();
			}
		}

	}

	/**
	 * WebView与页面交互接口定义
	 */
	private class MyJavascriptInterface {
		/**
		 * 返回上一级
		 */
		@JavascriptInterface
		public void htmlGoBack() {
			finish();
		}

		/**
		 * 返回到充值申请
		 */
		@JavascriptInterface
		public void htmlGoMoneyLoad(String rechargeOrderNo) {
			// The field must be set before openMoneyLoad copies it into the intent extras.
			RechargeAlipayWapActivity.this.rechargeOrderNo = rechargeOrderNo;

			openMoneyLoad();

			finish();
		}
	}

}
