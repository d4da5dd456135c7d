/*
 * Draws one selectable row for a Group request: an icon with a small status cell, a badge for
 * types 1 and 2, the display name, and a suffix for types 4 and 5. paint re-places and resizes the
 * name label on every call from the row's x, y, width and type, so no separate layout step is
 * needed. Any touch release, or key 11, sends event 117 with this row and returns 3; presses and
 * drags return 0. The font fixes the row height, which the private handlePointerDrag() computes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ContactRequestItem extends UiComponent {

    /**
     * These offsets are static and every constructor rewrites them, but all rows compute the same
     * values because they depend only on fontHeight. Font 12 (height 28) gives x_text 8, x_x 3 and
     * x_special 6.
     */
    private static int x_text;
    private static int x_x;
    private static int x_special;
    private int label_x;
    public byte type;
    public WrappedTextItem label;
    public Group request;

    public ContactRequestItem(CompositeComponent parent, int x, int y, int width, Group request) {
        super(parent,0, 0, width, handlePointerDrag());
        this.request = request;
        // Row height is at least 28, or fontHeight + 8 for fonts taller than 21 pixels; it must
        // match handlePointerDrag().
        super.height = fontHeight > 21 ? fontHeight + 8 : 28;
        x_text = super.height - (fontHeight) >> 1;
        x_x = super.height - 21 >> 1;
        x_special = super.height - 16 >> 1;
        label = new WrappedTextItem(getOwner(), 0, 0, 0, 0,this.request.getDisplayName(), 2);
        label.setColor(0xffffff);
        // type is cached once and drives the layout and the badge. The status cell reads
        // request.getType() again on each paint.
        type = this.request.getType();
    }

    public final boolean isSelectable() {
        return true;
    }

    /**
     * Uses the same formula as the constructor: font 24 gives 32, and any font up to 21 gives 28.
     */
    private static int handlePointerDrag() {
        return fontHeight > 21 ? fontHeight + 8 : 28;
    }

    public final Group getRequest() {
        return request;
    }

    protected final int getMinHeight() {
        return super.height;
    }

    public final int handleKey(int i) {
        if (i == 11) {
            // Code 11 reports this row with event 117 and returns 3; handlePointerRelease does the same
            // for any touch.
            sendEvent(117, this);
            return 3;
        }
        return 0;
    }

    public final int handlePointerDrag(int i, int j) {
        return 0;
    }

    public final int handlePointerPress(int i, int j) {
        return 0;
    }

    public final int handlePointerRelease(int i, int j) {
        sendEvent(117, this);
        return 3;
    }

    public final boolean paint(Graphics g, int offsetY, boolean flag) {
        final int x_ = g.getClipX();
        final int y_ = g.getClipY();
        final int width_ = g.getClipWidth();
        final int height_ = g.getClipHeight();
        if (flag) {
            g.setColor(Palette.getColor(19));
            CommonUtils.fillGradient(g, super.x, super.y + offsetY, super.width, (super.height * 3) / 5, Palette.getColor(8), Palette.getColor(9));
            CommonUtils.fillGradient(g, super.x, super.y + offsetY + (super.height * 3) / 5, super.width, (super.height << 1) / 5, Palette.getColor(9), Palette.getColor(8));
            g.setColor(Palette.getColor(32));
            g.fillRect(super.x, super.y + offsetY, super.width, 1);
            g.fillRect(super.x, (super.y + offsetY) + super.height - 1, super.width, 1);
        }
        int nameAreaWidth = 0;
        // Types 1 and 2 shift the name right by 21 (a 12-pixel badge plus a 9-pixel gap) to x 51.
        // For width 240 the name gets 210, or 189 beside a badge.
        if (type != 1 && type != 2) {
            label_x = 30;
            nameAreaWidth = (super.width - 5 - 25);
        } else {
            label_x = 51;
            nameAreaWidth = (super.width - 5 - 25) - 12 - 9;
        }
        // The suffix width is subtracted so that the suffix, drawn at label x plus label width,
        // stays inside the row.
        if (type == 4) {
            nameAreaWidth -= currentFont.stringWidth("（待验证）");
        } else if (type == 5) {
            nameAreaWidth -= currentFont.stringWidth("（被拒绝）");
        }
        
        label.setX(super.x + label_x);
        label.setY(super.y);
        label.setWidth(nameAreaWidth);
        g.clipRect(super.x, super.y + offsetY, super.width, super.height);
        int labelY = label.getY();
        CommonUtils.drawClippedImage(g, ImageAssets.tabIconImage, super.x, labelY + offsetY + x_x + 1, 23, 23, 1);
        // A 9 by 9 clip at the lower right of the 25-pixel icon shows one cell of statusImage.
        // Shifting the image left by 54, 27 or 18 brings the cell at that offset into view; other
        // requests show no cell.
        int x_special_ = super.x - 1 + 25 - 9 - 1;
        int y_special_ = labelY + 25 - 9 - 4 + offsetY + x_x;
        g.clipRect(x_special_, y_special_, 9, 9);
        if (request.getType() == 4) {
            g.drawImage(ImageAssets.statusImage, x_special_ - 54, y_special_, 0);
        } else if (request.getType() == 5) {
            g.drawImage(ImageAssets.statusImage, x_special_ - 27, y_special_, 0);
        } else if (request.getGradeLevel() != 1) {
            g.drawImage(ImageAssets.statusImage, x_special_ - 18, y_special_, 0);
        }
       

        g.setClip(x_, y_, width_, height_);
        // The badge gets one red bar for type 2 and three bars for type 1.
        if (type == 1 || type == 2) {
            x_special_ = super.x + 25 + 5;
            y_special_ = label.getY() + offsetY + x_special;
            g.clipRect(x_special_, y_special_, 16, 16);
            g.setColor(0xdbdbdb);
            g.fillRoundRect(x_special_, y_special_, 12, 16, 4, 4);
            g.setColor(0xe5e6e6);
            g.drawRoundRect(x_special_, y_special_, 12, 15, 4, 4);
            g.setColor(0xd21b00);
            if (type == 2) {
                g.fillRect(x_special_ + 3, y_special_ + 4 + 3, 7, 2);
            } else {
                for (int j = 0; j < 3; j++) {
                    g.fillRect(x_special_ + 3, y_special_ + 4 + j * 3, 7, 2);
                }

            }
        }
        g.setColor(flag ? Palette.getColor(19) : Palette.getColor(18));
        if (type == 4) {
            g.drawString("（待验证）", label.getX() + label.getWidth(), labelY + offsetY + x_text, 0);
        } else if (type == 5) {
            g.drawString("（被拒绝）", label.getX() + label.getWidth(), labelY + offsetY + x_text, Graphics.TOP | Graphics.LEFT);
        }
        g.setClip(x_, y_, width_, height_);
        boolean flagPainted = false;
        // Adding x_text to offsetY centers the text vertically in the row.
        flagPainted |= label.paint(g, offsetY + x_text, flag);
        g.setClip(x_, y_, width_, height_);
        return flagPainted;
    }

    public final int getHeight() {
        return handlePointerDrag();
    }

    public final void setHeight(int i) {
        super.height = handlePointerDrag();
    }

    public final void setX(int i) {
        super.x = i;
        label.setX(super.x + label_x);
    }

    public final void setY(int i) {
        super.y = i;
        // paint overrides this y with the row's own y on every call.
        label.setY(super.y + super.height);
    }

}
