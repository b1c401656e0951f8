/*
 * Runs one top-up of the card through a secure-element logical channel. It reads the card, starts
 * the load on the card, sends a recharge request to the server, and writes the server's MAC2 back
 * to the card. It then re-reads the card and sends a confirmation request that reports the
 * outcome. The whole sequence runs in CardLoadTask.doInBackground, off the UI thread. Its integer
 * result is turned into a success screen, a failure screen or a toast in onPostExecute. The fields
 * channel, cardBefore, cardAfter, cardWriter, loadResponse and balanceUpdated are shared by the
 * task and the two request builders, so each builder must run only after the steps that fill the
 * fields it reads.
 */
package com.pelriro.telrerel.ct;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import app.card.CardInfo;
import app.card.SimCardChannel;
import app.card.TopUpSession;
import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;
import app.payment.ConsumeRequest;
import app.payment.RechargeRequest;
import app.payment.RechargeResponse;
import app.payment.TradeSeqResponse;
import tracking.ActivityTracker;
import app.util.AppConfig;

import com.pelriro.telrerel.ct.communicate.PaymentApi;
import com.pelriro.telrerel.ct.service.WhtSyncRecordsService;

import java.io.IOException;
import java.util.Date;
import java.util.Map;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.SEService;

/**
 * 武汉通充值 - 圈存界面
 * 
 */
public class MoneyLoadActivity extends Activity implements View.OnClickListener, SEService.CallBack {

	private static String logTag = AppUtils.getLogTag(MoneyLoadActivity.class);

	/**
	 * Pause in milliseconds at the start of every load task, before the card is touched.
	 */
	private static final int DELAY_MS = 1000;

	private TelrerelApplication app;
	private TextView printNoText;
	private TextView amountText;
	private Button loadButton;
	/**
	 * Amount in hundredths of the displayed unit: loadFromIntent shows rechargeAmount / 100 yuan,
	 * so 5000 is shown as 50.
	 */
	private Integer rechargeAmount;
	private String rechargeOrderNo;
	private ProgressDialog progressDialog;
	private TopUpSession cardWriter;
	private Channel channel;
	private RechargeRequest loadRequest;
	private RechargeResponse loadResponse;
	private ConsumeRequest confirmRequest;
	private TradeSeqResponse confirmResponse;
	private SEService seService;
	private CardInfo cardBefore;
	private CardInfo cardAfter;
	/**
	 * Set only by the background task, once the load is judged to have reached the card;
	 * buildConfirmRequest and onPostExecute read it.
	 */
	private boolean balanceUpdated = false;

	@Override
	public void serviceConnected(SEService service) {
		DebugLog.logInfo(logTag, "serviceConnected");
	}

