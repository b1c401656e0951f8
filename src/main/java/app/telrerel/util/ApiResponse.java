/*
 * Parses a JSON reply into its return code, memo and optional content object, and reports success
 * when the return code equals the success code held in SignedResponseParser.
 */
package app.telrerel.util;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiResponse {
    private String returnCode;
    private String memo;
    private JSONObject content;

    public ApiResponse(String rawResponse) throws JSONException {
        JSONObject jsonObj = new JSONObject(rawResponse);
        // getString throws JSONException when either key is missing, while a missing or non-object
        // content just leaves content null.
        returnCode = jsonObj.getString(ResponseKeys.KEY_RETURN_CODE);
        memo = jsonObj.getString(SignedResponseParser.KEY_MEMO);
        content = jsonObj.optJSONObject(ResponseKeys.KEY_CONTENT);
    }

    public boolean isSuccess() {
        return returnCode.equals(SignedResponseParser.SUCCESS_CODE);
    }

    public String getReturnCode() {
        return returnCode;
    }

    public String getMemo() {
        return memo;
    }

    public JSONObject getContent() {
        return content;
    }
}
