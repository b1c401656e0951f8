/*
 * Builds the recharge request sent as message type 80. The caller supplies head values to the
 * constructor and sets the body fields through chained setters, and the base class's toXml or
 * toBase64 calls buildBody to write them out. Every setter only stores the string it is given, so
 * formatting and checks of amounts, counts and card data are left to the caller.
 */
package app.payment;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.util.AppConfig;

public class RechargeRequest extends BaseMessage {
    /**
     * Body values are held as text exactly as set and stay null until their setter runs.
     */
    private String rechargeOrderNo;
    private String terminalNo;
    private String mainCode;
    private String subCode;
    private String cardNo;
    private String mainType;
    private String subType;
    private String onlineCount;
    private String offlineCount;
    private String tradeType;
    private String amount;
    private String balance;
    private String mac1;
    private String flag;
    private String preTerminalNo;
    private String preTradeTime;
    private String cardRandom;

    /**
     * Only the head values are stored here; the body starts empty and is filled by the setters.
     */
    public RechargeRequest(String token, String msgId, Date timestamp) {
        super(token, msgId, timestamp);
    }

    @Override
    public Element buildBody(Document document) {
        // Each append adds one text element under body; unlike ConsumeRequest, no msgId is
        // repeated here, so the id appears only in the head.
        Element elBody = document.createElement(BODY_TAG);
        elBody.appendChild(AppConfig.createTextElement(document, "rechargeOrderNo", rechargeOrderNo));
        elBody.appendChild(AppConfig.createTextElement(document, "terminalNo", terminalNo));
        elBody.appendChild(AppConfig.createTextElement(document, "mainCode", mainCode));
        elBody.appendChild(AppConfig.createTextElement(document, "subCode", subCode));
        elBody.appendChild(AppConfig.createTextElement(document, "cardNo", cardNo));
        elBody.appendChild(AppConfig.createTextElement(document, "mainType", mainType));
        elBody.appendChild(AppConfig.createTextElement(document, "subType", subType));

        // preTerminalNo, preTradeTime and cardRandom sit between subType and onlineCount in the
        // output, not where they appear in the field list, so moving these lines changes the XML
        // element order.
        elBody.appendChild(AppConfig.createTextElement(document, "preTerminalNo", preTerminalNo));
        elBody.appendChild(AppConfig.createTextElement(document, "preTradeTime", preTradeTime));
        elBody.appendChild(AppConfig.createTextElement(document, "cardRandom", cardRandom));

        elBody.appendChild(AppConfig.createTextElement(document, "onlineCount", onlineCount));
        elBody.appendChild(AppConfig.createTextElement(document, "offlineCount", offlineCount));
        elBody.appendChild(AppConfig.createTextElement(document, "tradeType", tradeType));
        elBody.appendChild(AppConfig.createTextElement(document, "amount", amount));
        elBody.appendChild(AppConfig.createTextElement(document, "balance", balance));
        // mac1 and flag close the body; as with every field, a value never set is passed on as
        // null to AppConfig.createTextElement.
        elBody.appendChild(AppConfig.createTextElement(document, "mac1", mac1));
        elBody.appendChild(AppConfig.createTextElement(document, "flag", flag));
        return elBody;
    }

    @Override
    public int getType() {
        // buildHead writes this number into the head's type element.
        return TYPE_RECHARGE;
    }

    /**
     * Each setter returns this so the whole request can be filled in one chained expression.
     */
    public RechargeRequest setRechargeOrderNo(String rechargeOrderNo) {
        this.rechargeOrderNo = rechargeOrderNo;
        return this;
    }

    public RechargeRequest setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
        return this;
    }

    public RechargeRequest setMainCode(String mainCode) {
        this.mainCode = mainCode;
        return this;
    }

    public RechargeRequest setSubCode(String subCode) {
        this.subCode = subCode;
        return this;
    }

    public RechargeRequest setCardNo(String cardNo) {
        this.cardNo = cardNo;
        return this;
    }

    public RechargeRequest setMainType(String mainType) {
        this.mainType = mainType;
        return this;
    }

    public RechargeRequest setSubType(String subType) {
        this.subType = subType;
        return this;
    }

    public RechargeRequest setPreTerminalNo(String preTerminalNo) {
        this.preTerminalNo = preTerminalNo;
        return this;
    }

    public RechargeRequest setPreTradeTime(String preTradeTime) {
        this.preTradeTime = preTradeTime;
        return this;
    }

    public RechargeRequest setCardRandom(String cardRandom) {
        this.cardRandom = cardRandom;
        return this;
    }

    public RechargeRequest setOnlineCount(String onlineCount) {
        this.onlineCount = onlineCount;
        return this;
    }

    public RechargeRequest setOfflineCount(String offlineCount) {
        this.offlineCount = offlineCount;
        return this;
    }

    public RechargeRequest setTradeType(String tradeType) {
        this.tradeType = tradeType;
        return this;
    }

    /**
     * The amount is passed as text with no numeric check, so its unit and format come from the
     * caller.
     */
    public RechargeRequest setAmount(String amount) {
        this.amount = amount;
        return this;
    }

    public RechargeRequest setBalance(String balance) {
        this.balance = balance;
        return this;
    }

    public RechargeRequest setMac1(String mac1) {
        this.mac1 = mac1;
        return this;
    }

    public RechargeRequest setFlag(String flag) {
        this.flag = flag;
        return this;
    }
}
