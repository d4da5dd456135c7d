/*
 * A contact-picker page opened for another page, the target. The constructor unpacks the data
 * array, builds an ExpandableList, and derives a selection limit (maxCount) from stored settings;
 * which setting is read depends on the target's type and the page title. onItemsAction fills the
 * list: code 0 delivers contacts, which are filtered and some of them priority-sorted, and code 4
 * delivers groups. The left key collects the selected URIs and routes them by target type: a
 * request 212 adding members to a group, a rewrite of the session, a message 126 to the target, or
 * a conversation request 311. The right key goes back to the target with no result.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.util.Vector;

public final class ContactSelectForm extends ChatPanel {

	// data: { title, target page, session, multi-select flag, preselected URIs, { auto message, code id } }
	public ContactSelectForm(CompositeComponent owner, int x1, int y1, int width,
			int height, Object data) {
		// data must be an Object[] with the title at index 0 and the target at index 1; later
		// entries are read only when the array is long enough.
		super(owner, x1, y1, width, height, (String) ((Object[]) data)[0]);
		Object[] params = (Object[]) data;
		args = data;
		target = (ChatPanel) params[1];

		if (params.length > 2) {
			// If index 2 is not a Session, selection stays null, which turns off every
			// session-based branch below.
			if (params[2] instanceof Session)
				selection = (Session) params[2];
			if (params.length > 4)
				preselected = (String[]) params[4];
			if (params.length > 5) {
				autoMessage = ((String[]) params[5])[0];
				codeId = ((String[]) params[5])[1];
			}
		}
		// Sets the shared page container's title; the same constant is restored later by messages
		// 11 and 140.
		Prinofen.s_pageContainer.setTitle("\u5DE6\u53F3\u952E\u5C55\u5F00");
		boolean flag = false;
		// Multi-select is on only when index 3 is the String "true".
		if (params.length > 3 && params[3] != null && (params[3] instanceof String)
				&& ((String) params[3]).equals("true"))
			flag = true;
		listView = new ExpandableList(this, x1, 0, width,
				getContentHeight(), 0, flag);
		addChild(listView);
		// The default limit is the stored member limit minus one, or "31" when none is stored; a
		// stored "32" gives "31". A non-numeric stored value makes parseInt throw.
		KeyValue chatLimit = (KeyValue) PrinofenContext.getPrinofenAgent()
				.findAccount(Constants.KEY_CHAT_MEMBER_LIMIT, 10);
		maxCount = chatLimit.getValue();
		maxCount = maxCount == null || maxCount.length() <= 0 ? "31" : String
						.valueOf(Integer.parseInt(maxCount) - 1);

		if (target instanceof ChatPage) {
			int memberCount = 0;
			if (selection != null)
				memberCount = selection.getEntryCount();
			// When the title equals this fixed prompt, the group-SMS limit replaces the member
			// limit, defaulting to "64".
			if ("\u8BF7\u9009\u62E9\u7FA4\u53D1\u77ED\u4FE1\u7684\u597D\u53CB"
					.equals(getInputText())) {
				KeyValue groupSmsLimit = (KeyValue) PrinofenContext.getPrinofenAgent()
						.findAccount(Constants.KEY_GROUP_SMS_LIMIT, 10);
				maxCount = groupSmsLimit.getValue();
				if (maxCount == null || maxCount.length() <= 0)
					maxCount = "64";
				listView.maxSelection = Integer.parseInt(maxCount);
			} else if (selection != null && selection.getType() != 2) {
				// For a non-type-2 session, the limit is what remains after current members,
				// floored at 0. For example, limit 31 with 5 members gives 26.
				int remaining = Integer.parseInt(maxCount) - memberCount;
				maxCount = (new StringBuffer()).append("").append(remaining > 0 ? remaining : 0)
						.toString();
				listView.maxSelection = Integer.parseInt(maxCount);
			}
		} else if (target instanceof BuddyListPage
				|| target instanceof WeatherForwardPage
				|| target instanceof MessageEditPage
				|| target instanceof SmsTreasurePage) {
			if ("\u8BF7\u9009\u62E9\u7FA4\u53D1\u77ED\u4FE1\u7684\u597D\u53CB".equals(getInputText())
					|| "\u9009\u62E9\u597D\u53CB-\u77ED\u4FE1\u5B9D\u5178"
							.equals(getInputText())) {
				KeyValue groupSmsLimit = (KeyValue) PrinofenContext.getPrinofenAgent()
						.findAccount(Constants.KEY_GROUP_SMS_LIMIT, 10);
				maxCount = groupSmsLimit.getValue();
				if (maxCount == null || maxCount.length() <= 0)
					maxCount = "64";
			}
			// For these targets maxSelection is always set, either from the group-SMS limit or
			// from the member limit.
			listView.maxSelection = Integer.parseInt(maxCount);
		} else if (target instanceof ScheduledSmsPage) {
			// Assumes the first stored account of kind 9 is a UserInfo; user type 0 reads the
			// basic timed-SMS limit and others read the regular one, with "64" used when the value
			// is missing.
			UserInfo userInfo = (UserInfo) ((StorableItem[]) PrinofenContext.getPrinofenAgent()
					.getAccounts(9))[0];
			byte userType = userInfo.getType2();
			KeyValue timedSmsLimit;
			if (userType == 0)
				timedSmsLimit = (KeyValue) PrinofenContext.getPrinofenAgent()
						.findAccount(Constants.KEY_TIMED_SMS_LIMIT_BASIC, 10);
			else
				timedSmsLimit = (KeyValue) PrinofenContext.getPrinofenAgent()
						.findAccount(Constants.KEY_TIMED_SMS_LIMIT, 10);
			maxCount = timedSmsLimit == null || timedSmsLimit.getValue() == null
					|| timedSmsLimit.getValue().length() <= 0 ? "64"
					: timedSmsLimit.getValue();
			listView.maxSelection = Integer.parseInt(maxCount);
		}
		postListenerEvent(4);
		postListenerEvent(0);
		setLeftText("\u786E\u5B9A");
		setRightText("\u8FD4\u56DE");
	}

	/**
	 * items null is ignored. i selects the content kind (0 contacts, 4 groups), and a non-zero j
	 * drops every contact.
	 */
	public final void onItemsAction(StorableItem[] items, int i, int j) {
		if (items == null)
			return;
		if (i == 0) {
			// In multi-select mode the session's current members are ticked before the new
			// contacts are listed.
			if (listView.multiSelect && selection != null) {
				String[] keys = selection.getKeys();
				if (keys != null) {
					int count = keys.length;
					for (int n = 0; n < count; n++) {
						ContactItem contactItem = new ContactItem(selection
								.getEntry(keys[n]));
						listView.selectItem(contactItem);
					}

				}
			}
			// These targets use the restricted, priority-sorted path; every other target falls
			// through to the plain loop below.
			if ("\u8BF7\u9009\u62E9\u7FA4\u53D1\u77ED\u4FE1\u7684\u597D\u53CB"
					.equals(getInputText())
					|| (target instanceof WeatherForwardPage)
					|| (target instanceof ClusterPage)
					|| ((target instanceof ChatPage)
							&& (selection != null 
							&& (selection.getType() == 2 || selection.getType() == 5)))
					|| (target instanceof ScheduledSmsPage)
					|| (target instanceof MessageEditPage)
					|| (target instanceof SmsTreasurePage)) {
				// A non-zero j returns here without repainting.
				if (j != 0)
					return;
				Vector vector = new Vector(items.length);
				for (int l = 0; l < items.length; l++) {
					if (l >= items.length || items[l] == null)
						continue;
					Contact2 contact = (Contact2) items[l];
					// Skips favourites, non-level-1 and special entries. It also skips phone-type
					// contacts for cluster targets and type-2/5 chat sessions, and, for SMS-style
					// targets, any contact whose presence time is not "0.0:0:0".
					if (contact.isFavorite()
							|| contact.getLevel() != 1
							|| contact.isSpecial()
							|| ((target instanceof ClusterPage)
									|| (target instanceof ChatPage)
									&& (selection != null 
									&& (selection.getType() == 2 || selection
									.getType() == 5)))
							&& contact.isTelType()
							|| ("\u8BF7\u9009\u62E9\u7FA4\u53D1\u77ED\u4FE1\u7684\u597D\u53CB"
									.equals(getInputText())
									|| (target instanceof WeatherForwardPage)
									|| (target instanceof ScheduledSmsPage)
									|| (target instanceof MessageEditPage) || (target instanceof SmsTreasurePage))
							&& !"0.0:0:0".equals(contact.getPresenceTime()))
						continue;
					// For session types 6 and 3, existing members are left out; the session's keys
					// must be non-null here.
					if (selection != null
							&& (selection.getType() == 6 || selection.getType() == 3)) {
						String[] keys = selection.getKeys();
						boolean found = false;
						for (int n = 0; n < keys.length; n++)
							if (contact.getUri().equals(keys[n])) {
								found = true;
								break;
							}

						if (found)
							continue;
					} else if (preselected != null
							&& ((target instanceof ScheduledSmsPage) || (target instanceof MessageEditPage))) {
						boolean found = false;
						String uri = contact.getUri();
						for (int n = 0; n < preselected.length; n++) {
							if (!uri.equals(preselected[n]))
								continue;
							found = true;
							break;
						}

						if (found) {
							ContactItem preselectedItem = new ContactItem(
									contact);
							listView.selectItem(preselectedItem);
							continue;
						}
					}
					// keep the list ordered by priority
					if (vector.size() == 0) {
						vector.addElement(contact);
						continue;
					}
					// Insertion sort: the contact goes before the first entry whose
					// isHigherPriority(contact) is true, or at the end. For example, [A,B] with
					// only B reporting true gives [A,C,B].
					Contact2 first = (Contact2) vector.elementAt(0);
					if (first.isHigherPriority(contact)) {
						vector.insertElementAt(contact, 0);
						continue;
					}
					int index = -1;
					int size = vector.size();
					for (int n = 1; n < size; n++) {
						Contact2 other = (Contact2) vector.elementAt(n);
						if (!other.isHigherPriority(contact))
							continue;
						index = n;
						vector.insertElementAt(contact, index);
						break;
					}

					if (index == -1)
						vector.addElement(contact);
				}

				// Sorted contacts are added to the list's groups in vector order.
				int size = vector.size();
				for (int n = 0; n < size; n++) {
					Contact2 contact = (Contact2) vector
							.elementAt(n);
					ContactItem contactItem = new ContactItem(
							contact);
					listView.addToGroups(contactItem);
				}

				vector.removeAllElements();
				repaint();
				return;
			}
			// Fallback path: a contact is listed only if it is not already in the session and is
			// a plain level-1 entry. Contacts with code 0 are skipped unless the target is a
			// weather-forward, message-edit or SMS-treasure page.
			for (int n = 0; n < items.length; n++) {
				// The j test is repeated per item, so a non-zero j adds nothing and then repaints.
				if (j != 0 || items[n] == null)
					continue;
				Contact2 contact = (Contact2) items[n];
				if (selection != null) {
					String[] keys = selection.getKeys();
					int count = keys.length;
					boolean found = false;
					for (int m = 0; m < count; m++) {
						if (!contact.getUri().equals(keys[m]))
							continue;
						found = true;
						break;
					}

					if (found)
						continue;
				}
				if (contact.isFavorite() || contact.isTelType()
						|| contact.getLevel() != 1
						|| contact.isSpecial()
						|| contact.getCode() == 0
						&& !(target instanceof WeatherForwardPage)
						&& !(target instanceof MessageEditPage)
						&& !(target instanceof SmsTreasurePage))
					continue;
				ContactItem contactItem = new ContactItem(contact);
				listView.addToGroups(contactItem);
			}

		} else if (i == 4) {
			// For code 4, each GroupInfo is added as a sorted entry keyed by its id and labelled
			// with its name.
			for (int n = 0; n < items.length; n++) {
				if (items[n] == null)
					continue;
				String groupId = ((GroupInfo) items[n]).getId();
				GroupInfo groupInfo = (GroupInfo) items[n];
				listView.addSortedEntry(groupId, groupInfo.getName());
			}

		}
		repaint();
	}

	/**
	 * Restores the target's tag as the title and navigates back without passing on any selection.
	 */
	protected final void onRightKey() {
		Prinofen.s_pageContainer.setTitle(target.getTag());
		Message2 message2 = createNavigationEvent(target);
		getOwner().dispatchEvent(message2);
	}

	public final void dispatchEvent(Message2 message2) {
		switch (message2.type) {
		case 11: {
			ExpandableList list = listView;
			int size = list.entries.size();
			boolean noChildSelected;
			// The title is reset only when the highlighted row has no child selected
			// (selectedIndex -1); an empty list or an out-of-range index leaves it as it is.
			if (size != 0 && list.selectedIndex < size) {
				ExpandableRow row = (ExpandableRow) list.entries
						.elementAt(list.selectedIndex);
				noChildSelected = row.selectedIndex == -1;
			} else {
				noChildSelected = false;
			}
			if (noChildSelected)
				Prinofen.s_pageContainer.setTitle("\u5DE6\u53F3\u952E\u5C55\u5F00");
			super.dispatchEvent(message2);
			return;
		}

		// Shows the limit as text inside a confirm dialog; confirming posts message 11, which
		// restores the title through the case above.
		case 115: {
			String text = (new StringBuffer()).append("\u6700\u591A\u53EF\u9009\u62E9")
					.append(maxCount).append("\u4EBA").toString();
			ConfirmDialog confirmDialog = new ConfirmDialog(this, 0,
					"\u786E\u5B9A", new Message2(11), text);
			Message2 floaterMessage = new Message2(13);
			floaterMessage.setParam("floater", confirmDialog);
			dispatchEvent(floaterMessage);
			Prinofen.s_pageContainer.setTitle("");
			return;
		}

		// Codes 140 and 141 come back from the "nothing selected" dialog raised in onLeftKey; 140
		// restores the prompt title and 141 clears it.
		case 140:
			Prinofen.s_pageContainer.setTitle("\u5DE6\u53F3\u952E\u5C55\u5F00");
			return;

		case 141:
			Prinofen.s_pageContainer.setTitle("");
			return;
		}
		// Every other message type goes up to the owner.
		CompositeComponent owner = getOwner();
		owner.dispatchEvent(message2);
	}

	protected final void onLeftKey() {
		// copyInto fills an array sized from selectedKeys, so selected is never null here, only
		// possibly empty.
		String[] selected = new String[listView.selectedKeys.size()];
		listView.selectedKeys.copyInto(selected);
		String[] uris = selected;
		if (selected == null || uris.length <= 0) {
			Prinofen.s_pageContainer.setTitle("");
			// The dialog sends 140 when nothing is highlighted and 141 when an item is, so the
			// dialog's reply sets the title accordingly.
			int i = 140;
			if (listView.getSelectedItem() != null)
				i = 141;
			Message2 message1 = new Message2(i);
			if (!listView.multiSelect) {
				ConfirmDialog confirmDialog = new ConfirmDialog(this, 0,
						"\u786E\u5B9A", message1, "\u8BF7\u9009\u62E9\u597D\u53CB");
				Message2 message2 = new Message2(13);
				message2.setParam("floater", confirmDialog);
				dispatchEvent(message2);
				return;
			}
			// In multi-select mode, an empty key list still continues when getSelectedEntries
			// returns contacts.
			Contact2[] contacts = listView.getSelectedEntries();
			if (contacts.length <= 0) {
				ConfirmDialog confirmDialog = new ConfirmDialog(this, 0,
						"\u786E\u5B9A", message1, "\u8BF7\u9009\u62E9\u597D\u53CB");
				Message2 message3 = new Message2(13);
				message3.setParam("floater", confirmDialog);
				dispatchEvent(message3);
				return;
			}
		}
		if (target instanceof ChatPage) {
			Prinofen.s_pageContainer.setTitle(((ChatPage) target).getTag());
			if (selection != null
					&& (selection.getType() == 2 || selection.getType() == 5)) {
				// Group-type sessions (2 or 5) accept at most 32 URIs. Request 212 takes the group
				// id from a Group at data index 3, so that entry must be present on this path.
				if (uris.length > 32) {
					ConfirmDialog confirmDialog = new ConfirmDialog(this, 0,
							"\u786E\u5B9A", new Message2(11), "\u6700\u591A\u53EF\u9009\u62E932\u4EBA");
					Message2 message4 = new Message2(13);
					message4.setParam("floater", confirmDialog);
					dispatchEvent(message4);
					return;
				}
				ActionCodes.reportEntry(60);
				Request request = new Request(212, this);
				request.setParam("contactUri", uris);
				request.setParam("cluster_uri", ((Group) ((Object[]) args)[3])
						.getId());
				Prinofen.getPrinofenAgent().enqueue(request);
				Message2 message5 = createNavigationEvent(target);
				getOwner().dispatchEvent(message5);
				return;
			}
			if (selection != null && (selection.getType() == 3 || selection.getType() == 6)) {
				// For session types 3 and 6, the session's members are replaced by the selection;
				// the type becomes 6 for more than one contact and 3 otherwise, so one contact
				// gives 3.
				Contact2[] contacts = listView.getSelectedEntries();
				if (contacts != null) {
					selection.clearEntries();
					for (int j = 0; j < contacts.length; j++)
						selection.addEntry(contacts[j].getUri(), contacts[j]);

					selection
							.updateType(contacts.length > 1 ? (byte) 6 : (byte) 3);
					PrinofenContext.getPrinofenAgent().addAccount(selection, (byte) 5);
				}
				Message2 message6 = createNavigationEvent(target);
				getOwner().dispatchEvent(message6);
				return;
			}
			// Any other chat target receives the URIs in message 126 before navigation returns to
			// it.
			Message2 message7 = new Message2(126);
			message7.setParam("target", uris);
			target.dispatchEvent(message7);
			Message2 message8 = createNavigationEvent(target);
			getOwner().dispatchEvent(message8);
			return;
		}
		if ((target instanceof BuddyListPage)
				|| (target instanceof WeatherForwardPage)
				|| (target instanceof MessageEditPage)
				|| (target instanceof SmsTreasurePage)) {
			Prinofen.s_pageContainer.setTitle("");
			Request conversationRequest = new Request(311, this);
			// For weather forwarding, the automatic message combines the phrase input and the
			// weather label, and stays empty when there is no phrase input.
			if (target instanceof WeatherForwardPage) {
				WeatherForwardPage weatherForwardPage = (WeatherForwardPage) target;
				String text = "";
				if (weatherForwardPage.phraseInput != null)
					text = (new StringBuffer())
							.append("\u6211\u662F")
							.append(weatherForwardPage.phraseInput.getText())
							.append(" ")
							.append(weatherForwardPage.weatherLabel.getText())
							.toString();
				conversationRequest.setParam("automessage", text);
				ActionCodes.reportEntry(80);
			} else if ((target instanceof SmsTreasurePage)
					|| (target instanceof MessageEditPage)) {
				ActionCodes.reportEntry(108);
				conversationRequest.setParam("automessage", autoMessage);
			}
			if ("\u8BF7\u9009\u62E9\u7FA4\u53D1\u77ED\u4FE1\u7684\u597D\u53CB"
					.equals(getInputText())
					|| "\u9009\u62E9\u597D\u53CB".equals(getInputText())
					|| (target instanceof MessageEditPage)
					|| (target instanceof SmsTreasurePage)) {
				// Any count other than one, including zero, is sent as conversation type 6 with
				// all URIs. codeId is attached only once for a message-edit target and then
				// cleared, so later sends omit it. Exactly one URI uses type 3.
				if (uris != null && uris.length != 1) {
					conversationRequest.setParam("conversation_type",
							CommonUtils.cachedInteger(6));
					conversationRequest.setParam("conversation_atds", uris);
					if ((target instanceof MessageEditPage) && !"".equals(codeId)) {
						conversationRequest.setParam("code_ID", codeId);
						conversationRequest.setParam("platform", "JE2.0-GENERIC-COMMON");
						codeId = "";
					}
					Prinofen.getPrinofenAgent().enqueue(conversationRequest);
					ActionCodes.reportEntry(16);
					return;
				} else {
					conversationRequest.setParam("conversation_type",
							CommonUtils.cachedInteger(3));
					String[] single = { uris[0] };
					conversationRequest.setParam("conversation_atds", single);
					Prinofen.getPrinofenAgent().enqueue(conversationRequest);
					return;
				}
			}
			// Remaining cases, such as a buddy-list target under another title, send conversation
			// type 1.
			conversationRequest.setParam("conversation_type",
					CommonUtils.cachedInteger(1));
			conversationRequest.setParam("conversation_atds", uris);
			Prinofen.getPrinofenAgent().enqueue(conversationRequest);
			ActionCodes.reportEntry(15);
			return;
		}
		if (target instanceof ClusterPage) {
			// Cluster targets use the same 32-URI cap and request 212 as group-type chat sessions.
			if (uris.length > 32) {
				ConfirmDialog confirmDialog = new ConfirmDialog(this, 0,
						"\u786E\u5B9A", new Message2(11), "\u6700\u591A\u53ef\u9009\u62E932\u4EBA");
				Message2 message9 = new Message2(13);
				message9.setParam("floater", confirmDialog);
				dispatchEvent(message9);
				return;
			}
			ActionCodes.reportEntry(60);
			Request clusterRequest = new Request(212, this);
			clusterRequest.setParam("contactUri", uris);
			clusterRequest.setParam("cluster_uri", ((Group) ((Object[]) args)[3])
					.getId());
			Prinofen.getPrinofenAgent().enqueue(clusterRequest);
			Message2 message10 = createNavigationEvent(target);
			getOwner().dispatchEvent(message10);
			return;
		}
		if (target instanceof ScheduledSmsPage) {
			// Scheduled-SMS targets receive the selected Contact2 objects under "object" rather
			// than their URIs.
			Message2 message11 = new Message2(126);
			message11.setParam("object", listView.getSelectedEntries());
			target.dispatchEvent(message11);
			Message2 message12 = createNavigationEvent(target);
			getOwner().dispatchEvent(message12);
		}
	}

	private ExpandableList listView;
	private ChatPanel target;
	private Object args;
	private Session selection;
	private String[] preselected;
	/**
	 * Kept as a string so it can go straight into the limit dialog text, and parsed wherever
	 * maxSelection is set.
	 */
	private String maxCount;
	private String autoMessage;
	/**
	 * Consumed once by onLeftKey for message-edit targets, then set to "".
	 */
	private String codeId;
}
