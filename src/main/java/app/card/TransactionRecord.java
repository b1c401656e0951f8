package app.card;

import java.util.Date;

import app.util.AppConfig;

/**
 * 城市通交易记录.
 *
 */
public class TransactionRecord {
    /** 记录索引. */
    private int index;

    /** 卡片发行序列号. */
    private String cardNo;

    // 交易类型
    /** 交易代码. */
    private Integer tradeCode;
    /** 交易类型. */
    private Integer tradeType;
    /** 交易金额. */
    private Integer amount;
    /** 交易终端编号. */
    private String terminalId;
    /** 交易时间. */
    private Date tradeTime;

    // 交易结算描述
    /** 交易前余额. */
    private Integer balanceBefore;
    /** 交易后余额. */
    private Integer balanceAfter;

    /** 手续费. */
    private Integer fee;

    /** 交易提交时间. */
    private Date postTime;

    /** 地铁、公交设备编号. */
    private String deviceNo;

    /** 商户编号. */
    private String merchantId;
    /** 商户名称. */
    private String merchantName;

    private String description;

    public String getDescription() {
        return description;
    }

    /**
     * @param index 要设置的 index。
     */
    public void setIndex(int index) {
        this.index = index;
    }

    /**
     * @param tradeCode 要设置的 tradeCode。
     */
    public void setTradeCode(Integer tradeCode) {
        this.tradeCode = tradeCode;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTradeTime(Date date) {
        this.tradeTime = date;
    }

    /**
     * @return 返回 tradeCode。
     */
    public Integer getTradeCode() {
        return tradeCode;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }

    public void setTerminalId(String terminalId) {
        this.terminalId = terminalId;
    }

    public TransactionRecord(){

    }

    /**
     * @param date 要设置的 date。
     */
    public void setPostTime(Date date) {
        this.postTime = date;
    }

    /**
     * @return 返回 amount。
     */
    public Integer getAmount() {
        return amount;
    }

    /**
     * @param tradeType 要设置的 tradeType。
     */
    public void setTradeType(Integer tradeType) {
        this.tradeType = tradeType;
    }

    /**
     * A record that is too short or holds no valid time throws IllegalArgumentException, as
     * CardParser gives null for it.
     */
    public TransactionRecord(byte[] data) {
        try {
            cardNo = AppConfig.bytesToHex(data);

            tradeCode = AppConfig.bytesToIntRange(data, 0, 2);

            tradeType = AppConfig.bytesToIntRange(data, 9, 1);

            amount = AppConfig.bytesToIntRange(data, 5, 4);

            terminalId = AppConfig.bytesToHexRange(data, 10, 6);

            tradeTime = AppConfig.dateFormat.parse(AppConfig.bytesToHexRange(data, 16, 7));
        } catch (Exception e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * @param merchantName 要设置的 merchantName。
     */
    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    /**
     * @return 返回 tradeType。
     */
    public Integer getTradeType() {
        return tradeType;
    }

    /**
     * @param balanceBefore 要设置的 balanceBefore。
     */
    public void setBalanceBefore(Integer balanceBefore) {
        this.balanceBefore = balanceBefore;
    }

    /**
     * @param deviceNo 要设置的 deviceNo。
     */
    public void setDeviceNo(String deviceNo) {
        this.deviceNo = deviceNo;
    }

    /**
     * @return 返回 terminalId。
     */
    public String getTerminalId() {
        return terminalId;
    }

    /**
     * @param fee 要设置的 fee。
     */
    public void setFee(Integer fee) {
        this.fee = fee;
    }

    /**
     * @param merchantId 要设置的 merchantId。
     */
    public void setMerchantId(String merchantId) {
        this.merchantId = merchantId;
    }

    /**
     * @return 返回 tradeTime。
     */
    public Date getTradeTime() {
        return tradeTime;
    }

    /**
     * @param balanceAfter 要设置的 balanceAfter。
     */
    public void setBalanceAfter(Integer balanceAfter) {
        this.balanceAfter = balanceAfter;
    }

    /**
     * @param cardNo 要设置的 cardNo。
     */
    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    /**
     * @return 返回 merchantName。
     */
    public String getMerchantName() {
        return merchantName;
    }

    /**
     * @return 返回 deviceNo。
     */
    public String getDeviceNo() {
        return deviceNo;
    }

    /**
     * @return 返回 merchantId。
     */
    public String getMerchantId() {
        return merchantId;
    }

    /**
     * @return 返回 cardNo。
     */
    public String getCardNo() {
        return cardNo;
    }

    /**
     * @return 返回 balanceBefore。
     */
    public Integer getBalanceBefore() {
        return balanceBefore;
    }

    /**
     * @return 返回 fee。
     */
    public Integer getFee() {
        return fee;
    }

    /**
     * @return 返回 postTime。
     */
    public Date getPostTime() {
        return postTime;
    }

    /**
     * @return 返回 index。
     */
    public int getIndex() {
        return index;
    }

    /**
     * @return 返回 balanceAfter。
     */
    public Integer getBalanceAfter() {
        return balanceAfter;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        // Throws if tradeType, amount or tradeTime is null.
        // Type 2 is shown as a top-up; amount is in cents, e.g. 1250 shows as 12.5 yuan after
        // AppConfig.formatYuan.
        sb.append(tradeType.intValue() == 2 ? "充值 +" : "消费 -")
          .append(AppConfig.formatYuan(amount.intValue() / 100.000f) + " 元")
          .append("  ")
          .append(AppConfig.chineseDateTimeFormat.format(tradeTime));

        return sb.toString();
    }
}
