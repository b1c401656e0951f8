/*
 * Takes the app from launch to the logged-in home screen, starting from the card applet on the
 * SIM. onCreate creates the SEService and starts ReadCardTask, which opens a session and logical
 * channel, reads CardInfo and stores it in the application object. On success CheckStatusTask
 * checks the network and for updates, and handleLoginStatus then offers activation, starts login,
 * runs the updater or opens offline mode. Activation interleaves three server requests with two
 * card writes, and login chains into MemberInfoTask before IndexActivity opens. The logicalChannel
 * field is shared by the background tasks and is closed and nulled in their main-thread completion
 * methods, so only one task should hold it at a time.
 */
package com.pelriro.telrerel.ct;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.TextView;

import app.payment.CardApplyRequest;
import app.payment.CardAuthRequest;
import app.payment.CardInfoResponse;
import app.payment.CardIssueRequest;
import app.payment.CardWriteRequest;
import app.payment.ApduResponse;
import app.payment.ApduScriptRequest;
import app.payment.SettleMacResponse;
import app.payment.TradeMacResponse;
import app.payment.SystemTradeSeqResponse;
import app.account.UserInfo;
import app.card.ApduConstants;
import app.card.CardInfo;
import app.card.CardInfoWriter;
import app.card.CardReader;
import app.card.SimCardChannel;
import app.security.NativeCrypto;
import app.telrerel.util.ApiResponse;
import app.telrerel.util.AppUpdater;
import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;
import app.telrerel.util.Installation;
import app.telrerel.util.StateCallback;
import tracking.ActivityTracker;
import app.util.AppConfig;

import com.pelriro.telrerel.ct.communicate.PaymentApi;
import com.pelriro.telrerel.ct.ndk.CommonJni;
import com.pelriro.telrerel.ct.offline.OfflineMainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.json.JSONException;
import org.json.JSONObject;
import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.SEService;
import org.simalliance.openmobileapi.Session;

/**
 * Implements StateCallback, whose onStateChanged re-enters handleLoginStatus, and
 * SEService.CallBack, whose serviceConnected only logs, so ReadCardTask waits a fixed delay rather
 * than for the connection callback.
 */