	/**
	 * Result codes: 0 confirmed; 1 failure up to and including the server recharge request; 2 no
	 * confirmation response; 3 card unread or not a Ct-section card; 4 print number differs from
	 * the one stored in the app.
	 */
	private class CardLoadTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			
			try {
				Thread.sleep(DELAY_MS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			Integer ret = 0;
			if (seService == null) {
				DebugLog.logWarn(logTag, "卡片SEService连接失败.");
				return 1;
			}
			channel = SimCardChannel.openLogicalChannelFor(seService);
			cardBefore = SimCardChannel.readCardInfo(channel);
			// The card must be readable, be in the Ct section, and have the same print number as
			// app.getCardInfo(), or no load is started.
			if (cardBefore == null || !cardBefore.isValid()) {
				DebugLog.logWarn(logTag, "卡未正确识别");
				return 3;
			} else if (!cardBefore.getPrintNo().equals(
					app.getCardInfo().getPrintNo())) {
				DebugLog.logWarn(logTag, "卡片信息不一致");
				return 4;
			}
			cardWriter = new TopUpSession(channel);

			try {
				// loadMoney starts the card-side load; buildLoadRequest reads its outputs (random
				// number, MAC1, key version, online sequence number, algorithm id), so it must run
				// first.
				cardWriter.loadMoney(rechargeAmount, app.getToken());
			} catch (IOException e) {
				DebugLog.logWarn(logTag, "卡片充值初始化失败.");
				return 1;
			}

			// Initialize loadRequest instance
			try {
				loadRequest = buildLoadRequest();
			} catch (Exception e) {
				DebugLog.logError(logTag, "充值信息初始化失败.", e);
				return 1;
			}

			// Call http.
			Map<String, String> commonParams = PaymentApi
					.buildCommonParams(MoneyLoadActivity.this,
							app.getTerminalNo(), AppConfig.newUuid(),
							app.getInstallId(),
							loadRequest.getType(), new Date());

			// A null response means the HTTP call failed; a non-success response also gives code
			// 1, and onPostExecute then shows its result code and message.
			loadResponse = PaymentApi.requestRecharge(loadRequest,
					MoneyLoadActivity.this, commonParams);
			if (loadResponse == null) {
				DebugLog.logWarn(logTag, "充值申请http失败");
				return 1;
			} else if (!loadResponse.isSuccess()) {
				DebugLog.logInfo(logTag, "充值申请响应为失败状态.");
				return 1;
			}
			try {
				// Writes the server's trade time and MAC2 to the card. An exception is only
				// logged, so the flow still goes on to re-read the card and confirm.
				cardWriter.writeCard(loadResponse.getSystemTime(),
						loadResponse.getMac2());
			} catch (Exception e) {
				DebugLog.logError(logTag, "卡片充值写卡异常.", e);
			}

			channel.close();
			// The channel is reopened before the card is read again after the write.
			channel = SimCardChannel.openLogicalChannelFor(seService);

			cardAfter = SimCardChannel.readCardInfo(channel);
			// Only a recognised Ct-section card replaces the card info held by the app.
			if (cardAfter != null && cardAfter.isValid()) {
				app.setCardInfo(cardAfter);
			}

			// The load took effect if the write returned a TAC or the new balance matches
			if (cardWriter.getTac() != null) {
				balanceUpdated = true;
			} else if (cardAfter != null
					&& cardAfter.isValid()
					&& cardAfter.getBalance().intValue() == cardBefore.getBalance().intValue()
							+ rechargeAmount.intValue()) {
				balanceUpdated = true;
			}

			// The confirmation is sent whether or not the load took effect; its load status field
			// carries the outcome.
			confirmRequest = buildConfirmRequest(loadResponse);
			commonParams = PaymentApi.buildCommonParams(
					MoneyLoadActivity.this, app.getTerminalNo(),
					AppConfig.newUuid(), app.getInstallId(),
					confirmRequest.getType(), new Date());

			confirmResponse = PaymentApi.requestConsume(
					confirmRequest, MoneyLoadActivity.this,
					commonParams);
			// A null confirmation gives code 2, for which onPostExecute still shows success if the
			// balance was updated.
			if (confirmResponse == null) {
				DebugLog.logWarn(logTag, "充值确认http失败");
				ret = 2;
			} else {
				channel.close();
				ret = 0;
			}

			return ret;
		}

		@Override
		protected void onPostExecute(Integer code) {
			// Closes any channel still open, for example after an early return.
			if (channel != null && !channel.isClosed()) {
				channel.close();
			}
			progressDialog.cancel();
			// SUCCESS
			if (code.intValue() == 0) {
				// Code 0 without a balance update means the server steps passed but the card
				// showed no load.
				if (balanceUpdated) {
					startService(new Intent(MoneyLoadActivity.this,
							WhtSyncRecordsService.class));
					goToRechargeSuccess(cardBefore.getBalance(), rechargeAmount);
				} else {
					goToRechargeFailure("您可以尝试清理当前系统缓存后重试！");
				}
			} else if (code.intValue() == 1) {
				if (loadResponse != null) {
					goToRechargeFailure(loadResponse.getReturnCode() + " : "
							+ loadResponse.getErrorDes());
				} else {
					goToRechargeFailure("您可以尝试清理当前系统缓存后重试！");
				}
			} else if (code.intValue() == 2) {
				if (balanceUpdated) {
					startService(new Intent(MoneyLoadActivity.this,
							WhtSyncRecordsService.class));
					goToRechargeSuccess(cardBefore.getBalance(), rechargeAmount);
				} else {
					goToRechargeFailure("充值失败：未知错误，请联系客服！");
				}
			} else if (code.intValue() == 3) {
				// Codes 3 and 4 only show a toast and leave this screen open.
				AppUtils.makeShortToast(MoneyLoadActivity.this, "卡片未正确识别，请重试！")
						.show();
			} else if (code.intValue() == 4) {
				AppUtils.makeShortToast(MoneyLoadActivity.this, "卡片信息不一致，请重试！")
						.show();
			}

		}
	}

