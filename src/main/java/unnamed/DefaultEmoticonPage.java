/*
 * Shows a grid of emoticons and hands the chosen code back to the page that opened it. Its
 * settings come from a Hashtable passed as obj. In embedded mode the code is inserted into a
 * shared StringBuffer of chat text and the whole text is returned with event 47; otherwise only
 * the code is returned, with event 130. The right key returns without inserting anything.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.util.Hashtable;

public final class DefaultEmoticonPage extends ChatPanel
{

    private EmoticonGrid emoticonGrid;
    private boolean embedded;
    private ChatPanel parentPage;
    private StringBuffer chatText;
    private Integer insertPosition;
    private Integer maxLength;

    public DefaultEmoticonPage(CompositeComponent property, int i, int j, int k, int l, Object obj)
    {
        super(property, i, j, k, l, "\u98DE\u4FE1\u8868\u60C5");
        // obj must be a Hashtable whose values have the types cast to here; a missing key leaves
        // that field null.
        Hashtable hashtable = (Hashtable)obj;
        parentPage = (ChatPanel)hashtable.get("page");
        embedded = "true".equals((String)hashtable.get("ui"));
        insertPosition = (Integer)hashtable.get("/");
        chatText = (StringBuffer)hashtable.get("\u804A\u5929");
        maxLength = (Integer)hashtable.get("0");
        emoticonGrid = new EmoticonGrid(this, i, 0, k, getContentHeight());
        addChild(emoticonGrid);
        setLeftText("\u786E\u5B9A");
        setRightText("\u8FD4\u56DE");
    }

    protected final void onLeftKey()
    {
        EmoticonGrid grid = emoticonGrid;
        String s = EmoticonTable.emoticonCodes[grid.selectedIndex];
        if(embedded)
        {
            ActionCodes.reportEntry(49);
            // The code is inserted only if it fits: with maxLength 50, 48 characters of text and a
            // 3-character code, 2 < 3, so the text goes back unchanged.
            if(insertPosition != null && maxLength.intValue() - chatText.length() >= s.length())
                chatText.insert(insertPosition.intValue(), s);
            sendObjectTo(chatText.toString(), parentPage);
            parentPage.dispatchEvent(new Message2(47));
            Prinofen.changePage(parentPage);
        } else
        {
            sendObjectTo(s, parentPage);
            parentPage.dispatchEvent(new Message2(130));
            Prinofen.switchPage(parentPage);
        }
        Prinofen.s_pageContainer.restoreTitle();
    }

    protected final void onRightKey()
    {
        if(embedded)
        {
            sendObjectTo(chatText.toString(), parentPage);
            parentPage.dispatchEvent(new Message2(47));
        }
        Prinofen.switchPage(parentPage);
    }

    public final void dispatchEvent(Message2 event)
    {
        // Event type 119 is handled like the left key, so it confirms the emoticon currently
        // selected in the grid.
        if(119 == event.type)
        {
            onLeftKey();
            return;
        } else
        {
            super.dispatchEvent(event);
            return;
        }
    }
}
