/*
 * Draws one tab-like entry with an optional icon and a label, and forwards every key and pointer
 * event to the host component. Its height is coordinated with the TabBar through static accessors
 * that read and write the bar's content top. When selected, the entry draws a framed gradient
 * highlight and then paints the host beneath it, offset by the bar's content height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class IconListItem extends UiComponent {
	private String label;
	private Image icon;
	CompositeComponent host;
	private int iconMode;
	private int labelOffset;
	private int iconHeight;
	/**
	 * This horizontal indent is applied before the icon and the label, and it is counted twice in
	 * getContentWidth.
	 */
	int indent;
	
	private final TabBar tabBar;

	private IconListItem(final TabBar tabBar, CompositeComponent owner,
                         CompositeComponent host, int x, int y, int width, int height, String label,
                         Image icon, int iconMode, int labelOffset, int iconHeight, byte unused) {
		super(owner, x, y, width, height);
		
		this.tabBar = tabBar;
		this.host = host;
		this.label = label;
		this.iconMode = iconMode;
		// labelOffset and iconHeight are kept only when there is an icon, so a text-only entry
		// keeps a zero label offset.
		if (icon != null) {
			this.icon = icon;
			this.labelOffset = labelOffset;
			this.iconHeight = iconHeight;
			this.height = this.iconHeight;
			this.updateHeight();
		}
	}

	/**
	 * The current height is kept only if it exceeds the bar's content top; otherwise the bar's
	 * content bottom is used. The result is stored back as the new content top, so later entries
	 * compare against it.
	 */
	private void updateHeight() {
		this.height = this.height > TabBar.getContentTop(this.tabBar) ? this.height
				: TabBar.getContentBottom(this.tabBar);
		TabBar.setContentTop(this.tabBar, this.height);
	}

	private String getVisibleLabel(boolean selected) {
		// With iconMode -1 the entry is text-only: when unselected it shows the first two
		// characters, and a label shorter than 2 is shown whole. With an icon, an unselected entry
		// shows no text.
		if (this.iconMode == -1) {
			if (this.label.length() < 2) {
				return this.label;
			}
			if (selected) {
				return this.label;
			}
			return this.label.substring(0, 2);
		}
		if (selected) {
			return this.label;
		}
		return "";
	}

	public final boolean isSelectable() {
		return true;
	}

	protected final int getMinHeight() {
		return 0;
	}

	public final int handleKey(int maxWidth) {
		return this.host.handleKey(maxWidth);
	}

	public final int handlePointerDrag(int maxWidth, int maxHeight) {
		return this.host.handlePointerDrag(maxWidth, maxHeight);
	}

	public final int handlePointerPress(int x, int y) {
		return this.host.handlePointerPress(x, y);
	}

	public final int handlePointerRelease(int x, int y) {
		return this.host.handlePointerRelease(x, y);
	}

	public final boolean paint(Graphics g, int y, boolean selected) {
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		// The height is recomputed on every paint because the bar's shared values may have changed
		// since construction.
		updateHeight();
		if (selected) {
			g.setColor(Palette.getColor(5));
			g.drawLine(0, y + this.height, width, y + this.height);
			g.drawRect(this.x, y, getContentWidth(selected), this.height - 1);
			// The clip keeps the gradient inside the framed box, and the clip saved at the start
			// is restored right after.
			g.clipRect(this.x, y, getContentWidth(selected), this.height);
			CommonUtils.fillGradient(g, this.x + 1, y + 1, getContentWidth(selected) - 1,
                    this.height - 1, Palette.getColor(7), Palette.getColor(6));
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}
		String text = getVisibleLabel(selected);
		boolean repainted = false;
		if (this.iconMode != -1) {
			if (text != null) {
				CommonUtils.drawClippedImage(g, this.icon,
						this.x + this.indent, y, width - 4 - 4 - 8, this.iconHeight, this.iconMode);
				g.setColor(Palette.getColor(18));
				g.clipRect(this.x + this.labelOffset + this.indent, y, getTextWidth(selected),
						this.height);
				// The label is centred vertically: a height of 20 with a 12-pixel font gives an
				// offset of (20 - 12) >> 1 = 4.
				g.drawString(text, this.x + this.labelOffset + this.indent, y
						+ (this.height - this.fontHeight >> 1), 0);
			}
		} else if (text != null) {
			g.setColor(Palette.getColor(18));
			g.clipRect(this.x + this.indent, y, getContentWidth(selected),
                    this.height);
			g.drawString(text, this.x + this.indent, y + (this.height - this.fontHeight >> 1),
                    0);
		}
		if (selected) {
			g.setClip(clipX, clipY, clipWidth, clipHeight);
			// The host is painted below the entry at y plus the bar's content height, after the
			// full clip is restored.
			repainted |= this.host.paint(g, y + TabBar.getContentHeight(this.tabBar), selected);
		}
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		return repainted;
	}

	int getTextWidth(boolean selected) {
		return this.currentFont.stringWidth(getVisibleLabel(selected)) + this.labelOffset;
	}

	/**
	 * The indent is added on both sides, so a text width of 40 with an indent of 3 gives 46.
	 */
	int getContentWidth(boolean selected) {
		return this.getTextWidth(selected) + (this.indent << 1);
	}

	IconListItem(TabBar tabBar, CompositeComponent owner,
                 CompositeComponent host, int x, int y, int width, int height, String label,
                 Image icon, int iconMode, int labelOffset, int iconHeight) {
		// The trailing byte only selects the private constructor and is otherwise ignored.
		this(tabBar, owner, host, x, y, width, height, label, icon, iconMode, labelOffset,
                iconHeight, (byte) 0);
	}
}
