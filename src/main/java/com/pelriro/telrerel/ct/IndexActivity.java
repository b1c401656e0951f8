/*
 * Hosts the three-tab main screen and runs a background check for pending top-ups. Action-bar tabs
 * and a ViewPager are kept in step: selecting a tab moves the pager, and the pager's page listener
 * is given the action bar. On create, the activity opens an SEService for the SIM card and asks
 * the server whether a recharge is pending. On every resume it starts the record sync service,
 * repeats that check and tests NFC. A 91701 reply runs RechargeTask, which reads the card, loads
 * the amount and reports back to the server, while a 91702 reply goes straight to a confirmation
 * dialog; the progress dialog and recharge fields are shared between these tasks and the dialogs.
 */
package com.pelriro.telrerel.ct;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.umeng.fb.FeedbackAgent;
import com.pelriro.telrerel.ct.communicate.PaymentApi;
import com.pelriro.telrerel.ct.fragment.OfflineRecordFragment;
import com.pelriro.telrerel.ct.fragment.PayRecordFragment;
import com.pelriro.telrerel.ct.fragment.WhtFragment;
import com.pelriro.telrerel.ct.service.WhtSyncRecordsService;

import app.card.CardInfo;
import app.card.SimCardChannel;
import app.card.TopUpSession;
import app.payment.CardRecordRequest;
import app.payment.RechargeStatusResponse;
import app.security.NativeCrypto;
import app.telrerel.util.ApiResponse;
import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;
import tracking.ActivityTracker;
import app.util.AppConfig;

import java.io.IOException;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.SEService;

public class IndexActivity extends FragmentActivity implements ActionBar.TabListener, SEService.CallBack {
    static String LOG_TAG = AppUtils.getLogTag(IndexActivity.class);

    /**
     * Created lazily by the adapter's getItem and kept here, so later calls for the same position
     * return the same instance.
     */
    private WhtFragment whtFragment;
    private OfflineRecordFragment offlineRecordFragment;
    private PayRecordFragment payRecordFragment;

    private SectionsPagerAdapter pagerAdapter;
    private ViewPager pager;

    /**
     * Stays null if the constructor throws in onCreate; RechargeTask then reports code 1 without
     * touching the card. It is shut down in onDestroy only when connected.
     */
    private SEService seService;

    /**
     * Written by RechargeTask on its background thread and read in its onPostExecute, which
     * AsyncTask runs only after doInBackground has returned.
     */
    private CardInfo cardInfo;
    private TopUpSession rechargeSession;
    private CardRecordRequest rechargeRequest;
    private RechargeStatusResponse rechargeResponse;

    /**
     * Shared state: CheckRechargeTask creates and shows it, and RechargeTask cancels it when
     * finished. A new check cancels any earlier dialog before replacing it.
     */
    private ProgressDialog progressDialog;

    private TelrerelApplication app;

    private static final int REQUEST_CODE = 1000;

