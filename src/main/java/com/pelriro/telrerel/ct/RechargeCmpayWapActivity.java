/*
 * Applies for a payment order and then completes the recharge in a web page. onCreate reads both
 * amounts from the intent, shows a progress dialog and starts CmpayWapPaymentTask off the main
 * thread. A reply carrying payOrderNo leads initWebView to load the payment page with a signed
 * query; a null, failed or malformed reply shows a toast and closes the screen. Page scripts use
 * the jsObj bridge to close the screen or to pass back a recharge order number that opens
 * MoneyLoadActivity, and the back key only opens a confirmation dialog.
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
import app.util.AppConfig;
import tracking.ActivityTracker;
import com.pelriro.telrerel.ct.communicate.ApiConstants;
import com.pelriro.telrerel.ct.communicate.PaymentApi;

public class RechargeCmpayWapActivity extends Activity {

	private static String logTag = AppUtils.getLogTag(RechargeCmpayWapActivity.class);
	
	/**
	 * Cast in onCreate; its terminal number goes into the request signature, the page URL and the
	 * URL signature.
	 */
	private TelrerelApplication app;
	// 充值订单号
	private String rechargeOrderNo;
	// 移动支付订单号
	private String payOrderNo;
	/**
	 * Intent values, 0 when absent; sent as Integers and signed as their decimal strings.
	 */
	private Integer rechargeAmount;
	private Integer payAmount;
	private ProgressDialog progressDialog;
	private WebView webView;
	LinearLayout loadingLayout;
	
	/**
	 * Registered as jsObj, so these methods are entered from page script rather than from views.
	 */
	private class MyJavascriptInterface {
		@JavascriptInterface
		public void htmlGoBack() {
			finish();
		}
		
		@JavascriptInterface
		public void htmlGoMoneyLoad(String rechargeOrderNo) {
			// Stored first because openMoneyLoad copies this field into the MoneyLoadActivity
			// intent.
			RechargeCmpayWapActivity.this.rechargeOrderNo = rechargeOrderNo;
			openMoneyLoad();
			finish();
		}
	}
	
	private class CmpayWapPaymentTask extends AsyncTask<Void, Void, ApiResponse> {

		@Override
		protected ApiResponse doInBackground(Void... params) {
			return requestPayment(params);
		}
		
		protected ApiResponse requestPayment(Void... params) {
			// Each call makes a fresh UUID and timestamp for the common parameters; the signature
			// covers terminal number, recharge amount and pay amount as strings.
			Map<String, String> commonParamMap = PaymentApi.buildCommonParams(RechargeCmpayWapActivity.this, app.getTerminalNo(), AppConfig.newUuid(), 
					app.getInstallId(), 20, new Date());
			String signature = NativeCrypto.joinEncoded(getPackageManager(), 
					app.getTerminalNo(), rechargeAmount.toString(), payAmount.toString());
			return PaymentApi.applyCmpayWap(commonParamMap, rechargeAmount, payAmount, signature);
		}
		
		@Override
		protected void onPostExecute(ApiResponse result) {
			handleResult(result);
		}
		
		protected void handleResult(ApiResponse result) {
			// Cancelled before any branch, so every outcome, including the early finishes below,
			// leaves no dialog showing.
			progressDialog.cancel();
			if (result == null) {
				AppUtils.makeShortToast(RechargeCmpayWapActivity.this, "支付申请异常！").show();
				finish();
			} else if (!result.isSuccess()) {
				AppUtils.makeShortToast(RechargeCmpayWapActivity.this, result.getReturnCode() + ":" + result.getMemo()).show();
				finish();
			} else {
				try {
					// A reply without payOrderNo throws JSONException; the return skips
					// initWebView, so no page loads without an order number.
					RechargeCmpayWapActivity.this.payOrderNo = result.getContent().getString("payOrderNo");
				} catch (JSONException e) {
					DebugLog.logError(logTag, e.getLocalizedMessage(), e);
					AppUtils.makeShortToast(RechargeCmpayWapActivity.this, "支付申请异常！").show();
					finish();
					return;
				}
				// 支付申请成功后显示网页支付界面
				initWebView();
			}
		}
		
	}
	
	/**
	 * 初始化web视图
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void initWebView() {
		// Reached only after payOrderNo is set, because the URL built below carries it.
		webView = (WebView) findViewById(R.id.wv);
		loadingLayout = (LinearLayout) findViewById(R.id.ll_load);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setBuiltInZoomControls(true); //显示放大缩小 controler
		webSettings.setDefaultTextEncodingName("utf-8");//设置编码格式
		// Page scripts call the bridge by the name jsObj.
		webView.addJavascriptInterface(new MyJavascriptInterface(), "jsObj");
		webView.setWebViewClient(new CmpayWapViewClient(RechargeCmpayWapActivity.this));
		
		// 加载网页
		webView.loadUrl(ApiConstants.serverBaseUrl + ApiConstants.cmpayWapOrderPath + buildQueryString());
	}
	
	private String buildQueryString() {
		// Example result: ?token=T&payOrderNo=P&signature=S, with S the joinEncoded value of T
		// then P.
		StringBuffer buffer = new StringBuffer("?");
		buffer.append("token=").append(app.getTerminalNo()).append("&payOrderNo=").append(payOrderNo);
		buffer.append("&signature=").append(NativeCrypto.joinEncoded(getPackageManager(), app.getTerminalNo(), payOrderNo));
		return buffer.toString();
	}
	
	/**
	 * 关闭确认
	 */
	private void showCloseConfirm() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle("关闭支付页面").setMessage("关闭支付页面可能导致支付失败或异常，确认要关闭吗？");
		builder.setPositiveButton("确定", new CmpayFinishClickListener(this));
		builder.setNegativeButton("取消", new CmpayDialogClickListener(this));//设置dialog的消失事件
		builder.create().show();
	}

	/**
	 * 打开充值页面
	 */
	private void openMoneyLoad() {
		Intent intent = new Intent(this, MoneyLoadActivity.class);
		// CLEAR_TOP brings an existing MoneyLoadActivity forward and closes what sits above it;
		// the extras pass the order number, the amount and loadNow as true.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("rechargeOrderNo", rechargeOrderNo);
		intent.putExtra("rechargeAmount", rechargeAmount);
		intent.putExtra("loadNow", true);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugLog.logDebug(logTag, "onCreate");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recharge_cmpay_wap);
		
		app = (TelrerelApplication)getApplication();
		
		rechargeAmount = getIntent().getIntExtra("rechargeAmount", 0);
		payAmount = getIntent().getIntExtra("payAmount", 0);
		
		// 提交支付请求
		progressDialog = AppUtils.createProgressDialog(this, "提示", "正在提交支付申请。。。");
		progressDialog.show();
		// Started last, after app and both amounts are assigned, because the worker reads them.
		CmpayWapPaymentTask paymentTask = new CmpayWapPaymentTask();
		paymentTask.execute();
	}
	
	/**
	 * 检查按钮
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		switch (keyCode) {
		// Back returns true after opening the dialog, so the key press itself does not close the
		// activity; other keys return false and skip super.
		case KeyEvent.KEYCODE_BACK:
			showCloseConfirm();
			ret = true;
			break;
		}
		return ret;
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
