/* Stand-in for the actor runtime's Message, written from the calls Purge and Status make. */
package salsa.language;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class Message {

    private final ActorReference source, target;
    private final String methodName;
    private final Object[] arguments;
    private final Token waitFor, continuation;

    public Message(ActorReference source, ActorReference target, String methodName, Object[] arguments,
                   Token waitFor, Token continuation) {
        this.source = source;
        this.target = target;
        this.methodName = methodName;
        this.arguments = arguments;
        this.waitFor = waitFor;
        this.continuation = continuation;
        if (continuation != null) continuation.addInput();
    }

    public ActorReference getSource() {
        return source;
    }

    ActorReference getTarget() {
        return target;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getArguments() {
        return arguments;
    }

    public void resolveContinuations(Object value) {
        if (continuation != null) continuation.resolve(value);
    }

    /** Runs deliver once waitFor and every Token argument have resolved, each argument replaced by its value. */
    void whenReady(Runnable deliver) {
        AtomicInteger left = new AtomicInteger(1);
        Runnable step = () -> {
            if (left.decrementAndGet() == 0) deliver.run();
        };
        if (waitFor != null) {
            left.incrementAndGet();
            waitFor.whenResolved(value -> step.run());
        }
        for (int i = 0; i < arguments.length; ++i) {
            if (arguments[i] instanceof Token) {
                int index = i;
                left.incrementAndGet();
                ((Token) arguments[i]).whenResolved(value -> {
                    arguments[index] = value;
                    step.run();
                });
            }
        }
        step.run();
    }

    public String toString() {
        String list = Arrays.deepToString(arguments);
        return methodName + "(" + list.substring(1, list.length() - 1) + ")";
    }
}
