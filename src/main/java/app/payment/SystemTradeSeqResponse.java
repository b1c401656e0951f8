/*
 * Parses a response carrying a single systemTradeSeq string. The body is valid only when that
 * string is not empty.
 */
package app.payment;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Element;

import app.util.AppConfig;

public class SystemTradeSeqResponse extends ResponseMessage {
    private String systemTradeSeq;

    public SystemTradeSeqResponse(String data, boolean encoded)
            throws UnsupportedEncodingException {
        super(data, encoded);
    }

    @Override
    protected void parseBody(Element body) {
        // If the tag is absent, item(0) returns null and this line throws NullPointerException.
        systemTradeSeq = body.getElementsByTagName("systemTradeSeq").item(0)
                .getTextContent();
    }

    @Override
    protected boolean hasValidBody() {
        return !AppConfig.anyEmpty(new String[]{systemTradeSeq});
    }

    public String getSystemTradeSeq() {
        return systemTradeSeq;
    }
}
