/*
 * Sends one HttpRequest over a single reused HttpConnection2 and stores the reply back on it. The
 * method, headers and body go out before the response code is read. The whole reply body is
 * buffered in memory, and the connection is closed after every attempt, so each call opens it
 * again.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

public class HttpRequestWorker extends RequestWorker {
    private HttpConnection2 connection2;

    protected HttpRequestWorker(RequestDispatcher dispatcher, HttpConnection2 httpConnection) {
        super(dispatcher);
        this.connection2 = httpConnection;
    }

    protected final boolean isNetworkAvailable() {
        return true;
    }

    protected int getMaxAttempts() {
        return 1;
    }

    protected final void sendRequest(HttpRequest request, int retries) {
        String url;
        ByteArrayOutputStream output = null;
        try {
            if ((url = request.getUrl()) != null) {
                StringBuffer logLine;
                (logLine = new StringBuffer("[ HTTP ")).append(request.getMethod());
                logLine.append(" ] ");
                logLine.append(request.getUrl());
                this.connection2.setRequestMethod(request.getMethod());
                this.connection2.open(url);
                byte[] body;
                // The array from getResponseData is the outgoing body; when it is null,
                // Content-Length is 0 and nothing is written.
                int bodyLength = (body = request.getResponseData()) != null ? body.length : 0;
                this.connection2.setRequestProperty("Content-Length", String.valueOf(bodyLength));
                Enumeration names;
                if ((names = request.getHeaderNames()) != null) {
                    while(names.hasMoreElements()) {
                        String name = (String)names.nextElement();
                        String value = request.getHeader(name);
                        this.connection2.setRequestProperty(name, value);
                    }
                }

                if (body != null && body.length > 0) {
                    this.connection2.openDataOutputStream().write(body);
                }

                request.setResponseCode(this.connection2.getResponseCode());
                // Reads 128-byte chunks until read returns 0 or less; a read failure is ignored,
                // so whatever arrived before it is still stored as the reply.
                byte[] buffer = new byte[128];
                output = new ByteArrayOutputStream();

                try {
                    InputStream input = this.connection2.openDataInputStream();

                    int read;
                    while((read = input.read(buffer)) > 0) {
                        output.write(buffer, 0, read);
                    }
                } catch (Exception e) {
                }

                request.setPostData(output.toByteArray());
                this.connection2.getLength();
                this.connection2.getHeaderField("Content-Type");
            }
        } catch (IOException e) {
            // An IOException waits 5 seconds and calls this method again with one retry fewer.
            // With the 1 passed by processRequest, that allows at most two tries before the code
            // becomes -999.
            if (retries > 0) {
                try {
                    Thread.sleep(5000L);
                } catch (InterruptedException e1) {
                }

                this.sendRequest(request, retries - 1);
            } else {
                request.setResponseCode(-999);
            }
        } finally {
            try {
                if (output != null) {
                    output.close();
                }

                if (this.connection2 != null) {
                    this.connection2.close();
                }
            } catch (Exception e) {
            }

        }
    }
}
