/*
 * Runs a command-line actor that asks each peer server or IO protocol actor named by a UAL
 * argument for its status, prints each reply, and then exits the process. main turns the optional
 * uan, ual and identifier system properties into a UAL and UAN, constructs the actor and sends it
 * act with the arguments. The nested State dispatches incoming messages by reflection in process.
 * act queues one request and one println per argument, joined on a single token, and the exit
 * message waits on that join.
 */
package src.resources;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import salsa.language.ActorReference;
import salsa.language.Message;
import salsa.language.RunTime;
import salsa.language.ServiceFactory;
import salsa.language.Token;
import salsa.language.UniversalActor;
import salsa.language.exceptions.CurrentContinuationException;
import salsa.naming.UAL;
import salsa.naming.UAN;

public class Status extends UniversalActor {

    /**
     * A ual given without a uan, or an identifier given together with a ual, prints the three
     * values and exits with status zero. An identifier alone is appended to this theater's
     * reception location to form the UAL.
     */
    public static void main (String args[]) {
        UAN uan = null;
        UAL ual = null;

        if(System.getProperty("uan") != null) { // Create actor with uan specified
            uan = new UAN(System.getProperty("uan"));
            ServiceFactory.getTheater();
            RunTime.receivedUniversalActor();
        }

        if(System.getProperty("ual") != null) { // Create actor with ual specified
            ual = new UAL(System.getProperty("ual"));

            if(uan == null) {
                System.err.println("Actor Creation Error:");
                System.err.println("\tuan: " + uan);
                System.err.println("\tual: " + ual);
                System.err.println("\tIdentifier: " + System.getProperty("identifier"));
                System.err.println("\tCannot specify an actor to have a ual at runtime without a uan.");
                System.err.println("\tTo give an actor a specific ual at runtime, use the identifier system property.");
                System.exit(0);
            }

            RunTime.receivedUniversalActor();
        }

        if(System.getProperty("identifier") != null) { // Create actor with specific identifier specified
            if(ual != null) {
                System.err.println("Actor Creation Error:");
                System.err.println("\tuan: " + uan);
                System.err.println("\tual: " + ual);
                System.err.println("\tIdentifier: " + System.getProperty("identifier"));
                System.err.println("\tCannot specify an identifier and a ual with system properties when creating an actor.");
                System.exit(0);
            }

            // create a ual with this identifier at the current location
            ual = new UAL(ServiceFactory.getReception().getLocation() + System.getProperty("identifier"));
        }

        // Construct actor using specified uan or ual, if either
        Status status;
        // The cast works because construct returns the same reference it was called on. construct
        // is sent before act, both to this actor.
        status = (Status) (new Status(uan, ual).construct());

        // Start the actor with the command line arguments
        status.send(new Message(status, status, "act", new Object[] {args}, null, null));
    }

    /**
     * Builds a reference with newActor false, which locates an existing actor instead of
     * registering new local state.
     */
    public static ActorReference getReferenceByName(UAN uan) {
        return new Status(false, uan);
    }

    public static ActorReference getReferenceByName(String uan) {
        return getReferenceByName(new UAN(uan));
    }

    public static ActorReference getReferenceByLocation(UAL ual) {
        return new Status(false, ual);
    }

    public static ActorReference getReferenceByLocation(String ual) {
        return getReferenceByLocation(new UAL(ual));
    }

    public Status(boolean newActor, UAN uan) {
        super(newActor, uan);
    }

    public Status(boolean newActor, UAL ual) {
        super(newActor, ual);
    }

    public Status(UAN uan) {this(uan, null);}

    public Status(UAL ual) {this(null, ual);}

    public Status() {this(null, null);}

    /**
     * With a null UAL, or one whose location matches the local reception location, the State is
     * built here and entered in naming. The naming update follows only if updateSelf set a UAN on
     * this reference; any other UAL triggers remote creation by class name.
     */
    public Status(UAN uan, UAL ual) {
        if(ual == null || ual.getLocation().equals(ServiceFactory.getReception().getLocation())) {
            // Create the local state object when the location is local
            State state = new State(this, uan, ual);
            state.updateSelf(this);
            
            ServiceFactory.getNaming().setEntry(state.getUAN(), state.getUAL(), state);
            
            if (getUAN() != null) ServiceFactory.getNaming().update(state.getUAN(), state.getUAL());
        }
        else { // actor is remote creation
            // The class name string must match this class's fully qualified name for the remote
            // side to build the right actor.
            createRemotely(uan, ual, "src.resources.Status");
        }
    }

    public UniversalActor construct() {
        send(new Message(this, this, "construct", new Object[] {}, null, null));
        return this;
    }

    public static class State extends UniversalActor.State {

  	public Status self;
	public State _this;

	private final Status actor;
        
        public State (Status status) {
            this(status, null, null);
        }

        /**
         * The class name is recorded before addMethodsForClasses runs, and process depends on the
         * methods it collects when calling getMatches.
         */
        public State(Status status, UAN uan, UAL ual) {
            super(status, uan, ual);
            actor = status;
	    _this = this;
            addClassName("src.resources.Status$State");
            addMethodsForClasses();
        }

        // updateSelf() is used to set the self variable for the state object.
        public void updateSelf(ActorReference actorReference) {
            // Requires a Status reference. It copies this state's UAN and UAL onto the reference
            // before the parent stores it as self.
            self = (Status) actorReference;
            self.setUAN(getUAN());
            self.setUAL(getUAL());
            super.updateSelf(self);
        }

