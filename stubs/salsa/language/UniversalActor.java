/* Stand-in for the actor runtime's UniversalActor, written from the calls Purge and Status make. */
package salsa.language;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import salsa.naming.UAL;
import salsa.naming.UAN;

/**
 * A reference to an actor. One tied to a State in this JVM puts messages in that State's mailbox;
 * any other sends them to the theater at its UAL, or at the UAL that its UAN's name server gives.
 */
public class UniversalActor implements ActorReference {

    private UAN uan;
    private UAL ual;
    private State state;

    public UniversalActor() {
    }

    public UniversalActor(boolean newActor, UAN uan) {
        this.uan = uan;
    }

    public UniversalActor(boolean newActor, UAL ual) {
        this.ual = ual;
    }

    public UniversalActor(UAL ual) {
        this.ual = ual;
    }

    public UAN getUAN() {
        return uan;
    }

    public void setUAN(UAN uan) {
        this.uan = uan;
    }

    public void setUAL(UAL ual) {
        this.ual = ual;
    }

    public void send(Message message) {
        message.whenReady(() -> {
            if (state != null) state.enqueue(message);
            else new Thread(() -> sendRemotely(message)).start();
        });
    }

    private void sendRemotely(Message message) {
        try {
            UAL to = ual != null ? ual
                    : new UAL((String) ServiceFactory.ask(ServiceFactory.nameServer(uan), "lookup", uan.toString()));
            message.resolveContinuations(ServiceFactory.ask(to.getLocation(), "send", to.toString(),
                    message.getMethodName(), message.getArguments()));
        } catch (Exception e) {
            System.err.println("Cannot deliver " + message + " to " + this + ": " + e);
        }
    }

    /** Has the theater at the UAL's location build the class with (uan, ual), and points this reference at it. */
    public void createRemotely(UAN uan, UAL ual, String className) {
        try {
            ServiceFactory.ask(ual.getLocation(), "create", className, uan, ual);
        } catch (Exception e) {
            System.err.println("Cannot create " + className + " at " + ual + ": " + e);
        }
        setUAN(uan);
        setUAL(ual);
    }

    public String toString() {
        return ual != null ? ual.toString() : uan != null ? uan.toString() : super.toString();
    }

    /** An actor's state: its handlers, and its mailbox, taken one message at a time. */
    public static class State {

        private static final UniversalActor STANDARD_OUTPUT = new UniversalActor();

        static {
            new StandardOutput().updateSelf(STANDARD_OUTPUT);
        }

        public Message currentMessage;
        public final List<Message> __messages = new ArrayList<>();
        public final ActorReference standardOutput = STANDARD_OUTPUT;

        private final UAN uan;
        private final UAL ual;
        private final List<String> classNames = new ArrayList<>();
        private final Map<String, List<Method>> methods = new HashMap<>();
        private final ExecutorService mailbox = Executors.newSingleThreadExecutor();

        public State(UniversalActor actor, UAN uan, UAL ual) {
            this.uan = uan;
            this.ual = uan != null && ual == null
                    ? new UAL(ServiceFactory.getReception().getLocation() + "/" + UUID.randomUUID()) : ual;
        }

        public void addClassName(String className) {
            classNames.add(className);
        }

        public void addMethodsForClasses() {
            for (String className : classNames) {
                try {
                    for (Method method : Class.forName(className).getMethods())
                        methods.computeIfAbsent(method.getName(), name -> new ArrayList<>()).add(method);
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
            }
        }

        /** The public methods of the added classes with that name, or null when there is none. */
        public Method[] getMatches(String methodName) {
            List<Method> matches = methods.get(methodName);
            return matches == null ? null : matches.toArray(new Method[0]);
        }

        public void updateSelf(ActorReference actorReference) {
            ((UniversalActor) actorReference).state = this;
        }

        public UAN getUAN() {
            return uan;
        }

        public UAL getUAL() {
            return ual;
        }

        void enqueue(Message message) {
            mailbox.execute(() -> {
                currentMessage = message;
                process(message);
            });
        }

        /** Invokes the first handler of that name and arity, sends what it queued and resolves the continuation. */
        public void process(Message message) {
            Method[] matches = getMatches(message.getMethodName());
            try {
                for (Method method : matches == null ? new Method[0] : matches) {
                    if (method.getParameterCount() == message.getArguments().length) {
                        Object value = method.invoke(this, message.getArguments());
                        sendGeneratedMessages();
                        message.resolveContinuations(value);
                        return;
                    }
                }
                System.err.println("Message processing exception: no handler for " + message + " at " + this);
            } catch (ReflectiveOperationException e) {
                System.err.println("Message processing exception: " + message + " at " + this + ": " + e.getCause());
            }
        }

        public void sendGeneratedMessages() {
            for (Message message : __messages) message.getTarget().send(message);
            __messages.clear();
        }
    }

    /** The JVM's one standard-output actor. */
    static class StandardOutput extends State {

        StandardOutput() {
            super(null, null, null);
            addClassName(StandardOutput.class.getName());
            addMethodsForClasses();
        }

        public void println(Object value) {
            System.out.println(value);
        }
    }
}
