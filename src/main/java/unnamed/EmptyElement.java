package unnamed;

import java.io.IOException;

/**
 * Element with an empty body.
 *
 */
public final class EmptyElement extends NullValue {

  /**
   * Constant for an empty element.
   */
  public static final EmptyElement EMPTY = new EmptyElement();

  /**
   * The body is always zero bytes, so the encoding is tag 5 followed by an empty value. EMPTY
   * can be shared for every use.
   */
  private byte[] body = new byte[0];

  final void encode(Asn1OutputStream out)
      throws IOException {
    out.writeTlv(5, body);
  }
}
