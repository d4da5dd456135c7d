package unnamed;

/**
 * 升级提醒导航框。
 * 
 * 
 */
public final class UpgradeReminderDialog extends ChatPanel {
	
	/**
	 * 升级内容。
	 */
	private static final String UPGRADE = "\nJava平台手机飞信又出新版本了，更多新功能等你来体验！\n\n" + "快接收下载地址短信吧！";
	
	/**
	 * 创建一个升级提醒导航框。
	 * 
	 * @param parent 所属容器
	 * @param x  X坐标
	 * @param y  Y坐标
	 * @param width  宽度
	 * @param height 高度
	 */
	public UpgradeReminderDialog(CompositeComponent parent, int x, int y, int width, int height) {
		super(parent, x, y, width, height, "升级提醒");
		WrappedTextItem content = new WrappedTextItem(parent, x + 5, y, width, height, UPGRADE, 0);
		this.addChild(content);
		this.setLeftText("接收短信");
		this.setRightText("返回");
	}
	
	/**
	 * 左键按下。接收短信。
	 */
	protected final void onLeftKey() {
		CommandCallback.reportEntry(123);
		// Assumes queryInfo(9) returns at least one entry and the first is a UserInfo.
		StorableItem[] us = AgentProvider.getPrinofenAgent().queryInfo(9);
		KeyValue url = (KeyValue)AgentProvider.getPrinofenAgent().getPlainConfig(ConfigKeys.UPGRADE_URL, 10);
		KeyValue name = (KeyValue)AgentProvider.getPrinofenAgent().getPlainConfig(ConfigKeys.CLIENT_VERSION, 10);
		String phone = ((UserInfo)us[0]).getMobile();
		// The version is taken from the client-version setting and sent as part of the text
		// message.
		String text = "建议卸载后再安装，手机飞信" + name.getValue();
		Request r = new Request(361, (IHostingWindow)this.getOwner());
		r.setHeader("Content-Type", "UpgradeRemind");
		r.setHeader("mobile", phone);
		r.setHeader("phrase", text);
		r.setHeader("url", url.getValue());
		AgentProvider.getPrinofenAgent().scheduleTask(r);
		// Event 7 closes the dialog after the request is queued, on both keys.
		getOwner().handleEvent(createTargetEvent(7, null));
	}
	
	/**
	 * 右键按下。执行返回操作。
	 */
	protected final void onRightKey() {
		getOwner().handleEvent(createTargetEvent(7, null));
	}
	
}
