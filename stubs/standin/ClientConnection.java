/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * One client socket: reads frames and hands them to the {@link SocketSide}; writes packets.
 * The logged-in user is kept here and on the {@link User} (both changed under the State lock).
 */
public final class ClientConnection implements Runnable {
    private final SocketSide side;
    private final Socket socket;
    private final OutputStream out;
    private final AtomicInteger serverCseq = new AtomicInteger();

    /** The user logged in on this connection, or null. Guarded by the State lock. */
    User user;
    /** The user named by a REGISTER 300 on this connection, before the 301. */
    User announced;

    ClientConnection(SocketSide side, Socket socket) throws IOException {
        this.side = side;
        this.socket = socket;
        this.out = socket.getOutputStream();
    }

    /** The logged-in user, or null. */
    public User user() {
        synchronized (side.server.state()) {
            return user;
        }
    }

    /** The logged-in user; when none, the request is answered 401 and null returned (the handler then stops). */
    public User user(Packet request) throws IOException {
        User u = user();
        if (u == null) {
            send(Packet.reply(request, 401));
        }
        return u;
    }

    public synchronized void send(Packet p) throws IOException {
        byte[] b = p.encode();
        side.server.log("-> " + socket.getPort() + " " + p);
        out.write(b);
        out.flush();
    }

    /** Sends and ignores a failure (the reader notices a dead socket). */
    public void trySend(Packet p) {
        try {
            send(p);
        } catch (IOException | RuntimeException e) {
            side.server.log("send failed: " + e);
        }
    }

    /**
     * A server request to this client: command, the addressed URI in the header, a fresh call id
     * (server ids start at 1,000,000,000, above the client's own counter), a CSeq and, when not 0,
     * the event (attribute 24).
     */
    public Packet newRequest(int cmd, int event, String targetUri) {
        Packet p = Packet.request(cmd, targetUri);
        p.add(20, String.valueOf(side.nextCallId()));
        p.add(19, String.valueOf(serverCseq.incrementAndGet()));
        if (event != 0) {
            p.addEvent(event);
        }
        return p;
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // closing anyway
        }
    }

    public void run() {
        try {
            // a client that stops its keep-alive is dropped after three missed beats
            socket.setSoTimeout((side.server.state().keepAliveSeconds * 3 + 30) * 1000);
            InputStream in = new BufferedInputStream(socket.getInputStream());
            byte[] frame;
            while ((frame = Packet.readFrame(in)) != null) {
                Packet p = Packet.decode(frame);
                side.server.log("<- " + socket.getPort() + " " + p);
                side.dispatch(this, p);
            }
        } catch (SocketTimeoutException e) {
            side.server.log("connection " + socket.getPort() + " timed out");
        } catch (IOException e) {
            // socket closed or broken
        } finally {
            close();
            side.closed(this);
        }
    }
}
