/*
 * Shows a card's transaction records in a pull-to-refresh list and fetches them page by page from
 * PaymentApi. The view is built in onCreateView, which then starts InitialLoadTask. LoadNewerTask
 * and LoadOlderTask fetch the pages on either side of what is already loaded. All three tasks
 * share the records list that backs the SimpleAdapter, and the firstOrgData and lastOrgData
 * cursors read from its two ends. Each task makes its request in doInBackground and merges the
 * result on the UI thread in onPostExecute. onCreate must run first, because every task reads app.
 */
package com.pelriro.telrerel.ct.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import app.dialog.BaseDialog;
import app.dialog.CustomDialog;
import app.security.NativeCrypto;
import app.telrerel.util.ApiResponse;
import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;
import app.util.AppConfig;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelriro.telrerel.ct.R;
import com.pelriro.telrerel.ct.TelrerelApplication;
import com.pelriro.telrerel.ct.communicate.PaymentApi;
import com.pelriro.telrerel.ct.receiver.CardLoadResultReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordFragment extends Fragment implements CardLoadResultReceiver.ResultCallback {

	static final String TAG = AppUtils.getLogTag(RecordFragment.class);

	/**
	 * Built in onCreate on a Handler created on the calling thread, with this fragment as its
	 * callback.
	 */
	public CardLoadResultReceiver receiver;

	private TelrerelApplication app;

	private SimpleAdapter adapter;

	private View footerView;

	private PullToRefreshListView refreshList;

	/**
	 * Each entry is a map from parseRecords. Newer pages are put in front and older pages at the
	 * end, so index 0 and the last index are the two boundaries used as paging cursors.
	 */
	private List records = new ArrayList();

	/**
	 * Keys are the autoboxed Integer record types 1 to 7. A type missing from the map gives a null
	 * record_image.
	 */
	@SuppressLint("UseSparseArrays")
	private Map iconMap = new HashMap();

	/**
	 * Null until the first non-empty page arrives. Sent as the cursor when fetching newer records.
	 */
	private String firstOrgData;

	/**
	 * Null until the first non-empty page arrives. Sent as the cursor when fetching older records.
	 */
	private String lastOrgData;

	private static final int PAGE_SIZE = 10;

	/**
	 * Every element must have an int type and string details and orgData fields. A single bad
	 * element throws, and the whole page is dropped by the caller.
	 */
	private List parseRecords(JSONArray arr) throws JSONException {
		List list = new ArrayList();
		for (int i = 0; i < arr.length(); i++) {
			JSONObject one = arr.getJSONObject(i);
			Map item = new HashMap();
			item.put("record_image", iconMap.get(one.getInt("type")));
			item.put("record_detail", one.getString("details"));
			// orgData is not displayed by the adapter. It is kept only so updateBoundaryOrgData
			// can read the cursors.
			item.put("record_orgData", one.getString("orgData"));
			list.add(item);
		}
		return list;
	}

	/**
	 * Tells the user that listed records are only those already synced to the server, so they may
	 * differ from real card use.
	 */
	private void showHelpDialog() {
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(), "关于刷卡记录", "知道了");
		builder.setContentText("APP中查询到的刷卡记录为已经同步到服务器的刷卡记录，和实际刷卡记录会存在差异，仅供用户参考，不作为消费或者入账依据。");
		builder.setButtonGravity(BaseDialog.Alignment.CENTER);
		builder.setTitleGravity(BaseDialog.Alignment.CENTER);
		CustomDialog dialog = builder.build();
		dialog.show();
	}

	private void initIconMap() {
		iconMap.put(1, R.drawable.ico_rec_recharge);
		iconMap.put(2, R.drawable.ico_rec_bus);
		iconMap.put(3, R.drawable.ico_rec_metro);
		iconMap.put(4, R.drawable.ico_rec_mark);
		iconMap.put(5, R.drawable.ico_rec_park);
		iconMap.put(6, R.drawable.ico_rec_oil);
		iconMap.put(7, R.drawable.ico_rec_other);
	}

	/**
	 * Must run before any task finishes, because the tasks use listView and adapter. The adapter
	 * holds records by reference, so the list must be changed in place, never replaced.
	 */
	private void setupListView() {
		listView = refreshList.getRefreshableView();
		// Starts with a loading placeholder. InitialLoadTask swaps it out when the first page is
		// empty.
		listView.setEmptyView(getActivity().getLayoutInflater().inflate(R.layout.record_list_empty_loading, null));
		adapter = new SimpleAdapter(getActivity(), records, R.layout.record_list_item, new String[] { "record_image", "record_detail" }, new int[] { R.id.record_image, R.id.record_detail });
		listView.setAdapter(adapter);
		refreshList.setOnRefreshListener(new RecordRefreshListener(this));
		refreshList.setOnPullEventListener(new RecordPullListener(this));

	}

	/**
	 * Needs records to be non-empty. Every caller only calls it after adding a non-empty page.
	 * With three records, firstOrgData comes from index 0 and lastOrgData from index 2.
	 */
	private void updateBoundaryOrgData() {
		firstOrgData = (String) ((Map) records.get(0)).get("record_orgData");
		lastOrgData = (String) ((Map) records.get(records.size() - 1)).get("record_orgData");
	}

	/**
	 * Adds the footer at most once. It only adds it when the list has rows and no load-more button
	 * is found in the list yet.
	 */
	private void addLoadMoreFooter() {
		if (listView.getCount() > 0 && listView.findViewById(R.id.btn_loadMore) == null) {
			footerView = getActivity().getLayoutInflater().inflate(R.layout.record_list_load_more, null);
			// These footer views stay null until this line runs. LoadOlderTask.showResult uses
			// them, so it needs the footer to exist.
			loadMoreButton = (TextView) footerView.findViewById(R.id.btn_loadMore);
			loadingProgress = (ProgressBar) footerView.findViewById(R.id.loadingProgress);
			listView.addFooterView(footerView);
			loadMoreButton.setOnClickListener(new RecordButtonListener(this));
		}
	}

	ListView listView;

	TextView loadMoreButton;

	ProgressBar loadingProgress;

	/**
	 * Requests the page that comes after firstOrgData, passing no end cursor.
	 */
	class LoadNewerTask extends AsyncTask<Void, Void, ApiResponse> {

		protected ApiResponse fetchRecords(Void... params) {
			// Every request gets a new UUID and the current time.
			Map commonParams = PaymentApi.buildCommonParams(getActivity(), app.getTerminalNo(), AppConfig.newUuid(), app.getInstallId(), 14, new java.util.Date());
			// signed text: service id, card number, page size and the newest known record
			StringBuffer plainText = new StringBuffer();
			// The text uses the same service id, card number and page size that go into the
			// request. The cursor is appended only when anyEmpty does not report it empty.
			plainText.append(app.getTerminalNo()).append(app.getCardInfo().getPrintNo()).append(String.valueOf(PAGE_SIZE));
			plainText.append(AppConfig.anyEmpty(firstOrgData) ? "" : firstOrgData);
			return PaymentApi.queryCardRecords(commonParams, app.getCardInfo().getPrintNo(), PAGE_SIZE, firstOrgData, null, NativeCrypto.joinEncoded(getActivity().getPackageManager(), plainText.toString()));
		}

		/**
		 * Runs on the UI thread. It calls onRefreshComplete on the refresh list first, on every
		 * outcome, including failures.
		 */
		protected void showResult(ApiResponse result) {
			refreshList.onRefreshComplete();
			if (result == null) {
				AppUtils.makeShortToast(getActivity(), "获取交易记录失败").show();
			} else if (!result.isSuccess()) {
				AppUtils.makeShortToast(getActivity(), result.getReturnCode() + ":" + result.getMemo()).show();
			} else {
				JSONObject data = result.getContent();
				JSONArray eleArray = data == null ? null : data.optJSONArray("items");
				if (eleArray == null) {
					AppUtils.makeShortToast(getActivity(), "获取交易记录失败").show();
				} else {
					List displayRecords = new ArrayList();
					try {
						displayRecords = parseRecords(eleArray);
					} catch (JSONException e) {
						AppUtils.makeShortToast(getActivity(), "获取交易记录失败").show();
						return;
					}
					// The count is taken before the existing records are appended to displayRecords.
					// With 2 new and 10 old records, displayRecords grows to 12, but the toast still
					// reports 2.
					int updateCount = displayRecords.size();
					if (!displayRecords.isEmpty()) {
						// newer records go in front of the existing ones
						displayRecords.addAll(records);
						// Clears and refills the same list object, so the adapter bound to records
						// sees the merged data.
						records.clear();
						records.addAll(displayRecords);
						adapter.notifyDataSetChanged();
						updateBoundaryOrgData();
						addLoadMoreFooter();
					}
					AppUtils.makeShortToast(getActivity(), "找到了 " + updateCount + " 条新记录！").show();
				}
			}
		}

		@Override
		protected ApiResponse doInBackground(Void... params) {
			return fetchRecords(params);
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			if (getActivity() != null) {
				showResult(result);
			}
		}
	}

	/**
	 * Requests the page that comes after lastOrgData, passing no start cursor.
	 */
	class LoadOlderTask extends AsyncTask<Void, Void, ApiResponse> {
		protected ApiResponse fetchRecords(Void... params) {
			Map commonParams = PaymentApi.buildCommonParams(getActivity(), app.getTerminalNo(), AppConfig.newUuid(), app.getInstallId(), 14, new java.util.Date());
			// signed text: service id, card number, page size and the oldest known record
			StringBuffer plainText = new StringBuffer();
			plainText.append(app.getTerminalNo()).append(app.getCardInfo().getPrintNo()).append(String.valueOf(PAGE_SIZE));
			// The appended cursor is lastOrgData, and it is also the fifth argument of
			// queryCardRecords below.
			plainText.append(AppConfig.anyEmpty(lastOrgData) ? "" : lastOrgData);
			return PaymentApi.queryCardRecords(commonParams, app.getCardInfo().getPrintNo(), PAGE_SIZE, null, lastOrgData, NativeCrypto.joinEncoded(getActivity().getPackageManager(), plainText.toString()));
		}

		protected void showResult(ApiResponse result) {
			refreshList.onRefreshComplete();
			// The footer button is shown again and the progress bar hidden whatever the outcome.
			loadMoreButton.setVisibility(View.VISIBLE);
			loadingProgress.setVisibility(View.INVISIBLE);
			if (result == null) {
				AppUtils.makeShortToast(getActivity(), "获取交易记录失败").show();
			} else if (!result.isSuccess()) {
				AppUtils.makeShortToast(getActivity(), result.getReturnCode() + ":" + result.getMemo()).show();
			} else {
				JSONObject data = result.getContent();
				JSONArray eleArray = data == null ? null : data.optJSONArray("items");
				if (eleArray == null) {
					AppUtils.makeShortToast(getActivity(), "获取交易记录失败").show();
				} else {
					List displayRecords = new ArrayList();
					try {
						displayRecords = parseRecords(eleArray);
					} catch (JSONException e) {
						AppUtils.makeShortToast(getActivity(), "获取交易记录失败").show();
						return;
					}
					// Older records are appended, so lastOrgData moves to the new tail.
					if (!displayRecords.isEmpty()) {
						records.addAll(displayRecords);
						adapter.notifyDataSetChanged();
						updateBoundaryOrgData();
						addLoadMoreFooter();
					}
					AppUtils.makeShortToast(getActivity(), "找到了 " + displayRecords.size() + " 条旧交易记录！").show();
				}
			}
		}

		@Override
		protected ApiResponse doInBackground(Void... params) {
			return fetchRecords(params);
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			if (getActivity() != null) {
				showResult(result);
			}
		}

	}

	/**
	 * Fetches the first page with both cursors null. It passes the service id, card number and
	 * page size to joinEncoded as separate arguments.
	 */
	private class InitialLoadTask extends AsyncTask<Void, Void, ApiResponse> {

		protected ApiResponse fetchRecords(Void... params) {
			Map commonParams = PaymentApi.buildCommonParams(getActivity(), app.getTerminalNo(), AppConfig.newUuid(), app.getInstallId(), 14, new java.util.Date());
			return PaymentApi.queryCardRecords(commonParams, app.getCardInfo().getPrintNo(), PAGE_SIZE, null, null, NativeCrypto.joinEncoded(getActivity().getPackageManager(), app.getTerminalNo(), app.getCardInfo().getPrintNo(), String.valueOf(PAGE_SIZE)));
		}

		/**
		 * Unlike the other two tasks, it does not call onRefreshComplete on the refresh list.
		 */
		protected void showResult(ApiResponse result) {
			if (result == null) {
				AppUtils.makeShortToast(getActivity(), "获取交易记录失败").show();
			} else if (!result.isSuccess()) {
				AppUtils.makeShortToast(getActivity(), result.getReturnCode() + ":" + result.getMemo()).show();
			} else {
				JSONObject data = result.getContent();
				JSONArray eleArray = data == null ? null : data.optJSONArray("items");
				if (eleArray == null) {
					AppUtils.makeShortToast(getActivity(), "获取交易记录失败").show();
				} else {
					List displayRecords = new ArrayList();
					try {
						displayRecords = parseRecords(eleArray);
					} catch (JSONException e) {
						AppUtils.makeShortToast(getActivity(), "获取交易记录失败").show();
						return;
					}
					// An empty first page leaves records empty and the cursors null.
					if (displayRecords.isEmpty()) {
						// replace the loading placeholder with the "no records" view
						listView.getEmptyView().setVisibility(View.GONE);
						listView.setEmptyView(getActivity().getLayoutInflater().inflate(R.layout.record_list_empty, null));
					} else {
						// Cursors are updated before notifyDataSetChanged. Both steps run on the
						// UI thread, so the order does not change the result.
						records.addAll(displayRecords);
						updateBoundaryOrgData();
						adapter.notifyDataSetChanged();
						addLoadMoreFooter();
					}
				}
			}
		}

		@Override
		protected ApiResponse doInBackground(Void... params) {
			return fetchRecords(params);
		}

		@Override
		protected void onPostExecute(ApiResponse result) {
			if (getActivity() != null) {
				showResult(result);
			}
		}

	}

	/**
	 * refreshList must be found before setupListView, and iconMap must be filled before the task's
	 * result is parsed.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		DebugLog.logDebug(TAG, "onCreateView");
		View view = inflater.inflate(R.layout.sectioin_record, container, false);

		refreshList = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);

		initIconMap();
		records.clear();
		setupListView();
		new InitialLoadTask().execute();
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Needed so onCreateOptionsMenu and onOptionsItemSelected are called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tasks read the service id, user phone and NFC card number through app.
		app = (TelrerelApplication) getActivity().getApplication();
		receiver = new CardLoadResultReceiver(new Handler());
		receiver.setCallback(this);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		DebugLog.logDebug(TAG, "onCreateOptionsMenu");
		inflater.inflate(R.menu.menu_section_record, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Scrolls to the top row before putting the list into its refreshing state and loading.
		case R.id.action_record_refresh:
			refreshList.getRefreshableView().setSelection(0);
			refreshList.setRefreshing(true);
			new LoadNewerTask().execute();
			break;

		case R.id.action_record_help:
			showHelpDialog();
			break;

		default:
			break;
		}
		// Both handled items still fall through to the superclass, so its return value is what is
		// returned.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onCardLoadResult(int resultCode, Bundle resultData) {

	}

}
