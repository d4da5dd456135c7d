package unnamed;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Passes every byte on to the wrapped stream; subclasses add the encodings on top.
 */
public class EncodingOutputStream extends OutputStream {
    protected OutputStream out;

    public EncodingOutputStream(OutputStream out) {
        this.out = out;
    }

    public void write(int b) throws IOException {
        out.write(b);
    }

    /**
     * Closing this stream closes the wrapped one too.
     */
    public void close() throws IOException {
        out.close();
    }
}
