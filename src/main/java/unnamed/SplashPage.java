package unnamed;

/**
 * Page 0, a pre-login page with no content of its own: the page container draws the 38 px
 * welcome header with the portrait above it and no status icons. No code opens it.
 */
public final class SplashPage extends ChatPanel {

    public SplashPage(CompositeComponent owner, int x, int y, int width, int height) {
        super(owner, x, y, width, height, null);
    }

    protected final void onLeftKey() {
    }

    protected final void onRightKey() {
    }
}
