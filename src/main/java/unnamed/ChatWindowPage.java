/*
 * Shows open chat sessions as a scrolling list and routes opening, closing and refreshing of them.
 * At construction it restores sessions saved earlier, and syncOpenChats later saves up to five
 * back under the same keys. Store callbacks (onItemAction/onItemsAction) add, update and remove
 * MessageItems: mask 5 carries Session changes and mask 0 carries contact changes. A three-entry
 * popup menu reaches dispatchEvent as message 102. processChat turns a selected session into an
 * event or request according to its type. refreshChatItem moves a session's row to the top.
 * chatList is the shared state, and several methods that change it synchronize on this page.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.util.Enumeration;

public final class ChatWindowPage extends ChatPanel {

    /**
     * Number of saved sessions read from the stored count at construction; zero means nothing is
     * restored.
     */
    private int sessionCount = 0;

    private ScrollableList chatList;

    private PopupMenu menuBar;

    public ChatWindowPage(CompositeComponent owner, int x, int y, int width, int height, Object userData) {
        super(owner, x, y, width, height, null);
        if (userData != null && userData instanceof ChatPage) {
            ((ChatPage) userData).disableAutoScroll(false);
        }

        // The menu height is sized for exactly its three entries.
        menuBar = new PopupMenu(this, 0, 500, 0,
                PopupMenu.calcItemHeight(3));
        menuBar.addItem("打开", false);
        menuBar.addItem("关闭聊天", false);
        menuBar.addItem("关闭所有", false);

        // The menu sits just above the bottom soft-key row: a 320 screen, 20 row and 60 menu give
        // y = 240.
        menuBar.setY(Prinofen.getScreenHeight()
                - ChatPanel. getRowHeight() - menuBar.getHeight());

        chatList = new ScrollableList(getOwner(), x, 0, width,
                getContentHeight());
        addChild(chatList);

        // "Options" shows only when the list has rows. onLeftKey opens the menu only while this
        // text is set, so it is recomputed after every list change.
        setLeftText(chatList.items.size() > 0 ? "选项" : null);
        setRightText("返回");
        postListenerEvent(0);
        postListenerEvent(3);
        postListenerEvent(5);

        // 恢复上次保存的会话
        KeyValue keyValue = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(
                MessageCodes.SAVED_CONVERSATION_COUNT, 10);

        // The id string is the semicolon-joined list that syncOpenChats writes.
        KeyValue keyValueConversationIDs = (KeyValue) PrinofenContext.getPrinofenAgent()
                .findAccount(MessageCodes.SAVED_CONVERSATION_IDS, 10);

        // Without a saved count, nothing is restored.
        if (keyValue != null) {
            sessionCount = Integer.valueOf(keyValue.getValue()).intValue();
        }

        if (sessionCount > 0) {
            StorableItem[] sessions = new StorableItem[sessionCount];
            String[] conversationIds = CommonUtils.splitString(";",
                    keyValueConversationIDs.getValue());
            // Ids are walked from last to first, and each saved id is looked up as a kind-20
            // record.
            for (int i = sessionCount - 1; i >= 0; i--) {
                sessions[i] = PrinofenContext.getPrinofenAgent().findAccount(conversationIds[i],
                        20);
                if (sessions[i] != null) {
                    Session conversation = ((Session) sessions[i]);
                    String[] uids = conversation.getIds();
                    Contact2[] contacts = new Contact2[uids.length];
                    for (int j = 0; j < contacts.length; j++) {
                        contacts[j] = (Contact2) PrinofenContext.getPrinofenAgent().findAccount(
                                uids[j], 0);
                        // Each member contact is looked up by id and keyed by its uri; an id whose
                        // contact is no longer stored is skipped, and a session left with none is
                        // not restored.
                        if (contacts[j] != null) {
                            conversation.addEntry(contacts[j].getUri(), contacts[j]);
                        }
                    }
                    if (conversation.getEntryCount() == 0) {
                        continue;
                    }
                    // Restored sessions are set to type 6, the only type syncOpenChats saves, so
                    // they are saved again on the next sync.
                    conversation.updateType(6);
                    conversation.setTimestamp(System.currentTimeMillis());
                    PrinofenContext.getPrinofenAgent().addAccount(conversation,
                            5);
                }
            }
        }
        markDone(true);
    }

    protected final void onLeftKey() {
        if (getLeftText() != null) {
            dispatchEvent(createFloaterEvent(menuBar));
        }
    }

    public final void dispatchEvent(Message2 msg) {
        switch (msg.type) {
            // Message 51 comes from the confirm button of the "close all" dialog built below, and
            // queues request 337.
            case 51:
            {
                Request request = new Request(337, this);
                Prinofen.getPrinofenAgent().enqueue(request);
                break;
            }
            case 102:
            {
                PopupMenu menu = (PopupMenu) msg
                        .getParam("object");
                String event = menu.getSelectedText();
                // The selection is matched by its label text, so these strings must stay equal to
                // the ones added to menuBar.
                if ("打开".equals(event)) {
                    MessageItem item = (MessageItem) this.chatList
                            .getSelectedItem();
                    if (item != null) {
                        Session conv = item.message;
                        this.processChat(item);
                        this.refreshChatItem(conv);
                    }
                } else if ("关闭聊天".equals(event)) {
                    MessageItem item = (MessageItem) this.chatList
                            .getSelectedItem();
                    if (item != null) {
                        Session session = item.message;
                        if (session != null) {

                            // Closing one chat sends request 315 with the session timestamp as
                            // "callid" and its id as "convId". Type-14 sessions use the same
                            // request in processChat.
                            Request request = new Request(315, this);
                            request.setParam("callid", new Long(session.getTimestamp()));
                            request.setParam("convId", session.getId());
                            Prinofen.getPrinofenAgent().enqueue(request);

                        }
                    }
                } else if ("关闭所有".equals(event)) {
                    Message2 event2 = new Message2(51);
                    ConfirmDialog d = new ConfirmDialog(this, 0, "确定",
                            event2, "取消", new Message2(11),
                            "您确认要关闭全部会话窗口吗？关闭后所有用户的聊天窗口将一同关闭！");
                    Message2 dialogEvent = new Message2(13);
                    dialogEvent.setParam("floater", d);
                    this.getOwner().dispatchEvent(dialogEvent);
                }
                this.setLeftText(this.chatList.items.size() > 0 ? "选项"
                        : null);
                break;
            }
            // Message 127 carries the MessageItem to open in its "object" parameter.
            case 127:
                openChat(msg);
                break;
            default:
                super.dispatchEvent(msg);
                break;
        }
    }

    private void openChat(Message2 msg) {
        MessageItem item = (MessageItem) msg.getParam("object");
        processChat(item);
        MessageItem item2 = item;
        Session conv = item.message;
        refreshChatItem(conv);
    }

    /**
     * The list is refitted to the content height and its first row selected. The menu is refitted
     * to the width and placed again above the bottom row.
     */
    public final void relayoutComponents() {
        if (getChildCount() > 0) {
            chatList.setHeight(getContentHeight());
            layoutItems();
            focusItem(getFirstChild());
            if (chatList.items.size() > 0) {
                chatList.select((UiComponent) chatList.items
                        .firstElement());
            }
        }
        menuBar.setWidth(width);
        menuBar.setMaxHeight(PopupMenu.calcItemHeight(3));
        menuBar.relayout();
        menuBar.setY(Prinofen.getScreenHeight()
                - ChatPanel. getRowHeight() - menuBar.getHeight());
    }

    protected final void onRightKey() {
        ((PrinofenHomePage) getOwner()).gotoPage(2, null);
    }

    public final int handleKey(int key) {
        // Key 11 first moves the selected session to the top and copies its unread count, then the
        // key gets default handling.
        if (key == 11) {
            MessageItem item = (MessageItem) chatList.getSelectedItem();
            if (item != null) {
                MessageItem item2 = item;
                refreshChatItem(item.message);
            }
        }
        return super.handleKey(key);
    }

    /**
     * Rows are walked top down, and at most 5 sessions of type 6 are saved as kind 20. The count
     * and the ids are also stored, each id followed by ";": two sessions a and b give count "2"
     * and "a;b;", which the constructor splits on ";".
     */
    public final synchronized void syncOpenChats() {
        PrinofenContext.getPrinofenAgent().setMode(
                20);
        int c = 0;
        String str = "";
        for (int i = 0; i < chatList.items.size() && c < 5; i++) {
            MessageItem item = (MessageItem) chatList.getItem(i);
            MessageItem item2 = item;
            Session conv = item.message;
            if (conv.getType() == 6) {
                c++;
                PrinofenContext.getPrinofenAgent().addAccount(conv,
                        20);
                str = new StringBuffer().append(str).append(conv.getId())
                        .append(";").toString();
            }
        }
        PrinofenContext.getPrinofenAgent().addAccount(
                new KeyValue(MessageCodes.SAVED_CONVERSATION_COUNT,
                        String.valueOf(c)), 10);
        PrinofenContext.getPrinofenAgent().addAccount(
                new KeyValue(MessageCodes.SAVED_CONVERSATION_IDS,
                        String.valueOf(str)), 10);
    }

    /**
     * Pending events are cleared first, then the session type picks the action; types not listed
     * do nothing.
     */
    private void processChat(MessageItem item) {
        MessageItem item2 = item;
        Session conv = item.message;
        if (conv != null) {
            conv.clearEvents();
            switch (conv.getType()) {
                case 1:
                case 2:
                case 3:
                case 5:
                case 6:
                case 7:
                case 10: {
                    KeyValue heartbeatConv = null;
                    long convTimestamp = 0;
                    // A type-10 session counts as the upgrade notice when a stored upgrade-notice
                    // time exists and either equals its timestamp or its joined names equal the
                    // fixed notice text. Then the owner gets event 107, the unread count is reset
                    // and the page goes back instead of opening a chat.
                    if (conv.getType() == 10
                            && (heartbeatConv = (KeyValue) PrinofenContext
                            .getPrinofenAgent().findAccount(MessageCodes.UPGRADE_NOTICE_TIME,
                                    10)) != null
                            && ((convTimestamp = Long
                            .parseLong(heartbeatConv.getValue())) == conv
                            .getTimestamp() || "飞信又出新版本了，快升级吧！"
                            .equals(conv.joinNames()))) {
                        getOwner().dispatchEvent(createTargetEvent(107, null));
                        conv.resetUnreadCount();
                        requestBack(getOwner());
                        return;
                    }
                    // Every other listed type opens as a chat through target event 8 carrying the
                    // list item.
                    Message2 activateChatEvent = createTargetEvent(
                            8, item);
                    dispatchEvent(activateChatEvent);
                    return;
                }
                case 8:
                    Message2 heartbeatEvent = createTargetEvent(
                            10,
                            conv);
                    dispatchEvent(heartbeatEvent);
                    return;
                case 9:
                    Message2 sysNotifyEvent = createTargetEvent(
                            22,
                            conv);
                    dispatchEvent(sysNotifyEvent);
                    return;
                case 11:
                case 12:
                    Message2 webAlertEvent = createTargetEvent(
                            26,
                            conv);
                    dispatchEvent(webAlertEvent);
                    return;
                case 14:

                    // Type 14 sends request 311 with conversation type 1, the listener's uri and
                    // an automatic "Hi!" message. It then closes this session with request 315.
                    Request reqPrivacy = new Request(
                            311, this);
                    reqPrivacy.setParam("conversation_type", CommonUtils.cachedInteger(1));
                    reqPrivacy.setParam("conversation_atds", new String[]{conv.getListener()
                            .getUri()});
                    reqPrivacy.setParam("automessage", "Hi!");
                    Prinofen.getPrinofenAgent().enqueue(reqPrivacy);

                    Request reqCloseTrans = new Request(315, this);
                    reqCloseTrans.setParam("convId", conv.getId());
                    reqCloseTrans.setParam("callid", new Long(conv.getTimestamp()));
                    Prinofen.getPrinofenAgent().enqueue(reqCloseTrans);

                    return;
                default:
                    break;
            }
        }
    }

    public final void onItemAction(StorableItem model, int mask, int action) {
        if (mask == 5 && action == 3) {
            chatList.clear();
            return;
        }
        if (model == null) {
            return;
        }
        if (mask == 5) {
            setLeftText(chatList.items.size() > 0 ? "选项"
                    : null);
            Session conv = (Session) model;
            if (action == 0) {
                // Action 0 inserts a row at the top only for sessions that are not flagged.
                if (!conv.isFlagged()) {
                    synchronized (this) {
                        MessageItem item = new MessageItem(this, 0,
                                0, width, 25);
                        item.setMessage(conv);
                        chatList.insertItem(item, 0);
                        chatList.select(item);
                    }
                }
            } else if (action == 1) {
                Enumeration e = chatList.items.elements();
                // For a flagged session, the row first gets the last message text as its hint and
                // is then removed.
                if (conv.isFlagged()) {
                    while (e.hasMoreElements()) {
                        MessageItem item = (MessageItem) e
                                .nextElement();
                        MessageItem item2 = item;
                        MessageItem item3 = item;
                        if (item.message == conv) {
                            int unreadCount = conv.getUnreadCount();
                            updateChatName(item2, conv);
                            if (unreadCount != 0) {
                                MessageItem item4 = item2;
                                // A row moves to the top only when the session's unread count has
                                // grown past the count the row holds. Row at 2 and session at 3
                                // moves it and stores 3, so a later update still at 3 leaves it in
                                // place.
                                if (unreadCount > item2.unreadCount) {
                                    refreshChatItem(conv);
                                }
                            }
                            chatList.removeItem(item2);
                            setLeftText(chatList.items.size() > 0 ? "选项"
                                    : null);
                            return;
                        }
                    }
                } else {
                    while (e.hasMoreElements()) {
                        MessageItem item = (MessageItem) e
                                .nextElement();
                        MessageItem item2 = item;
                        MessageItem item3 = item;
                        if (item.message == conv) {
                            int unreadCount = conv.getUnreadCount();
                            updateChatName(item2, conv);
                            if (unreadCount != 0) {
                                MessageItem item4 = item2;
                                if (unreadCount > item2.unreadCount) {
                                    refreshChatItem(conv);
                                }
                            }
                            item2.setMessage(conv);
                            repaint();
                            return;
                        }
                    }
                    // An unflagged session with no existing row gets a new one at the top.
                    synchronized (this) {
                        MessageItem item = new MessageItem(this, 0,
                                0, width, 25);
                        item.setMessage(conv);
                        chatList.insertItem(item, 0);
                        chatList.select(item);
                    }
                }
                while (e.hasMoreElements()) {
                    MessageItem item = (MessageItem) e
                            .nextElement();
                    MessageItem item2 = item;
                    MessageItem item3 = item;
                    if (item.message == conv) {
                        int unreadCount = conv.getUnreadCount();
                        if (unreadCount != 0) {
                            MessageItem item4 = item2;
                            if (unreadCount > item2.unreadCount) {
                                refreshChatItem(conv);
                            }
                        }
                        item2.setMessage(conv);
                    }
                }
            } else if (action == 2) {
                synchronized (this) {
                    Enumeration e = chatList.items.elements();
                    while (e.hasMoreElements()) {
                        MessageItem item = (MessageItem) e
                                .nextElement();
                        MessageItem item2 = item;
                        MessageItem item3 = item;
                        // Action 2 removes only the first row showing this session.
                        if (item.message == conv) {
                            chatList.removeItem(item2);
                            break;
                        }
                    }
                }
            }
            repaint();
        } else if (mask == 0) {
            // Mask 0 means a contact changed. Each session holding an entry under that contact's
            // uri gets the new contact when the ids or the SIP uris match.
            Enumeration e = chatList.items.elements();
            Contact2 linkman = (Contact2) model;
            String uri = linkman.getUri();
            while (e.hasMoreElements()) {
                MessageItem item = (MessageItem) e.nextElement();
                MessageItem item2 = item;
                MessageItem item3 = item;
                Session conv = item.message;
                Contact2 linkman2 = conv.getEntry(uri);
                if (linkman2 != null) {
                    String uid = linkman2.getId();
                    if ((uid != null && uid.equals(linkman.getId()))
                            || linkman2.getSipUri().equals(linkman.getSipUri())) {
                        conv.putEntry(uri, linkman);
                    }
                }
                int unreadCount = conv.getUnreadCount();
                if (unreadCount != 0) {
                    MessageItem item4 = item;
                    if (unreadCount > item.unreadCount) {
                        refreshChatItem(conv);
                    }
                }
                item.setMessage(conv);
            }
            repaint();
        }
        setLeftText(chatList.items.size() > 0 ? "选项" : null);
    }

    public final void onItemsAction(StorableItem[] model, int mask, int action) {
        if (mask == 5 && action == 3) {
            chatList.clear();
            return;
        }
        if (model == null) {
            return;
        }
        // Action 4 on mask 5 is ignored. Any other action is passed on item by item.
        if (mask == 5 && action == 4) {
            return;
        }
        for (int i = 0; i < model.length; i++) {
            onItemAction(model[i], mask, action);
        }
    }

    private synchronized void refreshChatItem(Session conv) {
        MessageItem listItem = null;
        MessageItem item = null;
        // Scans from the end and removes every row for the session, copying its unread count. The
        // row found last, at the lowest index, is put back at the top, so duplicates collapse to
        // one: matches at 1 and 4 keep the row from index 1.
        int i = chatList.items.size() - 1;
        while (i >= 0) {
            item = (MessageItem) chatList.getItem(i);
            if (conv.getId().equals(item.message.getId())) {
                item.unreadCount = conv.getUnreadCount();
                listItem = item;
                chatList.removeAt(i);
            }
            i--;
        }
        if (listItem != null) {
            chatList.insertItem(listItem, 0);
            chatList.select(listItem);
            listItem.setMessage(conv);
            listItem.updateLabels(listItem.title, listItem.hint);
        }
    }

    public final synchronized void removeChatsFor(String pluginId) {
        MessageItem listItem = null;
        MessageItem item = null;
        // Matches on the session's primary key rather than its id. All matching rows are taken
        // out, and the one with the lowest index is reinserted at the top and selected.
        for (int idx = chatList.items.size() - 1; idx >= 0; idx--) {
            item = (MessageItem) chatList.getItem(idx);
            if (pluginId.equals(item.message.getPrimaryKey())) {
                listItem = item;
                chatList.removeAt(idx);
            }
        }
        if (listItem != null) {
            chatList.insertItem(listItem, 0);
            chatList.select(listItem);
        }
    }

    private static void updateChatName(MessageItem item, Session conv) {
        Message msg = conv.getLastMessage();
        if (msg != null) {
            // The last message content is cast to String. A blank text leaves the hint unchanged.
            String text = (String) msg.getContent();
            if (!CommonUtils.isBlank(text)) {
                MessageItem item2 = item;
                item.updateLabels(item.title, text);
            }
        }
    }
}
