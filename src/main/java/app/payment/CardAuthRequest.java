/*
 * Builds a card authentication request. Chained setters store the terminal number, card number,
 * card random and app info. buildBody writes the four values as text children of a BODY_TAG
 * element without checking them.
 */
package app.payment;

import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.util.AppConfig;

public class CardAuthRequest extends BaseMessage{

    private String terminalNo;
    private String cardNo;
    private String cardRandom;
    private String appInfo;

    public CardAuthRequest(String key, String seq, Date date){
        super(key, seq, date);
    }

    public CardAuthRequest setTerminalNo(String v){
        terminalNo = v;
        return this;
    }

    public CardAuthRequest setCardNo(String v){
        cardNo = v;
        return this;
    }

    public CardAuthRequest setCardRandom(String v){
        cardRandom = v;
        return this;
    }

    public CardAuthRequest setAppInfo(String v){
        appInfo = v;
        return this;
    }

    @Override
    public Element buildBody(Document document) {
        Element root = document.createElement(BODY_TAG);
        // Children appear in this fixed order: terminalNo, cardNo, cardRandom, appInfo.
        root.appendChild(AppConfig.createTextElement(document, "terminalNo", terminalNo));
        root.appendChild(AppConfig.createTextElement(document, "cardNo", cardNo));
        root.appendChild(AppConfig.createTextElement(document, "cardRandom", cardRandom));
        root.appendChild(AppConfig.createTextElement(document, "appInfo", appInfo));
        return root;
    }

    @Override
    public int getType() {
        return 0x56;
    }
}
