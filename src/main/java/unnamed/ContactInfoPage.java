/*
 * Shows one contact's profile as a column of labelled fields, built from the ContactInfo2 passed
 * in as userInfo. The constructor looks the contact up through the agent, works out the membership
 * text, and creates one field per attribute while tracking the widest label. It then stacks the
 * fields from y = 0 using that width. Only an editable local name can be saved: the left key
 * enqueues request 214 with it and then returns. Returning opens the page kept in the user's tag,
 * or else sends a target event. Activating the membership link forwards a 23 event carrying the
 * URL.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

public final class ContactInfoPage extends ChatPanel
{
	private ContactInfo2 user;
	/**
	 * Null when the agent has no account with this user's id; several branches below depend on
	 * that.
	 */
	private Contact2 contact; // could be null
	private EditField localNameItem;
	/**
	 * When set, this is the page that is opened again on leaving, taken from the user's tag.
	 */
	private ChatPanel linkedPage;

	/**
	 * @param userInfo - ContactInfo2 object
	 */
	public ContactInfoPage(CompositeComponent comComponent, int x, int y, int width, int height, Object userInfo)
	{
		super(comComponent, x, y, width, height, "查看好友资料");
		// init data
		user = (ContactInfo2) userInfo;
		contact = (Contact2) PrinofenContext.getPrinofenAgent().findAccount(user.getId(), 0);
		// init items & local var
		int nameWidth = 0;
		int maxWidth = 0;
		int itemH;
		nameWidth = UiComponent.currentFont.stringWidth("飞信号");
		EditField nameField = new EditField(this, "姓名", user.getNickname(), x, 0, width, height, 1);
		if (user != null && user.getTag() != null)
			linkedPage = (ChatPanel) user.getTag();
		// The local name becomes editable only for a known contact whose kind is not 2, and only
		// when the page was not opened from a cluster member page or an add-friend page.
		if (contact != null && contact.getKind() != 2
				&& !(linkedPage instanceof ClusterMemberPage)
				&& !(linkedPage instanceof AddFriendPage2)
				)
		{
			localNameItem = new EditField(this, "备注名称", user.getLocalName(), x, 0, width, height);
			localNameItem.setMaxLength(64);
			itemH = UiComponent.currentFont.stringWidth("备注名称");
			nameWidth = itemH>nameWidth? itemH : nameWidth;
		}
		String imPresence = null;
		String text1 = null;
		String vipText = "";
		if (contact == null)
		{
			// Without a contact, the first type-9 account is used only if its id matches this
			// user; its type2 of 1, 2 or 3 maps to codes "50", "51" or "52".
			StorableItem[] contacts = (StorableItem[]) PrinofenContext.getPrinofenAgent().getAccounts(9);
			String myVipId = null;
			if (contacts != null && contacts.length > 0)
				myVipId = ((UserInfo)contacts[0]).getId();
			if (myVipId != null && myVipId.equals(user.getId()))
			{
				byte vt = ((UserInfo)contacts[0]).getType2();
				imPresence = ((UserInfo)contacts[0]).getIntro();
				switch (vt)
				{
					case 1:
						text1 = "50";
						break;
					case 2:
						text1 = "51";
						break;
					case 3:
						text1 = "52";
						break;
					default:
						break;
				}
			}
		}
		else
		{
			text1 = contact.getNote();
			imPresence = user.getIntro();
		}
		// A code outside null and "50" to "52" leaves vipText as the empty string, for example a
		// note of "7".
		if (text1 == null) vipText = "非会员";
		else if (text1.equals("50")) vipText = "会员";
		else if (text1.equals("51")) vipText = "会员";
		else if (text1.equals("52")) vipText = "会员";
		EditField imPresenceField = new EditField(this, "心情短语", imPresence, x, 0, width, height, 1);
		itemH = UiComponent.currentFont.stringWidth("心情短语");
		maxWidth = itemH>nameWidth? itemH : nameWidth;
		EditField sexField = new EditField(this, "性别", EmoticonTable.genderNames[user.getPriority()], x, 0, width, height, 1);
		itemH = UiComponent.currentFont.stringWidth("性别");
		nameWidth = (itemH>maxWidth? itemH : maxWidth);
		EditField anniversaryField = new EditField(this, "生日", user.isFlagged() ? user.getPortrait() : "", x, 0, width, height, 1);
		itemH = UiComponent.currentFont.stringWidth("生日");
		maxWidth = (itemH>nameWidth? itemH : nameWidth);
		String text3 = user.getStatusText();
		// A null status text falls back to the user part of the URI, which is blanked when it
		// equals the mobile number.
		if (text3 == null && (text3 = MiscUtil.extractUser(user.getUri())).equals(user.getMobile()))
			text3 = "";
		EditField prinofenField = new EditField(this, "飞信号", text3, x, 0, width, height, 1);
		itemH = UiComponent.currentFont.stringWidth("飞信号");
		nameWidth = (itemH>maxWidth? itemH : maxWidth);
		EditField mobileField = new EditField(this, "手机号", user.getMobile(), x, 0, width, height, 1);
		itemH = UiComponent.currentFont.stringWidth("手机号");
		maxWidth = (itemH>nameWidth? itemH : nameWidth);
		EditField phoneField = new EditField(this, "电话", user.getGroupId(), x, 0, width, height, 1);
		itemH = UiComponent.currentFont.stringWidth("电话");
		nameWidth = (itemH>maxWidth? itemH : maxWidth);
		EditField emailField = new EditField(this, "邮箱", user.getGroupName(), x, 0, width, height, 1);
		itemH = UiComponent.currentFont.stringWidth("邮箱");
		maxWidth = (itemH>nameWidth? itemH : nameWidth);
		EditField levelField = new EditField(this, "等级", Integer.toString(user.getType()), x, 0, width, height, 1);
		itemH = UiComponent.currentFont.stringWidth("等级");
		nameWidth = (itemH>maxWidth? itemH : maxWidth);
		KeyValue kv = ((KeyValue) PrinofenContext.getPrinofenAgent().findAccount(MessageCodes.CODE_16387, 10));
		// The mode defaults to 1 when the setting is absent, which shows the "了解会员" link.
		int VIPMode = 1;
		if (kv != null) VIPMode = Integer.parseInt(((KeyValue) kv).getValue());
		EditField vipField = new EditField(this, "会员", vipText, x, 0, width, height, 1);
		itemH = UiComponent.currentFont.stringWidth("会员");
		maxWidth = (itemH>nameWidth? itemH : nameWidth);
		WrappedTextItem moreItem = null;
		if (VIPMode == 1)
		{
			String vipUrl = ((KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.PORTAL_URL, 10)).getValue()
					+ "portal/vip.action?do=layout&f=client0001&tp=v32";
			moreItem = new WrappedTextItem(this, x, 0, UiComponent.currentFont.stringWidth("了解会员"), height, "了解会员", 0);
			moreItem.setLink(vipUrl);
		}
		// set x2 and y2
		nameField.setLabelWidth(maxWidth);
		// itemH now becomes the running y offset, and each row starts where the previous one ends.
		itemH = 0;
		nameField.setY(itemH);
		itemH += nameField.getHeight();
		addChild(nameField);
		if (contact != null && contact.getKind() != 2 && localNameItem != null)
		{
			localNameItem.setLabelWidth(maxWidth);
			localNameItem.setY(itemH);
			itemH += localNameItem.getHeight();
			addChild(localNameItem);
		}
		imPresenceField.setLabelWidth(maxWidth);
		imPresenceField.setY(itemH);
		itemH += imPresenceField.getHeight();
		sexField.setLabelWidth(maxWidth);
		sexField.setY(itemH);
		itemH += sexField.getHeight();
		anniversaryField.setLabelWidth(maxWidth);
		anniversaryField.setY(itemH);
		itemH += anniversaryField.getHeight();
		prinofenField.setLabelWidth(maxWidth);
		prinofenField.setY(itemH);
		itemH += prinofenField.getHeight();
		mobileField.setLabelWidth(maxWidth);
		mobileField.setY(itemH);
		itemH += mobileField.getHeight();
		phoneField.setLabelWidth(maxWidth);
		phoneField.setY(itemH);
		itemH += phoneField.getHeight();
		emailField.setLabelWidth(maxWidth);
		emailField.setY(itemH);
		itemH += emailField.getHeight();
		levelField.setLabelWidth(maxWidth);
		levelField.setY(itemH);
		itemH += levelField.getHeight();
		vipField.setLabelWidth(maxWidth);
		vipField.setY(itemH);
		itemH += vipField.getHeight();
		if (VIPMode == 1)
		{
			// Lines the link up with the value column of the other rows, which share one label
			// width.
			moreItem.setX(prinofenField.getValueX());
			moreItem.setY(itemH);
		}
		// add item
		addChild(imPresenceField);
		addChild(sexField);
		addChild(anniversaryField);
		addChild(prinofenField);
		addChild(mobileField);
		addChild(phoneField);
		addChild(emailField);
		addChild(levelField);
		addChild(vipField);
		if (VIPMode == 1)
			addChild(moreItem);
		// Focus starts on the editable local name when there is one.
		if (localNameItem != null)
			setCurrentItem(localNameItem);
		// set Soft Key Label
		if (contact != null && contact.getKind() != 2
				&& !(linkedPage instanceof ClusterMemberPage)
				&& !(linkedPage instanceof AddFriendPage2)
				)
			setLeftText("保存");
		setRightText("返回");

		postListenerEvent(1);
	}

	public final void dispatchEvent(Message2 event)
	{
		WrappedTextItem moreItem;
		switch (event.type)
		{
			case 105:
				// Event 105 comes from a WrappedTextItem with a link. A 105 event without a link
				// stops here and is not passed to the superclass.
				if ((moreItem = (WrappedTextItem)event.getParam("object")) != null && moreItem.getLink() != null)
				{
					// For a blocked contact, request 214 is enqueued with the contact's id and
					// portrait before the link is opened.
					if (contact != null && contact.isBlocked())
					{
						Request request = new Request(214, null);
						request.setParam("user id", contact.getId());
						request.setParam("feikeVertion", contact.getPortrait());
						PrinofenContext.getPrinofenAgent().enqueue(request);
					}
					Message2 e = new Message2(23);
					e.setParam("target", moreItem.getLink());
					getOwner().dispatchEvent(e);
					return;
				}
				break;
			default:
				super.dispatchEvent(event);
		}
	}

	protected final void onLeftKey()
	{
		// localNameItem exists only when the check below is also true, so with no local name the
		// left key does nothing.
		if (localNameItem != null)
		{
			// The page is passed as the request's handler, and the local name is trimmed before it
			// is sent.
			Request rq = new Request(214, this);
			rq.setParam("user id", user.getId());
			rq.setParam("localName", CommonUtils.trimText(localNameItem.getText()));
			PrinofenContext.getPrinofenAgent().enqueue(rq);
		}
		if (contact != null && contact.getKind() != 2
				&& !(linkedPage instanceof ClusterMemberPage)
				&& !(linkedPage instanceof AddFriendPage2)
				)
		{
			openPage(user);
		}
	}

	protected final void onRightKey() { openPage(user); }

	private void openPage(ContactInfo2 user)
	{
		if (linkedPage != null)
		{
			// Reads the tag again from the parameter; the field is used only as the null check.
			ChatPanel page = (ChatPanel) user.getTag();
			if (page instanceof ChatPage)
				Prinofen.s_pageContainer.setTitle(((ChatPage) page).getTag());
			else
				Prinofen.s_pageContainer.setTitle("");
			Prinofen.switchPage(page);
		}
		else
		{
			// With no page to return to, the event goes through this class's dispatchEvent.
			dispatchEvent(createTargetEvent(2, null));
		}
	}
}
