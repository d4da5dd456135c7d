/*
 * Draws one collapsible group row of an ExpandableList. The first line is a header with an
 * optional checkbox, an arrow image, a wrapped title and a count suffix. When expanded, one line
 * for each element of items is drawn below it, and every line is fontHeight + 8 pixels tall. Every
 * y position is shifted by the owner's scrollOffset and clipped against edge values that the owner
 * supplies. The row keeps focus through selectedIndex and takes no input itself.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ExpandableRow extends UiComponent {
	public String text;
	int depth;
	String caption;
	Vector items;
	boolean showIcon;
	/**
	 * The title starts at x + 43, made up of the 13-pixel checkbox, 18, 10 and 2 pixels of gaps,
	 * and paint moves it left when no checkbox is drawn.
	 */
	private WrappedTextItem titleLabel;
	/**
	 * Scratch buffer that paint fills and then empties, so it holds no text when each header paint
	 * begins.
	 */
	private StringBuffer countText;
	boolean expanded;
	/**
	 * -1 means the header line has focus, and any other value is the index in items of the focused
	 * child line.
	 */
	public int selectedIndex;
	private final ExpandableList owner4;

	public ExpandableRow(ExpandableList a_parent, CompositeComponent a_canvas, int a_x,
			int a_y, int a_w, int a_h) {
		super(a_canvas,a_x,a_y,a_w,a_h);
owner4 = a_parent; 
		items = new Vector(50);
		this.selectedIndex = -1;
		countText = new StringBuffer(3);
		titleLabel = new WrappedTextItem(a_canvas, this.x + 13 + 18 + 10
				+ 2, this.y, this.width, fontHeight + 8, "", 2);
	}

	public final boolean isSelectable() {
		return true;
	}

	public final int getMinHeight() {
		return fontHeight + 8;
	}

	public final void setY(int a_y) {
		this.y = a_y;
		// The title sits 4 pixels below the row top, which centres it in a row that has 8 pixels
		// of padding.
		titleLabel.setY(a_y + 4);
	}

	public final int getHeight() {
		if (expanded) // 如果是展开状态，返回该节点的高度
		{
			// Example: with fontHeight 12 and 3 items, the height is 20 * 4 = 80.
			return (fontHeight + 8) * (items.size() + 1);
		} else {
			// 如果是关闭状态，只返回一行的高度
			return fontHeight + 8;
		}
	}

	public final boolean paint(Graphics g, int a_anchorY, boolean a_focused) {
		boolean v_isPainted = false;
		// Returns false without drawing when the scrolled row top lies past the owner's top edge
		// plus bottom edge.
		if ((this.y + owner4.scrollOffset) > (ExpandableList
				.getTopEdge1(owner4) + ExpandableList.getBottomEdge1(owner4))) {
			return v_isPainted;
		}

		int v_rowHeight = this.fontHeight + 8;
		int v_subItemsCount = items.size();

		// 如果当前组件的位置，定位到显示区域 的时候，才进行paint。
		if (this.y + owner4.scrollOffset + v_rowHeight >= ExpandableList
				.getTopEdge2(owner4)) {
			g
					.setClip(x, ExpandableList.getTopEdge3(owner4) + a_anchorY, width,
							ExpandableList.getBottomEdge2(owner4));
			// 首先绘制 checkbox
			int v_drawX = this.x + (6 + 1);
			// Centres the 13-pixel box vertically: a row height of 20 gives an offset of (20 - 13)
			// >> 1 = 3.
			int v_drawY = this.y + ((v_rowHeight - 13) >> 1) + a_anchorY
					+ owner4.scrollOffset;
			// Checkboxes are drawn only in mode 0 or in multi-select mode, and the same test
			// decides it for the child lines.
			if (owner4.mode == 0
					|| owner4.multiSelect) {
				g.clipRect(v_drawX, v_drawY, 13, 13);
				g.setColor(0x002A41);
				g.fillRect(v_drawX, v_drawY, 13, 13);
				g.setColor(0xF4F4F4);
				g.fillRect(v_drawX + 1, v_drawY + 1, 11, 11);
				g.setColor(0xAEB3B9);
				g.fillRect((v_drawX + 2), (v_drawY + 2), (9), (9));
				g.setColor(0xF2F2F2);
				g.fillRect((v_drawX + 3), (v_drawY + 3), (7), (7));

				// showIcon puts the check mark into the header box, inset (13 - 9) >> 1 = 2
				// pixels.
				if (this.showIcon) {
					g.setClip(x, ExpandableList.getTopEdge4(owner4) + a_anchorY,
							width, ExpandableList.getBottomEdge3(owner4));
					g.clipRect(v_drawX, v_drawY, 13, 13);
					g.drawImage(ImageAssets.markImage, v_drawX
							+ ((13 - 9) >> 1), v_drawY
							+ ((13 - 9) >> 1), 0x00000);
				}

				// The arrow moves right past the box and a 6-pixel gap, to x + 7 + 19 = x + 26.
				v_drawX += 13 + (5 + 1);
			} else {
				// 不绘制 checkbox 时，标题左移
				titleLabel.setX(this.x + 18 + 10 - (owner4.mode == 1 ? 3 : 0));
			}

			v_drawY = this.y
					+ ((v_rowHeight - 10) >> 1) + a_anchorY
					+ owner4.scrollOffset;

			g.setClip(x, ExpandableList.getTopEdge5(owner4) + a_anchorY, width,
					ExpandableList.getBottomEdge4(owner4));
			g.clipRect(v_drawX, v_drawY, 10, 10);
			// The clip is 10 by 10, so drawing the image 10 pixels further left when expanded
			// changes which slice of the arrow image shows.
			g.drawImage(ImageAssets.groupArrowImage,
					expanded ? (v_drawX - 10) : v_drawX,
					v_drawY, 0x00000);
			g.setColor(0x52ABFD);
			// The text is always a leading space, and "(n)" follows only when checkboxes are
			// shown: 3 items give " (3)".
			countText.append(" ");
			if (owner4.mode == 0
					|| owner4.multiSelect) {
				countText.append("(").append(v_subItemsCount).append(")");
			}

			String v_countText = countText.toString();

			titleLabel.setText(text);
			// The title is narrowed by the width of the count text, which is then drawn directly
			// after the title's right end.
			titleLabel.setWidth(this.width - v_drawX - 10 - 9
					- this.currentFont.stringWidth(v_countText) - 8);
			g.setClip(x, ExpandableList.getTopEdge6(owner4) + a_anchorY, width,
					ExpandableList.getBottomEdge5(owner4));

			titleLabel.setY(this.y + 4);
			// The title is drawn as focused only when the row has focus and no child is selected.
			v_isPainted |= titleLabel.paint(g, a_anchorY
					+ owner4.scrollOffset, a_focused
					&& this.selectedIndex == -1);

			g.setColor(a_focused && this.selectedIndex == -1 ? Palette.getColor(19) : Palette.getColor(18));
			g.setClip(x, ExpandableList.getTopEdge7(owner4) + a_anchorY, width,
					ExpandableList.getBottomEdge6(owner4));

			// 分组的计数统计信息
			g.drawString(v_countText, this.titleLabel.getX()
					+ this.titleLabel.getWidth(), this.y + (4) + a_anchorY
					+ owner4.scrollOffset, 0);

			// Emptied here so the next paint does not add to the previous text.
			countText.setLength(0);
		}

		if (v_subItemsCount > 0 && this.expanded) {
			// v_offset grows by one row each pass, so child i's top is y + rowHeight * (i + 1).
			for (int v_offset = 0, i = 0; i < v_subItemsCount; i++) {
				MenuItem v_item = (MenuItem) items.elementAt(i);
				int v_y = this.y + v_rowHeight + v_offset, v_bottom = v_y
						+ v_rowHeight;
				v_offset += v_rowHeight;

				// Children whose bottom is still above the visible top are skipped.
				if (v_bottom + owner4.scrollOffset > ExpandableList
						.getTopEdge8(owner4)) {
					// Each later child lies lower, so the first child that starts at or past the
					// bottom limit ends the painting.
					if (v_y + owner4.scrollOffset >= (ExpandableList
							.getTopEdge9(owner4) + ExpandableList.getBottomEdge7(owner4))) {
						return v_isPainted;
					}

					// The child checkbox sits at x + 24, and its text starts at x + 28, or at x +
					// 48 after a checkbox.
					int v_drawX = this.x + (24), v_drawY = v_y + a_anchorY
							+ owner4.scrollOffset;
					int v_left = this.x + 18 + 10;
					if (owner4.mode == 0
							|| owner4.multiSelect) {
						int v_boxY = v_drawY + ((v_rowHeight - 13) >> 1);
						// 绘制checkbox
						g.setClip(x, ExpandableList.getTopEdge10(owner4)
								+ a_anchorY, width, ExpandableList
								.getBottomEdge8(owner4));
						g.clipRect(v_drawX, v_boxY, 13, 13);
						g.setColor(0x002A41);
						g.fillRect(v_drawX, v_boxY, 13, 13);
						g.setColor(0xF4F4F4);
						g.fillRect(v_drawX + 1, v_boxY + 1, 11, 11);
						g.setColor(0xAEB3B9);
						g.fillRect((v_drawX + 2), (v_boxY + 2), (9), (9));
						g.setColor(0xF2F2F2);
						g.fillRect((v_drawX + 3), (v_boxY + 3), (7), (7));

						// When checkboxes are shown, items must hold ContactItem objects for this
						// cast to work.
						if (((ContactItem) v_item).selected) {
							g.setClip(x, ExpandableList.getTopEdge11(owner4)
									+ a_anchorY, width, ExpandableList
									.getBottomEdge9(owner4));
							g.clipRect(v_drawX, v_boxY, 13, 13);
							g.drawImage(ImageAssets.markImage, v_drawX
									+ ((13 - 9) >> 1), v_boxY
									+ ((13 - 9) >> 1), 0x00000);
						}

						v_left = v_drawX + 24;
					}

					// 计算绘制位置
					int v_text_width = this.width - v_left - 5 - 3;

					g.setClip(x, ExpandableList.getTopEdge12(owner4)
							+ a_anchorY, width, ExpandableList
							.getBottomEdge10(owner4));
					v_isPainted |= v_item.paint(g, v_left
							- (owner4.mode == 1 ? 3
									: 0), v_drawY, v_text_width, v_rowHeight,
							a_focused && this.selectedIndex == i);
				}
			}
		}
		return v_isPainted;
	}

	/**
	 * All four input handlers return 0, so the row consumes no key or pointer input.
	 */
	public final int handleKey(int a_width) {
		return 0;
	}

	public final int handlePointerDrag(int a_width, int a_height) {
		return 0;
	}

	public final int handlePointerPress(int a_x, int y) {
		return 0;
	}

	public final int handlePointerRelease(int a_x, int y) {
		return 0;
	}
	/**
	 * Returns the depth from before the change, because the post-increment yields the old value.
	 */
	static int incrementDepth(ExpandableRow row) {
		return row.depth++;
	}
 static int decrementDepth(ExpandableRow row) {
		return row.depth--;
	}
}
