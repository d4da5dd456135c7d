/*
 * Wraps a MIDP HttpConnection and, on each open, either connects straight to the URL or rewrites
 * it to a fixed gateway address that carries the real host in an X-Online-Host header. The mode
 * comes from a class-wide cached value, or else from a saved setting, and repeated opens of one
 * instance alternate between the two modes. A successful getResponseCode makes the current mode
 * the cached one for all later instances. Callers set the method before open, then set headers,
 * use the streams, and finish with close.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class HttpClientWrapper implements HttpConnection2 {
    private String method = "GET";
    private HttpConnection connection;
    private DataOutputStream outputStream;
    private DataInputStream inputStream;
    // connection mode: 0 = not chosen yet, 1 = direct, 2 = through the WAP gateway
    private int state = 0;
    // mode that last got a response code, shared by all instances
    private static int cachedState = 0;
    /**
     * Keeps the working mode from being saved more than once while the class is loaded.
     */
    private static boolean stateReported = false;


    public void setRequestProperty(String key, String value) throws IOException {
        if(connection != null) {
            connection.setRequestProperty(key, value);
        }

    }

    public String getHeaderField(String name) {
        try {
            return connection == null ? null : connection.getHeaderField(name);
        } catch (IOException e) {
            return null;
        }
    }


    public long getLength() {
        return connection == null ? 0L : connection.getLength();
    }

    public int getResponseCode() throws IOException {
        boolean succeeded = true;

        int responseCode;
        try {
            try {
                responseCode = connection.getResponseCode();
            } catch (IOException e) {
                succeeded = false;
                throw new IOException("ERROR OCCURED WHEN GETTING RESPONSECODE !!!");
            } catch (Exception e) {
                succeeded = false;
                throw new IOException("M_HTTPCONNECTION == NULL!!!");
            }
        } finally {
            // remember the working mode and save it once
            if (succeeded) {
                cachedState = state;
                if (!stateReported) {
                    stateReported = true;
                    KeyValue setting = new KeyValue(MessageCodes.HTTP_CONNECTION_MODE, Integer.toString(cachedState));
                    PrinofenContext.getPrinofenAgent().addAccount(setting, 10);
                }
            }

        }

        return responseCode;
    }

    public void open(String url) throws IOException {
        // Without a cached mode, a first open tries the gateway unless direct was saved; a retry
        // on the same instance goes direct after the gateway, and back to the gateway after
        // direct. Any other saved value opens directly the first time, then opens nothing on a
        // retry.
        if (cachedState == 0) {
            KeyValue tempKeyValue;
            if (state == 0) {
                if ((tempKeyValue = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(MessageCodes.HTTP_CONNECTION_MODE, 10)) != null) {
                    state = Integer.parseInt(tempKeyValue.getValue());
                }

                if (state == 2 || state == 0) {
                    state = 2;
                    openViaProxy(url);
                    return;
                }

                this.openConnection(url);
                return;
            }

            if (state == 2) {
                state = 1;
                this.openConnection(url);
                return;
            }

            if (state != 1) {
                return;
            }
        } else if (cachedState == 1) {
            state = 1;
            this.openConnection(url);
            return;
        }

        state = 2;
        this.openViaProxy(url);
    }

    private void openViaProxy(String url) throws IOException {
        int hostStart = 0;
        if (url.startsWith("http://")) {
            hostStart = 7;
        }

        int pathStart;
        if ((pathStart = url.indexOf('/', hostStart)) == -1) {
            pathStart = url.length();
        }

        String proxyUrl = new StringBuffer().append("http://").append("10.0.0.172").append(':').append(80).append(url.substring(pathStart)).toString();

        // Headers come after opening because setRequestProperty ignores calls while the connection
        // is null.
        this.openConnection(proxyUrl);
        this.setRequestProperty("X-Online-Host", url.substring(hostStart, pathStart));
        this.setRequestProperty("Accept", "*/*");
        this.setRequestProperty("User-Agent", "IIC2.0/J2ME " + Prinofen.CONFIG_CLIENT_VERSION);
    }

    private void openConnection(String url) throws IOException {
        connection = (HttpConnection) Connector.open(url);
        // setRequestMethod only stores the method, so it must be called before open to take
        // effect.
        connection.setRequestMethod(this.method);
    }

    public DataInputStream openDataInputStream() throws IOException {
        return inputStream = connection.openDataInputStream();
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return outputStream = connection.openDataOutputStream();
    }

    public void setRequestMethod(String method)  {
        this.method = method;
    }

    public void close() throws IOException {
        if (inputStream != null) {
            inputStream.close();
            inputStream = null;
        }

        if (outputStream != null) {
            outputStream.close();
            outputStream = null;
        }

        if (connection != null) {
            connection.close();
        }

        // Afterwards getLength returns 0 and getHeaderField returns null.
        connection = null;
    }
}
