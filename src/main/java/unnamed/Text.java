package unnamed;

/**
 * The checked failure of a crypto operation; TextComponent and TextItem add nothing to it.
 */
public class Text extends Exception {
	public Text() {
	}

	public Text(String text) {
		super(text);
	}
}
