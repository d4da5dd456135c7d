package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Vertical, scrolling list of children with one focused child, current. Children are placed in
 * list coordinates: y 0 is the top of the list, and paint adds the list's own y and scrollOffset.
 * Pointer coordinates arrive relative to the list top; topOffset is taken off them first, for a
 * list that sits that far down inside another one. Each child is kept at its own y, or right under
 * the child before it when its own y would overlap that one.
 */
public class ItemList extends CompositeComponent
{
    /**
     * The focused child: keys go to it first and it is painted focused.
     */
    public UiComponent current;
    /**
     * Where the focused child was last shown, relative to the list top; refresh puts it back there.
     */
    public int scrollTop;
    /**
     * Added to every child's y when painting; 0 at the top, negative once scrolled down.
     */
    public int scrollOffset;
    /**
     * Bottom of the laid-out children, i.e. the height of the content.
     */
    protected int contentHeight;
    private UiComponent pressedItem;
    private boolean pressedHit;
    private boolean pointerDown;
    private boolean dragScrolled;
    private int lastPointerY;
    /**
     * Set when the content was scrolled without a focus change; paint then leaves the scroll as it
     * is instead of bringing current back into view.
     */
    private boolean freeScroll;

    public ItemList(CompositeComponent owner, int x, int y, int width, int height)
    {
        super(owner, x, y, width, height);
    }

    protected int getMinHeight()
    {
        return 0;
    }

    public boolean isSelectable()
    {
        return true;
    }

    /**
     * Children are in list coordinates, so moving the list does not move them.
     */
    public void setY(int y)
    {
        this.y = y;
    }

    public synchronized void addChild(UiComponent child)
    {
        super.addChild(child);
        if (current == null && child.isSelectable())
            current = child;
        layout();
    }

    public synchronized void insertChild(UiComponent child, int index)
    {
        super.insertChild(child, index);
        if (current == null && child.isSelectable())
            current = child;
        layout();
    }

    public synchronized void removeChildAt(int index)
    {
        removeChild(getChild(index));
    }

    /**
     * The children below the removed one move up by its height.
     */
    public synchronized void removeChild(UiComponent child)
    {
        int index = indexOfChild(child);
        if (index < 0)
            return;
        super.removeChild(child);
        for (int i = index; i < getChildCount(); i++)
        {
            UiComponent below = getChild(i);
            below.setY(below.getY() - child.getHeight());
        }
        if (child == current)
        {
            current = null;
            for (int i = 0; i < getChildCount(); i++)
                if (getChild(i).isSelectable())
                {
                    current = getChild(i);
                    break;
                }
        }
        if (child == pressedItem)
            pressedItem = null;
        layout();
    }

    public synchronized void removeAllChildren()
    {
        super.removeAllChildren();
        current = null;
        pressedItem = null;
        scrollOffset = 0;
        contentHeight = 0;
    }

    /**
     * Appends the item directly under the last child (at 0 in an empty list). A null item adds
     * nothing.
     */
    public synchronized void moveToItem(UiComponent item)
    {
        if (item == null)
            return;
        int count = getChildCount();
        if (count > 0)
        {
            UiComponent last = getChild(count - 1);
            item.setY(last.getY() + last.getHeight());
        } else
        {
            item.setY(0);
        }
        addChild(item);
    }

    /**
     * Lays the children out again and shows current where it was last shown.
     */
    public void refresh()
    {
        layout();
        UiComponent item = current;
        if (item != null)
        {
            scrollOffset = scrollTop - item.getY();
            showItem(item);
        } else
        {
            clampScroll();
        }
    }

    public void resetScroll(int offset)
    {
        scrollOffset = offset;
        freeScroll = false;
    }

    public void setCurrentItem(UiComponent item)
    {
        focus(item);
    }

    public UiComponent getCurrentItem()
    {
        return current;
    }

    public int getScrollY()
    {
        return scrollOffset;
    }

    /**
     * Keys go to current first. Keys it leaves unconsumed: 16 and 17 move the focus to the
     * previous or next selectable child, or scroll by a line while that child is out of view; 7 and
     * 9 scroll by a page. Other keys (12 and 13 among them) are left to the caller.
     */
    public int handleKey(int key)
    {
        UiComponent item = current;
        int result = 0;
        if (item != null)
        {
            result = item.handleKey(key);
            if ((result & 1) == 1)
            {
                freeScroll = false;
                return result;
            }
        }
        switch (key)
        {
        case 16:
            return result | moveFocus(-1);
        case 17:
            return result | moveFocus(1);
        case 7:
            return result | scrollPage(-1);
        case 9:
            return result | scrollPage(1);
        }
        return result;
    }

    /**
     * Pointer drag: goes to the pressed child; if that one does not take it, the content scrolls
     * by the distance dragged.
     */
    public int handlePointerDrag(int x, int y)
    {
        if (!pointerDown)
            return 0;
        if (pressedItem != null && !dragScrolled)
        {
            int result = pressedItem.handlePointerDrag(x, y - topOffset - scrollOffset);
            if ((result & 1) == 1)
            {
                lastPointerY = y;
                return result;
            }
        }
        layout();
        int old = scrollOffset;
        scrollOffset += y - lastPointerY;
        lastPointerY = y;
        clampScroll();
        if (scrollOffset == old)
            return 1;
        dragScrolled = true;
        freeScroll = true;
        keepTop();
        return 3;
    }

