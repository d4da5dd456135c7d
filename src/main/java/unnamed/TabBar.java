/*
 * Shows a horizontal tab strip in which each tab is an IconListItem tied to a host component and
 * one tab is selected. Keys, or taps on the left and right arrow strips, cycle the selection with
 * wrap-around and send event 151; other input goes to the selected item with its y shifted below
 * the bar. paint works out which run of tabs fits, starting from the selection, stores it in
 * firstVisible and visibleCount and spreads the spare width as indent. The pointer handlers
 * hit-test against that layout from the last paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TabBar extends UiComponent {

  private Vector items = new Vector();

  public int layoutMode;

  /**
   * Read once at construction, so a later font change does not resize an existing bar; the
   * constructor keeps the bar at least this tall.
   */
  private int itemHeight = UiComponent.fontHeight + 4;

  private int firstVisible;

  private int visibleCount;

  private int itemSpacing;

  public int selected;

  public final void setSelectedIndex(final int selField) {
    if (selField > items.size()) {
      return;
    }
    selected = selField;
  }

  public TabBar(final CompositeComponent ownerField, final int x, final int y, 
      final int widthField, final int heightField) {
    super(ownerField, x, y, widthField, heightField);
    setHeight((this.itemHeight > heightField) ? this.itemHeight : 
      heightField);
  }

  public final void addItem(final CompositeComponent host, final String text, 
      final Image img, final int indent, 
      final int imgWidth, final int imgHeight) {
    // Every item gets the bar's current bounds; the text and the host come from the arguments, and
    // getSelectedTarget later returns that host.
    items.addElement(
        new IconListItem(
            this, this.getOwner(), host, 
            x, y, width, height, text, null, 
            -1, 0, 0));
  }

  public final boolean isSelectable() {
    if (items.size() > 0) {
      return true;
    }
    return false;
  }

  protected final int getMinHeight() {
    return this.itemHeight;
  }

  public final CompositeComponent getSelectedTarget() {
    // Throws if no tab has been added, since elementAt is then called on an empty vector.
    IconListItem item = (IconListItem) items.elementAt(this.selected);
    return item.host;
  }

  /**
   * In layoutMode 1, dir 10 moves the selection left; in layoutMode 0, dir 14 and 15 move it left
   * and right. Both wrap at the ends, send event 151 and return 3. Any other case is delegated to
   * the selected item.
   */
  public final int handleKey(final int dir) {
    IconListItem item = null;
    switch (dir) {
      case 10:
        if (this.layoutMode == 1) {
          if (dir == 10) {
            if (selected == 0) {
              selected = items.size() - 1;
            } else {
              selected--;
            }
          } else {
            if (selected == items.size() - 1) {
              selected = 0;
            } else {
              selected++;
            }
          }

          // Moving left past the first visible tab scrolls the window back to the selection.
          if (selected < firstVisible) {
            firstVisible = selected;
          }

          sendEvent(151, this);
          return 3;
        }
        item = (IconListItem) items.elementAt(selected);
        return item.handleKey(dir);
      case 14:
      case 15:
        if (layoutMode == 0) {
          // With four tabs, dir 14 from tab 0 wraps to 3 and dir 15 from tab 3 wraps to 0.
          if (dir == 14) {
            if (selected == 0) {
              selected = items.size() - 1;
            } else {
              selected--;
            }
          } else {
            if (selected == items.size() - 1) {
              selected = 0;
            } else {
              selected++;
            }
          }

          // A wrap to the end or a move to the right is brought into view by the next paint, which
          // lays out from the selection.
          if (selected < firstVisible) {
            firstVisible = selected;
          }

          sendEvent(151, this);
          return 3;
        }
        item  = (IconListItem) items.elementAt(selected);
        return item.handleKey(dir);
      default:
        break;
    }

    item = (IconListItem) items.elementAt(selected);
    return item.handleKey(dir);
  }

  public final int handlePointerDrag(
      final int width, final int dir) {
    IconListItem item = (IconListItem) items.elementAt(selected);
    // The second coordinate is reduced by the bar's height, so the selected item receives
    // positions relative to the content under the bar.
    return item.handlePointerDrag(width, dir - height);
  }

  public final int handlePointerPress(final int pressX, final int pressY) {

    // A press only reports 1 on the arrow strips or the tabs; the selection itself changes on
    // release.
    if (CommonUtils.isInRect(pressX, pressY, x, y, 8, height)) {
      return 1;
    }

    if (CommonUtils.isInRect(pressX, pressY, 
        width - 4 - 4, y, 8, height)) {
      return 1;
    }

    IconListItem item;
    // This local x shadows the field, so tab positions are measured from 0, not from the bar's x,
    // and start 8 px in, as paint places them.
    int x = 4 + 4;
    int start = this.firstVisible;
    // Tab spans come from the last paint's layout, each starting where the previous content width
    // ended.
    for (int i = start, len = firstVisible + visibleCount; i < len; i++) {
      item = (IconListItem) items.elementAt(i);
      final int w = item.getContentWidth(i == selected);
      if (CommonUtils.isInRect(pressX, pressY, x, y, w, height)) {
        return 1;
      }
      x += w;
    }

    item = (IconListItem) items.elementAt(selected);
    return item.handlePointerPress(pressX, pressY - height);
  }

  /**
   * handlePointerRelease.
   * @param pressX int
   * @param pressY int
   * @return int
   */
  public final int handlePointerRelease(final int pressX, final int pressY) {

    // A press on the left or right arrow strip behaves like dir 14 or 15 in handleKey.
    if (CommonUtils.isInRect(pressX, pressY, x, y, 8, height)) {
      return this.handleKey(14);
    }

    if (CommonUtils.isInRect(pressX, pressY, 
        width - 4 - 4, y, 8, height)) {
      return this.handleKey(15);
    }

    IconListItem item;
    // If the first visible tabs are 30 and 40 px wide, tab one spans x 8 to 38 and tab two 38 to
    // 78, so a release at x 50 selects tab two.
    int x = 4 + 4;
    for (int i = firstVisible, len = firstVisible + 
        visibleCount; i < len; i++) {
      item = (IconListItem) items.elementAt(i);
      final int w = item.getContentWidth(i == selected);

      if (CommonUtils.isInRect(pressX, pressY, x, y, w, height)) {
        selected = i;
        sendEvent(151, this);
        return 3;
      }
      x += w;
    }

    item = (IconListItem) items.elementAt(selected);
    return item.handlePointerRelease(pressX, pressY - height);
  }

  public final boolean paint(
      final Graphics grap, 
      final int top, 
      final boolean focused) {
    final int oldMinX = grap.getClipX();
    final int oldMinY = grap.getClipY();
    final int oldClipW = grap.getClipWidth();
    final int oldClipH = grap.getClipHeight();

    /*
     * Compute the visible items, walking left from the selection,
     * then right, then left again of the first visible item.
     */
    final int iStart = selected;
    int firstField = firstVisible;
    IconListItem item;
    int count = 1;
    int index = iStart;
    // The space starts as the width minus 8 px of arrow margin on each side, so a 100 px bar
    // leaves 84; each tab costs its text width plus 2.
    int availWidth = this.width - 4 - 4 - 8;
    final int itemLen = items.size();
    boolean movingLeft = true;
    boolean wrapped = false;

    // The walk goes left from the selection down to firstField, then right while tabs fit. If it
    // reaches the last tab with room left, it wraps and goes left from the old firstField,
    // lowering firstField to 0. It stops at index 0 or at the first tab that no longer fits. count
    // ends as the number of tabs that fit, and availWidth as the width left over.
    while (0 <= index && index < itemLen) {
      final int oldAvailWidth = availWidth;
      item = (IconListItem) items.elementAt(index);
      final boolean isFocused = index == selected;
      availWidth = availWidth - item.getTextWidth(isFocused) - 2;

      if (movingLeft) {
        if (availWidth > 0) {
          if (firstField < index) {
            index--;
          } else {
            if (wrapped) {
              break;
            }
            index = iStart + 1;
            movingLeft = false;
          }
          if (index < itemLen) {
            count++;
            continue;
          }
        } else {
          // A tab that does not fit on the left moves the first visible position to the tab after
          // it, and is not counted.
          if (firstField <= index) {
            firstField = index + 1;
          }
          availWidth = oldAvailWidth;
          count--;
        }
      } else if (availWidth > 0) {
        if (index < items.size() - 1) {
          index++;
          count++;
          continue;
        }
        if (firstField > 0) {
          movingLeft = true;
          index = firstField - 1;
          firstField = 0;
          wrapped = true;
          count++;
          continue;
        }
      } else {
        availWidth = oldAvailWidth;
        count--;
      }
      break;
    }

    /*
     * If any items fit, initialize their display layout.
     */
    if (count > 0) {
      this.firstVisible = firstField;
      this.visibleCount = count;
      // Half of the spare width is shared evenly as spacing, and the rounding remainder goes to
      // the selected tab. With 30 px spare and 4 tabs, spacing is 3 and extra is 3, so the
      // selected tab's indent is 7 and each other tab's is 4.
      this.itemSpacing = (availWidth >> 1) / count;
      final int extra = (availWidth - ((itemSpacing << 1) * count)) >> 1;

      // Positions start at 0 plus the 8 px left margin, not at the bar's x, to match the hit tests
      // in the pointer handlers.
      int x = 0;
      for (
          int 
          j = this.firstVisible, 
          len = this.firstVisible + count; 
          j < len; j++) {
        item = (IconListItem) items.elementAt(j);
        item.setX(x + 4 + 4);
        int localItemSpacing;

        if (j == selected) {
          localItemSpacing = extra + itemSpacing + 1;
        } else {
          localItemSpacing = itemSpacing + 1;
        }
        item.indent = localItemSpacing;
        x += item.getContentWidth(j == iStart);
      }
    }

    /*
     * Paint the tab bar and items.
     */
    CommonUtils.fillGradient(
        grap, this.x, top, this.width, height, 
        Palette.getColor(1), 
        Palette.getColor(2));

    boolean itemSelected = false;
    for (int i = firstVisible, len = firstVisible + visibleCount; 
        i < len; i++) {
      item = (IconListItem) items.elementAt(i);
      // The result is true if any visible tab's paint returned true.
      itemSelected |= item.paint(grap, top, focused && i == selected);
    }

    /*
     * Show less-buttons, whether or not focused,
     * so that the user can see if more items exist.
     */
    final int left = 4;

    final int right2 = this.width - 4;

    grap.setColor(0xffffff);

    final int AROW_SIZE = 4;
    // The white arrows are drawn on every paint, 4 px wide, pointing outwards from x 4 and width -
    // 4 and centred on the bar's height; the caller's clip is restored afterwards.
    grap.clipRect(
        this.x, this.y, 
        this.width, top + height);
    grap.fillTriangle(
        left, top + (height >> 1), 
        left + AROW_SIZE, 
        top + (height - AROW_SIZE * 2 >> 1), 
        left + AROW_SIZE, 
        top + (height + AROW_SIZE * 2 >> 1));
    grap.fillTriangle(
        right2, top + (height >> 1), 
        right2 - AROW_SIZE, 
        top + (height - AROW_SIZE * 2 >> 1), 
        right2 - AROW_SIZE, 
        top + (height + AROW_SIZE * 2 >> 1));

    grap.setClip(oldMinX, oldMinY, oldClipW, oldClipH);

    return itemSelected;
  }

  /**
   * getSelectedIndex.
   * @return int
   */
  public final int getSelectedIndex() {
    return this.selected;
  }

  /**
   * getContentTop.
   * @param obj TabBar
   * @return int
   */
  static int getContentTop(TabBar obj) {
    // These four helpers all read or write the same height field.
    return obj.height;
  }

  /**
   * getContentBottom.
   * @param obj TabBar
   * @return int
   */
  static int getContentBottom(TabBar obj) {
    return obj.height;
  }

  /**
   * setContentTop.
   * @param obj TabBar
   * @param obj2 int
   * @return int
   */
  static int setContentTop(TabBar obj, int obj2) {
    obj.height = obj2;
    return obj2;
  }

  /**
   * getContentHeight.
   * @param obj TabBar
   * @return int
   */
  static int getContentHeight(TabBar obj) {
    return obj.height;
  }
}
