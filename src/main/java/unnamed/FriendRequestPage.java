/*
 * Shows an incoming friend request and sends the user's answer. The constructor reads the first
 * message payload of the session as a string array (index 0 user id, 1 uri, 2 nickname, 3 public
 * flag) and marks the session read. It then stacks labels, an answer combo, a group combo, a
 * create-group button and a local-name field. Group lists arrive through onItemsAction and
 * onItemAction, and the create-group dialog sends request 323. The left key enqueues the answer
 * and a session request, then closes the page by sending event 7 to the owner.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

public final class FriendRequestPage extends ChatPanel
{
	private ComboInputField responseChoice;
	private ComboInputField groupChoice;
	private EditField localNameInput;
	private Session request;
	/**
	 * Holds five slots filled from the request message; with no session or no message they all
	 * stay null.
	 */
	private String[] requestFields = new String[5];

	public FriendRequestPage(CompositeComponent canvas, int x, int y, int width, int height, Object session)
	{
		super(canvas, x, y, width, height, "\u6dfb\u52a0\u597d\u53cb\u7533\u8bf7");
		
		if (session != null)
		{
			this.request = (Session)session;
			Message[] messages;
			if ((messages = this.request.getMessages()).length > 0)
				this.requestFields = (String[])messages[0].getPayload();
			
			this.request.resetUnreadCount();
			this.showScreen(null);
		}

		// With no session this value is null, and StringBuffer.append(null) makes the second label
		// start with "null".
		String nickname = this.requestFields[2];
		
		// Indents every item by 15 pixels on each side.
		x += 15;
		width -= 30;
		
		WrappedTextItem introLabel = new WrappedTextItem(this, x, 0, width, 0, "\u81ea\u6211\u4ecb\u7ecd:", 0);
		WrappedTextItem requestLabel = new WrappedTextItem(this, x, 0, width, 0, new StringBuffer().append(nickname).append("\u5e0c\u671b\u6dfb\u52a0\u60a8\u4e3a\u597d\u53cb").toString(), 0);
		
		this.responseChoice = new ComboInputField(this, null, x, 0, width, height);
		// Adds three fixed answers, and onLeftKey matches these same texts, so renaming one here
		// needs the same change there. Only the first answer starts selected.
		this.responseChoice.addItem("\u63a5\u53d7", null, true);
		this.responseChoice.addItem("\u62d2\u7edd", null, false);
		this.responseChoice.addItem("\u62d2\u7edd\u5e76\u52a0\u5165\u9ed1\u540d\u5355", null, false);
		
		WrappedTextItem groupLabel = new WrappedTextItem(this, x, 0, width, 0, "\u8bf7\u9009\u62e9\u6dfb\u52a0\u5230\u7684\u7ec4", 0);
		this.groupChoice = new ComboInputField(this, "", x, 0, width, height);
		
		LabelButton createGroupButton = new LabelButton(this, x, 0, "\u521b\u5efa\u65b0\u7ec4");
		WrappedTextItem remarkLabel;
		
		(remarkLabel = new WrappedTextItem(this, x, 0, width, 0, "\u8bbe\u7f6e\u597d\u53cb\u5907\u6ce8\u540d\u79f0", 0)).shiftTop(3);
		this.localNameInput = new EditField(this, null, null, x, 0, width, height);
		
		// Appends the items in this order, which is also their top-to-bottom order and focus
		// order.
		this.moveToItem(introLabel);
		this.moveToItem(requestLabel);
		this.moveToItem(this.responseChoice);
		this.moveToItem(groupLabel);
		this.moveToItem(this.groupChoice);
		this.moveToItem(createGroupButton);
		this.moveToItem(remarkLabel);
		this.moveToItem(this.localNameInput);
		
		this.setCurrentItem(this.responseChoice);
		this.setLeftText("\u786e\u5b9a");
		this.setRightText("\u8fd4\u56de");
		this.postListenerEvent(4);
	}

	public final void onItemsAction(StorableItem[] items, int action, int value)
	{
		// Action 4 with value 3 empties the group combo before a fresh list arrives, and it is
		// handled even when items is null.
		if (action == 4 && value == 3)
		{
			this.groupChoice.clear();
			return;
		}
		
		if (items == null)
			return;
		
		if (action == 4)
		{
			if (value == 0)
			{
				for (int i = 0; i < items.length; i++)
				{
					String name = ((GroupInfo)items[i]).getName();
					String id = ((GroupInfo)items[i]).getId();
					
					// groups with an empty or reserved id are not offered
					if (!"".equals(id))
					{
						if (EmoticonTable.intMaxMinus1Text.equals(id))
							continue;
						
						if (EmoticonTable.minIntText.equals(id))
							continue;
						
						if (EmoticonTable.intMaxText.equals(id))
							continue;
						
						this.groupChoice.addItem(name, id, false);
					}
				}
			}
			
			// Repaints for any action 4 with a non-null array, including values other than 0,
			// which add nothing.
			this.repaint();
		}
	}

	public final void onItemAction(StorableItem item, int action, int value)
	{
		if (action == 4 && value == 3)
		{
			this.groupChoice.clear();
			return;
		}
		
		if (item == null)
			return;
		
		// Applies the same id filter as onItemsAction to a single group. Unlike the list path, it
		// also selects the added group, for example a group the user just created.
		if (action == 4 && value == 0)
		{
			String name = ((GroupInfo)item).getName();
			String id = ((GroupInfo)item).getId();
			
			if ("".equals(id))
				return;
			
			if (EmoticonTable.intMaxMinus1Text.equals(id))
				return;
			
			if (EmoticonTable.minIntText.equals(id))
				return;
			
			if (EmoticonTable.intMaxText.equals(id))
				return;
			
			this.groupChoice.addItem(name, id, false);
			this.groupChoice.selectItem(name);
		}
	}

	public final void dispatchEvent(Message2 event)
	{
		switch (event.type)
		{

		case 28:
			// Event 28 comes from the confirm button of the group name dialog. A name that fails
			// isValidGroupName is dropped and no request is sent.
			String groupName = CommonUtils.trimText((String)event.getParam("groupname"));
			if (this.isValidGroupName(groupName))
			{
				Request req;
				(req = new Request(323, this)).setParam("buddylistName", groupName);
				PrinofenContext.getPrinofenAgent().enqueue(req);
				return;
			}
			break;

		default:
			// Event 114 comes from the create-group button. It builds a dialog with a title and
			// one edit field, where confirm posts 28 and cancel posts 11. It shows the dialog by
			// dispatching event 13 with the dialog as "floater", which falls through to
			// super.dispatchEvent.
			if (event.type == 114)
			{
				LabelButton target;
				if ((target = (LabelButton)event.getParam("object")) != null)
				{
					Message2 confirmEvent = new Message2(28);
					Message2 cancelEvent = new Message2(11);
					ConfirmDialog dialog = new GroupNameDialog(this, this, 0, "\u786e\u5b9a", confirmEvent, "\u53d6\u6d88", cancelEvent);
					WrappedTextItem titleLabel = new WrappedTextItem(dialog, dialog.getX() + 10, 10, dialog.getWidth() - 20, 0, "\u8bf7\u8f93\u5165\u7ec4\u540d", 0);
					EditField groupNameInput = new EditField(dialog, null, null, dialog.getX() + 10, titleLabel.getY() + titleLabel.getHeight(), dialog.getWidth() - 20, 0);
					
					dialog.setContent(titleLabel);
					dialog.setContent(groupNameInput);
					
					Message2 floaterEvent;
					(floaterEvent = new Message2(13)).setParam("floater", dialog);
					this.dispatchEvent(floaterEvent);
				}
				return;
			}
			
			super.dispatchEvent(event);
			break;
		}
	}

	protected final void onLeftKey()
	{
		String userId = this.requestFields[0];
		String uri = this.requestFields[1];
		// When index 3 is exactly "1", both public mobile and public name are sent as "1"; any
		// other value, including null, sends "0" for both.
		String publicFlag = this.requestFields[3];
		
		Request req;
		(req = new Request(329, this)).setParam("user id", userId);
		req.setParam("public mobile", "1".equals(publicFlag) ? "1" : "0");
		req.setParam("public name", "1".equals(publicFlag) ? "1" : "0");
		
		String choice = this.responseChoice.getText();
		String response = "";
		int blockFlag = 0;
		
		// Maps the combo text to a response: the first option gives "1", the second "0", and the
		// third "0" plus an extra request 326 with the uri and local name. Text matching none of
		// them leaves the response empty.
		if ("\u63a5\u53d7".equals(choice))
			response = "1";
		else if ("\u62d2\u7edd".equals(choice))
			response = "0";
		else if ("\u62d2\u7edd\u5e76\u52a0\u5165\u9ed1\u540d\u5355".equals(choice))
		{
			response = "0";
			blockFlag = 1;
		}
		
		req.setParam("response", response);
		req.setParam("buddyList", this.groupChoice.getText());
		req.setParam("localName", this.localNameInput.getText());
		PrinofenContext.getPrinofenAgent().enqueue(req);
		
		if (blockFlag != 0)
		{
			Request nickReq;
			(nickReq = new Request(326, null)).setParam("uri", new String[] { uri });
			nickReq.setParam("userinfo_nickname", new String[] { this.localNameInput.getText() });
			Prinofen.getPrinofenAgent().enqueue(nickReq);
		}
		
		// Request 315 is always sent, but it carries the conversation id, timestamp and next
		// counter only when the page was opened with a session.
		Request sessionReq = new Request(315, null);
		if (this.request != null)
		{
			sessionReq.setParam("convId", this.request.getId());
			sessionReq.setParam("callid", new Long(this.request.getTimestamp()));
			sessionReq.setParam("cseqid", new Integer(this.request.nextCounter()));
		}
		
		Prinofen.getPrinofenAgent().enqueue(sessionReq);
		this.getOwner().dispatchEvent(this.createTargetEvent(7, null));
	}

	protected final void onRightKey()
	{
		this.getOwner().dispatchEvent(this.createTargetEvent(7, null));
	}

	public final void handleServerResponse(Request req)
	{
		// Runs the base handler first for every response, and a 200 reply to 323 then selects the
		// new group name.
		super.handleServerResponse(req);
		
		if (req.getType() == 323 && req.getResponseCode() == 200)
		{
			this.groupChoice.selectItem((String)req.getParam("buddylistName"));
		}
	}
}
