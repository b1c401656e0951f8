/*
 * Stand-in for com.umeng.fb.model.Reply (Umeng feedback SDK): one message of the conversation.
 * type is "user_reply" or "dev_reply"; a user reply's status is "not_sent", "sending" or "sent".
 */
package com.umeng.fb.model;

public class Reply {

    public String content;
    public String type;
    public String status;
    /** Milliseconds since 1970. */
    public long created_at;

    /** A developer reply not yet given to a SyncListener. */
    boolean fresh;
}
