/*
 * Modal dialog drawn over its parent's area, with wrapped body text and two soft-key labels along
 * the bottom edge. Key codes 12 and 13, or a tap and release on a label, send a close message to
 * the owner, carrying the dialog under "floater", and then the matching action message. Each paint
 * recomputes the height from the content. This keeps the dialog bottom-anchored inside the
 * parent's original bounds and centres short content vertically.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class ConfirmDialog extends SimpleItem {
	public final int kind;
	public CompositeComponent owner;
	private Message2 rightAction;
	protected Message2 leftAction;
	private String leftLabel = "\u786e\u5b9a";
	private String rightLabel = "\u53d6\u6d88";
	private final int baseTop;
	private final int bottomLimit;
	/**
	 * Set by a press on a label and consumed by the next release, so an action fires only when
	 * press and release land on the same label.
	 */
	private boolean leftPressed;
	private boolean rightPressed;
	private int scrollOffset;

	/**
	 * An empty right label and a null right action mean key 13 has no effect on dialogs built this
	 * way.
	 */
	public ConfirmDialog(CompositeComponent parent, int kind, String leftLabel, Message2 msg, String content) {
		this(parent, kind, leftLabel, msg, "", null, content);
	}

	public ConfirmDialog(CompositeComponent parent, int kind, String leftLabel, Message2 leftAction,
			String rightLabel, Message2 rightAction) {
		this(parent, kind, leftLabel, leftAction, rightLabel, rightAction, "");
	}

	public ConfirmDialog(CompositeComponent parent, int kind, String leftLabel, Message2 leftAction,
			String rightLabel, Message2 rightAction, String content) {
		super(parent, parent.getX(), parent.getY(), parent.getWidth(), parent.getHeight());
		this.owner = parent;
		this.bottomLimit = this.height;
		this.baseTop = this.y;
		this.kind = kind;
		this.leftLabel = leftLabel;
		this.leftAction = leftAction;
		this.rightLabel = rightLabel;
		this.rightAction = rightAction;
		// Only a null content skips the body; the dialog is then sized to one text line plus 20
		// pixels and pinned to the bottom of the parent area.
		if (content != null) {
			this.setContent(new WrappedTextItem(this, this.x + 10, 10, this.width - 10, 0, content, 0));
		} else {
			this.setHeight(this.fontHeight + 20);
			this.y = this.baseTop + this.bottomLimit - this.height;
		}
	}

	public final void setContent(UiComponent item) {
		if (item == null) {
			throw new IllegalArgumentException("the value of the param element is null");
		} else {
			this.addChild(item);
		}
	}

	public final boolean isSelectable() {
		return true;
	}

	protected final int getMinHeight() {
		return 105;
	}

	public final int handleKey(int key) {
		int res = super.handleKey(key);
		switch (key) {
			// The close message is dispatched before the left action, and returning 3 marks the
			// key as consumed.
			case 12:
				if (this.leftAction != null) {
					if (this.leftAction.type != 12 || this.leftAction.type != 11) {
						Message2 msg = new Message2(12);
						msg.setParam("floater", this);
						this.owner.dispatchEvent(msg);
					}

					this.owner.dispatchEvent(this.leftAction);
					res = 3;
				}
				break;
			case 13:
				if (this.rightAction != null) {
					Message2 msg = new Message2(12);
					msg.setParam("floater", this);
					this.owner.dispatchEvent(msg);
					this.owner.dispatchEvent(this.rightAction);
					res = 3;
				}
		}

		return res;
	}

	public final int handlePointerDrag(int localX, int localY) {
		return 1;
	}

	public final int handlePointerPress(int x, int y) {
		int result = 0;
		// Children get y translated into content coordinates by subtracting the dialog top and the
		// current scroll offset; the label hit boxes are checked only when no child takes the
		// press.
		if ((result = super.handlePointerPress(x, y - this.y - this.scrollOffset)) == 0) {
			if (this.leftLabel != null && CommonUtils.isInRect(x, y, this.x + 3, this.y + this.height - this.fontHeight - 5,
					this.currentFont.stringWidth(this.leftLabel) + 5, this.fontHeight + 5)) {
				this.leftPressed = true;
			} else if (this.rightLabel != null && CommonUtils.isInRect(x, y, this.x + this.width
					- this.currentFont.stringWidth(this.rightLabel) - 3 - 5, this.y + this.height - this.fontHeight - 5,
					this.currentFont.stringWidth(this.rightLabel) + 5, this.fontHeight + 5)) {
				this.rightPressed = true;
			}
		}

		// Bit 1 is set on every return, so presses are reported as handled even when nothing was
		// hit.
		return result | 1;
	}

	public final int onPointerReleased(int localX, int localY, boolean isNewFocus, SimpleItem target) {
		int res = super.handlePointerRelease(localX, localY - this.y - this.scrollOffset);
		if (res == 0) {
			if (this.leftPressed && CommonUtils.isInRect(localX, localY, this.x + 3,
					this.y + this.height - this.fontHeight - 5, this.currentFont.stringWidth(this.leftLabel) + 5,
					this.fontHeight + 5)) {
				res = this.handleKey(12);
			} else if (this.rightPressed && CommonUtils.isInRect(localX, localY,
					this.x + this.width - this.currentFont.stringWidth(this.rightLabel) - 3 - 5,
					this.y + this.height - this.fontHeight - 5, this.currentFont.stringWidth(this.rightLabel) + 5,
					this.fontHeight + 5)) {
				res = this.handleKey(13);
			}

			// Both flags are cleared after each release that no child claims, so a stale press
			// cannot trigger a later release.
			this.leftPressed = false;
			this.rightPressed = false;
		}

		return res | 1;
	}

	public final boolean paint(Graphics g, int dy, boolean focused) {
		int calHeight;
		// With fontHeight 16 and bottomLimit 300: contentHeight 60 gives 76 and the minimum height
		// 105; contentHeight 200 gives 216, under 264, so the height is 236; contentHeight 260
		// gives 276, so the dialog fills the whole area from baseTop.
		if ((calHeight = this.contentHeight + this.fontHeight) <= 105) {
			this.setHeight(105);
			this.y = this.baseTop + this.bottomLimit - this.height;
		} else if (calHeight < this.bottomLimit - this.fontHeight - 20) {
			this.setHeight(calHeight + 20);
			this.y = this.baseTop + this.bottomLimit - this.height;
		} else {
			this.setHeight(this.bottomLimit);
			this.y = this.baseTop;
		}

		// Spare height is split evenly above and below the content: height 105, fontHeight 16 and
		// contentHeight 60 give (105-16-60-10)>>1 = 9.
		if (this.height - this.fontHeight - 10 > this.contentHeight) {
			this.scrollOffset = this.height - this.fontHeight - this.contentHeight - 10 >> 1;
		} else {
			this.scrollOffset = 0;
		}

		g.setClip(this.x, this.y, this.width, this.height);
		CommonUtils.fillGradient(g, this.x, this.y + dy, this.width, this.height,
				Palette.getColor(29), Palette.getColor(30));
		g.setColor(Palette.getColor(9));
		g.fillRect(this.x, this.y + dy, this.width, 1);
		boolean requestFocus = super.paint(g, this.scrollOffset + dy, focused);
		g.setColor(16777215);
		g.setClip(this.x + 3, this.y + this.height - this.fontHeight, this.width,
				this.y + this.height - this.fontHeight);
		if (!CommonUtils.isBlank(this.leftLabel)) {
			g.drawString(this.leftLabel, this.x + 3, this.y + this.height - this.fontHeight, 0);
		}

		if (!CommonUtils.isBlank(this.rightLabel)) {
			// Anchor 24 is TOP|RIGHT, so the right label ends 3 pixels inside the right edge.
			g.drawString(this.rightLabel, this.x + this.width - 3, this.y + this.height - this.fontHeight, 24);
		}

		return requestFocus;
	}

	public final CompositeComponent getParentScreen() {
		return this.owner;
	}
}
