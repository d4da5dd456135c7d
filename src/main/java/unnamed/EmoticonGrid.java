/*
 * Shows a fixed set of 52 emoticons as a grid cut from one horizontal image strip, under a header
 * that repeats the selected emoticon with its name and code. Keys and pointer events update
 * selectedIndex, row, column and scrollOffset, a pixel shift in 28-pixel row steps that moves the
 * grid up when negative. paint derives every position from these fields and passes the absolute
 * shift to the scroll bar. paint also stores gridTop, which handleKey reads to decide whether to
 * scroll, so a repaint between key presses keeps scrolling in step with the selection. Confirming
 * a cell sends event 119 through handleKey(11).
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 表情选择面板，表情网格直接绘制在 Graphics 上。
 */
public final class EmoticonGrid extends UiComponent {
	private int gridTop;
	private int row;
	private int column;
	private int columnCount;
	private int rowOffset;
	private int totalRows;
	public int selectedIndex;
	private int scrollOffset;
	private int visibleRows;
	private int titleHeight;
	private boolean pressed;
	private WrappedTextItem label;
	private ProgressBar scrollBar;

	public EmoticonGrid(CompositeComponent owner, int x, int y, int w, int h) {
		super(owner, x, 0, w, h);

		// Header height is 21 pixels, or the font height plus 2 for fonts taller than 19.
		titleHeight = UiComponent.fontHeight > 19 ? 2 + UiComponent.fontHeight
				: 21;
		// 当前面板的表情列的项数计算
		columnCount = width / 28;
		// 当前面板内表情行数的计算
		totalRows = 52 % columnCount == 0 ? 52 / columnCount
				: 52 / columnCount + 1;
		// 当前面板可显示行数的计算
		visibleRows = (height - 2 - 19 - 1) / 28;
		// 可显示行数不超过需要显示的行数
		visibleRows = visibleRows <= totalRows ? visibleRows : totalRows;

		// Example: width 176 gives 6 columns and 9 rows (52 = 8 * 6 + 4), and height 200 gives
		// (200 - 22) / 28 = 6 visible rows. The bar's range is then 28 * 9 = 252 against a window
		// of 28 * 6 + 3 = 171.
		int barX = this.x + width - 5;
		int barY = this.y + 2 + 19 + 1;
		int barMax = 28 * totalRows;
		int barHeight = 28 * visibleRows - 1 + 4;
		// Tall fonts move the bar down by half their excess over 19, less 1.
		if (UiComponent.fontHeight >= 19) {
			barY += (UiComponent.fontHeight - 19 >> 1) - 2 + 1;
		}
		scrollBar = new ProgressBar(owner, barX, barY, 3, barHeight, barMax,
				barHeight);

		int labelY = this.y;
		// Fonts up to 19 pixels centre the label in a 19-pixel band; when that shift is 0 (font 18
		// or 19), the label moves down 2 instead.
		if (UiComponent.fontHeight <= 19
				&& (labelY += 19 - UiComponent.fontHeight >> 1) == this.y)
			labelY += 2;
		label = new WrappedTextItem(owner, this.x, labelY, width, fontHeight,
				EmoticonTable.emojiNames[selectedIndex], 2);
	}

	public final boolean isSelectable() {
		return true;
	}

	protected final int getMinHeight() {
		return 56;
	}

	/**
	 * Children move to fixed offsets below the new top: the scroll bar 22 pixels down, the label
	 * 2.
	 */
	public final void setY(int y) {
		this.y = y;

		scrollBar.setY(y + 2 + 19 + 1);
		label.setY(y + 2);
	}

