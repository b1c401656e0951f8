/*
 * Uploads the transaction records that are newer than the last upload. Records from the cached
 * card info are taken in order until one matches the card number stored as the upload marker. They
 * then go to NativeCrypto and, only when the device is online with NFC on, are sent through
 * PaymentApi. After a successful answer the first record taken becomes the new marker, so new
 * records must appear ahead of it in the list.
 */
package com.pelriro.telrerel.ct.service;

import android.annotation.SuppressLint;
import android.app.IntentService;
import android.content.Intent;

import app.card.CardInfo;
import app.card.TransactionRecord;

import app.payment.AckResponse;
import app.payment.BalanceRequest;

import app.security.AppPrefs;
import app.security.NativeCrypto;

import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;

import app.util.AppConfig;

import com.pelriro.telrerel.ct.TelrerelApplication;
import com.pelriro.telrerel.ct.communicate.PaymentApi;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 离线交易记录上传。
 */
public class WhtSyncRecordsService extends IntentService {
    private static final String TAG = AppUtils.getLogTag(WhtSyncRecordsService.class);
    private TelrerelApplication app;
    private CardInfo cardData;

    public WhtSyncRecordsService() {
        super(WhtSyncRecordsService.class.getSimpleName());
    }

    /**
     * The request carries only the records' card numbers, plus the balance and print number from
     * the cached card. The request body and the common params each get their own new UUID.
     */
    private AckResponse uploadRecords(List<TransactionRecord> records){
        // 上传数据
        BalanceRequest balanceRequest = new BalanceRequest(app.getTerminalNo(), AppConfig.newUuid(), new Date())
                .setRecords(collectTradeIds(records))
                .setBalance(cardData.getBalance())
                .setPrintNo(cardData.getPrintNo());
        // PaymentApi's answer is returned unchanged, and the caller treats null or a non-success
        // answer as failure.
        return PaymentApi.requestBalance(
                balanceRequest,
                this,
                PaymentApi.buildCommonParams(
                        this,
                        app.getTerminalNo(),
                        AppConfig.newUuid(),
                        app.getInstallId(),
                        balanceRequest.getType(),
                        new Date()
                ));
    }

    /**
     * 交易记录整理
     * @param records 交易记录
     * @return key 序号，value TransactionRecord
     */
    @SuppressLint("UseSparseArrays")
    private Map<Integer, TransactionRecord> indexRecordsByKey(List<TransactionRecord> records){
        Map<Integer, TransactionRecord> map = new HashMap<Integer, TransactionRecord>();
        for(TransactionRecord r : records){
            map.put(r.getIndex(),r);
        }
        return map;
    }

    /**
     * 收集记录中的交易卡号
     * @param records 交易记录
     * @return String[] 交易卡号
     */
    private String[] collectTradeIds(List<TransactionRecord> records){
        // List order is kept, so strings[0] is the card number of records.get(0).
        String[] strings = new String[records.size()];
        for (int i = 0; i < strings.length;i++) {
            strings[i] = records.get(i).getCardNo();
        }
        return strings;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        DebugLog.logInfo(TAG, "开始卡片交易记录同步任务.");
        app = (TelrerelApplication) this.getApplication();
        AppPrefs pref = AppPrefs.getInstance(this);
        String preUploadTradeId = pref.getLastUploadSrcbytes();

        // 底层提供卡片数据.
        cardData = app.getCardInfo();
        // Card data is stored by WhtCardLoadService; without it there is nothing to upload.
        if(cardData == null) return;

        // 交易数据。
        List<TransactionRecord> records = cardData.getTransactions();
        if(records==null||records.size()==0)return;
        // 交易数据处理。
        List<TransactionRecord> newRecords = new ArrayList<TransactionRecord>();
        for (TransactionRecord r : records) {
            // Example: records C, B, A with stored marker B upload only C. If the marker is
            // absent, all records are taken.
            if(r.getCardNo().equals(preUploadTradeId)){
                // 找到上次上传的值,结束遍历.
                break;
            }
            r.setBalanceBefore(cardData.getBalance());
            r.setDeviceNo(cardData.getPrintNo());
            newRecords.add(r);
        }
        if(newRecords.size()==0){
            DebugLog.logInfo(TAG, "未发现新的本地交易记录.");
            return;
        }else {
            DebugLog.logInfo(TAG, "发现未上传本地交易记录 " + newRecords.size() + " 笔.");
        }
        // This runs before the network check, so it happens even when the upload is skipped
        // afterwards.
        NativeCrypto.applyToAll(this.getPackageManager(), newRecords);
        // 是否在线、NFC是否开启。
        if(AppUtils.isOnline(this) && this.app.isNfcEnabled()){
            // update the last notification time.
            AppPrefs uploadPref = AppPrefs.getInstance(this.getApplicationContext());
            // The time is stored before the upload, whether or not the upload succeeds.
            uploadPref.setLastUploadNotifyTime(System.currentTimeMillis());
            uploadPref.savePrefs();
            // 目前交易数据上传。
            AckResponse ack = uploadRecords(newRecords);
            if(ack!=null && ack.isSuccess()){
                // 上传成功后，更新首位交易id。
                DebugLog.logInfo(TAG, "上传成功");
                // Storing the first record's card number makes the next run stop there.
                pref.setLastUploadSrcbytes(newRecords.get(0).getCardNo());
                pref.savePrefs();
            }else{
                // Nothing is stored on failure or when offline, so the same records are picked
                // again on the next run.
                return;      // 上传失败，只能找机会再传了。
            }
        }else{
            return;      // 离线或NFC未开启，不上传。
        }
    }
}
