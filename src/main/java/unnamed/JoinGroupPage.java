/*
 * Builds a form for asking to join a group passed in a Hashtable and sends the request on the left
 * key. Under "cluster" the table holds the Group whose key, display name and detail fill three
 * fields, followed by an editable note of up to 64 characters; under "page" it holds the panel to
 * return to. Without a group only the soft-key labels are set and the left key does nothing.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.util.Hashtable;

public final class JoinGroupPage extends ChatPanel
{

	public JoinGroupPage(CompositeComponent compositecomponent, int i, int j, int k, int l,
			Object obj)
	{
		super(compositecomponent, i, j, k, l, "\u52A0\u5165\u7FA4");
		Hashtable hashtable = null;
		if(obj != null)
		{
			hashtable = (Hashtable)obj;
			returnPage = (ChatPanel)hashtable.get("page");
		}
		if(hashtable != null && hashtable.get("cluster") != null)
		{
			cluster = (Group)hashtable.get("cluster");
			i += 5;
			k -= 10;
			EditField numberField = new EditField(this, "\u7FA4\u53F7\u7801", cluster.getGroupKey(), i, 5, k, l, 1);
			// The first field is placed at y 5 regardless of the j passed in; each later row
			// stacks below the previous one by its height.
			j = 5 + numberField.getHeight();
			EditField nameField = new EditField(this, "\u7FA4\u540D\u79F0", cluster.getDisplayName(), i, j, k, l, 1);
			j += nameField.getHeight();
			EditField introField = new EditField(this, "\u7FA4\u7B80\u4ECB", cluster.getDetail(), i, j, k, l, 1);
			j += introField.getHeight();
			WrappedTextItem noteLabel = new WrappedTextItem(this, i, j, k, l, "\u7533\u8BF7\u8BF4\u660E\uFF1A", 0);
			j += noteLabel.getHeight();
			m_noteItem = new EditField(this, null, null, i, j, k, 0);
			m_noteItem.setMaxLength(64);
			addChild(numberField);
			addChild(nameField);
			addChild(introField);
			addChild(noteLabel);
			addChild(m_noteItem);
		}
		setLeftText("\u786E\u5B9A");
		setRightText("\u8FD4\u56DE");
	}

	protected final void onLeftKey()
	{
		if(cluster != null)
		{
			Request request;
			(request = new Request(331, this)).setParam("cluster_uri", cluster.getId());
			request.setParam("object", cluster.getDisplayName());
			if(m_noteItem.getText() != null)
				request.setParam("description", m_noteItem.getText());
			Prinofen.getPrinofenAgent().enqueue(request);
			// onRightKey runs first, so navigation back starts before the confirmation message is
			// shown.
			onRightKey();
			showMessage("\u7533\u8BF7\u5DF2\u53D1\u9001\uFF0C\u8BF7\u7B49\u5F85\u7BA1\u7406\u5458\u6279\u51C6", 0);
		}
	}

	protected final void onRightKey()
	{
		// Without a return page, event 6 is dispatched instead of switching pages.
		if(returnPage == null)
			dispatchEvent(createTargetEvent(6, null));
		else
			Prinofen.switchPage(returnPage);
	}

	private ChatPanel returnPage;
	private Group cluster;
	private EditField m_noteItem;
}