        /**
         * Handler for the construct message that construct sends; it performs no setup.
         */
        public void construct () {
        }

        public void process(Message message) {
            // getMatches returns the handlers sharing the message name, or null when there are
            // none. They are tried in array order.
            Method[] methods = getMatches(message.getMethodName());
            Object value = null;
            Throwable exception = null;
            int i = 0;

            if(methods != null) { // If there is a method 
                for(i = 0; i < methods.length; ++i) {
                    try { // check all methods that match method name
                        // Candidates whose parameter count differs are skipped. Wrong argument
                        // types make invoke throw, which is caught below and moves on to the next
                        // candidate.
                        if(methods[i].getParameterTypes().length != message.getArguments().length) {
                            continue;
                        }

                        value = methods[i].invoke(this, message.getArguments());
                    }
                    catch (Exception e) {
                        // A CurrentContinuationException raised by the handler arrives wrapped by
                        // invoke. Queued messages are flushed and no continuation is resolved
                        // here.
                        if(e.getCause() instanceof CurrentContinuationException) {
                            sendGeneratedMessages();
                            return; // return immediately if this actor is migrating
                        }
                        else if(e instanceof InvocationTargetException) {
                            sendGeneratedMessages();
                            exception = e.getCause();
                            break;
                        }else {
                            // Other exceptions are ignored and the next match is tried.
                            continue;
                        }
                    }

                    // The first successful call flushes the handler's queued messages and then
                    // resolves continuations with its return value.
                    sendGeneratedMessages();

                    // resolve the continuations with the result of the invocation
                    currentMessage.resolveContinuations(value);
                    return;
                }
            }
            
	    // Reached only when no candidate completed: none existed, none accepted the arguments, or
	    // one threw.
	    String exceptionMessage = "Message processing exception:\n";

            if(message.getSource() != null)
                exceptionMessage += "\tSent by: " + message.getSource().toString() + "\n";
            else
                exceptionMessage += "\tSent by: unknown\n";
            exceptionMessage += "\tReceived by actor: "
                    + toString()
                    + "\n";
            exceptionMessage += "\tMessage: "
                    + message.toString()
                    + "\n";

            if(exception == null) { // If no exception caught above
                if(methods == null) { // report that there are no appropriate methods to invoke
                    exceptionMessage += "\tNo methods with the same name found."
                            + "\n";
                    System.err.println(exceptionMessage);
                } else { // report that there are no matches
                    exceptionMessage += "\tDid not match any of the following: \n";
                    // Each candidate is shown as its name plus parameter class names. For instance
                    // act appears as act( [Ljava.lang.String; ), so a one-argument act message
                    // with the wrong type is easy to spot.
                    for(int index = 0; index < methods.length; ++index) {
                        exceptionMessage += "\t\tMethod: " + methods[index].getName() + "( ";
                        Class[] types = methods[index].getParameterTypes();
                        for(int j = 0; j < types.length; ++j)
                            exceptionMessage += types[j].getName() + " ";
                        exceptionMessage += ")\n";
                    }
                    System.err.println(exceptionMessage);
                }
                return;
            } else { // method invocation caused an exception
                exceptionMessage += "\tThrew exception: " + exception + "\n";
                System.err.println(exceptionMessage);
                // The stack trace follows the report, and continuations stay unresolved for this
                // message.
                exception.printStackTrace();
            }
        }

	/* MessageHandlers */
	public void act (String[] args) {

        // Only a usage line is printed for an empty argument list; the join and completed message
        // are still queued.
        if(args.length == 0) {
            System.err.println("Usage: java src.resources.Status <ProtocolActor UAL or PeerServer UAL>*");
        }

        Token token1 = new Token();
        // token1 is marked as a join director before the loop and created after it, so it collects
        // the output token of every println queued in between.
        token1.setJoinDirector();

        for(int i = 0; i < args.length; ++i) {
            UAL ual = new UAL(args[i]);

            // A peer server UAL is sent statusAll and a protocol actor UAL is sent status, chosen
            // by the UAL's identifier alone.
            if(ual.getIdentifier().equals("/io/peerServer")) {
                Token token2 = new Token();
                Message message0 = new Message(self, new UniversalActor(ual), "statusAll", new Object[] {}, null, token2);
                __messages.add(message0);

                // println waits on token2 and takes token2 as its argument, so it prints the value
                // the status request returns rather than a fixed line.
                Message message1 = new Message(self, standardOutput, "println", new Object[] {token2}, token2, token1);
                __messages.add(message1);
            } else if(ual.getIdentifier().equals("/io/protocolActor")) {
                Token token2 = new Token();
                Message message0 = new Message(self, new UniversalActor(ual), "status", new Object[] {}, null, token2);
                __messages.add(message0);

                Message message1 = new Message(self, standardOutput, "println", new Object[] {token2}, token2, token1);
                __messages.add(message1);
            } else {
                // An unrecognised UAL gets an error line that still feeds token1, keeping it in
                // the join.
                Message message1 = new Message(self, standardOutput, "println", new Object[] {"Invalid ual: " + ual.toString()}, null, token1);
                __messages.add(message1);
            }
        }
        token1.createJoinDirector();

        // completed waits only on token1, so the process exits after every status line or error
        // line has been printed.
        Message message2 = new Message(self, self, "completed", new Object[] {}, token1, null);
        __messages.add(message2);
	}

	/* MessageHandlers */
	public void completed () {

        // Terminates the JVM with status zero, ending every actor running in this process.
        System.exit(0);
	}    
    }

}
