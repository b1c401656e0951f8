/*
 * Holds a user's phone number, read from the phoneNo key of a JSON object and changeable through a
 * setter.
 */
package app.account;

import org.json.JSONObject;

public class UserInfo {
    private String phoneNo;

    public UserInfo(JSONObject user) {
        this.phoneNo = user.optString("phoneNo");
    }

    public String getPhoneNo() {
        return phoneNo;
    }

    public void setPhoneNo(String phoneNo) {
        this.phoneNo = phoneNo;
    }
}
