/*
 * Reads length-prefixed packets from a stream on its own thread and passes each complete packet,
 * prefix included, to the dispatcher's sendServerData. The big-endian 16-bit length counts its own
 * two bytes. The first end of stream, I/O failure or other exception while running clears running
 * and enqueues a single Request, 107 for end of stream and 106 otherwise. The loop then stops and
 * the stream is closed.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public final class PacketReader extends Thread
{
  private final RequestDispatcher handler;
  private DataInputStream input;
  boolean running = true;

  public PacketReader(RequestDispatcher h, DataInputStream iS)
  {
    this.handler = h;
    this.input = iS;
  }

  public final void run() {
    while (this.running)
      try
      {
        // the first two bytes hold the packet length and stay in the packet
        int b1 = this.input.read();
        if (b1 < 0) {
          throw new EOFException();
        }
        int b2 = this.input.read();
        if (b2 < 0) {
          throw new EOFException();
        }
        // For example, bytes 0x01 and 0x04 give j = 260, so 258 more bytes follow. A length below
        // 2 cannot hold the prefix, so the store below throws and the generic handler ends the
        // loop.
        int j = (b1 << 8) + b2;
        byte[] buf = new byte[j];
        buf[0] = (byte)b1;
        buf[1] = (byte)b2;

        int m = 2;
        int num = 0;
        // read may return fewer bytes than asked, so this loop keeps reading until the buffer is
        // full.
        while (m != j)
        {
          num = this.input.read(buf, m, j - m);
          if (num == -1)
            break;
          m += num;
        }

        // A -1 means the stream ended partway through a packet.
        if (num == -1) {
          throw new EOFException();
        }
        if (this.running)
          this.handler.sendServerData(buf);
      }
      catch (EOFException eofexception)
      {
        // Checking running first means only the first failure enqueues a request.
        if (this.running) {
          this.running = false;
          this.handler.enqueue(new Request(107, null));
        }
      } catch (IOException ioexception) {
        if (this.running) {
          this.running = false;
          this.handler.enqueue(new Request(106, null));
        }
      } catch (Exception exception) {
        if (this.running) {
          this.running = false;
          this.handler.enqueue(new Request(106, null));
        }
      } catch (Error error) {
      }
    try {
      if (this.input != null)
        this.input.close();
    }
    catch (IOException e) {
    }
    finally {
      this.input = null;
    }
  }
}
