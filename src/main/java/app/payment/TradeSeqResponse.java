/*
 * Parses a response whose body carries a system and a terminal trade sequence number. The base
 * constructor calls parseBody, and isSuccess uses hasValidBody to require that both are non-empty
 * under AppConfig.anyEmpty.
 */
package app.payment;

import java.io.UnsupportedEncodingException;

import org.w3c.dom.Element;

import app.util.AppConfig;

public class TradeSeqResponse extends ResponseMessage {
    private String systemTradeSeq;
    private String terminalTradeSeq;

    public TradeSeqResponse(String input, boolean encoded) throws UnsupportedEncodingException {
        super(input, encoded);
    }

    @Override
    protected void parseBody(Element el) {
        // A missing tag makes item(0) return null, and the lookup then throws NullPointerException
        // while the object is being constructed.
        systemTradeSeq = el.getElementsByTagName("systemTradeSeq").item(0).getTextContent();
        terminalTradeSeq = el.getElementsByTagName("terminalTradeSeq").item(0).getTextContent();
    }

    @Override
    protected boolean hasValidBody() {
        return !AppConfig.anyEmpty(new String[]{systemTradeSeq, terminalTradeSeq});
    }

    public void setSystemTradeSeq(String systemTradeSeq) {
        this.systemTradeSeq = systemTradeSeq;
    }

    public void setTerminalTradeSeq(String terminalTradeSeq) {
        this.terminalTradeSeq = terminalTradeSeq;
    }

    public String getSystemTradeSeq() {
        return systemTradeSeq;
    }

    public String getTerminalTradeSeq() {
        return terminalTradeSeq;
    }
}
