/*
 * Shows a scrollable popup list of labelled items, each a PendingRequest whose url is the label
 * and whose connected flag adds an arrow icon. The popup is sized to stay above the bottom row of
 * the screen. selectedIndex and scrollOffset are kept so that the selection stays within the
 * visibleCount rows shown. Key, pointer and paint code all work out row positions from one layout:
 * a 7-pixel arrow strip at top and bottom plus padding, then rows of itemHeight.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class PopupMenu extends SimpleItem {

    Vector items = new Vector(8);
    private int maxHeight;
    private boolean scrollUpPressed;
    private boolean scrollDownPressed;
    private int selectedIndex;
    private int scrollOffset;
    private int visibleCount;
    /**
     * itemHeight is static and set only by calcItemHeight, which must run before relayout divides
     * by it.
     */
    private static int itemHeight;
    private boolean dragging;

    public PopupMenu(CompositeComponent property, int i, int j, int k, int l) {
	super(property, i, j, k, l);
	maxHeight = l;
    }

    public final void addItem(String s, boolean flag) {
	items.addElement(new PendingRequest(this, s, flag));
	relayout();
	updateWidth();
    }

    public final void relayout() {
	// The maximum height shrinks by one text row at a time until it fits above the bottom row.
	for(; maxHeight > Prinofen.getScreenHeight() - ChatPanel.getRowHeight(); maxHeight -= fontHeight + 4);
	// The 8 + 14 covers padding and the two 7-pixel arrow strips. Example: maxHeight 120 and
	// itemHeight 20 give (120 - 22) / 20 = 4 rows, then capped at the item count.
	visibleCount = (maxHeight - 8 - 14) / itemHeight;
	int i = items.size();
	if(visibleCount >= i)
	    visibleCount = i;
	// The count is raised by one because the loop below decrements it before its first use.
	visibleCount++;
	// drop rows until the popup fits above the bottom bar
	do {
	    int j = (--visibleCount) * itemHeight + 8 + 14;
	    if(j <= maxHeight) {
		super.height = j;
		// Each height that fits is applied and announced with event 111; the loop keeps dropping
		// rows while the popup would overlap the bottom row.
		super.sendEvent(111, this);
	    }
	} while(Prinofen.getScreenHeight() < ChatPanel.getRowHeight() + super.height);
    }

    private void updateWidth() {
	int i = 0;
	boolean flag = false;
	Enumeration enumeration = items.elements();
	int j = getOwner().getWidth() - 8;
	while(enumeration.hasMoreElements()) {
	    PendingRequest pendingrequest = (PendingRequest)enumeration.nextElement();
	    i = Math.max(i, currentFont.stringWidth(pendingrequest.url));
	    flag |= pendingrequest.connected;
	}

	// 16 pixels of padding, plus 13 for the arrow when any item is connected; the result is kept
	// between 100 and the owner's width minus 8.
	i += 16;
	if(flag)
	    i += 13;
	super.width = Math.min(Math.max(i, 100), j);
    }

    public final boolean isSelectable() {
	return true;
    }

    public final String getSelectedText() {
	PendingRequest pendingrequest = (PendingRequest)items.elementAt(selectedIndex);
	return pendingrequest.url;
    }

    public final int handleKey(int i) {
	// Code 17 moves the selection down and 16 moves it up, both wrapping at the ends; the other
	// codes send events. Handled keys return 3, and anything else returns 0.
	switch(i) {
	case 13: // '\r'
	    dispatchEvent(new Message2(11));
	    return 3;

	case 14: // '\016'
	    Message2 event = new Message2(12);
	    event.setParam("floater", this);
	    dispatchEvent(event);
	    return 3;

	case 15: // '\017'
	    PendingRequest pendingrequest = (PendingRequest)items.elementAt(selectedIndex);
	    if(pendingrequest.connected)
		super.sendEvent(102, this);
	    return 3;

	case 12: // '\f'
	case 11: // '\013'
	    // Items without the connected flag also send event 11 before the event 102 that every item
	    // sends.
	    pendingrequest = (PendingRequest)items.elementAt(selectedIndex);
	    if(!pendingrequest.connected)
		dispatchEvent(new Message2(11));
	    super.sendEvent(102, this);
	    return 3;

	case 17: // '\021'
	    // Example: with 10 items and 4 visible, moving from index 3 to 4 sets scrollOffset to 4 -
	    // 4 + 1 = 1, so the new row is the last one shown.
	    if(selectedIndex < items.size() - 1) {
		selectedIndex++;
		if(selectedIndex >= scrollOffset + visibleCount)
		    scrollOffset = (selectedIndex - visibleCount) + 1;
	    } else {
		selectedIndex = 0;
		scrollOffset = 0;
	    }
	    return 3;

	case 16: // '\020'
	    if(selectedIndex > 0) {
		selectedIndex--;
		if(selectedIndex < scrollOffset)
		    scrollOffset = selectedIndex;
	    } else {
		// Wrapping past the top jumps to the last item and scrolls so that it is the bottom
		// visible row.
		selectedIndex = items.size() - 1;
		if((selectedIndex - visibleCount) + 1 > scrollOffset)
		    scrollOffset = (selectedIndex - visibleCount) + 1;
	    }
	    return 3;
	}
	return 0;
    }

    public final int handlePointerDrag(int i, int j) {
	dragging = true;
	int k = super.x;
	// Rows start below the 2-pixel border and the 7-pixel arrow strip; j1 is the height of all
	// visible rows together.
	int l = super.y + 2 + 7;
	int i1 = super.width;
	int j1 = visibleCount * itemHeight - 1;
	if(CommonUtils.isInRect(i, j, k, l, i1, j1)) {
	    // The pointer's row is (pointer y - row top) / itemHeight + scrollOffset. Reaching another
	    // row shifts scrollOffset by one; only when that passes either end is the selection moved
	    // to the pointer row and the offset clamped.
	    int k1 = (j - l) / itemHeight + scrollOffset;
	    if(selectedIndex != k1) {
		if(selectedIndex > k1)
		    scrollOffset++;
		else
		    scrollOffset--;
		if(scrollOffset < 0) {
		    selectedIndex = k1;
		    scrollOffset = 0;
		}
		int l1 = items.size();
		if(scrollOffset == (l1 - visibleCount) + 1) {
		    selectedIndex = k1;
		    scrollOffset = l1 - visibleCount;
		}
		return 3;
	    }
	}
	return 1;
    }

    public final int handlePointerPress(int i, int j) {
	int k = super.x;
	int l = super.y + 2 + 7;
	int i1 = super.width;
	int j1 = visibleCount * itemHeight - 1;
	// k1 is the left edge of the 26-by-9 touch area for the up and down arrows, near the popup's
	// horizontal centre.
	int k1 = (super.x + (super.width >> 1) - 4) - 4;
	if(CommonUtils.isInRect(i, j, k, l, i1, j1)) {
	    selectedIndex = (j - l) / itemHeight + scrollOffset;
	    return 3;
	}
	// The down area lies just below the rows and counts only when more items follow; the up area
	// is at the top edge and counts only when the list is scrolled.
	if(scrollOffset + visibleCount != items.size() && CommonUtils.isInRect(i, j, k1, l + j1, 26, 9))
	    scrollDownPressed = true;
	else if(scrollOffset != 0 && CommonUtils.isInRect(i, j, k1, super.y, 26, 9))
	    scrollUpPressed = true;
	return 1;
    }

    public final int onPointerReleased(int i, int j, boolean flag, SimpleItem visual) {
	int result = 0;
	// A release that ends a drag only resets state. The arrow flags are cleared on every release,
	// so an arrow scrolls only when both press and release land in its area.
	if(!dragging) {
	    int k = super.x;
	    int l = super.y + 2 + 7;
	    int i1 = super.width;
	    int j1 = visibleCount * itemHeight - 1;
	    int k1 = (super.x + (super.width >> 1) - 4) - 4;
	    if(CommonUtils.isInRect(i, j, k, l, i1, j1)) {
		int l1 = (j - l) / itemHeight + scrollOffset;
		// When flag is set, a tap on the row that is already selected sends event 12 carrying
		// visual; otherwise the release acts like key code 12.
		if(flag) {
		    if(l1 == selectedIndex) {
			Message2 event = new Message2(12);
			event.setParam("floater", visual);
			dispatchEvent(event);
		    }
		} else {
		    handleKey(12);
		}
		result = 3;
	    } else if(scrollDownPressed && CommonUtils.isInRect(i, j, k1, l + j1, 26, 9)) {
		scrollOffset++;
		selectedIndex++;
		result = 3;
	    } else if(scrollUpPressed && CommonUtils.isInRect(i, j, k1, super.y, 26, 9)) {
		scrollOffset--;
		selectedIndex--;
		result = 3;
	    }
	} else {
	    result = 1;
	}
	scrollDownPressed = false;
	scrollUpPressed = false;
	dragging = false;
	return result;
    }

    public final boolean paint(Graphics g, int i, boolean flag) {
	int j = super.y + 1;
	int k = super.width - 1;
	int l = super.height - 2;

	g.setColor(Palette.getColor(20));
	g.setClip(super.x, super.y, super.width, super.height);
	g.fillRoundRect(super.x, j, k - 1, l - 1, 8, 8);

	g.setColor(Palette.getColor(3));
	g.drawRoundRect(super.x, j, k - 1, l - 1, 8, 8);

	for(int i1 = scrollOffset; i1 < scrollOffset + visibleCount; i1++) {
	    PendingRequest pendingrequest;

	    g.setClip(super.x, super.y, super.width, super.height);
	    pendingrequest = (PendingRequest)items.elementAt(i1);
	    if(selectedIndex == i1) {
		// Row tops are y + 4 + 7 plus the row's position in the view times itemHeight; the
		// selected row gets a gradient behind it.
		int j1 = super.y + 4 + (i1 - scrollOffset) * itemHeight + 7;

		CommonUtils.fillGradient(g, super.x + 1, j1, k - 2, itemHeight, Palette.getColor(8), Palette.getColor(9));
		g.setColor(Palette.getColor(22));
	    } else {
		g.setColor(Palette.getColor(21));
	    }
	    int k1 = ((super.x + super.width) - 6) - 5;
	    int l1 = super.y + 4 + 7 + (i1 - scrollOffset) * itemHeight;
	    int i2 = Math.max(0, currentFont.stringWidth(pendingrequest.url));
	    int j2 = getOwner().getWidth() - 8;
	    String text = pendingrequest.url;
	    int k2 = 8;
	    // Labels wider than the owner's width minus 24 are shortened with truncateText; text is
	    // centred vertically in its row.
	    if(i2 > j2 - 16) {
		text = CommonUtils.truncateText(j2 - 16, currentFont, pendingrequest.url);
	    }
	    g.drawString(text, super.x + k2, l1 + (itemHeight - fontHeight >> 1), 0);
	    if(pendingrequest.connected) {
		g.drawImage(ImageAssets.menuArrowImage, k1, l1 + (itemHeight - 8 >> 1), 0);
	    }
	    if(scrollOffset + visibleCount != items.size())
		CommonUtils.drawClippedImage(g, ImageAssets.menuArrayImage, super.x + (super.width >> 1) - 4, (super.y + getHeight()) - 2 - 7, 9, 7, 1);
	    if(scrollOffset != 0) {
		g.setClip(super.x, super.y, super.width, super.height);
		CommonUtils.drawClippedImage(g, ImageAssets.menuArrayImage, super.x + (super.width >> 1) - 4, super.y + 2, 9, 7, 0);
	    }
	}

	return false;
    }

    public final void clearItems() {
	items.removeAllElements();
	scrollOffset = 0;
	visibleCount = 0;
	selectedIndex = 0;
    }

    public final void setX(int i) {
	// Keeps the popup on screen horizontally: if x + width would pass the screen width, the popup
	// is placed flush with the right edge.
	super.x = i + super.width <= Prinofen.getScreenWidth() ? i : Prinofen.getScreenWidth() - super.width;
    }

    public final void setSelectedIndex(int i) {
	selectedIndex = i;
	int j = items.size();
	// The offset is 0 when the index is on the first page and the last full page when it is near
	// the end; otherwise it is the index itself, so the selection becomes the top row.
	if(selectedIndex <= visibleCount - 1)
	    scrollOffset = 0;
	else
	if(selectedIndex >= j - visibleCount)
	    scrollOffset = j - visibleCount;
	else
	    scrollOffset = i;
	Message2 event = new Message2(1);
	dispatchEvent(event);
    }

    public final void setY(int i) {
	// The same clamp applied vertically keeps the popup's bottom above the bottom row.
	if(i + super.height > Prinofen.getScreenHeight() - ChatPanel.getRowHeight())
	    super.y = (Prinofen.getScreenHeight() - ChatPanel.getRowHeight()) - super.height;
	else
	    super.y = i;
    }

    public final void onResize(int i) {
	updateWidth();
    }

    public final void setMaxHeight(int i) {
	maxHeight = i;
	relayout();
    }

    public final int getCursorY() {
	return super.y + 4 + 7 + (selectedIndex - scrollOffset) * itemHeight;
    }

    public static int calcItemHeight(int i) {
	itemHeight = fontHeight + 4;
	// Returns the full height for i rows: with font height 16, itemHeight is 20 and three rows
	// need 3 * 20 + 22 = 82.
	return i * itemHeight + 8 + 14;
    }

}
