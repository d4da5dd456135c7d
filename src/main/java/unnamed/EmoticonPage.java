/*
 * A chat panel that holds a tab bar with two emoticon pages. It opens on one of them depending on
 * the conversation type of the chat page it was opened from. It sets the shared page title when
 * built, and the right key restores that title.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.util.Hashtable;

public final class EmoticonPage extends ChatPanel {

	  private TabBar contentPage;
	  private ChatPanel pageRef;

	  public EmoticonPage(CompositeComponent paramUIComponent, int x, int y, int width, int height, Object param)
	  {
	    super(paramUIComponent, x, y, width, height, "\u98de\u4fe1\u8868\u60c5");
	    Hashtable hashtableParam = (Hashtable)param;
	    // param must be a Hashtable whose "page" entry is the ChatPanel this page was opened from.
	    this.pageRef = ((ChatPanel)hashtableParam.get("page"));

	    this.contentPage = new TabBar(paramUIComponent, x, y, width, fontHeight);
	    this.contentPage.addItem(new DefaultEmoticonPage(this,x, y, width, height, param), "\u9ed8\u8ba4\u8868\u60c5", null, -1, 0, 0);
	    this.contentPage.addItem(new FaceChoosePage(this,x, y, width, height, param), "\u5b57\u7b26\u8868\u60c5", null, -1, 0, 0);
	    if ((this.pageRef instanceof ChatPage)) {
	      int type = ((ChatPage)this.pageRef).getConversationType();
	      // Conversation types 3 to 6 open on the second tab and other types open on the first.
	      // When the page is not a ChatPage, no tab is selected here.
	      if ((type == 4) || (type == 5) || (type == 6) || (type == 3))
	        this.contentPage.setSelectedIndex(1);
	      else {
	        this.contentPage.setSelectedIndex(0);
	      }
	    }
	    contentPage.layoutMode = 1;
	    addChild(contentPage);

	    setLeftText("\u786e\u5b9a");
	    setRightText("\u8fd4\u56de");
	    // onRightKey restores the title that is replaced here.
	    Prinofen.s_pageContainer.setTitle("\u6309*\u952e\u5207\u6362\u8868\u60c5\u7c7b\u578b");
	}

	@Override
	protected final void onLeftKey() {
		// the left key has no action on this page
	}

	@Override
	protected final void onRightKey() {
		Prinofen.s_pageContainer.restoreTitle();
	}

	public final void dispatchEvent(Message2 message) {
		super.dispatchEvent(message);
	}
}
