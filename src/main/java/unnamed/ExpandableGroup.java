/*
 * Draws one collapsible contact group inside a ContactListView. The header row holds an arrow, the
 * group name and a " (selected/total)" count. When expanded, the CommonFriendItem children are
 * stacked below it. Every position is shifted by the owner's m_groupScroll and clipped to the
 * owner's visible band, so rows outside that band are skipped. The owner's editing flag changes
 * both height and drawing, and the counters change through the static helpers, which return the
 * value before the change.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 可展开的分组容器UI组件。
 * 包含分组标题（名称+展开/收起箭头+已选/总数统计）和子项列表。
 * 支持展开/收起切换、编辑模式下仅显示已选项。
 */
public final class ExpandableGroup extends UiComponent {
	private WrappedTextItem nameField;
	private StringBuffer countBuffer;
	/** 分组节点数据 */
	GroupInfo node;
	/** 分组是否处于展开状态 */
	boolean expanded;
	/** 子项列表 */
	public Vector children;
	/**
	 * Counts shown in the header as (selectedCount/totalCount); in editing mode getHeight sizes
	 * the child list by selectedCount alone.
	 */
	int selectedCount;
	int totalCount;
	/**
	 * Index into children of the focused item; -1 means the header row itself is focused, which is
	 * how paint decides whether the name is drawn highlighted.
	 */
	int focusIndex;
	private final ContactListView owner3;

	/**
	 * 构造一个可展开的分组组件。
	 *
	 * @param owner3 所属通讯录列表视图
	 * @param owner 所属复合组件
	 * @param x 水平位置
	 * @param y 垂直位置
	 * @param w 宽度
	 * @param h 高度
	 */
	public ExpandableGroup(final ContactListView owner3, final CompositeComponent owner, final int x, final int y, final int w, final int h) {
		super(owner, x, y, w, h);
		this.owner3 = owner3;
		this.children = new Vector(100);
		this.focusIndex = -1;
		this.countBuffer = new StringBuffer(6);
		// The name starts 25 px right of x: a 7 px margin, the 10 px arrow drawn at x + 7, then an
		// 8 px gap.
		this.nameField = new WrappedTextItem(owner, this.x + 7 + 10 + 8, this.y, this.width, this.fontHeight + 8, "", 2);
	}

	/** 分组可获得焦点。 */
	public final boolean isSelectable() {
		return true;
	}

	/** 最小高度为字高加上下各4像素边距。 */
	public final int getMinHeight() {
		return this.fontHeight + 8;
	}

	/**
	 * 设置组件的垂直位置，同时同步更新名称标签的Y坐标（偏移4像素用于垂直居中）。
	 *
	 * @param y 新的垂直位置
	 */
	@Override
	public final void setY(final int y) {
		this.y = y;
		// The 4 px is half of the 8 px padding added to the header height, so the name row sits
		// centred in the header.
		this.nameField.setY(y + 4);
	}

	/** @see UiComponent#handleKey(int) */
	public final int handleKey(final int n) {
		return 0;
	}

	/**
	 * 返回分组组件的完整高度，包括标题行和所有可见子项。
	 * 折叠时仅返回标题行高度，展开时加上子项列表高度。
	 * EDIT_HIDDEN_GROUP_ID 分组在编辑模式下只返回标题行高度。
	 *
	 * @return 总高度（像素）
	 */
	public final int getHeight() {
		// Example with fontHeight 12 and item height 40: expanded, not editing, with 3 children
		// gives 20 + 120 = 140; a collapsed group, or the edit-hidden group while editing, gives
		// 20.
		if (this.expanded && (!this.owner3.editing || !Constants.EDIT_HIDDEN_GROUP_ID.equals(this.node.getId()))) {
			int height;
			if (this.owner3.editing) {
				height = this.selectedCount * CommonFriendItem.getItemHeight();
			} else {
				height = this.children.size() * CommonFriendItem.getItemHeight();
			}
			return this.fontHeight + 8 + height;
		}
		return this.fontHeight + 8;
	}

	/** @see UiComponent#handlePointerDrag(int, int) */
	public final int handlePointerDrag(final int n, final int n2) {
		return 0;
	}

	/** @see UiComponent#handlePointerPress(int, int) */
	public final int handlePointerPress(final int n, final int n2) {
		return 0;
	}

	/** @see UiComponent#handlePointerRelease(int, int) */
	public final int handlePointerRelease(final int n, final int n2) {
		return 0;
	}

