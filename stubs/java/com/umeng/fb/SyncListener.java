/*
 * Stand-in for com.umeng.fb.SyncListener (Umeng feedback SDK): the results of one
 * Conversation.sync(), called on the main thread.
 */
package com.umeng.fb;

import com.umeng.fb.model.Reply;

import java.util.List;

public interface SyncListener {

    /** Developer replies not given to any listener before; never null, empty when none. */
    void onReceiveDevReply(List<Reply> replies);

    /** The user replies this sync sent; empty when nothing was sent or sending failed. */
    void onSendUserReply(List<Reply> replies);
}
