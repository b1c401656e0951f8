/*
 * Client calls to the recharge server, made in two styles. The gateway methods turn a request
 * object into XML, encrypt it natively with the application's install id, and post it as the info
 * field next to the caller's base parameters to serverBaseUrl + gatewayPath. The decrypted reply
 * then becomes the matching response type. The other methods copy a base parameter map, add their
 * own fields and a signature, post to a dedicated path, and pass the reply text to
 * SignedResponseParser. Failures inside each try block are logged and returned as null, so callers
 * must check for null.
 */
package com.pelriro.telrerel.ct.communicate;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.os.Build;

import app.payment.AckResponse;
import app.payment.ApduResponse;
import app.payment.ApduScriptRequest;
import app.payment.BalanceRequest;
import app.payment.CardApplyRequest;
import app.payment.CardAuthRequest;
import app.payment.CardInfoResponse;
import app.payment.CardIssueRequest;
import app.payment.CardRecordRequest;
import app.payment.CardWriteRequest;
import app.payment.ConsumeRequest;
import app.payment.RechargeRequest;
import app.payment.RechargeResponse;
import app.payment.RechargeStatusResponse;
import app.payment.SettleMacResponse;
import app.payment.SystemTradeSeqResponse;
import app.payment.TradeMacResponse;
import app.payment.TradeSeqResponse;

import app.security.NativeCrypto;

import app.telrerel.util.ApiResponse;
import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;
import app.telrerel.util.HttpUtils;
import app.telrerel.util.SignedResponseParser;

import app.util.AppConfig;

import com.pelriro.telrerel.ct.TelrerelApplication;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 客户端与服务器数据交互。
 */
