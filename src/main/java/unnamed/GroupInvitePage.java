/*
 * Shows one group session and lets the user answer it with a two-option choice field. The
 * constructor reads the session's first message and, by session type, takes a Group and its
 * sending contact (type 11), nothing (type 12), or a String array of invite details (any other
 * type). It then builds the text and, except for type 12, the choice field. The left key sends the
 * request matching the chosen option and type, then queues request 315 for the session and
 * dispatches event 7 to the owner; the right key only dispatches event 7.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

public final class GroupInvitePage extends ChatPanel
{

	public GroupInvitePage(CompositeComponent compositecomponent, int i, int j, int k, int l,
			Object obj)
	{
		super(compositecomponent, i, j, k, l, "");
		// A blank six-slot array until a session of another type replaces it with the first
		// message's payload.
		clusterInviteFields = new String[6];
		if(obj != null)
		{
			inviteMessage = (Session)obj;
			inviteMessage.resetUnreadCount();
			requestBack((CompositeComponent)this);
		}
		String s = null;
		String s1 = null;
		Message messages[];
		// Only the first message is used; with no session or no messages, s and s1 stay null.
		if(inviteMessage != null && (messages = inviteMessage.getMessages()).length > 0)
			if(inviteMessage.getType() == 11)
			{
				super.setInputText("\u7533\u8BF7\u52A0\u5165\u7FA4");
				inviteCluster = (Group)messages[0].getPayload();
				joiner = messages[0].getOwner();
				s = inviteCluster.getDisplayName();
				s1 = joiner.getLocalName();
			} else
			if(inviteMessage.getType() == 12)
			{
				super.setInputText("\u6210\u529F\u52A0\u5165\u7FA4");
				s = "";
				s1 = "";
			} else
			{
				super.setInputText("\u60A8\u88AB\u9080\u8BF7\u52A0\u5165\u7FA4");
				clusterInviteFields = (String[])messages[0].getPayload();
				// Indexes 1 and 5 fill the same two text slots that the group name and joiner name
				// fill for type 11; index 0 is kept for the accept request.
				s = clusterInviteFields[1];
				s1 = clusterInviteFields[5];
			}
		// Indents the content by 15 on each side of the given bounds.
		i += 15;
		k -= 30;
		WrappedTextItem messageItem;
		if(inviteMessage.getType() == 11)
			messageItem = new WrappedTextItem(this, i, j, k, 0, (new StringBuffer()).append(s1).append("\u7533\u8BF7\u52A0\u5165\u7FA4").append("\"").append(s).append("\"").append("\u662F\u5426\u63A5\u53D7\uFF1F").toString(), 0);
		else
		if(inviteMessage.getType() == 12)
			messageItem = new WrappedTextItem(this, i, j, k, 0, (new StringBuffer()).append(s1).append("\u6210\u529F\u52A0\u5165\u7FA4").append("\"").append(s).toString(), 0);
		else
			messageItem = new WrappedTextItem(this, i, j, k, 0, (new StringBuffer()).append(s1).append("\u9080\u8BF7\u60A8\u52A0\u5165\u7FA4").append("\"").append(s).append("\"").append("\u662F\u5426\u63A5\u53D7\uFF1F").toString(), 0);
		// The choice field is placed directly below the wrapped text.
		j += messageItem.getHeight();
		addChild(messageItem);
		// Type 12 gets no choice field, so m_respItem stays null; onLeftKey tests the same type
		// before reading it.
		if(inviteMessage.getType() != 12)
		{
			m_respItem = new ComboInputField(this, "", i, j, k, l);
			m_respItem.addItem("\u63A5\u53D7", null, true);
			m_respItem.addItem("\u62D2\u7EDD", null, false);
			addChild(m_respItem);
			setCurrentItem(m_respItem);
		}
		setLeftText("\u786E\u5B9A");
		setRightText("\u8FD4\u56DE");
	}

	protected final void onLeftKey()
	{
		if(inviteMessage.getType() != 12)
		{
			// The choice is matched by comparing the field's text with the two option labels added
			// in the constructor.
			if("\u63A5\u53D7".equals(m_respItem.getText()))
				if(inviteMessage.getType() == 11)
				{
					Request approveRequest;
					(approveRequest = new Request(346, this)).setParam("cluster_uri", inviteCluster.getId());
					approveRequest.setParam("contactUri", joiner.getUri());
					approveRequest.setParam("pg_app_adv", "1");
					PrinofenContext.getPrinofenAgent().enqueue(approveRequest);
				} else
				{
					String s = clusterInviteFields[0];
					StorableItem users[];
					// getAccounts(9) must return at least one entry, and its first element must be
					// a UserInfo, whose nickname is sent.
					String s1 = ((UserInfo)(users = (StorableItem[])PrinofenContext.getPrinofenAgent().getAccounts(9))[0]).getNickname();
					Request acceptRequest;
					(acceptRequest = new Request(330, this)).setParam("cluster_uri", s);
					acceptRequest.setParam("invitee-nickname", s1);
					PrinofenContext.getPrinofenAgent().enqueue(acceptRequest);
				}
			else
			if("\u62D2\u7EDD".equals(m_respItem.getText()) && inviteMessage.getType() == 11)
			{
				Request rejectRequest;
				(rejectRequest = new Request(346, this)).setParam("cluster_uri", inviteCluster.getId());
				rejectRequest.setParam("contactUri", joiner.getUri());
				rejectRequest.setParam("pg_app_adv", "2");
				PrinofenContext.getPrinofenAgent().enqueue(rejectRequest);
			}
		}
		// Queued for every type and choice with a null listener; callid carries the session
		// timestamp and cseqid the value from nextCounter.
		Request request = new Request(315, null);
		if(inviteMessage != null)
		{
			request.setParam("convId", inviteMessage.getId());
			request.setParam("callid", new Long(inviteMessage.getTimestamp()));
			request.setParam("cseqid", new Integer(inviteMessage.nextCounter()));
		}
		Prinofen.getPrinofenAgent().enqueue(request);
		getOwner().dispatchEvent(createTargetEvent(7, null));
	}

	protected final void onRightKey()
	{
		// Leaves the page without sending anything, unlike the left key.
		getOwner().dispatchEvent(createTargetEvent(7, null));
	}

	private ComboInputField m_respItem;
	private Session inviteMessage;
	private String clusterInviteFields[];
	/**
	 * Set only for type 11 sessions, together with joiner; the other paths leave both null.
	 */
	private Group inviteCluster;
	private Contact2 joiner;
}
