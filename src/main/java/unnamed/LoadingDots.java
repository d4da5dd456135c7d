/*
 * Draws an animated loading bar: a rounded outline holding up to four gradient-filled dots that
 * shift right by 5 pixels on every paint and restart at -60 once past the right edge. It takes no
 * input and cannot be selected.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class LoadingDots extends UiComponent
{

    private int offset;
    private int margin;
    private int dotSize = 7;

    public LoadingDots(CompositeComponent property, int i, int j, int k, int l)
    {
        super(property, i, 0, k, l);
        margin = 3;
        // The height passed in is ignored and replaced by the font height plus 14.
        l = fontHeight + 14;
        setHeight(l);
    }

    public final boolean isSelectable()
    {
        return false;
    }

    protected final int getMinHeight()
    {
        return 0;
    }

    public final int handleKey(int i)
    {
        return 0;
    }

    public final int handlePointerDrag(int i, int j)
    {
        return 0;
    }

    public final int handlePointerPress(int i, int j)
    {
        return 0;
    }

    public final int handlePointerRelease(int i, int j)
    {
        return 0;
    }

    public final boolean paint(Graphics g, int i, boolean flag)
    {
        int left = x;
        int j = y + i;
        int k = j + 2;
        int l = 4;

        g.setClip(left, j, width, height);
        // draw only the dots that lie fully inside the bar
        while(l > 0) 
        {
            int i1;
            // A dot's left edge is x + margin + offset + l * 9. With offset 0 and margin 3, the
            // dots for l = 4, 3, 2, 1 start at x+39, x+30, x+21 and x+12.
            if((i1 = (left + margin + offset) + l * (dotSize + 2)) + dotSize <= (left + width) - margin && i1 >= left + margin)
            {
                g.fillRect(i1, k, 7, 11);
                CommonUtils.fillGradient(g, i1, k, 7, 11, Palette.getColor(29), Palette.getColor(30));
            }
            l--;
        }
        g.setClip(left, j, width + 1, 16);
        g.setColor(Palette.getColor(9));
        g.drawRoundRect(left, j, width, 14, 6, 6);
        // slide the dots and wrap around past the right edge
        offset += 5;
        if(offset > width)
            offset = -60;
        return true;
    }
}
