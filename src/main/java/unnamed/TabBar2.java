/*
 * Draws a bar of five tab icons between left and right arrows and widens only the selected tab to
 * show its label. selected is a tab index; offset and visibleCount describe the window of tabs
 * shown. moveSelection slides that window when the selection steps past an edge. paint and
 * handlePointerRelease compute the same geometry, so a change to one must be mirrored in the
 * other.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class TabBar2 extends UiComponent {
    /**
     * Each slot is filled by its own index in the constructor; paint and taps look tabs up by
     * slot.
     */
    private final TabItem[] tabs = new TabItem[5];
    public int selected;
    /**
     * Index of the first shown tab.
     */
    private int offset;
    private int visibleCount;

    public TabBar2(CompositeComponent parent, int x, int y, int width) {
        super(parent, x, y, width, (21 > fontHeight ? 21 : fontHeight) + 5);
        this.tabs[1] = new TabItem(this, 1, "\u597d\u53cb", 3);
        this.tabs[2] = new TabItem(this, 2, "\u7fa4\u7ec4", 1);
        this.tabs[0] = new TabItem(this, 0, "\u804a\u5929", 2);
        this.tabs[4] = new TabItem(this, 4, "\u5e94\u7528", 4);
        this.tabs[3] = new TabItem(this, 3, "\u901a\u8baf\u5f55", 3);
        this.selected = 1;
        this.visibleCount = this.computeVisibleCount();
    }

    @Override
    public final boolean isSelectable() {
        return true;
    }

    public final void updateLayout() {
        this.height = (21 > fontHeight ? 21 : fontHeight) + 5;
    }

    @Override
    public final void setWidth(int newWidth) {
        // width is stored as the distance from x to newWidth, and the visible count depends on it.
        this.width = newWidth - this.x;
        this.visibleCount = this.computeVisibleCount();
    }

    public final void selectIndex(int index) {
        // Slides the window one step at a time until it contains index; with 3 visible and offset
        // 0, selecting 4 moves offset to 2.
        this.selected = index;
        while (this.selected < this.offset) {
            --this.offset;
        }
        while (this.selected > this.offset + this.visibleCount - 1) {
            ++this.offset;
        }
    }

    @Override
    protected final int getMinHeight() {
        return 0;
    }

    private void moveSelection(int keyCode) {
        if (keyCode == 14) {
            // Left from the first tab wraps to the last; otherwise the window slides back only
            // when the selection sits in its first slot and tabs are hidden before it.
            if (this.selected == 0) {
                this.selected = this.tabs.length - 1;
            } else {
                if (this.offset == this.selected && this.offset > 0) {
                    --this.offset;
                }
                --this.selected;
            }
        } else if (this.selected == this.tabs.length - 1) {
            this.selected = 0;
        } else {
            if (this.tabs.length - this.offset > this.visibleCount && this.selected == this.offset + this.visibleCount - 1) {
                ++this.offset;
            }
            ++this.selected;
        }
    }

    @Override
    public final int handleKey(int keyCode) {
        int result = 0;
        switch (keyCode) {
            case 14: {
                result = 3;
                this.moveSelection(14);
                break;
            }
            case 15: {
                result = 3;
                this.moveSelection(15);
                break;
            }
        }
        return result;
    }

    @Override
    public final int handlePointerDrag(int px, int py) {
        return 0;
    }

    @Override
    public final int handlePointerPress(int px, int py) {
        return 0;
    }

    @Override
    public final int handlePointerRelease(int px, int py) {
        // Mirrors paint's layout with y taken as 0. With width 176, four visible and a 24-pixel
        // label: spacing is (155-92-24)/4 = 9, gap 3, step 32, the first icon is at x+12 and the
        // right arrow at x+163.
        int left = this.x + 4 + 4 + 1;
        int innerWidth = this.width - 8 - 4 - 7 - 2;
        int labelWidth = currentFont.stringWidth(this.tabs[this.selected].label);
        int spacing;
        int gap = (spacing = (innerWidth - this.visibleCount * 23 - labelWidth) / this.visibleCount) / 3;
        int itemX = left + gap;
        int iconY = this.height - 21 >> 1;
        int step = spacing + 23;
        int end = this.visibleCount + this.offset;
        int rightArrowX = left + this.visibleCount * step + labelWidth + 2;
        // A tap left of the first icon acts as the left key; a tap from the right arrow to the
        // edge acts as the right key.
        if (CommonUtils.isInRect(px, py, this.x, 1, itemX - this.x, this.height)) {
            return this.handleKey(14);
        }
        if (CommonUtils.isInRect(px, py, rightArrowX, 1, this.x + this.width - rightArrowX, this.height)) {
            return this.handleKey(15);
        }
        // Walks the shown tabs in drawing order, advancing by the wide selected cell or one step.
        // A tapped icon is already in the window, so offset stays.
        for (int i = this.offset; i < end; ++i) {
            if (this.tabs[i].index == this.selected) {
                int selectedWidth = step + labelWidth;
                if (CommonUtils.isInRect(px, py, itemX - gap + 1, 1, selectedWidth - 1, this.height)) {
                    return 1;
                }
                itemX += selectedWidth + gap;
                continue;
            }
            if (CommonUtils.isInRect(px, py, itemX, iconY, 23, 23)) {
                this.selected = i;
                return 3;
            }
            itemX += step;
        }
        return 0;
    }

    // Drops icons until they fit beside the selected label, keeping at least one.
    private int computeVisibleCount() {
        // Example: 155 available and a 24-pixel label leave 131; five icons leave 16, under 18, so
        // the count drops to four, which leaves 39.
        int available = this.width - 8 - 4 - 7 - 2;
        int count = this.tabs.length;
        int free = available - currentFont.stringWidth(this.tabs[this.selected].label);
        while (free - count * 23 < 18 && --count != 1) {
        }
        return count;
    }

    @Override
    public final boolean paint(Graphics graphics, int offsetY, boolean focused) {
        int left = this.x + 4 + 4 + 1;
        int innerWidth = this.width - 8 - 4 - 7 - 2;
        int labelWidth = currentFont.stringWidth(this.tabs[this.selected].label);
        int spacing;
        int gap = (spacing = (innerWidth - this.visibleCount * 23 - labelWidth) / this.visibleCount) / 3;
        int itemX = left + gap;
        int top;
        int iconY = (top = this.y + offsetY) + (this.height - 21 >> 1);
        int step = spacing + 23;
        int end = this.visibleCount + this.offset;
        graphics.setClip(itemX, iconY, innerWidth - gap, this.height);
        for (int i = this.offset; i < end; ++i) {
            // The selected tab gets a line along the bar's bottom, an outlined gradient box sized
            // for icon plus label, and its label after the icon.
            if (this.tabs[i].index == this.selected) {
                int bottom = top + this.height - 1;
                graphics.setClip(0, top, this.x + this.width, this.height + 1);
                graphics.setColor(Palette.getColor(5));
                graphics.drawLine(0, bottom, this.x + this.width, bottom);
                int selectedWidth = step + labelWidth;
                graphics.drawRect(itemX - gap, top, selectedWidth, this.height - 1);
                CommonUtils.fillGradient(graphics, itemX - gap + 1, top + 1, selectedWidth - 1, this.height - 1, Palette.getColor(7), Palette.getColor(6));
                graphics.setColor(Palette.getColor(18));
                graphics.drawString(this.tabs[i].label, itemX + 23 + gap, top + (this.height - this.fontHeight >> 1), 0);
                // Tab 3 draws addressImage; the others use their iconIndex frame of tabIconImage.
                if (i == 3) {
                    CommonUtils.drawClippedImage(graphics, ImageAssets.addressImage, itemX, iconY, 23, 23, 0);
                } else {
                    CommonUtils.drawClippedImage(graphics, ImageAssets.tabIconImage, itemX, iconY, 23, 23, this.tabs[i].iconIndex);
                }
                itemX += selectedWidth + gap;
            } else {
                graphics.setClip(itemX, iconY, 23, 23);
                if (i == 3) {
                    CommonUtils.drawClippedImage(graphics, ImageAssets.addressImage, itemX, iconY, 23, 23, 0);
                } else {
                    CommonUtils.drawClippedImage(graphics, ImageAssets.tabIconImage, itemX, iconY, 23, 23, this.tabs[i].iconIndex);
                }
                itemX += step;
            }
        }
        int leftArrowX = this.x + 4;
        graphics.setColor(16777215);
        graphics.setClip(this.x, this.y, this.width, this.height);
        // Both arrows are 8 pixels tall and centred: the left one points left from x+4, and the
        // right one points right from just past the last tab.
        graphics.fillTriangle(leftArrowX, top + (this.height >> 1), leftArrowX + 4, top + (this.height - 8 >> 1), leftArrowX + 4, top + (this.height + 8 >> 1));
        int rightArrowX = left + this.visibleCount * step + labelWidth + 2;
        graphics.fillTriangle(rightArrowX, top + (this.height - 8 >> 1), rightArrowX, top + (this.height + 8 >> 1), rightArrowX + 4, top + (this.height >> 1));
        return false;
    }
}