	/**
	 * Fills the confirmation from the server response, the card reads and cardWriter. The balance
	 * after is the re-read balance when the load took effect. If the card was not re-read, it is
	 * computed, for example 2000 + 5000 gives "7000". If the load did not take effect, the balance
	 * before is sent.
	 */
	private ConsumeRequest buildConfirmRequest(RechargeResponse response) {
		ConsumeRequest confirm = new ConsumeRequest(app.getTerminalNo(),
				AppConfig.newUuid(), new Date());

		if (balanceUpdated) {
			confirm.setBalance(cardAfter == null ? ""
					+ (cardBefore.getBalance().intValue() + rechargeAmount.intValue())
					: cardAfter.getBalance().toString());
		} else {
			confirm.setBalance(cardBefore.getBalance().toString());
		}
		confirm.setRechargeOrderNo(rechargeOrderNo);
		confirm.setAmount(rechargeAmount.toString());
		confirm.setReserved(null);
		confirm.setTerminalNo(response.getTerminalNo());
		confirm.setMainCode("0000");
		confirm.setSubCode("0000");
		confirm.setOfflineCount("" + cardWriter.getOfflineCount());
		// Sends the card's online sequence number plus one, for example 41 becomes "42";
		// buildLoadRequest sends it unchanged.
		confirm.setOnlineCount("" + (cardWriter.getOnlineCount() + 1));
		// "0" when the load took effect, "1" when it did not.
		confirm.setResult(balanceUpdated ? "0" : "1");
		try {
			// Card type and subtype come from cardAfter when present, else cardBefore; any
			// exception falls back to the fixed codes below.
			confirm.setMainType(cardAfter == null ? cardBefore.getCardType()
					: cardAfter.getCardType());
			confirm.setSubType(cardAfter == null ? cardBefore.getCardStatus()
					: cardAfter.getCardStatus());
		} catch (Exception e) {
			confirm.setMainType("11");
			confirm.setSubType("03");
		}
		confirm.setSystemTime(response.getSystemTime());
		confirm.setSystemTradeSeq(response.getSystemTradeSeq());
		confirm.setTerminalTradeSeq(response.getTerminalTradeSeq());
		confirm.setCardNo(response.getCardNo());
		confirm.setTradeType("14");
		// Sends an empty string when the write produced no TAC.
		confirm.setTac(cardWriter.getTac() == null ? "" : cardWriter
				.getTac());
		return confirm;
	}

