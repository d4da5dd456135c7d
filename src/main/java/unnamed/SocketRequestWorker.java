/*
 * Sends request bytes over a raw socket and reads replies on a separate PacketReader thread.
 * isNetworkAvailable opens the socket lazily, both on first use and after any state other than 1.
 * setState starts or stops the reader to match the state. The local address and port of the latest
 * connection are kept in static fields shared by all instances.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class SocketRequestWorker extends RequestWorker
{
	public static String localAddress;
	public static int localPort;
	ConnectionProvider connector;
	PacketReader receiver;
	private DataInputStream input;
	DataOutputStream output;
	boolean connected = false;

	protected SocketRequestWorker(RequestDispatcher dispatcher, ConnectionProvider connector)
	{
		super(dispatcher);
		this.connector = connector;
	}

	private synchronized void openSocket()
	{
		// Stops the previous reader loop before its stream is replaced.
		if (this.receiver != null)
		{
			this.receiver.running = false;
		}

		// Releases the previous connection, its streams and its socket, before a new one replaces
		// it.
		try
		{
			this.connector.close();
		}
		catch (Exception e)
		{
		}

		String address;
		// Takes the address from the connection settings; a null or empty address throws, and
		// tryConnect turns that into a false result.
		if ((address = this.connection.lookupValue(Constants.socketAddressKey)) == null || "".equals(address))
		{
			throw new IllegalArgumentException("Invalid socket target address!");
		}
		
		this.connector.open(new StringBuffer()
				.append("socket://")
				.append(address)
				.toString());
		
		localAddress = this.connector.getLocalAddress();
		localPort = this.connector.getLocalPort();
		this.input = this.connector.openDataInputStream();
		this.output = this.connector.openDataOutputStream();
		
		// The reader needs the new input stream, so it must be built after the streams are opened.
		this.receiver = new PacketReader(this.connection, this.input);
		this.receiver.start();
	}

	protected final void sendRequest(HttpRequest request, int code) throws IOException
	{
		// Writes nothing when the request has no byte data.
		if (request.getResponseData() != null)
		{
			this.output.write(request.getResponseData());
			this.output.flush();
		}
	}

	protected final boolean isNetworkAvailable()
	{
		if (!this.connected)
			this.connected = this.tryConnect();
		
		return this.connected;
	}

	private boolean tryConnect()
	{
		try
		{
			this.openSocket();
			return true;
		}
		catch (IllegalArgumentException ex)
		{
			// On any failure the stream and reader fields are cleared so a half-open socket is
			// never used. connected stays false, so the next check tries again.
			localAddress = null;
			this.input = null;
			this.output = null;
			this.receiver = null;
			return false;
		}
		catch (Exception ex)
		{
			localAddress = null;
			this.input = null;
			this.output = null;
			this.receiver = null;
			return false;
		}
	}

	protected final int getMaxAttempts()
	{
		return 2;
	}

	protected final void setState(int state)
	{
		super.setState(state);

		if (this.receiver != null)
		{
			// State 1 lets the reader run; any other state stops it and forces a reconnect on the
			// next availability check.
			if (state == 1)
			{
				PacketReader r = this.receiver;
				boolean z = true;
				PacketReader current = r;
				r.running = z;
			}
			else
			{
				PacketReader r = this.receiver;
				boolean z = false;
				PacketReader current = r;
				r.running = z;
			}
		}
		
		if (state != 1)
			this.connected = false;
	}
}
