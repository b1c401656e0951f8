package app.card;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.util.AppConfig;

/**
 * 城市通卡基本信息.
 *
 */
public class CardInfo {
    // 支付应用数据信息.
    /** 卡片印刷号. */
    private String printNo;
    /** 当前余额. */
    private Integer balance;

    // 卡片发行信息.
    /** 卡片唯一编号. */
    private String cardSerial;
    /** 发卡日期. */
    private String issueDate;
    /** 有效日期. */
    private String expiryDate;
    /** 卡片类型. */
    private String cardType;
    /** 卡状态. */
    private String cardStatus;
    /** 卡片版本. */
    private String cardVersion;
    /** 发卡方代码. */
    private String issuerCode;
    /** 交通部应用代码. */
    private String appCode;
    /** 有效期. */
    private String validDate;
    /** 业务类别代码. */
    private String categoryCode;
    /** 发卡流水号. */
    private String sequenceNo;

    // 支付应用信息.
    /** 应用公钥证书. */
    private String publicKey;
    /** 当日累计限额. */
    private String dailyLimit;
    /** 单笔限额. */
    private String singleLimit;
    /** 最近一次交易日期. */
    private String lastTradeDate;
    /** 最近一次交易时间. */
    private String lastTradeTime;
    /** 最近一次交易类别. */
    private String lastTradeType;
    /** 最近一次交易金额. */
    private String lastTradeAmount;
    /** 最近一次交易的余额. */
    private String lastTradeBalance;
    /** 卡号. */
    private String cardNo;
    /** 读记录标志. */
    private String recordFlag;
    /** 备注信息1. */
    private String remark;
    /** 扩展信息. */
    private String extra;

    /** 交易交易记录. */
    private List transactions = new ArrayList();

    /**
     * Same value as getLastTradeSeqNo.
     */
    public String getCardNo() {
        return cardNo;
    }

    /**
     * @return 返回 printNo。
     */
    public String getPrintNo() {
        return printNo;
    }

    /**
     * @return 返回 balance。
     */
    public Integer getBalance() {
        return balance;
    }

    /**
     * @return 返回 transactions。
     */
    public List getTransactions() {
        return transactions;
    }

    /**
     * @return 返回 publicKey。
     */
    public String getPublicKey() {
        return publicKey;
    }

    /**
     * @param balance 要设置的 balance。
     */
    public void setBalance(Integer balance) {
        this.balance = balance;
    }

    /**
     * @param cardSerial 要设置的 cardSerial。
     */
    public void setCardSerial(String cardSerial) {
        this.cardSerial = cardSerial;
    }

    /**
     * @param transactions 要设置的 transactions。
     */
    public void setTransactions(List transactions) {
        this.transactions = transactions;
    }

    /**
     * Passes only when the serial, public key, balance and print number were all filled in; the two
     * strings must also have the exact lengths produced by hex-encoding the whole issue and app
     * responses, so a response of any other size fails here even though parsing succeeded.
     */
    public boolean isValid() {
        // Lengths 54 and 62 are the hex lengths of the full response bodies, not of any single
        // field, because the parsers store AppConfig.toHex of all the data in these two fields.
        return cardSerial != null && cardSerial.length() == 54 &&
                publicKey != null && publicKey.length() == 62 &&
                         balance != null && printNo != null;
    }

    public void reset() {
        printNo = null;
        balance = null;

        cardSerial =null;
        issueDate = null;
        expiryDate = null;
        cardType = null;
        cardStatus = null;
        cardVersion = null;
        issuerCode = null;
        appCode = null;
        validDate = null;
        categoryCode = null;
        sequenceNo = null;

        publicKey = null;
        dailyLimit = null;
        singleLimit = null;
        lastTradeDate = null;
        lastTradeTime = null;
        lastTradeType = null;
        lastTradeAmount = null;
        lastTradeBalance = null;
        cardNo = null;
        recordFlag = null;
        remark = null;
        extra = null;

        // The list is cleared in place, so any caller still holding it from getTransactions sees
        // it empty; after setTransactions(null) this line throws.
        transactions.clear();
    }

    /**
     * @param issueDate 要设置的 issueDate。
     */
    public void setIssueDate(String issueDate) {
        this.issueDate = issueDate;
    }

    /**
     * @return 返回 cardSerial。
     */
    public String getCardSerial() {
        return cardSerial;
    }

    /**
     * @param expiryDate 要设置的 expiryDate。
     */
    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    /**
     * @return 返回 issueDate。
     */
    public String getIssueDate() {
        return issueDate;
    }

    /**
     * @param cardType 要设置的 cardType。
     */
    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    /**
     * @return 返回 expiryDate。
     */
    public String getExpiryDate() {
        return expiryDate;
    }

    /**
     * @param cardStatus 要设置的 cardStatus。
     */
    public void setCardStatus(String cardStatus) {
        this.cardStatus = cardStatus;
    }

    /**
     * @return 返回 cardType。
     */
    public String getCardType() {
        return cardType;
    }

    /**
     * @param cardVersion 要设置的 cardVersion。
     */
    public void setCardVersion(String cardVersion) {
        this.cardVersion = cardVersion;
    }

    /**
     * @return 返回 cardStatus。
     */
    public String getCardStatus() {
        return cardStatus;
    }

    /**
     * @param issuerCode 要设置的 issuerCode。
     */
    public void setIssuerCode(String issuerCode) {
        this.issuerCode = issuerCode;
    }

    /**
     * @return 返回 cardVersion。
     */
    public String getCardVersion() {
        return cardVersion;
    }

    /**
     * @param appCode 要设置的 appCode。
     */
    public void setAppCode(String appCode) {
        this.appCode = appCode;
    }

