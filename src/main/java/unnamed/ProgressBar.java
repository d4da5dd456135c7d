/*
 * Draws a bar that does not react to input, filled by the share value/maxValue of its height. The
 * fill is recomputed whenever the height, value or maxValue changes. It never takes focus, and its
 * key and pointer handlers all return 0.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends UiComponent
{
  private int filledHeight;
  private int maxValue;
  private int value;
  int offset;

  public ProgressBar(CompositeComponent owner, int x, int y, int width, int height, int maxValue, int value)
  {
  super(owner, x, y, 3, height);
  this.maxValue = maxValue;
  this.value = value;
  // The fill length is scaled in integers: height 100, value 3 and maxValue 10 give 30. A maxValue
  // of 0 gives 0 rather than dividing by zero.
  this.filledHeight = (this.maxValue == 0 ? 0 : this.height * this.value / this.maxValue);
  }

  public final boolean isSelectable()
  {
  return false;
  }

  protected final int getMinHeight()
  {
  return 0;
  }

  public final int handleKey(int key)
  {
  return 0;
  }

  public final int handlePointerDrag(int key, int pageSize)
  {
  return 0;
  }

  public final int handlePointerPress(int key, int pageSize)
  {
  return 0;
  }

  public final int handlePointerRelease(int key, int pageSize)
  {
  return 0;
  }

  public final void setHeight(int height)
  {
  this.height = height;
  this.filledHeight = (this.maxValue == 0 ? 0 : this.height * this.value / this.maxValue);
  }

  public final void setWidth(int height)
  {
  this.height = height;
  }

  public final void setMaxValue(int maxValue)
  {
  this.maxValue = maxValue;
  this.filledHeight = (this.maxValue == 0 ? 0 : this.height * this.value / this.maxValue);
  }

  public final void setValue(int value)
  {
  this.value = value;
  this.filledHeight = (this.maxValue == 0 ? 0 : this.height * this.value / this.maxValue);
  }

  public final boolean paint(Graphics g, int left, boolean isFocused)
  {
  // While value exceeds maxValue nothing is drawn, and the result is false either way.
  if (this.maxValue < this.value)
  {
  return false;
  }
  g.setClip(this.x, this.y + left, this.width, this.height);
  g.setColor(Palette.getColor(17));
  // The fill starts offset rows down, scaled like filledHeight: height 100, offset 2 and maxValue
  // 10 start it 20 below the shifted top.
  g.fillRect(this.x, this.y + left + (this.maxValue == 0 ? 0 : this.height * this.offset / this.maxValue), this.width, this.filledHeight);
  return false;
  }
}
