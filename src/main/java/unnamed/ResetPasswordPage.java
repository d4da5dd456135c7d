/*
 * Displays two fixed text notices; the only action is the right key, which navigates back to the
 * panel passed in as obj.
 */
package unnamed;

public final class ResetPasswordPage extends ChatPanel
{

	public ResetPasswordPage(CompositeComponent compositecomponent, int i, int j, int k, int l,
			Object obj)
	{
		super(compositecomponent, i, j, k, l, "\u91CD\u7F6E\u5BC6\u7801");
		// obj must be a ChatPanel or null; it is cast unchecked and later used as the navigation
		// target.
		m_returnTarget = (ChatPanel)obj;
		label = new WrappedTextItem(this, i, j, k, l, "\u7F16\u8F91\u65B0\u5BC6\u7801\u53D1\u9001\u81F312520050\uFF0C\u5373\u53EF\u91CD\u65B0\u8BBE\u7F6E\u4F60\u7684\u98DE\u4FE1\u767B\u5F55\u5BC6\u7801\u3002", 0);
		moveToItem(label);
		label2 = new WrappedTextItem(this, i, j, k, l, "\u6CE8\uFF1A\u672C\u624B\u673A\u53EA\u53EF\u91CD\u7F6E\u672C\u624B\u673A\u53F7\u7684\u98DE\u4FE1\u5BC6\u7801", 0);
		moveToItem(label2);
		postCloseEvent();
		setRightText("\u8FD4\u56DE");
	}

	/**
	 * Has no action; only the right key is given a label.
	 */
	protected final void onLeftKey()
	{
	}

	protected final void onRightKey()
	{
		dispatchEvent(createNavigationEvent(m_returnTarget));
	}

	private WrappedTextItem label;
	private WrappedTextItem label2;
	private ChatPanel m_returnTarget;
}
