/* Stand-in for the actor runtime's RunTime, written from the calls Purge and Status make. */
package salsa.language;

import java.util.concurrent.atomic.AtomicInteger;

public class RunTime {

    private static final AtomicInteger received = new AtomicInteger();

    /** Counts a universal actor this theater has received. */
    public static void receivedUniversalActor() {
        received.incrementAndGet();
    }

    public static int getReceivedUniversalActors() {
        return received.get();
    }
}
