/*
 * Opens a URL in the phone browser through the MIDlet's openBrowser, and paints its label with a
 * leading asterisk, scrolling it when focused and too wide.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

public final class UrlMenuItem extends MenuItem {
  public String label;
  private String displayText;
  private String url;
  private String target;
  public int priority;
  private boolean highlighted;
  private int highlightColor;

  int scrollOffset;

  public UrlMenuItem(
      final String labelArg,
      final String url,
      final String target,
      final int priArg) {
    this.label = labelArg;
    displayText = new StringBuffer().append("*").append(label).toString();
    this.url = url;
    this.target = target;
    priority = priArg;
  }

  public final String getLabel() {
    return label;
  }

  public final String[] getOptions() {
    final String[] options = new String[1];
    options[0] = target;
    return options;
  }

  /**
   * Returns 1 whether or not the browser could be reached.
   */
  public final int activate() {
    Prinofen prinofenMidlet = Prinofen.getPrinofenMidlet();
    try {
      prinofenMidlet.openBrowser(url);
    } catch (ConnectionNotFoundException e) {
      // ignore
    }

    return 1;
  }

  public final boolean paint(Graphics graphics, 
      int x, int y, 
      int tabbarWidth, int height, 
      boolean focused) {
    final int stringWidth = UiComponent.currentFont.stringWidth(displayText);

    if (focused) {
      graphics.setColor(Palette.getColor(19));

      // While focused and too wide, each paint shifts the text 3 px further left and returns true.
      // A 120 px label in 80 px scrolls for 40 paints, then falls through to the truncated draw
      // below, since scrollOffset is not reset here.
      if (stringWidth > tabbarWidth && this.scrollOffset < stringWidth) {
        graphics.setClip(x - 7, graphics.getClipY(), graphics.getClipWidth(),
            graphics.getClipHeight());
        graphics.drawString(displayText,
            x - 7 - scrollOffset,
            y + ((height - UiComponent.fontHeight) >> 1),
            0);
        scrollOffset += 3;
        return true;
      }
    } else {
      graphics.setColor(highlighted ? highlightColor : 
        Palette.getColor(18));
    }

    graphics.setClip(graphics.getClipX(), graphics.getClipY(), 
        graphics.getClipWidth(), graphics.getClipHeight());
    graphics.drawString(CommonUtils.truncateText(
        tabbarWidth,
        UiComponent.currentFont,
        displayText), x - 7,
        y + ((height - UiComponent.fontHeight) >> 1),
        0);
    return false;
  }

  /**
   * The level argument is not used; any call switches the unfocused colour to red.
   */
  public final void highlight(final int level) {
    this.highlightColor = 0xff0000;
    this.highlighted = true;
  }
}
