/*
 * Toolbar with two focus areas: area 0 is a centred OK label and area 1 is a row of six icons
 * drawn from frames of one image. Keys 16 and 17 switch areas and keys 14 and 15 step through the
 * icons. Key 11, or a press and release on the focused element, sends an event code per icon.
 * keyEnabled marks icons that focus skips and presses ignore, and setIconState swaps their frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ToolbarBar extends UiComponent {
	private static final int BUTTON_FOCUS_SIZE = 26;
	private static final int ICON_FRAME_SIZE = 23;
	/**
	 * Frame indices into chatButtonImage, one per icon slot; slots 2, 3 and 4 change frame with
	 * their keyEnabled state.
	 */
	private final int[] iconIds;
	private boolean[] keyEnabled;
	private boolean secondaryMode;
	private int focusArea;
	public int focusIndex;
	/**
	 * Set by a press on the label or an icon, so the next release reports bit 1 even when it
	 * triggers nothing.
	 */
	public boolean actionPending;
	private LabelButton okLabel;

	public ToolbarBar(CompositeComponent parent, int x, int y, int width, int height) {
		// The y argument is not used; y starts at 0 and setY positions the bar later.
		super(parent, x, 0, width, 0);
		this.keyEnabled = new boolean[] { false, false, false, false, false, false };
		this.iconIds = new int[6];
		this.iconIds[0] = 0;
		this.iconIds[1] = 10;
		this.iconIds[2] = 2;
		this.iconIds[3] = 6;
		this.iconIds[4] = 8;
		this.iconIds[5] = 1;
		this.okLabel = new LabelButton(parent, this.x, this.y, "OK\u952e\u5199\u6d88\u606f");
		// Centres the label across the parent: parent width 240 and label width 100 give x 70.
		this.okLabel.setX(parent.getWidth() - this.okLabel.getWidth() >> 1);
		// Height is the 26-pixel focus box, the label, 12 pixels of gap and 4 of margin; a
		// 20-pixel label gives 62.
		this.height = BUTTON_FOCUS_SIZE + this.okLabel.getHeight() + 12 + 4;
	}

	public final boolean paint(Graphics g, int dy, boolean focused) {
		int innerPad = 6;
		int fricHeight = BUTTON_FOCUS_SIZE + this.okLabel.getHeight() + 12 + 4;
		CommonUtils.fillGradient(g, this.x, this.y + dy, this.width, fricHeight,
				Palette.getColor(12), Palette.getColor(13));
		boolean needRepaint = false;
		needRepaint |= this.okLabel.paint(g, dy, focused && this.focusArea == 0);
		int ix = this.x + innerPad;
		// Icons start 6 pixels in and 12 pixels below the label; each further icon is 29 pixels to
		// the right, the 23-pixel frame plus 6 pixels of gap.
		int iy = this.y + dy + this.okLabel.getHeight() + 12;
		int sx = this.width;
		int sy = this.y + fricHeight;
		if (focused && this.focusArea == 1) {
			// The focus box sits 2 pixels up and left of its icon, so for focusIndex 3 it starts
			// at bx + 87, matching the hit box used for pointer input.
			int bx = ix - 2;
			int by = iy - 2;
			g.setClip(bx + 29 * this.focusIndex, by, BUTTON_FOCUS_SIZE,
					BUTTON_FOCUS_SIZE);
			CommonUtils.fillGradient(g, bx + 29 * this.focusIndex, by,
					BUTTON_FOCUS_SIZE + 1, BUTTON_FOCUS_SIZE + 1, Palette.getColor(15),
					Palette.getColor(14));
			g.setColor(Palette.getColor(9));
			g.setColor(16777215);
			g.setClip(bx + 29 * this.focusIndex, by,
					BUTTON_FOCUS_SIZE + 1, BUTTON_FOCUS_SIZE + 1);
			g.drawRect(bx + 29 * this.focusIndex, by,
					BUTTON_FOCUS_SIZE, BUTTON_FOCUS_SIZE);
		}

		int spacing = ICON_FRAME_SIZE + 6;
		for (int i = 0; i < 6; ++i) {
			g.setClip(ix, iy, sx, sy);
			CommonUtils.drawClippedImage(g, ImageAssets.chatButtonImage, ix, iy, ICON_FRAME_SIZE, ICON_FRAME_SIZE,
					this.iconIds[i]);
			ix += spacing;
		}

		return needRepaint;
	}

	public final boolean isSelectable() {
		return true;
	}

	protected final int getMinHeight() {
		return 67;
	}

	public final int getHeight() {
		return BUTTON_FOCUS_SIZE + this.okLabel.getHeight() + 12 + 4;
	}

	public final void setY(int y) {
		// The label moves with the bar, 6 pixels below its top.
		this.y = y;
		this.okLabel.setY(y + 6);
	}

	public final void setSecondaryMode(boolean secondaryMode) {
		if (secondaryMode) {
			// Slot 3 has two frame pairs: 5 or 4 in secondary mode, 7 or 6 otherwise, chosen by
			// its keyEnabled flag.
			this.iconIds[3] = this.keyEnabled[3] ? 5 : 4;
		} else {
			this.iconIds[3] = this.keyEnabled[3] ? 7 : 6;
		}

		this.secondaryMode = secondaryMode;
	}

	public final void setIconState(int type, boolean enabled) {
		switch (type) {
			case 2:
				this.iconIds[type] = enabled ? 3 : 2;
				break;
			case 3:
				if (this.secondaryMode) {
					this.iconIds[type] = enabled ? 5 : 4;
				} else {
					this.iconIds[type] = enabled ? 7 : 6;
				}
				break;
			case 4:
				this.iconIds[type] = enabled ? 9 : 8;
		}

		// Flagging the icon that has focus moves focus back to icon 0.
		if (enabled && this.focusIndex == type) {
			this.focusIndex = 0;
		}

		this.keyEnabled[type] = enabled;
	}

	public final int handleKey(int key) {
		int res = 0;
		switch (key) {
			// With focus on the label the key goes to the label; otherwise the focused icon's
			// event code is sent. The key is consumed either way.
			case 11:
				if (this.focusArea == 0) {
					this.okLabel.handleKey(key);
				} else {
					switch (this.focusIndex) {
						case 0:
							this.sendEvent(120, this);
							break;
						case 1:
							this.sendEvent(145, this);
							break;
						case 2:
							this.sendEvent(122, this);
							break;
						case 3:
							this.sendEvent(123, this);
							break;
						case 4:
							this.sendEvent(142, this);
							break;
						case 5:
							this.sendEvent(121, this);
					}
				}
				res = 3;
				break;
			case 14:
				if (this.focusArea == 1) {
					// Steps left with wrap-around from 0 to 5, skipping every icon flagged in
					// keyEnabled.
					do {
						--this.focusIndex;
						this.focusIndex = this.focusIndex < 0 ? 5 : this.focusIndex;
					} while (this.keyEnabled[this.focusIndex]);
				}

				res = 3;
				break;
			case 15:
				if (this.focusArea == 1) {
					do {
						++this.focusIndex;
						this.focusIndex = this.focusIndex >= 6 ? 0 : this.focusIndex;
					} while (this.keyEnabled[this.focusIndex]);
				}

				res = 3;
				break;
			case 16:
				// On the label area key 16 is not consumed and 0 is returned, so the parent can
				// handle it.
				if (this.focusArea != 0) {
					--this.focusArea;
					this.focusArea = this.focusArea <= 0 ? 0 : this.focusArea;
					res = 3;
				}
				break;
			case 17:
				++this.focusArea;
				// Any increase clamps to area 1.
				this.focusArea = this.focusArea > 0 ? 1 : this.focusArea;
				res = 3;
		}

		return res;
	}

	public final int handlePointerDrag(int x, int y) {
		return CommonUtils.isInRect(x, y, this.x, this.y, this.width,
				BUTTON_FOCUS_SIZE + this.okLabel.getHeight() + 12 + 4) ? 1 : 0;
	}

	public final int handlePointerPress(int x, int y) {
		int res = 0;
		int bx = this.x + 6 - 2;
		int by = this.y + this.okLabel.getHeight() + 12;
		if (CommonUtils.isInRect(x, y, this.okLabel.getX(), this.okLabel.getY(), this.okLabel.getWidth(),
				this.okLabel.getHeight())) {
			this.actionPending = true;
			this.focusArea = 0;
			res = 3;
		} else if (!CommonUtils.isInRect(x, y, bx, by, BUTTON_FOCUS_SIZE + 1, BUTTON_FOCUS_SIZE)) {
			if (!this.keyEnabled[1]
					&& CommonUtils.isInRect(x, y, bx + 29, by, BUTTON_FOCUS_SIZE + 1, BUTTON_FOCUS_SIZE)) {
				this.selectIndex(1);
				res = 3;
			} else if (!this.keyEnabled[2]
					&& CommonUtils.isInRect(x, y, bx + 58, by, BUTTON_FOCUS_SIZE + 1, BUTTON_FOCUS_SIZE)) {
				this.selectIndex(2);
				res = 3;
			} else if (!this.keyEnabled[3]
					&& CommonUtils.isInRect(x, y, bx + 87, by, BUTTON_FOCUS_SIZE + 1, BUTTON_FOCUS_SIZE)) {
				this.selectIndex(3);
				res = 3;
			} else if (!this.keyEnabled[4]
					&& CommonUtils.isInRect(x, y, bx + 116, by, BUTTON_FOCUS_SIZE + 1, BUTTON_FOCUS_SIZE)) {
				this.selectIndex(4);
				res = 3;
			} else if (CommonUtils.isInRect(x, y, bx + 145, by, BUTTON_FOCUS_SIZE + 1, BUTTON_FOCUS_SIZE)) {
				this.selectIndex(5);
				res = 3;
			}
		} else {
			this.selectIndex(0);
			res = 3;
		}

		return res;
	}

	/**
	 * A release activates only the element that the earlier press focused, by replaying key 11
	 * through handleKey.
	 */
	public final int handlePointerRelease(int x, int y) {
		int res = 0;
		int bx = this.x + 6 - 2;
		int by = this.y + this.okLabel.getHeight() + 12;
		if (CommonUtils.isInRect(x, y, this.okLabel.getX(), this.okLabel.getY(), this.okLabel.getWidth(),
				this.okLabel.getHeight())) {
			if (this.focusArea == 0) {
				res = this.handleKey(11);
			}
		} else if (CommonUtils.isInRect(x, y, bx, by, BUTTON_FOCUS_SIZE + 1, BUTTON_FOCUS_SIZE)) {
			if (this.focusArea == 1 && this.focusIndex == 0) {
				res = this.handleKey(11);
			}
		} else if (CommonUtils.isInRect(x, y, bx + 29, by, BUTTON_FOCUS_SIZE + 1, BUTTON_FOCUS_SIZE)) {
			if (this.focusArea == 1 && this.focusIndex == 1) {
				res = this.handleKey(11);
			}
		} else if (CommonUtils.isInRect(x, y, bx + 58, by, BUTTON_FOCUS_SIZE + 1, BUTTON_FOCUS_SIZE)) {
			if (this.focusArea == 1 && this.focusIndex == 2) {
				res = this.handleKey(11);
			}
		} else if (CommonUtils.isInRect(x, y, bx + 87, by, BUTTON_FOCUS_SIZE + 1, BUTTON_FOCUS_SIZE)) {
			if (this.focusArea == 1 && this.focusIndex == 3) {
				res = this.handleKey(11);
			}
		} else if (CommonUtils.isInRect(x, y, bx + 116, by, BUTTON_FOCUS_SIZE + 1, BUTTON_FOCUS_SIZE)) {
			if (this.focusArea == 1 && this.focusIndex == 4) {
				res = this.handleKey(11);
			}
		} else if (CommonUtils.isInRect(x, y, bx + 145, by, BUTTON_FOCUS_SIZE + 1, BUTTON_FOCUS_SIZE)
				&& this.focusArea == 1 && this.focusIndex == 5) {
			res = this.handleKey(11);
		}

		if (this.actionPending) {
			res |= 1;
			this.actionPending = false;
		}

		return res;
	}

	public final boolean isFocusOnOk() {
		return this.focusArea == 0;
	}

	private void selectIndex(int index) {
		this.actionPending = true;
		this.focusArea = 1;
		this.focusIndex = index;
	}
}
