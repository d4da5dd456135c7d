package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// Text item with four display modes:
// Mode 0: word-wrapped lines
// Mode 1: inline text and emoticons ("[xxx]") with row wrapping
// Mode 2: single line truncated with "...", or up to visibleLines wrapped lines
// Mode 3: single line that scrolls horizontally while it overflows
public final class WrappedTextItem extends UiComponent
{
	private final int mode;

	// per-mode fields:
	//  0:    lines[] (word-wrap)
	//  1:    segmentTypes/segmentValues (inline emoticons)
	//  2:    lines[] or renderedText (truncated text)
	//  3:    scrollOffset, renderedText (horizontal scroll)
	private String[] lines;                       // word-wrapped lines (modes 0 and 2)
	/**
	 * Row height for modes 0 and 1: font height plus 3 pixels, but never under 20 so a 19-pixel
	 * emoticon fits.
	 */
	private static final int minLineHeight = (UiComponent.fontHeight + 3 > 20? UiComponent.fontHeight+3 : 20);
	private Vector   segmentTypes;                // mode 1: 0=linebreak 1=text 2=emoticon
	private Vector   segmentValues;               // mode 1: text content or emoticon ID
	private static PinyinMatcher wordWrapper = new PinyinMatcher(); // reused for mode 1

	private int   textWidth;      // full pixel width of the text
	private boolean overflows;   // true when textWidth > available width

	private String text      = "";
	private String renderedText; // text after truncation (modes 2 and 3)
	private String link;         // URL for "more" items
	private int    color       = 0xFFFFFF;
	/**
	 * Starts negative so mode 3 waits before scrolling. At 3 pixels per frame, -25 gives 9 frames
	 * of still text before the offset reaches 0.
	 */
	private int    scrollOffset = -25; // -25: pause before scrolling starts (mode 3)

	private int   contentWidth;  // width reported for layout
	private int   lineWidth;     // current line consumed width (mode 1)
	private int   width2;        // available width for text
	private int   visibleLines = 1; // visible line limit (mode 2)
	private int   topPadding;    // extra top spacing
	private int   bottomPadding;
	private boolean ready;
	private boolean useThemeColor = true;

	public WrappedTextItem(CompositeComponent comComponent, int x, int y, int width, int height, String text, int mode)
	{
		super(comComponent, x, y, width, height);
		segmentTypes  = new Vector(10);
		segmentValues = new Vector(10);
		this.mode = mode;
		this.width2 = width;
		setText(text, mode, width);
		this.ready = true;
	}

