/* Stand-in for the actor runtime's ServiceFactory, written from the calls Purge and Status make. */
package salsa.language;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import salsa.naming.UAL;
import salsa.naming.UAN;

/** This JVM's theater: its reception, serving at rmsp://localhost:<port>, and its naming service. */
public class ServiceFactory {

    private static Reception reception;
    private static final Naming naming = new Naming();

    public static Reception getTheater() {
        return getReception();
    }

    /** Starts the reception on first use, on the port of the system property port (default 4040). */
    public static synchronized Reception getReception() {
        if (reception == null) {
            try {
                reception = new Reception(Integer.getInteger("port", 4040));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return reception;
    }

    public static Naming getNaming() {
        return naming;
    }

    /** The location of the UAN's name server: the theater at the UAN's host:port. */
    static String nameServer(UAN uan) {
        return new UAL("rmsp" + uan.toString().substring(3)).getLocation();
    }

    /** Sends a request to the theater at that location and returns its answer; an exception answered is thrown. */
    static Object ask(String location, Object... request) throws Exception {
        URI uri = new URI(location);
        try (Socket socket = new Socket(uri.getHost(), uri.getPort())) {
            ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
            out.writeObject(request);
            out.flush();
            Object answer = new ObjectInputStream(socket.getInputStream()).readObject();
            if (answer instanceof Exception) throw (Exception) answer;
            return answer;
        }
    }

    public static class Reception {

        private final ServerSocket server;

        Reception(int port) throws IOException {
            server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = server.accept();
                        new Thread(() -> serve(socket)).start();
                    } catch (IOException e) {
                        return;
                    }
                }
            }).start();
        }

        public String getLocation() {
            return "rmsp://localhost:" + server.getLocalPort();
        }

        private static void serve(Socket socket) {
            try (socket) {
                Object[] request = (Object[]) new ObjectInputStream(socket.getInputStream()).readObject();
                Object answer;
                try {
                    answer = answer(request);
                } catch (Exception e) {
                    answer = e;
                }
                ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
                out.writeObject(answer);
                out.flush();
            } catch (Exception e) {
                System.err.println("Reception: " + e);
            }
        }

        private static Object answer(Object[] request) throws Exception {
            switch ((String) request[0]) {
                case "send": {
                    UniversalActor.State state = naming.states.get(request[1]);
                    if (state == null) throw new IOException("No actor at " + request[1]);
                    CompletableFuture<Object> result = new CompletableFuture<>();
                    Token reply = new Token();
                    reply.whenResolved(result::complete);
                    state.enqueue(new Message(null, null, (String) request[2], (Object[]) request[3], null, reply));
                    return result.get();
                }
                case "create":
                    Class.forName((String) request[1]).getConstructor(UAN.class, UAL.class)
                            .newInstance(request[2], request[3]);
                    RunTime.receivedUniversalActor();
                    return null;
                case "lookup": {
                    String ual = naming.names.get(request[1]);
                    if (ual == null) throw new IOException("No actor named " + request[1]);
                    return ual;
                }
                default: // update
                    naming.names.put((String) request[1], (String) request[2]);
                    return null;
            }
        }
    }

    /** The actors recorded here by UAL, and the names bound here, this theater being their name server. */
    public static class Naming {

        private final Map<String, UniversalActor.State> states = new ConcurrentHashMap<>();
        private final Map<String, String> names = new ConcurrentHashMap<>();

        public void setEntry(UAN uan, UAL ual, UniversalActor.State state) {
            if (ual != null) states.put(ual.toString(), state);
        }

        /** Binds the UAN to the UAL at the UAN's name server before it returns. */
        public void update(UAN uan, UAL ual) {
            try {
                ask(nameServer(uan), "update", uan.toString(), ual.toString());
            } catch (Exception e) {
                System.err.println("Cannot bind " + uan + " to " + ual + ": " + e);
            }
        }

        /** The names bound here, each UAN to its UAL. */
        public Map<String, String> getNames() {
            return names;
        }
    }
}
