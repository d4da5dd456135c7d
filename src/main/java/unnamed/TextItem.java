package unnamed;

/**
 * Adds nothing to CryptoException beyond a text constructor.
 */
public final class TextItem extends CryptoException {
  public TextItem(String text) {
    super(text);
  }
}
