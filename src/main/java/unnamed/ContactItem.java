/*
 * Draws one contact row in a list. The constructor copies presence code, kind, level, order,
 * presence time, display name and favorite flag from its Contact2 source once. paint draws from
 * that copy, so later changes to the source are not shown, while getLabel and getOptions read the
 * source live. paint draws a status icon, then the truncated name 28 pixels to the right, each
 * under its own clip, and restores the caller's clip in between.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 联系人列表中的一项。
 */
public final class ContactItem extends MenuItem {
	final Contact2 source;
	private int presenceCode; 
	private int presenceIcon;
	private String nickname;
	private int groupId;
	private String signature;
	private int mood;   
	private boolean expanded; 
	boolean selected;

	public ContactItem(Contact2 source) {
		this.source = source;

		presenceCode = this.source.getCode();
		presenceIcon = this.source.getKind();
		mood = this.source.getLevel();
		groupId = this.source.getOrder();
		signature = this.source.getPresenceTime();
		nickname = this.source.getShowName();
		expanded = this.source.isFavorite();
	}

	public final String[] getOptions() {
		return source.getGroupNames();
	}

	public final String getLabel() {
		return source.getShowName();
	}

	public final boolean paint(Graphics graphics, int x, int y, int w, int h,
			boolean focused) {
		int clipX =0;
		int clipY = 0;
		int clipWidth = 0;
		int clipHeight = 0;

		clipX = graphics.getClipX();
		clipY = graphics.getClipY();
		clipWidth = graphics.getClipWidth();
		clipHeight = graphics.getClipHeight();
		graphics.clipRect(x, y, w, h);

		// The icon is centred for a 16-pixel height; for h = 24 it is drawn at y + 4.
		CommonUtils.drawContactIcon(graphics, false, presenceCode, presenceIcon,
				mood, signature, expanded, groupId, x, y + (h - 16 >> 1));

		graphics.setColor(source.hasNote() ? 0xff0000 : 0xffffff);

		// The caller's clip is restored before narrowing again because clipRect only intersects,
		// so the icon's clip could never widen to reach the text area.
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		graphics.clipRect(x + 28, y, w, h);

		graphics.setColor(focused ? Palette
				.getColor(19) : Palette.getColor(18));
		
		graphics.drawString(CommonUtils.truncateText(w - 28,
				UiComponent.currentFont, nickname), x + 28, y
				+ (h - UiComponent.fontHeight >> 1), 0);

		return false;
	}
}
