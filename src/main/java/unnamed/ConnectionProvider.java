/*
 * Wraps one socket connection opened through the MIDP Connector, caching its data streams and
 * local address and port after open and releasing them in close. Call open before the getters,
 * which otherwise return null or -1. I/O failures from open and close are rethrown unchecked
 * through sneakyThrow, so callers see no declared IOException.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.SocketConnection;

public class ConnectionProvider implements Listener
{

    public SocketConnection socket;
    public DataOutputStream output;
    public DataInputStream input;
    public String localAddress;
    public int localPort;

    public DataOutputStream openDataOutputStream()
    {
        return output;
    }

    public DataInputStream openDataInputStream()
    {
        return input;
    }

    public String getLocalAddress()
    {
        return localAddress;
    }

    public int getLocalPort()
    {
        return localPort;
    }

    public void close()
    {
        // Each resource is closed in its own try so that one failure does not skip the rest; only
        // the first failure is kept, and it is rethrown after all three have been attempted.
        IOException failure = null;
        try
        {
            if(output != null)
            {
                output.close();
                output = null;
            }
        }
        catch(IOException e)
        {
            failure = e;
        }
        try
        {
            if(input != null)
            {
                input.close();
                input = null;
            }
        }
        catch(IOException e)
        {
            if(failure == null)
                failure = e;
        }
        try
        {
            if(socket != null)
                socket.close();
        }
        catch(IOException e)
        {
            if(failure == null)
                failure = e;
        }
        // The address and port are reset even when a close failed, back to the same -1 port the
        // constructor sets.
        localAddress = null;
        localPort = -1;
        if(failure != null)
            throw sneakyThrow(failure);
    }

    public void open(String s)
    {
        try
        {
            // Fields assigned before an IOException keep their values, so a later close still
            // releases whatever was opened.
            socket = (SocketConnection)Connector.open(s);
            localAddress = socket.getLocalAddress();
            localPort = socket.getLocalPort();
            input = socket.openDataInputStream();
            output = socket.openDataOutputStream();
        }
        catch(IOException e)
        {
            throw sneakyThrow(e);
        }
    }

    public ConnectionProvider()
    {
        socket = null;
        localPort = -1;
    }

    // passes a checked exception on without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}
