/*
 * Builds a card issue request from card number, main and sub type, and deposit. Each setter
 * returns this for chaining. buildBody writes the four values as text children of a BODY_TAG
 * element with no validation.
 */
package app.payment;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.util.AppConfig;

public class CardIssueRequest extends BaseMessage {
    private String cardNo;
    private String cardMainType;
    private String cardSubType;
    private String deposit;

    public CardIssueRequest(String key, String seq, Date date){
        super(key, seq, date);
    }

    @Override
    public Element buildBody(Document document) {
        Element root = document.createElement(BODY_TAG);

        // Children are written in this order, cardNo first and deposit last, independent of the
        // order in which the setters were called.
        root.appendChild(AppConfig.createTextElement(document, "cardNo", cardNo));
        root.appendChild(AppConfig.createTextElement(document, "cardMainType", cardMainType));
        root.appendChild(AppConfig.createTextElement(document, "cardSubType", cardSubType));
        root.appendChild(AppConfig.createTextElement(document, "deposit", deposit));
        return root;
    }

    @Override
    public int getType() {
        return 0x54;
    }

    public CardIssueRequest setCardNo(String v){
        cardNo = v;
        return this;
    }

    public CardIssueRequest setCardMainType(String v){
        cardMainType = v;
        return this;
    }

    public CardIssueRequest setCardSubType(String v){
        cardSubType = v;
        return this;
    }

    public CardIssueRequest setDeposit(String v){
        deposit = v;
        return this;
    }
}
