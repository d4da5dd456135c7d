/*
 * Declares an HTTP connection that opens a URL, sets the method and request headers, exchanges
 * data through data streams, reads the response code, length and headers, and closes; it also
 * extends Listener.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public interface HttpConnection2 extends Listener {
   void setRequestProperty(String key, String value) throws IOException;

   DataOutputStream openDataOutputStream() throws IOException;

   DataInputStream openDataInputStream() throws IOException;

   int getResponseCode() throws IOException;

   long getLength();

   String getHeaderField(String name);

   void setRequestMethod(String method);

   void open(String url) throws IOException;

   void close() throws IOException;
}
