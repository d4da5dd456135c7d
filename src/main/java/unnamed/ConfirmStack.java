/*
 * Keeps a stack of overlay items, popup menus and confirm dialogs, as children with index 0 on
 * top, and sends input only to that top item. push decides whether a new item replaces the stack
 * or sits above it, and removeAllChildren pops items until it reaches a dialog it must keep. A
 * pointer press records which item was pressed and whether it hit one of the two button areas at
 * the bottom edge. The matching release delivers the release to that item and turns a press and
 * release on the same button into key code 12 or 13. confirmArmed and armedItem are static, so
 * every instance shares them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ConfirmStack extends CompositeComponent
{
    /**
     * Set when the top popup menu returns 1 on a press while another item lies beneath it; passed
     * to the released item and cleared on every release.
     */
    private static boolean confirmArmed;
    private static SimpleItem armedItem;
    /**
     * Receives the next release and is cleared by it, so a release without a prior press or drag
     * returns 0.
     */
    private SimpleItem pressedItem;
    boolean showButtons;
    /**
     * okHit and cancelHit are set by a press inside the left or right button; a release fires a
     * button only if its flag is set and the release lands in the same area, and both flags are
     * then cleared.
     */
    private boolean okHit;
    private boolean cancelHit;

    /**
     * The position arguments are ignored; the stack always sits at 0,0 with the given size.
     */
    public ConfirmStack(CompositeComponent parent, int x, int y, int width, int height)
    {
        super(parent, 0, 0, width, height);
    }

    protected final void push(SimpleItem item, boolean isModal)
    {
        // Pushing an item that is already on the stack leaves the order unchanged.
        if (containsChild(item))
        {
            return;
        } else
        {
            SimpleItem current = peekTop();
            if (current != null)
                if (current instanceof ConfirmDialog)
                {
                    // A popup menu over a dialog goes straight on top; any other item is cast to a
                    // dialog.
                    if (!(item instanceof PopupMenu))
                    {
                        ConfirmDialog currentDialog = (ConfirmDialog)current;
                        ConfirmDialog newDialog = (ConfirmDialog)item;
                        // A kind-1 dialog on top only lets another kind-1 dialog in
                        if (currentDialog.kind == 1)
                        {
                            // A dialog of another kind pushed onto a kind-1 dialog is dropped, not
                            // queued.
                            if (newDialog.kind == 1)
                                insertChild(item, 0);
                        } else
                        {
                            // Any other dialog on top is replaced: the stack is popped down to the
                            // first kept dialog, then the new dialog goes on top.
                            removeAllChildren();
                            insertChild(item, 0);
                        }
                        return;
                    }
                } else
                if (item instanceof ConfirmDialog || !isModal)
                    removeAllChildren();
            // When the top item is not a dialog, a new dialog or a non-modal item clears the stack
            // first, while a modal non-dialog item stacks over the current top.
            insertChild(item, 0);
            return;
        }
    }

    public final boolean isSelectable()
    {
        return false;
    }

    /**
     * Returns null when the stack is empty.
     */
    private SimpleItem peekTop()
    {
        if (getChildCount() == 0)
            return null;
        else
            return (SimpleItem)getChild(0);
    }

    protected final int getMinHeight()
    {
        return 0;
    }

    /**
     * Whenever any child is shown, the result is 3, so keys do not fall through to components
     * beneath; an empty stack returns 0.
     */
    public final int handleKey(int siblingHeight)
    {
        int navResult = 0;
        if (getChildCount() > 0)
        {
            super.handleKey(siblingHeight);
            navResult |= 3;
        }
        return navResult;
    }

    public final int handlePointerDrag(int rowY, int parentHeight)
    {
        int navResult = 0;
        if (getChildCount() > 0)
        {
            // A drag always goes to the top item and makes it the target of the next release.
            pressedItem = (SimpleItem)getFirstChild();
            navResult |= pressedItem.handlePointerDrag(rowY, parentHeight) | 1;
        }
        return navResult;
    }

    public final int handlePointerPress(int pointerX, int pointerY)
    {
        int navResult = 0;
        int childCount;
        if ((childCount = getChildCount()) > 0)
        {
            SimpleItem current_item = (SimpleItem)getFirstChild();
            navResult = current_item.handlePointerPress(pointerX, pointerY);
            pressedItem = current_item;
            if (current_item instanceof PopupMenu)
            {
                // If the item beneath is also a popup menu, the armed release goes to that item
                // instead of the top one.
                if (childCount > 1 && navResult == 1)
                {
                    confirmArmed = true;
                    armedItem = current_item;
                    if (getChild(1) instanceof PopupMenu)
                        current_item = (SimpleItem)getChild(1);
                    pressedItem = current_item;
                }
                // Each button is the left label's width plus 5 wide and fontHeight+5 tall. The
                // left button starts at x+3 and the right one ends at x+width-3; for example, with
                // width 240 and a 24-pixel label, the right button starts at x+208.
                int baseY = y + height - fontHeight - 5;
                int okWidth = currentFont.stringWidth("\u786e\u5b9a");
                int buttonH = fontHeight + 5;
                int buttonW2 = okWidth + 5;
                if (CommonUtils.isInRect(pointerX, pointerY, x + 3, baseY, buttonW2, buttonH))
                {
                    okHit = true;
                    navResult = 1;
                } else
                if (CommonUtils.isInRect(pointerX, pointerY, (x + width - 3) - okWidth - 5, baseY, buttonW2, buttonH))
                {
                    cancelHit = true;
                    navResult = 1;
                }
            }
        }
        return navResult;
    }

    public final int handlePointerRelease(int pointerX, int pointerY)
    {
        int navResult = 0;
        if (pressedItem != null)
        {
            // The armed state is passed on first, and only then reset, before the button checks.
            navResult = 1 | pressedItem.onPointerReleased(pointerX, pointerY, confirmArmed, armedItem);
            pressedItem = null;
            confirmArmed = false;
            int baseY = y + height - fontHeight - 5;
            int okWidth = currentFont.stringWidth("\u786e\u5b9a");
            int buttonH = fontHeight + 5;
            int buttonW2 = okWidth + 5;
            // super.handleKey receives 12 for the left button and 13 for the right, and 3 is ORed
            // into its result.
            if (okHit && CommonUtils.isInRect(pointerX, pointerY, x + 3, baseY, buttonW2, buttonH))
                navResult = 3 | super.handleKey(12);
            else if (cancelHit && CommonUtils.isInRect(pointerX, pointerY, (x + width - 3) - okWidth - 5, baseY, buttonW2, buttonH))
                navResult = 3 | super.handleKey(13);
            okHit = false;
            cancelHit = false;
        }
        return navResult;
    }

    public final boolean paint(Graphics g, int offsetX, boolean highlighted)
    {
        boolean repainted = false;

        // Children are painted from the bottom (last index) up to index 0, so the top item is
        // drawn last.
        for (int i = getChildCount() - 1; i >= 0; i--)
            repainted |= ((SimpleItem)getChild(i)).paint(g, 0, highlighted);

        if (showButtons)
        {
            // The bar runs from y+height-fontHeight-2 to y+height and has a one-pixel line at its
            // top. Anchors 36 and 40 are LEFT|BOTTOM and RIGHT|BOTTOM.
            int ovly = y + height - fontHeight;
            int ovlh = fontHeight + 2;
            int ovlRelY = ovly - 2;
            g.setClip(x, ovlRelY, width, ovlh);
            CommonUtils.fillGradient(g, x, ovlRelY, width, ovlh, Palette.getColor(1), Palette.getColor(2));
            g.setColor(Palette.getColor(3));
            g.fillRect(x, ovlRelY, width, 1);
            g.setColor(Palette.getColor(19));
            g.drawString("\u786e\u5b9a", x + 3, ovly + fontHeight, 36);
            g.drawString("\u53d6\u6d88", (x + width) - 3, ovly + fontHeight, 40);
        }
        return repainted;
    }

    public final void clearAll()
    {
        // Pops every child whatever its type, unlike removeAllChildren.
        for (SimpleItem del = peekTop(); del != null; del = peekTop())
            removeChildAt(0);

    }

    public final void removeAllChildren()
    {
        // Pops until it reaches a dialog of kind 1, or a dialog that had a popup menu above it,
        // and keeps that dialog and everything beneath it. For example, with the menu on top, then
        // a kind-2 dialog, then a menu: the first menu is popped and the dialog is kept.
        SimpleItem item = peekTop();
        if (item == null)
            return;
        boolean hadPopupMenu = false;
        while (item != null)
        {
            if (item instanceof PopupMenu)
            {
                hadPopupMenu = true;
            } else
            if (item instanceof ConfirmDialog)
            {
                SimpleItem top = item;
                if (hadPopupMenu)
                    return;
                if (((ConfirmDialog)top).kind == 1)
                    return;
            }
            removeChildAt(0);
            item = peekTop();
        }
    }
}
