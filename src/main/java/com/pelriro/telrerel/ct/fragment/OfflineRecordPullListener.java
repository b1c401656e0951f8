/*
 * Sets the pull arrow inside the offline record list's empty view to the down arrow on every pull
 * event, whatever the pull state or direction.
 */
package com.pelriro.telrerel.ct.fragment;

import android.widget.ImageView;

import app.telrerel.util.DebugLog;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.pelriro.telrerel.ct.R;

class OfflineRecordPullListener implements PullToRefreshBase.OnPullEventListener {
		final OfflineRecordFragment fragment;

		OfflineRecordPullListener(OfflineRecordFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onPullEvent(PullToRefreshBase refreshView, PullToRefreshBase.State state, PullToRefreshBase.Mode direction) {
			ImageView pullArrow = null;
			// If the list has no empty view or the found view is not an ImageView, the exception
			// is only logged and the arrow is left unchanged.
			try {
				pullArrow = (ImageView) fragment.listView.getEmptyView().findViewById(R.id.pull_arrow);
			}
			catch (Exception e) {
				DebugLog.logWarn(OfflineRecordFragment.TAG, e.getMessage());
			}
			if (pullArrow != null) {
				pullArrow.setImageResource(R.drawable.arrow_down);
			}
		}
	}
