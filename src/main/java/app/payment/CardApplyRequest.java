/*
 * Builds a card apply request. Six chained setters store terminal, issuer and card fields, and
 * buildBody writes each one as a text child of a BODY_TAG element. The setters do no checking, so
 * any value they receive, null included, is passed straight to AppConfig.createTextElement.
 * getType supplies the message type code used alongside the body.
 */
package app.payment;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.util.AppConfig;

public class CardApplyRequest extends BaseMessage {

    private String terminalNo;
    private String issuerMainCode;
    private String issuerSubCode;
    private String cardNo;
    private String cardMainType;
    private String cardSubType;

    public CardApplyRequest(String key, String seq, Date date){
        super(key, seq, date);
    }

    public CardApplyRequest setTerminalNo(String v){
        terminalNo = v;
        return this;
    }

    public CardApplyRequest setIssuerMainCode(String v){
        issuerMainCode = v;
        return this;
    }

    public CardApplyRequest setIssuerSubCode(String v){
        issuerSubCode = v;
        return this;
    }

    public CardApplyRequest setCardNo(String v){
        cardNo = v;
        return this;
    }

    public CardApplyRequest setCardMainType(String v){
        cardMainType = v;
        return this;
    }

    public CardApplyRequest setCardSubType(String v) {
        cardSubType = v;
        return this;
    }

    @Override
    public Element buildBody(Document document) {
        Element root = document.createElement(BODY_TAG);
        // Children appear in the output in this append order, terminalNo through cardSubType,
        // independent of the order in which the setters were called.
        root.appendChild(AppConfig.createTextElement(document, "terminalNo", terminalNo));
        root.appendChild(AppConfig.createTextElement(document,
                "issuerMainCode", issuerMainCode));
        root.appendChild(AppConfig.createTextElement(document, "issuerSubCode", issuerSubCode));
        root.appendChild(AppConfig.createTextElement(document, "cardNo", cardNo));
        root.appendChild(AppConfig.createTextElement(document, "cardMainType", cardMainType));
        root.appendChild(AppConfig.createTextElement(document, "cardSubType", cardSubType));
        return root;
    }

    @Override
    public int getType() {
        return 0x57;
    }
}