    /**
     * Both cancel paths are disabled, so the dialog can only be left through the OK button and its
     * listener.
     */
    private void showWarning(String warning) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.dialog_ok, new IndexFinishListener(this));
        builder.setTitle("警告");
        builder.setMessage(warning);
        AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * The order number and amount go to the OK listener instead of fields, so each dialog acts on
     * its own order. Disabling cancel forces a choice between OK and Cancel.
     */
    private void showRechargeConfirm(String rechargeOrderNo, Integer rechargeAmount, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.dialog_ok, new IndexLoadListener(this, rechargeOrderNo, rechargeAmount));
        builder.setNegativeButton(R.string.dialog_cancel, new IndexCancelListener(this));
        builder.setTitle("圈存提醒");
        builder.setMessage(message);
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Shown from onKeyDown for the back key; unlike the other dialogs, it remains cancellable.
     */
    private void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("退出应用").setMessage("您要退出手机武汉通应用吗？");
        builder.setPositiveButton("确定", new IndexExitListener(this));
        builder.setNegativeButton("取消", new IndexDismissListener(this));
        builder.create().show();
    }

    /**
     * Raised by NfcCheckTask when NFC is off; OK goes to NfcSettingsListener, and Cancel to a
     * listener that receives only the activity.
     */
    private void showNfcDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setPositiveButton(R.string.dialog_ok, new NfcSettingsListener(this));
        builder.setNegativeButton(R.string.dialog_cancel, new IndexEmptyListener(this));
        builder.setTitle("NFC状态提醒");
        builder.setMessage("当前手机的NFC相关功能没有启用，如果不正确设置NFC相关功能，手机武汉通就无法正常刷卡使用，现在要进行相关设置吗？");
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        dialog.show();
    }

    /**
     * Runs once per onCreate; the sync result is delivered to FeedbackSyncListener.
     */
    private void syncFeedback() {
        FeedbackAgent agent = new FeedbackAgent(this);
        agent.getDefaultConversation().sync(new FeedbackSyncListener(this));
    }

    public ViewPager getPager() {
        return pager;
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        app = (TelrerelApplication) getApplication();

        syncFeedback();

        final ActionBar actionBar = getActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        pagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        pager = (ViewPager) findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // The page listener receives the action bar; onTabSelected handles the tab-to-pager
        // direction.
        pager.setOnPageChangeListener(new IndexPageChangeListener(this, actionBar));
        // A limit of 3 exceeds the two neighbours any of the three pages can have, so no page is
        // destroyed while swiping.
        pager.setOffscreenPageLimit(3);

        // One tab per adapter page, added in page order, so a tab's position equals its pager
        // index, as onTabSelected relies on.
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            actionBar.addTab(actionBar.newTab().setText(pagerAdapter.getPageTitle(i)).setTabListener(this));
        }

        Intent intent = getIntent();
        // Callers can open a given tab through the tabIndex extra; without it, tab 0 is shown.
        int tabIndex = intent.getIntExtra("tabIndex", 0);
        actionBar.setSelectedNavigationItem(tabIndex);

        // A failure here is only logged; seService stays null and the activity carries on without
        // the card.
        try {
            DebugLog.logInfo(LOG_TAG, "creating SEService object");
            seService = new SEService(this, this);
        } catch (Exception e) {
            DebugLog.logError(LOG_TAG, "Exception: " + e.getMessage());
        }

        // First recharge check, with argument 2. onResume follows onCreate and sends another check
        // with 1, so a fresh start issues both.
        new CheckRechargeTask().execute(2);
    }

    @Override
    protected void onDestroy() {
        // shutdown is skipped when the service was never created or is not connected.
        if (seService != null && seService.isConnected()) {
            seService.shutdown();
        }
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the back key so the exit dialog decides; every other key returns false and is
        // not handled here.
        boolean flag = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showExitDialog();
            flag = true;
        }
        return flag;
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

        startService(new Intent(this, WhtSyncRecordsService.class));

        // Runs on each resume, so coming back from NFC settings or another app repeats the
        // pending-recharge check.
        new CheckRechargeTask().execute(1);

        new NfcCheckTask().execute();
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        pager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }

    public class SectionsPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Positions outside 0 to 2 return null; getCount keeps the pager from asking for them.
            Fragment fragment = null;
            switch (position) {
                case 0:
                    if (null == whtFragment) {
                        whtFragment = new WhtFragment();
                    }
                    fragment = whtFragment;
                    break;

                case 1:
                    if (null == offlineRecordFragment) {
                        offlineRecordFragment = new OfflineRecordFragment();
                    }
                    fragment = offlineRecordFragment;
                    break;

                case 2:
                    if (null == payRecordFragment) {
                        payRecordFragment = new PayRecordFragment();
                    }
                    fragment = payRecordFragment;
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            CharSequence result = null;
            switch (position) {
                case 0:
                    result = getString(R.string.title_section1).toUpperCase(l);
                    break;
                case 1:
                    result = getString(R.string.title_section2).toUpperCase(l);
                    break;
                case 2:
                    result = getString(R.string.title_section3).toUpperCase(l);
                    break;
            }
            return result;
        }
    }

    @Override
    public void serviceConnected(SEService seService) {
        DebugLog.logInfo(LOG_TAG, "serviceConnected");
    }

    /**
     * Reads the card over the SE channel, loads money onto it and reports the result to the
     * server. Params are, in order, print number, trade time, amount, terminal id and recharge
     * record id. Result codes: 0 success, 1 SE, load or HTTP failure, 3 card not recognised, 4
     * print number differs from the account's card.
     */
    private class RechargeTask extends AsyncTask<String, Void, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            Integer flag;
            try {
                // Waits one second before touching the card; an interrupt is printed and the task
                // continues.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if (null == seService) {
                DebugLog.logWarn(LOG_TAG, "卡片SEService连接失败.");
                flag = 1;
            } else {
                Channel channel = SimCardChannel.openLogicalChannelFor(seService);
                cardInfo = SimCardChannel.readCardInfo(channel);
                if (cardInfo != null && cardInfo.isValid()) {
                    // The card's print number must match the one the application holds, otherwise
                    // the result is code 4 and nothing is loaded.
                    if (!cardInfo.getPrintNo().equals(app.getCardInfo().getPrintNo())) {
                        DebugLog.logWarn(LOG_TAG, "卡片信息不一致");
                        flag = 4;
                    } else {
                        // 1 if the card already has a transaction at the given trade time, otherwise 2
                        Integer hasCardRecord;
                        // Checked on the card info read before loading, so it reflects the card's
                        // state prior to this load.
                        if (cardInfo.hasTransactionOn(params[1])) {
                            hasCardRecord = 1;
                        } else {
                            hasCardRecord = 2;
                        }
                        try {
                            rechargeSession = new TopUpSession(channel);
                            // The amount is parsed back from the decimal string CheckRechargeTask
                            // built, e.g. "1500" becomes 1500; params[3] is the app token that
                            // CheckRechargeTask passes in that slot.
                            rechargeSession.loadMoney(Integer.parseInt(params[2]), params[3]);
                        } catch (IOException e) {
                            DebugLog.logWarn(LOG_TAG, "卡片充值初始化失败.");
                            channel.close();
                            // Returns early, skipping the close at the end of the branch, so the
                            // channel is closed here instead.
                            return 1;
                        }
                        rechargeRequest = new CardRecordRequest(app.getTerminalNo(), AppConfig.newUuid(), new Date());
                        rechargeRequest.setRecordId(params[4]);
                        // The balance comes from the card info read before loadMoney, together
                        // with the session's offline and online counters.
                        rechargeRequest.setBalance(cardInfo.getBalance());
                        rechargeRequest.setHasCardRecord(hasCardRecord);
                        rechargeRequest.setOfflineCount(rechargeSession.getOfflineCount());
                        rechargeRequest.setOnlineCount(rechargeSession.getOnlineCount());
                        // The common parameters get their own newUuid call, separate from the
                        // request's, and use the request type as their code.
                        Map<String, String> commonParams = PaymentApi.buildCommonParams(IndexActivity.this, app.getTerminalNo(), AppConfig.newUuid(),
                                app.getInstallId(), rechargeRequest.getType(), new Date());
                        rechargeResponse = PaymentApi.requestCardRecord(rechargeRequest, IndexActivity.this, commonParams);
                        // A null response and a non-success code both map to 1, the same code used
                        // when seService is missing or the load fails.
                        if (rechargeResponse == null) {
                            DebugLog.logWarn(LOG_TAG, "充值验证http失败");
                            flag = 1;
                        } else if (!rechargeResponse.isSuccessCode()) {
                            DebugLog.logInfo(LOG_TAG, "充值验证响应为失败状态.");
                            flag = 1;
                        } else {
                            flag = 0;
                        }
                    }
                } else {
                    DebugLog.logWarn(LOG_TAG, "卡未正确识别");
                    flag = 3;
                }
                // The channel is closed on every outcome.
                if (channel != null) channel.close();
            }
            return flag;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // CheckRechargeTask created and showed this dialog before starting the task, so it is
            // non-null here.
            progressDialog.cancel();
            if (result == 0) {
                // A success is followed by a confirmation prompt only when getStatus()
                // returns 2. Any other value closes the progress dialog silently.
                if (rechargeResponse.getStatus() == 2) {
                    // The amount is divided by 100 and shown with two decimals, e.g. 1050 becomes
                    // 10.50.
                    showRechargeConfirm(rechargeResponse.getRechargeOrderNo(), rechargeResponse.getRechargeAmount(), String.format("有一笔支付成功，但是还未圈存的订单," +
                            "金额:%.2f元,只有完成圈存后，卡片余额才会增加，是否现在完成圈存？", rechargeResponse.getRechargeAmount() / 100.0f));
                }
            } else {
                // Any non-zero code (1, 3 or 4) is placed in the message, and the OK listener
                // handles what follows.
                showWarning("同步卡片信息出现异常，错误代码：" + result + ".当前应用即将退出，请检查网络和卡片后，重新尝试打开应用。");
            }
        }
    }

    private class CheckRechargeTask extends AsyncTask<Integer, Void, ApiResponse> {
        @Override
        protected ApiResponse doInBackground(Integer... params) {

            // Code 17 is fixed for this call, whereas RechargeTask takes its code from the request
            // type.
            Map<String, String> commonParams = PaymentApi.buildCommonParams(IndexActivity.this, app.getTerminalNo(), AppConfig.newUuid(),
                    app.getInstallId(), 17, new Date());

            // The integer argument is sent as a parameter and also joined with the terminal number
            // through NativeCrypto, using the package manager.
            return PaymentApi.checkRecharge(commonParams, params[0], NativeCrypto.joinEncoded(getPackageManager(), new String[]{app.getTerminalNo(), params[0].toString()}));
        }

        @Override
        protected void onPostExecute(ApiResponse apiResult) {
            // A null result only shows a toast; a successful result needs no further action.
            if (apiResult == null) {
                AppUtils.makeShortToast(IndexActivity.this, "充值检查失败").show();
            } else if (!apiResult.isSuccess()) {
                if ("91701".equals(apiResult.getReturnCode())) {
                    // Checks from onCreate and onResume can overlap, so any earlier progress
                    // dialog is cancelled before this one replaces it.
                    if (progressDialog != null) progressDialog.cancel();
                    progressDialog = AppUtils.createProgressDialog(IndexActivity.this, "提示", "正在同步卡片信息，请稍后...");
                    progressDialog.show();
                    try {
                        JSONObject jsonObject = apiResult.getContent();
                        String rechargePrintNo = jsonObject.getString("printNo");
                        String rechargeRecordId = jsonObject.getString("rechargeRecordId");
                        int rechargeAmount = jsonObject.getInt("rechargeAmount");
                        String tradeTime = jsonObject.getString("tradeTime");
                        // The amount is turned into a string because RechargeTask takes only
                        // String parameters, in the order print number, trade time, amount, token,
                        // record id.
                        new RechargeTask().execute(rechargePrintNo, tradeTime, rechargeAmount + "", app.getToken(), rechargeRecordId);
                    } catch (Exception e) {
                        // On a parse failure RechargeTask never starts, so the dialog it would
                        // have cancelled is cancelled here.
                        progressDialog.cancel();
                        AppUtils.makeShortToast(IndexActivity.this, "充值检查失败").show();
                    }
                } else if ("91702".equals(apiResult.getReturnCode())) {
                    try {
                        JSONObject jsonObject = apiResult.getContent();
                        String rechargeOrderNo = jsonObject.getString("rechargeOrderNo");
                        int rechargeAmount = jsonObject.getInt("rechargeAmount");
                        showRechargeConfirm(rechargeOrderNo, rechargeAmount, apiResult.getMemo());
                    } catch (JSONException e) {
                        AppUtils.makeShortToast(IndexActivity.this, "充值检查失败").show();
                    }
                } else {
                    // Any other failure code is shown as a toast of the return code and memo,
                    // joined by a colon.
                    AppUtils.makeShortToast(IndexActivity.this, apiResult.getReturnCode() + ":" + apiResult.getMemo()).show();
                }
            }
        }
    }

    private class NfcCheckTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected Integer doInBackground(Void... params) {
            // 0 means enabled and 1 disabled; the state is stored on the application before the
            // result is returned.
            int flag;
            if (AppUtils.isNfcEnabled(IndexActivity.this)) {
                flag = 0;
            } else {
                flag = 1;
            }
            app.setNfcEnabled(flag == 0);
            return flag;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Only 1 opens the NFC dialog; 0 falls to the default branch and does nothing.
            switch (result.intValue()) {
                case 1:
                    showNfcDialog();
                    break;
                default:

            }
        }
    }
}