public class StartActivity extends Activity implements StateCallback,
		SEService.CallBack {

	private static String TAG = AppUtils.getLogTag(StartActivity.class);

	/**
	 * Pause in ReadCardTask before seService is used, giving the service created just before in
	 * onCreate time to connect.
	 */
	private static final int DELAY_MILLIS = 1000;
	

	
	/**
	 * Set first in onCreate; later code reads the shared CardInfo, install id, terminal number and
	 * token from here.
	 */
	private TelrerelApplication app;
	

	
	/**
	 * Null when its constructor threw in onCreate; the tasks then fail with their session-failure
	 * code.
	 */
	private SEService seService;

	/**
	 * Each card task assigns this before talking to the card, and that task's completion method
	 * closes it and sets it back to null.
	 */
	private Channel logicalChannel;

	// 卡片信息
	private CardInfo cardInfo;

	/**
	 * hasUpdate is called off the main thread in CheckStatusTask, while checkUpdate is called on
	 * the main thread in handleLoginStatus.
	 */
	private AppUpdater appUpdater = new AppUpdater(this);

	/**
	 * Assigned in onCreate after setContentView; startLogin and onLoginResult write progress
	 * messages to it.
	 */
	TextView progressText;

	/**
	 * Reads the card at startup and returns a code for onPostExecute: 0 card unreadable or
	 * invalid, 1 valid card stored in app, 2 no matching applet (NoSuchElementException), 4 any
	 * other channel failure.
	 */
	class ReadCardTask extends AsyncTask<Void, Void, Integer> {

		protected Integer doInBackground(Void... params) {
			try {
				// An interrupt is only printed and the read continues without the full delay.
				Thread.sleep(DELAY_MILLIS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// SEService初始化失败
			if (seService == null) {
				DebugLog.logWarn(TAG, "卡片SEService连接失败.");
				return 0;
			}

			Session cardSession = null;
			try {
				cardSession = SimCardChannel.openSession(seService);
			} catch (Exception e) {
				DebugLog.logError(TAG, "open session失败.", e);
				return 0;
			}

			if (cardSession == null) {
				DebugLog.logWarn(TAG, "open session失败.");
				return 0;
			}

			// 关闭之前的逻辑通道
			if (logicalChannel != null) {
				// Closes a channel left from an earlier run before a new one replaces the field.
				logicalChannel.close();
			}

			try {
				// Logs the AID in hex before the channel is opened with it.
				DebugLog.logInfo(TAG, "open logical channel aid : "+AppConfig.bytesToHex(ApduConstants.EMPTY_ARRAY));
				logicalChannel = cardSession
						.openLogicalChannel(ApduConstants.EMPTY_ARRAY);
			} catch (NoSuchElementException e) {
				DebugLog.logError(TAG, "Create logical channel within the session failure : "+e.getMessage(),e);				
				return 2;
			}catch(Exception e){
				DebugLog.logError(TAG, "Create logical channel within the session failure : "+e.getMessage(),e);				
				return 4;
			}

			if (logicalChannel == null) {
				DebugLog.logWarn(TAG, "channel is null.");
				return 4;
			}

			CardReader reader = new CardReader(logicalChannel);

			try {
				// An IOException and a null result both end as code 0, so the user sees the same
				// unreadable-card dialog.
				cardInfo = reader.readCardInfo();
			} catch (IOException e) {
				DebugLog.logWarn(TAG, "卡片信息读取失败.");
				return 0;
			}

			if (cardInfo == null) {
				DebugLog.logWarn(TAG, "卡片信息读取失败.");
				return 0;
			}

			// Only a valid card is published to app; handleLoginStatus, the request builders and
			// startLogin all read app.getCardInfo() and depend on this step.
			if (cardInfo.isValid()) {
				app.setCardInfo(cardInfo);

				return 1;
			} else {
				DebugLog.logWarn(TAG, "卡片信息读取失败.");
				return 0;
			}
		}
		

		protected void onPostExecute(Integer result) {

			

			// Runs on the main thread before any dialog or follow-up task, so CheckStatusTask and
			// later tasks start with a null channel.
			if (logicalChannel != null) {
				logicalChannel.close();
				logicalChannel = null;
			}

			switch (result) {
			case 0:// 卡片无法识别
				showErrorDialog("卡片无法识别!");
				break;
			case 1:// 卡片识别成功
				// Code 1 is the only path that continues startup; every other handled code shows a
				// non-cancelable error dialog.
				new CheckStatusTask().execute();
				break;
			case 2:// 未开卡
				showErrorDialog("未开卡!");
				break;
			case 3:// 开卡失败
				showErrorDialog("开卡失败!");				
				break;
			case 4://从SIM卡中没有找到可识别的武汉通
				showErrorDialog("在SIM卡中没有找到可识别的武汉通应用,请确认您的SIM卡为NFC-SWP武汉通卡片,详情请咨询运营商。");
				break;
			default:
				break;
			}
			

		}
		
	}

	@Override
	public void onStateChanged(int state) {
		// The state value is ignored; any notification is treated as code 0, the card-usable
		// branch.
		handleLoginStatus(0);
	}

	/**
	 * Returns 1 when offline, else 2 when an update exists, else 0; checking the network first
	 * means an offline device goes to offline mode even if an update exists.
	 */
	class CheckStatusTask extends AsyncTask<Void, Void, Integer> {

		protected Integer doInBackground(Void... params) {

			// 网络未连接
			if (!AppUtils.isOnline(StartActivity.this)) {

				return 1;
			}

			// 有新版本需要升级
			if (appUpdater.hasUpdate()) {
				return 2;
			}

			return 0;
		}

		protected void onPostExecute(Integer result) {

			handleLoginStatus(result);
		}
	}

	/**
	 * 处理checkState的返回状态.<br>
	 * 0 : 卡片可用,自动登录<br>
	 * 1 : 网络无连接<br>
	 * 2 : 有新版本需要升级<br>
	 * 3 : 未找到应用
	 * 
	 * @param errorCode
	 */
	private void handleLoginStatus(int errorCode) {

		// Code 0 needs app.getCardInfo() to be set, which ReadCardTask does before chaining here.
		switch (errorCode) {

		case 0:// 卡片可用
			//判断卡片应用是否需要激活
			if(app.getCardInfo().getLastTradeType().equals("00")){
				showActivateDialog();
			}else{
				//自动登录
				startLogin();
			}			
			break;
		case 1:// 网络未连接
			// Offline mode is opened first, then the toast explains why.
			openOfflineMain();

			AppUtils.makeShortToast(StartActivity.this, "网络连接异常，登录失败。").show();
			break;
		case 2:// 有新版本需要升级

			// This branch starts no further navigation itself.
			appUpdater.checkUpdate();

			break;

		case 3:// 应用未找到
			showErrorDialog("在SIM卡中没有找到可识别的武汉通应用,请确认您的SIM卡为NFC-SWP武汉通卡片,详情请咨询运营商。");
			break;
		}

	}

	/**
	 * 打开离线主界面
	 */
	private void openOfflineMain() {

		// Each navigation helper starts the target, applies the same open/close animation pair and
		// finishes this activity so it leaves the back stack.
		Intent intent = new Intent(this, OfflineMainActivity.class);

		startActivity(intent);

		overridePendingTransition(R.anim.activity_open_enter,
				R.anim.activity_close_exit);

		finish();
	}
	
	/**
	 * 打开登录绑定界面
	 */
	private void openBindActivity() {

		Intent intent = new Intent(this, BindActivity.class);

		startActivity(intent);

		overridePendingTransition(R.anim.activity_open_enter,
				R.anim.activity_close_exit);

		finish();
	}
	

	/**
	 * 打开主界面
	 */
	private void openIndexActivity() {
		Intent intent = new Intent(this, IndexActivity.class);
		// CLEAR_TOP closes any activities above an existing IndexActivity in the task, so the home
		// screen is reached without stacked screens.
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
        finish();
	}

	/**
	 * 显示激活应用的对话框
	 */
	private void showActivateDialog() {
		// Confirm runs StartActivateListener and cancel runs StartExitListener; the dialog cannot
		// be dismissed any other way.
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle("是否激活武汉通钱包应用")
		.setMessage("当前卡片中的武汉通钱包应用尚未激活，点击确认后激活武汉通钱包，此操作请保证手机正常访问网络，是否现在激活？");
		builder.setPositiveButton("确定", new StartActivateListener(
				this));
		builder.setNegativeButton("取消", new StartExitListener(this));
		AlertDialog cardSaleDialog = builder.create();
		cardSaleDialog.setCancelable(false);
		cardSaleDialog.setCanceledOnTouchOutside(false);
		cardSaleDialog.show();
	}

	/**
	 * 显示错误信息对话框.
	 * 
	 * @param errorMessage
	 *            错误信息
	 */
	private void showErrorDialog(String errorMessage) {
		// Every error path of the card tasks ends here with a single OK button.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setPositiveButton(R.string.dialog_ok,
				new StartFinishListener(this));

		builder.setTitle("错误提示");
		builder.setMessage(errorMessage);
		

		AlertDialog errorDialog = builder.create();
		// Not dismissible, so the only way out is StartFinishListener on the OK button.
		errorDialog.setCancelable(false);
		errorDialog.setCanceledOnTouchOutside(false);
		errorDialog.show();
	}
	
	/**
	 * 卡片激活任务
	 *
	 */
	class CardActivationTask extends AsyncTask<Void, Void, Integer>{

		/**
		 * Activates the card applet and returns: 0 all steps done, 1 a server request failed, 2
		 * channel or random-number failure, 3 card write or re-read failed, 4 card already sold
		 * (return code 98404); finishActivation treats 0 and 4 as success.
		 */
		@Override
		protected Integer doInBackground(Void... params) {
			// 创建交易请求对象
			CardIssueRequest request = buildQueryRequest();
			
			// Each request gets its own header with a fresh UUID, its own request type and the
			// current time.
			Map<String, String> head = PaymentApi.buildCommonParams(
					StartActivity.this,
					app.getTerminalNo(),
					AppConfig.newUuid(),
					app.getInstallId(),
					request.getType(), 
					new Date());
			
			
			// The query response supplies the terminal number and the effective and expiry dates
			// used by every later step.
			CardInfoResponse result = PaymentApi.requestCardIssue(request,StartActivity.this,head);
			
			if(result == null){
				DebugLog.logInfo(TAG,"售卡请求失败");
				return 1;
			}
			
			//已经开卡了
			if("98404".equals(result.getReturnCode())){
				DebugLog.logInfo(TAG,"此卡已经售出");
				return 4;
			}else if(!result.isSuccessCode()){
				DebugLog.logInfo(TAG,"售卡请求失败");//失败返回1
				return 1;
			}

			Session cardSession = null;
			try {
				cardSession = SimCardChannel.openSession(seService);
			} catch (Exception e) {
				DebugLog.logError(TAG, "open session失败.", e);

				return 0;
			}

			if (cardSession == null) {
				DebugLog.logWarn(TAG, "open session失败.");
				return 0;
			}

			try {
				// An exception here is only logged; the null check below reports it as code 2,
				// relying on the field having been cleared by ReadCardTask.onPostExecute.
				logicalChannel = cardSession
						.openLogicalChannel(ApduConstants.EMPTY_ARRAY);
			} catch (Exception e) {
				DebugLog.logError(TAG, "卡片逻辑通道打开出现异常：" + e.getLocalizedMessage(), e);
			}

			if (logicalChannel == null) {
				DebugLog.logWarn(TAG, "卡片逻辑通道打开失败.");
				return 2;
			}
			
			// This random number is sent with the MAC request and ties the MAC to this card
			// session. It must be fetched on the same channel later used for writeIssueInfo.
			String randomNumber = SimCardChannel
					.readRandomNumber(logicalChannel);

			if (randomNumber == null) {
				DebugLog.logWarn(TAG, "取卡片随机数失败.");
				return 2;
			}
					
			
			//发行卡
			CardWriteRequest issueRequest = buildCardWriteRequest(result,randomNumber);
			
			// Second request: asks the server for the MAC covering the issue data built from this
			// random number and the card fields.
			Map<String, String> headIssue = PaymentApi.buildCommonParams(
					StartActivity.this,
					app.getTerminalNo(),
					AppConfig.newUuid(),
					app.getInstallId(),
					issueRequest.getType(), 
					new Date());
			SettleMacResponse macResponse = PaymentApi.requestCardWrite(issueRequest, StartActivity.this, headIssue);
			
			if(macResponse == null || !macResponse.isSuccessCode()){
				DebugLog.logInfo(TAG,"售卡取MAC失败");//失败返回1
				return 1;
			}
			
			CardInfoWriter writer = new CardInfoWriter(logicalChannel);			
			// Keeps the first 8 characters of each server date; a 14-character value keeps its
			// 8-character prefix, and a value shorter than 8 throws
			// StringIndexOutOfBoundsException.
			String cardExpDate = result.getCardExpDate().substring(0, 8);
			String cardEffDate = result.getCardEffDate().substring(0, 8);
		
			
			// Holds the same values sent in buildCardWriteRequest, with "01" as the enable flag
			// and the expiry date before the effective date; the MAC written with it came from
			// that request, so both sides must change together.
			StringBuffer pinBuffer = new StringBuffer();
			pinBuffer.append(app.getCardInfo().getIssueDate()).append(app.getCardInfo().getExpiryDate()).append("01")
					.append(app.getCardInfo().getCardStatus())
					.append(app.getCardInfo().getCardVersion())
					.append(app.getCardInfo().getIssuerCode())
					.append(cardExpDate)
					.append(cardEffDate)
					.append(app.getCardInfo().getCategoryCode()).append(app.getCardInfo().getSequenceNo());
			
			boolean ok = false;
			try {
				// IOException and a false result both map to code 3.
				ok = writer.writeIssueInfo(pinBuffer.toString(), macResponse.getMac());
			} catch (IOException e) {
				DebugLog.logWarn(TAG, "写卡发行信息失败");
				return 3;
			}

			if (!ok) {
				DebugLog.logWarn(TAG, "写卡发行信息失败");
				return 3;
			}
			
			// The card is re-read after the issue write and stored in app before appBuffer is
			// built, because appBuffer reads its fields from app.getCardInfo().
			cardInfo = SimCardChannel.readCardInfo(logicalChannel);
			if (cardInfo == null || !cardInfo.isValid()) {
				DebugLog.logWarn(TAG, "读取卡片信息失败");
				return 3;
			}
			
			app.setCardInfo(cardInfo);
			
			//从卡中取一个随机数
			randomNumber = SimCardChannel
					.readRandomNumber(logicalChannel);
			
			// A new random number is fetched for the second MAC request instead of reusing the
			// first.
			if (randomNumber == null) {
				DebugLog.logWarn(TAG, "取卡片随机数失败.");
				return 2;
			}
			
			// Unlike pinBuffer, the effective date precedes the expiry date here; this exact
			// string is both sent as appInfo and written to the card.
			StringBuffer appBuffer = new StringBuffer();
			appBuffer.append(app.getCardInfo().getDailyLimit()).append(app.getCardInfo().getSingleLimit())
			.append(app.getCardInfo().getLastTradeDate()).append(app.getCardInfo().getLastTradeTime()).append("01")
			.append(app.getCardInfo().getLastTradeBalance()).append(app.getCardInfo().getLastTradeAmount())
			.append(app.getCardInfo().getCardNo())
			.append(cardEffDate)
			.append(cardExpDate)
			.append(app.getCardInfo().getExtra());
			
			// 创建交易请求对象
			CardAuthRequest appIssueRequest = buildIssueRequest(result
					.getTerminalNo(), randomNumber, appBuffer.toString());

			Map<String, String> appIssueHead = PaymentApi.buildCommonParams(StartActivity.this,
					app.getTerminalNo(), AppConfig.newUuid(), app.getInstallId(), appIssueRequest.getType(),
					new Date());

			// Third request: returns the MAC for the application data written next.
			TradeMacResponse appIssueResult = PaymentApi.requestCardAuth(appIssueRequest,
					StartActivity.this, appIssueHead);


			if (appIssueResult == null || !appIssueResult.isSuccessCode()) {
				DebugLog.logInfo(TAG, "售卡取MAC2失败");

				return 1;
			}

			
			// ok is reset so that a stale true from writeIssueInfo cannot pass the second check.
			ok=false;
			try {
				// Writes the same appBuffer string whose MAC the server just returned.
				ok = writer.writeAppInfo(appBuffer.toString(),
						appIssueResult.getMac());
			} catch (IOException e) {
				DebugLog.logWarn(TAG, "写卡应用信息失败");
				return 3;
			}

			if (!ok) {
				DebugLog.logWarn(TAG, "写卡应用信息失败");
				return 3;
			}
			
			// 售卡确认交易
			DebugLog.logInfo(TAG,"售卡写卡成功.");

			// 创建交易请求对象
			CardApplyRequest confirmRequest = buildConfirmRequest(result
					.getTerminalNo());

			// Final confirmation; a failure returns 1 even though both card writes have already
			// succeeded.
			Map<String, String> headConfirm = PaymentApi.buildCommonParams(StartActivity.this,
					app.getTerminalNo(), AppConfig.newUuid(), app.getInstallId(), confirmRequest.getType(),
					new Date());

			SystemTradeSeqResponse confirmResult = PaymentApi.requestCardApply(confirmRequest,
					StartActivity.this, headConfirm);

			if (confirmResult == null || !confirmResult.isSuccessCode()) {
				DebugLog.logInfo(TAG, "售卡确认失败");

				return 1;
			}
			
			return 0;
		}
		
		/**
		 * Closes the shared channel on the main thread before either starting login or showing the
		 * failure dialog.
		 */
		protected void finishActivation(Integer result){
			if (logicalChannel != null) {
				logicalChannel.close();
				logicalChannel = null;
			}

			if(result==0 || result==4){//成功
				startLogin();
			}else{				
				showErrorDialog("应用启用失败!");
			}
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			finishActivation(result);
		}
		
	}

	/**
	 * Runs a server-driven APDU script: sends a request, executes each returned command on the
	 * card, and reports the responses back under the same sequence and packet number; returns 0
	 * when the exchange ends, 1 on any failure.
	 */
	private class OpenCardTask extends AsyncTask<Void, Void, Integer> {
		protected Integer openCard(Void... params) {
			Session cardSession = null;
			try {
				cardSession = SimCardChannel.openSession(seService);
			} catch (Exception e) {
				DebugLog.logError(TAG, "open session失败.", e);
				return 1;
			}

			if (cardSession == null) {
				DebugLog.logWarn(TAG, "open session失败.");
				return 1;// 返回失败
			}

			// 请求服务器，开始交易
			String seq = AppConfig.dateFormat.format(new Date()) + AppConfig.randomDigits(6);


			// The sequence (formatted date plus 6 random digits) is reused as the perso sequence
			// for every request of this exchange.
			ApduScriptRequest apduRequest = new ApduScriptRequest(
					AppConfig.newUuid(), AppConfig.newUuid(), new Date());
			apduRequest.setPersoSeq(seq);
			// The first request carries packet number "00" and no items.
			apduRequest.setApduPacNo("00");
			// 构造报文头部
			Map<String, String> headParams = PaymentApi
					.buildCommonParams(StartActivity.this,
							app.getTerminalNo(),
							AppConfig.newUuid(),
							app.getInstallId(),
							apduRequest.getType(), new Date());

			ApduResponse resultApdu = PaymentApi.requestApduScript(apduRequest, StartActivity.this,
					headParams);

			if (resultApdu == null) {
				DebugLog.logInfo(TAG, "开卡请求失败");
				return 1;
			}

			if (!resultApdu.isSuccessCode()) {
				DebugLog.logInfo(TAG, "开卡请求失败");
				return 1;
			}

			while (true) {
				// The loop continues only while the server's end flag is "0"; any other value ends
				// the exchange with code 0.
				boolean endFlag = "0".equals(resultApdu.getEndFlag());
				if (!endFlag) {
					break;

				}

				// 获取推送内容
				List<ApduResponse.ApduPacket> apduPacketList = resultApdu.getItems();
				
				List<ApduScriptRequest.ApduItem> items = new ArrayList<ApduScriptRequest.ApduItem>();
				for (ApduResponse.ApduPacket pack : apduPacketList) {
					
					ApduScriptRequest.ApduItem respItem;
					//选择应用指令改用逻辑通道打开
					byte[] apduCmd = pack.getPayload();
					// A SELECT-by-name command (second byte A4, third 04) is not transmitted; its
					// AID, taken from byte 5 onward after the 5-byte header, opens a new logical
					// channel instead, e.g. a 13-byte command yields an 8-byte AID.
					if (apduCmd[1] == (byte) 0xa4 && apduCmd[2] == 0x04) {
						DebugLog.logInfo(TAG, "指令A404,用openLogicalChannel代替:" + AppConfig.bytesToHex(apduCmd));
						if (logicalChannel != null) {
							logicalChannel.close();
						}

						// 获取aid的字节长度
						byte[] aid = new byte[apduCmd.length - 5];
						// 复制
						System.arraycopy(apduCmd, 5, aid, 0, aid.length);

						try {
							logicalChannel = SimCardChannel.openLogicalChannel(cardSession,aid);
						} catch (Exception e) {
							DebugLog.logError(TAG, "逻辑通道打开失败", e);
							return 1;
						}

						if (logicalChannel == null) {
							DebugLog.logError(TAG, "逻辑通道打开失败");
							return 1;
						}

						// 打开成功,组装反馈内容
						respItem = new ApduScriptRequest.ApduItem("", "9000");

					} else {

						// Other commands run on the current channel, with the packet's first flag
						// passed along; a null response aborts the script with code 1.
						respItem = SimCardChannel.transmitWithResponse(logicalChannel,
								pack.getPayload(),pack.isFirst());

						if (respItem == null) {
							DebugLog.logInfo(TAG, "开卡apdu指令执行失败.");

							return 1;
						}

					}
					// Responses are collected in packet order, including the "9000" item used for
					// channel opens.
					items.add(respItem);
				}
				// 构造请求对象
				ApduScriptRequest respRequest = new ApduScriptRequest(AppConfig.newUuid(),
						AppConfig.newUuid(), new Date());
				// Same sequence as the first request, and the packet number echoes the last
				// response so the server can match these results.
				respRequest.setPersoSeq(seq);
				// 包号
				respRequest.setApduPacNo(resultApdu.getApduPacNo());
				// 设置items
				respRequest.setItems(items);
				// 构造报文头部
				headParams = PaymentApi.buildCommonParams(StartActivity.this,
						app.getTerminalNo(), AppConfig.newUuid(), app.getInstallId(), respRequest.getType(),
						new Date());

				resultApdu = PaymentApi.requestApduScript(respRequest, StartActivity.this, headParams);

				if (resultApdu == null) {
					DebugLog.logInfo(TAG, "开卡请求失败");
					return 1;
				}

				if (!resultApdu.isSuccessCode()) {
					DebugLog.logInfo(TAG, "开卡请求失败");
					return 1;
				}

				
			}

			// 指令交换结束
			return 0;
		}

		/**
		 * Only closes the shared channel; the result code is not used here.
		 */
		protected void finishOpenCard(Integer result) {
			// 关闭逻辑通道
			if (logicalChannel != null) {
				logicalChannel.close();
				logicalChannel = null;
			}
		}
		@Override
		protected Integer doInBackground(Void... params) {
			return openCard(params);
		}

		@Override
		protected void onPostExecute(Integer result) {
			finishOpenCard(result);
		}
	}
	
	/**
	 * All builders read app.getCardInfo(), so they need a card stored by ReadCardTask or the
	 * activation re-read.
	 */
	private CardIssueRequest buildQueryRequest() {
		CardIssueRequest issueRequest = new CardIssueRequest(AppConfig.newUuid(),
				AppConfig.newUuid(), new Date());
		issueRequest.setCardNo(app.getCardInfo().getCardNo());
		issueRequest.setCardMainType(app.getCardInfo().getCardVersion());
		issueRequest.setCardSubType(app.getCardInfo().getIssuerCode());
		issueRequest.setDeposit(app.getCardInfo().getCardStatus());
		return issueRequest;
	}
	
	private CardWriteRequest buildCardWriteRequest(
			CardInfoResponse cardResult, String randomNumber) {
		CardWriteRequest issueRequest = new CardWriteRequest(AppConfig.newUuid(),
				AppConfig.newUuid(), new Date());
		issueRequest.setTerminalNo(cardResult.getTerminalNo());
		issueRequest.setCardNo(app.getCardInfo().getCardNo());
		issueRequest.setCardRandom(randomNumber);
		issueRequest.setCardMainType(app.getCardInfo().getCardVersion());
		issueRequest.setCardSubType(app.getCardInfo().getIssuerCode());
		issueRequest.setDeposit(app.getCardInfo().getCardStatus());
		issueRequest.setEnableFlag("01");
		issueRequest.setIssuerCode(app.getCardInfo().getIssueDate());
		issueRequest.setIssuerSeq(app.getCardInfo().getExpiryDate());
		issueRequest.setIsTestCard(app.getCardInfo().getCategoryCode());
		issueRequest.setReserve(app.getCardInfo().getSequenceNo());
		// Dates are cut to their first 8 characters, matching the values placed in pinBuffer.
		issueRequest.setSaleDate(cardResult.getCardEffDate().substring(0, 8));
		issueRequest.setCardValidDate(cardResult.getCardExpDate().substring(0, 8));
		return issueRequest;
	}
	
	private CardAuthRequest buildIssueRequest(String terminalNo, String randomNumber,
			String appInfo) {
		CardAuthRequest issueRequest = new CardAuthRequest(AppConfig.newUuid(),
				AppConfig.newUuid(), new Date());
		issueRequest.setTerminalNo(terminalNo);
		issueRequest.setCardNo(app.getCardInfo().getCardNo());
		issueRequest.setCardRandom(randomNumber);
		issueRequest.setAppInfo(appInfo);
		return issueRequest;
	}
	
	private CardApplyRequest buildConfirmRequest(String terminalNo) {
		CardApplyRequest request = new CardApplyRequest(AppConfig.newUuid(), AppConfig.newUuid(),
				new Date());
		request.setCardNo(app.getCardInfo().getCardNo());
		request.setCardMainType(app.getCardInfo().getCardVersion());
		request.setCardSubType(app.getCardInfo().getIssuerCode());
		request.setIssuerMainCode(app.getCardInfo().getIssueDate());
		// The issuer sub code is a fixed "0000".
		request.setIssuerSubCode("0000");
		request.setTerminalNo(terminalNo);
		return request;
	}
	
	/**
	 * Passes device number, card number and token in that order; requestLogin reads them back by
	 * index 0, 1 and 2.
	 */
	private void startLogin() {
		progressText.setText("正常尝试自动登录...");
		//登录
		
		String deviceNo = app.getCardInfo().getPrintNo();
		String cardId = app.getCardInfo().getCardNo();
		// The token is computed natively from the print number and card number.
		String token = NativeCrypto.joinEncoded(getPackageManager(),
				new String[] { deviceNo, cardId });
		LoginTask task = new LoginTask();
			
		task.execute(new String[] { deviceNo, cardId, token });
	}
	
	/**
	 * 登录请求
	 */
	private class LoginTask extends AsyncTask<String, Void, ApiResponse>{
		
		/**
		 * Its header passes a fresh UUID where other requests pass app.getTerminalNo(), and uses
		 * request type 10.
		 */
		protected ApiResponse requestLogin(String... params)
		{
		
			
			// 构造报文头部
			Map<String,String> headMap = PaymentApi.buildCommonParams(
					StartActivity.this, 
					AppConfig.newUuid(),
					AppConfig.newUuid(),
					app.getInstallId(),
					10, 
					new Date());
			
			return PaymentApi.login(headMap, params[0], params[1],
					params[2]);
		}
		

		/**
		 * The two special codes are checked before isSuccess: 91001 shows the activation dialog,
		 * 91004 opens binding; any other failure, a null response or a JSON error falls back to
		 * offline mode.
		 */
		protected void onLoginResult(ApiResponse response) 
		{
			

			if (response == null) {
				// 服务器异常，进入离线表单
				  
				openOfflineMain(); 
				return;
			}

			if (response.getReturnCode().equals("91001")) {
				//直接跳转激活
				
				showActivateDialog();
				return;
			}else if(response.getReturnCode().equals("91004")){
				//进入绑定页面
				openBindActivity();
				return;
			}
			
			if (!response.isSuccess()) {
				AppUtils.makeShortToast(StartActivity.this,
						response.getReturnCode() + ":" + response.getMemo()).show();
				openOfflineMain(); 
				return;
			}else{
				try {
					// Token, login flag and terminal number are stored only when all parsing
					// succeeds; a missing key throws JSONException and goes offline.
					JSONObject object = response.getContent();
					
					((TelrerelApplication)getApplication()).setToken(object.getString("token"));
					((TelrerelApplication)getApplication()).setLoggedIn(true);
					((TelrerelApplication)getApplication()).setTerminalNo(object.getString("terminalNo"));
				} catch (JSONException e) {
					DebugLog.logWarn(TAG,"解析返回结果异常:"+e.getLocalizedMessage());
					openOfflineMain(); 
					
					return;
				}
			}
			
			//获取用户信息
			progressText.setText("正在获取用户信息...");
			// Runs after login because its header and token use the terminal number stored just
			// above.
			new MemberInfoTask().execute();
			
		}

		@Override
		protected ApiResponse doInBackground(String... params) {
			return requestLogin(params);
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			onLoginResult(result);
		}
	}
	
	

	private class MemberInfoTask extends
			AsyncTask<Void, Void, ApiResponse> {
		/**
		 * Uses request type 13 and a native token over the terminal number and the card's print
		 * number.
		 */
		protected ApiResponse fetchMemberInfo(Void... params) {

			// 构造报文头部
			Map<String, String> headParams = PaymentApi.buildCommonParams(
					StartActivity.this, app.getTerminalNo(), AppConfig.newUuid(),
					app.getInstallId(), 13,
					new Date());
			
			
			String token = NativeCrypto.joinEncoded(getPackageManager(),new String[]{app.getTerminalNo(),app.getCardInfo().getPrintNo()});

			return PaymentApi.queryMemberInfo(headParams, app.getCardInfo().getPrintNo(), token);
		}

		protected void onMemberInfoLoaded(ApiResponse result) {
			if (result == null) {
				AppUtils.makeShortToast(StartActivity.this, "获取会员信息失败.").show();
				openOfflineMain();
				return;
			}

			if (!result.isSuccess()) {
				AppUtils.makeShortToast(StartActivity.this,
						result.getReturnCode() + ":" + result.getMemo()).show();
				openOfflineMain();
				return;
			}

			// The member info reaches IndexActivity through app, set before navigation.
			UserInfo userInfo = new UserInfo(result.getContent());

			app.setUserInfo(userInfo);
			
			openIndexActivity();
		}

		@Override
		protected ApiResponse doInBackground(Void... params) {

			return fetchMemberInfo(params);
		}

		@Override
		protected void onPostExecute(ApiResponse result) {

			onMemberInfoLoaded(result);
		}
	}

	protected void onDestroy() {

		// Shuts down only a service that exists and is connected; a null service from a failed
		// constructor is skipped.
		if (seService != null && seService.isConnected()) {
			seService.shutdown();
		}

		super.onDestroy();
	}

	@Override
	public void serviceConnected(SEService service) {
		// Only logs; no task waits on this callback.
		DebugLog.logInfo(TAG, "serviceConnected.");

	}

	/**
	 * Order matters: app is set first, a nonzero native package check finishes before any card
	 * access, and the install id is stored before any task builds request headers.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (TelrerelApplication) getApplication();
		
		DebugLog.logInfo(TAG, "omapi v:" + SimCardChannel.getSmartcardVersion(this));
		
		// Returns right away, so no layout, service or task is created when the check fails.
		if (CommonJni.check(getPackageManager()) != 0) {
			DebugLog.logError(TAG, "package check failure");
			finish();
			return;
		}
		
		
		String installId = Installation.getInstallationId(this);
		app.setInstallId(installId);
		DebugLog.logInfo(TAG,"installId:" + installId);
		
		
		setContentView(R.layout.activity_start);
		
		((TextView)findViewById(R.id.tv_version)).setText("版本："+AppUtils.getVersionName(this));
		
		progressText=(TextView)findViewById(R.id.progressText);		
		progressText.setText("正在加载中");
		
		try {

			DebugLog.logInfo(TAG, "creating SEService object");
			// If this throws, finish() is called but ReadCardTask still starts and returns 0
			// because seService stays null.
			seService = new SEService(this, this);

		} catch (Exception e) {
			DebugLog.logError(TAG, "Exception: " + e.getMessage());
			finish();
		}
		
		// Starts the chain ReadCardTask, then CheckStatusTask, then handleLoginStatus.
		new ReadCardTask().execute();
	}

	/**
	 * Back is consumed so startup cannot be left mid-flow; every other key returns false,
	 * reporting it unhandled.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 屏蔽返回键
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			return true;
		}
		return false;
	}

	@Override
	protected void onPause()
	{
		super.onPause();

		// Pause and resume are reported to ActivityTracker in matching pairs after the superclass
		// call.
		ActivityTracker.onPause(this);
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		ActivityTracker.onResume(this);
	}
}
