/*
 * Draws a labelled text field through MIDP Graphics and edits its value in the platform TextBox.
 * layoutFields places the label, a colon and the value item from the component width, and paint
 * reruns it before drawing the rounded value box, the value or a row of asterisks, and a blinking
 * caret. A key, or a pointer release inside the box, either hands a prepared TextBox to the owner
 * in message 55 or, after enterEditState, sends event 229. commandAction copies the TextBox text
 * back and sends message 55 again.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public final class EditField extends UiComponent implements CommandListener {

   /**
    * Another field whose text is cleared when OK changes this field's text; it stays null unless
    * setOwner is called.
    */
   private EditField owner2;
   private TextBox textBox;
   private Command okCommand;
   private Command backCommand;
   private WrappedTextItem labelField;
   private WrappedTextItem valueField;
   private boolean enabled;
   /**
    * Width of the caret glyph in the shared font, measured once in the static block and reserved
    * in each width budget so the caret fits after the text.
    */
   private static final int separatorWidth;
   /**
    * MIDP TextField constraint flags handed to the TextBox, compared by intValue; the PASSWORD
    * value switches paint to masked output.
    */
   private Integer inputConstraints;
   /**
    * Longest text handed to the TextBox, 256 by default; longer values are cut to this length
    * first.
    */
   private int maxLength;
   /**
    * Label column width set by setLabelWidth; -1 or less means the label takes all width not
    * reserved for the value.
    */
   private int fixedWidth;
   /**
    * Offset from x at which the value item starts, covering the label, the colon and a 3-pixel
    * gap.
    */
   private int labelWidth;
   /**
    * Value box geometry computed by paint and reused by the pointer handlers, so hit testing sees
    * zeros until the first paint.
    */
   private int fieldX;
   private int fieldWidth;
   private int fieldHeight;
   /**
    * Estimated lines the value fills, clamped to 1..maxLines; the caret and asterisks go on the
    * last of these lines.
    */
   private int lineCount;
   private int maxLines;
   /**
    * 0 gives a selectable, boxed field that reacts to the pointer; 1 also lets maxLines follow the
    * value's wrapped line count.
    */
   private int mode;
   /**
    * 0 makes activation open the TextBox; 1, set by enterEditState, makes it send event 229
    * instead.
    */
   private int state;
   /**
    * Advanced on each focused paint to time the caret blink.
    */
   private int blinkCounter;

   static {
      separatorWidth = currentFont.stringWidth("|");
   }

   public EditField(CompositeComponent owner, String label, String text, int x, int y, int width, int height, int mode) {
      super(owner, x, y, width, height);
      this.maxLength = 256;
      this.lineCount = 1;
      this.maxLines = 1;
      this.fixedWidth = -1;
      this.state = 0;
      this.okCommand = new Command("确定", 1, 1);
      this.backCommand = new Command("返回", 2, 1);
      this.enabled = true;
      this.inputConstraints = CommonUtils.cachedInteger(TextField.ANY);
      this.labelField = new WrappedTextItem(owner, this.x, this.y, 0, 0, label, 2);
      this.valueField = new WrappedTextItem(owner, this.x, this.y, 0, 0, text, mode == 0 ? 2 : 0);
      this.mode = mode;
      // Layout runs before the height is set because in mode 1 it changes maxLines; with a
      // 12-pixel font and one line the height is 15 + 7 + 6 = 28.
      this.layoutFields();
      this.height = (this.fontHeight + 3) * this.maxLines + 7 + 6;
   }

   public final void setOwner(EditField field) {
      this.owner2 = field;
   }

   /**
    * Uses the fixed label width, or gives the label whatever is left after reserving 30 pixels for
    * the value, a 10-pixel margin, the colon, the caret and 6 pixels; with a fixed width the label
    * is shifted right by the amount its reported width falls short of it.
    */
   public final void layoutFields() {
      int offset = 0;
      int colonWidth = currentFont.stringWidth("：");
      this.labelField.setWidth(this.fixedWidth > 0 ? this.fixedWidth : this.width - 30 - 10 - colonWidth - separatorWidth - 6);
      if (this.fixedWidth > 0) {
         offset = this.fixedWidth - this.labelField.getWidth();
      }

      this.labelField.setX(this.x + offset);
      if (this.labelField.getText().length() > 0) {
         // An empty label takes no room, so the value starts 3 pixels in and paint draws no colon.
         this.labelWidth = offset + this.labelField.getWidth() + colonWidth + 3;
      } else {
         this.labelWidth = 3;
      }

      this.valueField.setX(this.x + this.labelWidth);
      // The value gets the remaining width less a 10-pixel margin, a 3-pixel gap and room for the
      // caret.
      this.valueField.setWidth(this.width - this.labelWidth - 10 - 3 - separatorWidth);
      if (this.mode == 1) {
         this.maxLines = this.valueField.getLineCount();
      }

   }

   /**
    * Always mode 0 and, unlike the other constructor, skips layoutFields, so positions are first
    * computed by paint.
    */
   public EditField(CompositeComponent owner, String label, String text, int x, int y, int width, int height) {
      super(owner, x, y, width, height);
      this.maxLength = 256;
      this.lineCount = 1;
      this.maxLines = 1;
      this.fixedWidth = -1;
      this.state = 0;
      this.okCommand = new Command("确定", 1, 1);
      this.backCommand = new Command("返回", 2, 1);
      this.enabled = true;
      this.inputConstraints = CommonUtils.cachedInteger(TextField.ANY);
      this.labelField = new WrappedTextItem(owner, this.x, this.y, 0, 0, label, 2);
      this.valueField = new WrappedTextItem(owner, this.x, this.y, 0, 0, text, 2);
      this.mode = 0;
      this.height = (this.fontHeight + 3) * this.maxLines + 7 + 6;
   }

   public final boolean isSelectable() {
      return this.mode == 0 ? true : false;
   }

   /**
    * Height of a one-line field, matching the constructor formula with maxLines of 1.
    */
   protected final int getMinHeight() {
      return this.fontHeight + 3 + 7 + 6;
   }

   /**
    * Key codes 1 to 11 and 18 activate the field; returns 1 when the key is consumed, 0 when the
    * field is disabled or the key is ignored.
    */
   public final int handleKey(int key) {
      switch(key) {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 18:
         if (this.enabled) {
            switch(this.state) {
            case 0:
               // A MIDP TextBox rejects initial text longer than its maximum size, so the value is
               // cut to maxLength first.
               String text = this.valueField.getText().length() > this.maxLength ? this.valueField.getText().substring(0, this.maxLength) : this.valueField.getText();
               // The TextBox is rebuilt only when missing or when the length limit or constraints
               // changed since it was made; otherwise it is reused with a fresh title and text.
               if (this.textBox == null || this.maxLength != this.textBox.getMaxSize() || this.inputConstraints.intValue() != this.textBox.getConstraints()) {
                  this.textBox = null;
                  this.textBox = new TextBox(this.labelField.getText(), text, this.maxLength, this.inputConstraints.intValue());
                  this.textBox.addCommand(this.okCommand);
                  this.textBox.addCommand(this.backCommand);
                  this.textBox.setCommandListener(this);
               }

               this.textBox.setTitle(this.labelField.getText());
               this.textBox.setString(text);
               Message2 message;
               (message = new Message2(55)).setParam("target", this.textBox);
               // The owner receives the TextBox under target; commandAction later sends message 55
               // with no parameters.
               this.getOwner().dispatchEvent(message);
               break;
            case 1:
               this.sendEvent(229, this);
               break;
            default:
               break;
            }

            return 1;
         }

         return 0;
      default:
         return 0;
      }
   }

   public final int handlePointerDrag(int px, int py) {
      return 0;
   }

   /**
    * In mode 0 a press inside the value box returns 3; the rectangle starts 3 pixels above y and
    * is shortened by topOffset.
    */
   public final int handlePointerPress(int px, int py) {
      int result = 0;
      if (this.mode == 0) {
         if (CommonUtils.isInRect(px, py, this.x + this.fieldX, this.y - 3 + this.topOffset, this.fieldWidth, this.fieldHeight - this.topOffset)) {
            result = 3;
         }
      }

      return result;
   }

   public final int handlePointerRelease(int px, int py) {
      int result = 0;
      if (this.mode == 0) {
         if (CommonUtils.isInRect(px, py, this.x + this.fieldX, this.y - 3 + this.topOffset, this.fieldWidth, this.fieldHeight - this.topOffset)) {
            // A release inside the box acts like key 11, so it activates the field under the same
            // rules.
            result = this.handleKey(11);
         }
      }

      return result;
  }

   /**
    * Returns false when width is not positive, otherwise true if focused or if either text item's
    * paint returned true.
    */
   public final boolean paint(Graphics g, int top, boolean focused) {
      top += this.topOffset;
      if (this.width <= 0) {
          focused = false;
      } else {
          this.layoutFields();
          this.fieldX = this.labelWidth - 3;
          this.fieldWidth = this.width - this.fieldX - 10;
          this.fieldHeight = this.height - 7;
          // Rough line count from text width: 250 pixels of text in a 110-wide field gives 250 /
          // 100 + 1 = 3, which the next lines clamp to 1..maxLines.
          int lines = currentFont.stringWidth(this.valueField.getText()) / (this.width - 10) + 1;
          this.lineCount = lines > 1 ? lines : 1;
          this.lineCount = this.lineCount > this.maxLines ? this.maxLines : this.lineCount;
          // The clip is saved because the box drawing narrows it with clipRect; each later part
          // restores it.
          int clipX = g.getClipX();
          int clipY = g.getClipY();
          int clipWidth = g.getClipWidth();
          int clipHeight = g.getClipHeight();
          this.valueField.setThemeColored(false);
          if (focused) {
              this.valueField.setColor(Palette.getColor(19));
          } else {
              this.valueField.setColor(Palette.getColor(33));
          }

          if (this.mode == 0) {
              // The clip is one pixel larger than the box so the outline's right and bottom edges
              // are not cut off.
              g.clipRect(this.x + this.fieldX, this.y + top, this.fieldWidth + 1, this.fieldHeight - 3 - this.topOffset + 1);
              g.setColor(focused ? Palette.getColor(28) : Palette.getColor(27));
              g.fillRoundRect(this.x + this.fieldX, this.y + top, this.fieldWidth, this.fieldHeight - 3 - this.topOffset, 5, 5);
              g.setColor(Palette.getColor(3));
              g.drawRoundRect(this.x + this.fieldX, this.y + top, this.fieldWidth, this.fieldHeight - 3 - this.topOffset, 5, 5);
          } else {
              this.valueField.setThemeColored(true);
          }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
      String maskedText = null;
      boolean dirty;
      // 65536 is TextField.PASSWORD, compared against the whole constraint value.
      if (this.inputConstraints.intValue() != 65536) {
         dirty = false | this.valueField.paint(g, top + 3, focused);
      } else {
         // password input is drawn as a row of asterisks
         int length = this.valueField.getText().length();
         dirty = false | "".equals(this.valueField.getText());
         StringBuffer stars = new StringBuffer(length);

         for(int i = 0; i < length; ++i) {
            stars.append("*");
         }

         // The asterisks are cut to fit the box less the caret width.
         String shown = CommonUtils.truncateText(this.fieldWidth - currentFont.stringWidth("|"), currentFont, stars.toString());
         if (!"".equals(this.valueField.getText())) {
            if (focused) {
               g.setColor(Palette.getColor(19));
            } else {
               g.setColor(Palette.getColor(33));
            }

            g.drawString(shown, this.valueField.getX(), this.valueField.getY() + this.fontHeight * (this.lineCount - 1) + 3 + top, 0);
         }

         // A non-null maskedText tells the caret code to measure the asterisks instead of the
         // value text.
         maskedText = shown;
      }

      g.setClip(clipX, clipY, clipWidth, clipHeight);
      dirty |= this.labelField.paint(g, top + 3, false);
      if (this.labelField.getText().length() > 0) {
         g.setClip(clipX, clipY, clipWidth, clipHeight);
         g.setColor(Palette.getColor(18));
         // The colon sits right after the label's reported width.
         g.drawString("：", this.labelField.getX() + this.labelField.getWidth(), this.labelField.getY() + 3 + top, 0);
      }

      // blinking caret
      if (focused && this.blinkCounter++ % 10 < 5) {
         // The caret shows while the counter mod 10 is 0 to 4 and hides for 5 to 9, so it blinks
         // once per ten focused paints.
         g.setClip(clipX, clipY, clipWidth, clipHeight);
         if (maskedText == null) {
            g.drawString("|", this.valueField.getX() + this.valueField.getCurrentLineWidth(), this.valueField.getY() + this.fontHeight * (this.lineCount - 1) + 3 + top - 1, 0);
         } else {
            g.drawString("|", this.valueField.getX() + g.getFont().stringWidth(maskedText), this.valueField.getY() + this.fontHeight * (this.lineCount - 1) + 3 + top - 1, 0);
         }
      }

      focused = dirty | focused;
      }

      return focused;
  }

   public final void setY(int top) {
      this.y = top;
      this.labelField.setY(this.y);
      this.valueField.setY(this.y);
   }

   public final void setWidth(int newWidth) {
      // Widths too small for 90 pixels plus colon, caret and 16 pixels of margins are ignored and
      // the old width is kept.
      if (newWidth >= 90 + currentFont.stringWidth("：") + separatorWidth + 10 + 6) {
         this.width = newWidth;
      }

   }

   /**
    * The argument is ignored; nothing in this class sets state back to 0.
    */
   public final void enterEditState(int unused) {
      this.state = 1;
   }

   /**
    * Null or an unchanged value is ignored; only a real change sends event 106.
    */
   public final void setText(String text) {
      if (text != null && !text.equals(this.valueField.getText())) {
         this.valueField.setText(text);
         this.sendEvent(106, this);
      }

   }

   public final String getText() {
      return this.valueField.getText();
   }

   public final void setMaxLength(int length) {
      this.maxLength = length;
   }

   public final Integer getConstraints() {
      return this.inputConstraints;
   }

   /**
    * A new value applies at the next activation, when the differing constraints force a new
    * TextBox.
    */
   public final void setConstraints(Integer constraints) {
      this.inputConstraints = constraints;
   }

   /**
    * Clamps the request to the same limit layoutFields uses for an automatic label width, then
    * recomputes layout and height.
    */
   public final void setLabelWidth(int requested) {
      int colonWidth = currentFont.stringWidth("：");
      int limit = this.width - 30 - 10 - colonWidth - separatorWidth - 6;
      this.fixedWidth = requested > limit ? limit : requested;
      this.layoutFields();
      this.height = (this.fontHeight + 3) * this.maxLines + 7 + 6;
   }

   public final int getValueX() {
      return this.valueField.getX();
   }

   /**
    * Returns maxLines, which drives the height, not the painted lineCount estimate.
    */
   public final int getLineCount() {
      return this.maxLines;
   }

   /**
    * OK with a changed value clears the linked field and, when the owner reports mode 17, its
    * saved account, then stores the new text; Back passes null, which setText ignores, so the
    * value stays. Either way message 55 follows.
    */
   public final void commandAction(Command command, Displayable displayable) {
      if (command == this.okCommand) {
         if (this.owner2 != null && !this.valueField.getText().equals(this.textBox.getString())) {
            this.owner2.setText("");
            if (((ChatPanel)this.getOwner()).getMode() == 17) {
               ((LoginPage)this.getOwner()).clearSavedAccount();
            }
         }

         this.setText(this.textBox.getString());
      } else {
         this.setText((String)null);
      }

      this.getOwner().dispatchEvent(new Message2(55));
   }
}
