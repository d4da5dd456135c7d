/*
 * Shows a scrollable, two-level list: each entry in entries is a collapsible ExpandableRow group
 * that holds item rows, and a cursor made of selectedIndex (the group) plus that group's own
 * selectedIndex (an item, or -1 for the group header). Key and pointer handlers move this cursor,
 * expand or collapse groups, and in mode 0 or multiSelect toggle check marks. Check marks are kept
 * in step across selectedKeys, selectedItems and each group's depth and showIcon. paint lays the
 * groups out top to bottom, pulls scrollOffset back to the cursor unless the user has dragged, and
 * draws the highlight and scroll bar. Groups must exist, through the constructor or
 * addSortedEntry, before addToGroups can place items in them.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ExpandableList extends UiComponent {
    /**
     * Group rows in display order; in mode 0 or multiSelect the first two or three are the fixed
     * rows built by the constructor.
     */
    public Vector entries = new Vector(5);
    /**
     * URIs of checked contacts, added and removed together with selectedItems so both keep the
     * same order; its size is the running count that toggleSelection compares with maxSelection.
     */
    public Vector selectedKeys = new Vector(60);
    private Vector selectedItems = new Vector(60);
    /**
     * Its position comes from the geometry at construction; paint refreshes only its height,
     * value, maximum and offset each frame.
     */
    private ProgressBar scrollBar = new ProgressBar(this.getOwner(), this.x + this.width - 5, this.y, 3, this.height, 0, this.height);
    /**
     * Set by a drag and cleared by every key press; while it is set, paint skips clampScroll so a
     * dragged view is not pulled back to the cursor.
     */
    private boolean userScrolled;
    /**
     * In mode 1 items are cast to UrlMenuItem, and moveUp/moveDown send no focus events; mode 0
     * (or multiSelect) turns on check-mark toggling.
     */
    public int mode;
    public boolean multiSelect;
    /**
     * Kept at or below zero and added to each row's laid-out Y, so a value of -40 shows the
     * content 40 pixels higher.
     */
    int scrollOffset;
    public int selectedIndex;
    /**
     * Upper bound on the size of selectedKeys; toggleSelection refuses any toggle that would go
     * above it.
     */
    public int maxSelection = 10000;
    /**
     * Y of the last press or drag, the base for the next drag delta.
     */
    private int lastPointerY;

    public ExpandableList(CompositeComponent owner, int x, int y, int width, int height, int mode, boolean multiSelect) {
        super(owner, x, 0, width, height);
        this.mode = mode;
        this.multiSelect = multiSelect;
        // Fixed rows appear only in mode 0 or multiSelect: in multiSelect a first row collecting
        // checked contacts (selectItem and toggleSelection treat index 0 as this row), then a row
        // keyed minIntText and one with an empty caption, which addSortedEntry and toggleSelection
        // rely on by position.
        if (this.mode == 0 || this.multiSelect) {
            ExpandableRow group;
            // Row height of font height plus 8, the same step addSortedEntry and the key-7 paging
            // use.
            int h = fontHeight + 8;
            if (this.multiSelect) {
                group = new ExpandableRow(this, owner, this.x, this.y, this.width, h);
                group.caption = EmoticonTable.intMaxMinus2Text;
                group.text = "已选好友";
                this.entries.addElement(group);
            }
            group = new ExpandableRow(this, owner, this.x, this.y, this.width, h);
            group.caption = EmoticonTable.minIntText;
            group.text = "最近联系人";
            ExpandableRow other = new ExpandableRow(this, owner, this.x, this.y, this.width, h);
            other.caption = "";
            other.text = "\u672a\u5206\u7ec4";
            this.entries.addElement(group);
            this.entries.addElement(other);
        }
    }

    public final boolean isSelectable() {
        return true;
    }

    public final int getMinHeight() {
        return 0;
    }

    /**
     * Adds a group row keyed by a numeric caption, keeping numeric groups in ascending order after
     * the fixed rows. Keys equal to minIntText, the empty string, intMaxMinus1Text or intMaxText
     * are ignored; any other key must parse with Integer.parseInt or a NumberFormatException
     * escapes.
     */
    public final void addSortedEntry(String key, String value) {
        if (EmoticonTable.minIntText.equals(key) || "".equals(key)) {
            return;
        }
        if (EmoticonTable.intMaxMinus1Text.equals(key) || EmoticonTable.intMaxText.equals(key)) {
            return;
        }
        ExpandableRow group = new ExpandableRow(this, this.getOwner(), this.x, this.y, this.width, fontHeight + 8);
        group.caption = key;
        group.text = value;
        int insertAt = 0;
        // Skip the fixed rows so new groups always go after them.
        if (this.mode == 0 || this.multiSelect) {
            insertAt = 2;
        }
        int index = Integer.parseInt(key);
        boolean empty = false;
        // With multiSelect the list starts as [intMaxMinus2Text, minIntText, ""], so index 2 holds
        // the empty-caption row and insertAt becomes 3; in plain mode 0 the list is [minIntText,
        // ""], size is 2 and insertAt stays 2, also just past the fixed rows.
        if (this.entries.size() >= 3 && "".equals(((ExpandableRow)this.entries.elementAt(2)).caption)) {
            empty = true;
        }
        if (empty) {
            ++insertAt;
        }
        // Numeric group keys are kept in ascending order; the special groups are skipped
        int size = this.entries.size();
        // Every row from insertAt on must carry a numeric caption or one of the two skipped ones.
        // Example with existing captions "3","7" from index 3 and key "5": at "3", 5<3 fails so
        // insertAt=4; at "7", 5<7 so insertAt=4 and the loop stops. An equal key is not less, so a
        // duplicate lands after the existing one.
        for (int i = insertAt; i < size; ++i) {
            ExpandableRow e = (ExpandableRow)this.entries.elementAt(i);
            if (EmoticonTable.intMaxMinus1Text.equals(e.caption) || EmoticonTable.intMaxText.equals(e.caption)) continue;
            if (index < Integer.parseInt(e.caption)) {
                insertAt = i;
                break;
            }
            insertAt = i + 1;
        }
        this.entries.insertElementAt(group, insertAt);
    }

    /**
     * Returns the focused item, or null when the list is empty or the cursor is on a group header;
     * selectedIndex must be within entries.
     */
    public final MenuItem getSelectedItem() {
        if (this.entries.size() > 0) {
            ExpandableRow g = (ExpandableRow)this.entries.elementAt(this.selectedIndex);
            if (g.selectedIndex >= 0) {
                return (MenuItem)g.items.elementAt(g.selectedIndex);
            }
        }
        return null;
    }

    /**
     * Scans from the end, so with duplicate captions the last matching row wins; returns null when
     * none matches. Every caption must be non-null.
     */
    private ExpandableRow findEntry(String key) {
        int i = this.entries.size() - 1;
        ExpandableRow found = null;
        while (i >= 0) {
            ExpandableRow group = (ExpandableRow)this.entries.elementAt(i);
            if (group.caption.equals(key)) {
                found = group;
                break;
            }
            --i;
        }
        return found;
    }

    /**
     * Only acts in multiSelect: puts the contact into row 0, marks it checked and appends it to
     * both selection vectors. A contact whose source id is already in row 0 is left alone, so
     * repeated calls do not duplicate it; maxSelection is not consulted here.
     */
    public final void selectItem(ContactItem item) {
        if (this.entries.size() <= 0) {
            return;
        }
        if (this.multiSelect) {
            ExpandableRow group = (ExpandableRow)this.entries.elementAt(0);
            Enumeration e = group.items.elements();
            while (e.hasMoreElements()) {
                ContactItem ci = (ContactItem)e.nextElement();
                if (!ci.source.getId().equals(item.source.getId())) continue;
                return;
            }
            group.showIcon = true;
            item.selected = true;
            this.selectedKeys.addElement(item.source.getUri());
            this.selectedItems.addElement(item.source);
            group.items.addElement(item);
        }
    }

    /**
     * Each name from getOptions is matched against group captions, and the item is appended to the
     * first matching row. Names with no row are ignored, so groups must be added first. One item
     * may end up in several groups, which is why toggleSelection updates every group of a contact.
     */
    public final void addToGroups(MenuItem item) {
        String[] groups = item.getOptions();
        if (groups == null) {
            return;
        }
        for (int i = 0; i < groups.length; ++i) {
            int size = this.entries.size();
            for (int j = 0; j < size; ++j) {
                ExpandableRow group = (ExpandableRow)this.entries.elementAt(j);
                if (!group.caption.equals(groups[i])) continue;
                group.items.addElement(item);
                break;
            }
        }
    }

    /**
     * Returns the checked contacts in the order they were checked; null for an empty list or when
     * not multiSelect, and a zero-length array when nothing is checked.
     */
    public final Contact2[] getSelectedEntries() {
        if (this.entries.size() <= 0) {
            return null;
        }
        if (this.multiSelect) {
            Contact2[] contacts = new Contact2[this.selectedItems.size()];
            Enumeration e = this.selectedItems.elements();
            int i = 0;
            while (e.hasMoreElements()) {
                contacts[i++] = (Contact2)e.nextElement();
            }
            return contacts;
        }
        return null;
    }

    /**
     * Returns a new array holding the items of the first row with this caption, or null if no row
     * matches; the items themselves are the same objects held by the row.
     */
    public final MenuItem[] getGroupItems(String key) {
        int size = this.entries.size();
        for (int j = 0; j < size; ++j) {
            ExpandableRow group = (ExpandableRow)this.entries.elementAt(j);
            if (!group.caption.equals(key)) continue;
            MenuItem[] items = new MenuItem[group.items.size()];
            group.items.copyInto(items);
            return items;
        }
        return null;
    }

    /**
     * Moves the cursor one visible row up. From an item other than the first it goes to the
     * previous item; from the first item it goes to the group header; from a header it goes to the
     * previous group, landing on its last item when that group is expanded and non-empty, else on
     * its header. At the first header it does nothing. In mode 1 the newly focused item's
     * scrollOffset is reset.
     */
    private void moveUp() {
        if (this.selectedIndex >= 0) {
            if (this.selectedIndex >= this.entries.size()) {
                return;
            }
            ExpandableRow g = (ExpandableRow)this.entries.elementAt(this.selectedIndex);
            if (g.selectedIndex == -1) {
                if (this.selectedIndex == 0) {
                    return;
                }
                // g now refers to the group above, so the event sent below reflects where the
                // cursor landed.
                g = (ExpandableRow)this.entries.elementAt(this.selectedIndex - 1);
                int size = g.items.size();
                if (size > 0 && g.expanded) {
                    g.selectedIndex = size - 1;
                    if (this.mode == 1) {
                        ((UrlMenuItem)g.items.elementAt(g.selectedIndex)).scrollOffset = 0;
                    }
                }
                --this.selectedIndex;
            } else if (g.expanded) {
                if (g.selectedIndex == 0) {
                    g.selectedIndex = -1;
                } else {
                    --g.selectedIndex;
                    if (this.mode == 1) {
                        ((UrlMenuItem)g.items.elementAt(g.selectedIndex)).scrollOffset = 0;
                    }
                }
            }
            // Event 140 is sent when a header ends up focused and 141 when an item does. It is
            // also sent when g is collapsed with an item index set, even though nothing moved.
            if (this.mode != 1) {
                if (g.selectedIndex == -1) {
                    this.sendEvent(140, this);
                } else {
                    this.sendEvent(141, this);
                }
            }
        }
    }

    /**
     * Moves the cursor one visible row down: from a header into the first item if the group is
     * expanded and non-empty, otherwise to the next header; from an item to the next item, or past
     * the last item to the next group's header. selectedIndex is clamped to the last group.
     */
    private void moveDown() {
        int size = this.entries.size();
        if (this.selectedIndex >= 0) {
            if (this.selectedIndex >= size) {
                return;
            }
            ExpandableRow g = (ExpandableRow)this.entries.elementAt(this.selectedIndex);
            int itemCount = g.items.size();
            if (g.selectedIndex == -1) {
                if (itemCount > 0 && g.expanded) {
                    g.selectedIndex = 0;
                    if (this.mode == 1) {
                        ((UrlMenuItem)g.items.elementAt(g.selectedIndex)).scrollOffset = 0;
                    }
                } else if (++this.selectedIndex > size - 1) {
                    this.selectedIndex = size - 1;
                }
            } else if (++g.selectedIndex >= itemCount) {
                if (this.selectedIndex < size - 1) {
                    g.selectedIndex = -1;
                }
                if (++this.selectedIndex > size - 1) {
                    this.selectedIndex = size - 1;
                    if (g.selectedIndex > itemCount - 1) {
                        g.selectedIndex = itemCount - 1;
                    }
                }
            } else if (this.mode == 1) {
                ((UrlMenuItem)g.items.elementAt(g.selectedIndex)).scrollOffset = 0;
            }
            // Unlike moveUp, g is still the group the move started in, so leaving a group reports
            // 140 because its index was reset to -1.
            if (this.mode != 1) {
                if (g.selectedIndex == -1) {
                    this.sendEvent(140, this);
                } else {
                    this.sendEvent(141, this);
                }
            }
        }
    }

    /**
     * Flips the focused group's expansion and always moves the cursor to its header, so no hidden
     * item can stay focused.
     */
    private void toggleGroup() {
        if (this.selectedIndex >= 0) {
            if (this.selectedIndex >= this.entries.size()) {
                return;
            }
            ExpandableRow g = (ExpandableRow)this.entries.elementAt(this.selectedIndex);
            g.expanded = !g.expanded;
            g.selectedIndex = -1;
            this.sendEvent(140, this);
        }
    }

    /**
     * Toggles the check mark of the focused header (the whole group) or item. The new total is
     * checked against maxSelection before anything changes; if it is too high, event 115 is sent
     * and no state is touched.
     */
    private void toggleSelection() {
        if (this.selectedIndex >= 0) {
            int i;
            if (this.selectedIndex >= this.entries.size()) {
                return;
            }
            ExpandableRow group = (ExpandableRow)this.entries.elementAt(this.selectedIndex);
            int size = group.items.size();
            int newSelected = this.selectedKeys.size();
            // For a header, a fully checked group (showIcon) unchecks all its items; otherwise
            // only the unchecked ones (size - depth) are added. Example: 5 items, depth 2, 9
            // already checked, max 10: 9+3=12 exceeds 10, so the toggle is refused.
            if (group.selectedIndex == -1) {
                if (group.showIcon) {
                    newSelected -= size;
                } else {
                    newSelected += size - group.depth;
                }
            } else {
                ContactItem ci = (ContactItem)group.items.elementAt(group.selectedIndex);
                if (ci.selected) {
                    --newSelected;
                } else {
                    ++newSelected;
                }
            }
            if (newSelected > this.maxSelection) {
                this.sendEvent(115, this);
                return;
            }
            // Header toggle: every item takes the group's new state and depth becomes size or 0.
            // The contains check keeps a contact listed once even when it sits in several groups.
            if (group.selectedIndex == -1) {
                group.showIcon = !group.showIcon;
                group.depth = group.showIcon ? size : 0;
                for (i = 0; i < size; ++i) {
                    ContactItem item = (ContactItem)group.items.elementAt(i);
                    item.selected = group.showIcon;
                    if (item.selected) {
                        if (!this.selectedKeys.contains(item.source.getUri())) {
                            this.selectedKeys.addElement(item.source.getUri());
                            this.selectedItems.addElement(item.source);
                        }
                    } else if (!item.selected && this.selectedKeys.contains(item.source.getUri())) {
                        this.selectedKeys.removeElement(item.source.getUri());
                        this.selectedItems.removeElement(item.source);
                    }
                    // For row 0 in multiSelect the other groups are not recounted. Otherwise each
                    // other group holding this contact has its depth recounted from scratch, and
                    // its showIcon is set only when every item in it is checked.
                    if (this.multiSelect && this.selectedIndex == 0) continue;
                    String[] groups = item.source.getGroupNames();
                    for (int j = 0; j < groups.length; ++j) {
                        ExpandableRow grp = this.findEntry(groups[j]);
                        if (grp == null || grp.caption.equals(group.caption)) continue;
                        int gsize = grp.items.size();
                        grp.depth = 0;
                        for (int k = 0; k < gsize; ++k) {
                            ContactItem other = (ContactItem)grp.items.elementAt(k);
                            if (!other.selected) continue;
                            ++grp.depth;
                        }
                        grp.showIcon = grp.depth == gsize;
                    }
                }
            } else {
                ContactItem item = (ContactItem)group.items.elementAt(group.selectedIndex);
                String[] groups = item.source.getGroupNames();
                item.selected = !item.selected;
                // Item in row 0 in multiSelect: the depth of row 0 is adjusted by one and the
                // contact is added or removed directly, without a contains check.
                if (this.multiSelect && this.selectedIndex == 0) {
                    ExpandableRow grp = (ExpandableRow)this.entries.elementAt(0);
                    if (grp != null) {
                        if (item.selected) {
                            ++grp.depth;
                            this.selectedKeys.addElement(item.source.getUri());
                            this.selectedItems.addElement(item.source);
                        } else {
                            --grp.depth;
                            this.selectedKeys.removeElement(item.source.getUri());
                            this.selectedItems.removeElement(item.source);
                        }
                        grp.showIcon = grp.depth == grp.items.size();
                    }
                } else {
                    if (item.selected) {
                        if (!this.selectedKeys.contains(item.source.getUri())) {
                            this.selectedKeys.addElement(item.source.getUri());
                            this.selectedItems.addElement(item.source);
                        }
                    } else if (this.selectedKeys.contains(item.source.getUri())) {
                        this.selectedKeys.removeElement(item.source.getUri());
                        this.selectedItems.removeElement(item.source);
                    }
                    // findEntry does not exclude the current group, so its own depth is adjusted
                    // here along with every other group named by the contact; showIcon then marks
                    // a group whose items are all checked.
                    for (i = 0; i < groups.length; ++i) {
                        ExpandableRow grp = this.findEntry(groups[i]);
                        if (grp == null) continue;
                        if (item.selected) {
                            ++grp.depth;
                        } else {
                            --grp.depth;
                        }
                        grp.showIcon = grp.depth == grp.items.size();
                    }
                }
            }
        }
    }

    /**
     * Returns a bit set (3 when handled, 0 for unknown keys or a key ignored in this mode).
     * Clearing userScrolled lets the next paint snap the view back to the cursor.
     */
    public final int handleKey(int keyCode) {
        int re = 0;
        this.userScrolled = false;
        switch (keyCode) {
            case 9: {
                // If the cursor was off-screen, this press only scrolls back to it; the same rule
                // applies to key 7.
                if (this.clampScroll()) {
                    re |= 3;
                    ActionCodes.reportEntry(94);
                    break;
                }
                ExpandableRow g = (ExpandableRow)this.entries.elementAt(this.selectedIndex);
                int h = g.getMinHeight();
                // idx is the cursor's row position within the view and num is the number of rows
                // per screen. Example: row height 20, view height 100, header at Y 20,
                // scrollOffset 0: selY = 20-4+1 = 17, so idx=0 and num=5, giving 10 down steps and
                // then 5 up steps.
                int selY = this.scrollOffset + g.getY() + (g.selectedIndex + 1) * h - 4 + 1;
                int idx = selY / h;
                int num = this.height / h;
                int skip = (num << 1) - idx;
                for (int i = 0; i < skip; ++i) {
                    this.moveDown();
                }
                // Scrolls the view to the far position before stepping back up, so the view
                // advances a page while the cursor stays inside it.
                this.clampScroll();
                g = (ExpandableRow)this.entries.elementAt(this.selectedIndex);
                int size = g.items.size();
                int last = size - 1;
                // If the down steps reached the very end (the last group is empty or collapsed, or
                // its last item is focused), the up steps are skipped and the cursor stays at the
                // end.
                if (this.selectedIndex == this.entries.size() - 1) {
                    if (size == 0) {
                        return 3;
                    }
                    if (!g.expanded) {
                        return 3;
                    }
                    if (last == g.selectedIndex) {
                        return 3;
                    }
                }
                for (int i = 0; i < num; ++i) {
                    this.moveUp();
                }
                ActionCodes.reportEntry(94);
                re |= 3;
                break;
            }
            case 7: {
                if (this.clampScroll()) {
                    re |= 3;
                    ActionCodes.reportEntry(93);
                    break;
                }
                // Moves up as many single rows as fit in the view height.
                int idx = this.height / (fontHeight + 8);
                for (int i = 0; i < idx; ++i) {
                    this.moveUp();
                }
                ActionCodes.reportEntry(93);
                re |= 3;
                break;
            }
            case 17: {
                this.moveDown();
                re |= 3;
                break;
            }
            case 16: {
                this.moveUp();
                re |= 3;
                break;
            }
            case 18: {
                this.toggleGroup();
                re |= 3;
                break;
            }
            case 14: 
            case 15: {
                // Keys 14 and 15 toggle expansion only in mode 0 or multiSelect; otherwise they
                // fall through and return 0.
                if (this.mode != 0 && !this.multiSelect) break;
                this.toggleGroup();
                re |= 3;
                break;
            }
            case 11: {
                // Event 113 is sent whether or not toggleSelection refused the change.
                if (this.mode == 0 || this.multiSelect) {
                    this.toggleSelection();
                    this.sendEvent(113, this);
                    re |= 3;
                    break;
                }
                // In the other modes, a header toggles expansion and an item is activated.
                ExpandableRow g = (ExpandableRow)this.entries.elementAt(this.selectedIndex);
                if (g.selectedIndex == -1) {
                    this.toggleGroup();
                } else {
                    UrlMenuItem item = (UrlMenuItem)g.items.elementAt(g.selectedIndex);
                    item.activate();
                }
                re |= 3;
            }
        }
        return re;
    }

    /**
     * Records the start Y for handlePointerDrag; returns 1 when the press is inside the list
     * bounds.
     */
    public final int handlePointerPress(int x, int y) {
        this.lastPointerY = y;
        if (CommonUtils.isInRect(x, y, this.x, this.y, this.width, this.height)) {
            return 1;
        }
        return 0;
    }

    /**
     * Walks the rows top to bottom, accumulating selY from scrollOffset, and applies the first row
     * that contains the tap. The first tap on a header only focuses it. A repeated tap in check
     * modes toggles the check when it is within 20 pixels of the row's left edge, and otherwise
     * flips expansion. Returns 3 when a row was hit, else 0.
     */
    public final int handlePointerRelease(int x, int y) {
        int selY = this.scrollOffset;
        int size = this.entries.size();
        for (int i = 0; i < size; ++i) {
            ExpandableRow g = (ExpandableRow)this.entries.elementAt(i);
            if (CommonUtils.isInRect(x, y, this.x, selY, this.width, g.getMinHeight())) {
                if (this.selectedIndex != i || g.selectedIndex != -1) {
                    this.selectedIndex = i;
                    g.selectedIndex = -1;
                    if (this.mode == 0 || this.multiSelect) {
                        this.sendEvent(140, this);
                        if (CommonUtils.isInRect(x, y, g.getX(), selY, 20, g.getMinHeight())) {
                            this.toggleSelection();
                        }
                    } else {
                        this.sendEvent(134, null);
                    }
                    return 3;
                }
                if (this.mode == 0 || this.multiSelect) {
                    this.sendEvent(140, this);
                    if (CommonUtils.isInRect(x, y, g.getX(), selY, 20, g.getMinHeight())) {
                        this.toggleSelection();
                    } else {
                        g.expanded = !g.expanded;
                        // Row Y values are those from the last paint. When the collapsed group is
                        // not the last row, the height of its now hidden items is subtracted from
                        // the last row's bottom.
                        if (!g.expanded) {
                            ExpandableRow lastRow = (ExpandableRow)this.entries.elementAt(this.entries.size() - 1);
                            int ly = lastRow.getY() + lastRow.getHeight();
                            if (this.selectedIndex != this.entries.size() - 1) {
                                ly -= g.items.size() * g.getMinHeight();
                            }
                            // Keeps the last row's bottom from rising above the view bottom, then
                            // caps the offset at 0. Example: height 200, ly 150, offset -30: 120 <
                            // 200, so the offset becomes 50 and is then capped to 0.
                            if (ly + this.scrollOffset < this.height) {
                                this.scrollOffset += this.height - ly - this.scrollOffset;
                            }
                            if (this.scrollOffset > 0) {
                                this.scrollOffset = 0;
                            }
                        }
                    }
                    this.sendEvent(113, this);
                } else {
                    this.toggleGroup();
                    if (!g.expanded) {
                        ExpandableRow lastRow = (ExpandableRow)this.entries.elementAt(this.entries.size() - 1);
                        int ly = lastRow.getY() + lastRow.getHeight();
                        if (this.selectedIndex != this.entries.size() - 1) {
                            ly -= g.items.size() * g.getMinHeight();
                        }
                        if (ly + this.scrollOffset < this.height) {
                            this.scrollOffset += this.height - ly - this.scrollOffset;
                        }
                        if (this.scrollOffset > 0) {
                            this.scrollOffset = 0;
                        }
                    }
                }
                return 3;
            }
            // Item rows follow their header only when the group is expanded; a collapsed or empty
            // group takes just one row height.
            if (g.expanded && g.items.size() > 0) {
                selY += g.getMinHeight();
                int si = g.items.size();
                for (int j = 0; j < si; ++j) {
                    if (CommonUtils.isInRect(x, y, this.x, selY, this.width, g.getMinHeight())) {
                        if (this.mode == 0 || this.multiSelect) {
                            this.sendEvent(141, this);
                            if (this.selectedIndex != i || g.selectedIndex != j) {
                                this.selectedIndex = i;
                                g.selectedIndex = j;
                            }
                            // In check modes the check box is a 15-pixel-wide strip starting 23
                            // pixels into the row; taps elsewhere only move focus.
                            if (CommonUtils.isInRect(x, y, g.getX() + 24 - 1, selY, 15, g.getMinHeight())) {
                                this.toggleSelection();
                            }
                        } else {
                            UrlMenuItem item = (UrlMenuItem)g.items.elementAt(j);
                            int state = item.priority;
                            // A second tap on the focused item activates it and sends 133 when its
                            // priority is 0, or sends 132 when it is 1; a first tap focuses it,
                            // resets its scrollOffset and sends 133.
                            if (this.selectedIndex == i && g.selectedIndex == j) {
                                if (state == 0) {
                                    item.activate();
                                    this.sendEvent(133, item);
                                } else if (state == 1) {
                                    this.sendEvent(132, item);
                                }
                            } else {
                                this.selectedIndex = i;
                                g.selectedIndex = j;
                                item.scrollOffset = 0;
                                this.sendEvent(133, item);
                            }
                        }
                        return 3;
                    }
                    selY += g.getMinHeight();
                }
                continue;
            }
            selY += g.getMinHeight();
        }
        return 0;
    }

    /**
     * Empties the first row with this caption. If its cursor was on an item, the cursor moves to
     * that row's header and that row becomes the focused group; the selection vectors are not
     * touched.
     */
    public final void clearGroup(String groupName) {
        int j;
        int size = this.entries.size();
        for (j = 0; j < size; ++j) {
            ExpandableRow group = (ExpandableRow)this.entries.elementAt(j);
            if (!group.caption.equals(groupName)) continue;
            group.items.removeAllElements();
            if (group.selectedIndex == -1) break;
            group.selectedIndex = -1;
            this.selectedIndex = j;
            break;
        }
    }

    /**
     * Marks the view as dragged so paint stops snapping it to the cursor. Returns 1 without
     * scrolling when already at the top and all rows end above the bottom edge; otherwise it
     * applies the pointer delta and returns 3.
     */
    public final int handlePointerDrag(int x, int y) {
        ExpandableRow g = (ExpandableRow)this.entries.elementAt(this.entries.size() - 1);
        this.userScrolled = true;
        if (this.scrollOffset == 0 && g.getY() + g.getHeight() < this.y + this.height) {
            return 1;
        }
        this.scrollOffset += y - this.lastPointerY;
        this.lastPointerY = y;
        int ly = g.getY() + g.getHeight();
        // Clamps so the last row's bottom stays at or below the bottom edge. Example: bottom edge
        // 300, content bottom 400, offset -90, drag up 30 gives -120; 400-120 = 280 < 300, so the
        // offset becomes -100.
        if (ly + this.scrollOffset < this.y + this.height) {
            this.scrollOffset = this.y + this.height - ly;
        }
        if (this.scrollOffset > 0) {
            this.scrollOffset = 0;
        }
        return 3;
    }

    /**
     * Adjusts scrollOffset so the focused header or item row is fully visible, and returns true
     * only if the offset changed. The rules apply in order: show the row's top, show its bottom,
     * keep the offset at or below 0, leave no empty space below content taller than the view, and
     * use offset 0 when everything fits.
     */
    private boolean clampScroll() {
        int size = this.entries.size();
        boolean re = false;
        if (size > 0 && this.selectedIndex < size) {
            ExpandableRow g = (ExpandableRow)this.entries.elementAt(this.selectedIndex);
            int gey = g.getY();
            int gy = gey + g.getMinHeight();
            // Item rows sit below the header, each one min-height tall; tly/tle are the top and
            // bottom of the focused row in content coordinates.
            int his = g.getMinHeight() * g.selectedIndex;
            int hie = gy + his + g.getMinHeight();
            int h = 0;
            for (int i = 0; i < size; ++i) {
                ExpandableRow grp = (ExpandableRow)this.entries.elementAt(i);
                h += grp.getHeight();
            }
            int tly = g.selectedIndex == -1 ? gey : gy + his;
            int tle = g.selectedIndex == -1 ? gy : hie;
            if (tly + this.scrollOffset < 0) {
                this.scrollOffset = -tly;
                re = true;
            }
            // Example: view height 100, focused item spanning 140 to 160, offset 0: 160 > 100, so
            // the offset becomes -60.
            if (tle > this.height - this.scrollOffset) {
                this.scrollOffset = this.height - tle;
                re = true;
            }
            if (this.scrollOffset > 0) {
                this.scrollOffset = 0;
                re = true;
            }
            if (h >= this.height && h + this.scrollOffset < this.height) {
                this.scrollOffset = this.height - h;
                re = true;
            }
            if (h < this.height && this.scrollOffset != 0) {
                this.scrollOffset = 0;
                re = true;
            }
            return re;
        }
        return false;
    }

    /**
     * Row Y values are recomputed on every paint, so pointer hit tests and clampScroll use the
     * layout from the latest frame.
     */
    public final boolean paint(Graphics g, int topOffset, boolean highlight) {
        boolean re = false;
        int last = 0;
        g.setClip(this.x, this.y + topOffset, this.width, this.height);
        int size = this.entries.size();
        int ey = 0;
        int i;
        for (i = 0; i < size; ++i) {
            ExpandableRow group = (ExpandableRow)this.entries.elementAt(i);
            // Y is stacked from 0 in content coordinates; after the loop ey holds the total
            // content height used as the scroll bar maximum.
            group.setY(ey);
            ey += group.getHeight();
        }
        if (!this.userScrolled) {
            this.clampScroll();
        }
        for (i = 0; i < size; ++i) {
            int v;
            ExpandableRow group = (ExpandableRow)this.entries.elementAt(i);
            if (i == this.selectedIndex) {
                // Screen Y of the focused row: the header when its index is -1, otherwise the item
                // (index+1) rows below it.
                last = group.getY() + this.scrollOffset + topOffset + (group.selectedIndex + 1) * group.getMinHeight();
                v = group.getMinHeight();
                g.setClip(this.x, this.y + topOffset, this.width, this.height);
                // The highlight is two gradient bands with their colours swapped, 3/5 and 2/5 of
                // the row height (12 and 8 pixels for a 20-pixel row), edged by 1-pixel lines at
                // top and bottom.
                CommonUtils.fillGradient(g, this.x, last, this.width, v * 3 / 5, Palette.getColor(8), Palette.getColor(9));
                CommonUtils.fillGradient(g, this.x, last + v * 3 / 5, this.width, v * 2 / 5, Palette.getColor(9), Palette.getColor(8));
                g.setColor(Palette.getColor(32));
                g.fillRect(this.x, last, this.width, 1);
                g.fillRect(this.x, last + v - 1, this.width, 1);
            }
            // Only the focused group is told to draw highlighted; the return value is the OR of
            // all rows' results.
            re |= group.paint(g, topOffset, highlight && i == this.selectedIndex);
        }
        this.scrollBar.setHeight(this.height);
        this.scrollBar.setValue(this.height);
        this.scrollBar.setMaxValue(ey);
        // The scroll bar shows the visible height against the total content height, with the
        // position taken as the positive distance scrolled.
        this.scrollBar.offset = -this.scrollOffset;
        this.scrollBar.paint(g, topOffset, highlight);
        return re;
    }

    /**
     * Unlike findEntry, updates the text of every row whose caption equals key; key must be
     * non-null.
     */
    public final void setEntryValue(String key, String text) {
        Enumeration e = this.entries.elements();
        while (e.hasMoreElements()) {
            ExpandableRow group = (ExpandableRow)e.nextElement();
            if (!key.equals(group.caption)) continue;
            group.text = text;
        }
    }

    /**
     * Static accessors for callers: each getTopEdgeN returns y and each getBottomEdgeN returns
     * height, so the numbered variants are interchangeable.
     */
    static int getTopEdge1(ExpandableList list) {
        return list.y;
    }

    static int getBottomEdge1(ExpandableList list) {
        return list.height;
    }

    static int getTopEdge2(ExpandableList list) {
        return list.y;
    }

    static int getTopEdge3(ExpandableList list) {
        return list.y;
    }

    static int getBottomEdge2(ExpandableList list) {
        return list.height;
    }

    static int getTopEdge4(ExpandableList list) {
        return list.y;
    }

    static int getBottomEdge3(ExpandableList list) {
        return list.height;
    }

    static int getTopEdge5(ExpandableList list) {
        return list.y;
    }

    static int getBottomEdge4(ExpandableList list) {
        return list.height;
    }

    static int getTopEdge6(ExpandableList list) {
        return list.y;
    }

    static int getBottomEdge5(ExpandableList list) {
        return list.height;
    }

    static int getTopEdge7(ExpandableList list) {
        return list.y;
    }

    static int getBottomEdge6(ExpandableList list) {
        return list.height;
    }

    static int getTopEdge8(ExpandableList list) {
        return list.y;
    }

    static int getTopEdge9(ExpandableList list) {
        return list.y;
    }

    static int getBottomEdge7(ExpandableList list) {
        return list.height;
    }

    static int getTopEdge10(ExpandableList list) {
        return list.y;
    }

    static int getBottomEdge8(ExpandableList list) {
        return list.height;
    }

    static int getTopEdge11(ExpandableList list) {
        return list.y;
    }

    static int getBottomEdge9(ExpandableList list) {
        return list.height;
    }

    static int getTopEdge12(ExpandableList list) {
        return list.y;
    }

    /**
     * Like the other getBottomEdge variants it returns the raw height field, a size rather than
     * the bottom screen coordinate y plus height.
     */
    static int getBottomEdge10(ExpandableList list) {
        return list.height;
    }
}
