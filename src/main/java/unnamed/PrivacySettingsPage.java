/*
 * Shows the user's privacy settings as a stacked form, preset from the UserInfo passed in. It has
 * checkboxes for publishing birthday, email and phone, one for refusing strangers, and a three-way
 * choice for friend requests. The left key reports one action code per enabled option, builds a
 * semicolon-separated key=value string, queues it as request 304 and closes the page. The right
 * key only closes it, sending event 2 to the owner.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

public final class PrivacySettingsPage extends ChatPanel {
	private CheckBoxItem birthdayItem;
	private CheckBoxItem emailItem;
	private CheckBoxItem phoneItem;
	private CheckBoxItem contactRejectItem;
	private ComboInputField presenceChoice;

	public PrivacySettingsPage(CompositeComponent owner, int x, int y,
			int w, int h, Object object) {
		super(owner, x, y, w, h, "安全设置");

		UserInfo userInfo = (UserInfo) object;
		// Content is inset 15 pixels on each side, and checkboxes a further 10.
		x += 15;
		w -= 30;
		WrappedTextItem publicInfoItem = new WrappedTextItem(this, x, 0, w, h,
				"公开我的信息", 0);
		// Each item's y is the previous item's y plus its measured height, so items stack downward
		// from 0.
		int birthdayY = 0 + publicInfoItem.getHeight();
		birthdayItem = new CheckBoxItem(this, x + 10, birthdayY, w, h, "生日");
		int emailY = birthdayY + birthdayItem.getHeight();
		emailItem = new CheckBoxItem(this, x + 10, emailY, w, h, "Email");
		int phoneY = emailY + emailItem.getHeight();
		phoneItem = new CheckBoxItem(this, x + 10, phoneY, w, h, "电话号码");
		int strangerY = phoneY + phoneItem.getHeight();
		WrappedTextItem strangerItem = new WrappedTextItem(this, x, strangerY, w,
				h, "陌生人联系验证", 0);
		int contactRejectY = strangerY + strangerItem.getHeight();
		contactRejectItem = new CheckBoxItem(this, x + 10, contactRejectY, w, h,
				"拒绝陌生人跟我联系");
		int buddyAuthY = contactRejectY + contactRejectItem.getHeight();
		WrappedTextItem buddyAuthItem = new WrappedTextItem(this, x, buddyAuthY, w,
				h, "好友身份验证", 0);
		int addMeY = buddyAuthY + buddyAuthItem.getHeight();
		WrappedTextItem addMeItem = new WrappedTextItem(this, x, addMeY, w, h,
				"别人添加我为好友时", 0);
		int choiceY = addMeY + addMeItem.getHeight();
		presenceChoice = new ComboInputField(this, "", x, choiceY, w, h);

		String phone = userInfo.getAttribute("phone");
		String email = userInfo.getAttribute("email");
		String birthday = userInfo.getAttribute("birthday");
		String contact = userInfo.getAttribute("contact");
		String buddy = userInfo.getAttribute("buddy");

		// "1" checks a publish box, but contact "0" checks the refuse box; an absent attribute
		// leaves its box unchecked.
		phoneItem.checked = phone != null && "1".equals(phone);
		emailItem.checked = email != null && "1".equals(email);
		birthdayItem.checked = birthday != null && "1".equals(birthday);
		contactRejectItem.checked = contact != null && "0".equals(contact);
		// The options map as "需向我申请" = 2, "全部同意" = 1 and "全部拒绝" = 0; the flag marks which option
		// starts selected.
		presenceChoice.addItem("需向我申请", null, buddy != null
				&& "2".equals(buddy));
		presenceChoice.addItem("全部同意", null, buddy != null
				&& "1".equals(buddy));
		presenceChoice.addItem("全部拒绝", null, buddy != null
				&& "0".equals(buddy));

		addChild(publicInfoItem);
		addChild(birthdayItem);
		addChild(emailItem);
		addChild(phoneItem);
		addChild(strangerItem);
		addChild(contactRejectItem);
		addChild(buddyAuthItem);
		addChild(addMeItem);
		addChild(presenceChoice);

		setCurrentItem(birthdayItem);
		setLeftText("确定");
		setRightText("返回");
	}

	protected final void onLeftKey() {
		// The shown option is mapped back to its code, and any text other than the first and third
		// options becomes "1".
		String buddyPolicy = "需向我申请".equals(presenceChoice.getText()) ? "2"
				: "全部拒绝".equals(presenceChoice.getText()) ? "0" : "1";
		if (birthdayItem.checked) {
			// Codes 23 to 26 are reported for each checked box, and 27 to 29 for the chosen
			// policy.
			ActionCodes.reportEntry(23);
		}
		if (emailItem.checked) {
			ActionCodes.reportEntry(24);
		}
		if (phoneItem.checked) {
			ActionCodes.reportEntry(25);
		}
		if (contactRejectItem.checked) {
			ActionCodes.reportEntry(26);
		}
		if ("1".equals(buddyPolicy))
			ActionCodes.reportEntry(27);
		else if ("2".equals(buddyPolicy))
			ActionCodes.reportEntry(28);
		else if ("0".equals(buddyPolicy))
			ActionCodes.reportEntry(29);

		// Presence comes from the first entry returned by getAccounts(9) and defaults to "1" when
		// that entry has none.
		StorableItem[] items = (StorableItem[]) PrinofenContext.getPrinofenAgent().getAccounts(9);
		UserInfo userInfo = (UserInfo) items[0];
		String oldPresence = userInfo.getAttribute("presence");
		String newPresence = oldPresence == null ? "1" : oldPresence;
		String phoneAllowed = phoneItem.checked ? "1" : "0";
		String emailAllowed = emailItem.checked ? "1" : "0";
		String birthdayAllowed = birthdayItem.checked ? "1" : "0";
		// This mirrors the loading rule: a checked refuse box sends contact=0.
		String stangerAllowed = contactRejectItem.checked ? "0" : "1";

		String permission = null;
		StringBuffer buffer = new StringBuffer();
		String presenceValue = newPresence;
		String contactValue = stangerAllowed;
		String birthdayValue = birthdayAllowed;
		String emailValue = emailAllowed;
		String phoneValue = phoneAllowed;
		// Every value here is non-null, so all six pairs are appended in a fixed order. For
		// example, with birthday and phone published, strangers refused, accept-all and presence
		// 1, the string is phone=1;email=0;birthday=1;contact=0;buddy=1;presence=1;.
		if (phoneValue != null) {
			buffer.append("phone");
			buffer.append("=");
			buffer.append(phoneValue);
			buffer.append(";");
		}

		if (emailValue != null) {
			buffer.append("email");
			buffer.append("=");
			buffer.append(emailValue);
			buffer.append(";");
		}

		if (birthdayValue != null) {
			buffer.append("birthday");
			buffer.append("=");
			buffer.append(birthdayValue);
			buffer.append(";");
		}

		if (contactValue != null) {
			buffer.append("contact");
			buffer.append("=");
			buffer.append(contactValue);
			buffer.append(";");
		}

		if (buddyPolicy != null) {
			buffer.append("buddy");
			buffer.append("=");
			buffer.append(buddyPolicy);
			buffer.append(";");
		}

		if (presenceValue != null) {
			buffer.append("presence");
			buffer.append("=");
			buffer.append(presenceValue);
			buffer.append(";");
		}

		permission = buffer.toString();
		Request request = new Request(304, this);
		request.setParam("userinfo_globalPermissioon", permission);
		// The page closes right after queuing, without waiting for a reply.
		Prinofen.getPrinofenAgent().enqueue(request);
		getOwner().dispatchEvent(createTargetEvent(2, null));
	}

	protected final void onRightKey() {
		getOwner().dispatchEvent(createTargetEvent(2, null));
	}

}
