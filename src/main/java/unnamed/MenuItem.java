/*
 * Abstract menu entry: a label, an option list, and painting itself into a given box.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public abstract class MenuItem {
	public abstract String getLabel();

	public abstract String[] getOptions();
	
	public abstract boolean paint(Graphics g, int x, int y, int width, int height, boolean selected);
}
