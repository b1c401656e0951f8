/*
 * Binds a phone number to the card's print number and then signs in, as one chain of background
 * requests. The user first requests an SMS code with SendCodeTask, which on success disables the
 * send button and starts a one-second Timer. Pressing bind runs BindTask, whose success starts
 * LoginTask; that stores the token and terminal number and starts FetchUserInfoTask, which opens
 * IndexActivity. A failed bind only shows a toast and keeps the user on this form, while a failed
 * login or user-info request opens OfflineMainActivity. The one progressDialog field is shared by
 * the whole chain: a click creates it, middle steps only change its message, and the step that
 * ends the chain cancels it.
 */
package com.pelriro.telrerel.ct;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.andreabaccega.widget.FormEditText;
import com.pelriro.telrerel.ct.communicate.PaymentApi;
import com.pelriro.telrerel.ct.offline.OfflineMainActivity;
import app.account.UserInfo;
import tracking.ActivityTracker;
import app.util.AppConfig;
import app.security.NativeCrypto;
import app.telrerel.util.ApiResponse;
import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;

import java.util.Date;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class BindActivity extends Activity implements View.OnClickListener{
	/**
	 * Used by the JSON parse warning in handleLogin.
	 */
	private static String logTag = AppUtils.getLogTag(BindActivity.class);
	private FormEditText phoneNoInput;
	private FormEditText phoneCodeInput;//短信密码
	Button sendCodeButton; //发送短信密码的按钮
	private Button bindButton,//激活按钮
				   cancelButton;
	private EditText printNoInput;
	/**
	 * Stays null until a code is sent successfully, which is why onDestroy checks it before
	 * cancelling.
	 */
	Timer countdownTimer;
	/**
	 * Reused across chained tasks, so each task cancels or relabels the dialog the click created;
	 * a new click replaces the reference.
	 */
	private ProgressDialog progressDialog;
	private TelrerelApplication application;
	/**
	 * Filled from card info in onCreate for display only; the requests read the print number from
	 * card info again.
	 */
	private String printNo;
	/**
	 * 激活结束后，尝试登录以获取用户信息
	 */
	private void startLogin() {
		// The print number serves as operator number and the card number as password, and the
		// signature covers the same two values in that order.
		String operatorNo = application.getCardInfo().getPrintNo();
		String operatorPassword = application.getCardInfo().getCardNo();
		progressDialog.setMessage("绑定成功,正在尝试登录...");
		String signature = NativeCrypto.joinEncoded(getPackageManager(),
				new String[] { application.getCardInfo().getPrintNo(), application.getCardInfo().getCardNo() });
		// Passed positionally; requestLogin reads them back as index 0, 1 and 2, so this order
		// must match.
		new LoginTask().execute(operatorNo, operatorPassword, signature);
	}

	private void openOfflineMain() {
		Intent intent = new Intent(this, OfflineMainActivity.class);
		startActivity(intent);
		this.overridePendingTransition(R.anim.activity_open_enter,
				R.anim.activity_close_exit);
		// Finishing removes the bind form, so back does not return to it.
		finish();
	}
	private void openIndexMain(){
		Intent intent=new Intent(this, IndexActivity.class);
		// CLEAR_TOP clears any activities above an existing IndexActivity instance in the task.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		this.overridePendingTransition(R.anim.activity_open_enter,
				R.anim.activity_close_exit);
		finish();
	}
	/**
	 * Reset to 60 each time a code is sent successfully.
	 */
	int countdownSeconds=60;
	/**
	 * Called from onClick only after both fields pass validation; the dialog created here stays
	 * open through the login and user-info steps.
	 */
	public void startBinding() {
		progressDialog = AppUtils.createProgressDialog(this,
				"激活", "正在激活...");
		progressDialog.show();
		new BindTask().execute();
	}
	/**
	 * 激活操作
	 *
	 */
	private class BindTask extends AsyncTask<Void, Void, ApiResponse> {
		protected ApiResponse requestBind(Void... values) {
			// Each request on this screen passes its own fixed number (12 here; 10, 13 and 11 in
			// the others) with fresh UUIDs, the install id and the current time.
			Map<String, String> params = PaymentApi.buildCommonParams(
					BindActivity.this, AppConfig.newUuid(),
					AppConfig.newUuid(), application.getInstallId(),
					12, new Date());
			String phoneNo=phoneNoInput.getText().toString();//手机号
			String phoneCode=phoneCodeInput.getText().toString();//验证码
			String deviceNo=application.getCardInfo().getPrintNo();
			// Signature covers phone number, code and device number in the same order they are
			// sent to bindPhone.
			String signature = NativeCrypto.joinEncoded(getPackageManager(),
					phoneNo,phoneCode,deviceNo);
			return PaymentApi.bindPhone(params, phoneNo, phoneCode, deviceNo, signature);
		}

		@Override
		protected ApiResponse doInBackground(Void... values) {
			return requestBind(values);
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			handleBind(result);
		}

		/**
		 * Runs on the UI thread. A null result and an unsuccessful one both cancel the dialog and
		 * leave the user on the form to retry; success keeps the dialog open and moves on to
		 * login.
		 */
		protected void handleBind(ApiResponse result) {
			if (result == null) {
				progressDialog.cancel();
				AppUtils.makeShortToast(BindActivity.this, "绑定失败").show();
				return;
			} else if (!result.isSuccess()) {
				progressDialog.cancel();
				// Shows the server's return code and memo joined by a colon.
				AppUtils.makeShortToast(BindActivity.this,
						result.getReturnCode() + ":"
								+ result.getMemo()).show();
				return;
			} else {
				startLogin();
			}
		}
	}

	/**
	 * 登录,获取用户信息.
	 *
	 */
	private class LoginTask extends AsyncTask<String, Void, ApiResponse> {
		@Override
		protected ApiResponse doInBackground(String... values) {
			return requestLogin(values);
		}

		protected ApiResponse requestLogin(String... values) {
			Map<String, String> params = PaymentApi.buildCommonParams(
					BindActivity.this, AppConfig.newUuid(),
					AppConfig.newUuid(), application.getInstallId(),
					10, new Date());
			String operatorNo = values[0];
			String operatorPassword = values[1];
			String signature = values[2];
			return PaymentApi.login(params, operatorNo, operatorPassword,
					signature);
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			handleLogin(result);
		}

		/**
		 * 登录成功后保存登录信息并查询用户信息，失败则进入离线主页
		 */
		protected void handleLogin(ApiResponse result) {
			if (result == null) {
				progressDialog.cancel();
				AppUtils.makeShortToast(BindActivity.this, "登录失败").show();
				openOfflineMain();
			} else if (!result.isSuccess()) {
				progressDialog.cancel();
				AppUtils.makeShortToast(BindActivity.this,
						result.getReturnCode() + ":" + result.getMemo()).show();
				openOfflineMain();
			} else {
				// On success the token and logged-in flag are set before the terminal number, so
				// if terminalNo is missing the first two stay set while the user is sent offline.
				JSONObject content=null;
				try {
					content =result.getContent();
					((TelrerelApplication)getApplication()).setToken(content.getString("token"));
					((TelrerelApplication)getApplication()).setLoggedIn(true);
					((TelrerelApplication)getApplication()).setTerminalNo(content.getString("terminalNo"));
				} catch (JSONException e) {
					// A parse failure is treated like a failed login and falls back to the offline
					// main screen.
					DebugLog.logWarn(logTag, "解析返回结果异常:"+e.getLocalizedMessage());
					progressDialog.cancel();
					openOfflineMain();
					return;				}
				// Dialog stays open; FetchUserInfoTask reads the terminal number stored just above
				// from the application.
				progressDialog.setMessage("正在获取用户信息...");
				new FetchUserInfoTask().execute();
			}
		}
	}
	/**
	 * 查询用户信息.
	 *
	 */
	private class FetchUserInfoTask extends AsyncTask<Void, Void, ApiResponse> {
		@Override
		protected ApiResponse doInBackground(Void... values) {
			return requestUserInfo(values);
		}
		protected ApiResponse requestUserInfo(Void... values) {
			// Uses the terminal number where other requests use a fresh UUID, so it depends on
			// LoginTask having stored it.
			Map<String, String> params = PaymentApi.buildCommonParams(
					BindActivity.this, application.getTerminalNo(),
					AppConfig.newUuid(), application.getInstallId(),
					13, new Date());
			String signature = NativeCrypto.joinEncoded(getPackageManager(),
					new String[] { application.getTerminalNo(), application.getCardInfo().getPrintNo() });
			return PaymentApi.queryMemberInfo(params,
					application.getCardInfo().getPrintNo(), signature);
		}
		@Override
		protected void onPostExecute(ApiResponse result) {
			handleUserInfo(result);
		}
		protected void handleUserInfo(ApiResponse result) {
			// Cancelled first because every branch here ends the chain.
			progressDialog.cancel();
			if (result == null) {
				AppUtils.makeShortToast(BindActivity.this, "获取会员信息失败.").show();
				openOfflineMain();
			} else if (!result.isSuccess()) {
				AppUtils.makeShortToast(BindActivity.this,
						result.getReturnCode() + ":" + result.getMemo()).show();
				openOfflineMain();
				return;
			} else {
				JSONObject json=result.getContent();
				UserInfo userInfo=new UserInfo(json);
				application.setUserInfo(userInfo);
				openIndexMain();
				return;
			}
		}
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_sendPhoneCode://发送验证码
			// Only the phone number must be valid before a code is requested.
			if(phoneNoInput.testValidity()){
				progressDialog = AppUtils.createProgressDialog(this, "获取验证码", "正在申请获取验证码");
				progressDialog.show();
				new SendCodeTask().execute();
			}
			break;
		case R.id.btn_bind://提交绑定
			// The && short-circuits, so the code field is checked only when the phone number
			// passes.
			boolean isNext=phoneNoInput.testValidity() && phoneCodeInput.testValidity();
			if(isNext){
				startBinding();
			}
			break;
		case R.id.btn_cancel:
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Stored before the card info is read below; getCardInfo must return a value here or
		// onCreate fails.
		this.application=(TelrerelApplication)getApplication();
		setContentView(R.layout.activity_bind);
		setTitle("用户绑定");
		printNoInput = (EditText) findViewById(R.id.printNo);
		phoneNoInput = (FormEditText) findViewById(R.id.phoneNo);
		phoneCodeInput = (FormEditText) findViewById(R.id.phoneCode);
		sendCodeButton = (Button) findViewById(R.id.btn_sendPhoneCode);
		bindButton = (Button) findViewById(R.id.btn_bind);
		cancelButton = (Button) findViewById(R.id.btn_cancel);
		sendCodeButton.setOnClickListener(this);
		bindButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
		this.printNo=application.getCardInfo().getPrintNo();
		printNoInput.setText(printNo);
	}

	@Override
	protected void onDestroy() {
		// A Timer keeps its own thread running after the activity is gone; cancelling stops
		// further CountdownTask runs.
		if (countdownTimer != null) {
			countdownTimer.cancel();
		}
		super.onDestroy();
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

	/**
	 *发送短信验证码
	 *
	 */
	private class SendCodeTask extends AsyncTask<Void, Void, ApiResponse> {
		@Override
		protected ApiResponse doInBackground(Void... values) {
			return requestSendCode(values);
		}
		protected ApiResponse requestSendCode(Void... values) {
			Map<String, String> params = PaymentApi.buildCommonParams(
					BindActivity.this, AppConfig.newUuid(),
					AppConfig.newUuid(),application.getInstallId(),
					11, new Date());
			String phoneNo=phoneNoInput.getText().toString();
			String signature = NativeCrypto.joinEncoded(getPackageManager(),
					new String[] { phoneNo });
			return PaymentApi.sendPhoneCodeBind(params,phoneNo, signature);
		}
		@Override
		protected void onPostExecute(ApiResponse result) {
			handleSendCode(result);
		}
		protected void handleSendCode(ApiResponse result) {
			progressDialog.cancel();
			if (result == null) {
				AppUtils.makeShortToast(BindActivity.this, "获取验证码失败").show();
				return;
			} else if (!result.isSuccess()) {
				AppUtils.makeShortToast(BindActivity.this,
						result.getReturnCode() + ":" + result.getMemo()).show();
				return;
			} else {
				AppUtils.makeShortToast(BindActivity.this, "验证码已经发送！").show();
				// Disabled so another code cannot be requested while the countdown runs.
				sendCodeButton.setEnabled(false);
				countdownSeconds=60;
				countdownTimer=new Timer();
				// First run after one second, then every second.
				countdownTimer.schedule(new CountdownTask(),1000,1000);
			}
		}
	}
	// 每秒在界面线程上更新验证码按钮的倒计时
	class CountdownTask extends TimerTask{
		final BindActivity bindActivity = BindActivity.this;
		private CountdownTask() {}

		@Override
		public void run() {
			// TimerTask.run executes on the Timer's background thread, so the UI work is posted to
			// the main thread, with this task passed along.
			BindActivity.this.runOnUiThread(new UiRunnable(this));
		}
	}
}
