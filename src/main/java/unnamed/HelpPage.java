/*
 * Builds a read-only help screen: a wrapped text of shortcut keys and touch actions, with the
 * client version filled into both template slots. The right soft key sends event 2 to the owner to
 * leave; the left key does nothing.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

public final class HelpPage extends ChatPanel {

	public HelpPage(CompositeComponent owner, int x, int y, int w, int h) {
		super(owner, x, y, w, h, "说明");

		String helpMsg = CommonUtils.fillTemplate("快捷键说明：\n按5键：查看新消息或执行\"ok键\"功能；\n按#键：展开/关闭焦点所在分组；\n按*键：查找好友；\n按0键：变换皮肤；\n按7/9键：执行向上/下快速整屏翻页功能；\n按1/3键：执行左/右软键功能；\n按2/8/4/6键：执行上/下/左/右键功能；\n\n触摸屏版本说明：\n点击我的头像：变换皮肤；\n点击声音提示图标：开/关声音；\n点击振动提示图标：关闭振动；\n\n手机飞信通用版（{0}）自动适配各种屏幕，更省流量更省电，赶快推荐给其他Java好友吧！\n\nJava{1}不支持速配交友功能，详情请拨打10086",
				new String[] { Prinofen.CONFIG_CLIENT_VERSION, Prinofen.CONFIG_CLIENT_VERSION });
		WrappedTextItem helpItem = new WrappedTextItem(owner, x + 10, y >> 1,
				w - 20, h, helpMsg, 0);
		// The same y / 2 used as the text's top is added to its measured height.
		helpItem.setHeight((y >> 1) + helpItem.getHeight());
		
		addChild(helpItem);
		setRightText("返回");
	}

	protected final void onLeftKey() {

	}

	protected final void onRightKey() {
		getOwner().dispatchEvent(createTargetEvent(2, null));
	}
}
