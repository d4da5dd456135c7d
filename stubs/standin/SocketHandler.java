/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.io.IOException;

/** Handles one kind of client request on the socket (registered per command and event). */
public interface SocketHandler {
    void handle(ClientConnection c, Packet request) throws IOException;
}