	/**
	 * tabIndex is passed one-based and sent zero-based, so 2 becomes 1; activities above
	 * IndexActivity are cleared and this one finishes.
	 */
	void returnToIndex(int tabIndex) {
		Intent intent = new Intent(this, IndexActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("tabIndex", tabIndex - 1);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			confirmExit();
			return true;
		}
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		DebugLog.logInfo(logTag, "onCreate");
		super.onCreate(savedInstanceState);
		app = (TelrerelApplication) getApplication();
		setContentView(R.layout.activity_money_load);
		getActionBar().setTitle(R.string.title_whtMoneyLoad);
		printNoText = (TextView) findViewById(R.id.tv_print_no);
		amountText = (TextView) findViewById(R.id.tv_amount);
		loadButton = (Button) findViewById(R.id.btn_load);
		loadButton.setOnClickListener(this);
		// Views must be bound before loadFromIntent fills them.
		loadFromIntent(getIntent());
		
		try {
			DebugLog.logInfo(logTag, "creating SEService object");
			// A failure is only logged, which leaves seService null, so any later task returns 1.
			seService = new SEService(this, this);
		} catch (Exception ex) {
			DebugLog.logError(logTag, "Exception: " + ex.getMessage());
		}
		
		// With the loadNow extra the task starts at once; otherwise the load button is shown.
		if (getIntent().getBooleanExtra("loadNow", false)) {
			startLoad();
		} else {
			loadButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void onDestroy() {
		// The service is shut down only if it reports being connected.
		if (seService != null && seService.isConnected() ) {
			seService.shutdown();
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
	 * Combines card data from cardBefore with load data from cardWriter. A missing last token
	 * falls back to the app's token, and a missing last trade time falls back to the current time
	 * formatted by AppConfig.
	 */
	private RechargeRequest buildLoadRequest() {
		RechargeRequest recharge = new RechargeRequest(app.getTerminalNo(),
				AppConfig.newUuid(), new Date());
		recharge.setRechargeOrderNo(rechargeOrderNo);
		recharge.setAmount(rechargeAmount.toString());
		recharge.setCardRandom(cardWriter.getCardRandom());
		recharge.setCardNo(cardBefore.getCardNo());
		recharge.setMac1(cardWriter.getMac1());
		recharge.setBalance(cardBefore.getBalance().toString());
		recharge.setFlag(cardWriter.getCardStatus());
		recharge.setMainCode("0000");
		recharge.setSubCode("0000");
		recharge.setMainType(cardBefore.getCardType());
		recharge.setSubType(cardBefore.getCardStatus());
		recharge.setOfflineCount(cardWriter.getOfflineCount() + "");
		recharge.setOnlineCount(cardWriter.getOnlineCount() + "");
		recharge.setPreTerminalNo(cardBefore.getFirstTerminalId() == null ? app.getToken()
				: cardBefore.getFirstTerminalId());
		recharge.setPreTradeTime(cardBefore.getFirstTransactionTime() == null ? AppConfig.dateTimeFormat
				.format(new Date()) : cardBefore.getFirstTransactionTime());
		recharge.setTerminalNo(app.getToken());
		recharge.setTradeType("14");
		return recharge;
	}

	/**
	 * Passes the balance before the load and the amount, then finishes this activity.
	 */
	private void goToRechargeSuccess(Integer preBalance, Integer rechargeAmount) {
		Intent intent = new Intent(MoneyLoadActivity.this, RechargeSuccessActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("preBalance", preBalance);
		intent.putExtra("rechargeAmount", rechargeAmount);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
		finish();
	}

	private void goToRechargeFailure(String errorMsg) {
		Intent intent = new Intent(MoneyLoadActivity.this, RechargeFailureActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// The failure screen receives the order number and the message.
		intent.putExtra("rechargeOrderNo", rechargeOrderNo);
		intent.putExtra("errorMsg", errorMsg);
		startActivity(intent);
		overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
	}

	private void loadFromIntent(Intent intent) {
		// A missing amount defaults to 0.
		rechargeAmount = intent.getIntExtra("rechargeAmount", 0);
		rechargeOrderNo = intent.getStringExtra("rechargeOrderNo");
		printNoText.setText(app.getCardInfo().getPrintNo());
		amountText.setText(AppConfig.formatYuan(rechargeAmount / 100f) + " 元");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_load:
			startLoad();
			break;
		}
	}

	private void startLoad() {
		// A new task starts only when no progress dialog is showing, so taps during a load do not
		// start a second one.
		if ((this.progressDialog == null) || !this.progressDialog.isShowing()) {
			this.progressDialog = AppUtils.createProgressDialog(MoneyLoadActivity.this,
					"武汉通圈存中", "正在圈存写卡中。。。");
			this.progressDialog.show();
			new CardLoadTask().execute();
		}
	}

	/**
	 * 确认退出的对话框
	 */
	private void confirmExit() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle("圈存提示")
				.setMessage("你还没有完成圈存，确定要返回主界面吗？");
		// Both dialog listeners receive this activity.
		builder.setPositiveButton("确定", new MoneyLoadExitListener(this));
		builder.setNegativeButton("取消", new MoneyLoadCancelListener(this));
		builder.create().show();
	}
}
