package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 文本按钮。
 * 
 * 
 */
public final class LabelButton extends UiComponent {
	
	/**
	 * 按钮文本。
	 */
	public String label;
	
	/**
	 * 创建一个文本按钮。
	 * 
	 * @param parent 所属页面
	 * @param x   X坐标
	 * @param y   Y坐标
	 * @param label 文本
	 */
	public LabelButton(CompositeComponent parent, int x, int y, String label) {
		super(parent, x, y, 0, 0);
		this.label = (label != null) ? label : "";
		this.height = this.fontHeight + 2;
		// Leaves 28 pixels of padding around the label, with a 30-pixel minimum width.
		this.width = Math.max(this.currentFont.stringWidth(this.label) + 28, 30);
		this.style = 0;
	}
	
	/**
	 * 是否可被选中。
	 * 
	 * return 是则返回true
	 */
	public final boolean isSelectable() {
		return true;
	}
	
	/**
	 * 向上方扩充高度。此时，y属性值不改变。
	 * 
	 * @param offset  扩展高度
	 * 
	 */
	public final void extendHeight(int offset) {
		// Overwrites any earlier offset but adds to the height, so repeated calls keep growing the
		// height.
		offset_top = offset;
		height += offset_top;
	}
	
	/**
	 * 扩充高度，同时y值相应上移。
	 * 
	 * @param offset 扩展高度
	 * 
	 */
	public final void shiftTop(int offset) {
		offset_bottom = offset;
		height += offset_bottom;
		// The top moves up by offset so the button's bottom edge stays in place.
		y -= offset_bottom;
	}
	
	/**
	 * 更新高度值。
	 * 
	 * @param h 高度
	 */
	public final void setHeight(int h) {
		this.height = h;
	}
	
	/**
	 * 更新按钮文字。
	 * 
	 * @param text 按钮文字
	 */
	public final void setLabel(String text) {
		this.label = text;
	}
	
	/**
	 * 获取按钮宽度。
	 * 
	 * @return 按钮宽度
	 */
	public final int getWidth() {
		// Recomputed on every call, so a label set later through setLabel can widen the button.
		return Math.max(this.currentFont.stringWidth(this.label) + 28, Math.max(this.width, 30));
	}
	
	/**
	 * 获取按钮高度。
	 * 
	 * @return 按钮高度
	 * 
	 */
	public final int getHeight() {
		return this.height;
	}
	
	/**
	 * 获取按钮最小高度
	 * 
	 * @return 按钮高度
	 * 
	 */
	protected final int getMinHeight() {
		return this.height;
	}
	
	/**
	 * 处理按键。按键值为11时发送点击事件。
	 * 
	 * @param width 按键值
	 * 
	 * @return 已处理返回1，否则返回0
	 * 
	 */
	public final int handleKey(int width) {
		if (width == 11) {
			this.sendEvent(114, this);
			return 1;
		} else {
			return 0;
		}
	}
	
	/**
	 * 总是返回0。
	 * 
	 * @param width 宽度
	 * @param height 高度
	 * 
	 * @return 0
	 */
	public final int handlePointerDrag(int width, int height) {
		return 0;
	}
	
	/**
	 * 判断指定坐标是否落在按钮区域内。
	 * 
	 * @param x X坐标
	 * @param y Y坐标
	 * 
	 * @return 在区域内返回3，否则返回0
	 */
	public final int handlePointerPress(int x, int y) {
		// Hit-testing excludes both padding offsets, so only the original label area responds.
		if (CommonUtils.isInRect(x, y, this.x, this.y + offset_bottom, this.width, this.height - offset_top - offset_bottom)) {
			return 3;
		} else {
			return 0;
		}
	}
	
	/**
	 * 指定坐标落在按钮区域内时，按下按钮。
	 * 
	 * @param x X坐标
	 * @param y Y坐标
	 */
	public final int handlePointerRelease(int x, int y) {
		if (CommonUtils.isInRect(x, y, this.x, this.y + offset_bottom, this.width, this.height - offset_top - offset_bottom)) {
			// Touching the button acts as key 11, which sends event 114.
			return handleKey(11);
		} else {
			return 0;
		}
	}
	
	/**
	 * 绘制当前的组件。
	 * 
	 * @param g 绘制设备。
	 * @param origin 原点Y坐标。
	 * @param selected 是否被选中
	 * 
	 * @return 总是返回false
	 */
	public final boolean paint(Graphics g, int origin, boolean selected) {
		// The drawn box is always one text line tall; padding added to height only shifts where it
		// is drawn.
		int width = this.getWidth(), realHeight = this.fontHeight + 2;
		int fx = this.x, fy = this.y + origin + offset_bottom;
		    
		if (selected) {
			// 背景渐变
			if (style == 0) {
				g.setColor(Palette.getColor(9));
				CommonUtils.fillGradient(g, fx, this.y + origin + offset_bottom, width, realHeight, Palette.getColor(14), Palette.getColor(15));
			}
			if (style == 0) {
				// 边框
				g.setColor(Palette.getColor(16));
				g.drawRect(fx, fy - 1, width, realHeight);
				g.drawRect(fx - 1, fy - 2, width + 2, realHeight + 2);
			} else {
				g.setColor(Palette.getColor(16));
				g.drawRect(fx, fy - 1, width, realHeight);
				g.drawRect(fx - 1, fy - 2, width + 2, realHeight + 2);
			}
		} else {
			if (style == 0) {
				CommonUtils.fillGradient(g, fx, y + origin + offset_bottom, width, realHeight, Palette.getColor(35), Palette.getColor(36));				
			}
		}
		
		if (style == 0) {
			g.setColor(0xffffff);  
		} else {
			int sw = this.currentFont.stringWidth(this.label);
			g.setColor(0x00ffffff);
			if (!selected) {
				g.setColor(0x00767676);
				// Unselected non-zero styles get an underline as wide as the label, centred on the
				// button.
				g.drawLine(this.x + (this.getWidth() >> 1) - (sw / 2), y + origin
						+ this.fontHeight + offset_bottom - 1, this.x
						+ (this.getWidth() >> 1) + (sw / 2), y + origin
						+ this.fontHeight + offset_bottom - 1);
	
			}
		}    
	
	    g.drawString(this.label, this.x + (this.getWidth() >> 1), y + origin + 1
				+ offset_bottom, Graphics.HCENTER | Graphics.TOP);
	    
	    return false;
	    
	}

	
	private int offset_top;
	private int offset_bottom;
	public int style;
}
