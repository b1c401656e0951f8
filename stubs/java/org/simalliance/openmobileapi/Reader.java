/*
 * Stand-in for org.simalliance.openmobileapi.Reader (SIM Alliance Open Mobile API): the SIM slot
 * holding the simulated transit card (SimCard).
 */
package org.simalliance.openmobileapi;

import java.io.IOException;

public class Reader {

    private final String name;

    Reader(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** Fails when the card file named by telrerel.card cannot be read (no card in the slot). */
    public Session openSession() throws IOException {
        SimCard.current();
        return new Session();
    }
}
