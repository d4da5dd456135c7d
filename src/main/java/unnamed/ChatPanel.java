/*
 * Provides an abstract screen panel that holds its content in one ItemList, with an optional title
 * header above it and a footer row of left and right soft-key labels below it. Child-management
 * calls go straight to the list, while setY, setHeight and getContentHeight shift and shrink the
 * list by the header and footer heights. Pointer coordinates are moved up by the header before the
 * list sees them. A tap on a soft-key label is recorded on press and becomes key code 12 or 13 on
 * release, which handleKey sends to the subclass's onLeftKey or onRightKey. Server responses are
 * matched by request type, and most outcomes are shown as a ConfirmDialog sent in an event of type
 * 13. The static fields extraHeight, titleBarHeight and bottomMargin are shared by every panel.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

/**
 * Several of the listener callbacks below are empty here, so subclasses override only the ones
 * they need; the two soft-key actions are abstract and must be supplied.
 */
public abstract class ChatPanel extends CompositeComponent implements EventHandler,
        ResultHandler, ConnectionListener, ItemListener, PointerListener {
    /**
     * The panel's only direct child, added once in the constructor; every child added through
     * addChild or insertChild ends up inside this list.
     */
    private final ItemList itemList;
    /**
     * Null means the panel has no header and no inputField; a non-null title also decides whether
     * the header height is taken off the list.
     */
    private String title;
    private String leftText;
    private String rightText;
    /**
     * Set by markDone and never cleared in this class, so isDone stays true for the panel from
     * then on.
     */
    private boolean done;
    /**
     * -1 means no icon; otherwise it selects a 16-pixel-wide frame of ImageAssets.deviceImage in
     * paint.
     */
    private int iconIndex;
    /**
     * -1 means no status badge; otherwise it selects a 9-pixel-wide frame of
     * ImageAssets.statusImage, drawn only when iconIndex is also set.
     */
    private int subIconIndex;
    /**
     * The header text item, created only when a title is given; getInputText, setInputText and
     * setIconIndexes call it directly, so they need a titled panel.
     */
    private WrappedTextItem inputField;
    /**
     * Checked in paint (8 skips the header) and in setHeight (2, 6 and 25 also stretch the first
     * child).
     */
    private int mode;
    private boolean footerVisible;
    /**
     * Set by a press on the left label and read on release; leftTapped and rightTapped together
     * make a label fire only when press and release both land on it.
     */
    private boolean leftTapped;
    private boolean rightTapped;
    public String tag;
    /**
     * Static and shared by all panels; raises the soft-key hit boxes above the bottom edge
     * together with bottomMargin.
     */
    private static int extraHeight = 0;
    /**
     * Computed once from fontHeight when the class loads and recomputed on every setY, so later
     * layout uses the current font height.
     */
    private static int titleBarHeight = fontHeight + 4;
    private static int bottomMargin;

    /**
     * A title of null builds a panel with no header, no inputField and a list that starts at y.
     */
    public ChatPanel(CompositeComponent parent, int x, int y, int width, int height, String title) {
        super(parent, x, y, width, height);
        this.tag = "";
        this.iconIndex = -1;
        this.subIconIndex = -1;
        this.footerVisible = true;
        if (title != null) {
            this.title = title;
            // The header item sits 5 px in from the left and 2 px down and is 10 px narrower than
            // the panel.
            this.inputField = new WrappedTextItem(this, this.x + 5, this.y + 2, this.width - 10, 0, this.title, 2);
        }
        int offset = 0;
        // The excluded title string still gets an inputField but no header offset, so the list
        // starts at the panel's top.
        if (title != null && !"\u804a\u5929".equals(title)) {
            offset = ChatPanel.fontHeight + 4;
        }
        // The fourth argument is getContentHeight(), which reads this.title; title is assigned
        // above, so the header height is already taken off here.
        this.itemList = new ItemList(this, this.x, this.y + offset, this.width, getContentHeight());
        // super.addChild is used because this class's addChild is overridden to forward into
        // itemList, which would put the list inside itself.
        super.addChild(this.itemList);
    }

    protected abstract void onRightKey();

    protected abstract void onLeftKey();

    /**
     * Children go into the scrolling list, not beside it, so the header and footer stay outside
     * the scrolled area.
     */
    public final void addChild(UiComponent child) {
        this.itemList.addChild(child);
    }

    public final boolean isSelectable() {
        return true;
    }

    public final void setFooterVisible(boolean visible) {
        this.footerVisible = visible;
    }

    public final boolean containsChild(UiComponent child) {
        // Locks on the list object, so this check waits for any other code holding that same lock.
        synchronized (this.itemList) {
            return this.itemList.containsChild(child);
        }
    }

    public final void setInputWidth(int w) {
        if (this.inputField != null) {
            this.inputField.setWidth(w);
        }
    }

    /**
     * One text row plus 2 px, the same height as the footer row painted in paint.
     */
    public static int getRowHeight() {
        return fontHeight + 2;
    }

    public final UiComponent getChild(int index) {
        return this.itemList.getChild(index);
    }

    public final int indexOfChild(UiComponent item) {
        return this.itemList.indexOfChild(item);
    }

    public final Enumeration getChildren() {
        return this.itemList.getChildren();
    }

    public final int getChildCount() {
        return this.itemList.getChildCount();
    }

    public final UiComponent getFirstChild() {
        return this.itemList.getFirstChild();
    }

    public final String getLeftText() {
        return this.leftText;
    }

    public final int getContentHeight() {
        int extra = 0;
        // The panel height minus the footer row (fontHeight + 2) and, unless the title is the
        // excluded string, the header (titleBarHeight). For example, height 200 with fontHeight 14
        // gives 200 - 14 - 2 - 18 = 166.
        if (this.title != null && !"\u804a\u5929".equals(this.title)) {
            extra = titleBarHeight;
        }
        return this.height - fontHeight - 2 - extra;
    }

    /**
     * Unlike getContentHeight and setY, this counts the header for any non-null title, including
     * the excluded one.
     */
    protected final int getTitleOffset() {
        if (this.title == null) {
            return 0;
        }
        return fontHeight + 4;
    }

    protected final int getMinHeight() {
        return 0;
    }

    public final int getMode() {
        return this.mode;
    }

    public final void setMode(int mode) {
        this.mode = mode;
    }

    public final String getInputText() {
        return this.inputField.getText();
    }

    public final String getRightText() {
        return this.rightText;
    }

    public void onItemAction(StorableItem item, int selectedIndex, int type) {
    }

    public void onItemsAction(StorableItem[] items, int selectedIndex, int type) {
    }

    public final void insertChild(UiComponent child, int index) {
        this.itemList.insertChild(child, index);
    }

    /**
     * Key codes 12 and 13 are the left and right soft keys. Bits 1 and 2 (value 3) are
     * set in the result after the list's own flags, so the key is reported as consumed.
     */
    public int handleKey(int keyCode) {
        // The list always sees the key first; its flags are kept and the soft-key bits are only
        // added on top.
        int result = this.itemList.handleKey(keyCode);
        switch (keyCode) {
            case 12:
                onLeftKey();
                result |= 3;
                break;
            case 13:
                onRightKey();
                result |= 3;
                break;
        }
        return result;
    }

    /**
     * The ChatPage test here (also used for press and release) differs from the title-string test
     * used in layout, so which panels shift pointer y and which shift the list can differ.
     */
    public int handlePointerDrag(int width, int height) {
        int extra = 0;
        if (this.title != null && !(this instanceof ChatPage)) {
            extra = titleBarHeight;
        }
        // Only the vertical value is moved up by the header; the first argument is passed through
        // unchanged.
        return this.itemList.handlePointerDrag(width, height - extra);
    }

    public static void setBottomMargin(boolean margin) {
        // For example, true gives a 25-pixel margin, which lifts both soft-key hit boxes by 25 px.
        bottomMargin = (margin) ? 25 : 0;
    }

    public static void setExtraHeight(int margin) {
        extraHeight = margin;
    }

    /**
     * Pointer-press handling. The soft-key labels are tested only when the list has not set bit 0.
     * A hit only records leftTapped or rightTapped; the action runs on release in handlePointerRelease.
     */
    public int handlePointerPress(int x, int y) {
        int extra = 0;
        if (this.title != null && !(this instanceof ChatPage)) {
            extra = titleBarHeight;
        }
        // The list receives y in its own coordinates, one header height higher, while the label
        // tests below use the untranslated x and y.
        int result = this.itemList.handlePointerPress(x, y - extra);
        // Bit 0 set by the list means it claimed the press, and then neither soft key can be
        // armed.
        if ((result & 0x1) != 1) {
            // The hit box starts 3 px in from the edge, is the label width plus 5 wide and
            // fontHeight plus 5 tall, and sits above bottomMargin and extraHeight. It must match
            // the box tested in handlePointerRelease.
            if ((this.leftText != null) && (CommonUtils.isInRect(x, y, this.x + 3, this.y + this.height - bottomMargin - extraHeight - fontHeight - 5, currentFont.stringWidth(this.leftText) + 5, fontHeight + 5))) {
                this.leftTapped = true;
                result |= 0x1;
            }
            // The right box ends 3 px from the right edge. For example, width 240 and a 30-pixel
            // label give a left edge of 240 - 3 - 30 - 5 = 202 and a width of 35, ending at 237.
            if ((this.rightText != null) && (CommonUtils.isInRect(x, y, this.x + this.width - 3 - currentFont.stringWidth(this.rightText) - 5, this.y + this.height - bottomMargin - extraHeight - fontHeight - 5, currentFont.stringWidth(this.rightText) + 5, fontHeight + 5))) {
                this.rightTapped = true;
                result |= 0x1;
            }
        }
        return result;
    }

    /**
     * This is the only place that refreshes the shared titleBarHeight, so a font change takes
     * effect in layout once some panel is repositioned.
     */
    public final void setY(int y) {
        titleBarHeight = fontHeight + 4;
        this.y = y;

        // The list sits one header height below the panel unless there is no title or the title is
        // the excluded string.
        this.itemList.setY(y + ((this.title != null && !"\u804a\u5929".equals(this.title)) ? titleBarHeight : 0));
    }

    public final void setHeight(int height) {
        // Here the header is counted whenever an input field exists, i.e. whenever a title was
        // given, unlike getContentHeight, which also skips the excluded title.
        int extra = this.inputField != null ? titleBarHeight : 0;
        this.height = height;
        this.itemList.setHeight(height - fontHeight - 2 - extra);
        // In modes 2, 6 and 25 the first child is sized to the whole list area, and the list is
        // refreshed so the new height takes effect.
        if ((this.itemList.getChildCount() > 0) && ((this.mode == 2) || (this.mode == 6) || (this.mode == 25))) {
            this.itemList.getChild(0).setHeight(this.height - fontHeight - 2 - extra);
            layoutItems();
        }
    }

    /**
     * Delegates to ItemList.refresh; setHeight calls it after resizing the first child.
     */
    public final void layoutItems() {
        this.itemList.refresh();
    }

    public int handlePointerRelease(int x, int y) {
        int extra = 0;
        if (this.title != null && !(this instanceof ChatPage)) {
            extra = titleBarHeight;
        }
        // The same header shift as in handlePointerPress, so press and release are tested in
        // matching coordinates.
        int result = this.itemList.handlePointerRelease(x, y - extra);
        // The soft-key flags are checked and reset only when the list did not claim the release;
        // if the list does claim it, the flags stay set until a later release reaches this branch.
        if ((result & 0x1) != 1) {
            if ((this.leftText != null) && (this.leftTapped) && (CommonUtils.isInRect(x, y, this.x + 3, this.y + this.height - bottomMargin - extraHeight - fontHeight - 5, currentFont.stringWidth(this.leftText) + 5, fontHeight + 5))) {
                // Going through handleKey also passes key 12 to the list and adds bits 1 and 2 to
                // the result, just as a real soft-key press would.
                result |= handleKey(12);
            }
            // There is no null check on rightText here; rightTapped can only be set in
            // handlePointerPress when rightText was non-null.
            if ((this.rightTapped) && (CommonUtils.isInRect(x, y, this.x + this.width - 3 - currentFont.stringWidth(this.rightText) - 5, this.y + this.height - bottomMargin - extraHeight - fontHeight - 5, currentFont.stringWidth(this.rightText) + 5, fontHeight + 5))) {
                result |= handleKey(13);
            }

            // Both flags are cleared after every release that reaches this branch, so a press on a
            // label followed by a release elsewhere does nothing.
            this.rightTapped = false;
            this.leftTapped = false;
        }
        return result;
    }

    /**
     * The inputField takes the full new width here, while the constructor gave it width minus 10;
     * paint may narrow it again when an icon is set.
     */
    public final void setWidth(int width) {
        this.width = width;
        if (this.inputField != null) {
            this.inputField.setWidth(width);
        }

        this.itemList.setWidth(width);
    }

    /**
     * The header is painted first, then the list, then the footer, so the footer is drawn over the
     * bottom of the list area. The returned flag is the OR of the children's paint results.
     */
    public boolean paint(Graphics g, int state, boolean selected) {
        boolean needFlush = false;
        if (this.inputField != null) {
            // Mode 8 skips the whole header, including the title text, even when a title exists.
            if (this.mode != 8) {
                CommonUtils.fillGradient(g, this.x, this.y, this.width, fontHeight + 4, Palette.getColor(25), Palette.getColor(26));
                if (this.iconIndex != -1) {
                    // The image holds 16-pixel frames side by side; the clip shows one frame. For
                    // example, x 0 and iconIndex 2 put the image at -16 with the clip at 16..31,
                    // which shows image pixels 32..47, the third frame.
                    int imgX = 14 + this.x + 2 - 16 * this.iconIndex;
                    int imgY = this.y + 2;
                    g.setClip(14 + this.x + 2, imgY, 16, 16);
                    g.drawImage(ImageAssets.deviceImage, imgX, imgY, 0);
                    // The clip is put back to the panel bounds after each clipped image so the
                    // following drawing is not cut to the icon box.
                    g.setClip(this.x, this.y, this.width, this.height);
                    if (this.subIconIndex != -1) {
                        // The same frame trick with 9-pixel frames, placed in the lower-right
                        // corner of the 16-pixel icon.
                        int statusX = this.x + 2 + 16 - 9 - 9 * this.subIconIndex;
                        int statusY = imgY + 16 - 9;
                        g.setClip(this.x + 2 + 16 - 9, statusY, 9, 9);
                        g.drawImage(ImageAssets.statusImage, statusX, statusY, 0);
                        g.setClip(this.x, this.y, this.width, this.height);
                    }
                    // With an icon shown, the title text moves right to leave room for it, and its
                    // width is reduced by 16 + 2 + 23 + 72 + 16 = 129 px.
                    this.inputField.setX(this.x + 16 - 2 + 23);
                    this.inputField.setWidth(getWidth() - 16 - 2 - 23 - 72 - 16);
                }
                needFlush |= this.inputField.paint(g, 0, selected);
            }
        }
        needFlush |= this.itemList.paint(g, state, selected);
        if (this.footerVisible) {
            if ((this.leftText != null) || (this.rightText != null)) {
                // The footer is the bottom fontHeight + 2 px of the panel, painted only when at
                // least one label is set.
                int softBtnTop = this.y + this.height;
                int softBtnHeight = fontHeight + 2;
                softBtnTop -= softBtnHeight;
                g.setClip(this.x, softBtnTop, this.width, softBtnHeight);

                CommonUtils.fillGradient(g, this.x, softBtnTop, this.width, softBtnHeight, Palette.getColor(1), Palette.getColor(2));
                g.setColor(Palette.getColor(3));
                g.fillRect(this.x, softBtnTop, this.width, 1);
                g.setColor(Palette.getColor(19));
                if (this.leftText != null) {
                    // The anchor 4 | 32 is LEFT | BOTTOM in MIDP Graphics, so the label's baseline
                    // box rests on the panel's bottom edge, 3 px from the left.
                    g.drawString(this.leftText, this.x + 3, softBtnTop + softBtnHeight, 4 | 32);
                }

                if (this.rightText != null) {
                    // The anchor 40 is RIGHT | BOTTOM, which right-aligns the label 3 px from the
                    // panel's right edge.
                    g.drawString(this.rightText, this.x + this.width - 3, softBtnTop + softBtnHeight, 40);
                }
            }
        }
        return needFlush;
    }

    /**
     * This helper and the three below it send an event that carries this panel under "listener";
     * the receiver tells them apart by the event code (9, 50, 8 or 10) and, for two of them, an
     * int "type".
     */
    protected final void postListenerEvent(int type) {
        Message2 evt = new Message2(9);
        evt.setParam("listener", this);
        evt.setParam("type", CommonUtils.cachedInteger(type));
        dispatchEvent(evt);
    }

    protected final void postSecondaryEvent(int type) {
        Message2 evt = new Message2(50);
        evt.setParam("listener", this);
        evt.setParam("type", CommonUtils.cachedInteger(type));
        dispatchEvent(evt);
    }

    protected final void postCloseEvent() {
        Message2 evt = new Message2(8);
        evt.setParam("listener", this);
        dispatchEvent(evt);
    }

    protected final void postRefreshEvent() {
        Message2 evt = new Message2(10);
        evt.setParam("listener", this);
        dispatchEvent(evt);
    }

    /**
     * Sent to the owner rather than handled by this panel, so the redraw is done by whatever owns
     * the panel.
     */
    public final void repaint() {
        Message2 evt = new Message2(1);
        getOwner().dispatchEvent(evt);
    }

    public final void removeAllChildren() {
        this.itemList.removeAllChildren();
    }

    public final void removeChild(UiComponent child) {
        this.itemList.removeChild(child);
    }

    public final void removeChildAt(int index) {
        this.itemList.removeChildAt(index);
    }

    public final void moveToItem(UiComponent item) {
        this.itemList.moveToItem(item);
    }

    public final void resetScroll(int offset) {
        this.itemList.resetScroll(0);
    }

    public final int findItemIndex(UiComponent item) {
        return this.itemList.indexOfChild(item);
    }

    public final void setCurrentItem(UiComponent item) {
        this.itemList.setCurrentItem(item);
    }

    public final void focusItem(UiComponent item) {
        this.itemList.setCurrentItem(item);
    }

    public final UiComponent getCurrentItem() {
        return this.itemList.getCurrentItem();
    }

    public final void setLeftText(String text) {
        this.leftText = text;
    }

    /**
     * Needs a titled panel; the width is set again after the text changes.
     */
    public final void setInputText(String text) {
        this.inputField.setText(text);
        this.inputField.setWidth(this.inputField.getWidth2());
    }

    public final void setIconIndexes(int iconIndex, int subIconIndex) {
        this.iconIndex = iconIndex;
        this.subIconIndex = subIconIndex;
        // This sets an absolute x of 5 or 23 without adding this.x; paint moves the field again to
        // this.x + 37 whenever an icon is set.
        this.inputField.setX((iconIndex == -1) ? 5 : 23);
    }

    public final void setRightText(String text) {
        this.rightText = text;
    }

    public void onResult(UserInfo subject) {
    }

    public final void handleSystemEvent(int totalTime) {
    }

    /**
     * The branch is chosen by the request type, and mostly by the response code inside it; types
     * with an empty case, and any type not listed, are ignored.
     */
    public void handleServerResponse(Request resp) {
        int code = resp.getResponseCode();
        switch (resp.getType()) {
            case 209:
                String sipUri = "";
                String mobileNumber = "";
                // Each row of the "object" parameter supplies a mobile number in column 0; a null
                // row keeps the previous row's number.
                String[][] inviteResult = (String[][]) resp.getParam("object");
                for (int j = 0; j < inviteResult.length; j++) {
                    if (inviteResult[j] != null) {
                        mobileNumber = inviteResult[j][0];
                    }
                    // A non-200 response reports the error once per row; reportAddError shows
                    // nothing for code 200 and a generic message for unknown codes.
                    if (resp.getResponseCode() != 200) {
                        reportAddError(resp.getResponseCode(), sipUri, mobileNumber, 0);
                    } else {
                        ConfirmDialog confirm = new ConfirmDialog(this, 0, "确定", new Message2(11), "邀请已发送!");

                        Message2 request = new Message2(13);
                        request.setParam("floater", confirm);
                        super.dispatchEvent(request);
                        // Each result row gives the address in column 0 and a code in column 7,
                        // which defaults to 200 and is carried over from the previous row when the
                        // column is null.
                        String[][] addResult = (String[][]) resp.getResult();
                        int code1 = 200;
                        if (addResult != null) {
                            for (int k = 0; k < addResult.length; k++) {
                                if (addResult[k][0] != null) {
                                    sipUri = addResult[k][0];
                                }
                                if (addResult[k][7] != null) {
                                    code1 = Integer.valueOf(addResult[k][7]).intValue();
                                }
                                reportAddError(code1, sipUri, mobileNumber, 0);
                            }
                        }
                        String boss;
                        // Only the literal string "true" in the "boss" parameter queues Request
                        // 357, using the last address found in the result rows.
                        if ((boss = (String) resp.getParam("boss")) != null) {
                            if ("true".equals(boss)) {
                                Request request1 = new Request(357, null);
                                request1.setParam("user id", sipUri);
                                PrinofenContext.getPrinofenAgent().enqueue(request1);
                            }
                        }

                    }
                }
                break;
            case 212:
                if (resp.getResponseCode() == 200) {
                    if (resp != null) {
                        Hashtable result = null;
                        if ((result = (Hashtable) resp.getResult()) != null) {
                            int successInvite = 0;
                            int existSuccess = 0;
                            int existed = 0;
                            StringBuffer mess = new StringBuffer();
                            Enumeration e = result.keys();
                            // A single entry shows the message for its code, and an unlisted code
                            // shows nothing. Several entries are counted instead: 200 and 438 in
                            // the first counter, 434 in the second, and every other code in the
                            // third, whose sentence reports failed invites. For example, codes
                            // 200, 434 and 441 give one clause each. An empty table also takes
                            // this counting path and shows an empty message.
                            if (result.size() == 1) {
                                String value = (String) result.get((String) e.nextElement());
                                switch (Integer.valueOf(value).intValue()) {
                                    case 200:
                                        showMessage("邀请已发送成功", 0);
                                        break;
                                    case 441:
                                        showMessage("被邀请者已被管理员拒绝加入", 0);
                                        break;
                                    case 434:
                                        showMessage("被邀请者已是该群成员", 0);
                                        break;
                                    case 439:
                                        showMessage("被邀请者没有开通飞信服务", 0);
                                        break;
                                    case 437:
                                        showMessage("被邀请者加入群数量已达上限", 0);
                                        break;
                                    case 409:
                                        showMessage("群成员数量已达上限", 0);
                                        break;
                                    case 440:
                                        showMessage("被邀请者不是您的好友", 0);
                                        break;
                                    case 442:
                                        showMessage("超过当天重新邀请次数", 0);
                                        break;
                                    case 438:
                                        showMessage("您已经邀请过该好友", 0);
                                }
                            } else {
                                while (e.hasMoreElements()) {
                                    String key = (String) result.get((String) e.nextElement());
                                    if ((key.equals("200")) || (key.equals("438"))) {
                                        existSuccess++;
                                    } else if (key.equals("434")) {
                                        existed++;
                                    } else {
                                        successInvite++;
                                    }
                                }
                                if (existSuccess != 0) {
                                    mess.append(new StringBuffer().append(existSuccess).append("个好友已成功发送邀请；").toString());
                                }
                                if (existed != 0) {
                                    mess.append(new StringBuffer().append(existed).append("个好友已经是该群成员；").toString());
                                }
                                if (successInvite != 0) {
                                    mess.append(new StringBuffer().append(successInvite).append("个好友邀请发送失败；").toString());
                                }
                                showMessage(mess.toString(), 0);
                            }
                        }
                    }
                } else {
                    showMessage("邀请发送失败", 0);
                }
                break;
            case 306:
                if (resp.getResponseCode() == 200) {
                    // On success the dialog's confirm event is a Message2 of type 18 instead of
                    // the usual 11, and the method returns without showing the failure text.
                    ConfirmDialog dialog = new ConfirmDialog(this, 0, "确定", new Message2(18), "您的飞信业务已退订成功！\n确定后退出飞信。");
                    Message2 request = new Message2(13);
                    request.setParam("floater", dialog);
                    dispatchEvent(request);
                    return;
                }
                showMessage("您的飞信业务退订失败，请重试！", 0);
                break;
            case 210:
                break;
            case 315:
                break;
            case 214:
                showMessage(resp.getResponseCode() == 200 ? "保存成功" : "保存失败", 0);
                break;
            case 211:
                break;
            case 304:
                showMessage(resp.getResponseCode() == 200 ? "保存成功" : "保存失败", 0);
                break;
            case 337:
                break;
            case 312:
                // The response's result is forwarded in an event of type 7 with target 8.
                dispatchEvent(createTargetEvent(8, resp.getResult()));
                break;
            case 311:
                Integer type = (Integer) resp.getParam("conversation_type");
                // Only conversation types 1, 2, 3 and 6 forward the whole response; any other type
                // does nothing.
                switch (type.intValue()) {
                    case 1:
                    case 2:
                    case 3:
                    case 6:
                        dispatchEvent(createTargetEvent(8, resp));
                }
                break;
            case 316:
                break;
            case 323:
                if (resp.getResponseCode() == 520) {
                    showMessage("您的组数量已达上限！", 0);
                }
                break;
            case 331:
                int type1 = resp.getResponseCode();
                // The default text is the response's own result string, replaced for known codes;
                // nothing is shown if it stays null.
                String result1 = (String) resp.getResult();
                switch (type1) {
                    case 202:
                        result1 = "重新申请成功";
                        break;
                    case 406:
                        result1 = "高级群处于冻结期";
                        break;
                    case 403:
                        result1 = "群组状态是禁用状态";
                        break;
                    case 404:
                        result1 = "群不存在";
                        break;
                    case 400:
                        result1 = "请求格式错误";
                        break;
                    case 409:
                        result1 = "您加入的群数量已达上限";
                        break;
                    case 522:
                        result1 = "超过当天重新申请次数";
                        break;
                    case 521:
                        result1 = "群组的验证方式是“全部拒绝”";
                        break;
                    case 520:
                        result1 = "要加入的群组人数已经达到上限";
                        break;
                    case 461:
                        result1 = "已经是该群组成员";
                        break;
                    case 500:
                        result1 = "服务器内部错误";
                }
                if (result1 != null) {
                    showMessage(result1, 0);
                }
                break;
            case 329:
                int resultCode = resp.getResponseCode();
                // Only failures are shown, and codes not listed use the default server-error text
                // set just above.
                if (resultCode != 200) {
                    String failReason = "服务器内部错误";
                    switch (resultCode) {
                        case 404:
                            failReason = "该用户不存在";
                            break;
                        case 400:
                            failReason = "请求格式错误";
                            break;
                        case 520:
                            failReason = "超过最大好友数量，添加失败.";
                            break;
                        case 500:
                            failReason = "服务器内部错误";
                    }
                    showMessage(failReason, 0);
                }
                break;
            case 330:
                switch (code) {
                    case 404:
                        showMessage("群不存在", 0);
                        break;
                    case 400:
                        showMessage("请求格式错误", 0);
                        break;
                    case 434:
                        showMessage("已经是该群组成员", 0);
                        break;
                    case 409:
                        showMessage("群成员数量已达上限", 0);
                        break;
                    case 437:
                        showMessage("您加入群数量已达上限", 0);
                        break;
                    case 438:
                        showMessage("请求者不是该群的被邀请者", 0);
                        break;
                    case 439:
                        showMessage("请求者没有开通飞信服务", 0);
                        break;
                    case 500:
                        showMessage("服务器内部错误", 0);
                }
                break;
            case 326:
                int result2 = resp.getResponseCode();
                // Like type 329, but with a different message for code 520.
                if (result2 != 200) {
                    String mess1 = "服务器内部错误";
                    switch (result2) {
                        case 404:
                            mess1 = "该用户不存在";
                            break;
                        case 400:
                            mess1 = "请求格式错误";
                            break;
                        case 520:
                            mess1 = "超过黑名单好友数量上限。";
                    }
                    showMessage(mess1, 0);
                }
                break;
        }
    }

    /**
     * Code 200 returns silently, each listed code shows its own message, and any other code falls
     * through to a generic message naming mobileNumber. The position argument is passed on as the
     * dialog mode.
     */
    public final void reportAddError(int code, String sipUri, String mobileNumber, int position) {
        String mess = "";
        switch (code) {
            case 200:
                return;
            case 404:
                mess = new StringBuffer().append("不存在").append(mobileNumber).append("用户").toString();
                showMessage(mess, position);
                return;
            case 406:
                mess = "包含敏感词";
                showMessage(mess, position);
                return;
            case 400:
                mess = new StringBuffer().append(mobileNumber).append("请求格式错误").toString();
                showMessage(mess, position);
                return;
            case 421:
                showMessage(new StringBuffer().append("请求").append(mobileNumber).append("过于频繁").toString(), position);
                return;
            case 495:
                showMessage("用户能力被阻止", position);
                return;
            case 486:
                showMessage(new StringBuffer().append("请求").append(mobileNumber).append("过于频繁").toString(), position);
                return;
            case 500:
                showMessage("服务器内部错误", position);
                return;
            case 521:
                // Looks up the existing contact by sipUri (kind 0) and lists the names of the
                // groups it belongs to.
                Contact2 contact = (Contact2) PrinofenContext.getPrinofenAgent().findAccount(sipUri, 0);
                String[] groupIds = contact.getGroupNames();
                String[] groupNames = new String[groupIds.length];
                StringBuffer displayName = new StringBuffer();
                for (int i = 0; i < groupIds.length; i++) {
                    // An empty id and the three Constants ids map to fixed labels; any other id is
                    // looked up as a GroupInfo (kind 4). For example, ids {"", "g1"} give the
                    // unassigned label, then ";", then the name stored for "g1".
                    if ("".equals(groupIds[i])) {
                        groupNames[i] = "未分组";
                    } else if (Constants.BLACKLIST.equals(groupIds[i])) {
                        groupNames[i] = "黑名单";
                    } else if (Constants.RECENT.equals(groupIds[i])) {
                        groupNames[i] = "最近联系人";
                    } else if (Constants.STRANGER.equals(groupIds[i])) {
                        groupNames[i] = "陌生人";
                    } else {
                        GroupInfo groupIem = (GroupInfo) PrinofenContext.getPrinofenAgent().findAccount(groupIds[i], 4);
                        groupNames[i] = groupIem.getName();
                    }
                    displayName.append(groupNames[i]);

                    if (i < groupIds.length - 1) {
                        displayName.append(";");
                    }
                }
                mess = new StringBuffer().append("该好友").append(mobileNumber).append("已存在，所在组为").append("\"").append(displayName.toString()).append("\"").toString();
                showMessage(mess, position);
                return;
            case 520:
                mess = "超过最大好友数量，添加失败.";
                showMessage(mess, position);
                return;
        }

        mess = new StringBuffer().append("不能添加").append(mobileNumber).append("为好友").toString();
        showMessage(mess, position);
    }

    /**
     * The mode argument is the ConfirmDialog's own mode, not this.mode. The dialog's confirm event
     * is a Message2 of type 11, and the dialog travels in an event of type 13 under "floater".
     */
    public final void showMessage(String message, int mode) {
        ConfirmDialog confirm = new ConfirmDialog(this, mode, "确定", new Message2(11), message);
        Message2 request = new Message2(13);
        request.setParam("floater", confirm);
        dispatchEvent(request);
    }

    /**
     * Shows a dialog and returns false for a null or empty name, for one of the four fixed system
     * labels, or for an exact, case-sensitive match with an existing group name; a null group list
     * counts as no groups.
     */
    public final boolean isValidGroupName(String groupName) {
        if ((groupName == null) || (groupName.equals(""))) {
            showMessage("组名不能为空！", 0);
            return false;
        }
        if ((!groupName.equals("未分组")) && (!groupName.equals("陌生人")) && (!groupName.equals("最近联系人")) && (!groupName.equals("黑名单"))) {
            StorableItem[] allGroups = (StorableItem[]) PrinofenContext.getPrinofenAgent().getAccounts(4);
            if (allGroups != null) {
                for (int i = 0; i < allGroups.length; i++) {
                    if (groupName.equals(((GroupInfo) allGroups[i]).getName())) {
                        showMessage("组名与已有组重复！", 0);
                        return false;
                    }
                }
            }
        } else {
            showMessage("组名不能与系统组相同！", 0);
            return false;
        }
        return true;
    }

    /**
     * Event 37 is dispatched on the given component, not on a panel.
     */
    protected static void requestBack(CompositeComponent origin) {
        origin.dispatchEvent(new Message2(37));
    }

    public final void markDone(boolean success) {
        this.done = true;
    }

    public final boolean isDone() {
        return this.done;
    }

    /**
     * The target is wrapped as a cached Integer, unlike createNavigationEvent, whose target is the
     * panel object itself.
     */
    protected static Message2 createTargetEvent(int target, Object data) {
        Message2 evt = new Message2(7);
        evt.setParam("target", CommonUtils.cachedInteger(target));
        evt.setParam("object", data);
        return evt;
    }

    /**
     * Builds the same kind of event, type 13 with "floater", that showMessage dispatches.
     */
    protected Message2 createFloaterEvent(SimpleItem floater) {
        Message2 evt = new Message2(13);
        evt.setParam("floater", floater);
        return evt;
    }

    /**
     * Type 14 with the popup under "floater", the same key that the type 13 events use.
     */
    protected static Message2 createConfirmEvent(PopupMenu popup) {
        Message2 evt = new Message2(14);
        evt.setParam("floater", popup);
        return evt;
    }

    protected static Message2 createNavigationEvent(ChatPanel screen) {
        Message2 evt = new Message2(32);
        evt.setParam("target", screen);
        return evt;
    }

    public final int getIconIndex() {
        return this.iconIndex;
    }

    public void handleEvent(Event evt) {
    }

    public final String getTag() {
        return this.tag;
    }

    /**
     * Like repaint, this goes through the owner; the target is a Displayable rather than a panel.
     */
    protected final void showScreen(Displayable p) {
        Message2 evt = new Message2(55);
        evt.setParam("target", p);
        getOwner().dispatchEvent(evt);
    }

    /**
     * The event is dispatched on the target panel, not on the calling panel, so the object goes to
     * the target's handling.
     */
    protected static void sendObjectTo(Object obj, ChatPanel target) {
        Message2 evt = new Message2(60);
        evt.setParam("object", obj);
        target.dispatchEvent(evt);
    }

    public final int getScrollY() {
        return this.itemList.getScrollY();
    }
}
