package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Connection abstraction; open takes the URL and the stream, header and length accessors follow
 * the request.
 */
public interface HttpConnection2 extends Listener {
   void setRequestProperty(String key, String value);

   DataOutputStream openDataOutputStream();

   DataInputStream openDataInputStream();

   int getResponseCode();

   long getLength();

   String getHeaderField(String name);

   void setRequestMethod(String method);

   void open(String url);

   void close();
}
