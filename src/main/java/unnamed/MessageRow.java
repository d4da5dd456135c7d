/*
 * One selectable list row built from a GroupDetail. The constructor copies its fields, shifts the
 * parsed date-time forward by eight hours and splits it into date and time strings. Painting draws
 * an optional focus gradient, the name on the left and the date on the right. A tap activates the
 * row only after it has been painted focused, sending event 130.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MessageRow extends UiComponent {
	private String title;
	private String id;
	private String dateText;
	private String messageBody;
	private String[] recipients;
	private String timeString;
	private String[] members;
	private String[] admins;
	private boolean highlighted;
	private WrappedTextItem nameText;
	private WrappedTextItem timeText;
	public GroupDetail record;

	public MessageRow(CompositeComponent parent, int x, int y, int width, int height, String content, GroupDetail item) {
		// Row height is fixed at 25 whatever height is passed.
		super(parent, x, y, width, 25);
		this.record = item;
		this.id = item.getId();
		this.dateText = item.getTitle();
		this.messageBody = item.getMessage();
		this.recipients = item.getMembers();
		this.members = item.getTags();
		this.admins = item.getAdmins();
		String[] dateParts = null;
		// The first five parts of the parsed title are read as integers, so a non-numeric part
		// makes the constructor throw NumberFormatException.
		String[] shifted = CommonUtils.shiftForward8Hours(
				Integer.valueOf((dateParts = CommonUtils.parseDateTimeRange(this.dateText))[0]).intValue(),
				Integer.valueOf(dateParts[1]).intValue(), Integer.valueOf(dateParts[2]).intValue(),
				Integer.valueOf(dateParts[3]).intValue(), Integer.valueOf(dateParts[4]).intValue());
		this.dateText = new StringBuffer().append(shifted[0]).append("-").append(shifted[1]).append("-")
				.append(shifted[2]).toString();
		this.timeString = new StringBuffer().append(shifted[3]).append(":").append(shifted[4]).toString();
		this.title = content;
		String groupName = content;
		this.nameText = new WrappedTextItem(parent, 0, 0, 0, 0, groupName, 2);
		groupName = this.dateText;
		// The right-hand text shows dateText; timeString is only available through getTime.
		this.timeText = new WrappedTextItem(parent, 0, 0, 0, 0, groupName, 0);
	}

	public final String getMessage() {
		return this.messageBody;
	}

	public final String[] getRecipients() {
		return this.recipients;
	}

	public final String getId() {
		return this.id;
	}

	public final String getTime() {
		return this.timeString;
	}

	public final String getName() {
		return this.title;
	}

	public final String[] getMembers() {
		return this.members;
	}

	public final String[] getAdmins() {
		return this.admins;
	}

	public final GroupDetail getRecord() {
		return this.record;
	}

	public final String getDateText() {
		return this.dateText;
	}

	public final boolean paint(Graphics g, int dy, boolean focused) {
		int cx = g.getClipX();
		int cy = g.getClipY();
		int cw = g.getClipWidth();
		int ch = g.getClipHeight();
		if (focused) {
			g.setColor(Palette.getColor(19));
			// Focus background: for height 25 the upper gradient covers 15 pixels and the lower,
			// reversed one covers 10, with a 1-pixel line at top and bottom.
			CommonUtils.fillGradient(g, this.x, this.y + dy, this.width, this.height * 3 / 5,
					Palette.getColor(8), Palette.getColor(9));
			CommonUtils.fillGradient(g, this.x, this.y + dy + this.height * 3 / 5, this.width,
					(this.height << 1) / 5, Palette.getColor(9), Palette.getColor(8));
			g.setColor(Palette.getColor(32));
			g.fillRect(this.x, this.y + dy, this.width, 1);
			g.fillRect(this.x, this.y + dy + this.height - 1, this.width, 1);
			// Remembered for handlePointerRelease, which only activates a row that was drawn
			// focused.
			this.highlighted = true;
		} else {
			this.highlighted = false;
		}

		g.setClip(cx, cy, cw, ch);
		int tw = this.currentFont.stringWidth(this.nameText.getText());
		int dw = this.currentFont.stringWidth(this.timeText.getText());
		// The name is capped so it stops 5 pixels short of the date: width 240 and date width 60
		// give at most 175.
		int maxWidth = this.width - dw - 5;
		// Centres the name text vertically within the row.
		int baseY = this.y + (this.height - this.nameText.getHeight() >> 1);
		int innerPad = tw > maxWidth ? maxWidth : tw;
		this.nameText.setY(baseY);
		this.nameText.setX(this.x + 5);
		this.nameText.setWidth(innerPad);
		boolean needRepaint = false;
		needRepaint |= this.nameText.paint(g, dy, focused);
		g.setClip(cx, cy, cw, ch);
		this.timeText.setY(baseY);
		// Placed from the row width alone, without adding this.x.
		this.timeText.setX(this.width - dw - 3);
		this.timeText.setWidth(dw);
		needRepaint |= this.timeText.paint(g, dy, focused);
		g.setClip(cx, cy, cw, ch);
		return needRepaint;
	}

	public final boolean isSelectable() {
		return true;
	}

	protected final int getMinHeight() {
		return this.height;
	}

	public final int handleKey(int key) {
		int res = 0;
		switch (key) {
			case 11:
				this.sendEvent(130, this);
				res = 3;
				break;
			// Keys 16 and 17 return 2 without any action.
			case 16:
			case 17:
				res = 2;
		}

		return res;
	}

	public final int handlePointerDrag(int x, int y) {
		return 0;
	}

	public final int handlePointerPress(int x, int y) {
		int res = 0;
		return CommonUtils.isInRect(x, y, 0, this.y + 25, this.width, this.height) ? 3 : res;
	}

	public final int handlePointerRelease(int x, int y) {
		int res = 0;
		if (this.highlighted) {
			// The first tap on an unfocused row just returns 3; a tap on the highlighted row
			// activates it through handleKey(11).
			if (CommonUtils.isInRect(x, y, 0, this.y + 25, this.width, this.height)) {
				res = this.handleKey(11);
			}
		} else if (CommonUtils.isInRect(x, y, 0, this.y + 25, this.width, this.height)) {
			res = 3;
		}

		return res;
	}
}
