/*
 * Base for parsed responses. The constructor optionally Base64-decodes the input, parses it as
 * XML, reads msgId, timestamp, returnCode and errorDes from the head, and then hands the body
 * element to the subclass's parseBody. isSuccess checks that the head fields and the subclass body
 * values are present, while isSuccessCode checks only the return code against the success
 * constant.
 */
package app.payment;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import app.util.AppConfig;

public abstract class ResponseMessage implements MessageConstants {
    // head fields
    protected String msgId;
    protected String returnCode;
    protected String errorDes;
    protected Date timestamp;

    public ResponseMessage(String input, boolean encoded) throws UnsupportedEncodingException {
        Document document = AppConfig.parseDocument(encoded ? AppConfig.base64DecodeString(input) :
                input);
        // The document's first child node is taken as the info root and cast to Element; a leading
        // non-element node would make the cast fail.
        Element elInfo = (Element) document.getChildNodes().item(0);
        Element elHead = (Element) elInfo.getElementsByTagName(HEAD_TAG).item(0);
        parseHead(elHead);
        Element elBody = (Element) elInfo.getElementsByTagName(BODY_TAG).item(0);
        // parseBody runs from this constructor before the subclass's own field initializers.
        // Subclass fields must therefore not have initializers, or they will overwrite what was
        // parsed.
        parseBody(elBody);
    }

    private boolean hasRequiredFields() {
        return !AppConfig.anyEmpty(new String[]{returnCode, msgId}) && timestamp != null;
    }

    public void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    protected void parseHead(Element el) {
        msgId = el.getElementsByTagName(MSG_ID_TAG).item(0).getTextContent();
        try {
            timestamp = AppConfig.dateFormat.parse(el.getElementsByTagName(TIMESTAMP_TAG).item(0)
                    .getTextContent());
        } catch (ParseException e) {
            // A bad timestamp becomes an unchecked exception, so constructing the response fails
            // instead of leaving timestamp null.
            throw new RuntimeException("时间格式错误：" + e.getLocalizedMessage());
        }
        returnCode = el.getElementsByTagName(RETURN_CODE_TAG).item(0).getTextContent();
        errorDes = el.getElementsByTagName(ERROR_DES_TAG).item(0).getTextContent();
    }

    public boolean isSuccess() {
        return hasRequiredFields() && hasValidBody();
    }

    public void setReturnCode(String returnCode) {
        this.returnCode = returnCode;
    }

    protected abstract void parseBody(Element element);

    public boolean isSuccessCode() {
        return SUCCESS_CODE.equals(returnCode);
    }

    public void setErrorDes(String errorDes) {
        this.errorDes = errorDes;
    }

    protected abstract boolean hasValidBody();

    public String getMsgId() {
        return msgId;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getReturnCode() {
        return returnCode;
    }

    public String getErrorDes() {
        return errorDes;
    }
}
