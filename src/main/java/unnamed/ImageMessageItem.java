/*
 * Shows one chat message as a time line stacked above the message text, using two WrappedTextItem
 * children whose vertical positions are set at paint time. Empty text is replaced by a
 * placeholder. Key code 11, or a pointer release inside the item's bounds, sends event 135 with
 * this item as its source.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ImageMessageItem extends UiComponent {
	WrappedTextItem textItem;
	WrappedTextItem timeItem;
	private boolean ownMessage;

	public ImageMessageItem(CompositeComponent owner,int x0,int y0,int Width,int h,String text,boolean ownmessage,String time) {
		super(owner, x0, y0, Width, h);
		ownMessage=ownmessage;
        String text2=text;
        // An empty string is shown as a placeholder label, while a null text passes through
        // unchanged.
        if("".equals(text2))
        	text2="[图片]";
        // Both children start at y 0 because paint places them relative to this item's y.
        timeItem=new WrappedTextItem(owner, x + 5, 0, width - 10, fontHeight, time, 2);
        textItem=new WrappedTextItem(owner, x + 5, 0, width - 10, fontHeight, text2, 1);
        timeItem.setThemeColored(false);
        textItem.setThemeColored(false);
	}

	public final boolean isSelectable() {
		return true;
	}

	protected final int getMinHeight() {
		return 0;
	}

	public final int handleKey(int item) {
		// Only key code 11 is handled, returning 3; any other code returns 0.
		if (item == 11) {
			sendEvent(135, this);
			return 3;
		}
		return 0;
	}

	public final int handlePointerDrag(int maxWidth, int maxHeight) {
		return 0;
	}

	/**
	 * A press only reports a hit and sends no event; the event fires on release.
	 */
	public final int handlePointerPress(int x, int y) {
		return CommonUtils.isInRect(x, y, this.x, this.y, width, getHeight()) ? 3
				: 0;
	}

	/**
	 * A point inside the bounds fires event 135 and reports 3, matching handleKey's hit
	 * for code 11.
	 */
	public final int handlePointerRelease(int x, int y) {
		if (CommonUtils.isInRect(x, y, this.x, this.y, width, getHeight())) {
			sendEvent(135, this);
			return 3;
		}

		return 0;
	}

	public final String getText() {
		return timeItem.getText()+"\r\n"+textItem.getText();
	}

	/**
	 * The height is always the sum of the two children, so it changes as their wrapping changes.
	 */
	public final int getHeight() {
		return textItem.getHeight()+timeItem.getHeight();
	}

	public final boolean paint(Graphics g, int scroll, boolean selected) {
        // The time line sits at the top and the text directly beneath it.
        timeItem.setY(y);
        textItem.setY(y+timeItem.getHeight());
		// Own messages use colour 18 and others use colour 34, for both lines.
		if (ownMessage) {
			timeItem.setColor(Palette.getColor(18));
			textItem.setColor(Palette.getColor(18));
		} else {
			timeItem.setColor(Palette.getColor(34));
			textItem.setColor(Palette.getColor(34));
		}

		if (selected) {
			g.setColor(Palette.getColor(11));
			// The highlight is 2 pixels shorter than the content height.
			g.fillRect(this.x, this.y + scroll, width, getHeight() - 2);
			g.setColor(Palette.getColor(19));
			g.drawRect(this.x, this.y + scroll, width, getHeight() - 2);
		}
		
		// The results are OR-ed so a repaint request from either child is reported.
		boolean repainted = false | timeItem.paint(g, scroll, selected);
		repainted = repainted | textItem.paint(g, scroll, selected);
		return repainted;
	}
}
