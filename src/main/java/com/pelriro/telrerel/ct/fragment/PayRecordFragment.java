/*
 * Shows the member's payment orders from the payment server, page by page, in a pull-to-refresh
 * list. An InitialLoadTask started from onCreateView fetches the first PAGE_SIZE orders. After
 * that, LoadNewerTask queries with the first shown record's id and prepends its results, while
 * LoadOlderTask queries with the last shown id and appends; both ids are kept by updateCursors.
 * All three tasks handle the response the same way: reject a null or unsuccessful response, read
 * the "items" array, convert it with parseRecords into PayRecordCard objects, and merge those into
 * the records list the adapter shows. A load-more footer is attached once rows exist.
 */
package com.pelriro.telrerel.ct.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import app.payrecord.PayRecord;
import app.payrecord.PayRecordAdapter;
import app.payrecord.PayRecordCard;
import app.security.NativeCrypto;
import app.telrerel.util.ApiResponse;
import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;
import app.util.AppConfig;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelriro.telrerel.ct.R;
import com.pelriro.telrerel.ct.TelrerelApplication;
import com.pelriro.telrerel.ct.communicate.PaymentApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PayRecordFragment extends Fragment {

	/**
	 * Shared by reference with PayRecordAdapter; every merge changes it in place so the adapter
	 * keeps seeing the same list object.
	 */
	private List records = new ArrayList();
	private PayRecordAdapter adapter;
	/**
	 * Used both as the requested page size and as part of the string passed to
	 * NativeCrypto.joinEncoded for each query.
	 */
	private static final int PAGE_SIZE = 5;
	private TelrerelApplication app;
	private PullToRefreshListView refreshListView;

	ListView listView;
	private View footerView;
	TextView loadMoreButton;
	ProgressBar progressBar;	
	
	@SuppressLint("UseSparseArrays")
	private Map recordMap = new HashMap();
	static final String TAG = AppUtils.getLogTag(PayRecordFragment.class);
	private void initListView(){
		listView = refreshListView.getRefreshableView();
		
		//设置默认空页面
		View emptyView = getActivity().getLayoutInflater().inflate(R.layout.pay_record_list_empty_loading, null);
		listView.setEmptyView(emptyView);		
		
		adapter = new PayRecordAdapter(getActivity(),R.layout.pay_record_list_item, records);
		
		listView.setAdapter(adapter);
		
		//添加刷新监听
		refreshListView.setOnRefreshListener(new PayRecordRefreshListener(this));
		
		//添加下拉刷新监听
		refreshListView.setOnPullEventListener(new PayRecordPullListener(this));
	}
	/**
	 * Ids of the first and last shown records (each record's title comes from the "id" field),
	 * used as query cursors; they stay null until the first non-empty load.
	 */
	private String firstItemId;
	private String lastItemId;
	/**
	 * Requires a non-empty records list, since it reads index 0 and index size-1; every caller
	 * invokes it only after adding at least one record. With five records, firstItemId is the
	 * title at index 0 and lastItemId the title at index 4.
	 */
	private void updateCursors(){
		PayRecordCard head = (PayRecordCard)records.get(0);
		firstItemId = head.getRecord().getTitle();
		
		PayRecordCard last = (PayRecordCard)records.get(records.size() - 1);
		lastItemId = last.getRecord().getTitle();
	}
	  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 声明使用ActionBar
        setHasOptionsMenu(true);
        app = (TelrerelApplication)getActivity().getApplication();
    }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.menu_section_pay_record, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		DebugLog.logDebug(TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.sectioin_pay_record, container, false);
		
		refreshListView = (PullToRefreshListView) rootView.findViewById(R.id.pull_refresh_list);
		
		// A new view starts from an empty list.
		records.clear();
		//初始化列表
		initListView();
		
		//获取初始列表数据
		InitialLoadTask initTask = new InitialLoadTask();
		// The list is built before this task starts because its onPostExecute writes to listView,
		// records and adapter.
		initTask.execute();
		
		return rootView;
	}

	class LoadNewerTask extends AsyncTask<Void, Void, ApiResponse> {
		
		@Override
		protected ApiResponse doInBackground(Void... params) {
			Map<String, String> commonParams = PaymentApi
					.buildCommonParams(getActivity(), app.getTerminalNo(),
							AppConfig.newUuid(), app.getInstallId(),
							15, new Date());
			
			// The joinEncoded input is the service id, then PAGE_SIZE, then the cursor, or "" when
			// the cursor is empty. With service "S1" and cursor "42" the input is "S1542".
			StringBuffer plainText = new StringBuffer();
			plainText.append(app.getTerminalNo())
			.append(PAGE_SIZE)
			.append(AppConfig.anyEmpty(firstItemId)?"":firstItemId);
			
			// Only the first-item cursor is passed; the last-item slot is null.
			return PaymentApi.queryMemberPayOrders(commonParams, PAGE_SIZE, firstItemId, null, NativeCrypto.joinEncoded(getActivity().getPackageManager(), plainText.toString()));
		}
		@Override
		protected void onPostExecute(ApiResponse result) {
			if(null == getActivity()){
				return ;
			}
			refreshListView.onRefreshComplete();

			if(null == result){
				AppUtils.makeShortToast(getActivity(), "获取支付记录失败").show();
				return ;
			}
			
			if(!result.isSuccess()){
				AppUtils.makeShortToast(getActivity(), result.getReturnCode()+":"+result.getMemo()).show();
				return ;
			}
			
			JSONObject jsonResponse = result.getContent();
			
			JSONArray jsonRecords = null;
			if(null != jsonResponse){
				jsonRecords = jsonResponse.optJSONArray("items");
			}
							
			if(null == jsonRecords){
				AppUtils.makeShortToast(getActivity(), "获取支付记录失败").show();
				return ;
			}
			
			List displayRecords = new ArrayList();
			
			try {
				displayRecords = parseRecords(jsonRecords);
			} catch (JSONException e) {
				AppUtils.makeShortToast(getActivity(), "获取支付记录失败").show();
				return ;
			}
			
			// Captured before the merge, because displayRecords then grows to hold the old rows
			// too. With 3 new records on top of 5 shown, the toast says 3, not 8.
			int newCount = displayRecords.size();
			
			// New records go in front: the old rows are appended after them, then records is
			// cleared and refilled so the adapter keeps the same list object.
			if(!displayRecords.isEmpty()){
				//合并显示列表
				displayRecords.addAll(records);
				
				records.clear();
				records.addAll(displayRecords);
				
				//更新显示
				adapter.notifyDataSetChanged();

				//更新交易游标
				updateCursors();
				
				addLoadMoreFooter();
			}
			
			// Also shown when the page is empty, and then it reports 0.
			AppUtils.makeShortToast(getActivity(), "找到了 " + newCount + " 条新记录！").show();
			
        }

	}
	
    private void addLoadMoreFooter(){
		// Attaches the footer only once: it is skipped when the list has no rows or when a
		// btn_loadMore view is already found under the list.
		if(listView.getCount()>0 && null == listView.findViewById(R.id.btn_loadMore)){
			footerView = getActivity().getLayoutInflater().inflate(R.layout.pay_record_list_load_more, null);
			loadMoreButton = (TextView) footerView.findViewById(R.id.btn_loadMore);
	        progressBar = (ProgressBar) footerView.findViewById(R.id.loadingProgress);	
	        
			listView.addFooterView(footerView);
			
			//添加按钮监听
			loadMoreButton.setOnClickListener(new PayRecordButtonListener(this));
        }
	
	}
	
	class LoadOlderTask extends AsyncTask<Void, Void, ApiResponse> {
		
		@Override
		protected ApiResponse doInBackground(Void... params) {
			Map<String, String> commonParams = PaymentApi
					.buildCommonParams(getActivity(), app.getTerminalNo(),
							AppConfig.newUuid(), app.getInstallId(),
							14, new Date());
			
			StringBuffer plainText = new StringBuffer();
			plainText.append(app.getTerminalNo())
			.append(PAGE_SIZE)
			.append(AppConfig.anyEmpty(lastItemId)?"":lastItemId);
			
			// Mirrors LoadNewerTask but passes lastItemId in the second cursor slot and builds the
			// joinEncoded input from it.
			return PaymentApi.queryMemberPayOrders(commonParams, PAGE_SIZE, null, lastItemId, NativeCrypto.joinEncoded(getActivity().getPackageManager(), plainText.toString()));
		}
		@Override
		protected void onPostExecute(ApiResponse result) {
			if(null == getActivity()){
				return ;
			}
			// The steps up to the null check run on every outcome, so the footer button is shown
			// again and the progress bar hidden even when the request fails.
			refreshListView.onRefreshComplete();
			
			//恢复页尾加载更多按钮，隐藏加载进度
			loadMoreButton.setVisibility(View.VISIBLE);
	        progressBar.setVisibility(View.INVISIBLE);

			if(null == result){
				AppUtils.makeShortToast(getActivity(), "获取支付记录失败").show();
				return ;
			}
			
			if(!result.isSuccess()){
				AppUtils.makeShortToast(getActivity(), result.getReturnCode()+":"+result.getMemo()).show();
				return ;
			}
			
			JSONObject jsonResponse = result.getContent();
			
			JSONArray jsonRecords = null;
			if(null != jsonResponse){
				jsonRecords = jsonResponse.optJSONArray("items");
			}
							
			if(null == jsonRecords){
				AppUtils.makeShortToast(getActivity(), "获取支付记录失败").show();
				return ;
			}
			
			List displayRecords = new ArrayList();
			
			try {
				displayRecords = parseRecords(jsonRecords);
			} catch (JSONException e) {
				AppUtils.makeShortToast(getActivity(), "获取支付记录失败").show();
				return ;
			}
			
			// Older records are appended after the ones already shown, and the cursors are then
			// recomputed from the new ends.
			if(!displayRecords.isEmpty()){
				//合并显示列表
				records.addAll(displayRecords);
				
				//更新显示
				adapter.notifyDataSetChanged();

				//更新交易游标
				updateCursors();
				
				addLoadMoreFooter();
			}
			
			AppUtils.makeShortToast(getActivity(), "找到了 " + displayRecords.size() + " 条旧交易记录！").show();
			
        }

	}
	
	/**
	 * Each item must hold every field read below. A missing field or a wrong type throws
	 * JSONException, and the callers then drop the whole page and show the failure toast.
	 */
	private List parseRecords(JSONArray jsonRecords) throws JSONException{
		
		List recs = new ArrayList();
		
		int count = jsonRecords.length();
		PayRecord pr = null;
		PayRecordCard prc = null;
		for(int i=0;i<count;i++){
			JSONObject c = jsonRecords.getJSONObject(i);
			pr = new PayRecord();
			// The server id becomes the record's title, which updateCursors later reads back as a
			// cursor.
			pr.setTitle(c.getString("id"));
			pr.setCardNo(c.getString("printNo"));
			pr.setTradeTime(c.getString("createTime"));
			pr.setAmount(c.getInt("payAccountAmount"));
			pr.setPayAccount(c.getString("payAccountId"));
			pr.setOrderNo(c.getString("payAccountOrdno"));
			pr.setPayStatus(c.getInt("payAccountStatus"));
			pr.setPayChannel(c.getInt("payAccountType"));
			pr.setDiscountAmount(c.getInt("discountAmount"));
			pr.setRechargeAmount(c.getInt("rechargeAmount"));
			pr.setMemo(c.getString("rechargeOrderNo"));
			pr.setLoadStatus(c.getInt("rechargeStatus"));
			pr.setServiceFee(c.getInt("serviceChargeAmount"));
			prc = new PayRecordCard(getActivity(),pr);
			recs.add(prc);
		}
		return recs;
	}
	/**
	 * 程序进来加载最后五笔交易记录
	 */
	private class InitialLoadTask extends AsyncTask<Void, Void, ApiResponse> {

		@Override
		protected ApiResponse doInBackground(Void... params) {
			Map<String, String> commonParams = PaymentApi
					.buildCommonParams(getActivity(), app.getTerminalNo(),
							AppConfig.newUuid(), app.getInstallId(),
							15, new Date());			
						
			// The first query has no cursors, and its joinEncoded input is only the service id and
			// PAGE_SIZE as text.
			return PaymentApi.queryMemberPayOrders(commonParams, PAGE_SIZE, null, null, NativeCrypto.joinEncoded(getActivity().getPackageManager(), app.getTerminalNo(), String.valueOf(PAGE_SIZE)));
		}
		@Override
		protected void onPostExecute(ApiResponse result) {
			if(null == getActivity()){
				return ;
			}
			if(null == result){
				AppUtils.makeShortToast(getActivity(), "获取支付记录失败").show();
				return ;
			}
			
			if(!result.isSuccess()){
				AppUtils.makeShortToast(getActivity(), result.getReturnCode()+":"+result.getMemo()).show();
				return ;
			}
			
			//解析记录并显示列表
			JSONObject jsonResponse = result.getContent();
			
			JSONArray jsonRecords = null;
			if(null != jsonResponse){
				jsonRecords = jsonResponse.optJSONArray("items");
			}
							
			if(null == jsonRecords){
				AppUtils.makeShortToast(getActivity(), "获取支付记录失败").show();
				return ;
			}
			
			List displayRecords = new ArrayList();
			
			try {
				displayRecords = parseRecords(jsonRecords);
			} catch (JSONException e) {
				AppUtils.makeShortToast(getActivity(), "获取支付记录失败").show();
				return ;
			}
			
			//如果没有交易记录，则显示无交易记录提示
			if(displayRecords.isEmpty()){
				//移除原来加载提示等待文字
				listView.getEmptyView().setVisibility(View.GONE);
				// For an empty first page, the loading placeholder is hidden and this no-records
				// layout becomes the empty view; records, cursors and footer stay untouched.
				View emptyView = getActivity().getLayoutInflater().inflate(R.layout.pay_record_list_empty, null);
				listView.setEmptyView(emptyView);				
			}else {
				// Cursors are set only in the non-empty branches, so they remain null after an
				// empty first load, and the later tasks then send "" in their joinEncoded input.
				records.addAll(displayRecords);
				//更新游标
				updateCursors();
				//需要有数据了才去刷新
				adapter.notifyDataSetChanged();
				
				addLoadMoreFooter();
			}

        }

	}
	
	  @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle item selection
	        switch (item.getItemId()) {
	        case R.id.action_pay_record_refresh:
	        	ListView lv = refreshListView.getRefreshableView();
	            lv.setSelection(0);
	        	// After the jump to the top, the pull-to-refresh view is put into its refreshing
	        	// state and the load that a pull starts is started.
	        	refreshListView.setRefreshing(true);
	        	new LoadNewerTask().execute();
	            break;
	        default:
	            break;
	        }

	        return super.onOptionsItemSelected(item);
	    }

}
