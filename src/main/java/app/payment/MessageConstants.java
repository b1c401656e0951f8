/*
 * Shared names and numbers for the XML message protocol. They cover the element tag strings used
 * when building and parsing head and body, the message type numbers written into the head, and the
 * return code that isSuccessCode compares to mark success.
 */
package app.payment;

public interface MessageConstants {
    int CODE_12 = 12;
    int CODE_13 = 13;
    int CODE_14 = 14;
    int CODE_15 = 15;
    int CODE_16 = 16;
    int CODE_17 = 17;
    int CODE_18 = 18;
    int CODE_19 = 19;
    int CODE_20 = 20;
    int CODE_21 = 21;
    int CODE_22 = 22;
    int CODE_23 = 23;
    int CODE_24 = 24;
    int CODE_25 = 25;
    int CODE_26 = 26;
    int CODE_27 = 27;
    int CODE_90 = 90;
    String INFO_TAG = "info";
    String HEAD_TAG = "head";
    String BODY_TAG = "body";
    String TYPE_TAG = "type";
    String TOKEN_TAG = "token";
    String MSG_ID_TAG = "msgId";
    String TIMESTAMP_TAG = "timestamp";
    String TIMESTAMP_FIELD = "timestamp";
    String MSG_ID_FIELD = "msgId";
    String RETURN_CODE_TAG = "returnCode";
    String ERROR_DES_TAG = "errorDes";
    String SUCCESS_CODE = "00000";
    /**
     * RechargeRequest and ConsumeRequest report these two values from getType.
     */
    int TYPE_RECHARGE = 80;
    int TYPE_CONSUME = 81;
    int TYPE_82 = 82;
    int TYPE_83 = 83;
    int TYPE_84 = 84;
    int TYPE_85 = 85;
    int TYPE_86 = 86;
    int TYPE_87 = 87;
    int CODE_10 = 10;
    int CODE_11 = 11;

}
