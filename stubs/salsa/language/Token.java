/* Stand-in for the actor runtime's Token, written from the calls Purge and Status make. */
package salsa.language;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * A value to come. It resolves once and then hands its value to what waits on it. After
 * setJoinDirector(), each Message made with it as continuation is an input, and it resolves once
 * createJoinDirector() has been called and every input has resolved.
 */
public class Token {

    private boolean open, resolved;
    private int pending;
    private Object value;
    private final List<Consumer<Object>> waiting = new ArrayList<>();

    public synchronized void setJoinDirector() {
        open = true;
    }

    public void createJoinDirector() {
        synchronized (this) {
            open = false;
        }
        fire();
    }

    synchronized void addInput() {
        if (open) pending++;
    }

    void resolve(Object result) {
        synchronized (this) {
            if (pending > 0) pending--;
            else value = result;
        }
        fire();
    }

    void whenResolved(Consumer<Object> action) {
        synchronized (this) {
            if (!resolved) {
                waiting.add(action);
                return;
            }
        }
        action.accept(value);
    }

    private void fire() {
        List<Consumer<Object>> ready;
        synchronized (this) {
            if (resolved || open || pending > 0) return;
            resolved = true;
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        ready.forEach(action -> action.accept(value));
    }
}
