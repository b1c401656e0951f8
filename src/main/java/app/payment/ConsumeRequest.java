/*
 * Builds the consume request sent as message type 81. Callers create it with the head values, fill
 * the body fields through chained setters, then call toXml or toBase64 from the base class, which
 * invokes buildBody. Every setter only stores the string it is given, so no value is checked or
 * converted, and formats such as amounts and times are left to the caller.
 */
package app.payment;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.util.AppConfig;

public class ConsumeRequest extends BaseMessage {
    /**
     * Body values are held as strings exactly as set, and buildBody writes them out as text
     * elements.
     */
    private String rechargeOrderNo;
    private String systemTradeSeq;
    private String terminalNo;
    private String terminalTradeSeq;
    private String mainCode;
    private String subCode;
    private String cardNo;
    private String mainType;
    private String subType;
    private String onlineCount;
    private String offlineCount;
    private String systemTime;
    private String tradeType;
    private String amount;
    private String balance;
    private String tac;
    private String result;
    private String reserved;

    /**
     * Only head values are taken here, and every body field starts as null until its setter is
     * called; buildBody passes any such null to AppConfig.createTextElement unchanged.
     */
    public ConsumeRequest(String token, String msgId, Date timestamp) {
        super(token, msgId, timestamp);
    }

    @Override
    public Element buildBody(Document document) {
        // Children appear in exactly this append order, so moving a line changes the element order
        // in the produced XML.
        Element elBody = document.createElement(BODY_TAG);
        elBody.appendChild(AppConfig.createTextElement(document, "rechargeOrderNo", rechargeOrderNo));
        elBody.appendChild(AppConfig.createTextElement(document, "systemTradeSeq", systemTradeSeq));
        elBody.appendChild(AppConfig.createTextElement(document, "terminalNo", terminalNo));
        elBody.appendChild(AppConfig.createTextElement(document, "terminalTradeSeq", terminalTradeSeq));
        elBody.appendChild(AppConfig.createTextElement(document, "mainCode", mainCode));
        elBody.appendChild(AppConfig.createTextElement(document, "subCode", subCode));
        elBody.appendChild(AppConfig.createTextElement(document, "cardNo", cardNo));
        elBody.appendChild(AppConfig.createTextElement(document, "mainType", mainType));
        elBody.appendChild(AppConfig.createTextElement(document, "subType", subType));
        elBody.appendChild(AppConfig.createTextElement(document, "onlineCount", onlineCount));
        elBody.appendChild(AppConfig.createTextElement(document, "offlineCount", offlineCount));
        elBody.appendChild(AppConfig.createTextElement(document, "systemTime", systemTime));
        elBody.appendChild(AppConfig.createTextElement(document, "tradeType", tradeType));
        // amount and balance are passed as text with no numeric check, so the caller fixes their
        // unit and format before setting them.
        elBody.appendChild(AppConfig.createTextElement(document, "amount", amount));
        elBody.appendChild(AppConfig.createTextElement(document, "balance", balance));
        elBody.appendChild(AppConfig.createTextElement(document, "tac", tac));
        elBody.appendChild(AppConfig.createTextElement(document, "result", result));
        // msgId comes from the base class and is written here as well as in the head, so the body
        // repeats the same message id.
        elBody.appendChild(AppConfig.createTextElement(document, "msgId", msgId));
        return elBody;
    }

    @Override
    public int getType() {
        // buildHead writes this value into the head's type element.
        return TYPE_CONSUME;
    }

    /**
     * Setters return this so a request can be filled in one chained expression before toXml is
     * called.
     */
    public ConsumeRequest setSystemTradeSeq(String systemTradeSeq) {
        this.systemTradeSeq = systemTradeSeq;
        return this;
    }

    public ConsumeRequest setTerminalNo(String terminalNo) {
        this.terminalNo = terminalNo;
        return this;
    }

    public ConsumeRequest setTerminalTradeSeq(String terminalTradeSeq) {
        this.terminalTradeSeq = terminalTradeSeq;
        return this;
    }

    public ConsumeRequest setMainCode(String mainCode) {
        this.mainCode = mainCode;
        return this;
    }

    public ConsumeRequest setSubCode(String subCode) {
        this.subCode = subCode;
        return this;
    }

    public ConsumeRequest setCardNo(String cardNo) {
        this.cardNo = cardNo;
        return this;
    }

    public ConsumeRequest setMainType(String mainType) {
        this.mainType = mainType;
        return this;
    }

    public ConsumeRequest setSubType(String subType) {
        this.subType = subType;
        return this;
    }

    public ConsumeRequest setOnlineCount(String onlineCount) {
        this.onlineCount = onlineCount;
        return this;
    }

    public ConsumeRequest setOfflineCount(String offlineCount) {
        this.offlineCount = offlineCount;
        return this;
    }

    public ConsumeRequest setSystemTime(String systemTime) {
        this.systemTime = systemTime;
        return this;
    }

    public ConsumeRequest setTradeType(String tradeType) {
        this.tradeType = tradeType;
        return this;
    }

    public ConsumeRequest setAmount(String amount) {
        this.amount = amount;
        return this;
    }

    public ConsumeRequest setBalance(String balance) {
        this.balance = balance;
        return this;
    }

    public ConsumeRequest setTac(String tac) {
        this.tac = tac;
        return this;
    }

    public ConsumeRequest setResult(String result) {
        this.result = result;
        return this;
    }

    public ConsumeRequest setReserved(String reserved) {
        this.reserved = reserved;
        return this;
    }

    /**
     * Although this setter comes last, its value becomes the first child of the body.
     */
    public ConsumeRequest setRechargeOrderNo(String rechargeOrderNo) {
        this.rechargeOrderNo = rechargeOrderNo;
        return this;
    }
}
