package unnamed;

/**
 * Adds no behaviour of its own beyond the two constructors.
 */
public final class TextComponent extends Text {
	public TextComponent() {
	}

	public TextComponent(String text) {
		super(text);
	}
}
