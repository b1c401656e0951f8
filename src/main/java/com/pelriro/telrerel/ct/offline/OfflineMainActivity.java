/*
 * Shows the card data already cached in the application object without using the network: print
 * number, balance, a formatted date and the transaction list. onCreate inflates the layout, binds
 * the views and fills them once. The only menu action opens StartActivity and closes this screen.
 */
package com.pelriro.telrerel.ct.offline;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.card.TransactionRecord;

import app.util.AppConfig;

import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;

import com.pelriro.telrerel.ct.R;
import com.pelriro.telrerel.ct.TelrerelApplication;
import com.pelriro.telrerel.ct.StartActivity;

import java.text.ParseException;

public class OfflineMainActivity extends Activity {
    private static final String TAG = AppUtils.getLogTag(OfflineMainActivity.class);

    private TelrerelApplication app;

    private TextView printNoText;
    private TextView balanceText;
    private TextView validText;
    private ListView recordsList;

    /**
     * Everything is read from app.getCardInfo(), so card info must already be cached there
     * before this activity is created.
     */
    private void refreshViews(){
        printNoText.setText(app.getCardInfo().getPrintNo());
        // The balance is held in hundredths of a yuan: 1250 becomes 12.5 before
        // AppConfig.formatYuan, and then the 元 suffix is added.
        balanceText.setText(AppConfig.formatYuan(app.getCardInfo().getBalance().intValue() / 100.0f) + " 元");
        try {
            // The value from getValidDate() is parsed with compactDateFormat and shown in
            // chineseDateFormat. When it does not parse, the raw string is shown instead.
            validText.setText(AppConfig.chineseDateFormat.format(AppConfig.compactDateFormat.parse(app.getCardInfo().getValidDate())));
        } catch (ParseException e) {
            validText.setText(app.getCardInfo().getValidDate());
        }
        // ArrayAdapter fills each offline_record_list_item row with the record's toString() text.
        ArrayAdapter<TransactionRecord> adapter = new ArrayAdapter<TransactionRecord>(this,
                R.layout.offline_record_list_item,
                app.getCardInfo().getTransactions());
        recordsList.setAdapter(adapter);
    }

    private void bindViews(){
        printNoText = (TextView)findViewById(R.id.tv_print_no);
        balanceText = (TextView) findViewById(R.id.tv_balance);
        validText = (TextView) findViewById(R.id.tv_valid);
        recordsList =  (ListView) findViewById(R.id.lv_records);
    }

    private void goToStart(){
        Intent intent = new Intent(OfflineMainActivity.this, StartActivity.class);
        startActivity(intent);
        overridePendingTransition(R.anim.activity_open_enter, R.anim.activity_close_exit);
        // Finishing takes the offline screen off the back stack, so Back from StartActivity does
        // not return here.
        this.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        DebugLog.logInfo(TAG, "onCreate");
        super.onCreate(savedInstanceState);
        // The layout must be set before bindViews, or findViewById would return null and
        // refreshViews would fail.
        setContentView(R.layout.activity_main_offline);

        this.getActionBar().setTitle(R.string.title_offline_main);

        app = (TelrerelApplication) this.getApplication();
        bindViews();
        refreshViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.offline_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()){
            case R.id.action_online:
                goToStart();
                break;
        }
        return super.onOptionsItemSelected(item);
    }
}