	/**
	 * Code 11 confirms, 14 and 15 step one emoticon back or forward with wrap-around, and 16 and
	 * 17 move one row up or down. Handled codes return 3; any other code returns 0 and leaves the
	 * selection unchanged.
	 */
	public final int handleKey(int keyCode) {
		int action = 0;
		switch (keyCode) {		
		case 11:
			sendEvent(119, this);
			action = 3;
			break;
		case 14: {
			selectedIndex--;
			if (selectedIndex < 0) {
				selectedIndex = 51;
				// Wrapping to the last emoticon shifts the view by the number of rows that do not
				// fit.
				scrollOffset -= 28 * (totalRows - visibleRows);
			}
			action = 3;
			break;
		}
		case 15: {
			selectedIndex++;
			if (selectedIndex > 51) {
				selectedIndex = 0;
				scrollOffset = 0;
			}
			action = 3;
			break;
		}
		case 16: {
			selectedIndex -= columnCount;
			if (selectedIndex < 0) {
				// Moving up from the first row lands in the same column of the last row. With 6
				// columns and 9 rows, index 2 becomes 2 - 6 + 54 = 50. Index 5 would become 53,
				// past the short last row, so it is clamped to 51.
				selectedIndex = columnCount * totalRows + selectedIndex;
				if (selectedIndex >= 52)
					selectedIndex = 51;
				scrollOffset -= 28 * (totalRows - visibleRows);
			}
			action = 3;
			break;
		}
		case 17: {
			selectedIndex += columnCount;
			// Moving down past the last row wraps to the same column of the first row and resets
			// scrolling: with 6 columns, 50 becomes 56, row 9 > 8, so the index becomes 56 % 6 =
			// 2. Index 47 becomes 53, still row 8, and is clamped to 51.
			if (selectedIndex / columnCount > totalRows - 1) {
				scrollOffset = 0;
				selectedIndex %= columnCount;
			} else if (selectedIndex >= 52)
				selectedIndex = 51;
			action = 3;
			break;
		}
		}
		
		// These are recomputed after every key, handled or not, because paint draws the highlight
		// from row and column.
		row = selectedIndex / columnCount;
		column = selectedIndex % columnCount;
		rowOffset = 28 * row;
		// The view scrolls one row when the new cell's bottom falls below the component or its top
		// rises above it, measured against gridTop from the last paint.
		if ((keyCode == 17 || keyCode == 15)) {
			if (gridTop + rowOffset + 28 > y + height)
				scrollOffset -= 28;
		} else if ((keyCode == 16 || keyCode == 14)) {
			if (gridTop + rowOffset < y)
				scrollOffset += 28;
		}

		return action;
	}

	/**
	 * Selects the cell under a dragged pointer. Touches outside the grid band, past the last
	 * column, or past the end of the short last row return 1 with no change.
	 */
	public final int handlePointerDrag(int x, int y) {
		pressed = true;
		// gridStart leaves out scrollOffset, so touchedRow is a screen row; hiddenRows turns it
		// back into a grid row.
		int gridStart = this.y + titleHeight + 2 - 4;
		int gridEnd = this.y + titleHeight + 2 - 4 + visibleRows * 28;

		if (y <= gridStart || gridEnd <= y)
			return 1;
		
		int gridSpacing = (width - 19 * columnCount) / (columnCount + 1);
		int gridLeft = this.x + gridSpacing;
		
		int totalPicCount = 52;
		
		// rows holds the number of emoticons in the short last row, or 0 when 52 divides evenly
		// (as with 4 columns).
		int rows = totalPicCount % columnCount;
		int rowCount = totalPicCount / columnCount + (rows > 0 ? 1 : 0);
		int touchedRow = (y - gridStart) / 28;
		int touchedColumn = (x - gridLeft) / (gridSpacing+19);
		int absScroll = scrollOffset < 0 ? -scrollOffset : scrollOffset;
		int hiddenRows = absScroll / 28;
		int visibleRow = row - hiddenRows;
		if (rowCount < visibleRows && touchedRow >= rowCount)
			return 1;

		// In the last grid row only its filled columns count: with 6 columns, columns 4 and 5 of
		// row 8 are rejected.
		if (touchedRow + hiddenRows == rowCount - 1) {
			if (touchedColumn >= (rows > 0 ? rows : columnCount))
				return 1;
		} else if (touchedColumn >= columnCount)
			return 1;

		// When the touched screen row differs from the selection's screen row, scrollOffset moves
		// by one row.
		if (visibleRow > touchedRow) {
			if (hiddenRows + visibleRows != rowCount)
				scrollOffset -= 28;
		} else if (visibleRow < touchedRow) {
			if (touchedRow >= rowCount)
				return 1;
			scrollOffset += 28;
			if (scrollOffset > 0)
				scrollOffset -= 28;
		}		
		// The new row is the touched screen row plus the rows now hidden by scrolling.
		row = touchedRow + (scrollOffset < 0 ? -scrollOffset : scrollOffset) / 28;
		column = touchedColumn;
		selectedIndex = row * columnCount + column;

		return 3;
	}

