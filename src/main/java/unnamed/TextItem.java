package unnamed;

/**
 * Adds nothing to BaseItem beyond a text constructor.
 */
public final class TextItem extends BaseItem {
  public TextItem(String text) {
    super(text);
  }
}