    /**
     * @return 返回 issuerCode。
     */
    public String getIssuerCode() {
        return issuerCode;
    }

    /**
     * @param validDate 要设置的 validDate。
     */
    public void setValidDate(String validDate) {
        this.validDate = validDate;
    }

    /**
     * @return 返回 appCode。
     */
    public String getAppCode() {
        return appCode;
    }

    /**
     * @param categoryCode 要设置的 categoryCode。
     */
    public void setCategoryCode(String categoryCode) {
        this.categoryCode = categoryCode;
    }

    /**
     * @return 返回 validDate。
     */
    public String getValidDate() {
        return validDate;
    }

    /**
     * @param sequenceNo 要设置的 sequenceNo。
     */
    public void setSequenceNo(String sequenceNo) {
        this.sequenceNo = sequenceNo;
    }

    /**
     * @return 返回 categoryCode。
     */
    public String getCategoryCode() {
        return categoryCode;
    }

    /**
     * @param dailyLimit 要设置的 dailyLimit。
     */
    public void setDailyLimit(String dailyLimit) {
        this.dailyLimit = dailyLimit;
    }

    /**
     * @return 返回 sequenceNo。
     */
    public String getSequenceNo() {
        return sequenceNo;
    }

    /**
     * @param singleLimit 要设置的 singleLimit。
     */
    public void setSingleLimit(String singleLimit) {
        this.singleLimit = singleLimit;
    }

    /**
     * @return 返回 dailyLimit。
     */
    public String getDailyLimit() {
        return dailyLimit;
    }

    /**
     * @param lastTradeDate 要设置的 lastTradeDate。
     */
    public void setLastTradeDate(String lastTradeDate) {
        this.lastTradeDate = lastTradeDate;
    }

    /**
     * @return 返回 singleLimit。
     */
    public String getSingleLimit() {
        return singleLimit;
    }

    /**
     * @param lastTradeTime 要设置的 lastTradeTime。
     */
    public void setLastTradeTime(String lastTradeTime) {
        this.lastTradeTime = lastTradeTime;
    }

    /**
     * @return 返回 lastTradeDate。
     */
    public String getLastTradeDate() {
        return lastTradeDate;
    }

    /**
     * @param lastTradeType 要设置的 lastTradeType。
     */
    public void setLastTradeType(String lastTradeType) {
        this.lastTradeType = lastTradeType;
    }

    /**
     * @return 返回 lastTradeTime。
     */
    public String getLastTradeTime() {
        return lastTradeTime;
    }

    /**
     * @param lastTradeAmount 要设置的 lastTradeAmount。
     */
    public void setLastTradeAmount(String lastTradeAmount) {
        this.lastTradeAmount = lastTradeAmount;
    }

    /**
     * @return 返回 lastTradeType。
     */
    public String getLastTradeType() {
        return lastTradeType;
    }

    /**
     * @param lastTradeBalance 要设置的 lastTradeBalance。
     */
    public void setLastTradeBalance(String lastTradeBalance) {
        this.lastTradeBalance = lastTradeBalance;
    }

    /**
     * @return 返回 lastTradeAmount。
     */
    public String getLastTradeAmount() {
        return lastTradeAmount;
    }

    /**
     * @param cardNo 要设置的 cardNo。
     */
    public void setCardNo(String cardNo) {
        this.cardNo = cardNo;
    }

    /**
     * @return 返回 lastTradeBalance。
     */
    public String getLastTradeBalance() {
        return lastTradeBalance;
    }

    /**
     * @param recordFlag 要设置的 recordFlag。
     */
    public void setRecordFlag(String recordFlag) {
        this.recordFlag = recordFlag;
    }

    /**
     * @return 返回 cardNo。
     */
    public String getLastTradeSeqNo() {
        return cardNo;
    }

    /**
     * @param remark 要设置的 remark。
     */
    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * @param extra 要设置的 extra。
     */
    public void setExtra(String extra) {
        this.extra = extra;
    }

    /**
     * @return 返回 recordFlag。
     */
    public String getRecordFlag() {
        return recordFlag;
    }

    /**
     * @return 返回 remark。
     */
    public String getRemark() {
        return remark;
    }

    /**
     * The date is compared as text against AppConfig.dateFormat output, so the caller must pass a
     * string in that same format; a null or empty list gives false.
     */
    public boolean hasTransactionOn(String date) {
        if (transactions == null || transactions.isEmpty())
            return false;

        for (Iterator i = transactions.iterator(); i.hasNext();) {
            // The list is raw, so an element that is not a TransactionRecord throws here; a record
            // with a null trade time may also fail in format.
            TransactionRecord tx = (TransactionRecord) i.next();
            if (AppConfig.dateFormat.format(tx.getTradeTime()).equals(date))
                return true;
        }
        return false;
    }

    /**
     * @return 返回 extra。
     */
    public String getExtra() {
        return extra;
    }

    /**
     * @param printNo 要设置的 printNo。
     */
    public void setPrintNo(String printNo) {
        this.printNo = printNo;
    }

    /**
     * Uses the first record in list order, which is the order CardReader read them (record 1
     * first), or null when there are none.
     */
    public String getFirstTerminalId() {
        return transactions == null || transactions.isEmpty()? null :
            ((TransactionRecord) transactions.get(0)).getTerminalId();
    }

    /**
     * @param publicKey 要设置的 publicKey。
     */
    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    /**
     * Null for no records; otherwise the first record's time in AppConfig.dateFormat, which throws
     * if that record has no trade time.
     */
    public String getFirstTransactionTime() {
        return transactions == null || transactions.isEmpty()? null :
            AppConfig.dateFormat.format(((TransactionRecord) transactions.get(0)).getTradeTime());
    }
}
