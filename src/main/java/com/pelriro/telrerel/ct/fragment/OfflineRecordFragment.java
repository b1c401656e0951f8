/*
 * Lists the transaction records stored on the card as icon-and-text rows in a pull-to-refresh
 * list. onCreateView wires things in a fixed order: it fills the icon table, builds the adapter
 * over the shared records list, then calls loadRecords. loadRecords reads the card's offline
 * records through the application's card info and turns each one into a map keyed for the
 * adapter. Because the adapter holds the same records list, adding to it and calling
 * notifyDataSetChanged is what updates the screen. The options menu offers a help dialog and a
 * jump back to the top.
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
import android.widget.SimpleAdapter;

import app.card.SimCardChannel;
import app.card.TransactionRecord;
import app.dialog.BaseDialog;
import app.dialog.CustomDialog;
import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;
import app.util.AppConfig;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.pelriro.telrerel.ct.R;
import com.pelriro.telrerel.ct.TelrerelApplication;
import com.pelriro.telrerel.ct.receiver.CardLoadResultReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OfflineRecordFragment extends Fragment{
	
	/**
	 * Keys are the values returned by SimCardChannel.recordIconKey; a key that is not present yields
	 * a null image for that row.
	 */
	@SuppressLint("UseSparseArrays")
	private Map iconMap = new HashMap();
	private SimpleAdapter adapter;
	
	public  CardLoadResultReceiver receiver;
	private TelrerelApplication app;
	private PullToRefreshListView refreshListView;

	ListView listView;
	/**
	 * Shared by reference with the SimpleAdapter, so it must be changed in place and not
	 * reassigned if the list is to update.
	 */
	private List records = new ArrayList();
	
	private String formatRecordDetail(TransactionRecord rec){
		StringBuffer sb = new StringBuffer();
		// Trade type 2 gets a "+" prefix and every other type gets "-". For type 2 the text is
		// "+", then the amount formatted by AppConfig.formatCents, then "元，", then the trade time
		// in the Chinese date-time format.
		sb.append(((rec.getTradeType() == 2)?"+":"-")).append(AppConfig.formatCents(rec.getAmount())).append("元，")
		  .append(AppConfig.chineseDateTimeFormat.format(rec.getTradeTime()));

		return sb.toString();
	}
	
	private void showHelp(){
		CustomDialog.Builder builder = new CustomDialog.Builder(getActivity(),"关于刷卡记录","知道了");
		builder.setContentText("武汉通卡片只能保存最近10次交易的刷卡记录，由于刷卡机具时间不同步，可能会导致显示的刷卡时间会存在差异，刷卡记录仅供用户参考，不作为消费或者入账依据。");
		builder.setButtonGravity(BaseDialog.Alignment.CENTER);
		builder.setTitleGravity(BaseDialog.Alignment.CENTER);
		CustomDialog dialog = builder.build();
		dialog.show();
	}
	

	static final String TAG = AppUtils.getLogTag(OfflineRecordFragment.class);
	/**
	 * 初始化每种交易记录类型的图标
	 */
	private void initIconMap(){
		// Repeated calls only overwrite the same seven keys, so running this on every onCreateView
		// leaves the table unchanged.
		iconMap.put(1, R.drawable.ico_rec_recharge); //充值
		iconMap.put(2, R.drawable.ico_rec_bus);	//公汽
		iconMap.put(3, R.drawable.ico_rec_metro); //地铁
		iconMap.put(4, R.drawable.ico_rec_mark); //记名卡
		iconMap.put(5, R.drawable.ico_rec_park); //停车
		iconMap.put(6, R.drawable.ico_rec_oil);  //加油
		iconMap.put(7, R.drawable.ico_rec_other); //未知
	}
	
	private void initListView(){
		listView = refreshListView.getRefreshableView();
		
		//设置默认空页面
		View emptyView = getActivity().getLayoutInflater().inflate(R.layout.record_list_empty_loading, null);
		listView.setEmptyView(emptyView);		
		
		// The from-keys must match the keys written in loadRecords, and they map by position to
		// the two view ids.
		adapter = new SimpleAdapter(getActivity(), records, R.layout.record_list_item, new String[] {"record_image", "record_detail"}, new int[] {R.id.record_image, R.id.record_detail});
		listView.setAdapter(adapter);
		
		//添加刷新监听
		refreshListView.setOnRefreshListener(new OfflineRecordRefreshListener(this));
		
		//添加下拉刷新监听
		refreshListView.setOnPullEventListener(new OfflineRecordPullListener(this));
	}
	
	private List loadRecords(){
		List displayRecords = new ArrayList();
		// Reads through the application object set in onCreate, so this must run after onCreate.
		List<TransactionRecord> recs = app.getCardInfo().getTransactions();
		 
		for(TransactionRecord rec : recs){
			Map<String, Object> map = new HashMap<String, Object>();
			// The icon key is not the raw trade type: recordIconKey combines the type with the
			// amount before the lookup.
			map.put("record_image", iconMap.get(SimCardChannel.recordIconKey(rec.getTradeType(),rec.getAmount())));
			map.put("record_detail", formatRecordDetail(rec));
			displayRecords.add(map);
		}
		return displayRecords;
	}
	  
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (TelrerelApplication)getActivity().getApplication();
    }
	
    @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            // The setHasOptionsMenu call below is what makes onCreateOptionsMenu get called;
            // without it the help and refresh items never appear.
            super.onActivityCreated(savedInstanceState);

        // 声明使用ActionBar
            setHasOptionsMenu(true);
        }
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		DebugLog.logDebug(TAG, "onCreateOptionsMenu");
		inflater.inflate(R.menu.menu_section_offline_record, menu);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		DebugLog.logDebug(TAG, "onCreateView");
		View rootView = inflater.inflate(R.layout.sectioin_record, container, false);
		
		refreshListView = (PullToRefreshListView) rootView.findViewById(R.id.pull_refresh_list);
		
		//初始化交易类型图标
		initIconMap();
		
		// Both this call and initIconMap above must come before loadRecords: the adapter is
		// created here, and every row reads iconMap.
		initListView();
		
		records.clear();
		records.addAll(loadRecords());
		adapter.notifyDataSetChanged();
		
		return rootView;
	}

	class RecordRefreshTask extends AsyncTask<Void, Void, Integer> {
		private List loaded;

		@Override
		protected Integer doInBackground(Void... params) {
			
			loaded = loadRecords();
			
			return 0;
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			refreshListView.onRefreshComplete();
			// onPostExecute runs on the UI thread, which is where the rows are replaced, the adapter
			// notified and the toast shown.
			records.clear();
			records.addAll(loaded);
			adapter.notifyDataSetChanged();
			
			AppUtils.makeShortToast(getActivity(), "目前显示的已经是最新的交易记录！").show();
			
        }

	}
	  @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        // Handle item selection
	        switch (item.getItemId()) {
	        case R.id.action_record_help:
	            showHelp();
	            break;
	        case R.id.action_record_refresh:
	        	// This item only scrolls the list to its first row; it reloads nothing.
	        	ListView lv = refreshListView.getRefreshableView();
	            lv.setSelection(0);
	            break;
	        default:
	            break;
	        }

	        return super.onOptionsItemSelected(item);
	    }

}
