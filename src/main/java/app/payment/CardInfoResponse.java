/*
 * Parses a card info response by copying four text fields from the body element. hasValidBody
 * passes only when AppConfig.anyEmpty finds none of them empty.
 */
package app.payment;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Element;

import app.util.AppConfig;

public class CardInfoResponse extends ResponseMessage {
    private String terminalNo;
    private String cardNo;
    private String cardEffDate;
    private String cardExpDate;

    public CardInfoResponse(String data, boolean encoded) throws UnsupportedEncodingException{
        super(data, encoded);
    }

    @Override
    protected void parseBody(Element body) {
        // item(0) is null when a tag is absent, so a missing element makes getTextContent throw
        // NullPointerException rather than leaving the field empty.
        terminalNo = body.getElementsByTagName("terminalNo").item(0).getTextContent();
        cardNo = body.getElementsByTagName("cardNo").item(0).getTextContent();
        cardEffDate = body.getElementsByTagName("cardEffDate").item(0).getTextContent();
        cardExpDate = body.getElementsByTagName("cardExpDate").item(0).getTextContent();
    }

    @Override
    protected boolean hasValidBody() {
        return !AppConfig.anyEmpty(new String[]{terminalNo, cardNo, cardEffDate,
                cardExpDate});
    }

    public String getTerminalNo() {
        return terminalNo;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getCardEffDate() {
        return cardEffDate;
    }

    public String getCardExpDate() {
        return cardExpDate;
    }
}
