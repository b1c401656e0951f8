/*
 * Splits a signed server reply into body and signature, checks the signature with RsaCipher
 * against the server public key, and parses the body into an ApiResponse only when it verifies. A
 * null, too-short or badly signed reply gives null.
 */
package app.telrerel.util;

import app.crypto.RsaCipher;

import org.json.JSONException;

public class SignedResponseParser {

    public static final String KEY_RETURN_CODE = "returnCode";
    public static final String KEY_MEMO = "memo";
    public static final String KEY_CONTENT = "content";

    public static final String SUCCESS_CODE = "00000";

    /**
     * The telrerel.serverKey system property overrides the built-in key when set.
     */
    private static final String PUBLIC_KEY = System.getProperty("telrerel.serverKey", "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDNfjDOpf50Y6h3x71H2JmqkzmKNLuzaB8UDjTkTDmoRn5tQgN8TM5g7XeC8MCZ9/KSPQyQXCi1DdFbGTuIDqHQt3egH0/lbpEdzgjj4BDNENhBqPVvajJBBJdSCCc1BOAAQbVGT+N/Bm0HST5CtOLWEoQRcZbEbShrGJirtJ1i/QIDAQAB");
    private static final String TAG = AppUtils.getLogTag(SignedResponseParser.class);

    public static ApiResponse parseSignedResponse(String signedResponse) throws JSONException{
        ApiResponse response = null;
        if (signedResponse == null || signedResponse.length() < 173) {
            return response;
        }

        // the last 173 characters hold a separator and the signature
        String body = signedResponse.substring(0, signedResponse.length() - 173);
        // Starting at body.length() + 1 skips one separator character, so sign is the last 172
        // characters: a 200-character reply gives a 27-character body and a sign from index 28.
        String sign = signedResponse.substring(body.length() + 1, signedResponse.length());

        boolean isOk = RsaCipher.verifySha1(body, sign, PUBLIC_KEY);

        if(!isOk){
            DebugLog.logDebug(TAG, "验证签名失败");
        } else {
            response = new ApiResponse(body);
        }

        return response;
    }
}
