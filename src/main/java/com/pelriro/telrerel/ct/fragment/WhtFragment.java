/*
 * Shows the holder's card balance, print number, phone number and validity date beside an advert
 * page, and drives two server flows. The refresh menu item runs UserInfoTask, which stores member
 * info and starts the card load service; the service answers through cardLoadReceiver into
 * onCardLoadResult, which closes the refresh dialog, redraws the fields and on success starts
 * record sync. The recharge button runs RechargeCheckTask, then either RechargeInfoTask and the
 * recharge screen, or a dialog for an order still waiting to be loaded. The application object and
 * the two progress dialogs are shared across these steps.
 */
package com.pelriro.telrerel.ct.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import app.account.UserInfo;
import app.payment.PayChannels;
import app.security.NativeCrypto;
import app.telrerel.util.ApiResponse;
import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;
import app.util.AppConfig;

import com.pelriro.telrerel.ct.R;
import com.pelriro.telrerel.ct.RechargeAActivity;
import com.pelriro.telrerel.ct.TelrerelApplication;
import com.pelriro.telrerel.ct.communicate.ApiConstants;
import com.pelriro.telrerel.ct.communicate.PaymentApi;
import com.pelriro.telrerel.ct.receiver.CardLoadResultReceiver;
import com.pelriro.telrerel.ct.service.WhtCardLoadService;
import com.pelriro.telrerel.ct.service.WhtSyncRecordsService;
import com.pelriro.telrerel.ct.settings.SettingsActivity;

