/*
 * A labelled drop-down selector. It draws a label, a colon, a rounded value box with an arrow
 * button, and a popup list. addItem keeps three lists in step: the popup's entries, the display
 * texts in items and the hidden values in values, so one index is valid in all three. paint
 * recomputes the whole layout on every call, including label width, value position, box geometry
 * and popup anchor, so the popup's position follows the latest paint. A choice made in the popup
 * comes back as message 102, which updates the selection and emits event 112; every other message
 * is passed to the owner.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ComboInputField extends CompositeComponent
{
	public ComboInputField(CompositeComponent compositecomponent, String s,
			int i, int j, int k, int l) {
		super(compositecomponent, i, j, k, l);
		// Vertical offsets of the label and the value inside the field; setY re-applies them
		// whenever the field moves.
		y1 = 3;
		valueY = 3;
		// -1 means no fixed label width, so paint derives the label width from the field width
		// instead.
		maxLabelWidth = -1;
		selectedIndex = -1;
		// While selectedValue is empty, getText falls back to the displayed text.
		selectedValue = "";
		labelField = new WrappedTextItem(compositecomponent, x, y + y1,
				0, 0, s, 2);
		labelField.setColor(10074324);
		valueField = new WrappedTextItem(compositecomponent, x, y
				+ valueY, 0, 0, "", 2);
		valueField.setColor(10318);
		dropdown = new PopupMenu(this, boxX, y + height - 7, boxWidth,
				PopupMenu.calcItemHeight(5) + 7);
		items = new Vector(5);
		values = new Vector(5);
		// Same value as fieldHeight: the font height plus 13 pixels of padding.
		height = fontHeight + 7 + 6;
	}

	public final boolean isSelectable() {
		return true;
	}

	protected final int getMinHeight() {
		return fieldHeight;
	}

	public final int handleKey(int i) {
		// Key 11 opens the popup as a floater via message 13, but only when it has entries; the
		// key still returns 3 when the list is empty.
		if (i == 11) {
			if (dropdown.items.size() > 0) {
				Message2 message = new Message2(13);
				message.setParam("floater", dropdown);
				dispatchEvent(message);
			}
			return 3;
		} else {
			return 0;
		}
	}

	public final int handlePointerDrag(int i, int j) {
		return 0;
	}

	/**
	 * A press on the arrow or anywhere on the value box returns 3, but it opens nothing; only a
	 * release over the arrow opens the list.
	 */
	public final int handlePointerPress(int i, int j) {
		byte byte0 = 0;
		// hit on the arrow button or on the value box
		if (CommonUtils.isInRect(i, j, x + width - 19 - 10 - 3, y
				+ 3 + (fontHeight - 18 >> 1), 19, 18)
				|| CommonUtils.isInRect(i, j, x + boxX, y, boxWidth,
						boxHeight))
			byte0 = 3;
		return byte0;
	}

	public final int handlePointerRelease(int i, int j) {
		byte byte0 = 0;
		// Only the arrow rectangle is tested here, so a release over the value box returns 0.
		if (CommonUtils.isInRect(i, j, x + width - 19 - 10 - 3, y
				+ 3 + (fontHeight - 18 >> 1), 19, 18))
			byte0 = (byte) handleKey(11);
		return byte0;
	}

	public final boolean paint(Graphics g, int offsetY, boolean hasFocus) {
		int colonWidth = currentFont.stringWidth("：");
		if (width <= 0)
			return false;
		// Without a fixed label width, the label gets what is left after the arrow, margins and
		// colon. For example, width 240 and colon 12 give 240-30-10-12-9-19 = 160.
		labelField.setWidth(maxLabelWidth > 0 ? maxLabelWidth : width
				- 30 - 10 - colonWidth - 9 - 19);
		// labelX is the gap between maxLabelWidth and the width the label actually ends up with,
		// which right-aligns the label in that column.
		if (maxLabelWidth > 0)
			labelX = maxLabelWidth - labelField.getWidth();
		labelField.setX(x + labelX);
		// With no label text, the value starts 3px in; otherwise it starts after the label, the
		// colon and a 3px gap.
		if (labelField.getText().length() <= 0)
			valueX = 3;
		else
			valueX = labelX + labelField.getWidth() + colonWidth
					+ 3;
		valueField.setX(x + valueX);
		valueField.setWidth(width - valueX - 10 - 6 - 19);
		// The box starts 3px left of the value text and ends 10px from the right edge. For
		// example, width 240 and valueX 175 give boxX 172 and boxWidth 58.
		boxX = valueX - 3;
		boxWidth = width - boxX - 10;
		boxHeight = height - 7;
		dropdown.setX(x + boxX);
		// The popup is anchored just below the box at the current scroll offset, so it follows the
		// field as the page scrolls.
		dropdown.setY(y + boxHeight + offsetY);
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		g.setColor(hasFocus ? 12118009 : 14408667);
		int boxLeft = x + boxX;
		int boxTop = y + offsetY;
		// The clip keeps the box and label drawing inside this field's row; the saved clip is
		// restored before the value text is painted.
		g.clipRect(x, boxTop, width, boxHeight + 1);
		g.setColor(hasFocus ? Palette.getColor(28) : Palette
				.getColor(27));
		g.fillRoundRect(boxLeft, boxTop, boxWidth, boxHeight, 5, 5);
		g.setColor(664132);
		g.setColor(Palette.getColor(3));
		g.drawRoundRect(boxLeft, boxTop, boxWidth, boxHeight, 5, 5);

		// drop-down arrow button
		int arrowX = x + width - 19 - 10 - 3;
		int arrowY = y + 3 + (fontHeight - 18 >> 1) + offsetY;
		g.setColor(Palette.getColor(30));
		g.drawRect(arrowX, arrowY, 19, 18);
		CommonUtils.fillGradient(g, arrowX + 1, arrowY + 1, 18,
				17, Palette.getColor(29), Palette.getColor(30));
		g.setColor(0xffffff);
		g.fillTriangle((arrowX + 6), (arrowY + 7), arrowX + 6 + 9, arrowY + 7, (arrowX + 6 + 4),
						arrowY + 7 + 5);
		if (labelField.getText().length() > 0) {
			g.setColor(Palette.getColor(18));
			g.drawString("：",
					labelField.getX() + labelField.getWidth(),
							labelField.getY() + offsetY, 0);
		}
		// The return value ORs together the paint results of the label and the value.
		boolean flag = false | labelField.paint(g, offsetY, false);
		g.setClip(clipX, clipY, clipWidth, clipHeight);
		valueField.setThemeColored(false);
		valueField
				.setColor(hasFocus ? Palette.getColor(19) : Palette.getColor(33));
		flag |= valueField.paint(g, offsetY, hasFocus);
		return flag;
	}

	public final void setY(int i) {
		y = i;
		labelField.setY(y + y1);
		valueField.setY(y + valueY);
	}

	public final void setX(int i) {
		x = i;
		labelField.setX(x + labelX);
		valueField.setX(x + valueX);
	}

	public final void setWidth(int i) {
		// Widths too small for the fixed parts are ignored silently. The minimum is 68
		// (30+10+9+19) without a label, and 60 plus the colon width more with one.
		if (i < (labelField.getText().length() > 0 ? 60 + currentFont.stringWidth("：") : 0)
				+ 30 + 10 + 9 + 19)
			return;
		width = i;
	}

	public final void dispatchEvent(Message2 message) {
		switch (message.type) {
		case 102: // 'f'
			PopupMenu popupmenu = (PopupMenu) message.getParam("object");
			// Only a popup choice that differs from the shown text counts. The index comes from a
			// linear search, so a duplicate text resolves to its first occurrence.
			if (!valueField.getText().equals(popupmenu.getSelectedText())) {
				selectItem(popupmenu.getSelectedText());
				int size = dropdown.items.size();
				for (int i = 0; i < size; i++)
					if (items.elementAt(i).equals(popupmenu.getSelectedText())) {
						selectedIndex = i;
						selectedValue = (String) values.elementAt(selectedIndex);
						break;
					}

				// Event 112 is sent only on a real change; choosing the current text again falls
				// through to break and sends nothing.
				sendEvent(112, this);
				return;
			}
			break;
		default:
			CompositeComponent compositecomponent = getOwner();
			compositecomponent.dispatchEvent(message);
			break;
		}
	}

	/**
	 * The hidden value wins when it is non-empty, so an item added with a null or empty value
	 * reports its display text.
	 */
	public final String getText() {
		if (selectedValue.length() > 0)
			return selectedValue;
		else
			return valueField.getText();
	}

	/**
	 * A null display text is ignored and a null value is stored as "". The first item added is
	 * always selected, and a true flag selects any later item.
	 */
	public final void addItem(String s, String s1, boolean flag) {
		if (s == null)
			return;
		if (s1 == null)
			s1 = "";
		dropdown.addItem(s, false);
		items.addElement(s);
		values.addElement(s1);
		int i = dropdown.items.size();
		if (flag || i <= 1) {
			dropdown.setSelectedIndex(selectedIndex = i - 1);
			valueField.setText(s);
			selectedValue = s1;
		}
	}

	public final void setLabelWidth(int i) {
		// Caps the requested label width before storing it as maxLabelWidth.
		int k = width - 30 - 10 - currentFont.stringWidth("：") - 9 + 19;
		if (i > k)
			i = k;
		maxLabelWidth = i;
	}

	public final void setListHeight(int i) {
		dropdown.setMaxHeight(i);
	}

	public final void clear() {
		// Clears all three parallel lists together so their indexes stay aligned.
		dropdown.clearItems();
		items.removeAllElements();
		values.removeAllElements();
		selectItem(null);
	}
	
	public final void selectItem(String itemText) {
		// Text that is not in the list, including null, leaves the selection unchanged; duplicates
		// resolve to the first index through indexOf.
		if (!items.contains(itemText))
			return;
		valueField.setText(itemText);
		selectedIndex = items.indexOf(itemText);
		selectedValue = (String) values.elementAt(selectedIndex);
	}

	private static final int fieldHeight = fontHeight + 7 + 6;
	private int labelX;
	private int y1;
	private int valueX;
	private int valueY;
	private int maxLabelWidth;
	private int boxX;
	private int boxWidth;
	private int boxHeight;
	private int selectedIndex;
	private WrappedTextItem labelField;
	private WrappedTextItem valueField;
	private PopupMenu dropdown;
	private Vector items;
	private Vector values;
	private String selectedValue;
}
