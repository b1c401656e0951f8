/*
 * Shared network settings for the client: socket timeouts in milliseconds, the server base URL,
 * the update XML location and the relative service paths. serverBaseUrl and updateXmlUrl are read
 * once, at class load, from the telrerel.server and telrerel.updateXmlUrl system properties and
 * fall back to built-in defaults. testPageUrl is derived from serverBaseUrl at the same moment.
 * Paths begin with a slash and the base has none at its end, so callers join them by plain
 * concatenation.
 */
package com.pelriro.telrerel.ct.communicate;

/**
 * 客户端与服务器数据交互接口服务相关常量。<br>
 */
public class ApiConstants {
	/**
	 * Socket连接超时，_毫秒数_。5秒。
	 */
	public final static int connectTimeoutMillis = 5000;
	/**
	 * Socket读取超时，_毫秒数_。20秒。
	 */
	public final static int readTimeoutMillis = 20000;
	/**
	 * 服务器基础URL，末尾不带/符号。<br>
	 */
	public static final String serverBaseUrl = System.getProperty("telrerel.server", "http://203.0.113.10:6606");
	/**
	 * 支付功能服务的路径。<br>
	 */
	public static final String gatewayPath = "/telrerel/pp";
	/**
	 * 广告功能服务的路径。<br>
	 */
	public static final String advertPath = "/telrerel/ext/advert/ct";
	/**
	 * 软件更新xml的地址。<br>
	 */
	public static final String updateXmlUrl = System.getProperty("telrerel.updateXmlUrl", "http://www.vendor.example/download/telrerel-ct/update-ct-common.xml");
	/**
	 * 测试当前环境的URL。<br>
	 */
	public static final String testPageUrl = serverBaseUrl + "/download/test.html";	
	/**
	 * Relative endpoint paths. A full URL is serverBaseUrl followed by one of these, for example
	 * serverBaseUrl + loginPath, so the base resolved at class load fixes every URL for the whole
	 * process.
	 */
	public static final String alipayWapOrderPath = "/telrerel/ext/alipayWap/order";
	public static final String bestpayWapOrderPath = "/telrerel/ext/bestpayWap/order";
	public static final String cmpayWapOrderPath = "/telrerel/ext/cmpayWap/order";
	/**
	 * Every PaymentApi call that posts signed form parameters and parses the reply with
	 * SignedResponseParser targets one of the /telrerel/j/ paths.
	 */
	public static final String payModePath = "/telrerel/j/payMode";
	public static final String memberPayOrderPath = "/telrerel/j/memberPayOrder";
	public static final String cardRecordPath = "/telrerel/j/cardRecord";
	public static final String memberInfoPath = "/telrerel/j/member/info";
	public static final String loginPath = "/telrerel/j/login";
	public static final String rechargeCheckPath = "/telrerel/j/rechargeCheck";
	public static final String bindPath = "/telrerel/j/bind";
	public static final String phoneCodeBindPath = "/telrerel/j/phoneCode/bind";
	public static final String cmpayApplyPath = "/telrerel/j/cmpay/apply";
	public static final String cmpayConfirmPath = "/telrerel/j/cmpay/confirm";
	public static final String cmpayWapApplyPath = "/telrerel/j/cmpayWap/apply";
	public static final String refundApplyPath = "/telrerel/j/refund/apply";
	public static final String alipayAppApplyPath = "/telrerel/j/alipayApp/apply";
	public static final String alipayAppConfirmPath = "/telrerel/j/alipayApp/confirm";
	public static final String alipayWapApplyPath = "/telrerel/j/alipayWap/apply";
	public static final String bestpayWapApplyPath = "/telrerel/j/bestpayWap/apply";	
	public static final String bestpayAppApplyPath = "/telrerel/j/bestpayApp/apply";
	public static final String bestpayAppConfirmPath = "/telrerel/j/bestpayApp/confirm";
	public static final String commonModuleId = "ct-common";
}
