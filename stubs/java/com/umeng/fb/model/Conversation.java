/*
 * Stand-in for com.umeng.fb.model.Conversation (Umeng feedback SDK), the feedback replacement: the
 * app's one conversation, kept in the app's files (umeng_fb_conversation.json). sync() runs off the
 * main thread: it sends the unsent user replies to the back-end replacement
 * (POST serverBaseUrl + /telrerel/feedback, JSON), takes back the developer
 * replies not delivered before, and reports on the main thread.
 */
package com.umeng.fb.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.pelriro.telrerel.ct.communicate.ApiConstants;
import com.umeng.fb.SyncListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class Conversation {

    public static final String PREFS = "umeng_fb";
    private static Conversation shared;

    private final File file;
    private final String installId;
    private final List<Reply> replies = new ArrayList<Reply>();
    private final Handler main = new Handler(Looper.getMainLooper());

    private Conversation(Context context, File file) {
        this.file = file;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getString("install_id", null) == null) {
            prefs.edit().putString("install_id", UUID.randomUUID().toString()).commit();
        }
        installId = prefs.getString("install_id", null);
        load();
    }

    /** The app's one conversation, read from the app's files on first use. */
    public static synchronized Conversation of(Context context) {
        File file = new File(context.getFilesDir(), "umeng_fb_conversation.json");
        if (shared == null || !shared.file.equals(file)) {
            shared = new Conversation(context, file);
        }
        return shared;
    }

    /** The live list, oldest first; changed only on the main thread. */
    public List<Reply> getReplyList() {
        return replies;
    }

    public void addUserReply(String content) {
        Reply reply = new Reply();
        reply.content = content;
        reply.type = "user_reply";
        reply.status = "not_sent";
        reply.created_at = System.currentTimeMillis();
        replies.add(reply);
        save();
    }

    public void sync(final SyncListener listener) {
        final List<Reply> sending = new ArrayList<Reply>();
        final JSONArray sent = new JSONArray();
        try {
            for (Reply reply : replies) {
                if ("user_reply".equals(reply.type) && "not_sent".equals(reply.status)) {
                    reply.status = "sending";
                    sending.add(reply);
                    sent.put(new JSONObject().put("content", reply.content).put("created_at", reply.created_at));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        new Thread(new Runnable() {
            public void run() {
                final JSONArray dev = post(null, sent);
                main.post(new Runnable() {
                    public void run() {
                        for (Reply reply : sending) {
                            reply.status = dev == null ? "not_sent" : "sent";
                        }
                        addDevReplies(dev);
                        List<Reply> fresh = new ArrayList<Reply>();
                        for (Reply reply : replies) {
                            if (reply.fresh) {
                                reply.fresh = false;
                                fresh.add(reply);
                            }
                        }
                        save();
                        listener.onSendUserReply(dev == null ? new ArrayList<Reply>() : sending);
                        listener.onReceiveDevReply(fresh);
                    }
                });
            }
        }, "feedback-sync").start();
    }

    /** Sends the contact details (blocking); developer replies it brings wait for the next sync. */
    public void sendContact(JSONObject contact) {
        final JSONArray dev = post(contact, new JSONArray());
        main.post(new Runnable() {
            public void run() {
                addDevReplies(dev);
                save();
            }
        });
    }

    private void addDevReplies(JSONArray dev) {
        for (int i = 0; dev != null && i < dev.length(); i++) {
            JSONObject object = dev.optJSONObject(i);
            Reply reply = new Reply();
            reply.content = object.optString("content");
            reply.type = "dev_reply";
            reply.created_at = object.optLong("created_at", System.currentTimeMillis());
            reply.fresh = true;
            replies.add(reply);
        }
    }

    /** One exchange with the back-end; the developer replies it gives, or null on any failure. */
    private JSONArray post(JSONObject contact, JSONArray sent) {
        try {
            JSONObject body = new JSONObject().put("installId", installId).put("replies", sent);
            if (contact != null) {
                body.put("contact", contact);
            }
            HttpURLConnection conn = (HttpURLConnection) new URL(ApiConstants.serverBaseUrl + "/telrerel/feedback").openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            conn.setDoOutput(true);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            if (conn.getResponseCode() != 200) {
                return null;
            }
            JSONObject answer = new JSONObject(new String(readAll(conn.getInputStream()), "UTF-8"));
            return "00000".equals(answer.optString("returnCode")) ? answer.getJSONArray("replies") : null;
        } catch (Exception e) {
            return null;
        }
    }

    private void load() {
        if (!file.exists()) {
            return;
        }
        try {
            JSONArray array = new JSONArray(new String(readAll(new FileInputStream(file)), "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                Reply reply = new Reply();
                reply.content = object.optString("content");
                reply.type = object.optString("type");
                // A reply still "sending" when the app stopped is sent again.
                reply.status = "sending".equals(object.optString("status", null)) ? "not_sent" : object.optString("status", null);
                reply.created_at = object.optLong("created_at");
                reply.fresh = object.optBoolean("fresh");
                replies.add(reply);
            }
        } catch (Exception e) {
            replies.clear();
        }
    }

    private void save() {
        try {
            JSONArray array = new JSONArray();
            for (Reply reply : replies) {
                array.put(new JSONObject().put("content", reply.content).put("type", reply.type)
                        .put("status", reply.status).put("created_at", reply.created_at).put("fresh", reply.fresh));
            }
            OutputStream out = new FileOutputStream(file);
            out.write(array.toString().getBytes("UTF-8"));
            out.close();
        } catch (Exception e) {
            // kept in memory; written again with the next change
        }
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }
}
