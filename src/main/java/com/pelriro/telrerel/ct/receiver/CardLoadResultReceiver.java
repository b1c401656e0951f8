/*
 * Passes results sent through a ResultReceiver to one replaceable callback, on the thread of the
 * Handler given to the constructor.
 */
package com.pelriro.telrerel.ct.receiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class CardLoadResultReceiver extends ResultReceiver {

    public interface ResultCallback {
        void onCardLoadResult(int resultCode, Bundle data);
    }

    private ResultCallback callback; // 返回码处理

    public CardLoadResultReceiver(Handler handler) {
        super(handler);
    }
    public void setCallback(ResultCallback callback){
            this.callback = callback;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // Results that arrive while no callback is set are dropped, not queued.
        if(this.callback != null){
            this.callback.onCardLoadResult(resultCode, resultData);
        }
    }
}
