/*
 * Runs the Purge and Status programs, and an io.Theater, as separate JVMs from target/classes,
 * then checks their exit codes and what they print. A test that needs a theater picks a free port,
 * starts the theater with -Dport, and polls until it accepts connections. The theater is always
 * the first process such a test starts, so started.get(0) is the theater. The system properties
 * port, uan, ual and identifier, given on the command line, choose where and how the Purge or
 * Status actor is built. Every process is recorded and killed after each test, so a theater that
 * never ends does not outlive its test.
 */
package src.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

import salsa.language.ActorReference;
import salsa.language.Message;
import salsa.naming.UAL;
import salsa.naming.UAN;

/** Runs Purge and Status as their users do, against the stand-in IO theater on a free port. */
public class PurgeStatusTest {

    /**
     * The exit code, plus all of the output that the process wrote to stdout and to stderr.
     */
    private record Run(int exit, String out, String err) {
    }

    /**
     * Every process this test launched, in launch order; reset per test since JUnit makes a new
     * instance for each test method.
     */
    private final List<Process> started = new ArrayList<>();

    @After
    public void stop() {
        // Kills every recorded process, including the theaters and the askers that the tests leave
        // running.
        started.forEach(Process::destroyForcibly);
    }

    private Process start(String... arguments) throws IOException {
        // Uses the java binary of the JVM running the tests; the classpath is relative, so the
        // tests must run from the project root.
        List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes"));
        command.addAll(List.of(arguments));
        Process process = new ProcessBuilder(command).start();
        started.add(process);
        return process;
    }

    private Run run(String... arguments) throws Exception {
        Process process = start(arguments);
        // Fails instead of hanging when the process is still running after 30 seconds.
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        return new Run(process.exitValue(), read(process.getInputStream()), read(process.getErrorStream()));
    }

    private static String read(InputStream stream) throws IOException {
        // Reads until end of stream, decoding with the platform default charset.
        return new String(stream.readAllBytes());
    }

