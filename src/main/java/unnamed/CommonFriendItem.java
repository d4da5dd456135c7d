/*
 * Draws one selectable contact row: a contact icon or tab image, a name label and a subtitle
 * label, over a gradient when selected. bindFriend copies a Contact2's display values into fields
 * that paint reads, and layoutItems places the labels from the row's x, y and width. setX, setY,
 * setWidth, setData and refresh all re-run layoutItems. expandedFlag picks one of four paint and
 * layout modes; it starts at 0, and setExpanded sets it to 2. A press inside the row returns 1;
 * the release returns 3 or, if the last paint was selected, goes through handleKey(11), which
 * sends event 136 with this row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class CommonFriendItem extends CompositeComponent {

    public CommonFriendItem(CompositeComponent parent, String currentUserId, Contact2 friend, int x, int y, int width, String name, String type) {
        // The y argument is not used: the row starts at y 0 and setY places it later. The height
        // is fixed at getItemHeight().
        super(parent, x, 0, width, getItemHeight());
        onlineStyle = 1;
        this.currentUserId = currentUserId;
        // Offset of the remark badge below the name label's top in mode 2; an item height of 24
        // gives (24 - 16) >> 2 = 2.
        iconSize = (height - 16) >> 2;
        // The labels must exist before bindFriend sets their text and layoutItems positions them.
        // The tertiary and secondary labels hold the same subtitle; paint uses the secondary one
        // (style 3) when selected and the tertiary one (style 2) otherwise.
        primaryLabel = new WrappedTextItem(parent, 0, 0, 0, 0, name, 2);
        tertiaryLabel = new WrappedTextItem(parent, 0, 0, 0, 0, type, 2);
        secondaryLabel = new WrappedTextItem(parent, 0, 0, 0, 0, type, 3);
        bindFriend(friend);
        layoutItems();
    }

    public static int getItemHeight() {
        // The row is as tall as the font or the 16-pixel icon, whichever is larger, plus 8: font
        // height 12 gives 24 and font height 20 gives 28.
        return (fontHeight > 16 ? fontHeight : 16) + 8;
    }

    public final void setSelectionState(int i) {
        onlineStyle = i;
    }

    public final void setHeight(int i) {
        // The argument is ignored, so the height always stays at getItemHeight().
        height = getItemHeight();
    }

    public final int getHeight() {
        return getItemHeight();
    }

    public final int getSelectionState() {
        return onlineStyle;
    }

    public final void setGroupCount(int i) {
        groupCount = i;
    }

    public final int getGroupCount() {
        return groupCount;
    }

    public final void setExpanded(int i) {
        // Whatever the argument, the row switches to mode 2, so paint draws the contact icon and
        // the remark badge; call refresh afterwards so that layoutItems sizes the name for this
        // mode.
        expandedFlag = 2;
        if (expandedFlag == 1) {
            first = new WrappedTextItem(getOwner(), 0, 0, 0, 0, "有" + friend.getAlias() + "个共同好友", 2);
            second = new WrappedTextItem(getOwner(), 0, 0, 0, 0, "有" + friend.getAlias() + "个共同好友", 3);
        }
    }

    public final void setWidth(int i) {
        super.width = i;
        layoutItems();
    }

    public final void setX(int i) {
        super.x = i;
        layoutItems();
    }

    public final void setY(int i) {
        super.y = i;
        // first and second are touched only in mode 1, the only mode that paints them.
        if (expandedFlag == 1) {
            first.setY(super.y);
            second.setY(super.y);
        }
        primaryLabel.setY(super.y);
        tertiaryLabel.setY(super.y);
        // layoutItems recomputes every label position from the new y, including the vertical
        // centering of the name.
        layoutItems();
    }

    public final int getStatusCode() {
        return status;
    }

    public final int getLevelCode() {
        return status;
    }

    public final int getTypeCode() {
        return type;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final String getSignature() {
        return signature;
    }

    public final boolean isSelectable() {
        return true;
    }

    protected final int getMinHeight() {
        return getItemHeight();
    }

    public final int handlePointerDrag(int i, int j) {
        return 0;
    }

    public final int handlePointerPress(int i, int j) {
        // The hit rectangle starts at x 0 rather than at the row's x, and spans the row's width
        // and height at its y.
        return CommonUtils.isInRect(i, j, 0, super.y, super.width, super.height) ? 1 : 0;
    }

    public final int handlePointerRelease(int i, int j) {
        if (pressed) {
            // A release inside a row that was drawn selected acts like key 11 and sends event 136.
            // Inside an unselected row it returns 3 with no event, and outside the row it returns
            // 0.
            return CommonUtils.isInRect(i, j, 0, super.y, super.width, super.height) ? handleKey(11) : 0;
        } else {
            return CommonUtils.isInRect(i, j, 0, super.y, super.width, super.height) ? 3 : 0;
        }
    }

    public final int handleKey(int i) {
        switch (i) {
            case 11:
                // Event 136 reports this row; key 11 returns 3 and any other key returns 0.
                sendEvent(136, this);
                return 3;
        }
        return 0;
    }

    public final boolean paint(Graphics g, int offsetY, boolean flagSelected) {
        boolean flagPainted = false;
        int clipX, clipY, clipWidth, clipHeight;
        // The caller's clip is saved here and restored before each label paint and at the end,
        // because the branches below narrow it to the row.
        clipX = g.getClipX();
        clipY = g.getClipY();
        clipWidth = g.getClipWidth();
        clipHeight = g.getClipHeight();
        if (flagSelected) {
            // pressed remembers whether the last paint was selected; handlePointerRelease reads it to
            // tell a first tap from a repeat tap.
            pressed = true;
            g.clipRect(super.x, super.y + offsetY, super.width, super.height);
            g.setColor(Palette.getColor(19));
            // The top three fifths fade from color 8 to 9 and the rest fade back to 8. For height
            // 24 the bands are 72/5 = 14 and 48/5 = 9 rows, covering rows 0 to 22; the bottom line
            // fills row 23.
            CommonUtils.fillGradient(g, super.x, super.y + offsetY, super.width, (super.height * 3) / 5, Palette.getColor( 8), Palette.getColor( 9));
            CommonUtils.fillGradient(g, super.x, super.y + offsetY + (super.height * 3) / 5, super.width, (super.height << 1) / 5, Palette.getColor(9), Palette.getColor( 8));
            g.setColor(Palette.getColor(32));
            g.fillRect(super.x, super.y + offsetY, super.width, 1);
            g.fillRect(super.x, (super.y + offsetY) + super.height - 1, super.width, 1);
        } else {
            pressed = false;
        }
        // Mode 1 paints the second label when selected and the first one otherwise, both in color
        // 24, and then the tab image.
        if (expandedFlag == 1) {
            if (flagSelected) {
                g.setClip(super.x, super.y + offsetY, super.width, super.height);
                CommonUtils.fillGradient(g, super.x, super.y + offsetY, super.width, (super.height * 3) / 5, Palette.getColor( 8), Palette.getColor(9));
                CommonUtils.fillGradient(g, super.x, super.y + offsetY + (super.height * 3) / 5, super.width, (super.height << 1) / 5, Palette.getColor(9), Palette.getColor( 8));
                g.setColor(Palette.getColor(32));
                g.drawRect(super.x, super.y + offsetY, super.width - 1, super.height - 1);
                second.setColor(Palette.getColor(24));
                second.setThemeColored(false);
                flagPainted |= second.paint(g, offsetY, false);
            } else {
                first.setColor(Palette.getColor(24));
                first.setThemeColored(false);
                flagPainted |= first.paint(g, offsetY, false);
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(super.x, super.y + offsetY, super.width, super.height);
            // (getItemHeight() - 16) >> 1 centers a 16-pixel icon vertically: 4 for a 24-pixel
            // row.
            CommonUtils.drawClippedImage(g, ImageAssets.tabIconImage, super.x + 12, super.y + (getItemHeight() - 16 >> 1) + offsetY, 23, 21, 3);
        } else if (expandedFlag == 0) {
            // Mode 0 draws the contact icon with false as its flag, then the subtitle in color 24
            // when selected or color 23 otherwise.
            CommonUtils.drawContactIcon(g, false, status, level, type, signature, favoriteMark, seq, super.x + 20, super.y + (getItemHeight() - 16 >> 1) + offsetY);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            if (flagSelected) {
                secondaryLabel.setColor(Palette.getColor(24));
                secondaryLabel.setThemeColored(false);
                flagPainted |= secondaryLabel.paint(g, offsetY, false);
            } else {
                tertiaryLabel.setColor(Palette.getColor(23));
                tertiaryLabel.setThemeColored(false);
                flagPainted |= tertiaryLabel.paint(g, offsetY, false);
            }
        } else if (expandedFlag == 2) {
            // Mode 2 passes whether this friend is the signed-in user, by comparing friend.getId()
            // with currentUserId.
            CommonUtils.drawContactIcon(g, friend.getId().equals(currentUserId), status, level, type, signature, favoriteMark, seq, super.x + 20, super.y + (getItemHeight() - 16 >> 1) + offsetY);
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            // A remark of "1" or "2" draws a 12 by 16 badge at the spot layoutItems computed. "2"
            // gets one red bar 7 pixels down; "1" gets three bars at 4, 7 and 10.
            if ("1".equals(special) || "2".equals(special)) {
                g.setClip(clipX, clipY, clipWidth, clipHeight);
                g.setColor(0xdbdbdb);
                g.fillRoundRect(specialX, specialY + offsetY, 12, 16, 4, 4);
                g.setColor(0xe5e6e6);
                g.drawRoundRect(specialX, specialY + offsetY, 12, 15, 4, 4);
                g.setColor(0xd21b00);
                if ("2".equals(special)) {
                    g.fillRect(specialX + 3, specialY + 4 + 3 + offsetY, 7, 2);
                } else {
                    for (int l = 0; l < 3; l++) {
                        g.fillRect(specialX + 3, specialY + 4 + l * 3 + offsetY, 7, 2);
                    }

                }
            }
        } else if (expandedFlag == 3) {
            // Mode 3 draws only the selection frame and the tab image, with no subtitle.
            if (flagSelected) {
                g.setClip(super.x, super.y + offsetY, super.width, super.height);
                CommonUtils.fillGradient(g, super.x, super.y + offsetY, super.width, (super.height * 3) / 5, Palette.getColor(8), Palette.getColor(9));
                CommonUtils.fillGradient(g, super.x, super.y + offsetY + (super.height * 3) / 5, super.width, (super.height << 1) / 5, Palette.getColor(9), Palette.getColor(8));
                g.setColor(Palette.getColor(32));
                g.drawRect(super.x, super.y + offsetY, super.width - 1, super.height - 1);
            }
            g.setClip(clipX, clipY, clipWidth, clipHeight);
            g.clipRect(super.x, super.y + offsetY, super.width, super.height);
            CommonUtils.drawClippedImage(g, ImageAssets.tabIconImage, super.x + 12, super.y + (getItemHeight() - 16 >> 1) + offsetY, 23, 21, 3);
        }
        // A contact with a note gets a red name. The name is painted last, over the restored clip,
        // and receives the selection state.
        if (flag) {
            primaryLabel.setColor(0xff0000);
            primaryLabel.setThemeColored(false);
        }
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        flagPainted |= primaryLabel.paint(g, offsetY, flagSelected);
        // True if any label paint returned true.
        return flagPainted;
    }

    public final void pressPrimary() {
        // Resets the scroll of the label that paint uses for a selected row in the current mode.
        if (expandedFlag == 1) {
            second.resetScroll();
        } else {
            secondaryLabel.resetScroll();
        }
    }

    public final Contact2 getFriend() {
        return friend;
    }

    public final boolean isVip() {
        return flag;
    }

    public final boolean isMobile() {
        return flag2;
    }

    public final void refresh() {
        layoutItems();
    }

    /**
     * Only copies values and does not recompute positions, so call refresh when the remark changes
     * the mode 2 layout. flag2 and favoriteMark both come from isFavorite; flag comes from hasNote
     * and turns the name red.
     */
    public final void bindFriend(Contact2 friend2) {
        friend = friend2;
        flag = friend2.hasNote();
        flag2 = friend2.isFavorite();
        status = friend2.getCode();
        level = friend2.getKind();
        type = friend2.getLevel();
        seq = friend2.getOrder();
        timestamp = friend2.getVersion();
        signature = friend2.getPresenceTime();
        favoriteMark = friend2.isFavorite();
        primaryLabel.setText(friend2.getShowName());
        tertiaryLabel.setText(friend2.getSubtitle());
        secondaryLabel.setText(friend2.getSubtitle());
        special = friend2.getRemark();
    }

    /**
     * Sets the display values directly, without a Contact2; friend, remark and the note flag keep
     * their old values.
     */
    public final void setData(String s, String line1, int i, int j, int k, String s1, int l) {
        primaryLabel.setText(s);
        tertiaryLabel.setText(line1);
        secondaryLabel.setText(line1);
        status = i;
        level = j;
        type = k;
        signature = s1;
        seq = l;
        layoutItems();
    }

    private void layoutItems() {
        // Vertical text offset: (24 - 12) >> 1 = 6 for a 12-pixel font in a 24-pixel row.
        int y = getItemHeight() - (fontHeight) >> 1;
        height = getItemHeight();
        primaryLabel.setX(super.x + 42);
        primaryLabel.setY(super.y + y);
        if (expandedFlag == 2) {
            if ("1".equals(special) || "2".equals(special)) {
                // The badge sits 24 pixels from the right edge, and the name is narrowed by the
                // same 24 so the two do not overlap.
                specialX = super.width - super.x - 24;
                specialY = primaryLabel.getY() + iconSize;
                primaryLabel.setWidth((super.width - 42 - super.x) - 24);
                return;
            }
            primaryLabel.setWidth(super.width - 42);
            return;
        }
        // Outside mode 2 the name gets five eighths of the space after the 42-pixel icon column: a
        // width of 240 gives 198 * 5 >> 3 = 123.
        primaryLabel.setWidth((super.width - 42) * 5 >> 3);
        // The subtitle starts after the name's actual text width plus two spaces. Text width 60
        // and a gap of 8 give 110, so the tertiary label gets 240 - 110 - 5 = 125 and the
        // secondary one 130.
        int i1 = 42 + primaryLabel.getContentWidth() + separatorWidth;
        if (expandedFlag == 1) {
            second.setX(super.x + i1);
            second.setY(super.y + 4);
            second.setWidth((super.width - i1) - 5);
            first.setX(super.x + i1);
            first.setY(super.y + 4);
            first.setWidth(super.width - i1);
            return;
        } else {
            tertiaryLabel.setX(super.x + i1);
            tertiaryLabel.setY(super.y + y);
            tertiaryLabel.setWidth((super.width - i1) - 5);
            secondaryLabel.setX(super.x + i1);
            secondaryLabel.setY(super.y + y);
            secondaryLabel.setWidth(super.width - i1);
            return;
        }
    }

    private WrappedTextItem first;

    private WrappedTextItem second;

    private WrappedTextItem primaryLabel;

    private WrappedTextItem tertiaryLabel;

    private WrappedTextItem secondaryLabel;

    private boolean flag;

    private boolean flag2;

    private boolean favoriteMark;

    private int seq;

    private int level;

    private int type;

    private Contact2 friend;

    /**
     * The value that getSelectionState reports; the constructor sets it to 1.
     */
    private int onlineStyle;

    private int groupCount;

    private int status;

    private boolean pressed;

    /**
     * Paint and layout mode: 0 shows the subtitle, 1 the first/second labels, 2 the icon with the
     * remark badge, and 3 the tab image only.
     */
    private int expandedFlag;

    /**
     * Remark taken from the friend; "1" and "2" select the badge in mode 2.
     */
    private String special;

    private int specialY;

    private int specialX;

    private String signature;

    private long timestamp;

    private int iconSize;

    private String currentUserId;

    /**
     * Computed once, when the class loads, from the font that is current at that time.
     */
    private static final int separatorWidth = currentFont.stringWidth("  ");
}
