/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The TCP side: accepts connections on 127.0.0.1 and dispatches each client request to the
 * handler registered for its command and event (attribute 24, 0 when absent). Areas register
 * their handlers with {@link #on}; a request nobody handles is answered 501.
 */
public final class SocketSide {
    /** First call id of server-initiated requests (NOTIFY, MESSAGE, INVITE ...). */
    public static final long FIRST_SERVER_CALL_ID = 1000000000L;

    final Server server;
    private final Map<Integer, SocketHandler> handlers = new HashMap<Integer, SocketHandler>();
    /** {key, Predicate, SocketHandler} of {@link #onWhen}, in registration order. */
    private final List<Object[]> guarded = new ArrayList<Object[]>();
    private final List<java.util.function.Consumer<ClientConnection>> closeListeners =
            new CopyOnWriteArrayList<java.util.function.Consumer<ClientConnection>>();
    private final List<java.util.function.Consumer<ClientConnection>> loginListeners =
            new CopyOnWriteArrayList<java.util.function.Consumer<ClientConnection>>();
    private final List<ClientConnection> connections = new CopyOnWriteArrayList<ClientConnection>();
    private final AtomicLong callIds = new AtomicLong(FIRST_SERVER_CALL_ID);
    private ServerSocket serverSocket;
    private Thread acceptor;

    SocketSide(Server server) {
        this.server = server;
    }

    /** Registers the handler of requests with this command and event (0 = no attribute 24). */
    public synchronized void on(int cmd, int event, SocketHandler h) {
        handlers.put((cmd << 16) | event, h);
    }

    /**
     * Registers a handler that takes those requests of this command and event that the test
     * accepts, before the plain handler of {@link #on} (e.g. the group dialogs, which share
     * commands 5, 6 and 2 with the 1:1 chat and differ by the group URI in attribute 29).
     */
    public synchronized void onWhen(int cmd, int event, java.util.function.Predicate<Packet> test, SocketHandler h) {
        guarded.add(new Object[] {(cmd << 16) | event, test, h});
    }

    /** Called after a connection has ended, whatever the reason. */
    public void onClose(java.util.function.Consumer<ClientConnection> listener) {
        closeListeners.add(listener);
    }

    /** Called after a login has been answered and its pushes sent (the user is on the connection). */
    public void onLogin(java.util.function.Consumer<ClientConnection> listener) {
        loginListeners.add(listener);
    }

    /** Tells the login listeners; the login handler calls it at the end of a successful login. */
    void loggedIn(ClientConnection c) {
        for (java.util.function.Consumer<ClientConnection> l : loginListeners) {
            l.accept(c);
        }
    }

    long nextCallId() {
        return callIds.incrementAndGet();
    }

    void start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket s = serverSocket.accept();
                    s.setTcpNoDelay(true);
                    ClientConnection c = new ClientConnection(this, s);
                    connections.add(c);
                    server.log("connection from port " + s.getPort());
                    Thread t = new Thread(c, "standin-client-" + s.getPort());
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    if (!serverSocket.isClosed()) {
                        server.log("accept failed: " + e);
                    }
                }
            }
        }, "standin-socket");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    int port() {
        return serverSocket.getLocalPort();
    }

    void stop() {
        try {
            if (serverSocket != null) {
                serverSocket.close();
            }
        } catch (IOException e) {
            // closing anyway
        }
        for (ClientConnection c : connections) {
            c.close();
        }
    }

    void dispatch(ClientConnection c, Packet p) throws IOException {
        if (p.response) {
            // the client's answers to server requests (MESSAGE 320, INVITE 314): nothing waits on them
            return;
        }
        if ((p.cmd == 7 || p.cmd == 2 && !p.has(29)) && p.callId() > FIRST_SERVER_CALL_ID) {
            // the client's echo of a server request (Request 302); a BYE of the client's own names the peer (29)
            return;
        }
        SocketHandler h;
        synchronized (this) {
            h = handlers.get((p.cmd << 16) | p.event());
            for (Object[] g : guarded) {
                @SuppressWarnings("unchecked")
                java.util.function.Predicate<Packet> test = (java.util.function.Predicate<Packet>) g[1];
                if (((Integer) g[0]).intValue() == ((p.cmd << 16) | p.event()) && test.test(p)) {
                    h = (SocketHandler) g[2];
                    break;
                }
            }
        }
        if (h == null) {
            c.send(Packet.reply(p, 501));
            return;
        }
        try {
            h.handle(c, p);
        } catch (RuntimeException e) {
            server.log("handler failed on " + p + ": " + e);
            c.send(Packet.reply(p, 500));
        }
    }

    void closed(ClientConnection c) {
        connections.remove(c);
        for (java.util.function.Consumer<ClientConnection> l : closeListeners) {
            l.accept(c);
        }
    }
}