    /**
     * Pointer press: the child under the point becomes current (if selectable) and gets the press.
     * A press that hits no child goes to current, which tests it itself (a tab bar, for example,
     * owns the area below it).
     */
    public int handlePointerPress(int x, int y)
    {
        pressedItem = null;
        dragScrolled = false;
        pointerDown = y - topOffset >= 0 && y - topOffset < height;
        if (!pointerDown)
            return 0;
        lastPointerY = y;
        int localY = y - topOffset - scrollOffset;
        UiComponent hit = null;
        synchronized (this)
        {
            for (int i = 0; i < getChildCount(); i++)
            {
                UiComponent child = getChild(i);
                if (CommonUtils.isInRect(x, localY, child.getX(), child.getY(), child.getWidth(), child.getHeight()))
                {
                    hit = child;
                    break;
                }
            }
        }
        if (hit == null)
        {
            pressedHit = false;
            pressedItem = current;
            return pressedItem == null ? 0 : pressedItem.handlePointerPress(x, localY);
        }
        int result = 1;
        pressedHit = true;
        pressedItem = hit;
        if (hit != current && hit.isSelectable())
        {
            current = hit;
            freeScroll = true;
            keepTop();
            result |= 2;
        }
        return result | hit.handlePointerPress(x, localY);
    }

    /**
     * Pointer release: goes to the child that got the press, unless the press turned into a
     * scroll of the list.
     */
    public int handlePointerRelease(int x, int y)
    {
        UiComponent item = pressedItem;
        boolean scrolled = dragScrolled;
        pressedItem = null;
        dragScrolled = false;
        pointerDown = false;
        if (scrolled)
            return 1;
        if (item == null)
            return 0;
        int result = item.handlePointerRelease(x, y - topOffset - scrollOffset);
        return pressedHit ? result | 1 : result;
    }

    /**
     * The release as ConfirmStack delivers it; a plain list treats it as handlePointerRelease.
     */
    public int onPointerReleased(int x, int y, boolean armed, SimpleItem target)
    {
        return handlePointerRelease(x, y);
    }

    /**
     * Paints the children that are in view, clipped to the list, current as focused. The result
     * is true when any child asks to be painted again.
     */
    public boolean paint(Graphics g, int dy, boolean focused)
    {
        UiComponent[] items;
        synchronized (this)
        {
            layout();
            items = new UiComponent[getChildCount()];
            for (int i = 0; i < items.length; i++)
                items[i] = getChild(i);
        }
        UiComponent item = current;
        if (!freeScroll && item != null && containsChild(item))
            showItem(item);
        else
            clampScroll();
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        int top = this.y + dy;
        boolean again = false;
        for (int i = 0; i < items.length; i++)
        {
            UiComponent child = items[i];
            if (!isInView(child))
                continue;
            // Children may leave the clip changed, so it is set again for each one.
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(x, top, width, height);
            again |= child.paint(g, top + scrollOffset, focused && child == item);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        return again;
    }

    private synchronized void layout()
    {
        int bottom = 0;
        int count = getChildCount();
        for (int i = 0; i < count; i++)
        {
            UiComponent child = getChild(i);
            if (i > 0 && child.getY() < bottom)
                child.setY(bottom);
            int childBottom = child.getY() + child.getHeight();
            if (i == 0 || childBottom > bottom)
                bottom = childBottom;
        }
        contentHeight = bottom;
    }

    private void focus(UiComponent item)
    {
        current = item;
        freeScroll = false;
        if (item == null)
            return;
        layout();
        showItem(item);
        keepTop();
    }

    private void keepTop()
    {
        UiComponent item = current;
        if (item != null)
            scrollTop = item.getY() + scrollOffset;
    }

    /**
     * Scrolls just enough to show the item; its top wins when it is taller than the list.
     */
    private void showItem(UiComponent item)
    {
        if (item.getY() + item.getHeight() + scrollOffset > height)
            scrollOffset = height - item.getY() - item.getHeight();
        if (item.getY() + scrollOffset < 0)
            scrollOffset = -item.getY();
        clampScroll();
    }

    private void clampScroll()
    {
        if (scrollOffset < height - contentHeight)
            scrollOffset = height - contentHeight;
        if (scrollOffset > 0)
            scrollOffset = 0;
    }

    private boolean isInView(UiComponent item)
    {
        int itemTop = item.getY() + scrollOffset;
        return itemTop < height && itemTop + item.getHeight() > 0;
    }

    /**
     * dir -1 is up, 1 is down.
     */
    private int moveFocus(int dir)
    {
        UiComponent next = null;
        synchronized (this)
        {
            layout();
            int count = getChildCount();
            int i = current == null ? -1 : indexOfChild(current);
            if (i < 0 && dir < 0)
                i = count;
            for (i += dir; i >= 0 && i < count; i += dir)
                if (getChild(i).isSelectable())
                {
                    next = getChild(i);
                    break;
                }
        }
        if (next != null && isInView(next))
        {
            focus(next);
            return 3;
        }
        int old = scrollOffset;
        scrollOffset -= dir * (fontHeight + 3);
        clampScroll();
        if (scrollOffset != old)
        {
            freeScroll = true;
            keepTop();
            return 3;
        }
        if (next != null)
        {
            focus(next);
            return 3;
        }
        return 0;
    }

    /**
     * Scrolls by the list height; if current leaves the view, the first selectable child in view
     * takes the focus.
     */
    private int scrollPage(int dir)
    {
        layout();
        int old = scrollOffset;
        scrollOffset -= dir * height;
        clampScroll();
        if (scrollOffset == old)
            return 0;
        freeScroll = true;
        if (current == null || !isInView(current))
        {
            synchronized (this)
            {
                for (int i = 0; i < getChildCount(); i++)
                {
                    UiComponent child = getChild(i);
                    if (child.isSelectable() && isInView(child))
                    {
                        current = child;
                        break;
                    }
                }
            }
        }
        keepTop();
        return 3;
    }
}