	// Core wrapping logic, outputs layout mainly into lines[] (modes 0 and 2) or segments (mode 1)
	private void setText(String text, int mode, int width)
	{
		// Cleared first so a mode that builds no lines, or text that no longer overflows, leaves
		// no stale wrapped lines for paint and getLineCount.
		lines = null;
		this.text = (text == null ? "" : text);
		this.textWidth = UiComponent.currentFont.stringWidth(this.text);
		overflows = textWidth > width;
		// Default single-row height with the current padding, e.g. a font height of 14 gives 17,
		// raised to 20. Each case below may replace it.
		setHeight(UiComponent.fontHeight + 3 > 20? topPadding + UiComponent.fontHeight+3 + bottomPadding : topPadding + 19+1 + bottomPadding);
		switch (mode)
		{
			case 0:
				if (overflows) {
					if (!"".equals(this.text)) {
						lines = CommonUtils.wrapText(this.text, width, UiComponent.currentFont, true);
						// Each wrapped row takes font height plus 3, the same step paint uses for
						// mode 0.
						setHeight(topPadding + (UiComponent.fontHeight+3) * lines.length + bottomPadding);
						sendEvent(111, this);
					}
				} else {
					lines = null;
					setHeight(topPadding + UiComponent.fontHeight + bottomPadding);
				}
				contentWidth = width; // mode 0 always reports full width
				return;
			case 1:
				segmentTypes.removeAllElements();
				segmentValues.removeAllElements();
				lineWidth = 0;
				// Tests the parameter, not this.text: a null argument leaves mode 1 with no
				// segments at all.
				if (text == null) return;
				wordWrapper.reset();
				String buf;
				int idx = 0, from = 0;
				// Runs one step past the end, so a token still pending at the end of the text is
				// flushed by the sentinel space.
				for (buf = text.replace('\r', ' '); idx <= buf.length();)
				{
					char ch = idx == buf.length() ? ' ' : buf.charAt(idx); // sentinel: force flush trailing token
					idx++;
					wordWrapper.feed(idx, ch);
					if (wordWrapper.state == 2) // an emoticon has been matched
					{
						if (wordWrapper.startIndex > from)
							layoutSegment(1, buf.substring(from, wordWrapper.startIndex));
						layoutSegment(2, wordWrapper.getMatchedIndex());
						wordWrapper.state = 0;
						wordWrapper.currentLength = idx;
						wordWrapper.startIndex = idx;
						wordWrapper.buffer.delete(0, wordWrapper.buffer.length());
						// Restarts the scan right after the matched emoticon, so the plain text
						// that follows begins at the new from.
						from = idx = wordWrapper.currentLength;
					}
				}
				// Text left over after the last emoticon, including text with no emoticon at all.
				if (from <= buf.length() - 1)
					layoutSegment(1, buf.substring(from));
				contentWidth = width; // mode 1 always reports full width
				return;
			case 2:
			case 3:
				// Only mode 2 with a limit above one line wraps. Mode 3 and one-line mode 2 stay
				// on a single truncated line.
				if (visibleLines > 1 && overflows && this.mode == 2)
				{
					lines = CommonUtils.wrapText(this.text, width, UiComponent.currentFont, true);
					// Fewer wrapped lines than the limit need no trimming.
					if (visibleLines <= lines.length)
					{
						if (lines.length > visibleLines)
						{
							// too many lines: truncate last with "..."
							buf = lines[visibleLines - 1] + "...";
							if (UiComponent.currentFont.stringWidth(buf) < width)
								lines[visibleLines - 1] = buf;
							else
								lines[visibleLines - 1] = CommonUtils.truncateText(width, UiComponent.currentFont, buf);
						}
						else
						{
							// exactly visibleLines lines: fit the last one
							lines[visibleLines - 1] = CommonUtils.truncateText(width, UiComponent.currentFont, lines[visibleLines - 1] + " ");
						}
						// clear lines beyond visibleLines
						for (idx=visibleLines; idx < lines.length; idx++)
							lines[idx] = "";
					}
					// Height never exceeds visibleLines rows. Unlike mode 0, these rows have no
					// 3-pixel gap.
					setHeight(lines.length > visibleLines? topPadding + visibleLines*UiComponent.fontHeight + bottomPadding : topPadding + lines.length*UiComponent.fontHeight + bottomPadding);
				}
				else
				{
					setHeight(topPadding + UiComponent.fontHeight + bottomPadding);
				}
				if (ready) sendEvent(111, this);
				if (!"".equals(this.text))
				{
					renderedText = overflows ? CommonUtils.truncateText(width, UiComponent.currentFont, this.text) : this.text;
					// The item shrinks to the text width when it fits, and is capped at the
					// available width when it overflows.
					super.setWidth(overflows ? width : textWidth);
					contentWidth = this.width;
				}
				else
				{
					renderedText = this.text;
					contentWidth = 0;
				}
		}
	}

	public final boolean isSelectable() { return link != null && !"".equals(link); }

	protected final int getMinHeight() { return UiComponent.fontHeight; }

	// key 11 opens the link
	public final int handleKey(int canvasHeight)
	{
		// The second argument is compared with the key code 11. Returns 1 when the key was
		// consumed.
		if (link != null && canvasHeight == 11)
		{
			sendEvent(105, this);
			return 1;
		}
		return 0;
	}

	public final int handlePointerDrag(int preferredWidth, int canvasWidth) { return 0; }

	// handlePointerPress: returns 3 if pointer in tappable area
	public final int handlePointerPress(int x, int y)
	{
		int result = 0;
		// The tappable area excludes the top and bottom padding.
		if (isSelectable() && CommonUtils.isInRect(x, y, this.x, this.y + topPadding, width, height - topPadding - bottomPadding))
			result = 3;
		return result;
	}

	// handlePointerRelease: opens the link on pointer in tappable area
	public final int handlePointerRelease(int x, int y)
	{
		int result = 0;
		if (isSelectable() && CommonUtils.isInRect(x, y, this.x, this.y + topPadding, width, height - topPadding - bottomPadding))
		{
			sendEvent(105, this);
			result = 3;
		}
		return result;
	}

	/**
	 * Adds to the current height, so calling it twice counts padding twice. A later setText resets
	 * height but keeps topPadding.
	 */
	public final void shiftTop(int top) { topPadding = top; height += topPadding; }

	public final void extendHeight(int bottom) { bottomPadding = bottom; height += bottomPadding; }

