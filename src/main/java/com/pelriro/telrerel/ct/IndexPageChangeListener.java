/*
 * Keeps IndexActivity's action-bar tabs in step with its ViewPager. When a page is selected by
 * swiping, the tab at the same position is selected, so page and tab positions must match.
 */
package com.pelriro.telrerel.ct;

import android.app.ActionBar;
import android.support.v4.view.ViewPager;

class IndexPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
	final IndexActivity activity;
	
	final ActionBar actionBar;
	
	IndexPageChangeListener(IndexActivity indexActivity, ActionBar aBar) {
		super();
		this.activity = indexActivity;
		this.actionBar = aBar;
	}

	@Override
	public void onPageSelected(int position) {
		// When swiping between pages, select the
		// corresponding tab.
		actionBar.setSelectedNavigationItem(position);
	}
}
