package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * 图片显示UI组件。
 * 支持从Image对象或字节数组创建，自动根据图片高度设置组件高度，图片居中绘制。
 */
public final class ImageItem extends UiComponent {

	/** 要显示的图片 */
	private Image image;

	/**
	 * 创建一个图片显示组件。
	 *
	 * @param owner 所属复合组件
	 * @param n 水平位置
	 * @param n2 垂直位置（此参数不使用）
	 * @param n3 宽度
	 * @param n4 高度
	 * @param image 要显示的图片
	 */
	public ImageItem(final CompositeComponent owner, final int n, final int n2, final int n3, final int n4, final Image image) {
		// The y argument is ignored; y starts at 0.
		super(owner, n, 0, n3, n4);
		this.image = image;
		// With no image, the item is an empty 20 px row.
		this.setHeight((this.image != null) ? this.image.getHeight() : 20);
	}

	/**
	 * 从字节数组创建图片显示组件。
	 *
	 * @param owner 所属复合组件
	 * @param n 水平位置
	 * @param n2 垂直位置（此参数不使用）
	 * @param n3 宽度
	 * @param n4 高度（此参数不使用）
	 * @param array 图片的字节数组数据
	 */
	public ImageItem(final CompositeComponent owner, final int n, final int n2, final int n3, final int n4, final byte[] array) {
		super(owner, n, 0, n3, 0);
		try {
			// A bad or null array leaves image null; the catch also covers the exception from
			// array.length on null.
			this.image = Image.createImage(array, 0, array.length);
		} catch (Exception ex) {
			this.image = null;
		}
		this.setHeight((this.image != null) ? this.image.getHeight() : 20);
	}

	/**
	 * @see UiComponent#paint
	 */
	public final boolean paint(final Graphics graphics, final int n, final boolean b) {
		graphics.setClip(this.x, this.y + n, this.width, this.height);
		if (this.image != null) {
			// Example: width 100 and image 60 give a 20 px offset. A wider image gets a negative
			// offset and is clipped.
			graphics.drawImage(this.image, this.x + (this.width - this.image.getWidth()) / 2, this.y + n + (this.height - this.image.getHeight()) / 2, 0);
		}
		return false;
	}

	/**
	 * @see UiComponent#isSelectable
	 */
	public final boolean isSelectable() {
		return false;
	}

	/**
	 * @see UiComponent#getMinHeight
	 */
	protected final int getMinHeight() {
		// Matches the constructor height: image height, or 20 without one.
		if (this.image != null) {
			return this.image.getHeight();
		}
		return 20;
	}

	/**
	 * @see UiComponent#handleKey(int)
	 */
	public final int handleKey(final int n) {
		return 0;
	}

	/**
	 * @see UiComponent#handlePointerDrag(int, int)
	 */
	public final int handlePointerDrag(final int n, final int n2) {
		return 0;
	}

	/**
	 * @see UiComponent#handlePointerPress(int, int)
	 */
	public final int handlePointerPress(final int n, final int n2) {
		return 0;
	}

	/**
	 * @see UiComponent#handlePointerRelease(int, int)
	 */
	public final int handlePointerRelease(final int n, final int n2) {
		return 0;
	}
}
