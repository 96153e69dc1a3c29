/* Stand-in for the actor runtime's UAN, written from the calls Purge and Status make. */
package salsa.naming;

import java.io.Serializable;

/** A Universal Actor Name: uan://host:port/name, where the theater at host:port is its name server. */
public class UAN implements Serializable {

    private final String uan;

    public UAN(String uan) {
        this.uan = uan;
    }

    public String toString() {
        return uan;
    }
}
