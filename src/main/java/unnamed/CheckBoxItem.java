package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 复选框UI组件。
 * 显示一个标签文本和勾选框，支持焦点状态下的高亮边框和勾选图标渲染。
 * 点击框内区域或获焦时点击标签区域可切换勾选状态。
 */
public final class CheckBoxItem extends UiComponent {

	/** 标签文本内容 */
	private String label;
	/** 标签输出文本域（支持自动换行） */
	private WrappedTextItem labelField;
	/** 是否被勾选 */
	public boolean checked;
	/** 是否处于获焦状态 */
	private boolean focused;

	/**
	 * 构造一个复选框组件。
	 *
	 * @param owner 所属复合组件
	 * @param n 水平位置
	 * @param n2 垂直位置
	 * @param n3 宽度
	 * @param n4 高度
	 * @param label 标签文本
	 */
	public CheckBoxItem(final CompositeComponent owner, final int n, final int n2, final int n3, final int n4, final String label) {
		super(owner, n, n2, n3, n4);
		this.label = label;
		// The label sits 21 px right of the 13 px box, and its width leaves that space plus 5 px.
		this.labelField = new WrappedTextItem(owner, this.x + 21, this.y, this.width - 21 - 5, this.fontHeight + 2, this.label, 0);
		// Each wrapped line takes fontHeight + 2, e.g. two lines at 16 px give 36.
		this.height = this.labelField.getLineCount() * (this.fontHeight + 2);
	}

	/** 复选框可获得焦点并被触屏操控。 */
	public final boolean isSelectable() {
		return true;
	}

	/**
	 * 设置组件的水平位置，同时同步更新标签文本输出域的X坐标（偏移21用于勾选框空间）。
	 *
	 * @param x 新的水平位置
	 */
	@Override
	public final void setX(final int x) {
		this.x = x;
		this.labelField.setX(x + 21);
	}

	/**
	 * 设置组件的垂直位置，同时同步更新标签文本输出域的Y坐标。
	 *
	 * @param y 新的垂直位置
	 */
	@Override
	public final void setY(final int y) {
		this.y = y;
		this.labelField.setY(y);
	}

	/** 返回标签区域总高度（包括换行后的多行） */
	public final int getHeight() {
		return this.labelField.getLineCount() * (this.fontHeight + 2);
	}

	/** 返回标签宽度加上勾选框本身占用的21像素 */
	public final int getWidth() {
		// Uses the unwrapped label width, so for wrapped labels this can exceed the component
		// width.
		return 21 + currentFont.stringWidth(this.label);
	}

	/**
	 * 按键 -- 按键码11触发勾选切换
	 *
	 * @param n 按键码
	 * @return 事件有响应时返回3，否则返回0
	 */
	public final int handleKey(final int n) {
		// Key 11 toggles the check and sends event 116.
		if (n == 11) {
			this.checked = !this.checked;
			this.sendEvent(116, this);
			return 3;
		}
		return 0;
	}

	/** @see UiComponent#handlePointerDrag(int, int) */
	public final int handlePointerDrag(final int n, final int n2) {
		return 0;
	}

	/**
	 * 触屏点击检测 -- 勾选框区域或标签文本区域（获焦时）均可触发
	 *
	 * @see UiComponent#handlePointerPress(int, int)
	 */
	public final int handlePointerPress(final int n, final int n2) {
		// A tap on the box only reports handled here; the box toggles in handlePointerRelease. A tap on
		// the label toggles only when already focused, so the first tap just focuses.
		if (CommonUtils.isInRect(n, n2, this.x, this.labelField.getY() + (this.fontHeight - 13 >> 1), 13, 13)) {
			return 3;
		}
		if (CommonUtils.isInRect(n, n2, this.labelField.getX(), this.y, currentFont.stringWidth(this.label), this.fontHeight)) {
			if (this.focused) {
				return this.handleKey(11);
			}
			return 3;
		} else {
			return 0;
		}
	}

	/** @see UiComponent#handlePointerRelease(int, int) */
	public final int handlePointerRelease(final int n, final int n2) {
		if (CommonUtils.isInRect(n, n2, this.x, this.labelField.getY() + (this.fontHeight - 13 >> 1), 13, 13)) {
			return this.handleKey(11);
		}
		return 0;
	}

	/** 复选框的最小高度为字高加2像素间距。 */
	public final int getMinHeight() {
		return this.fontHeight + 2;
	}

	/**
	 * 绘制复选框，获焦时绘制高亮边框；
	 * 勾选时在框内绘制勾选标记图标。
	 *
	 * @param graphics 图形上下文
	 * @param viewOffset 窗口垂直滚动偏移量
	 * @param selected 是否被选中
	 * @return 绘制过程中文本域是否产生了脏数据
	 */
	public final boolean paint(final Graphics graphics, final int viewOffset, final boolean selected) {
		boolean dirty = false;
		this.focused = selected;
		final int x = graphics.getClipX();
		final int y = graphics.getClipY();
		final int width = graphics.getClipWidth();
		final int height = graphics.getClipHeight();
		// Centres the 13 px box on the first line: (fontHeight - 13) / 2.
		final int n = this.labelField.getY() + (this.fontHeight - 13 >> 1) + viewOffset;
		// 15x15 covers the box plus the 1 px focus border.
		graphics.clipRect(this.x - 1, n - 1, 15, 15);
		this.labelField.setThemeColored(false);
		if (selected) {
			graphics.setColor(0x00002A41);
			graphics.fillRect(this.x - 1, n - 1, 15, 15);
			graphics.setColor(0x00F4F4F4);
			graphics.fillRect(this.x, n, 13, 13);
			graphics.setColor(0x00AEB3B9);
			graphics.fillRect(this.x + 1, n + 1, 11, 11);
			graphics.setColor(0x00F2F2F2);
			graphics.fillRect(this.x + 2, n + 2, 9, 9);
			graphics.setColor(0x0000A4FF);
			graphics.drawRect(this.x + 1, n + 1, 10, 10);
			this.labelField.setColor(Palette.getColor(18));
		}
		else
		{
			graphics.setColor(0x00002A41);
			graphics.fillRect(this.x, n, 13, 13);
			graphics.setColor(0x00F4F4F4);
			graphics.fillRect(this.x + 1, n + 1, 11, 11);
			graphics.setColor(0x00AEB3B9);
			graphics.fillRect(this.x + 2, n + 2, 9, 9);
			graphics.setColor(0x00F2F2F2);
			graphics.fillRect(this.x + 3, n + 3, 7, 7);
			this.labelField.setColor(0x00767676);
		}
		if (this.checked) {
			graphics.drawImage(ImageAssets.markImage, this.x + 2, n + 2, 0);
		}
		// The clip is restored before the label is drawn.
		graphics.setClip(x, y, width, height);
		dirty |= this.labelField.paint(graphics, viewOffset, selected);
		return dirty;
	}
}
