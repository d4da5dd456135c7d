/*
 * Dialog that shows an upgrade notice. The left key queues a request to send the download address
 * to the user's phone by SMS and then closes the dialog, and the right key only closes it.
 */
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
		ActionCodes.reportEntry(123);
		// getAccounts(9) must return at least one entry, because the first entry supplies the
		// mobile number.
		StorableItem[] us = PrinofenContext.getPrinofenAgent().getAccounts(9);
		KeyValue url = (KeyValue)PrinofenContext.getPrinofenAgent().findAccount(Constants.UPGRADE_URL, 10);
		KeyValue name = (KeyValue)PrinofenContext.getPrinofenAgent().findAccount(Constants.CLIENT_VERSION, 10);
		String phone = ((UserInfo)us[0]).getMobile();
		String text = "建议卸载后再安装，手机飞信" + name.getValue();
		// The reply goes to the owner, which must be a ConnectionListener. After the request is
		// queued, event 7 is sent, which the right key also does.
		Request r = new Request(361, (ConnectionListener)this.getOwner());
		r.setParam("Content-Type", "UpgradeRemind");
		r.setParam("mobile", phone);
		r.setParam("phrase", text);
		r.setParam("url", url.getValue());
		PrinofenContext.getPrinofenAgent().enqueue(r);
		getOwner().dispatchEvent(createTargetEvent(7, null));
	}
	
	/**
	 * 右键按下。执行返回操作。
	 */
	protected final void onRightKey() {
		getOwner().dispatchEvent(createTargetEvent(7, null));
	}
	
}
