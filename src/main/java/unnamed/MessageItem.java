/*
 * Draws one row of a conversation list: an icon chosen by session type, a title, a hint and an
 * unread-count badge. setMessage takes the title and hint from a Session and prepares the labels
 * through updateLabels. paint repositions and draws three WrappedTextItem labels on every call,
 * using editLabel for the hint when the row is highlighted and subLabel otherwise. Key 11, or a
 * pointer release inside the row, sends event 127 carrying this row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageItem extends UiComponent
{
    /**
     * Hint label for the unhighlighted row; paint sets its text.
     */
    private WrappedTextItem subLabel;
    /**
     * Hint label for the highlighted row; its text comes from updateLabels only.
     */
    private WrappedTextItem editLabel;
    private WrappedTextItem mainLabel;
    public Session message;
    public String title;
    public String hint;
    /**
     * Remembers whether the last paint was highlighted, so losing the highlight re-runs
     * updateLabels once.
     */
    private boolean highlighted;
    public int unreadCount;

    public MessageItem(CompositeComponent parent, int x, int y, int width, int height)
    {
        // The height argument is ignored; the row is fontHeight+8 tall for fonts taller than 21,
        // otherwise 28, so 16 gives 28 and 24 gives 32.
        super(parent, 0, 0, width, 25);
        this.height = fontHeight > 21 ? fontHeight + 8 : 28;
        mainLabel = new WrappedTextItem(parent, this.x, this.y, this.width, 25, "", 2);
        subLabel = new WrappedTextItem(parent, this.x, this.y, this.width, 25, "", 2);
        editLabel = new WrappedTextItem(parent, this.x, this.y, this.width, 25, "", 3);
    }

    public final boolean isSelectable()
    {
        return true;
    }

    public final int getHeight()
    {
        return fontHeight > 21 ? fontHeight + 8 : 28;
    }

    protected final int getMinHeight()
    {
        return getHeight();
    }

    public final void setMessage(Session sms)
    {
        message = sms;
        Message lastMessage = message.getLastMessage();
        unreadCount = message.getUnreadCount();
        // Types 8, 9, 11 and 12 set a fixed title and return without touching the hint or the
        // labels. Type 14 also builds the hint from the listener's shown name. Other types take
        // the hint from the last message's payload when it is a String, and the title from
        // joinNames.
        switch (message.getType())
            {
            case 8:
                title = "\u7533\u8BF7\u6DFB\u52A0\u597D\u53CB";
                return;

            case 9:
                title = "\u9080\u8BF7\u52A0\u5165\u7FA4";
                return;

            case 14:
                title = "\u7CFB\u7EDF\u6D88\u606F";
                hint = (new StringBuffer()).append(message.getListener().getShowName()).append("\u5DF2\u662F\u4F60\u7684\u597D\u53CB\uFF0C\u5FEB\u53BB\u6253\u4E2A\u62DB\u547C\u5427\uFF01").toString();
                break;

            case 11:
                title = "\u7533\u8BF7\u52A0\u5165\u7FA4";
                return;

            case 12:
                title = "\u6210\u529F\u52A0\u5165\u7FA4";
                return;

            default:
                Object content;
                if (lastMessage != null && ((content = lastMessage.getPayload()) instanceof String))
                    hint = (String)content;
                String s1 = title;
                title = message.joinNames();
                // Relayout is skipped when the title equals the previous one and editLabel already
                // has text.
                if (!"".equals(editLabel.getText()) && title.equals(s1))
                    return;
                break;
            }
        updateLabels(title, hint);
    }

    public final int handleKey(int siblingHeight)
    {
        // Only key 11 is handled, reporting 3; every other key returns 0.
        if (siblingHeight == 11)
        {
            sendEvent(127, ((Object) (this)));
            return 3;
        } else
        {
            return 0;
        }
    }

    public final int handlePointerPress(int pointerX, int pointerY)
    {
        int navResult = 0;
        // The hit area starts at x 0 and uses the row's own y, width and height.
        if (CommonUtils.isInRect(pointerX, pointerY, 0, y, width, height))
            navResult = 1;
        return navResult;
    }

    public final int handlePointerRelease(int pointerX, int pointerY)
    {
        int navResult = 0;
        // A release inside the row acts as key 11 whether or not the press landed there.
        if (CommonUtils.isInRect(pointerX, pointerY, 0, y, width, height))
            navResult = handleKey(11);
        return navResult;
    }

    public final int handlePointerDrag(int rowY, int parentHeight)
    {
        return 0;
    }

    public final boolean paint(Graphics g, int offsetX, boolean highlighted)
    {
        boolean repainted = false;
        if (message != null)
        {
            // The clip is saved first and restored before each label and at the end, because the
            // highlight fill narrows it with clipRect.
            int originalClipX = g.getClipX();
            int originalClipY = g.getClipY();
            int originalClipWidth = g.getClipWidth();
            int originalClipHeight = g.getClipHeight();
            g.setColor(Palette.getColor(18));
            
            if (highlighted)
            {
                this.highlighted = true;
                // offsetX is added to y as a vertical scroll offset.
                int rowY = y + offsetX;
                g.clipRect(x, rowY, width, height);
                g.setColor(Palette.getColor(19));
                // The top three fifths shade from color 8 to 9 and the bottom two fifths back
                // again; for a height of 28 that is 16 and 11 pixels, framed by one-pixel lines.
                CommonUtils.fillGradient(g, x, rowY, width, height * 3 / 5, Palette.getColor(8), Palette.getColor(9));
                CommonUtils.fillGradient(g, x, rowY + height * 3 / 5, width, (height << 1) / 5, Palette.getColor(9), Palette.getColor(8));
                g.setColor(Palette.getColor(32));
                g.fillRect(x, rowY, width, 1);
                g.fillRect(x, (rowY + height) - 1, width, 1);
            }
            else if (this.highlighted)
            {
                this.highlighted = false;
                updateLabels(title, hint);
            }
            
            // Index of the icon cell in tabIconImage; type 1 uses 6 when it has more than one
            // entry, and cell 0 is the badge background.
            int iconIndex = 3;
            switch (message.getType())
            {
            case 1:
                iconIndex = message.getEntryCount() <= 1 ? 3 : 6;
                break;

            case 2:
            case 5:
                iconIndex = 1;
                break;

            case 6:
                iconIndex = 7;
                break;

            case 10:
            case 11:
            case 14:
                iconIndex = 5;
                break;
            }
            
            int iconX = x + 10;
            // The 23-pixel icon is centered as if it were 21 tall; for example, a height of 28
            // puts it 3 pixels down.
            int iconY = (y + offsetX + (height - 21 >> 1));
            CommonUtils.drawClippedImage(g, ImageAssets.tabIconImage, iconX, iconY, 23, 23, iconIndex);
            int textStartX = iconX + 25 + 5;
            int textStartY = (y + offsetX + (height - fontHeight >> 1));
            // Width left for text after the 10-pixel margins, the 25-pixel icon slot and a 5-pixel
            // gap; a row 240 wide gives 190, or 165 with a badge.
            int textAvailWidth = ((width - 10) - 10 - 25) - 5;
            // Leave room for the unread badge
            if (unreadCount > 0)
                textAvailWidth -= 25;
            g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
            
            mainLabel.setX(textStartX);
            mainLabel.setY(textStartY);
            mainLabel.setText(title);
            mainLabel.setWidth(textAvailWidth);
            repainted = mainLabel.paint(g, 0, highlighted);
            // The hint starts 5 pixels past the title's width and is drawn only while that offset
            // is under 70 percent of the text width. With a width of 190, an offset of 130 gives
            // 1300/190 = 6, so it is drawn; 135 gives 7, so it is not.
            int subLabelX = mainLabel.getWidth() + 5;
            if (hint != null && hint.length() > 0)
                if (subLabelX * 10 / textAvailWidth < 7)
                {
                    g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
                    
                    if (highlighted)
                    {
                        editLabel.setX(textStartX + subLabelX);
                        editLabel.setY(textStartY);
                        editLabel.setWidth(textAvailWidth - subLabelX);
                        repainted |= editLabel.paint(g, 0, highlighted);
                    }
                    else
                    {
                        subLabel.setX(textStartX + subLabelX);
                        // Three leading spaces, matching the text updateLabels gives editLabel.
                        subLabel.setText((new StringBuffer()).append("   ").append(hint).toString());
                        subLabel.setWidth(textAvailWidth - subLabelX);
                        subLabel.setY(textStartY);
                        repainted |= subLabel.paint(g, 0, highlighted);
                    }
                }
            
            if (unreadCount > 0)
            {
                int badgeRightX = x + width - 10;
                g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
                CommonUtils.drawClippedImage(g, ImageAssets.tabIconImage, badgeRightX - 23, iconY, 23, 23, 0);
                // Anchor 24 is RIGHT|TOP, so the count is right-aligned at a point that centers it
                // in the 25-pixel slot ending at badgeRightX; a count 7 pixels wide ends 9 pixels
                // left of that edge.
                int badgeTextX = badgeRightX - (25 - currentFont.stringWidth((new StringBuffer()).append(unreadCount).append("").toString()) >> 1);
                g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
                g.setColor(Palette.getColor(21));
                g.drawString((new StringBuffer()).append(unreadCount).append("").toString(), badgeTextX, textStartY - 1, 24);
            }
            g.setClip(originalClipX, originalClipY, originalClipWidth, originalClipHeight);
        }
        return repainted;
    }

    public final void updateLabels(String mainText, String subText)
    {
        // Sets mainLabel's text so its width can be measured, then applies the same 70 percent
        // rule as paint before filling editLabel. paint overwrites editLabel's position and width
        // before drawing it.
        int textStartX = x + 10 + 25 + 5 + 5;
        int textAvailWidth = ((width - 10) - 10 - 25) - 5;
        mainLabel.setText(mainText);
        int subLabelX = mainLabel.getWidth() + 5;
        if (subText != null && subText.length() > 0)
            if (subLabelX * 10 / textAvailWidth < 7)
            {
                editLabel.setX(textStartX + subLabelX);
                editLabel.setText((new StringBuffer()).append("   ").append(subText).toString());
                editLabel.setWidth(textAvailWidth - subLabelX);
            }
    }
}