	/**
	 * Moves the highlight to the touched cell without changing selectedIndex, so that a release on
	 * the same cell can confirm it.
	 */
	public final int handlePointerPress(int touchX, int touchY) {
		// gridStart includes scrollOffset, so touchedRow is a grid row; the bounds test removes
		// the shift again to check the visible band.
		int gridStart = y + titleHeight + 2 - 4 + scrollOffset;
		int gridEnd = y + titleHeight + 2 - 4 + visibleRows * 28;

		if (touchY <= gridStart - scrollOffset || gridEnd <= touchY)
			return 1;

		int spacing = (width - 19 * columnCount) / (columnCount + 1);
		int gridLeft = x + spacing;

		int lastRowCount;
		// lastRowCount is the number of cells in the last row, or a full row when 52 divides
		// evenly.
		if ((lastRowCount = 52 % columnCount) == 0)
			lastRowCount = columnCount;
		int fullRows = 52 / columnCount;
		int extraRow = (lastRowCount > 0 ? 1 : 0);
		int rowCount = fullRows + extraRow;
		int touchedRow = (touchY - gridStart) / 28;
		int touchedColumn = (touchX - gridLeft) / (spacing + 19);
		if (rowCount < visibleRows && touchedRow >= rowCount)
			return 1;

		if (touchedRow == rowCount - 1) {
			if (touchedColumn >= lastRowCount)
				return 1;
		} else if (touchedColumn >= columnCount)
			return 1;

		row = touchedRow;
		column = touchedColumn;

		return 3;
	}

	public final int handlePointerRelease(int x, int y) {
		pressed = false;
		if (!pressed) {
			int gridStart = this.y + titleHeight + 2 - 4 + scrollOffset;
			int gridEnd = this.y + titleHeight + 2 - 4 + visibleRows * 28;
			int spacing;
			if (y <= gridStart - scrollOffset || gridEnd <= y)
				return 1;

			pressed = false;

			spacing = (width - 19 * columnCount) / (columnCount + 1);
			int gridLeft = this.x + spacing;
			int lastRowCount;
			if ((lastRowCount = 52 % columnCount) == 0)
				lastRowCount = columnCount;

			int extraRow = (lastRowCount > 0 ? 1 : 0);
			int rowCount = 52 / columnCount + extraRow;
			int touchedRow = (y - gridStart) / 28;
			int touchedColumn = (x - gridLeft) / (spacing + 19);
			if (rowCount < visibleRows && touchedRow >= rowCount)
				return 1;
			if (touchedRow == rowCount - 1) {
				if (touchedColumn >= lastRowCount)
					return 1;
			} else if (touchedColumn >= columnCount)
				return 1;

			// A release confirms only on the cell recorded by the last press; it then selects that
			// cell and takes the same path as key 11.
			if (touchedRow == row && column == touchedColumn) {
				selectedIndex = row * columnCount + column;

				return handleKey(11);
			}
		}

		return 1;
	}

