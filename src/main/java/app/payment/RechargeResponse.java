/*
 * Reads a response whose body carries trade sequence numbers, terminal and card numbers, a system
 * time and mac2. The base constructor parses head and body and calls parseBody here to pull the
 * six text values. Later, hasValidBody lets isSuccess reject a reply where any of them is empty.
 */
package app.payment;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Element;

import app.util.AppConfig;

public class RechargeResponse extends ResponseMessage {
    private String systemTradeSeq;
    private String terminalNo;
    private String terminalTradeSeq;
    private String cardNo;
    private String systemTime;
    private String mac2;

    /**
     * When encoded is true, input is Base64 text that the base class decodes first.
     */
    public RechargeResponse(String input, boolean encoded) throws UnsupportedEncodingException {
        super(input, encoded);
    }

    @Override
    protected void parseBody(Element el) {
        // Each lookup takes the first element with that tag anywhere under body; if a tag is
        // absent, item(0) returns null and the call throws NullPointerException during
        // construction.
        systemTradeSeq = el.getElementsByTagName("systemTradeSeq").item(0).getTextContent();
        terminalNo = el.getElementsByTagName("terminalNo").item(0).getTextContent();
        terminalTradeSeq = el.getElementsByTagName("terminalTradeSeq").item(0).getTextContent();
        cardNo = el.getElementsByTagName("cardNo").item(0).getTextContent();
        mac2 = el.getElementsByTagName("mac2").item(0).getTextContent();
        systemTime = el.getElementsByTagName("systemTime").item(0).getTextContent();
    }

    @Override
    protected boolean hasValidBody() {
        // The body is valid only if all six values are non-empty according to AppConfig.anyEmpty.
        return !AppConfig.anyEmpty(new String[]{systemTradeSeq, this.terminalNo, this.terminalTradeSeq,
                this.cardNo,  this.mac2, this.systemTime});
    }

    public String getSystemTradeSeq() {
        return systemTradeSeq;
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public String getTerminalTradeSeq() {
        return terminalTradeSeq;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getMac2() {
        return mac2;
    }

    public String getSystemTime() {
        return systemTime;
    }
}
