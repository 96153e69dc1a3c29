/*
 * Stand-in for an IO theater of the middleware, written from the calls Purge and Status make: a
 * theater hosting /io/protocolActor and /io/peerServer, which report and purge its own state.
 */
package io;

import java.util.stream.Collectors;

import salsa.language.RunTime;
import salsa.language.ServiceFactory;
import salsa.language.UniversalActor;
import salsa.naming.UAL;

public class Theater {

    public static void main(String[] args) {
        new ProtocolActor("/io/protocolActor");
        new PeerServer();
    }

    public static class ProtocolActor extends UniversalActor.State {

        ProtocolActor(String identifier) {
            super(new UniversalActor(), null, new UAL(ServiceFactory.getTheater().getLocation() + identifier));
            addClassName(getClass().getName());
            addMethodsForClasses();
            ServiceFactory.getNaming().setEntry(null, getUAL(), this);
        }

        public String status() {
            return ServiceFactory.getReception().getLocation() + ": "
                    + RunTime.getReceivedUniversalActors() + " universal actors received; names: "
                    + ServiceFactory.getNaming().getNames().entrySet().stream()
                            .map(name -> name.getKey() + " -> " + name.getValue())
                            .collect(Collectors.joining(", "));
        }

        public void purge() {
            ServiceFactory.getNaming().getNames().clear();
        }
    }

    /** The peer server of the theaters it serves: for the stand-in, its own theater alone. */
    public static class PeerServer extends ProtocolActor {

        PeerServer() {
            super("/io/peerServer");
        }

        public String statusAll() {
            return status();
        }

        public void purgeAll() {
            purge();
        }
    }
}
