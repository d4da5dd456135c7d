package unnamed;

/**
 * Adds nothing to Text beyond a text constructor.
 */
public final class TextItem extends Text {
  public TextItem(String text) {
    super(text);
  }
}
