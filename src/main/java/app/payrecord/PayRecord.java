/*
 * Holds one payment record as a plain serializable bean of boxed fields, each with an unchecked
 * getter and setter, so any field may be null. PayRecordCard reads it to render a list item: the
 * integer amounts are divided by 100 there and shown as yuan, and the integer codes pick labels
 * from its name arrays.
 */
package app.payrecord;

import java.io.Serializable;

public class PayRecord implements Serializable{
	
	/**
	 * Fixed so serialized instances stay readable as long as the fields stay compatible.
	 */
	private static final long serialVersionUID = -2882396314308951417L;

	private String title;
	
	/**
	 * PayRecordCard uses this code both to pick a logo and to index channelNames; it is unboxed
	 * there, so it is expected to be set.
	 */
	private Integer payChannel;
	
	private String payAccount;
	
	private String orderNo;
	
	/**
	 * Paid amount in cents, as are rechargeAmount, discountAmount and serviceFee; 1050 is shown as
	 * 10.50.
	 */
	private Integer amount;
	
	/**
	 * Index into PayRecordCard.statusNames; loadStatus likewise indexes loadStatusNames.
	 */
	private Integer payStatus;
	
	private String cardNo;
	
	private Integer rechargeAmount;
	
	private Integer discountAmount;
	
	private String memo;
	
	private Integer loadStatus;
	
	private Integer serviceFee;
	
	private String tradeTime;


	public void setTitle(String title) {
		this.title = title;
	}
	

	public String getTitle() {
		return title;
	}


	public void setPayChannel(Integer payChannel) {
		this.payChannel = payChannel;
	}


	public Integer getPayChannel() {
		return payChannel;
	}


	public void setAmount(Integer amount) {
		this.amount = amount;
	}


	public void setPayAccount(String payAccount) {
		this.payAccount = payAccount;
	}


	public String getPayAccount() {
		return payAccount;
	}


	public void setPayStatus(Integer payStatus) {
		this.payStatus = payStatus;
	}


	public void setOrderNo(String orderNo) {
		this.orderNo = orderNo;
	}


	public String getOrderNo() {
		return orderNo;
	}


	public void setRechargeAmount(Integer rechargeAmount) {
		this.rechargeAmount = rechargeAmount;
	}


	public void setCardNo(String cardNo) {
		this.cardNo = cardNo;
	}


	public Integer getAmount() {
		return amount;
	}


	public void setLoadStatus(Integer loadStatus) {
		this.loadStatus = loadStatus;
	}


	public void setTradeTime(String tradeTime) {
		this.tradeTime = tradeTime;
	}


	public Integer getPayStatus() {
		return payStatus;
	}


	public void setDiscountAmount(Integer discountAmount) {
		this.discountAmount = discountAmount;
	}


	public void setMemo(String memo) {
		this.memo = memo;
	}


	public String getCardNo() {
		return cardNo;
	}


	public void setServiceFee(Integer serviceFee) {
		this.serviceFee = serviceFee;
	}


	public Integer getRechargeAmount() {
		return rechargeAmount;
	}


	public Integer getLoadStatus() {
		return loadStatus;
	}


	public Integer getDiscountAmount() {
		return discountAmount;
	}


	public Integer getServiceFee() {
		return serviceFee;
	}


	public String getTradeTime() {
		return tradeTime;
	}


	public String getMemo() {
		return memo;
	}

}