	/**
	 * 绘制分组组件，包括展开/收起箭头、分组名称和成员数量统计。
	 * 编辑模式下仅绘制已选中的子项。
	 *
	 * @param graphics 图形上下文
	 * @param n 窗口垂直偏移量
	 * @param b 是否被选中
	 * @return 子组件绘制结果的合并值
	 */
	public final boolean paint(final Graphics graphics, final int n, final boolean b) {
		boolean b2 = false;
		// Nothing is drawn once the group's scrolled top lies below the bottom of the owner's
		// visible area.
		if (this.y + this.owner3.m_groupScroll > this.owner3.getY() + this.owner3.getHeight()) {
			return false;
		}
		final String id = this.node.getId();
		// A zero here suppresses the child list, both for the edit-hidden group in editing mode
		// and for a group with no members.
		final int n2 = (this.owner3.editing && Constants.EDIT_HIDDEN_GROUP_ID.equals(id)) ? 0 : this.totalCount;
		// The header is drawn only if its scrolled bottom reaches the owner's top edge; a group
		// scrolled partly above still draws its visible children.
		if (this.y + this.owner3.m_groupScroll + this.fontHeight + 8 >= this.owner3.getY()) {
			graphics.setClip(this.x, this.owner3.getY() + n, this.width, this.owner3.getHeight());
			final int n3 = this.x + 7;
			final int n4 = (this.fontHeight - 10 >> 1) + this.nameField.getY() + n + this.owner3.m_groupScroll;
			graphics.clipRect(n3, n4, 10, 10);
			int n5;
			// The clip is a 10x10 window; drawing the arrow image 10 px further left when expanded
			// shows its next 10 px column instead of its first.
			if (this.expanded) {
				n5 = n3 - 10;
			} else {
				n5 = n3;
			}
			graphics.drawImage(ImageAssets.groupArrowImage, n5, n4, 0);
			// Built on each paint and emptied at the end, e.g. " (2/5)" for two selected out of
			// five.
			this.countBuffer.append(" ");
			this.countBuffer.append("(");
			this.countBuffer.append(this.selectedCount);
			this.countBuffer.append("/");
			this.countBuffer.append(this.totalCount);
			this.countBuffer.append(")");
			final String string = this.countBuffer.toString();
			this.nameField.setText(this.node.getName());
			// Name width is what remains after the 25 px left offset, the count text and an 8 px
			// right margin, so the count fits beside the name.
			this.nameField.setWidth(this.width - (this.x + 7 + 10 + 8) - currentFont.stringWidth(string) - 8);
			graphics.setClip(this.x, this.owner3.getY() + n, this.width, this.owner3.getHeight());
			b2 |= this.nameField.paint(graphics, n + this.owner3.m_groupScroll, b && this.focusIndex == -1);
			graphics.setClip(this.x, this.owner3.getY() + n, this.width, this.owner3.getHeight());
			graphics.drawString(string, this.nameField.getX() + this.nameField.getWidth(), this.y + 4 + n + this.owner3.m_groupScroll, 0);
			this.countBuffer.setLength(0);
		}
		if (n2 > 0 && this.expanded) {
			int i = 0;

			for (int j = 0; j < this.children.size(); ++j)
			{
				final CommonFriendItem commonFriendItem = (CommonFriendItem) this.children.elementAt(j);
				if (this.owner3.editing && commonFriendItem.getLevelCode() == 0) {
					// 编辑模式下未选中的项不绘制；除这两个分组外遇到即停止
					if (!Constants.EDIT_SCAN_GROUP_ID.equals(id) && !Constants.EDIT_SCAN_OTHER_GROUP_ID.equals(id)) {
						break;
					}
					continue;
				}
				// Children wholly above the visible top only advance the running offset i; e.g.
				// with a 20 px header, scroll -100 and owner top 0, a 40 px first child ending at
				// 60 - 100 is skipped.
				if (this.y + this.fontHeight + 8 + i + commonFriendItem.getHeight() + this.owner3.m_groupScroll <= this.owner3.getY()) {
					i += commonFriendItem.getHeight();
				}
				else
				{
					final int n6 = this.y + this.fontHeight + 8 + i;	
					i += commonFriendItem.getHeight();
					// The first child whose scrolled top reaches the visible bottom ends the loop,
					// since later children lie further down.
					if (n6 + this.owner3.m_groupScroll >= this.owner3.getY() + this.owner3.getHeight()) {
						break;
					}
					graphics.setClip(this.x, this.owner3.getY() + n, this.width, this.owner3.getHeight());
					// A child is drawn focused only when this group is focused and its position j
					// equals focusIndex.
					b2 |= commonFriendItem.paint(graphics, n6 + n + this.owner3.m_groupScroll, b && j == this.focusIndex);
				}
			}
		}
		return b2;
	}

	/**
	 * Post-increment and post-decrement helpers: each returns the counter's value before the
	 * change.
	 */
	static int incFocusIndex(ExpandableGroup group) {
		return group.focusIndex++;
	}

	static int incSelectedCount(ExpandableGroup group) {
		return group.selectedCount++;
	}

	static int incTotalCount(ExpandableGroup group) {
		return group.totalCount++;
	}

	static int decSelectedCount(ExpandableGroup group) {
		return group.selectedCount--;
	}

	static int decFocusIndex(ExpandableGroup group) {
		return group.focusIndex--;
	}
}
