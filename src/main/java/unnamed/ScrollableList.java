/*
 * Displays a vertical list of child components with one selected row and a scroll offset that
 * stays zero or negative. Each paint restacks the children from the list's top, records the total
 * contentHeight, clamps the offset so the selected child is visible unless a drag just happened,
 * then draws only the children overlapping the view and updates a narrow scroll bar. Keys move the
 * selection after the selected child declines them; a pointer press records the start Y, drags
 * shift the offset directly, and a release selects the tapped row or forwards the release to it.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ScrollableList extends UiComponent
{

	public ScrollableList(CompositeComponent compositecomponent, int i, int j, int k, int l)
	{
		super(compositecomponent, i, j, k, l);
		// -1 means no items; addItem and insertItem switch it to 0 on the first insertion, and
		// clear or removing the last item sets it back.
		selectedIndex = -1;
		items = new Vector(20);
		// The bar is 3 wide, sits 5 in from the right edge and spans the full list height.
		scrollBar = new ProgressBar(getOwner(), x + width - 5, y, 3, height, 0, height);
	}

	public final int handlePointerDrag(int i, int j)
	{
		UiComponent last;
		last = (UiComponent)items.lastElement();
		// Marks the offset as set by the user so the next paint skips clampScroll and does not
		// pull the view back to the selected row; handleKey clears the flag.
		layoutDirty = true;
		// At the top with the last item already ending inside the view, there is nothing to
		// scroll.
		if(scrollOffset == 0 && last.getY() + last.getHeight() < y + height)
			return 1;
		scrollOffset += j - lastTouchY;
		lastTouchY = j;
		// The offset may not lift the last item's bottom above the view's bottom nor move above
		// zero. Example: y 0, height 100 and a last item ending at 250 limit the offset to the
		// range -150 to 0.
		int k = last.getY() + last.getHeight();
		if(k + scrollOffset < y + height)
			scrollOffset = y + height - k;
		if(scrollOffset > 0)
			scrollOffset = 0;
		return 3;
	}

	public final int handleKey(int i)
	{
		if(selectedIndex == -1)
			return 0;
		layoutDirty = false;
		int j = 0;
		// The selected child sees the key first; if bit 0 of its result is set, the list leaves
		// the key alone.
		if(getSelectedItem() != null)
			j |= getSelectedItem().handleKey(i);
		if((j & 1) == 1)
			return j;
		switch(i)
		{
		// If the selected row was off screen, clampScroll only brings it back; otherwise the page
		// math assumes every row is as tall as the first. Example: row height 20 and height 100
		// give 5 rows per page; with offset 0 and selection 2, l1 is 2, so the selection advances
		// 8 to row 10, the view scrolls until row 10 is at the bottom, and the selection steps
		// back 5 to row 5.
		case 9: // page down
			if(!clampScroll())
			{
				int l = ((UiComponent)items.elementAt(0)).getHeight();
				int i1;
				int l1 = (i1 = scrollOffset + selectedIndex * l) / l;
				int i2 = height / l;
				for(int j2 = 0; j2 < (i2 << 1) - l1; j2++)
				{
					selectedIndex++;
					// Running past the last item leaves the selection on it and returns without
					// scrolling or reporting.
					if(selectedIndex > items.size() - 1)
					{
						selectedIndex--;
						return 3;
					}
				}

				clampScroll();
				for(int k2 = 0; k2 < i2; k2++)
					if(selectedIndex > 0)
						selectedIndex--;

			}
			ActionCodes.reportEntry(94);
			return 3;

		case 7: // page up
			// Moves up one page of rows, stopping at row 0; an off-screen selection is only
			// scrolled into view.
			if(!clampScroll())
			{
				int i1 = height / ((UiComponent)items.elementAt(0)).getHeight();
				for(int k1 = 0; k1 < i1; k1++)
					if(selectedIndex > 0)
						selectedIndex--;

			}
			ActionCodes.reportEntry(93);
			return 3;

		// Single-step moves return 0 at either end, leaving the selection unchanged.
		case 16:
			if(selectedIndex > 0)
			{
				selectedIndex--;
				return 3;
			} else
			{
				return 0;
			}

		case 17:
			if(selectedIndex < items.size() - 1)
			{
				selectedIndex++;
				return 3;
			} else
			{
				return 0;
			}
		}
		return 0;
	}

	public final void addItem(UiComponent item)
	{
		if(selectedIndex == -1)
			selectedIndex = 0;
		items.addElement(item);
	}

	public final void insertItem(UiComponent item, int i)
	{
		if(selectedIndex == -1)
			selectedIndex = 0;
		items.insertElementAt(item, i);
	}

	public final void clear()
	{
		items.removeAllElements();
		scrollOffset = 0;
		contentHeight = 0;
		selectedIndex = -1;
	}

	public final UiComponent getSelectedItem()
	{
		if(selectedIndex >= 0 && selectedIndex < items.size())
			return (UiComponent)items.elementAt(selectedIndex);
		else
			return null;
	}

	public final UiComponent getItem(int i)
	{
		return (UiComponent)items.elementAt(i);
	}

	private int indexOfItem(UiComponent item)
	{
		return items.indexOf(item);
	}

	public final void removeAt(int i)
	{
		if(i < 0 || i >= items.size())
			return;
		// The first item's Y before removal is the base the remaining items are restacked from.
		int j = getItem(0).getY();
		UiComponent removed = getItem(i);
		items.removeElementAt(i);
		contentHeight -= removed.getHeight();
		// Removing before the selection keeps the same item selected (selection 3, removal at 1
		// gives 2); removing the selected item moves selection to the one above, and selection 0
		// stays 0.
		if(items.size() <= 0)
		{
			contentHeight = 0;
			selectedIndex = -1;
		} else
		if(i <= selectedIndex && selectedIndex > 0)
			selectedIndex--;
		// lay the remaining items out again
		for(int l = 0; l < items.size(); l++)
		{
			UiComponent child;
			(child = getItem(l)).setY(j);
			j += child.getHeight();
		}

	}

	public final int removeItem(UiComponent item)
	{
		// indexOf gives -1 for an item not in the list; removeAt ignores it and -1 is returned.
		int i = indexOfItem(item);
		removeAt(i);
		return i;
	}

	public final void select(UiComponent item)
	{
		// The view jumps back to the top; an item not in the list leaves the selection at -1.
		scrollOffset = 0;
		selectedIndex = indexOfItem(item);
	}

	/**
	 * Returns true only if it changed scrollOffset. It first makes the selected item fully
	 * visible, then keeps the offset at or below 0, keeps the content end from rising above the
	 * view bottom, and pins short content to the top. Example: y 0, height 100, a selected row at
	 * Y 150 of height 20 and offset 0 give a bottom of 170, so the offset becomes -70.
	 */
	private boolean clampScroll()
	{
		boolean flag = false;
		UiComponent selected;
		if((selected = getSelectedItem()) == null || selectedIndex == -1 && selectedIndex > items.size())
			return false;

		if(items.size() > 0)
		{
			int i;
			int k;
			if((i = selected.getY() - y) + scrollOffset < 0)
			{
				scrollOffset = -i;
				flag = true;
			}
			if((k = i + selected.getHeight()) > height - scrollOffset)
			{
				scrollOffset = height - k;
				flag = true;
			}
			if(scrollOffset > 0)
			{
				scrollOffset = 0;
				flag = true;
			}
			// contentHeight comes from the most recent paint or removeAt, so these limits use that
			// value.
			if(contentHeight >= height && contentHeight + scrollOffset < height)
			{
				scrollOffset = height - contentHeight;
				flag = true;
			}
			// Content shorter than the view is pinned to the top.
			if(contentHeight < height && scrollOffset != 0)
			{
				scrollOffset = 0;
				flag = true;
			}
		}
		return flag;
	}

	protected final int getMinHeight()
	{
		return 0;
	}

	public final boolean isSelectable()
	{
		return true;
	}

	public final int handlePointerPress(int i, int j)
	{
		lastTouchY = j;
		// Records the touch-start Y that handlePointerDrag measures drags from.
		if(CommonUtils.isInRect(i, j, x, y, width, height))
			return 1;
		else
			return 0;
	}

	/**
	 * Hit-tests each row at its scrolled position across the list's full width. Tapping the
	 * selected row forwards the release with Y shifted back by the offset into unscrolled
	 * coordinates; tapping another row only selects it.
	 */
	public final int handlePointerRelease(int i, int j)
	{
		int l = items.size();
		for(int k = 0; k < l; k++)
		{
			UiComponent child;
			if(CommonUtils.isInRect(i, j, x, (child = (UiComponent)items.elementAt(k)).getY() + scrollOffset, width, child.getHeight()))
			{
				if(k == selectedIndex)
					getSelectedItem().handlePointerRelease(i, j - scrollOffset);
				else
					selectedIndex = k;
				return 3;
			}
		}

		return 0;
	}

	public final boolean paint(Graphics graphics, int i, boolean flag)
	{
		boolean flag1 = false;
		if(selectedIndex == -1 && selectedIndex > items.size() || items.size() == 0)
			return false;
		// stack the items one below the other
		int j = y;
		for(int k = 0; k < items.size(); k++)
		{
			((UiComponent)items.elementAt(k)).setY(j);
			j += ((UiComponent)items.elementAt(k)).getHeight();
		}

		// The total height of all rows, used by clampScroll and the scroll bar.
		contentHeight = j - y;
		if(!layoutDirty)
			clampScroll();
		// i is the vertical origin added to every drawn Y; drawing is clipped to the list's
		// rectangle.
		graphics.setClip(x, y + i, width, height);
		for(j = 0; j < items.size(); j++)
		{
			UiComponent child;
			// Rows wholly above the view are skipped, and the loop ends at the first row starting
			// below it, since rows are stacked in order.
			if((child = (UiComponent)items.elementAt(j)).getY() + child.getHeight() + scrollOffset < 0)
				continue;
			if(child.getY() + scrollOffset > y + height)
				break;
			child.setHeight(child.getHeight());
			// Only the selected row receives the caller's flag; the method returns true if any
			// drawn row returned true.
			flag1 |= child.paint(graphics, i + scrollOffset, flag && j == selectedIndex);
		}

		scrollBar.setY(y);
		scrollBar.setHeight(height);
		scrollBar.setValue(height);
		scrollBar.setMaxValue(contentHeight);
		// The bar gets the offset's magnitude, the visible height and the total content height.
		scrollBar.offset = scrollOffset >= 0 ? scrollOffset : -scrollOffset;
		scrollBar.paint(graphics, i, flag);
		return flag1;
	}

	public Vector items;
	public int selectedIndex;
	private int scrollOffset;
	private int lastTouchY;
	private int contentHeight;
	private ProgressBar scrollBar;
	private boolean layoutDirty;
}