    private static int freePort() throws IOException {
        // Port 0 lets the OS choose an unused port; the socket is closed on return so that a child
        // JVM can bind that port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the stand-in IO theater and returns its location once it answers. */
    private String theater(int port) throws Exception {
        start("-Dport=" + port, "io.Theater");
        // Makes up to 101 connection attempts 100 ms apart, about ten seconds in all, then
        // rethrows the last connection failure.
        for (int tries = 0; ; ++tries) {
            try (Socket socket = new Socket("localhost", port)) {
                // This location has the same form that the theater's reception reports, so the
                // status lines can be matched against it.
                return "rmsp://localhost:" + port;
            } catch (IOException e) {
                if (tries == 100) throw e;
                Thread.sleep(100);
            }
        }
    }

    /** Waits for the theater to end, as completed() ends it, and checks that it ran the job. */
    private void assertPurgedAndEnded(String theater) throws Exception {
        Process process = started.get(0);
        assertTrue(process.waitFor(30, TimeUnit.SECONDS));
        // The theater must print the purge of its own protocol actor and then the closing line,
        // which shows that the job ran in the theater's JVM.
        assertEquals("Purged IO theater: " + theater + "/io/protocolActor\nFinished purging the theaters.\n",
                read(process.getInputStream()));
    }

    @Test
    public void withoutArgumentsPrintsUsage() throws Exception {
        Run purge = run("src.resources.Purge");
        assertEquals(0, purge.exit);
        // Usage goes to stderr, yet Purge still prints its closing line and exits with 0.
        assertTrue(purge.err.startsWith("Usage: java src.resources.Purge "));
        assertEquals("Finished purging the theaters.\n", purge.out);
        Run status = run("src.resources.Status");
        assertEquals(0, status.exit);
        assertTrue(status.err.startsWith("Usage: java src.resources.Status "));
    }

    @Test
    public void invalidUalsAreReported() throws Exception {
        for (String program : List.of("src.resources.Purge", "src.resources.Status")) {
            // One argument is not a ual at all; the other is a ual but not a theater actor. Both
            // must be reported on stdout while the exit code stays 0.
            Run run = run(program, "foo", "rmsp://localhost:4040/x");
            assertEquals(0, run.exit);
            assertTrue(run.out.contains("Invalid ual: foo\n"));
            assertTrue(run.out.contains("Invalid ual: rmsp://localhost:4040/x\n"));
            // Only Purge prints the closing line, so for Status this check passes trivially.
            assertTrue(program.endsWith("Status") || run.out.endsWith("\nFinished purging the theaters.\n"));
        }
    }

    @Test
    public void ualWithoutUanIsRefused() throws Exception {
        Run run = run("-Dual=rmsp://localhost:4040/a", "src.resources.Purge");
        assertEquals(0, run.exit);
        assertTrue(run.err.contains("\tCannot specify an actor to have a ual at runtime without a uan.\n"));
    }

    @Test
    public void statusOfTheater() throws Exception {
        String theater = theater(freePort());
        // /io/other is not an actor the theater hosts, so it is reported as invalid; the other two
        // each give one status line.
        Run run = run("src.resources.Status", theater + "/io/protocolActor", theater + "/io/peerServer", theater + "/io/other");
        assertEquals(0, run.exit);
        // With no actors received and no names bound, nothing follows "names: ".
        String status = theater + ": 0 universal actors received; names: ";
        // The answers can arrive in either order, so the lines are sorted; "Invalid" sorts before
        // "rmsp" because 'I' comes before 'r'.
        assertEquals(List.of("Invalid ual: " + theater + "/io/other", status, status),
                Arrays.stream(run.out.split("\n")).sorted().toList());
    }

    @Test
    public void purgeOfTheater() throws Exception {
        String theater = theater(freePort());
        Run run = run("src.resources.Purge", theater + "/io/protocolActor", theater + "/io/peerServer");
        assertEquals(0, run.exit);
        assertTrue(run.out.contains("Purged IO theater: " + theater + "/io/protocolActor\n"));
        assertTrue(run.out.contains("Purged peer server: " + theater + "/io/peerServer\n"));
        assertTrue(run.out.endsWith("\nFinished purging the theaters.\n"));
        // A purge sent from another JVM leaves the theater running.
        assertTrue(started.get(0).isAlive());
    }

    @Test(timeout = 30000)
    public void unreachableTheaterIsReported() throws Exception {
        // Nothing listens on this fresh port. Only the first stderr line is read, and the test
        // timeout bounds the wait.
        Process status = start("src.resources.Status", "rmsp://localhost:" + freePort() + "/io/protocolActor");
        String line = new BufferedReader(new InputStreamReader(status.getErrorStream())).readLine();
        assertTrue(line.startsWith("Cannot deliver status() to "));
    }

    @Test
    public void uanIsBoundAtItsNameServerUntilPurged() throws Exception {
        // This port serves both as the theater and as the name server of the uan below.
        int port = freePort();
        String theater = theater(port);
        int actorPort = freePort();
        // Status runs as an actor named by the uan, with its own reception on actorPort, so the
        // theater records the binding of that name.
        Run run = run("-Dport=" + actorPort, "-Duan=uan://localhost:" + port + "/watcher", "src.resources.Status",
                theater + "/io/protocolActor");
        assertEquals(0, run.exit);
        assertTrue(run.out.contains("names: uan://localhost:" + port + "/watcher -> rmsp://localhost:" + actorPort + "/"));
        run("src.resources.Purge", theater + "/io/protocolActor");
        // After the purge, the theater's name table is empty, so the status line ends right after
        // "names: ".
        assertTrue(run("src.resources.Status", theater + "/io/protocolActor").out.endsWith("names: \n"));
    }

    @Test
    public void actorBuiltHereRunsTheJob() throws Exception {
        int port = freePort();
        String theater = theater(port);
        int here = freePort();
        // Builds the Purge actor in its own JVM in two ways, with a uan plus a local ual or with
        // only an identifier. Both runs use port here in turn, which works because the first has
        // exited before the second starts.
        for (Run run : List.of(
                run("-Dport=" + here, "-Duan=uan://localhost:" + port + "/p", "-Dual=rmsp://localhost:" + here + "/p",
                        "src.resources.Purge", theater + "/io/protocolActor"),
                run("-Dport=" + here, "-Didentifier=/purger", "src.resources.Purge", theater + "/io/protocolActor"))) {
            assertEquals(0, run.exit);
            assertEquals("", run.err);
            assertTrue(run.out.endsWith("\nFinished purging the theaters.\n"));
        }
    }

    @Test
    public void actorBuiltAtTheaterRunsThere() throws Exception {
        int port = freePort();
        String theater = theater(port);
        // The ual points at the theater, so the actor is built in the theater's JVM and the job
        // runs there.
        Process asker = start("-Dport=" + freePort(), "-Duan=uan://localhost:" + port + "/p", "-Dual=" + theater + "/p",
                "src.resources.Purge", theater + "/io/protocolActor");
        assertPurgedAndEnded(theater);
        // The asking JVM is still running after the theater has ended; stop() kills it.
        assertTrue(asker.isAlive());
    }

    @Test
    public void identifierWithUalIsRefused() throws Exception {
        Run run = run("-Dport=" + freePort(), "-Duan=uan://localhost:4040/p", "-Dual=rmsp://localhost:4041/p",
                "-Didentifier=/p", "src.resources.Purge");
        assertEquals(0, run.exit);
        assertTrue(run.err.contains("\tCannot specify an identifier and a ual with system properties when creating an actor.\n"));
    }

    @Test
    public void referenceByNameReachesActorBuiltAtTheater() throws Exception {
        int port = freePort();
        String theater = theater(port);
        // Makes the reception of this test JVM listen on a free port; the property stays set for
        // later tests in the same JVM.
        System.setProperty("port", String.valueOf(freePort()));
        // The actor is built at the theater under this uan, and the returned object is not used;
        // the actor is reached by name below.
        new Purge(new UAN("uan://localhost:" + port + "/p"), new UAL(theater + "/p"));
        ActorReference purge = Purge.getReferenceByName("uan://localhost:" + port + "/p");
        // The ual array is wrapped in Object[] so that act gets it as one argument; there is no
        // source and no token to wait for or resolve.
        purge.send(new Message(null, purge, "act", new Object[] {new String[] {theater + "/io/protocolActor"}}, null, null));
        assertPurgedAndEnded(theater);
    }
}
