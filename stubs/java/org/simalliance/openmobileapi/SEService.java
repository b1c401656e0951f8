/*
 * Stand-in for org.simalliance.openmobileapi.SEService (SIM Alliance Open Mobile API): the device's
 * secure element service. It connects at once and offers one reader, the SIM holding the simulated
 * transit card (SimCard).
 */
package org.simalliance.openmobileapi;

import android.content.Context;

public class SEService {

    public interface CallBack {
        void serviceConnected(SEService service);
    }

    private boolean connected;

    private final Reader[] readers = new Reader[]{new Reader("SIM1")};

    public SEService(Context context, CallBack listener) {
        connected = true;
        if (listener != null) {
            listener.serviceConnected(this);
        }
    }

    public boolean isConnected() {
        return connected;
    }

    public Reader[] getReaders() {
        if (!connected) {
            throw new IllegalStateException("service not connected to system");
        }
        return readers;
    }

    public void shutdown() {
        connected = false;
    }
}