	public final boolean paint(Graphics graphics, int scrollOffset, boolean focused)
	{
		int saveClipX = graphics.getClipX();
		int saveClipY = graphics.getClipY();
		int saveClipW = graphics.getClipWidth();
		int saveClipH = graphics.getClipHeight();

		int drawX = x;
		int drawY = y + scrollOffset + topPadding;
		// set color
		if (useThemeColor)
			graphics.setColor(focused ? Palette.getColor(19) : Palette.getColor(18));
		else
			graphics.setColor(color);
		// set clip (expand to container width when focused for highlight fill)
		boolean isFocused = focused && isSelectable();
		// A focused link clips to the full available width so the highlight can fill it. Otherwise
		// clipping uses only the content width.
		if (isFocused)
			graphics.clipRect(drawX - 4, drawY, width2 + 4, height);
		else
			graphics.clipRect(drawX - 4, drawY, contentWidth + 4, height + 1);
		// draw highlight background
		if (focused && isSelectable())
		{
			graphics.setColor(Palette.getColor(13));
			graphics.fillRect(drawX - 4, drawY, width2 + 4 - 1, height - 1 - topPadding - bottomPadding);
			graphics.setColor(Palette.getColor(22));
		}
		// draw text for each mode
		switch (mode)
		{
			case 0:
				if (lines != null)
				{
					// word-wrapped: draw each line with spacing
					int h = UiComponent.fontHeight + 3;
					for (int i = 0; i < lines.length; i++)
						graphics.drawString(lines[i], drawX, drawY + i * h, 0);
				}
				else
				{
					// single-line mode
					graphics.drawString(text, drawX, drawY, 0);
				}
				break;
			case 1:
				int lineHeight = minLineHeight;
				int count = segmentTypes.size();
				for (int i = 0; i < count; i++)
				{
					String val = (String)segmentValues.elementAt(i);
					switch (Integer.parseInt((String)segmentTypes.elementAt(i)))
					{
						case 0:
							drawY += lineHeight;
							drawX = x;
							lineHeight = minLineHeight;
							break;
						case 1:
							// Skips drawing rows that lie wholly above the item's top edge.
							if (drawY + lineHeight > y + scrollOffset + topPadding)
								graphics.drawString(val, drawX, drawY, 0);
							drawX += UiComponent.currentFont.stringWidth(val);
							break;
						case 2:
							if (drawY + lineHeight > y + scrollOffset + topPadding)
							{
								int idx = Integer.parseInt(val);
								int imgX = drawX;
								int imgY = drawY;
								int imgW = 19; // emoticon width
								int imgH = 19;
								int frame = idx; // frame index in sprite
								CommonUtils.drawClippedImage(graphics, ImageAssets.emotionImage, imgX, imgY, imgW, imgH, frame);
								// drawClippedImage changes the clip, so the saved clip is restored
								// before the next segment.
								graphics.setClip(saveClipX, saveClipY, saveClipW, saveClipH);  // restore clip after draw
							}
							drawX += 19;
							if (lineHeight < 19)
								lineHeight = 19;
							break;
						default:
							break;
					}
					// Stops once drawY passes the item's bottom, not counting the bottom padding.
					if (drawY >= height + y + scrollOffset + topPadding - bottomPadding)
						break;
				}
				break;
			case 3:
				// Returns true on each frame while the text is still moving. Once the offset
				// reaches textWidth, it falls through to the static drawing in case 2.
				if (this.scrollOffset < textWidth && overflows)
				{
					// step by 3px per frame
					this.scrollOffset += 3;
					if (this.scrollOffset >= 0)
						graphics.drawString(text, drawX - this.scrollOffset, drawY, 0);
					else
						graphics.drawString(text, drawX, drawY, 0);
					if (isFocused)
					{
						graphics.setColor(Palette.getColor(18));
						graphics.drawRect(drawX - 4, drawY, width2 + 4 - 1, height - 1 - topPadding - bottomPadding);
					}
					return true; // scrolling not finished yet
				}
				// scrolling done: fall through and draw the static text
			case 2:
				// notify that scrolling has finished
				if (textWidth > 0 && mode == 3)
					sendEvent(103, this);
				if (visibleLines > 1 && mode == 2 && overflows) // word-wrapped lines mode
				{
					for (int i = 0; i < visibleLines; i++)
					{
						if (i >= lines.length) break;
						graphics.drawString(lines[i], drawX, drawY + i * UiComponent.fontHeight, 0);
					}
				}
				else // single line mode
				{
					graphics.drawString(renderedText, drawX, drawY, 0);
				}
		}
		// focus frame
		if (isFocused)
		{
			graphics.setColor(Palette.getColor(18));
			graphics.drawRect(drawX - 4, drawY, width2 + 4 - 1, height - 1 - topPadding - bottomPadding);
		}
		graphics.setClip(saveClipX, saveClipY, saveClipW, saveClipH);
		return false;
	}