public class PaymentApi {
	/**
	 * Tag used by every error log in this class.
	 */
	private static final String logTag = AppUtils.getLogTag(PaymentApi.class);
	/**
	 * sjwht支付网关接口服务，请求加密后提交，响应解密后返回。
	 */
	public static RechargeResponse requestRecharge(RechargeRequest request, Activity activity, Map mergedMap) {
		// The application must be a TelrerelApplication, because its install id keys both
		// encryption and decryption. Any other Application class fails this cast before anything
		// is sent.
		TelrerelApplication telrerelApplication = (TelrerelApplication) activity.getApplication();
		// A new map is filled from mergedMap, so adding info never changes the caller's map.
		Map<String, String> queryMap = new HashMap<String, String>();
		queryMap.putAll(mergedMap);
		// toXml and encryptNative run outside the try block, so a failure in either one propagates
		// to the caller instead of producing null.
		String input = request.toXml();

		String encryptedString = NativeCrypto.encryptNative(activity.getPackageManager(), input,
				telrerelApplication.getInstallId());
		// info carries the whole encrypted request and replaces any info entry that mergedMap
		// already held.
		queryMap.put("info", encryptedString);
		try {

			// Every gateway call posts to the same URL, serverBaseUrl + gatewayPath, so the
			// operation is identified by the encrypted XML rather than by the path.
			String cipherText = HttpUtils.executePost(
					ApiConstants.serverBaseUrl + ApiConstants.gatewayPath, queryMap);
			// A null reply from executePost skips decryption and falls through to the final return
			// null.
			if (cipherText != null) {
				// Decryption is keyed by the same package manager and install id that were used to
				// encrypt.
				String responseString = NativeCrypto.decryptNative(activity.getPackageManager(), cipherText, telrerelApplication.getInstallId());
				return new RechargeResponse(responseString, false);
			}
		} catch (Exception e) {
			// Exceptions from posting, decrypting or building the response are caught here, logged
			// with their message, and turned into null.
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		// Null means no usable reply: either an exception occurred or the server returned nothing.
		// Callers cannot tell these two cases apart.
		return null;
	}
	/**
	 * sjwht支付网关接口服务，请求加密后提交，响应解密后返回。
	 */
	public static TradeSeqResponse requestConsume(ConsumeRequest request, Activity activity, Map mergedMap) {
		// Same encrypt, post and decrypt sequence as requestRecharge, with the activity supplying
		// both the application and the package manager. Only the request type and the
		// TradeSeqResponse built from the reply differ.
		TelrerelApplication telrerelApplication = (TelrerelApplication) activity.getApplication();
		Map<String, String> queryMap = new HashMap<String, String>();
		queryMap.putAll(mergedMap);
		// Only this XML passes through encryptNative. The base fields copied from mergedMap are
		// posted beside info without being encrypted by this method.
		String input = request.toXml();

		String encryptedString = NativeCrypto.encryptNative(activity.getPackageManager(), input,
				telrerelApplication.getInstallId());
		queryMap.put("info", encryptedString);
		try {

			String cipherText = HttpUtils.executePost(
					ApiConstants.serverBaseUrl + ApiConstants.gatewayPath, queryMap);
			if (cipherText != null) {
				String responseString = NativeCrypto.decryptNative(activity.getPackageManager(), cipherText, telrerelApplication.getInstallId());
				return new TradeSeqResponse(responseString, false);
			}
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return null;
	}
	/**
	 * sjwht支付网关接口服务，请求加密后提交，响应解密后返回。
	 */
	public static RechargeStatusResponse requestCardRecord(CardRecordRequest request, Activity activity, Map mergedMap) {
		// Card record requests go through the encrypted gateway, and the decrypted reply is built
		// as a RechargeStatusResponse.
		TelrerelApplication telrerelApplication = (TelrerelApplication) activity.getApplication();
		Map<String, String> queryMap = new HashMap<String, String>();
		queryMap.putAll(mergedMap);
		String input = request.toXml();

		String encryptedString = NativeCrypto.encryptNative(activity.getPackageManager(), input,
				telrerelApplication.getInstallId());
		queryMap.put("info", encryptedString);
		try {

			String cipherText = HttpUtils.executePost(
					ApiConstants.serverBaseUrl + ApiConstants.gatewayPath, queryMap);
			if (cipherText != null) {
				String responseString = NativeCrypto.decryptNative(activity.getPackageManager(), cipherText, telrerelApplication.getInstallId());
				return new RechargeStatusResponse(responseString, false);
			}
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return null;
	}
	/**
	 * sjwht支付网关接口服务，请求加密后提交，响应解密后返回。
	 */
	public static CardInfoResponse requestCardIssue(CardIssueRequest request, Activity activity, Map mergedMap) {
		// Issue requests reuse the gateway flow, and the decrypted reply becomes a
		// CardInfoResponse.
		TelrerelApplication telrerelApplication = (TelrerelApplication) activity.getApplication();
		Map<String, String> queryMap = new HashMap<String, String>();
		queryMap.putAll(mergedMap);
		String input = request.toXml();

		String encryptedString = NativeCrypto.encryptNative(activity.getPackageManager(), input,
				telrerelApplication.getInstallId());
		// As in every gateway call, the encrypted XML is the only field this method adds to the
		// caller's parameters.
		queryMap.put("info", encryptedString);
		try {

			String cipherText = HttpUtils.executePost(
					ApiConstants.serverBaseUrl + ApiConstants.gatewayPath, queryMap);
			if (cipherText != null) {
				String responseString = NativeCrypto.decryptNative(activity.getPackageManager(), cipherText, telrerelApplication.getInstallId());
				return new CardInfoResponse(responseString, false);
			}
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return null;
	}
	/**
	 * sjwht支付网关接口服务，请求加密后提交，响应解密后返回。
	 */
	public static SystemTradeSeqResponse requestCardApply(CardApplyRequest request, Activity activity, Map mergedMap) {
		// Apply requests reuse the gateway flow, and the decrypted reply becomes a
		// SystemTradeSeqResponse.
		TelrerelApplication telrerelApplication = (TelrerelApplication) activity.getApplication();
		Map<String, String> queryMap = new HashMap<String, String>();
		queryMap.putAll(mergedMap);
		String input = request.toXml();

		String encryptedString = NativeCrypto.encryptNative(activity.getPackageManager(), input,
				telrerelApplication.getInstallId());
		queryMap.put("info", encryptedString);
		try {

			String cipherText = HttpUtils.executePost(
					ApiConstants.serverBaseUrl + ApiConstants.gatewayPath, queryMap);
			if (cipherText != null) {
				// A decryption failure here is caught and yields null, unlike an encryption
				// failure above, which escapes before the try block.
				String responseString = NativeCrypto.decryptNative(activity.getPackageManager(), cipherText, telrerelApplication.getInstallId());
				return new SystemTradeSeqResponse(responseString, false);
			}
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return null;
	}
	/**
	 * sjwht支付网关接口服务，请求加密后提交，响应解密后返回。
	 */
	public static TradeMacResponse requestCardAuth(CardAuthRequest request, Activity activity, Map mergedMap) {
		// Auth requests reuse the gateway flow, and the decrypted reply becomes a
		// TradeMacResponse.
		TelrerelApplication telrerelApplication = (TelrerelApplication) activity.getApplication();
		Map<String, String> queryMap = new HashMap<String, String>();
		queryMap.putAll(mergedMap);
		String input = request.toXml();

		String encryptedString = NativeCrypto.encryptNative(activity.getPackageManager(), input,
				telrerelApplication.getInstallId());
		queryMap.put("info", encryptedString);
		try {

			String cipherText = HttpUtils.executePost(
					ApiConstants.serverBaseUrl + ApiConstants.gatewayPath, queryMap);
			if (cipherText != null) {
				String responseString = NativeCrypto.decryptNative(activity.getPackageManager(), cipherText, telrerelApplication.getInstallId());
				return new TradeMacResponse(responseString, false);
			}
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return null;
	}
	/**
	 * sjwht支付网关接口服务，请求加密后提交，响应解密后返回。
	 */
	public static SettleMacResponse requestCardWrite(CardWriteRequest request, Activity activity, Map mergedMap) {
		// Write requests reuse the gateway flow, and the decrypted reply becomes a
		// SettleMacResponse. Encryption errors still escape to the caller.
		TelrerelApplication telrerelApplication = (TelrerelApplication) activity.getApplication();
		Map<String, String> queryMap = new HashMap<String, String>();
		queryMap.putAll(mergedMap);
		String input = request.toXml();

		String encryptedString = NativeCrypto.encryptNative(activity.getPackageManager(), input,
				telrerelApplication.getInstallId());
		queryMap.put("info", encryptedString);
		try {

			String cipherText = HttpUtils.executePost(
					ApiConstants.serverBaseUrl + ApiConstants.gatewayPath, queryMap);
			if (cipherText != null) {
				String responseString = NativeCrypto.decryptNative(activity.getPackageManager(), cipherText, telrerelApplication.getInstallId());
				return new SettleMacResponse(responseString, false);
			}
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return null;
	}
	/**
	 * sjwht支付网关接口服务，请求加密后提交，响应解密后返回。<br>
	 * context可以是Activity或Service。
	 */
	public static AckResponse requestBalance(BalanceRequest request, Context context, Map mergedMap) {
		// Unlike the other gateway calls, this one takes a Context. An Activity supplies its
		// application directly, and any other context is cast to Service, so a context of a third
		// kind throws ClassCastException before any request is made.
		TelrerelApplication telrerelApplication = null;
		if(context instanceof Activity) {
			telrerelApplication = (TelrerelApplication) ((Activity)context).getApplication();
		} else {
			telrerelApplication = (TelrerelApplication) ((Service)context).getApplication();
		}
		Map<String, String> queryMap = new HashMap<String, String>();
		queryMap.putAll(mergedMap);
		String input = request.toXml();

		// Both encryption and decryption take the package manager from the context itself, not
		// from the application.
		String encryptedString = NativeCrypto.encryptNative(context.getPackageManager(), input,
				telrerelApplication.getInstallId());
		queryMap.put("info", encryptedString);
		try {

			String cipherText = HttpUtils.executePost(
					ApiConstants.serverBaseUrl + ApiConstants.gatewayPath, queryMap);
			if (cipherText != null) {
				String responseString = NativeCrypto.decryptNative(context.getPackageManager(), cipherText, telrerelApplication.getInstallId());
				// The decrypted reply is wrapped as an AckResponse. Null results arise exactly as
				// in requestRecharge.
				return new AckResponse(responseString, false);
			}
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return null;
	}
	/**
	 * sjwht支付网关接口服务，请求加密后提交，响应解密后返回。
	 */
	public static ApduResponse requestApduScript(ApduScriptRequest request, Activity activity, Map mergedMap) {
		// APDU script requests reuse the gateway flow, and the decrypted reply becomes an
		// ApduResponse. Encryption errors still propagate.
		TelrerelApplication telrerelApplication = (TelrerelApplication) activity.getApplication();
		Map<String, String> queryMap = new HashMap<String, String>();
		queryMap.putAll(mergedMap);
		String input = request.toXml();

		String encryptedString = NativeCrypto.encryptNative(activity.getPackageManager(), input,
				telrerelApplication.getInstallId());
		queryMap.put("info", encryptedString);
		try {

			String cipherText = HttpUtils.executePost(
					ApiConstants.serverBaseUrl + ApiConstants.gatewayPath, queryMap);
			if (cipherText != null) {
				String responseString = NativeCrypto.decryptNative(activity.getPackageManager(), cipherText, telrerelApplication.getInstallId());
				return new ApduResponse(responseString, false);
			}
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return null;
	}
	/**
	 * 申请cmpayWap充值。
	 * @param queryMap 基础参数
	 * @param rechargeAmount 充值金额
	 * @param payAmount 支付金额
	 * @param signature 电文签名
	 * @return ApiResponse，出错时为null
	 */
	public static ApiResponse applyCmpayWap(Map queryMap,Integer rechargeAmount,Integer payAmount,String signature) {
		// Signed calls copy the base map into a new map, so the caller's queryMap stays unchanged
		// and can be reused for another call.
		Map<String, String> mergedMap = new HashMap<String, String>();
		mergedMap.putAll(queryMap);
		// The amounts are converted to strings before the try block. A null rechargeAmount or
		// payAmount therefore throws NullPointerException to the caller, and for example 100 is
		// sent as the text 100.
		mergedMap.put("rechargeAmount", rechargeAmount.toString());
		mergedMap.put("payAmount", payAmount.toString());
		// signature is put after the copy, so it overrides any signature entry already in
		// queryMap.
		mergedMap.put("signature", signature);
		// Starting at null means any failure inside the try returns null without an extra branch.
		ApiResponse apiResponse = null;
		try {			
			// Nothing is encrypted on this path: the parameters go out as they are and the reply
			// text is handed to SignedResponseParser.
			String plainText = HttpUtils.executePost(ApiConstants.serverBaseUrl + ApiConstants.cmpayWapApplyPath, mergedMap);
			// parseSignedResponse receives whatever executePost returned, including null, and its
			// handling decides the result.
			apiResponse = SignedResponseParser.parseSignedResponse(plainText);
		} catch (Exception e) {
			// Any exception from posting or parsing leaves apiResponse null, and that null is
			// returned.
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return apiResponse;
	}
	/**
	 * 充值数据检查。
	 * @param queryMap 基础参数
	 * @param checkType 数据检查类型
	 * @param signature 电文签名
	 * @return ApiResponse，出错时为null
	 */
	public static ApiResponse checkRecharge(Map queryMap,Integer checkType,String signature) {
		Map<String, String> mergedMap = new HashMap<String, String>();
		mergedMap.putAll(queryMap);
		// checkType is converted before the try block, so it must be non-null. For example, 2 is
		// sent as the text 2.
		mergedMap.put("checkType", checkType.toString());
		mergedMap.put("signature", signature);
		ApiResponse apiResponse = null;
		try {			
			String plainText = HttpUtils.executePost(ApiConstants.serverBaseUrl + ApiConstants.rechargeCheckPath, mergedMap);
			apiResponse = SignedResponseParser.parseSignedResponse(plainText);
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return apiResponse;
	}
	/**
	 * 分页获取会员支付订单。
	 * @param queryMap 基础参数
	 * @param pageSize 每页数据个数，可为null。
	 * @param newerId 最新数据的id，可为null。
	 * @param olderId 最旧数据的id，可为null。
	 * @param signature 电文签名
	 * @return ApiResponse，出错时为null
	 */
	public static ApiResponse queryMemberPayOrders(Map queryMap,Integer pageSize,String newerId,String olderId,String signature) {
		Map<String, String> mergedMap = new HashMap<String, String>();
		mergedMap.putAll(queryMap);
		// Optional paging fields are left out entirely when null instead of being sent empty. With
		// only pageSize 20 given, the map gains pageSize=20 and neither newerId nor olderId.
		if(pageSize != null) {
			mergedMap.put("pageSize", pageSize.toString());
		}
		// newerId and olderId are independent, so both are sent when the caller supplies both.
		if(newerId != null) {
			mergedMap.put("newerId", newerId);
		}
		if(olderId != null) {
			mergedMap.put("olderId", olderId);
		}
		mergedMap.put("signature", signature);
		ApiResponse apiResponse = null;
		try {			
			String plainText = HttpUtils.executePost(ApiConstants.serverBaseUrl + ApiConstants.memberPayOrderPath, mergedMap);
			apiResponse = SignedResponseParser.parseSignedResponse(plainText);
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return apiResponse;
	}
	/**
	 * 获取支付方式。
	 * @param queryMap 基础参数
	 * @param signature 电文签名
	 * @return ApiResponse，出错时为null
	 */
	public static ApiResponse queryPayMode(Map queryMap,String signature) {
		// Sends only the base parameters and the signature, with no call-specific fields.
		Map<String, String> mergedMap = new HashMap<String, String>();
		mergedMap.putAll(queryMap);
		mergedMap.put("signature", signature);
		ApiResponse apiResponse = null;
		try {			
			String plainText = HttpUtils.executePost(ApiConstants.serverBaseUrl + ApiConstants.payModePath, mergedMap);
			apiResponse = SignedResponseParser.parseSignedResponse(plainText);
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return apiResponse;
	}
	/**
	 * 分页获取卡片记录。
	 * @param queryMap 基础参数
	 * @param printNo 卡号
	 * @param pageSize 每页数据个数，可为null。
	 * @param newerOrgData 最新数据的标识，可为null。
	 * @param olderOrgData 最旧数据的标识，可为null。
	 * @param signature 电文签名
	 * @return ApiResponse，出错时为null
	 */
	public static ApiResponse queryCardRecords(Map queryMap,String printNo,Integer pageSize,String newerOrgData,String olderOrgData,String signature) {
		Map<String, String> mergedMap = new HashMap<String, String>();
		mergedMap.putAll(queryMap);
		// printNo is added unconditionally, while pageSize, newerOrgData and olderOrgData are left
		// out when null, as in queryMemberPayOrders.
		mergedMap.put("printNo", printNo);
		if(pageSize != null) {
			mergedMap.put("pageSize", pageSize.toString());
		}
		if(newerOrgData != null) {
			mergedMap.put("newerOrgData", newerOrgData);
		}
		if(olderOrgData != null) {
			mergedMap.put("olderOrgData", olderOrgData);
		}
		mergedMap.put("signature", signature);
		ApiResponse apiResponse = null;
		try {			
			// A null printNo is still stored in the map as a null value, and the post goes to
			// cardRecordPath.
			String plainText = HttpUtils.executePost(ApiConstants.serverBaseUrl + ApiConstants.cardRecordPath, mergedMap);
			apiResponse = SignedResponseParser.parseSignedResponse(plainText);
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return apiResponse;
	}
	/**
	 * 使用卡查询会员。
	 * @param queryMap 基础参数
	 * @param printNo 卡号
	 * @param signature 电文签名
	 * @return ApiResponse，出错时为null
	 */
	public static ApiResponse queryMemberInfo(Map queryMap,String printNo,String signature) {
		Map<String, String> mergedMap = new HashMap<String, String>();
		mergedMap.putAll(queryMap);
		// The card number is the only lookup field added to the base parameters.
		mergedMap.put("printNo", printNo);
		mergedMap.put("signature", signature);
		ApiResponse apiResponse = null;
		try {			
			String plainText = HttpUtils.executePost(ApiConstants.serverBaseUrl + ApiConstants.memberInfoPath, mergedMap);
			apiResponse = SignedResponseParser.parseSignedResponse(plainText);
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return apiResponse;
	}
	/**
	 * 确认cmpay支付。
	 * @param queryMap 基础参数
	 * @param phoneNo 手机号码
	 * @param code 手机验证码
	 * @param rechargeAmount 充值金额
	 * @param payAmount 支付金额
	 * @param signature 电文签名
	 * @return ApiResponse，出错时为null
	 */
	public static ApiResponse confirmCmpay(Map queryMap,String phoneNo,String code,Integer rechargeAmount,Integer payAmount,String signature) {
		Map<String, String> mergedMap = new HashMap<String, String>();
		mergedMap.putAll(queryMap);
		// Phone number and verification code are sent together with both amounts. The amounts are
		// converted before the try block, so they must not be null.
		mergedMap.put("phoneNo", phoneNo);
		mergedMap.put("code", code);
		mergedMap.put("rechargeAmount", rechargeAmount.toString());
		mergedMap.put("payAmount", payAmount.toString());
		mergedMap.put("signature", signature);
		ApiResponse apiResponse = null;
		try {			
			String plainText = HttpUtils.executePost(ApiConstants.serverBaseUrl + ApiConstants.cmpayConfirmPath, mergedMap);
			apiResponse = SignedResponseParser.parseSignedResponse(plainText);
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return apiResponse;
	}
	/**
	 * 登录。
	 * @param queryMap 基础参数
	 * @param printNo 卡号
	 * @param cardNo 卡片编号
	 * @param signature 电文签名
	 * @return ApiResponse，出错时为null
	 */
	public static ApiResponse login(Map queryMap,String printNo,String cardNo,String signature) {
		Map<String, String> mergedMap = new HashMap<String, String>();
		mergedMap.putAll(queryMap);
		// printNo and cardNo are both sent, and each overwrites an entry of the same name in the
		// base map.
		mergedMap.put("printNo", printNo);
		mergedMap.put("cardNo", cardNo);
		mergedMap.put("signature", signature);
		ApiResponse apiResponse = null;
		try {			
			// Login posts to loginPath and parses the reply the same way as the other signed
			// calls.
			String plainText = HttpUtils.executePost(ApiConstants.serverBaseUrl + ApiConstants.loginPath, mergedMap);
			apiResponse = SignedResponseParser.parseSignedResponse(plainText);
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return apiResponse;
	}
	/**
	 * 用户绑定手机号码。
	 * @param queryMap 基础参数
	 * @param phoneNo 手机号码
	 * @param code 手机验证码
	 * @param printNo 卡号
	 * @param signature 电文签名
	 * @return ApiResponse，出错时为null
	 */
	public static ApiResponse bindPhone(Map queryMap,String phoneNo,String code,String printNo,String signature) {
		Map<String, String> mergedMap = new HashMap<String, String>();
		mergedMap.putAll(queryMap);
		// Sends the phone number, the code and the card number together in one signed request.
		mergedMap.put("phoneNo", phoneNo);
		mergedMap.put("code", code);
		mergedMap.put("printNo", printNo);
		mergedMap.put("signature", signature);
		ApiResponse apiResponse = null;
		try {			
			String plainText = HttpUtils.executePost(ApiConstants.serverBaseUrl + ApiConstants.bindPath, mergedMap);
			apiResponse = SignedResponseParser.parseSignedResponse(plainText);
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return apiResponse;
	}
	/**
	 * 获取软件升级xml。
	 * @return String，出错时为null
	 */
	public static String fetchUpdateXml() {
		// Starts as null, so a failed fetch returns null.
		String responseString = null;
		try {

			// The update XML comes from a plain GET on updateXmlUrl, with no base parameters and
			// no signature.
			responseString = HttpUtils.executeGet(ApiConstants.updateXmlUrl);
			// 将按ISO-8859-1读取的内容重新按UTF-8解码
			responseString = new String(responseString.getBytes("ISO-8859-1"), "UTF-8");
		} catch (Exception e) {
			// A null body from executeGet makes getBytes throw NullPointerException, which is
			// caught here, so the method still returns null.
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return responseString;
	}			
	/**
	 * 基础参数（APP客户端向服务器发起交易时必传参数）。
	 * @param context context
	 * @param token token
	 * @param msgId 电文交互的序列号。
	 * @param installId 安装id。
	 * @param type 客户端类型。
	 * @param timestamp 电文产生的时间。
	 * @return Map
	 */
	public static Map buildCommonParams(Context context, String token, String msgId, String installId, Integer type, Date timestamp) {
		// A new raw Map is built on each call so it fits the Map parameters of the calls above.
		// Every value stored is a String or null.
		Map requestParams = new HashMap();
		requestParams.put("token", token);
		// A null token, msgId or installId is stored as a null value, not skipped.
		requestParams.put("msgId", msgId);
		requestParams.put("installId", installId);
		// type must be non-null. For example, a type of 1 is sent as the text 1.
		requestParams.put("type", type.toString());
		// timestamp must be non-null, and its text layout comes from the shared
		// AppConfig.dateTimeFormat.
		requestParams.put("timestamp", AppConfig.dateTimeFormat.format(timestamp));
		// The version code from AppUtils is turned into text by string concatenation, so 27 is
		// sent as 27.
		int vcode = AppUtils.getVersionCode(context);
		String odVersionApp = "" + vcode;
		requestParams.put("versionApp", odVersionApp);
		// Device fields are read from android.os.Build on each call, so an SDK_INT of 23 is sent
		// as 23.
		String odVersionSdk = "" + Build.VERSION.SDK_INT;
		requestParams.put("versionSdk", odVersionSdk);
		// RELEASE, MODEL and DISPLAY are copied unchanged, with model sent under model and display
		// under odDisplay.
		String odVersionRelease = android.os.Build.VERSION.RELEASE;		
		requestParams.put("versionRelease", odVersionRelease);
		String odModel = android.os.Build.MODEL;
		requestParams.put("model", odModel);
		String odDisplay = android.os.Build.DISPLAY;
		requestParams.put("odDisplay", odDisplay);
		// Each call returns a fresh map, so a caller can add fields to it without affecting later
		// calls.
		return requestParams;
	}	
	/**
	 * 联网测试，用于检测当前服务器能否连通。
	 * @return 测试网页内容，出错时为null。
	 */
	public static String fetchTestPage() {
		String responseString = null;
		try {
			// Uses its own pair of timeout values, 5000 and 10000, instead of the ApiConstants
			// ones. Any exception during the probe yields null.
			responseString = HttpUtils.executeGetStatusCodeWithTimeout(ApiConstants.testPageUrl, 5000, 10000);
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return responseString;
	}	

	/**
	 * 申请alipayWap充值。
	 * @param queryMap 基础参数
	 * @param rechargeAmount 充值金额
	 * @param payAmount 支付金额
	 * @param signature 电文签名
	 * @return ApiResponse，出错时为null
	 */
	public static ApiResponse applyAlipayWap(Map queryMap,Integer rechargeAmount,Integer payAmount,String signature) {
		// Same construction as applyCmpayWap, posted to alipayWapApplyPath, with the amounts again
		// converted before the try block.
		Map<String, String> mergedMap = new HashMap<String, String>();
		mergedMap.putAll(queryMap);
		mergedMap.put("rechargeAmount", rechargeAmount.toString());
		mergedMap.put("payAmount", payAmount.toString());
		mergedMap.put("signature", signature);
		ApiResponse apiResponse = null;
		try {			
			String plainText = HttpUtils.executePost(ApiConstants.serverBaseUrl + ApiConstants.alipayWapApplyPath, mergedMap);
			apiResponse = SignedResponseParser.parseSignedResponse(plainText);
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return apiResponse;
	}
	/**
	 * 发送绑定验证码。
	 * @param queryMap 基础参数
	 * @param phoneNo 手机号码
	 * @param signature 电文签名
	 * @return ApiResponse，出错时为null
	 */
	public static ApiResponse sendPhoneCodeBind(Map queryMap,String phoneNo,String signature) {
		Map<String, String> mergedMap = new HashMap<String, String>();
		mergedMap.putAll(queryMap);
		// Only the phone number is added here. bindPhone is the call that carries a verification
		// code.
		mergedMap.put("phoneNo", phoneNo);
		mergedMap.put("signature", signature);
		ApiResponse apiResponse = null;
		try {			
			String plainText = HttpUtils.executePost(ApiConstants.serverBaseUrl + ApiConstants.phoneCodeBindPath, mergedMap);
			apiResponse = SignedResponseParser.parseSignedResponse(plainText);
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return apiResponse;
	}
	/**
	 * 申请bestpayWap充值。
	 * @param queryMap 基础参数
	 * @param rechargeAmount 充值金额
	 * @param payAmount 支付金额
	 * @param signature 电文签名
	 * @return ApiResponse，出错时为null
	 */
	public static ApiResponse applyBestpayWap(Map queryMap,Integer rechargeAmount,Integer payAmount,String signature) {
		// Mirrors applyCmpayWap but targets bestpayWapApplyPath.
		Map<String, String> mergedMap = new HashMap<String, String>();
		mergedMap.putAll(queryMap);
		mergedMap.put("rechargeAmount", rechargeAmount.toString());
		mergedMap.put("payAmount", payAmount.toString());
		mergedMap.put("signature", signature);
		ApiResponse apiResponse = null;
		try {			
			String plainText = HttpUtils.executePost(ApiConstants.serverBaseUrl + ApiConstants.bestpayWapApplyPath, mergedMap);
			apiResponse = SignedResponseParser.parseSignedResponse(plainText);
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return apiResponse;
	}
	/**
	 * 确认bestpayApp支付。
	 * @param queryMap 基础参数
	 * @param payOrderNo 支付订单号
	 * @param signature 电文签名
	 * @return ApiResponse，出错时为null
	 */
	public static ApiResponse confirmBestpayApp(Map queryMap,String payOrderNo,String signature) {
		Map<String, String> mergedMap = new HashMap<String, String>();
		mergedMap.putAll(queryMap);
		// The payment order number is the only call-specific field, and a null value is still put
		// into the map.
		mergedMap.put("payOrderNo", payOrderNo);
		mergedMap.put("signature", signature);
		ApiResponse apiResponse = null;
		try {			
			String plainText = HttpUtils.executePost(ApiConstants.serverBaseUrl + ApiConstants.bestpayAppConfirmPath, mergedMap);
			apiResponse = SignedResponseParser.parseSignedResponse(plainText);
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return apiResponse;
	}
	/**
	 * 申请bestpayApp充值。
	 * @param queryMap 基础参数
	 * @param rechargeAmount 充值金额
	 * @param payAmount 支付金额
	 * @param signature 电文签名
	 * @return ApiResponse，出错时为null
	 */
	public static ApiResponse applyBestpayApp(Map queryMap,Integer rechargeAmount,Integer payAmount,String signature) {
		// Same apply shape as the WAP variants, posted to bestpayAppApplyPath.
		Map<String, String> mergedMap = new HashMap<String, String>();
		mergedMap.putAll(queryMap);
		mergedMap.put("rechargeAmount", rechargeAmount.toString());
		mergedMap.put("payAmount", payAmount.toString());
		mergedMap.put("signature", signature);
		ApiResponse apiResponse = null;
		try {			
			String plainText = HttpUtils.executePost(ApiConstants.serverBaseUrl + ApiConstants.bestpayAppApplyPath, mergedMap);
			apiResponse = SignedResponseParser.parseSignedResponse(plainText);
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return apiResponse;
	}
	/**
	 * 确认alipayApp支付。
	 * @param queryMap 基础参数
	 * @param payOrderNo 支付订单号
	 * @param signature 电文签名
	 * @return ApiResponse，出错时为null
	 */
	public static ApiResponse confirmAlipayApp(Map queryMap,String payOrderNo,String signature) {
		Map<String, String> mergedMap = new HashMap<String, String>();
		mergedMap.putAll(queryMap);
		// Confirms by payment order number alone, like confirmBestpayApp, but on
		// alipayAppConfirmPath.
		mergedMap.put("payOrderNo", payOrderNo);
		mergedMap.put("signature", signature);
		ApiResponse apiResponse = null;
		try {			
			String plainText = HttpUtils.executePost(ApiConstants.serverBaseUrl + ApiConstants.alipayAppConfirmPath, mergedMap);
			apiResponse = SignedResponseParser.parseSignedResponse(plainText);
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return apiResponse;
	}
	/**
	 * 申请alipayApp充值。
	 * @param queryMap 基础参数
	 * @param rechargeAmount 充值金额
	 * @param payAmount 支付金额
	 * @param signature 电文签名
	 * @return ApiResponse，出错时为null
	 */
	public static ApiResponse applyAlipayApp(Map queryMap,Integer rechargeAmount,Integer payAmount,String signature) {
		// Posts the two amounts to alipayAppApplyPath. A null amount throws before any request is
		// made.
		Map<String, String> mergedMap = new HashMap<String, String>();
		mergedMap.putAll(queryMap);
		mergedMap.put("rechargeAmount", rechargeAmount.toString());
		mergedMap.put("payAmount", payAmount.toString());
		mergedMap.put("signature", signature);
		ApiResponse apiResponse = null;
		try {			
			String plainText = HttpUtils.executePost(ApiConstants.serverBaseUrl + ApiConstants.alipayAppApplyPath, mergedMap);
			apiResponse = SignedResponseParser.parseSignedResponse(plainText);
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return apiResponse;
	}
	/**
	 * 申请cmpay充值（发送手机验证码）。
	 * @param queryMap 基础参数
	 * @param phoneNo 手机号码
	 * @param signature 电文签名
	 * @return ApiResponse，出错时为null
	 */
	public static ApiResponse applyCmpay(Map queryMap,String phoneNo,String signature) {
		Map<String, String> mergedMap = new HashMap<String, String>();
		mergedMap.putAll(queryMap);
		// Sends only the phone number. confirmCmpay is the call that later submits a code together
		// with the amounts.
		mergedMap.put("phoneNo", phoneNo);
		mergedMap.put("signature", signature);
		ApiResponse apiResponse = null;
		try {			
			String plainText = HttpUtils.executePost(ApiConstants.serverBaseUrl + ApiConstants.cmpayApplyPath, mergedMap);
			apiResponse = SignedResponseParser.parseSignedResponse(plainText);
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return apiResponse;
	}
	/**
	 * 申请退款。
	 * @param queryMap 基础参数
	 * @param rechargeOrderNo 充值订单号
	 * @param signature 电文签名
	 * @return ApiResponse，出错时为null
	 */
	public static ApiResponse applyRefund(Map queryMap,String rechargeOrderNo,String signature) {
		Map<String, String> mergedMap = new HashMap<String, String>();
		mergedMap.putAll(queryMap);
		// The refund is keyed by recharge order number, not by payment order number.
		mergedMap.put("rechargeOrderNo", rechargeOrderNo);
		mergedMap.put("signature", signature);
		ApiResponse apiResponse = null;
		try {			
			// Refund requests go to refundApplyPath and, like the other signed calls, yield null
			// on any exception.
			String plainText = HttpUtils.executePost(ApiConstants.serverBaseUrl + ApiConstants.refundApplyPath, mergedMap);
			apiResponse = SignedResponseParser.parseSignedResponse(plainText);
		} catch (Exception e) {
			DebugLog.logError(logTag, e.getMessage(), e);
		}
		return apiResponse;
	}
}
