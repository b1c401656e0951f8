/*
 * Stand-in for org.simalliance.openmobileapi.Session (SIM Alliance Open Mobile API): a connection to
 * the simulated transit card (SimCard).
 */
package org.simalliance.openmobileapi;

import java.io.IOException;

public class Session {

    private boolean closed;

    Session() {
    }

    public Channel openLogicalChannel(byte[] aid) throws IOException {
        return openBasicChannel(aid);
    }

    /** The card's master file is selected on a new channel; the AID is not checked. */
    public Channel openBasicChannel(byte[] aid) throws IOException {
        if (closed) {
            throw new IllegalStateException("session is closed");
        }
        return new Channel();
    }

    public void close() {
        closed = true;
    }
}
