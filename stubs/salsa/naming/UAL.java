/* Stand-in for the actor runtime's UAL, written from the calls Purge and Status make. */
package salsa.naming;

import java.io.Serializable;

/** A Universal Actor Locator: rmsp://host:port/identifier. */
public class UAL implements Serializable {

    private final String ual;
    private final int slash;

    public UAL(String ual) {
        this.ual = ual;
        slash = ual.indexOf('/', ual.indexOf("://") + 3);
    }

    /** rmsp://host:port, the theater that holds the actor. */
    public String getLocation() {
        return slash < 0 ? ual : ual.substring(0, slash);
    }

    /** The rest from the location's end, e.g. /io/peerServer; empty when there is none. */
    public String getIdentifier() {
        return slash < 0 ? "" : ual.substring(slash);
    }

    public String toString() {
        return ual;
    }
}
