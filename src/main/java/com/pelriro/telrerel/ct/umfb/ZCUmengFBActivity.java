/*
 * Shows the feedback conversation as a chat list and lets the user add to it. onCreate binds views
 * and listeners and creates the feedback agent and default conversation. When a card is known, it
 * also attaches card details to the user contact info. It then builds ReplyAdapter and starts a
 * sync. The package-private fields are shared with SendClickListener, RefreshListener,
 * ConversationSyncListener and UserInfoUpdater, which call syncConversation and scrollToBottom.
 * The adapter reads the conversation live, so notifyDataSetChanged after any change is enough to
 * redraw.
 */
package com.pelriro.telrerel.ct.umfb;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.telrerel.util.AppUtils;

import tracking.ActivityTracker;

import com.umeng.fb.FeedbackAgent;
import com.umeng.fb.model.Conversation;
import com.umeng.fb.model.Reply;
import com.umeng.fb.model.UserInfo;
import com.pelriro.telrerel.ct.R;
import com.pelriro.telrerel.ct.TelrerelApplication;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class ZCUmengFBActivity extends Activity {

	private static final String TAG = AppUtils.getLogTag(ZCUmengFBActivity.class);
	private Context context;
	private TelrerelApplication app;
	FeedbackAgent feedbackAgent;
	Conversation conversation;
	ReplyAdapter adapter;
	EditText inputField;

	SwipeRefreshLayout refreshLayout;
	private Button sendButton;
	private ListView replyList;

	/**
	 * Adapter view type ids: TYPE_USER and TYPE_DEV must stay within 0 to TYPE_COUNT minus 1, as
	 * ListView requires.
	 */
	private final int TYPE_COUNT = 2;

	private final int TYPE_USER = 0;
	private final int TYPE_DEV = 1;

	private void bindViews() {
		replyList = (ListView) findViewById(R.id.fb_reply_list);
		sendButton = (Button) findViewById(R.id.fb_send_btn);
		inputField = (EditText) findViewById(R.id.fb_send_content);
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.fb_reply_refresh);

		sendButton.setOnClickListener(new SendClickListener(this));

		refreshLayout.setOnRefreshListener(new RefreshListener(this));
	}

	final void syncConversation() {
		conversation.sync(new ConversationSyncListener(this));
	}

	final void scrollToBottom() {
		// Skips scrolling on an empty list; otherwise it targets the position equal to the count,
		// one past the last index.
		if (adapter.getCount() > 0) {
			replyList.smoothScrollToPosition(adapter.getCount());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.umeng_activity_custom);
		context = this;
		app = (TelrerelApplication) getApplication();

		bindViews();

		feedbackAgent = new FeedbackAgent(this);
		// The conversation comes from a second agent instance, not from feedbackAgent.
		conversation = new FeedbackAgent(this).getDefaultConversation();
		// Contact info is changed only when the app holds card data. Existing contact entries are
		// kept, and printNo and balance are overwritten.
		if (app.getCardInfo() != null) {
			UserInfo info = feedbackAgent.getUserInfo();
			if (info == null) {
				info = new UserInfo();
			}
			Map<String, String> contact = info.getContact();
			if (contact == null) {
				contact = new HashMap<String, String>();
			}
			contact.put("printNo", app.getCardInfo().getPrintNo());
			contact.put("balance", app.getCardInfo().getBalance().toString());
			info.setContact(contact);
			feedbackAgent.setUserInfo(info);
			// updateUserInfo runs off the main thread, after setUserInfo has stored the new info.
			new Thread(new UserInfoUpdater(this)).start();
		}
		// Created after conversation is assigned, because every adapter method reads the
		// conversation's reply list.
		adapter = new ReplyAdapter();
		replyList.setAdapter(adapter);

		// Initial sync; ConversationSyncListener redraws and scrolls when developer replies
		// arrive.
		syncConversation();
	}

	@Override
	protected void onPause() {
		super.onPause();
		ActivityTracker.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		ActivityTracker.onResume(this);
	}

	class ReplyAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			return conversation.getReplyList().size();
		}

		@Override
		public Object getItem(int position) {
			return conversation.getReplyList().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return TYPE_COUNT;
		}

		@Override
		public int getItemViewType(int position) {
			// Only the type dev_reply counts as a developer reply; any other or null type is shown
			// as a user reply.
			Reply reply = conversation.getReplyList().get(position);
			if ("dev_reply".equals(reply.type)) {
				return TYPE_DEV;
			} else {
				return TYPE_USER;
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			Reply reply = conversation.getReplyList().get(position);
			ReplyViewHolder holder = null;
			// A recycled convertView matches this row's view type, so the holder taken from getTag
			// fits the layout inflated here.
			if (v == null) {
				if ("dev_reply".equals(reply.type)) {
					v = LayoutInflater.from(context).inflate(R.layout.umeng_custom_fb_dev_reply, null);
				} else {
					v = LayoutInflater.from(context).inflate(R.layout.umeng_custom_fb_user_reply, null);
				}

				holder = new ReplyViewHolder();
				holder.contentView = (TextView) v.findViewById(R.id.fb_reply_content);
				holder.progressBar = ((ProgressBar) v.findViewById(R.id.fb_reply_progressBar));
				holder.failedIcon = ((ImageView) v.findViewById(R.id.fb_reply_state_failed));
				holder.dateView = (TextView) v.findViewById(R.id.fb_reply_date);
				v.setTag(holder);

			} else {
				holder = (ReplyViewHolder) v.getTag();
			}

			holder.contentView.setText(reply.content);

			// Send status appears only on user rows: not_sent shows the failure icon, sending
			// shows the progress bar, and any other status hides both.
			if (!"dev_reply".equals(reply.type)) {
				if ("not_sent".equals(reply.status)) {
					holder.failedIcon.setVisibility(View.VISIBLE);
				} else {
					holder.failedIcon.setVisibility(View.GONE);
				}

				if ("sending".equals(reply.status)) {
					holder.progressBar.setVisibility(View.VISIBLE);
				} else {
					holder.progressBar.setVisibility(View.GONE);
				}
			}

			// show a timestamp when the next reply came more than 100 seconds later
			if ((position + 1) < conversation.getReplyList().size()) {
				Reply nextReply = conversation.getReplyList().get(position + 1);
				if (nextReply.created_at - reply.created_at > 100000) {
					Date date = new Date(reply.created_at);
					SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
					holder.dateView.setText(format.format(date));
					holder.dateView.setVisibility(View.VISIBLE);
				}
			}

			return v;
		}

		class ReplyViewHolder {
			TextView contentView;
			ProgressBar progressBar;
			ImageView failedIcon;
			TextView dateView;
		}
	}

}
