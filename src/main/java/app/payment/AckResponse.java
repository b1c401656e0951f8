/*
 * Response with no body fields: parseBody reads nothing and hasValidBody always returns true, so
 * any body is accepted.
 */
package app.payment;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Element;

public class AckResponse extends ResponseMessage {

    public AckResponse(String xml, boolean encoded) throws UnsupportedEncodingException {
        super(xml, encoded);
    }

    @Override
    protected void parseBody(Element body) {
        return;
    }

    @Override
    protected boolean hasValidBody() {
        return true;
    }
}