	public final void setColor(int c) { color = c; }

	public final void setThemeColored(boolean b) { useThemeColor = b; }

	public final void resetScroll() { scrollOffset = -25; }

	public final boolean isOverflowing() { return overflows; }

	public final boolean isScrollDone()
	{
		return !(scrollOffset < textWidth);
	}

	public final void setText(String text)
	{
		// Each new text restarts the mode-3 scroll with its pause.
		scrollOffset = -25;
		String newText = (text == null ? "" : text);
		boolean textChanged = !this.text.equals(newText);
		setText(newText, mode, width2);
		if (textChanged)
			sendEvent(104, this);
	}

	public final String getText() { return text; }

	/**
	 * Updates width2 before wrapping, so the mode-1 layout during this call uses the new width.
	 */
	public final void setWidth(int width) { width2 = width; setText(text, mode, width); }

	public final String getLink() { return link; }

	public final void setLink(String link) { this.link = link; }

	public final int getContentWidth() { return contentWidth; }

	public final int getWidth2() { return width2; }

	// the limit is always set to two lines
	public final void setVisibleLines(int visibleLines) { this.visibleLines = 2; setText(text, mode, width2); }

	public final int getLineCount() { return lines != null ? lines.length : 1; }

	public final int getCurrentLineWidth()
	{
		if (mode == 2 && lines != null)
			return UiComponent.currentFont.stringWidth(lines[visibleLines - 1]);
		return contentWidth;
	}

	private void addSegment(int type, String value)
	{
		segmentTypes.addElement(type + "");
		segmentValues.addElement(value);
	}

	// Mode 1 row-wrap algorithm: append segment to segments array, handle row wrap
	private void layoutSegment(int type, String value)
	{
		// With no width the layout would not progress, so segments are skipped entirely.
		if (width2 <= 0) return;
		switch (type)
		{
			case 0: // line break
				addSegment(0, null);
				lineWidth = 0;
				break;
			case 1: // text segment
				boolean isSpace = " ".equals(value);
				if (isSpace) break; // a lone space is dropped
				// try to keep the whole segment on the line first
				int wrapWidth = UiComponent.currentFont.stringWidth(value);
				// Text that fits and has no newline is added whole. Otherwise it is split one
				// character at a time.
				if (lineWidth + wrapWidth > width2 || value.indexOf('\n') != -1)
				{
					// newline or overflow - char-by-char wrap
					int start = 0;
					int len = value.length();
					for (int i = 0; i < len; i++)
					{
						char c = value.charAt(i);
						if (c == '\n')
						{
							// hard newline: flush currently consumed part
							if (start < i)
							{
								addSegment(1, value.substring(start, i));
								start = i;
							}
							addSegment(0, null);
							setHeight(height + minLineHeight);
							start++;
							lineWidth = 0;
						}
						else
						{
							// char width
							int cWidth = UiComponent.currentFont.charWidth(c);
							// A single character wider than width2 is still placed alone on a new
							// row, because the break is only taken when lineWidth is above 0.
							if (lineWidth + cWidth > width2 && lineWidth > 0)
							{
								// current char exceeds, flush previous part
								addSegment(1, value.substring(start, i));
								start = i;
								addSegment(0, null);
								setHeight(height + minLineHeight);
								lineWidth = 0;
								// Measures the same character again on the fresh row.
								i--;
							}
							else
							{
								lineWidth += cWidth;
							}
						}
					}
					// remaining
					if (start < value.length())
						addSegment(1, value.substring(start));
				}
				else
				{
					// fits on current line
					addSegment(1, value);
					lineWidth += wrapWidth;
				}
				break;
			case 2: // emoticon
				int emojiW = 19;
				// Each emoticon takes 19 pixels plus a 1-pixel gap. It moves to a new row if it
				// would pass width2.
				if (lineWidth + emojiW + 1 > width2)
				{
					addSegment(0, null);
					setHeight(height + minLineHeight);
					addSegment(2, value);
					lineWidth = emojiW + 1;
					break;
				}
				addSegment(2, value);
				lineWidth += emojiW + 1;
		}
	}
}
