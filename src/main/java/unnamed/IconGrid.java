/*
 * Shows 48 emoticons as a scrolling grid, with the selected one's name above it, and fires event
 * 119 when a cell is confirmed. The constructor fixes the columns, total rows and visible rows
 * from the size, and the handlers and paint derive cell spacing from them in the same way. Keys
 * move selectedIndex with wrap-around; pointer press and drag move the highlighted row and col; a
 * release on that cell confirms it. scrollOffset moves in steps of 35 and is negative when rows
 * are scrolled off the top.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class IconGrid extends UiComponent {
    /**
     * Index into the 48 emoticons; paint uses it to look up the name drawn above the grid.
     */
    public int selectedIndex;
    /**
     * Top of row 0 as last painted, including scrollOffset; handleKey compares it with the
     * component's bounds.
     */
    private int originY;
    private int rowOffset;
    /**
     * Highlighted cell; row counts from the first grid row, not the first visible one.
     */
    private int row;
    private int col;
    private int scrollOffset;
    private int visibleRows;
    private int totalRows;
    private int columns;
    private int headerHeight = this.fontHeight > 19 ? this.fontHeight + 2 : 21;
    private boolean touchActive;
    private ProgressBar scrollBar;

    public IconGrid(CompositeComponent parent, int x, int y, int width, int height) {
        super(parent, x, 0, width, height);
        // Each column takes 40 pixels and rows fill up to 48 cells. Width 176 gives 4 columns and
        // 12 rows; width 200 gives 5 columns and 10 rows, with 3 cells in the last.
        this.columns = this.width / 40;
        this.totalRows = 48 % this.columns == 0 ? 48 / this.columns : 48 / this.columns + 1;
        // Rows that fit under the 22-pixel header at 35 pixels each, capped at totalRows; height
        // 200 gives (200-22)/35 = 5.
        this.visibleRows = (this.height - 2 - 19 - 1) / 35;
        this.visibleRows = this.visibleRows > this.totalRows ? this.totalRows : this.visibleRows;
        int barX = this.x + this.width - 5;
        int barY = this.y + 2 + 19 + 1;
        // The bar's range is the full grid height and its extent the shown rows plus 8; 10 rows
        // with 5 visible give 350 and 182.
        int barRange = 35 * this.totalRows;
        int barHeight = 35 * this.visibleRows - 1 + 8;
        if (this.fontHeight >= 19) {
            barY += (this.fontHeight - 19 >> 1) - 2 + 1;
        }
        this.scrollBar = new ProgressBar(parent, barX, barY, 3, barHeight, barRange, barHeight);
    }

    @Override
    public final boolean isSelectable() {
        return true;
    }

    @Override
    protected final int getMinHeight() {
        return 70;
    }

    @Override
    public final void setY(int y) {
        this.y = y;
        this.scrollBar.setY(y + 2 + 19 + 1);
    }

    @Override
    public final int handleKey(int actionCode) {
        int result = 0;
        switch (actionCode) {
            // Down past the last row wraps to row 0 in the same column and resets the scroll;
            // landing past 47 in a short last row clamps to 47. With 5 columns, 43 goes to 47 and
            // 46 wraps to 1.
            case 17:
                this.selectedIndex += this.columns;
                if (this.selectedIndex / this.columns > this.totalRows - 1) {
                    this.scrollOffset = 0;
                    this.selectedIndex %= this.columns;
                } else if (this.selectedIndex >= 48) {
                    this.selectedIndex = 47;
                }
                result = 3;
                break;
            case 16:
                // Up above row 0 moves to the same column in the last row and scrolls to the
                // bottom; with 5 columns, 3 becomes 50-2 = 48, then clamps to 47.
                this.selectedIndex -= this.columns;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = this.columns * this.totalRows + this.selectedIndex;
                    if (this.selectedIndex >= 48) {
                        this.selectedIndex = 47;
                    }
                    this.scrollOffset -= 35 * (this.totalRows - this.visibleRows);
                }
                result = 3;
                break;
            case 15:
                // Right past 47 wraps to 0 and the top; left past 0 wraps to 47 and the bottom.
                ++this.selectedIndex;
                if (this.selectedIndex > 47) {
                    this.selectedIndex = 0;
                    this.scrollOffset = 0;
                }
                result = 3;
                break;
            case 14:
                --this.selectedIndex;
                if (this.selectedIndex < 0) {
                    this.selectedIndex = 47;
                    this.scrollOffset -= 35 * (this.totalRows - this.visibleRows);
                }
                result = 3;
                break;
            case 11:
                this.sendEvent(119, this);
                result = 3;
        }
        int key = actionCode;
        this.row = this.selectedIndex / this.columns;
        this.col = this.selectedIndex % this.columns;
        this.rowOffset = 35 * this.row;
        // Scroll by one row when the selection leaves the visible area.
        if (key != 17 && key != 15) {
            if (key == 16 || key == 14) {
                int extra = this.originY + this.rowOffset;
                if (extra < this.y) {
                    this.scrollOffset += 35;
                }
            }
        } else {
            int extra = this.originY + this.rowOffset + 35;
            if (extra > this.y + this.height) {
                this.scrollOffset -= 35;
            }
        }
        return result;
    }

    @Override
    public final int handlePointerDrag(int x, int y) {
        this.touchActive = true;
        // Only touches inside the band of visible rows count; the band starts headerHeight - 6
        // below y, and anything outside returns 1 unchanged.
        int startY = this.y + this.headerHeight + 2 - 8;
        int endY = this.y + this.headerHeight + 2 - 8 + this.visibleRows * 35;
        if (y <= startY || endY <= y) {
            return 1;
        }
        // This handler works out spacing from 39px cells, as paint and the other handlers do.
        int gap = (this.width - 39 * this.columns) / (this.columns + 1);
        int startX = this.x + gap;
        int lastRowCount = 48 % this.columns;
        int rowCount = 48 / this.columns + (lastRowCount > 0 ? 1 : 0);
        // hitRow counts visible rows and firstRow counts rows hidden above, so scrollOffset -70
        // gives firstRow 2 and the grid row hitRow + 2.
        int hitRow = (y - startY) / 35;
        int hitCol = (x - startX) / (gap + 39);
        int firstRow = (this.scrollOffset < 0 ? -this.scrollOffset : this.scrollOffset) / 35;
        int relativeRow = this.row - firstRow;
        if (rowCount < this.visibleRows && hitRow >= rowCount) {
            return 1;
        }
        if (hitRow + firstRow == rowCount - 1) {
            if (hitCol >= (lastRowCount > 0 ? lastRowCount : this.columns)) {
                return 1;
            }
        } else if (hitCol >= this.columns) {
            return 1;
        }
        // A finger above the highlight scrolls one row further unless the last row already shows;
        // below it, the grid scrolls back one row but not past the top. The highlight then follows
        // the touched cell under the new scroll.
        if (relativeRow > hitRow) {
            if (firstRow + this.visibleRows != rowCount) {
                this.scrollOffset -= 35;
            }
        } else if (relativeRow < hitRow) {
            if (hitRow >= rowCount) {
                return 1;
            }
            this.scrollOffset += 35;
            if (this.scrollOffset > 0) {
                this.scrollOffset -= 35;
            }
        }
        this.row = hitRow + (this.scrollOffset < 0 ? -this.scrollOffset : this.scrollOffset) / 35;
        this.col = hitCol;
        this.selectedIndex = this.row * this.columns + this.col;
        return 3;
    }

    @Override
    public final int handlePointerPress(int x, int y) {
        // startY includes scrollOffset, so hitRow below is already the grid row; the band test
        // subtracts it again to use the same band as a drag.
        int startY = this.y + this.headerHeight + 2 - 8 + this.scrollOffset;
        int endY = this.y + this.headerHeight + 2 - 8 + this.visibleRows * 35;
        if (y <= startY - this.scrollOffset || endY <= y) {
            return 1;
        }
        int gap = (this.width - 39 * this.columns) / (this.columns + 1);
        int startX = this.x + gap;
        int lastRowCount = 48 % this.columns;
        if (lastRowCount == 0) {
            lastRowCount = this.columns;
        }
        int rowCount = 48 / this.columns + (lastRowCount > 0 ? 1 : 0);
        int hitRow = (y - startY) / 35;
        int hitCol = (x - startX) / (gap + 39);
        if (rowCount < this.visibleRows && hitRow >= rowCount) {
            return 1;
        }
        if (hitRow == rowCount - 1) {
            if (hitCol >= lastRowCount) {
                return 1;
            }
        } else if (hitCol >= this.columns) {
            return 1;
        }
        // A press moves only the highlight; selectedIndex changes on drag or on a matching
        // release.
        this.row = hitRow;
        this.col = hitCol;
        return 3;
    }

    @Override
    public final int handlePointerRelease(int x, int y) {
        this.touchActive = false;
        if (!this.touchActive) {
            int startY = this.y + this.headerHeight + 2 - 8 + this.scrollOffset;
            int endY = this.y + this.headerHeight + 2 - 8 + this.visibleRows * 35;
            if (y <= startY - this.scrollOffset || endY <= y) {
                return 1;
            }
            this.touchActive = false;
            int gap = (this.width - 39 * this.columns) / (this.columns + 1);
            int startX = this.x + gap;
            int lastRowCount = 48 % this.columns;
            if (lastRowCount == 0) {
                lastRowCount = this.columns;
            }
            int rowCount = 48 / this.columns + (lastRowCount > 0 ? 1 : 0);
            int hitRow = (y - startY) / 35;
            int hitCol = (x - startX) / (gap + 39);
            if (rowCount < this.visibleRows && hitRow >= rowCount) {
                return 1;
            }
            if (hitRow == rowCount - 1) {
                if (hitCol >= lastRowCount) {
                    return 1;
                }
            } else if (hitCol >= this.columns) {
                return 1;
            }
            // A release on the already highlighted cell confirms it.
            if (hitRow == this.row && this.col == hitCol) {
                this.selectedIndex = this.row * this.columns + this.col;
                // Goes through handleKey so the confirm sends the same event 119 as the select
                // key.
                return this.handleKey(11);
            }
        }
        return 1;
    }

    @Override
    public final boolean paint(Graphics g, int scrollY, boolean isFocused) {
        this.headerHeight = this.fontHeight > 19 ? this.fontHeight + 2 : 21;
        int gap = (this.width - 39 * this.columns) / (this.columns + 1);
        int startX = this.x + gap;
        int textY = this.y + 2 + scrollY;
        if (this.fontHeight >= 19) {
            textY = this.y + scrollY + (this.fontHeight - 19 >> 1);
        }
        int textWidth = currentFont.stringWidth(EmoticonTable.kaomojiNames[this.selectedIndex]);
        int labelY = scrollY - 1;
        int labelX = this.width - textWidth >> 1;
        g.setClip(labelX, labelY, textWidth, this.height);
        g.setColor(Palette.getColor(18));
        g.drawString(EmoticonTable.kaomojiNames[this.selectedIndex], labelX, labelY, 0);
        // Kept for handleKey's scroll checks.
        this.originY = this.y + 2 + 35 - 8 + this.scrollOffset;
        int selectedX = startX + (gap + 39) * this.col;
        this.rowOffset = 35 * this.row;
        int selectedY = this.originY + this.rowOffset + scrollY;
        if (this.fontHeight >= 19) {
            selectedY += (this.fontHeight - 19 >> 1) - 2;
        }
        // The highlight is a 40x35 cell filled with palette colour 26 and outlined in white.
        g.setClip(selectedX, selectedY, 40, 35);
        g.setColor(Palette.getColor(26));
        g.fillRect(selectedX, selectedY, 40, 35);
        g.setColor(16777215);
        g.drawRect(selectedX, selectedY, 39, 34);
        int lineY = textY + 19 + 1 + 1;
        int lineEndX = startX + (gap + 39) * (this.columns - 1) + 40 - 1;
        g.setColor(Palette.getColor(17));
        g.setClip(startX, lineY, lineEndX - startX, lineY);
        g.drawLine(startX, lineY, lineEndX, lineY);
        int cellX = startX;
        // Rows above firstRow are skipped but still advance cellY; the loop stops at the first
        // cell whose bottom (cellY + 27) passes the component's lower edge.
        int cellY = textY + 35 + this.scrollOffset;
        int scrolled = this.scrollOffset < 0 ? -this.scrollOffset : this.scrollOffset;
        int firstRow = scrolled / 35;
        for (int emotionIndex = 0; emotionIndex < 48 && cellY + 19 + 8 <= this.y + this.height + scrollY; ++emotionIndex) {
            if (emotionIndex / this.columns >= firstRow) {
                // Each emoticon is a 19px-high slice of one vertical strip image.
                g.setClip(cellX, cellY, 39, 19);
                // Shifting the strip up 19 pixels per index puts that emoticon's slice inside the
                // 39x19 clip.
                g.drawImage(ImageAssets.emotionStrImage, cellX, cellY - emotionIndex * 19, 0);
            }
            cellX += gap + 39;
            if ((emotionIndex + 1) % this.columns == 0) {
                cellX = startX;
                cellY += 35;
            }
        }
        // The bar gets the scrolled distance in pixels, matching its range of 35 per row.
        this.scrollBar.offset = scrolled;

        boolean result = false;
        result |= this.scrollBar.paint(g, scrollY, isFocused);
        return result;
    }
}
