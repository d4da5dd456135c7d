/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.io.IOException;
import java.nio.file.Paths;

/**
 * The stand-in server: an HTTP side (configuration and web services) and a TCP socket with the
 * binary protocol, both on 127.0.0.1, over one in-memory {@link State}.
 *
 * <pre>
 * java -cp target/classes standin.Server &lt;httpPort&gt; &lt;socketPort&gt; [usersFile]
 * </pre>
 * The app finds the HTTP side through the JVM proxy settings (-Dhttp.proxyHost=127.0.0.1
 * -Dhttp.proxyPort=&lt;httpPort&gt;) and the socket through the configuration reply. In tests:
 * {@code Server s = Server.start(0, 0); ... s.getHttpPort(); s.state(); s.stop();}
 *
 * <p>Each area of requests is one class registering its handlers on the HTTP side
 * ({@link HttpSide#on}) or the socket side ({@link SocketSide#on}); add new areas in
 * {@link #Server(int, int)}.
 */
public final class Server {
    private final int wantedHttpPort;
    private final int wantedSocketPort;
    private final State state = new State();
    private final HttpSide http = new HttpSide(this);
    private final SocketSide socket = new SocketSide(this);
    private volatile boolean verbose;
    /** The chat area, whose SMS delivery other areas use (scheduled SMS, forwarded weather). */
    private final ChatArea chat;

    /** A server for the two ports (0 = any free port); call {@link #start()}. */
    public Server(int httpPort, int socketPort) {
        this.wantedHttpPort = httpPort;
        this.wantedSocketPort = socketPort;
        new ConfigArea(this).register(http);
        new RegistrationArea(this).register(http);
        new LoginArea(this).register(socket);
        chat = new ChatArea(this);
        chat.register(socket);
        new HistoryArea(this).register(socket);
        new BuddyArea(this).register(socket);
        new ProfileArea(this).register(socket);
        new SuggestArea(this).register(http);
        new FeedbackArea(this).register(http);
        new GroupArea(this).register(http, socket);
        new PhoneBookArea(this).register(socket);
        new SmsArea(this).register(http, socket);
        new WeatherArea(this).register(http, socket);
    }

    /** Creates and starts a server (0 = any free port). */
    public static Server start(int httpPort, int socketPort) throws IOException {
        return new Server(httpPort, socketPort).start();
    }

    public Server start() throws IOException {
        socket.start(wantedSocketPort);
        try {
            http.start(wantedHttpPort);
        } catch (IOException e) {
            socket.stop();
            throw e;
        }
        return this;
    }

    public void stop() {
        http.stop();
        socket.stop();
    }

    public int getHttpPort() {
        return http.port();
    }

    public int getSocketPort() {
        return socket.port();
    }

    ChatArea chat() {
        return chat;
    }

    /** Users, who is online, dialogs, queued messages (synchronize on it for several steps). */
    public State state() {
        return state;
    }

    public SocketSide sockets() {
        return socket;
    }

    /** Prints each request and reply to stderr. */
    public Server setVerbose(boolean v) {
        verbose = v;
        return this;
    }

    void log(String line) {
        if (verbose) {
            System.err.println("[standin] " + line);
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2 || args.length > 3) {
            System.err.println("usage: java -cp target/classes standin.Server <httpPort> <socketPort> [usersFile]");
            System.exit(2);
        }
        Server s = new Server(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
        if (args.length == 3) {
            UsersFile.load(s.state(), Paths.get(args[2]));
        }
        s.setVerbose(true).start();
        System.err.println("[standin] HTTP on 127.0.0.1:" + s.getHttpPort() + ", socket on 127.0.0.1:"
                + s.getSocketPort() + ", " + s.state().users().size() + " users");
        Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
        Thread.currentThread().join();
    }
}
