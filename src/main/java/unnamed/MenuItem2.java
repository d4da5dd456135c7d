/*
 * Lays out and paints one selectable row. The row has a mode-dependent icon on the left, a label,
 * and a value text, with a check box on the right unless mode is 2. Every paint call recomputes
 * the child positions and widths from the current size, so nothing is laid out in advance. The
 * focused state draws a gradient background and the primary value text; otherwise the secondary
 * value text is drawn. Key 11 and pointer release both post a 0x90 message to the owner, and the
 * handlers return bit masks.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuItem2 extends UiComponent {
	public WrappedTextItem primaryText; // value text shown while focused
	private WrappedTextItem secondaryText; // value text shown while unfocused
	public WrappedTextItem label; // main label
	private CheckBoxItem toggle; // toggle or switch
	private int mode; // display mode (0 = address icon, 1 = tab icon, 2 = no toggle, optional status icon)
	public Contact2 badge; // associated contact
	public boolean hasIcon; // whether the status icon is drawn
	public boolean highlighted; // whether highlighted
	public boolean flagged; // status flag
	public boolean hasHint; // tooltip shown
	public String hintText; // tooltip text

	public MenuItem2(CompositeComponent canvas, int x, int y, int width, int extra, String label, String secondaryText, int mode) {
		super(canvas, 0, 0, width, 0);
		this.mode = mode;
		this.label = new WrappedTextItem(canvas, 0, 0, 0, 0, label, 2);
		this.primaryText = new WrappedTextItem(canvas, 0, 0, 0, 0, secondaryText, 3);
		this.secondaryText = new WrappedTextItem(canvas, 0, 0, 0, 0, secondaryText, 2);
		this.toggle = new CheckBoxItem(canvas, 0, 0, 0, 0, "");
		int minHeight;
		// Height fits the taller of the font or the address image, with slightly different
		// padding. For example, fontHeight 14 and a 12-pixel image give 22.
		if (fontHeight > ImageAssets.addressImage.getHeight()) {
			minHeight = fontHeight + 8;
		} else {
			minHeight = ImageAssets.addressImage.getHeight() + 7;
		}
		this.height = minHeight;
	}

	/**
	 * Positions are offset by dy when drawn. The return value ORs together the results of every
	 * child paint.
	 */
	public final boolean paint(Graphics g, int dy, boolean documentFocus) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		int textX;
		int itemY;

		if (documentFocus) {
			g.setColor(Palette.getColor(19));
			// The gradient runs down over 3/5 of the height and back over the remaining 2/5. For
			// example, height 25 gives bands of 15 and 10.
			CommonUtils.fillGradient(g, x, y + dy, width, height * 3 / 5, Palette.getColor(8), Palette.getColor(9));
			CommonUtils.fillGradient(g, x, y + dy + height * 3 / 5, width, (height << 1) / 5, Palette.getColor(9), Palette.getColor(8));
			g.setColor(Palette.getColor(32));
			g.fillRect(x, y + dy, width, 1);
			g.fillRect(x, y + dy + height - 1, width, 1);
		}

		String labelText = label.getText();
		int textWidth = currentFont.stringWidth(labelText);
		textX = x + 22 + 2;
		// Subtraction binds before the shift, so this vertically centres one text line. For
		// example, height 22 and fontHeight 14 give y + 4.
		itemY = y + (height - fontHeight >> 1);

		int toggleX = 0;
		int toggleY = 0;
		int maxTextWidth;

		if (mode != 2) {
			toggleX = width - toggle.getWidth() - 4;
			toggleY = y + (height - toggle.getHeight() >> 1);
			// The label may use at most three quarters of the span between the text start and the
			// toggle. For example, toggleX 200 and textX 24 give 132.
			maxTextWidth = (toggleX - textX) * 3 >> 2;
		} else {
			// Without a toggle, 34 pixels of the width are excluded before taking three quarters.
			maxTextWidth = (width - 26 - 8) * 3 >> 2;
		}

		if (textWidth > maxTextWidth) {
			textWidth = maxTextWidth;
		}

		// The value text begins 4 pixels after the possibly capped label width.
		int valueX = textX + textWidth + 4;
		int valueWidth;
		if (mode != 2) {
			valueWidth = toggleX - valueX;
		} else {
			valueWidth = width - 26 - 8 - valueX;
		}

		if (mode == 0) {
			g.drawImage(ImageAssets.addressImage, x, y + dy + (height - ImageAssets.addressImage.getHeight() >> 1), 0);
		} else {
			int idx;
			if (mode == 1) {
				CommonUtils.drawClippedImage(g, ImageAssets.tabIconImage, x, y + dy + (height - 21 >> 1), 23, 21, 3);
			} else if (hasIcon) {
				// The status icon index defaults to 11, becomes 9 when highlighted, and becomes 10
				// when a non-blank hint is shown; the later checks override the earlier ones.
				idx = 11;
				int iconX = width - 16 - 4;
				int iconY = y + dy + (height - ImageAssets.deviceImage.getHeight() >> 1);

				if (highlighted) {
					idx = 9;
				}
				if (!CommonUtils.isBlank(hintText) && hasHint) {
					idx = 10;
				}

				CommonUtils.drawClippedImage(g, ImageAssets.deviceImage, iconX, iconY, 16, 16, idx);
				if (flagged) {
					CommonUtils.drawClippedImage(g, ImageAssets.statusImage, iconX, iconY + 7, 9, 9, 2);
				}
			}
		}

		boolean result = false;

		label.setY(itemY);
		if (mode == 2) {
			label.setX(x + 8);
		} else {
			label.setX(textX);
		}
		label.setWidth(textWidth);
		// The original clip is restored around each child paint, so every child starts from the
		// row's clip.
		g.setClip(cx, cy, cw, ch);
		result |= label.paint(g, dy, documentFocus);
		g.setClip(cx, cy, cw, ch);

		if (documentFocus) {
			primaryText.setY(itemY);
			if (mode == 2) {
				// In mode 2 the label sits at x + 8, so adding 12 leaves a 4-pixel gap after it.
				primaryText.setX(x + 12 + label.getWidth());
				primaryText.setWidth(valueWidth - 4);
			} else {
				primaryText.setX(valueX);
				primaryText.setWidth(valueWidth - 4);
			}
			primaryText.setColor(Palette.getColor(24));
			primaryText.setThemeColored(false);
			result |= primaryText.paint(g, dy, documentFocus);
		} else {
			secondaryText.setY(itemY);
			if (mode == 2) {
				secondaryText.setX(x + 12 + label.getWidth());
				secondaryText.setWidth(valueWidth - 4);
			} else {
				secondaryText.setX(valueX);
				// Only this unfocused case with a toggle uses the full valueWidth; all other
				// branches subtract 4.
				secondaryText.setWidth(valueWidth);
			}
			secondaryText.setColor(Palette.getColor(24));
			secondaryText.setThemeColored(false);
			result |= secondaryText.paint(g, dy, false);
		}

		if (mode != 2) {
			toggle.setY(toggleY);
			toggle.setX(toggleX);
			g.setClip(cx, cy, cw, ch);
			result |= toggle.paint(g, dy, documentFocus);
		}

		g.setClip(cx, cy, cw, ch);
		return result;
	}

	public final boolean isToggled() {
		return toggle.checked;
	}

	public final int getMinHeight() {
		return height;
	}

	/**
	 * Returns 1 when the point lies inside the row, testing horizontally from 0 rather than from
	 * x.
	 */
	public final int handlePointerPress(int rx, int ry) {
		return CommonUtils.isInRect(rx, ry, 0, y, width, height) ? 1 : 0;
	}

	/**
	 * If the toggle did not report bit 1, or there is no toggle, the scroll is reset and 3 is
	 * returned. The 0x90 message is posted in every case.
	 */
	public final int handlePointerRelease(int a, int b) {
		int resultMask = 0;
		if (mode != 2) {
			resultMask = toggle.handlePointerRelease(a, b);
		}
		if ((resultMask & 1) != 1) {
			primaryText.resetScroll();
			resultMask = 3;
		}
		Message2 msg = new Message2(0x90);
		getOwner().dispatchEvent(msg);
		return resultMask;
	}

	/**
	 * Key 11 flips the check box, notifies the owner and returns 3. Keys 16 and 17 reset the
	 * scroll and return 2. Any other key returns 0.
	 */
	public final int handleKey(int keyCode) {
		int resultMask = 0;
		switch (keyCode) {
		case 11:
			toggle.checked = !toggle.checked;
			resultMask = 3;
			Message2 msg = new Message2(0x90);
			getOwner().dispatchEvent(msg);
			break;
		case 16:
		case 17:
			primaryText.resetScroll();
			resultMask = 2;
			break;
		}
		return resultMask;
	}

	public final int handlePointerDrag(int i, int j) {
		return 0;
	}

	public final boolean isSelectable() {
		return true;
	}

	public final void setToggled(boolean toggled) {
		toggle.checked = toggled;
	}
}
