/*
 * Builds a notice panel from an Object[]. Element 0 is the title, element 1 is a String[] holding
 * the service and tariff texts, elements 2 and 4 are the soft-key labels, and elements 3 and 5 are
 * the Message2 objects those keys dispatch to the owner. Six wrapped text items are added in
 * display order.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

public final class UpdateNoticePanel extends ChatPanel {
	private WrappedTextItem welcomeItem;

	private WrappedTextItem serviceItem;

	private WrappedTextItem featuresTitleItem;

	private WrappedTextItem feature1Item;

	private WrappedTextItem feature2Item;

	private WrappedTextItem feature3Item;

	private Message2 leftMessage;

	private Message2 rightMessage;

	public UpdateNoticePanel(CompositeComponent owner,int x0,int y0,
			int w0,int h0,Object data) {
		// Element 0 is cast before the try block, so a malformed data argument still throws from
		// the constructor.
		super(owner, x0, y0, w0, h0, (String) ((Object[]) data)[0]);
		
		// Any failure inside this block is swallowed. Items after the failing step are not added,
		// and the key messages may stay null, which onLeftKey and onRightKey tolerate.
		try{
			Object[] objs = (Object[])data;
			welcomeItem = new WrappedTextItem(this, x0+5, 0, w0-(x0+5), 0, "每天和逾亿手机飞信用户一起，使用飞信免费发短信吧！\n", 0);
			serviceItem = new WrappedTextItem(this, x0+5, 0, w0-(x0+5), 0, "服务声明：\n"+((String[]) objs[1])[0]+"\n资费说明：\n"+((String[]) objs[1])[1]+"\n", 0);
			featuresTitleItem = new WrappedTextItem(this, x0+5, 0, w0-(x0+5), 0, CommonUtils.fillTemplate("手机飞信JAVA{0}增加了以下功能:",
					new String[] { Prinofen.CONFIG_CLIENT_VERSION }), 0);
			feature1Item = new WrappedTextItem(this, x0+5, 0, w0-(x0+5), 0, "1) 修改会员描述标识，更通俗易懂；", 0);
			feature2Item = new WrappedTextItem(this, x0+5, 0, w0-(x0+5), 0, "2) 调整群发短信入口，使用更加方便；", 0);
			feature3Item = new WrappedTextItem(this, x0+5, 0, w0-(x0+5), 0, "3) 优化性能和体验；", 0);
			setLeftText((String) objs[2]);
			setRightText((String) objs[4]);
			leftMessage = (Message2) objs[3];
			rightMessage = (Message2) objs[5];
			moveToItem(welcomeItem);
			moveToItem(serviceItem);
			moveToItem(featuresTitleItem);
			moveToItem(feature1Item);
			moveToItem(feature2Item);
			moveToItem(feature3Item);
			moveToItem(null);
		}catch(Exception ex){
			
		}
	}

	protected final void onLeftKey() {
		// Nothing is sent when no message was supplied or construction stopped before this field
		// was set.
		if (leftMessage != null) {
			getOwner().dispatchEvent(leftMessage);
		}
	}

	

	protected final void onRightKey() {
		if (rightMessage != null) {
			getOwner().dispatchEvent(rightMessage);
		}
	}
}
