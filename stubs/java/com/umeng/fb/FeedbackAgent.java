/*
 * Stand-in for com.umeng.fb.FeedbackAgent (Umeng feedback SDK), the feedback replacement: gives the
 * app's one conversation (kept in the app's files, see Conversation) and keeps the user's contact
 * details in the app's preferences; updateUserInfo sends them to the back-end replacement.
 */
package com.umeng.fb;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.UserInfo;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FeedbackAgent {

    private final Context context;

    public FeedbackAgent(Context context) {
        this.context = context.getApplicationContext();
    }

    public Conversation getDefaultConversation() {
        return Conversation.of(context);
    }

    /** The stored contact details, or null when none were set. */
    public UserInfo getUserInfo() {
        String json = prefs().getString("contact", null);
        if (json == null) {
            return null;
        }
        Map<String, String> contact = new HashMap<String, String>();
        try {
            JSONObject object = new JSONObject(json);
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                contact.put(key, object.getString(key));
            }
        } catch (Exception e) {
            return null;
        }
        UserInfo info = new UserInfo();
        info.setContact(contact);
        return info;
    }

    public void setUserInfo(UserInfo info) {
        Map<String, String> contact = info.getContact();
        prefs().edit().putString("contact", (contact == null ? new JSONObject() : new JSONObject(contact)).toString()).commit();
    }

    /** Sends the stored contact details; blocks, so call it off the main thread. */
    public void updateUserInfo() {
        UserInfo info = getUserInfo();
        if (info != null) {
            getDefaultConversation().sendContact(new JSONObject(info.getContact()));
        }
    }

    private SharedPreferences prefs() {
        return context.getSharedPreferences(Conversation.PREFS, Context.MODE_PRIVATE);
    }
}
