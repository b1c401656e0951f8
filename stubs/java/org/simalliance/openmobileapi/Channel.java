/*
 * Stand-in for org.simalliance.openmobileapi.Channel (SIM Alliance Open Mobile API): a channel to
 * the simulated transit card; each channel keeps its own selected file, the card answers (SimCard).
 */
package org.simalliance.openmobileapi;

import java.io.IOException;

public class Channel {

    private boolean closed;

    /** True once DF 1001 is selected, false under the master file. */
    boolean inApplication;

    Channel() {
    }

    public byte[] transmit(byte[] command) throws IOException {
        if (closed) {
            throw new IllegalStateException("channel is closed");
        }
        return SimCard.current().transmit(this, command);
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closed = true;
    }
}