import java.util.Date;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WhtFragment extends Fragment implements CardLoadResultReceiver.ResultCallback {
	private static final String logTag = AppUtils.getLogTag(WhtFragment.class);

	/**
	 * Set in onCreateView before initViews, which reads card and user info from it; null until the
	 * view is first created.
	 */
	private TelrerelApplication app;
	/**
	 * Created in onCreate with this fragment as its callback and handed to the card load service
	 * so the result reaches onCardLoadResult.
	 */
	public CardLoadResultReceiver cardLoadReceiver;
	private WebView advertView;
	private Button rechargeButton;
	private TextView balanceView;
	private TextView printNoView;
	private TextView phoneNoView;
	private TextView validView;
	/**
	 * Opened by startRecharge and closed by whichever recharge task ends the flow, so it can stay
	 * up across two tasks.
	 */
	private ProgressDialog rechargeLoadingDialog;
	/**
	 * Opened for a manual refresh; on success it stays up until onCardLoadResult, and while it
	 * shows, startRecharge does nothing.
	 */
	private ProgressDialog refreshDialog;

	/**
	 * Binds the fields, starts loading the advert page and fills the card fields from the
	 * application's cached card and user info; refreshBalanceViews repeats the same fill.
	 */
	@SuppressLint("SetJavaScriptEnabled") private void initViews(View root) {
		advertView = (WebView) root.findViewById(R.id.wv_advert);
		balanceView = (TextView) root.findViewById(R.id.tv_balance);
		printNoView = (TextView) root.findViewById(R.id.tv_print_no);
		phoneNoView = (TextView) root.findViewById(R.id.tv_phone_no);
		validView = (TextView) root.findViewById(R.id.tv_valid);
		advertView.setWebViewClient(new WhtWebViewClient(this));
		advertView.loadUrl(ApiConstants.serverBaseUrl + ApiConstants.advertPath);
		WebSettings settings = advertView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		settings.setDefaultTextEncodingName("utf-8");

		// The balance is held in cents: 1234 becomes 12.34 before formatting.
		balanceView.setText(AppConfig.formatYuan(app.getCardInfo().getBalance().intValue() / 100.0f));
		printNoView.setText(app.getCardInfo().getPrintNo());
		phoneNoView.setText(app.getUserInfo().getPhoneNo());
		// The valid date is reparsed from the compact format into the display format; if parsing
		// fails for any reason the raw string is shown.
		try {
			validView.setText(AppConfig.chineseDateFormat.format(AppConfig.compactDateFormat.parse(app.getCardInfo().getValidDate())));
		}
		catch (Exception e) {
			validView.setText(app.getCardInfo().getValidDate());
		}
		rechargeButton = (Button) root.findViewById(R.id.btn_recharge);
		rechargeButton.setOnClickListener(new WhtRechargeClickListener(this));
	}

	private class UserInfoTask extends AsyncTask<Void, Void, ApiResponse> {

		@Override protected ApiResponse doInBackground(Void... params) {
			// interface id 13: member info
			Map commonParams = PaymentApi.buildCommonParams(getActivity(), app.getTerminalNo(),
					AppConfig.newUuid(), app.getInstallId(), 13, new Date());
			// The sign covers the terminal number and the card print number, the same print number
			// sent in the query.
			String sign = NativeCrypto.joinEncoded(getActivity().getPackageManager(),
					new String[]{app.getTerminalNo(), app.getCardInfo().getPrintNo()});
			return PaymentApi.queryMemberInfo(commonParams, app.getCardInfo().getPrintNo(), sign);
		}

		/**
		 * On failure the refresh dialog closes here; on success it is left open for
		 * onCardLoadResult to close once the card is read.
		 */
		@Override protected void onPostExecute(ApiResponse response) {
			if (response == null) {
				refreshDialog.cancel();
				AppUtils.makeShortToast(getActivity(), "获取会员信息失败.").show();
				return;
			}
			if (!response.isSuccess()) {
				refreshDialog.cancel();
				AppUtils.makeShortToast(getActivity(), response.getReturnCode() + ":" + response.getMemo()).show();
				return;
			}
			UserInfo userInfo = new UserInfo(response.getContent());
			app.setUserInfo(userInfo);
			// The card load starts only after fresh member info is stored, and the receiver extra
			// is how the service reports back.
			Intent readCardIntent = new Intent(getActivity(), WhtCardLoadService.class);
			readCardIntent.putExtra("receiverTag", cardLoadReceiver);
			getActivity().startService(readCardIntent);
		}
	}

	private class RechargeInfoTask extends AsyncTask<Void, Void, ApiResponse> {

		@Override protected ApiResponse doInBackground(Void... params) {
			// interface id 16: pay mode
			Map commonParams = PaymentApi.buildCommonParams(getActivity(), app.getTerminalNo(),
					AppConfig.newUuid(), app.getInstallId(), 16, new Date());
			String sign = NativeCrypto.joinEncoded(getActivity().getPackageManager(), new String[]{app.getTerminalNo()});
			return PaymentApi.queryPayMode(commonParams, sign);
		}

		@Override protected void onPostExecute(ApiResponse response) {
			// Closes the loading dialog first, since this task ends the recharge flow on every
			// path.
			rechargeLoadingDialog.cancel();
			if (response == null) {
				AppUtils.makeShortToast(getActivity(), "获取充值信息失败.").show();
				return;
			}
			if (!response.isSuccess()) {
				AppUtils.makeShortToast(getActivity(), response.getReturnCode() + ":" + response.getMemo()).show();
				return;
			}
			JSONObject content = response.getContent();
			try {
				// A missing or malformed items array counts as failure, and the recharge screen
				// opens only after the pay channels are stored.
				PayChannels payChannels = new PayChannels(content.getJSONArray("items"));
				app.setPaymentInfo(payChannels);
			}
			catch (JSONException e) {
				AppUtils.makeShortToast(getActivity(), "获取充值信息失败.").show();
				return;
			}
			openRechargeScreen();
		}
	}

	private class RechargeCheckTask extends AsyncTask<Integer, Void, ApiResponse> {

		/**
		 * params[0] is the pay type; startRecharge passes 2.
		 */
		@Override protected ApiResponse doInBackground(Integer... params) {
			ApiResponse response = null;
			// The online check runs on the background thread, so the warning toast is posted to
			// the UI thread; the null return then also makes onPostExecute close the dialog and
			// show the check-failed toast.
			if (!AppUtils.isOnline(getActivity())) {
				getActivity().runOnUiThread(new Runnable() {
					@Override public void run() {
						AppUtils.makeShortToast(app, R.string.warn_network_exception).show();
					}
				});
				return null;
			}
			// interface id 17: recharge check
			Map commonParams = PaymentApi.buildCommonParams(getActivity(), app.getTerminalNo(),
					AppConfig.newUuid(), app.getInstallId(), 17, new Date());
			Integer payType = params[0];
			String sign = NativeCrypto.joinEncoded(getActivity().getPackageManager(),
					new String[]{app.getTerminalNo(), payType.toString()});
			response = PaymentApi.checkRecharge(commonParams, payType, sign);
			return response;
		}

		@Override protected void onPostExecute(ApiResponse response) {
			if (response == null) {
				rechargeLoadingDialog.cancel();
				AppUtils.makeShortToast(getActivity(), "充值检查失败").show();
				return;
			}
			// On success the loading dialog stays open and RechargeInfoTask closes it when it
			// finishes.
			if (response.isSuccess()) {
				new RechargeInfoTask().execute();
			}
			else if ("91702".equals(response.getReturnCode())) {
				// an earlier recharge order still has to be loaded onto the card
				rechargeLoadingDialog.cancel();
				try {
					JSONObject checkContent = response.getContent();
					String rechargeOrderNo = checkContent.getString("rechargeOrderNo");
					// A missing field sends the flow to the catch, which shows the check-failed
					// toast with the dialog already closed.
					int rechargeAmount = checkContent.getInt("rechargeAmount");
					showRechargeConfirm(rechargeOrderNo, rechargeAmount, response.getMemo());
				}
				catch (JSONException e) {
					AppUtils.makeShortToast(getActivity(), "充值检查失败").show();
				}
			}
			else {
				rechargeLoadingDialog.cancel();
				AppUtils.makeShortToast(getActivity(), response.getReturnCode() + ":" + response.getMemo()).show();
			}
		}
	}

	/**
	 * Asks whether to load the pending order now; confirming hands its order number and amount to
	 * RechargeConfirmListener.
	 */
	private void showRechargeConfirm(String rechargeOrderNo, Integer rechargeAmount, String message) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setPositiveButton(R.string.dialog_ok, new RechargeConfirmListener(this, rechargeOrderNo, rechargeAmount));
		builder.setNegativeButton(R.string.dialog_cancel, new RechargeCancelListener(this));
		builder.setTitle("圈存提醒");
		builder.setMessage(message);
		AlertDialog dialog = builder.create();
		// The dialog can only be left through its two buttons, not by back or an outside tap.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * 充值检查
	 */
	final void startRecharge() {
		// A recharge is not started while a refresh dialog is showing.
		if (refreshDialog == null || !refreshDialog.isShowing()) {
			rechargeLoadingDialog = AppUtils.createProgressDialog(getActivity(), "提示", "正在加载充值信息");
			rechargeLoadingDialog.show();
			new RechargeCheckTask().execute(2);
		}
	}

	private void openRechargeScreen() {
		Intent intent = new Intent(getActivity(), RechargeAActivity.class);
		// CLEAR_TOP reuses an existing instance of the target activity in the task and closes the
		// activities above it.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		getActivity().overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
	}

	public void openSettings() {
		Intent intent = new Intent(getActivity(), SettingsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	@Override public void onCardLoadResult(int resultCode, Bundle resultData) {
		// A result without rtn defaults to 99, so it counts as failure; only 0 means success.
		int rtn = resultData.getInt("rtn", 99);
		DebugLog.logInfo(logTag, "接收到读卡结果,rtn:" + rtn);
		refreshDialog.cancel();
		// The fields are redrawn on both outcomes, from whatever card info the application now
		// holds.
		refreshBalanceViews();
		if (rtn != 0) {
			AppUtils.makeShortToast(getActivity(), "武汉通卡数据加载失败.").show();
		}
		else {
			// Record sync starts only after a successful card read.
			Intent syncIntent = new Intent(getActivity(), WhtSyncRecordsService.class);
			getActivity().startService(syncIntent);
		}
	}

	/**
	 * Same fill as initViews, called after a card read to show the updated values.
	 */
	public void refreshBalanceViews() {
		balanceView.setText(AppConfig.formatYuan(app.getCardInfo().getBalance().intValue() / 100.0f));
		printNoView.setText(app.getCardInfo().getPrintNo());
		phoneNoView.setText(app.getUserInfo().getPhoneNo());
		try {
			validView.setText(AppConfig.chineseDateFormat.format(AppConfig.compactDateFormat.parse(app.getCardInfo().getValidDate())));
		}
		catch (Exception e) {
			validView.setText(app.getCardInfo().getValidDate());
		}
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before any refresh can run, since UserInfoTask passes it to the card load
		// service.
		cardLoadReceiver = new CardLoadResultReceiver(new Handler());
		cardLoadReceiver.setCallback(this);
	}

	@Override public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_section_wht, menu);
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DebugLog.logDebug(logTag, "onCreateView");
		View rootView = inflater.inflate(R.layout.section_wht, container, false);
		// Needed for the fragment's menu items, handled in onOptionsItemSelected, to appear.
		setHasOptionsMenu(true);
		app = (TelrerelApplication) getActivity().getApplication();
		initViews(rootView);
		return rootView;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.action_wht_refresh:
				// A new dialog is created for each refresh and kept in the field so UserInfoTask
				// and onCardLoadResult can close it.
				refreshDialog = AppUtils.createProgressDialog(getActivity(), "刷新用户信息", "正在加载...");
				refreshDialog.show();
				new UserInfoTask().execute();
				break;
			case R.id.action_settings:
				openSettings();
				break;
			default:
				break;
		}
		// Handled items still fall through to the superclass, so its return value is what the
		// caller gets.
		return super.onOptionsItemSelected(item);
	}
}
