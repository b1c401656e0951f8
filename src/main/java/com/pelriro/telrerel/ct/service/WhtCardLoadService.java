/*
 * Reads the card through the SIM secure element on the IntentService worker thread. It reports the
 * outcome to the ResultReceiver passed in the intent under receiverTag. Each request shuts down the
 * previous request's SEService and creates one, waits a fixed second, opens a logical channel, reads
 * the card info, closes the channel and caches the info in the application object.
 */
package com.pelriro.telrerel.ct.service;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;

import app.card.CardInfo;
import app.card.CardReader;
import app.card.SimCardChannel;

import app.telrerel.util.AppUtils;
import app.telrerel.util.DebugLog;

import com.pelriro.telrerel.ct.TelrerelApplication;

import java.io.IOException;

import org.simalliance.openmobileapi.Channel;
import org.simalliance.openmobileapi.SEService;

public class WhtCardLoadService extends IntentService implements SEService.CallBack {
    private static final String TAG = AppUtils.getLogTag(WhtCardLoadService.class);

    private TelrerelApplication app;
    private SEService seService;
    private Channel channel;
    private CardInfo cardInfo;

    public WhtCardLoadService() {
        super(WhtCardLoadService.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        app = (TelrerelApplication)getApplication();
    }

    @Override
    public void onDestroy() {
        // Shutdown happens only for a service that was created and is connected.
        if (seService != null && seService.isConnected()) {
            seService.shutdown();
        }
        super.onDestroy();
    }

    /**
     * 与卡片交互的一些信息获取，通知结果.
     *
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver callback = intent.getParcelableExtra("receiverTag");
        try {
            // creating SEService object
            DebugLog.logInfo(TAG, "creating SEService object");
            if (seService != null && seService.isConnected()) {
                seService.shutdown();
            }
            seService = new SEService(this, this);
        }
        catch (Exception e) {
            DebugLog.logError(TAG, "Exception: " + e.getMessage());
        }

        int result = loadCardInfo();
        Bundle bundle = new Bundle();
        bundle.putInt("rtn", result);
        // The result code is always 0 and the outcome is in the rtn extra. 0 means the card was
        // read and cached, 1 means an SEService or channel failure, and 2 means a read failure or
        // invalid data.
        callback.send(0, bundle);
    }

    @Override
    public void serviceConnected(SEService seService) {
        DebugLog.logInfo(TAG, "serviceConnected.");
    }

    /**
     * 返回值0：取卡片信息成功，其余为失败
     */
    private int loadCardInfo(){
        // 等待SEService连接
        try {
            // serviceConnected only logs, so this fixed one-second sleep is the only wait for the
            // connection.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if(seService == null) {
            DebugLog.logWarn(TAG, "卡片SEService连接失败.");
            return 1;
        }
        // 卡片逻辑通道初始化
        try {
            channel = SimCardChannel.openLogicalChannelFor(seService);
        } catch (Exception e) {
            DebugLog.logWarn(TAG, "卡片逻辑通道打开失败." + e.getLocalizedMessage());
            return 1;
        }
        if(channel == null) {
            DebugLog.logWarn(TAG, "卡片逻辑通道打开失败.");
            return 1;
        }
        CardReader cr = new CardReader(channel);
        // 卡片信息读取
        try {
            cardInfo = cr.readCardInfo();
        } catch (IOException e) {
            DebugLog.logWarn(TAG, "卡片信息读取失败.");
            return 2;
        } finally {
            channel.close();
        }
        // Only non-null card info whose isValid() holds replaces the cached copy, so a failed read
        // leaves earlier data in place.
        if(cardInfo == null || !cardInfo.isValid()){
            DebugLog.logWarn(TAG, "卡片信息读取失败.");
            return 2;
        }else{
            // 加入全局缓存中。
            app.setCardInfo(cardInfo);
        }
        return 0;
    }
}
