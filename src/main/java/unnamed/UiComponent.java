/*
 * Base for screen components that keep a position and size, clamp their height to a subclass
 * minimum, and leave input and painting to abstract methods. Events go up to the owning composite,
 * which is held only weakly, so a component does not keep its owner alive.
 */
package unnamed;

import java.lang.ref.WeakReference;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public abstract class UiComponent {
    /**
     * The arguments are the MIDP face, style and size constants: proportional face, plain style,
     * and large, medium and small sizes.
     */
    public static final Font LARGE_FONT = Font.getFont(64, 0, 16);
    public static final Font MEDIUM_FONT = Font.getFont(64, 0, 0);
    public static final Font DEFAULT_FONT = Font.getFont(64, 0, 8);
    public static Font currentFont = DEFAULT_FONT;
    /**
     * Computed once from DEFAULT_FONT when the class loads.
     */
    public static int fontHeight = DEFAULT_FONT.getHeight();

    private int extraTop;
    protected int topOffset;

    protected int y;
    protected int x;
    protected int height;
    protected int width;
    private WeakReference owner;

    protected abstract int getMinHeight();

    public abstract boolean isSelectable();

    public UiComponent(CompositeComponent owner, int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        // Heights below getMinHeight are raised to it, both here and in setHeight.
        this.height = height >= this.getMinHeight() ? height : this.getMinHeight();
        this.owner = new WeakReference(owner);
    }

    public abstract int handleKey(int key);

    public abstract int handlePointerDrag(int x, int y);

    public abstract int handlePointerPress(int x, int y);

    public abstract int handlePointerRelease(int x, int y);

    public abstract boolean paint(Graphics g, int offsetY, boolean active);

    public void dispatchEvent(Message2 message) {
        CompositeComponent canvas;
        // If the owner has been collected, the message is dropped.
        if ((canvas = (CompositeComponent)this.owner.get()) != null) {
            canvas.dispatchEvent(message);
        }
    }

    public int getHeight() {
        return this.height;
    }

    public final int getX() {
        return this.x;
    }

    public CompositeComponent getOwner() {
        return (CompositeComponent)this.owner.get();
    }

    public final int getY() {
        return this.y;
    }

    public int getWidth() {
        return this.width;
    }

    public void setHeight(int height) {
        int minHeight = this.getMinHeight();
        this.height = height < minHeight ? minHeight : height;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public void extendHeight(int extraTop) {
        this.extraTop = extraTop;
        // Adds to the current height, so repeated calls accumulate.
        this.height += this.extraTop;
    }

    /**
     * Grows the component upward: with y 50 and height 20, shiftTop(10) gives y 40 and height 30,
     * keeping the bottom edge at 70.
     */
    public void shiftTop(int topOffset) {
        this.topOffset = topOffset;
        this.height += this.topOffset;
        this.y -= this.topOffset;
    }

    protected final void sendEvent(int code, Object value) {
        Message2 message;
        (message = new Message2(code)).setParam("object", value);
        this.getOwner().dispatchEvent(message);
    }
}