	/**
	 * Draws, in this order, the header icon, the name label, the code text, the selection
	 * highlight, a separator line, the visible emoticons and the scroll bar. offset shifts
	 * everything vertically, and the label's and the bar's paint results are OR-ed into the return
	 * value.
	 */
	public final boolean paint(Graphics graphics, int offset, boolean focused) {
		titleHeight = UiComponent.fontHeight > 19 ? 2 + UiComponent.fontHeight
				: 21;

		int spacing = (width - 19 * columnCount) / (columnCount + 1);
		int iconX = x + spacing;
		int iconY = y + 2 + offset;

		if (UiComponent.fontHeight >= 19) {
			iconY = y + offset + (UiComponent.fontHeight - 19 >> 1);
		}

		graphics.setClip(iconX, iconY, 19, 19);
		// The strip holds every emoticon side by side at 19 pixels. Drawing it shifted left by 19
		// * index inside a 19-pixel clip shows one icon; index 3 is drawn at iconX - 57.
		graphics.drawImage(ImageAssets.emotionImage, iconX
				- 19 * selectedIndex, iconY, 0);
		/*
		 * draw label, label is a wrapped text item label,emoticonCode and
		 * spacer three parts are taken into account
		 */		
		int spaceWidth = UiComponent.currentFont.stringWidth(" ");
		int codeWidth = UiComponent.currentFont
				.stringWidth(EmoticonTable.emoticonCodes[selectedIndex]);

		int textWidth = spaceWidth;
		textWidth += codeWidth;
		textWidth += UiComponent.currentFont
				.stringWidth(EmoticonTable.emojiNames[selectedIndex]);
		// margin splits evenly the room left beside the icon after the name, a space and the code
		// are measured.
		int margin = ((width - spacing - 19 - textWidth) >> 1);
		int textX = iconX + 19 + margin;
		// The label's width leaves out the space and the code, so both fit after it on one line.
		int labelWidth = width - (textX - x) - spaceWidth - codeWidth - margin;

		label.setText(EmoticonTable.emojiNames[selectedIndex]);
		label.setX(textX);
		label.setWidth(labelWidth);
		
		label.setThemeColored(false);
		label.setColor(Palette.getColor(18));

		graphics.setClip(x, y, width, height);
		boolean result = label.paint(graphics, offset, focused);

		/* draw emoticonCode */
		textX += label.getContentWidth() + spaceWidth;
		int textY = label.getY() + offset - 1;
		graphics.setClip(textX, textY, codeWidth, height);
		graphics.setColor(Palette.getColor(18));
		graphics.drawString(EmoticonTable.emoticonCodes[selectedIndex], textX,
				textY, 0);

		int gridLeft = (x + spacing) - 4;
		// gridTop puts the first row 26 pixels below the top, shifted by scrollOffset, and is kept
		// for handleKey's scroll checks.
		gridTop = y + 2 + 28 - 4 + scrollOffset;

		/* draw highlight around the selected emoticon */
		int cellOffset = column * (spacing + 19);
		rowOffset = row * 28;

		int cellX = gridLeft + cellOffset;
		int cellY = gridTop + rowOffset + offset;

		if (UiComponent.fontHeight >= 19) {
			cellY += (UiComponent.fontHeight - 19 >> 1) - 2;
		}

		// The highlight is a 28-pixel square starting 4 pixels left of and above the icon it
		// surrounds.
		graphics.setClip(cellX, cellY, 28, 28);
		graphics.setColor(Palette.getColor(26));
		graphics.fillRect(cellX, cellY, 28, 28);
		graphics.setColor(0xffffff);
		graphics.drawRect(cellX, cellY, 27, 27);

		/* draw line under the header */
		int lineY = iconY + 19 + 1;
		lineY++;
		int lineEnd = gridLeft + (spacing + 19) * (columnCount - 1) + 28 - 1;
		graphics.setColor(Palette.getColor(17));
		graphics.setClip(gridLeft, lineY, lineEnd - gridLeft, lineY);
		graphics.drawLine(gridLeft, lineY, lineEnd, lineY);

		/* draw emotion pics */
		int picX = x + spacing;
		// Pictures start one 28-pixel row below the header icon, shifted by scrollOffset.
		int picY = iconY + 28 + scrollOffset;

		/* 依据滚动的行判断是否需要绘画当前表情, hideRow means scrolled rows */
		int absScroll = scrollOffset < 0 ? -scrollOffset : scrollOffset;
		int hideRow = absScroll / 28;

		// Every index advances the layout, but rows hidden by scrolling are not drawn. The loop
		// stops at the first picture whose bottom plus 4 would pass the component's bottom.
		for (int index = 0; index < 52;) {
			if (picY + 19 + 4 > y + height + offset)
				break;

			if (index / columnCount >= hideRow) {
				graphics.setClip(picX, picY, 19, 19);
				graphics.drawImage(ImageAssets.emotionImage, picX
						- index * 19, picY, 0);
			}

			int nextX = picX;
			nextX += spacing;

			nextX += 19;

			int nextIndex = index;
			nextIndex++;
			int columnPos = nextIndex;
			columnPos = columnPos % columnCount;
			picX = nextX;
			// After the last column, drawing wraps to the left edge of the next row.
			if (columnPos == 0) {
				picX = x + spacing;
				picY = picY + 28;

			}
			index++;
		}

		scrollBar.offset = absScroll;
		result |= scrollBar.paint(graphics, offset, focused);

		return result;
	}

}
