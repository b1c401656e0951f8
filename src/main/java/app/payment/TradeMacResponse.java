/*
 * Parses a trade MAC response holding a trade date and a MAC string. Both must be non-empty for
 * hasValidBody to pass.
 */
package app.payment;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Element;

import app.util.AppConfig;

public class TradeMacResponse extends ResponseMessage {
    private String tradeDate;
    private String mac;

    public TradeMacResponse(String data, boolean encoded) throws UnsupportedEncodingException {
        super(data, encoded);
    }

    @Override
    protected void parseBody(Element body) {
        // A missing tag makes item(0) null, so getTextContent throws NullPointerException here.
        tradeDate = body.getElementsByTagName("tradeDate").item(0).getTextContent();
        mac = body.getElementsByTagName("mac").item(0).getTextContent();
    }

    @Override
    protected boolean hasValidBody() {
        return !AppConfig.anyEmpty(new String[]{tradeDate, mac});
    }

    public String getTradeDate() {
        return tradeDate;
    }

    public String getMac() {
        return mac;
    }
}
