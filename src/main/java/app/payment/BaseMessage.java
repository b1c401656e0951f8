/*
 * Base for outgoing request messages: toXml builds a single-root XML tree and serializes it
 * through AppConfig. The root is an info element holding a head, filled from the shared token,
 * message id, timestamp and the subclass's type number, and a body built by the subclass.
 * Subclasses supply only getType and buildBody, and toBase64 encodes the same XML for transport.
 */
package app.payment;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.util.AppConfig;

public abstract class BaseMessage implements MessageConstants {
    protected String token;
    protected String msgId;
    protected Date timestamp;

    public BaseMessage(String token, String msgId, Date timestamp) {
        this.token = token;
        this.msgId = msgId;
        this.timestamp = timestamp;
    }

    public String toXml() {
        Document document = AppConfig.newDocument();
        Element elInfo = document.createElement(INFO_TAG);
        Element elHead = buildHead(document);
        Element elBody = buildBody(document);
        elInfo.appendChild(elHead);
        elInfo.appendChild(elBody);
        // The info element is attached to the document last, after head and body are added, giving
        // the tree info, then head, then body.
        document.appendChild(elInfo);
        return AppConfig.documentToString(document);
    }

    public Element buildHead(Document document) {
        Element elHead = document.createElement(HEAD_TAG);
        // Concatenation with an empty string turns the int type into its decimal text, e.g. 81
        // becomes "81".
        elHead.appendChild(AppConfig.createTextElement(document, TYPE_TAG, "" + getType()));
        elHead.appendChild(AppConfig.createTextElement(document, TOKEN_TAG, token));
        elHead.appendChild(AppConfig.createTextElement(document, MSG_ID_TAG, msgId));
        elHead.appendChild(AppConfig.createTextElement(document, TIMESTAMP_TAG, AppConfig.dateFormat.format(timestamp)));
        return elHead;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    public String toBase64() throws UnsupportedEncodingException {
        // The XML is UTF-8 encoded before Base64, and Android's DEFAULT flag inserts line breaks
        // in long output and ends it with a newline.
        return Base64.encodeToString(toXml().getBytes("UTF-8"), Base64.DEFAULT);
    }

    /**
     * Convert itself to a <body> element in xml dom, needs to be implemented in sub classes
     *
     * @param document The document object
     * @return The converted body element
     */
    public abstract Element buildBody(Document document);

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    /**
     * Get the type data of head element, should be implemented in sub-classes
     *
     * @return the message type
     */
    public abstract int getType();

    public String getToken() {
        return token;
    }

    public String getMsgId() {
        return msgId;
    }

    public Date getTimestamp() {
        return timestamp;
    }
}
