/*
 * Holds session data for the whole process that the activities share: phone number, service id,
 * token, payment channels, card and order lists, NFC state, and a counter. Activities reach it
 * through getApplication() and read or replace fields with plain getters and setters; nothing here
 * synchronises that access. The two name arrays map an index to a display label, and index 0 is
 * the unknown label in both.
 */
package com.pelriro.telrerel.ct;

import android.app.Application;

import app.account.UserInfo;
import app.card.CardInfo;
import app.payment.PayChannels;
import app.util.AppConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * provide context of doing payment transaction
 */
public class TelrerelApplication extends Application {
	private String userPhone;
	private PayChannels paymentInfo;

	private String serviceId, token;

	private String installId, terminalNo;

	private boolean loggedIn;

	/**
	 * available cards list
	 */
	public  List cardList = new ArrayList();

	public static String [] STATUS_NAMES= new String []{"未知", "正常", "锁定", "未激活"};
	
	public static String [] SIM_TYPE_NAMES= new String []{"未知", "中国移动 NFC-SIM", "普通"};
	
	private UserInfo userInfo;

	public  List orderList = new ArrayList();

	private CardInfo cardInfo;

	/**
	 * state of NFC switch
	 */
	private boolean nfcEnabled;

	public TelrerelApplication() {
		super();
	}

	/**
	 * Starts at 0, grows only through nextCount, and is never reset in this class.
	 */
	private int counter = 0;

	/**
	 * Pre-increments, so the first call returns 1 and the second returns 2; it counts calls over
	 * the application's lifetime.
	 */
	public int nextCount() {
		return ++counter;
	}

	public void setCardInfo(CardInfo cardInfo) {
		this.cardInfo = cardInfo;
	}

	public void setUserInfo(UserInfo userInfo) {
		this.userInfo = userInfo;
	}


	public void setPaymentInfo(PayChannels paymentInfo) {
		this.paymentInfo = paymentInfo;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public void setCardList(List cardList) {
		this.cardList = cardList;
	}

	public void setNfcEnabled(boolean nfcEnabled) {
		this.nfcEnabled = nfcEnabled;
	}

	public void setUserPhone(String userPhone) {
		this.userPhone = userPhone;
	}

	public void setOrderList(List orderList) {
		this.orderList = orderList;
	}

	/**
	 * @return the nfcEnabled
	 */
	public boolean isNfcEnabled() {
		return nfcEnabled;
	}

	/**
	 * @return the serviceId
	 */
	public String getServiceId() {
		// An unset or empty id is never stored back, so every such call asks AppConfig.newUuid()
		// again.
		return serviceId != null && serviceId.length() != 0 ? serviceId
				: AppConfig.newUuid();
	}

	/**
	 * @param token
	 *            the token to set.
	 */
	public void setToken(String token) {
		this.token = token;
	}

	/**
	 * @return the paymentInfo
	 */
	public PayChannels getPaymentInfo() {
		return paymentInfo;
	}

	/**
	 * @return the cardList
	 */
	public  List getCardList() {
		return cardList;
	}

	/**
	 * @return the orderList
	 */
	public  List getOrderList() {
		return orderList;
	}

	/**
	 * @return the userInfo
	 */
	public UserInfo getUserInfo() {
		return userInfo;
	}

	/**
	 * @return the cardInfo
	 */
	public CardInfo getCardInfo() {
		return cardInfo;
	}

	/**
	 * @return the phone
	 */
	public String getUserPhone() {
		return userPhone;
	}

	public void setInstallId(String installId) {
		this.installId = installId;
	}

	public String getInstallId() {
		return installId;
	}

	public void setTerminalNo(String terminalNo) {
		this.terminalNo = terminalNo;
	}

	public String getTerminalNo() {
		return terminalNo;
	}

	public void setLoggedIn(boolean loggedIn) {
		this.loggedIn = loggedIn;
	}

	/**
	 * @return the token
	 */
	public String getToken() {
		return token;
	}
}
