/*
 * Hides the load-more button, keeping its space so the list does not shift, shows the loading
 * spinner, then starts the fragment's LoadOlderTask.
 */
package com.pelriro.telrerel.ct.fragment;

import android.view.View;

class RecordButtonListener implements View.OnClickListener {

		final RecordFragment fragment;

		RecordButtonListener(RecordFragment fragment) {
			this.fragment = fragment;
		}

		@Override
		public void onClick(View v) {
			fragment.loadMoreButton.setVisibility(View.INVISIBLE);
			fragment.loadingProgress.setVisibility(View.VISIBLE);
			fragment.new LoadOlderTask().execute();
		}
	}
