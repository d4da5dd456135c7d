/*
 * Shows a list of suggested people to add as friends, with an empty state that offers two other
 * ways to add friends. The constructor reads a Hashtable holding "object" and "target". A Contact2
 * array fills the list at once (mode2 2). Page type 27 or 32 instead sends request 356 or 358
 * (mode2 1 or 3). Server replies, the popup menu (event 102) and "换一批" all rebuild the rows
 * through populateFriends. The left key builds the popup menu, and the right key either adds the
 * toggled rows or switches back to the target page.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.util.Hashtable;
import java.util.Vector;

public final class AddFriendPage2 extends ChatPanel {
	/**
	 * Counts failed list requests and is static, so it is shared across instances; only reaching
	 * three failures resets it, and a success leaves it unchanged.
	 */
	private static int failCount = 0;
	/**
	 * Row count from the last populateFriends; "换一批" is offered only when it equals the requested
	 * count of 15, i.e. a full batch came back.
	 */
	private static int listSize = 0;
	/**
	 * 1 = suggestions requested by page type 27, 2 = contacts passed in, 3 = online search for
	 * page type 32; any other page type leaves 0, sends no request and keeps the loading label.
	 */
	private int mode2;
	private PopupMenu menuBar;
	private WrappedTextItem loadingLabel;
	private WrappedTextItem tipLabel;
	private LabelButton addByNumberButton;
	private LabelButton addFromContactsButton;
	private ChatPanel targetPage;

	public AddFriendPage2(CompositeComponent parent, int x, int y, int w, int h,
			Object params) {
		super(parent, x, y, w, h, "您可能认识的人");

		loadingLabel = new WrappedTextItem(this, x + 5, 4, w - 5, h, "正在加载，请稍候...",
				0);
		moveToItem(loadingLabel);

		tipLabel = new WrappedTextItem(this, x + 5, 4, w - 5, h,
				"飞信猜不出你可能认识的人，试试其他加好友方式！", 0);

		new WrappedTextItem(this, x + 5, 4, w - 5, h, "添加好友:", 0);

		addByNumberButton = new LabelButton(this, 0, 4, "按号码添加");
		addFromContactsButton = new LabelButton(this, 0, 4, "从通讯录添加");

		// Both buttons take the contacts button's width so they line up, centred with left =
		// (width - buttonWidth) / 2; width 240 and button 100 give 70.
		int buttonWidth = addFromContactsButton.getWidth();
		addByNumberButton.setWidth(buttonWidth);
		int left = (width - buttonWidth) >> 1;
		addByNumberButton.setX(left);
		addFromContactsButton.setX(left);
		addFromContactsButton.shiftTop(fontHeight);

		addFromContactsButton.extendHeight(fontHeight);
		addByNumberButton.extendHeight(fontHeight);

		setLeftText("");

		// params must be a Hashtable whose "object" is either a Contact2 array or an Integer,
		// otherwise the casts below throw.
		Hashtable paramTable = (Hashtable) params;
		Object obj = paramTable.get("object");
		targetPage = (ChatPanel) paramTable.get("target");

		if (obj instanceof Contact2[]) {
			mode2 = 2;
			setInputText("欢迎使用飞信");
			tipLabel.setText("\n您的好友还不多，赶快添加好友，畅聊飞信，尊享无限免费短信吧！");
			setRightText("加为好友");
			populateFriends((Contact2[]) obj);
			// The y of 500 is only provisional; onLeftKey repositions the menu above the soft-key
			// row before showing it.
			menuBar = new PopupMenu(this, 0, 500, 0, PopupMenu.calcItemHeight(3) + 7);
		} else {
			menuBar = new PopupMenu(this, 0, 500, 0, PopupMenu.calcItemHeight(5) + 7);
			setRightText("返回");

			// Only 27 and 32 are handled here.
			int pageType = ((Integer) obj).intValue();
			if (pageType == 27) {
				mode2 = 1;
				Request friendRequest = new Request(356, this);
				friendRequest.setParam("count", "15");
				PrinofenContext.getPrinofenAgent().enqueue(friendRequest);
			} else {
				if (pageType == 32) {
					setInputText("看看谁在线");
					mode2 = 3;
					KeyValue online = (KeyValue) PrinofenContext.getPrinofenAgent()
							.findAccount(Constants.REGION_SETTING,
									10);
					Request onlineRequest = new Request(358, this);
					onlineRequest.setParam(
							"region",
							online != null ? online.getValue() : "-1");
					onlineRequest.setParam("gender", "0");
					onlineRequest.setParam("count", "15");
					PrinofenContext.getPrinofenAgent().enqueue(onlineRequest);
					// Set in advance; the tip label is only shown if the search returns no rows.
					tipLabel.setText("在线好友查找失败！");
				}
			}
		}
	}

	public final int handleKey(int maxWidth) {
		return super.handleKey(maxWidth);
	}

	public final void dispatchEvent(Message2 event) {
		switch (event.type) {
		case 102:
			PopupMenu ui = (PopupMenu) event.getParam("object");
			String cmd = ui.getSelectedText();
			// "跳过" and "返回" are handled before the focus check, so they work with no focused row;
			// the remaining commands need a focused MenuItem2 carrying a contact.
			if ("跳过".equals(cmd)) {
				populateFriends(null);
				return;
			}

			if ("返回".equals(cmd)) {
				Message2 backEvent = createTargetEvent(2, null);
				getOwner().dispatchEvent(backEvent);
				return;
			}

			MenuItem2 currentSelected = (MenuItem2) getCurrentItem();
			if (currentSelected == null)
				return;

			Contact2 contact = currentSelected.badge;
			if (contact == null)
				return;

			if ("查看资料".equals(cmd)) {
				Message2 viewProfileEvent = new Message2(31);
				viewProfileEvent.setParam("uri", new StringBuffer().append("sip:")
						.append(contact.getSipUri()).toString());
				viewProfileEvent.setParam("page_no", this);
				viewProfileEvent.setParam("suspending_msg", "正在获取好友信息，请稍候...");
				getOwner().dispatchEvent(viewProfileEvent);
				ActionCodes.reportEntry(104);
				return;
			}

			if ("换一批".equals(cmd)) {
				// Clears the list back to the loading state and repeats the same request the
				// constructor sends for this mode; mode 0 falls to the online request.
				removeAllChildren();
				moveToItem(loadingLabel);
				setLeftText("");
				setRightText("返回");

				if (mode2 == 1 || mode2 == 2) {
					Request request = new Request(356, this);
					request.setParam("count", "15");
					PrinofenContext.getPrinofenAgent().enqueue(
							request);
				} else {
					KeyValue online = (KeyValue) PrinofenContext.getPrinofenAgent()
							.findAccount(
									Constants.REGION_SETTING, 10);
					Request onlineRequest = new Request(358, this);
					onlineRequest.setParam("region",
							online != null ? online.getValue() : "-1");
					onlineRequest.setParam("gender", "0");
					onlineRequest.setParam("count", "15");
					PrinofenContext.getPrinofenAgent().enqueue(onlineRequest);
				}

				if (mode2 == 3)
					ActionCodes.reportEntry(86);
				else
					ActionCodes.reportEntry(85);

			} else {
				if ("全部选中".equals(cmd)) {
					// Assumes every child is a MenuItem2, which holds once populateFriends has
					// filled rows.
					for (int i = 0; i < getChildCount(); i++) {
						((MenuItem2) getChild(i)).setToggled(true);
					}

					if (mode2 == 3)
						ActionCodes.reportEntry(89);
					else
						ActionCodes.reportEntry(87);
				} else if ("取消全选".equals(cmd)) {
					for (int i = 0; i < getChildCount(); i++) {
						((MenuItem2) getChild(i)).setToggled(false);
					}

					if (mode2 == 3)
						ActionCodes.reportEntry(90);
					else
						ActionCodes.reportEntry(88);
				}
			}
			break;
		// Button presses arrive only in the empty state, where populateFriends shows these
		// buttons.
		case 114:
			LabelButton source = (LabelButton) event.getParam("object");
			if (source.equals(addFromContactsButton)) {
				ActionCodes.reportEntry(69);
				Message2 addFriendEvent = new Message2(53);
				getOwner().dispatchEvent(addFriendEvent);
			} else if (source.equals(addByNumberButton)) {
				ActionCodes.reportEntry(67);
				Hashtable paramTable = new Hashtable();
				paramTable.put("page_no", this);
				Message2 pageEvent = createTargetEvent(3,
						paramTable);
				getOwner().dispatchEvent(pageEvent);
			}
			break;
		default:
			super.dispatchEvent(event);
		}
	}

	protected final void onLeftKey() {
		// Empty left text marks the loading or empty state, where no menu exists.
		if ("".equals(getLeftText())) {
			return;
		}

		if (mode2 == 1 && "按号码添加".equals(getLeftText())) {
			Message2 openEvent = createTargetEvent(3, null);
			getOwner().dispatchEvent(openEvent);
			return;
		}

		int i;
		if (mode2 == 1 || mode2 == 3) {
			menuBar.clearItems();
			menuBar.addItem("查看资料", false);

			// i stops at the first untoggled row; with three rows and the second off, i is 1 < 3,
			// so "全部选中" is offered, while all toggled gives i == 3 and "取消全选".
			for (i = 0; i < getChildCount(); i++) {
				if (!((MenuItem2) getChild(i)).isToggled())
					break;
			}

			if (i < getChildCount())
				menuBar.addItem("全部选中", false);
			else
				menuBar.addItem("取消全选", false);

			// 15 matches the "count" parameter sent with each request.
			if (listSize == Integer.parseInt("15")) {
				menuBar.addItem("换一批", false);
			}

			menuBar.addItem("返回", false);
		} else {
			menuBar.clearItems();

			if (listSize == Integer.parseInt("15")) {
				menuBar.addItem("换一批", false);
			}

			for (i = 0; i < getChildCount(); i++) {
				if (!((MenuItem2) getChild(i)).isToggled())
					break;
			}

			if (i < getChildCount())
				menuBar.addItem("全部选中", false);
			else
				menuBar.addItem("取消全选", false);

			menuBar.addItem("跳过", false);
		}

		// Places the menu's bottom edge just above the soft-key row at the screen bottom.
		menuBar.setY(Prinofen.getScreenHeight() - ChatPanel.getRowHeight()
				- menuBar.getHeight());
		Message2 pm = createFloaterEvent(menuBar);
		getOwner().dispatchEvent(pm);
	}

	protected final void onRightKey() {
		// Does nothing when no target page was given in the constructor parameters.
		if ("返回".equals(getRightText()) || "跳过".equals(getRightText())) {
			if (targetPage != null) {
				ActionCodes.reportEntry(124);
				Prinofen.switchPage(targetPage);
			}
		} else if ("加为好友".equals(getRightText())) {
			Vector selectedItems = new Vector();

			for (int i = 0; i < getChildCount(); i++) {
				if (((MenuItem2) getChild(i)).isToggled()) {
					selectedItems.addElement((MenuItem2) getChild(i));
				}
			}

			// One selection opens target page 3 for that contact; two or more send one add request
			// per contact and then show a confirmation.
			if (selectedItems.size() == 0) {
				showMessage("请选择联系人。", 0);
			} else if (selectedItems.size() == 1) {
				Hashtable table = new Hashtable();
				MenuItem2 selectedItem = (MenuItem2) selectedItems
						.elementAt(0);
				table.put("object", selectedItem.badge);
				table.put("page_no", this);
				Message2 viewMessage = createTargetEvent(3,
						table);
				getOwner().dispatchEvent(viewMessage);

				if (mode2 != 3) {
					ActionCodes.reportEntry(83);
				} else
					ActionCodes.reportEntry(84);
			} else {
				for (int i = 0; i < selectedItems.size(); i++) {
					MenuItem2 selectedItem = (MenuItem2) selectedItems
							.elementAt(i);

					// Uses the first stored account of type 9 as the description source, so at
					// least one must exist.
					StorableItem[] userList = (StorableItem[]) PrinofenContext
							.getPrinofenAgent()
							.getAccounts(9);

					Request addMessage = new Request(209,
							this);
					addMessage.setParam("is_moblieNo", new Boolean(false));
					addMessage.setParam("description",
							((UserInfo) userList[0]).getDescription());

					// One row per request: column 0 holds the contact's SIP URI and column 1 is
					// left null.
					String[][] contactInfo2 = new String[1][2];
					contactInfo2[0][0] = selectedItem.badge.getSipUri();
					contactInfo2[0][1] = null;

					addMessage.setParam("object", contactInfo2);
					PrinofenContext.getPrinofenAgent().enqueue(
							addMessage);
				}

				if (mode2 == 1 || mode2 == 3) {
					ConfirmDialog dialog = new ConfirmDialog(this, 0,
							"确定", new Message2(11),
							"邀请已发送！");
					Message2 pm = new Message2(13);
					pm.setParam("floater", dialog);
					dispatchEvent(pm);
				} else if (mode2 == 2) {
					ConfirmDialog dialog2 = new ConfirmDialog(this, 0,
							"通讯录", new Message2(53),
							"邀请已发送！\n您还可以使用手机通讯录方便加好友");
					Message2 pm = new Message2(13);
					pm.setParam("floater", dialog2);
					dispatchEvent(pm);
				}

				if (mode2 == 3) {
					ActionCodes.reportEntry(84);
				} else
					ActionCodes.reportEntry(83);
			}
		}
	}

	public final void handleServerResponse(Request response) {
		switch (response.getType()) {
		case 209:
			String strValue = "";
			String arrUri = "";

			// For each requested row, a non-200 reply reports the response code with an empty
			// value. On 200, each result row is reported with its column 0 text and its column 7
			// code, which defaults to 200.
			String[][] param = (String[][]) response.getParam("object");
			int length = param.length;

			for (int i = 0; i < length; i++) {
				if (param[i] != null)
					arrUri = param[i][0];

				if (response.getResponseCode() != 200) {
					reportAddError(response.getResponseCode(), strValue,
							arrUri, 1);
				} else {
					int code_ = 200;
					String data[][] = (String[][]) response.getResult();
					if (data != null) {
						for (int i2 = 0; i2 < data.length; i2++) {
							if (data[i2][0] != null)
								strValue = data[i2][0];
							if (data[i2][7] != null)
								code_ = Integer.valueOf(data[i2][7]);
							reportAddError(code_, strValue, arrUri,
									1);
						}
					}
				}

			}

			break;
		case 356:
		case 358:
			if (response.getResponseCode() == 200) {
				populateFriends((Contact2[]) response.getResult());
			} else {
				// Each failure resends the same request for the mode; the third failure instead
				// shows the empty state and resets the counter.
				failCount++;

				// after three failed attempts show the empty list instead of retrying
				if (failCount >= 3) {
					populateFriends(null);
					failCount = 0;
					repaint();
					return;
				}

				if (mode2 == 1 || mode2 == 2) {
					Request retryRequest = new Request(356, this);
					retryRequest.setParam("count", "15");
					PrinofenContext.getPrinofenAgent().enqueue(
							retryRequest);
				} else {
					KeyValue online = (KeyValue) PrinofenContext.getPrinofenAgent()
							.findAccount(
									Constants.REGION_SETTING, 10);
					Request onlineRequest = new Request(358, this);
					onlineRequest.setParam("region",
							online != null ? online.getValue() : "-1");
					onlineRequest.setParam("gender", "0");
					onlineRequest.setParam("count", "15");
					PrinofenContext.getPrinofenAgent().enqueue(onlineRequest);
				}
			}
			break;
		default:
			super.handleServerResponse(response);
		}

		// Reached by every path except the three-failure return, which repaints on its own.
		repaint();
	}

	/**
	 * Rebuilds all rows from scratch and resets listSize first, so a stale count never outlives
	 * the list it described.
	 */
	private void populateFriends(Contact2[] friends) {
		AddFriendPage2.listSize = 0;
		removeAllChildren();

		// Null or empty input shows the tip and both add buttons; the right key reads "跳过" in mode
		// 2 and "返回" otherwise.
		if (friends == null || friends.length == 0) {
			moveToItem(tipLabel);
			moveToItem(addFromContactsButton);
			moveToItem(addByNumberButton);
			setLeftText("");
			setRightText(mode2 == 2 ? "跳过" : "返回");
			repaint();
			return;
		}

		if (containsChild(loadingLabel)) {
			removeChild(loadingLabel);
		}
		listSize = friends.length;

		for (int i = 0; i < friends.length; i++) {
			MenuItem2 item;
			// Online results show only the name; the other modes add a subtitle giving getAlias()
			// as the number of mutual friends.
			if (mode2 == 3) {
				item = new MenuItem2(this, 0, 0, width, 0,
						friends[i].getShowName(), null, 1);
			} else {
				item = new MenuItem2(this, 0, 0, width, 0,
						friends[i].getShowName(), "有"
								+ friends[i].getAlias() + "个共同好友",
						1);
			}
			// Every row starts toggled, so "加为好友" adds all suggestions unless the user deselects
			// some.
			item.setToggled(true);
			item.badge = friends[i];
			moveToItem(item);
		}

		setLeftText("选项");
		setRightText("加为好友");
	}
}
