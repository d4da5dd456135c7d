/*
 * Scrollable chat history holding up to 50 message items stacked vertically, with a thin scroll
 * bar at the right edge. addMessage builds each item at the current content bottom (contentHeight)
 * and scrolls to the end. The key, drag and pointer handlers move the selection or the scroll
 * position, and paint draws only the items that meet the view. scrollOffset is zero or negative,
 * kept between height - contentHeight and 0, and the scroll bar's offset is set to its absolute
 * value.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageListView extends UiComponent {

   /**
    * Measured once at class load with the shared font. addMessage reserves these widths when
    * fitting a title beside its time stamp.
    */
   private static final int ellipsisWidth = currentFont.stringWidth("...");
   private static final int timeStampWidth = currentFont.stringWidth(" [hh:mm:ss]:");
   /**
    * This field is static, so all instances share it, and each constructor overwrites it with that
    * list's width minus 14 pixels of margin.
    */
   private static int contentWidth;
   private ImageMessageItem[] items;
   private ProgressBar scrollBar;
   private int itemCount;
   private int selectedIndex;
   private int contentHeight;
   private int scrollOffset;
   private int lastY;


   public MessageListView(CompositeComponent owner, int x, int y, int width, int height) {
      super(owner, x, 0, width, height);
      // Content starts 3 pixels down, so the first item is placed at y 3 in content coordinates.
      this.contentHeight = 3;
      this.items = new ImageMessageItem[50];
      contentWidth = width - 10 - 4;
      // The bar sits at x + width - 5, is 3 pixels wide and is as tall as the list.
      this.scrollBar = new ProgressBar(owner, x + this.width - 5, 0, 3, height, 0, height);
   }

   public final boolean isSelectable() {
      return true;
   }

   protected final int getMinHeight() {
      return 0;
   }

   public final int handleKey(int key) {
      // The selected item sees the key first. Its result stands unless the list itself moves, in
      // which case 3 is returned.
      int result = 0;
      if(this.selectedIndex >= 0 && this.selectedIndex < this.itemCount) {
         result = this.items[this.selectedIndex].handleKey(key);
      }

      boolean moved = false;
      switch(key) {
      case 16:
         // When all content fits, key 16 just selects the previous item. Otherwise it selects the
         // previous item only if that item is visible or the view is already at the top. Failing
         // both, it scrolls 30 pixels toward the top and stops at 0.
         if(this.height > this.contentHeight) {
            if(this.selectedIndex > 0) {
               --this.selectedIndex;
               moved = true;
            } else {
               this.scrollOffset = 0;
            }
         } else if(this.isItemVisible(this.selectedIndex - 1)) {
            if(this.selectedIndex > 0) {
               --this.selectedIndex;
               moved = true;
            }
         } else if(this.scrollOffset == 0 && this.selectedIndex > 0) {
            --this.selectedIndex;
            moved = true;
         } else if(this.scrollOffset != 0) {
            this.scrollOffset += 30;
            if(this.scrollOffset > 0) {
               this.scrollOffset = 0;
            }

            moved = true;
         }

         if(moved) {
            result = 3;
         }
         break;
      case 17:
         // Key 17 mirrors key 16 downward. With a height of 100 and a contentHeight of 250 the
         // bottom limit is -150, so an offset of -140 drops to -170 and is clamped to -150.
         if(this.height > this.contentHeight) {
            if(this.selectedIndex == 0 && this.itemCount == 1) {
               this.scrollOffset = 0;
            } else if(this.selectedIndex < this.itemCount - 1) {
               ++this.selectedIndex;
               moved = true;
            } else {
               this.scrollOffset = 0;
            }
         } else if(this.isItemVisible(this.selectedIndex + 1)) {
            if(this.selectedIndex < this.itemCount - 1) {
               ++this.selectedIndex;
               moved = true;
            }
         } else if(this.scrollOffset <= this.height - this.contentHeight && this.selectedIndex < this.itemCount - 1) {
            ++this.selectedIndex;
            moved = true;
         } else if(this.scrollOffset + this.contentHeight > this.height) {
            this.scrollOffset -= 30;
            if(this.scrollOffset < this.height - this.contentHeight) {
               this.scrollOffset = this.height - this.contentHeight;
            }

            moved = true;
         }

         if(moved) {
            result = 3;
         }
      }

      this.scrollBar.offset = this.scrollOffset < 0?-this.scrollOffset:this.scrollOffset;
      return result;
   }

   public final int handlePointerDrag(int pointerX, int pointerY) {
      // Dragging only scrolls when content overflows and the pointer is within the list. The
      // offset follows the movement since the last event, so moving from 120 up to 100 shifts the
      // content up by 20.
      if(this.height <= this.contentHeight && pointerY >= this.y && pointerY <= this.y + this.height) {
         this.scrollOffset += pointerY - this.lastY;
         this.lastY = pointerY;
         if(this.scrollOffset > 0) {
            this.scrollOffset = 0;
         } else if(this.scrollOffset < this.height - this.contentHeight) {
            this.scrollOffset = this.height - this.contentHeight;
         }

         this.scrollBar.offset = this.scrollOffset < 0?-this.scrollOffset:this.scrollOffset;
         return 3;
      } else {
         return 1;
      }
   }

   public final int handlePointerPress(int pointerX, int pointerY) {
      int result = 0;
      // Hit tests use screen tops (list top plus scroll offset, then accumulated item heights).
      // The hit item receives a y converted back to content coordinates.
      int itemTop = this.y + this.scrollOffset;
      // Recorded so that the next drag measures movement from this press point.
      this.lastY = pointerY;
      if(pointerY >= this.y && pointerY <= this.y + this.height) {
         for(int i = 0; i < this.itemCount; ++i) {
            ImageMessageItem item;
            if(CommonUtils.isInRect(pointerX, pointerY, (item = this.items[i]).getX(), itemTop, item.getWidth(), item.getHeight())) {
               // The first item hit becomes selected and gets the press; no later items are
               // checked.
               if(this.selectedIndex != i) {
                  this.selectedIndex = i;
                  result = item.handlePointerPress(pointerX, pointerY - this.scrollOffset);
               } else {
                  result = this.items[this.selectedIndex].handlePointerPress(pointerX, pointerY - this.scrollOffset);
               }
               break;
            }

            itemTop += item.getHeight();
         }

         return result;
      } else {
         return 0;
      }
   }

   /**
    * Same hit test as handlePointerPress, forwarding to the item's handlePointerRelease.
    */
   public final int handlePointerRelease(int pointerX, int pointerY) {
      int result = 0;
      int itemTop = this.y + this.scrollOffset;
      this.lastY = pointerY;
      if(pointerY >= this.y && pointerY <= this.y + this.height) {
         for(int i = 0; i < this.itemCount; ++i) {
            ImageMessageItem item;
            if(CommonUtils.isInRect(pointerX, pointerY, (item = this.items[i]).getX(), itemTop, item.getWidth(), item.getHeight())) {
               if(this.selectedIndex != i) {
                  this.selectedIndex = i;
                  result = item.handlePointerRelease(pointerX, pointerY - this.scrollOffset);
               } else {
                  result = this.items[this.selectedIndex].handlePointerRelease(pointerX, pointerY - this.scrollOffset);
               }
               break;
            }

            itemTop += item.getHeight();
         }

         return result;
      } else {
         return 0;
      }
   }

   /**
    * Decides whether an item shows enough to be selected by keys, comparing its time and text
    * parts, shifted by the scroll offset, with the list's top and bottom. An item taller than the
    * view needs only its near edge inside: the title top for items below the selection, the body
    * bottom for items above it. An item that fits with 30 pixels to spare must lie fully inside.
    * Out-of-range indexes give false.
    */
   private boolean isItemVisible(int index) {
      if(index <= this.itemCount - 1 && index >= 0) {
         int titleY = this.items[index].timeItem.getY() + this.scrollOffset;
         int titleHeight = this.items[index].timeItem.getHeight();
         int bodyY = this.items[index].textItem.getY() + this.scrollOffset;
         int bodyHeight = this.items[index].textItem.getHeight();
         int top = this.y;
         int bottom = this.y + this.height;
         if(titleHeight + 30 > this.height) {
            if(index > this.selectedIndex) {
               if(titleY > top && titleY < bottom) {
                  return true;
               }
            } else if(bodyY + bodyHeight > top && bodyY + bodyHeight < bottom) {
               return true;
            }
         } else if(titleHeight + bodyHeight > this.height) {
            if(index > this.selectedIndex) {
               if(titleY > top && bodyY < bottom) {
                  return true;
               }
            } else if(bodyY + bodyHeight - titleHeight > top && bodyY + bodyHeight < bottom) {
               return true;
            }
         } else if(titleHeight + bodyHeight + 30 > this.height) {
            if(index > this.selectedIndex) {
               if(titleY > top && bodyY < bottom) {
                  return true;
               }
            } else if(bodyY > top && bodyY < bottom) {
               return true;
            }
         } else if(titleY > top && bodyY + bodyHeight < bottom) {
            return true;
         }
      }

      return false;
   }

   public final ImageMessageItem getSelectedItem() {
      // Before any message is added this returns null, because slot 0 is still empty.
      return this.items[this.selectedIndex];
   }

   public final boolean hasItems() {
      return this.itemCount > 0;
   }

   public final boolean paint(Graphics graphics, int offsetY, boolean focused) {
      // The lower bound is applied first. When content fits (a height of 200 and a contentHeight
      // of 150), the offset is first raised to 50 and then forced back to 0.
      if(this.scrollOffset < this.height - this.contentHeight) {
         this.scrollOffset = this.height - this.contentHeight;
      }

      if(this.scrollOffset > 0) {
         this.scrollOffset = 0;
      }

      this.scrollBar.offset = this.scrollOffset < 0?-this.scrollOffset:this.scrollOffset;
      graphics.clipRect(this.x, this.y + offsetY, this.width, this.height);
      graphics.setColor(Palette.getColor(10));
      graphics.fillRoundRect(this.x, this.y + offsetY, this.width, this.height, 2, 2);
      int itemTop = this.y;

      for(int i = 0; i < this.itemCount; ++i) {
         if(this.items[i] != null) {
            int itemHeight = this.items[i].getHeight();
            // Items wholly above the view are skipped but still advance itemTop. The loop stops at
            // the first item that starts below the view.
            if(itemTop + itemHeight + this.scrollOffset < this.y) {
               itemTop += itemHeight;
            } else {
               if(itemTop + this.scrollOffset > this.y + this.height) {
                  break;
               }

               // Items draw at their own stored y, so the list top and scroll offset are passed as
               // the vertical shift. An item is drawn focused only if it is selected and the list
               // has focus.
               this.items[i].paint(graphics, offsetY + this.scrollOffset + this.y, focused && i == this.selectedIndex);
               itemTop += itemHeight;
            }
         }
      }

      return false | this.scrollBar.paint(graphics, offsetY, focused);
   }

   public final void addMessage(String content, String sender, String title, String time) {
      // A null sender marks the message as the user's own.
      boolean isOwn = sender == null;
      int titleWidth;
      String header;
      // A title that fits beside the time stamp is kept whole. Otherwise it is wrapped to the
      // width left after the time stamp and an ellipsis, and only its first line is kept, followed
      // by "...".
      if(contentWidth - timeStampWidth >= (titleWidth = currentFont.stringWidth(title))) {
         header = title + " " + time;
      } else {
         String[] lines = CommonUtils.wrapText(title, contentWidth - timeStampWidth - ellipsisWidth, currentFont, true);
         header = lines[0] + "..." + " " + time;
      }

      if(this.itemCount < 50) {
         this.items[this.itemCount] = new ImageMessageItem(this.getOwner(), this.x + 4, this.contentHeight, contentWidth, 0, content, isOwn, header);
         this.contentHeight += this.items[this.itemCount].getHeight();
         this.selectedIndex = this.itemCount++;
      } else {
         // the list is full: drop the oldest item and move the rest up
         ImageMessageItem[] shifted = new ImageMessageItem[50];
         int removedHeight = this.items[0].getHeight();
         this.contentHeight -= removedHeight;
         System.arraycopy(this.items, 1, shifted, 0, 49);
         this.items = shifted;

         for(int i = 0; i < 49; ++i) {
            // Each remaining item moves up by the dropped item's height, so items stay contiguous
            // from the top.
            this.items[i].setY(this.items[i].getY() - removedHeight);
         }

         this.items[49] = new ImageMessageItem(this.getOwner(), this.x + 4, this.contentHeight, contentWidth, 0, content, isOwn, header);
         this.contentHeight += this.items[49].getHeight();
      }

      this.scrollBar.setMaxValue(this.contentHeight);
      // When content overflows, the view jumps to the bottom: a height of 100 and a contentHeight
      // of 260 give an offset of -160.
      if(this.contentHeight > this.height) {
         this.scrollOffset = this.height - this.contentHeight;
         this.scrollBar.offset = Math.abs(this.scrollOffset);
      }

      ((ChatPage)this.getOwner()).refreshConversation();
   }

   public final void setHeight(int height) {
      this.height = height;
      this.scrollBar.setHeight(height);
      // The bar's value tracks the visible height, while addMessage sets its maximum to the
      // content height.
      this.scrollBar.setValue(height);
   }

   public final void setY(int y) {
      this.y = y;
      this.scrollBar.setY(y);
   }
}
