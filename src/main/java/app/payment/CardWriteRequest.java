/*
 * Builds a card write request carrying thirteen string fields: terminal, card, issuer, flag,
 * deposit, type, date, test-card, reserve and card-random values. Each setter stores its value
 * unchecked and returns this, so a request is assembled in one chain. buildBody then emits every
 * field as a text child of a BODY_TAG element. Unset fields stay null and are handed to
 * AppConfig.createTextElement as null. Setter order has no effect on the output; only the append
 * sequence in buildBody decides the child order.
 */
package app.payment;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.util.AppConfig;

public class CardWriteRequest extends BaseMessage {

    private String terminalNo;
    private String cardNo;
    private String issuerCode;
    private String issuerSeq;
    private String enableFlag;
    private String deposit;
    private String cardMainType;
    private String cardSubType;
    private String cardValidDate;
    private String saleDate;
    private String isTestCard;
    private String reserve;
    /**
     * Declared last but written third in the body, straight after cardNo.
     */
    private String cardRandom;

    public CardWriteRequest(String key, String seq, Date date){
        super(key, seq, date);
    }


    public CardWriteRequest setTerminalNo(String v){
        terminalNo = v;
        return this;
    }

    public CardWriteRequest setCardNo(String v){
        cardNo = v;
        return this;
    }

    public CardWriteRequest setIssuerCode(String v){
        issuerCode = v;
        return this;
    }

    public CardWriteRequest setIssuerSeq(String v){
        issuerSeq = v;
        return this;
    }

    public CardWriteRequest setEnableFlag(String v){
        enableFlag = v;
        return this;
    }

    public CardWriteRequest setDeposit(String v){
        deposit = v;
        return this;
    }

    public CardWriteRequest setCardMainType(String v){
        cardMainType = v;
        return this;
    }

    public CardWriteRequest setCardSubType(String v){
        cardSubType = v;
        return this;
    }

    public CardWriteRequest setCardValidDate(String v){
        cardValidDate = v;
        return this;
    }

    public CardWriteRequest setSaleDate(String v){
        saleDate = v;
        return this;
    }

    public CardWriteRequest setIsTestCard(String v){
        isTestCard = v;
        return this;
    }

    public CardWriteRequest setReserve(String v){
        reserve = v;
        return this;
    }

    public CardWriteRequest setCardRandom(String v){
        cardRandom = v;
        return this;
    }

    @Override
    public Element buildBody(Document document) {
        Element root = document.createElement(BODY_TAG);
        // The append order sets the order of child elements: terminalNo, cardNo, cardRandom, then
        // the issuer fields, flags, deposit, types, dates, isTestCard and reserve. Reordering
        // these lines changes the message layout.
        root.appendChild(AppConfig.createTextElement(document, "terminalNo", terminalNo));
        root.appendChild(AppConfig.createTextElement(document, "cardNo", cardNo));
        root.appendChild(AppConfig.createTextElement(document, "cardRandom", cardRandom));
        root.appendChild(AppConfig.createTextElement(document, "issuerCode", issuerCode));
        root.appendChild(AppConfig.createTextElement(document, "issuerSeq", issuerSeq));
        root.appendChild(AppConfig.createTextElement(document, "enableFlag", enableFlag));
        root.appendChild(AppConfig.createTextElement(document, "deposit", deposit));
        root.appendChild(AppConfig.createTextElement(document, "cardMainType", cardMainType));
        root.appendChild(AppConfig.createTextElement(document, "cardSubType", cardSubType));
        root.appendChild(AppConfig.createTextElement(document, "cardValidDate", cardValidDate));
        root.appendChild(AppConfig.createTextElement(document, "saleDate", saleDate));
        root.appendChild(AppConfig.createTextElement(document, "isTestCard", isTestCard));
        root.appendChild(AppConfig.createTextElement(document, "reserve", reserve));
        return root;
    }

    @Override
    public int getType() {
        return 0x55;
    }
}
