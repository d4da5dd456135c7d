/*
 * Shows pending scheduled SMS messages as a list and lets the user cancel or edit one. The
 * constructor enqueues a list request of type 232. handleServerResponse adds rows from the details
 * that reply carries and fetches any remaining ids in type 233 batches, and each batch reply
 * appends more rows through fillList. Once rows exist, the left soft key opens a cancel/edit menu.
 * dispatchEvent turns the choice into a type 234 cancel request or an edit event for the parent
 * page, and onItemAction removes rows and restores the empty state when none remain.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.util.Enumeration;
import java.util.Hashtable;

public final class PendingSmsPage extends ChatPanel {
    private PopupMenu menu;
    private WrappedTextItem headerLabel;
    /**
     * Taken from the "page" entry of the constructor's hashtable and stays null when no hashtable
     * is given; the right key and the edit action both return to it.
     */
    private ChatPanel parentPage;
    /**
     * Shows the loading text first and, when nothing is pending, the empty-list text; fillList
     * checks that text to decide whether to build the list.
     */
    private WrappedTextItem loadingLabel;
    /**
     * Created on the first fillList call that finds the loading label still showing, and null
     * until then.
     */
    private ItemList messageList;

    public PendingSmsPage(CompositeComponent parent, int px,
                          int py, int pw, int ph, Object hashtable) {
        super(parent, px, py, pw, ph, "短信管理-待发送短信");
        if (hashtable != null) {
            Hashtable ht = (Hashtable) hashtable;
            parentPage = (ChatPanel) ht.get("page");
        }
        loadingLabel = new WrappedTextItem(this, px + 5, 4, pw - 5, ph, "正在加载，请稍候...", 0);
        moveToItem(loadingLabel);
        // Sized for three rows; onLeftKey refills it with two items and recomputes this same
        // height each time it opens.
        menu = new PopupMenu(this, 0, 500, 0, PopupMenu.calcItemHeight(3) + 7);
        // number of spaces that push the second column header to the right edge
        int i = (width - 20 - UiComponent.currentFont.stringWidth("接收人到达时间")) / UiComponent.currentFont.stringWidth(" ");
        // Example: a width of 240, a header text 84 pixels wide and a 4-pixel space give (240 - 20
        // - 84) / 4 = 34 spaces; a negative count adds none.
        StringBuffer sb = new StringBuffer();
        sb.append("接收人");
        for (int j = 0; j < i; ++j) {
            sb.append(" ");
        }
        sb.append("到达时间");
        headerLabel = new WrappedTextItem(this, x + 10, y + 4, width, height, sb.toString(), 0);
        // The reply to this list request arrives in handleServerResponse under type 232.
        Request request = new Request(232, this);
        PrinofenContext.getPrinofenAgent().enqueue(request);
        postListenerEvent(16);
        postListenerEvent(2);
        postListenerEvent(1);
        // An empty left text makes onLeftKey do nothing until fillList has rows to offer.
        setLeftText("");
        setRightText("返回");
    }

    /**
     * Rebuilds the menu on every press so it holds exactly the cancel-sending and edit entries. It
     * then places the menu just above the bottom soft-key row (screen height minus row height
     * minus menu height) and hands it to the owner as a floater.
     */
    protected final void onLeftKey() {
        if ("".equals(this.getLeftText())) {
            return;
        }

        this.menu.clearItems();
        this.menu.addItem("取消发送", false);
        this.menu.addItem("编辑", false);
        this.menu.setHeight(PopupMenu.calcItemHeight(3) + 7);
        this.menu.relayout();
        this.menu.setY(Prinofen.getScreenHeight() - getRowHeight() - this.menu.getHeight());
        this.getOwner().dispatchEvent(createFloaterEvent((SimpleItem) this.menu));
    }

    protected final void onRightKey() {
        this.getOwner().dispatchEvent(createNavigationEvent(this.parentPage));
    }

    /**
     * Adds one row per detail, building each row's recipient text from account names, and switches
     * the page into its populated state. It runs for the initial reply and again for each batch
     * reply, so rows accumulate in the same list.
     */
    private void fillList(GroupDetail[] details) {
        // Only the first call made while the loading text is still shown swaps the label for the
        // header and creates the list. When the empty text is set, the label stays and no list is
        // made.
        if (this.containsChild(this.loadingLabel) && !"没有待发送的定时短信".equals(this.loadingLabel.getText())) {
            this.removeChild(this.loadingLabel);
            this.moveToItem(this.headerLabel);
            int i = headerLabel.getY() + this.headerLabel.getHeight();
            // The list starts below the header: its height is the content height minus the
            // header's bottom edge, and that edge is also its top offset.
            this.messageList = new ItemList(this, x, y, width, getContentHeight() - i);
            ItemList list = this.messageList;
            list.topOffset = i;
        }

        if (details != null && details.length > 0) {
            StorableItem[] users = PrinofenContext.getPrinofenAgent().getAccounts(9);
            // Takes the first account of type 9 as the current user, so at least one such account
            // must exist.
            UserInfo self = (UserInfo) users[0];
            String selfUri = self.getUri();
            if (selfUri == null) {
                selfUri = "";
            }

            for (int i = 0; i < details.length; ++i) {
                StringBuffer sb = new StringBuffer();
                String[] admins = details[i].getAdmins();
                // With admins, each admin uri is looked up as an account and shown by its display
                // name; when no account is found, the member at the same index is shown instead.
                if (admins != null && admins.length != 0) {
                    for (int k = 0; k < admins.length; ++k) {
                        Contact2 contact = (Contact2) PrinofenContext.getPrinofenAgent().findAccount(admins[k], 0);
                        if (contact != null) {
                            if (k != 0) {
                                sb.append(",");
                            }

                            sb.append(contact.getShowName());
                        } else {
                            if (k != 0) {
                                sb.append(",");
                            }

                            sb.append(details[i].getMembers()[k]);
                        }
                    }
                } else {
                    // Without admins, each member is matched against the type-0 contacts, and
                    // count tracks the names added so commas go only between names. Example: for
                    // members A and B where only B is a contact, the text is just B's name.
                    StorableItem[] contacts = PrinofenContext.getPrinofenAgent().getAccounts(0);
                    int count = 0;
                    String[] tags = details[i].getMembers();
                    int tagCount = tags.length;

                    for (int j = 0; j < tagCount; ++j) {
                        String tag = tags[j];
                        // A member equal to the user's own uri adds the user's nickname and ends
                        // the scan, so members after it are not shown.
                        if (selfUri.equals(tag)) {
                            if (count != 0) {
                                sb.append(",");
                            }

                            sb.append(self.getNickname());
                            break;
                        }

                        for (int m = 0; m < contacts.length; ++m) {
                            Contact2 contact = (Contact2) contacts[m];
                            if (contact != null && contact.getUri().equals(tag)) {
                                if (count != 0) {
                                    sb.append(",");
                                }

                                sb.append(contact.getShowName());
                                ++count;
                                break;
                            }
                        }
                    }
                }

                // Each row keeps its GroupDetail, which onItemAction later matches by object
                // identity.
                MessageRow row = new MessageRow(this, x, y, width, 25, sb.toString(), details[i]);
                messageList.addChild(row);
            }

            if (details.length > 0) {
                // Enables the options menu, makes sure the list is shown and focused, and sets the
                // container title.
                this.setLeftText("选项");
                if (!this.containsChild(this.messageList)) {
                    this.moveToItem(this.messageList);
                }

                this.setCurrentItem(this.messageList);
                Prinofen.s_pageContainer.setTitle("编辑");
            }
        }

        this.setRightText("返回");
    }

    /**
     * Handles both reply types: 232 carries the first details plus the ids still to fetch, and 233
     * carries one batch of fetched details. The listed error codes each open a confirm dialog with
     * a matching message, and every path except the early return below ends with a repaint.
     */
    public final void handleServerResponse(Request request) {
        int responseCode = request.getResponseCode();
        Message2 message;
        ConfirmDialog dialog;
        Hashtable table;
        switch (request.getType()) {
            case 232:
                switch (responseCode) {
                    case 200:
                        table = (Hashtable) request.getResult();
                        GroupDetail[] details = (GroupDetail[]) table.get("object");
                        String[] ids = (String[]) table.get("id");
                        // The empty text is set before fillList runs, so fillList keeps the label
                        // instead of building an empty list.
                        if ((details == null || details.length <= 0) && (ids == null || ids.length <= 0)) {
                            this.loadingLabel.setText("没有待发送的定时短信");
                        }

                        this.fillList(details);
                        // When no ids remain to fetch, the method returns here, so the repaint at
                        // the end is not reached on this path.
                        if (ids == null || ids.length <= 0) {
                            return;
                        }

                        String version = (String) table.get("version");
                        Request next;
                        int pageSize;
                        // The page size arrives as a string and is parsed. When it covers all ids,
                        // a single batch is sent and marked to write the list version.
                        if ((pageSize = Integer.valueOf((String) table.get("page-size"))) >= ids.length) {
                            (next = new Request(233, this)).setParam("id", ids);
                            next.setParam("version", version);
                            next.setParam("write-list-version", "true");
                            PrinofenContext.getPrinofenAgent().enqueue(next);
                        } else if (pageSize < ids.length) {
                            // request the ids page by page, the last request marks the list version
                            int pages = ids.length / pageSize;
                            // Example: 25 ids with a page size of 10 give pages = 2 and rest = 5,
                            // so two requests of 10 are marked false and a final request of 5 is
                            // marked true. With 20 ids, rest is 0 and the second page is marked
                            // true.
                            int rest = ids.length % pageSize;
                            int index = 0;
                            // index runs on across all pages and then the leftover block, so every
                            // id is sent exactly once and in order.
                            for (int p = 0; p < pages; ++p) {
                                String[] page = new String[pageSize];
                                for (int k = 0; k < page.length; ++k) {
                                    page[k] = ids[index];
                                    ++index;
                                }

                                (next = new Request(233, this)).setParam("id", page);
                                next.setParam("version", version);
                                if (p == pages - 1 && rest == 0) {
                                    next.setParam("write-list-version", "true");
                                } else {
                                    next.setParam("write-list-version", "false");
                                }

                                PrinofenContext.getPrinofenAgent().enqueue(next);
                            }

                            if (rest != 0) {
                                String[] last = new String[rest];
                                int k = 0;
                                for (; index < ids.length; ++index) {
                                    last[k] = ids[index];
                                    ++k;
                                }

                                (next = new Request(233, this)).setParam("id", last);
                                next.setParam("version", version);
                                next.setParam("write-list-version", "true");
                                PrinofenContext.getPrinofenAgent().enqueue(next);
                            }
                        }

                        break;
                    case 400:
                        dialog = new ConfirmDialog(this.getOwner(), 0, "确定", new Message2(11), "请求格式错误");
                        (message = new Message2(13)).setParam("floater", dialog);
                        this.getOwner().dispatchEvent(message);
                        break;
                    case 404:
                        dialog = new ConfirmDialog(this.getOwner(), 0, "确定", new Message2(11), "服务器没有找到用户的定时短信");
                        (message = new Message2(13)).setParam("floater", dialog);
                        this.getOwner().dispatchEvent(message);
                        break;
                    case 500:
                        dialog = new ConfirmDialog(this.getOwner(), 0, "确定", new Message2(11), "服务器内部错误");
                        (message = new Message2(13)).setParam("floater", dialog);
                        this.getOwner().dispatchEvent(message);
                        break;
                    default:
                        break;
                }
                break;
            case 233:
                switch (responseCode) {
                    case 200:
                        GroupDetail[] received;
                        // A null result leaves the list unchanged.
                        if ((received = (GroupDetail[]) request.getResult()) != null) {
                            this.fillList(received);
                        }
                        break;
                    case 400:
                        dialog = new ConfirmDialog(this.getOwner(), 0, "确定", new Message2(11), "请求格式错误");
                        (message = new Message2(13)).setParam("floater", dialog);
                        this.getOwner().dispatchEvent(message);
                        break;
                    case 500:
                        dialog = new ConfirmDialog(this.getOwner(), 0, "确定", new Message2(11), "服务器内部错误");
                        (message = new Message2(13)).setParam("floater", dialog);
                        this.getOwner().dispatchEvent(message);
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        this.repaint();
    }

    /**
     * For event type 16 with key code 2, removes the row whose record is the same GroupDetail
     * object, then either restores the empty state or keeps the edit title. The item is cast to
     * GroupDetail, so any item arriving with event type 16 must be one.
     */
    public final void onItemAction(StorableItem item, int eventType, int keyCode) {
        if (item == null) {
            return;
        }

        if (eventType == 16) {
            GroupDetail detail = (GroupDetail) item;
            if (keyCode == 2) {
                Object row;
                if (this.messageList == null) {
                    return;
                }

                Enumeration rows = this.messageList.getChildren();

                while (rows.hasMoreElements()) {
                    if ((row = rows.nextElement()) != null && ((MessageRow) row).record == detail) {
                        this.messageList.removeChild((MessageRow) row);
                        // Removing the last row undoes fillList: the header goes, the label
                        // returns with the empty text, the left key is disabled and the title is
                        // cleared.
                        if (this.messageList.getChildCount() <= 0) {
                            this.setLeftText("");
                            this.removeChild(this.headerLabel);
                            this.addChild(this.loadingLabel);
                            this.loadingLabel.setText("没有待发送的定时短信");
                            Prinofen.s_pageContainer.setTitle("");
                            break;
                        }

                        Prinofen.s_pageContainer.setTitle("编辑");
                        break;
                    }
                }
            }

            this.repaint();
        }
    }

    /**
     * Handles menu selection (102) and the direct edit event (130) and passes every other type to
     * the parent class. A 102 event whose selection matches neither entry is dropped.
     */
    public final void dispatchEvent(Message2 event) {
        Message2 editEvent;
        Hashtable params;
        MessageRow row;
        switch (event.type) {
            case 102:
                PopupMenu popup;
                String selected;
                // Cancel sends a type 234 request with the focused row's id. This relies on
                // messageList existing, which holds because the menu is only offered after rows
                // were added.
                if ("取消发送".equals(selected = (popup = (PopupMenu) event.getParam("object")).getSelectedText())) {
                    Request cancel;
                    (cancel = new Request(234, this)).setParam("id", new String[]{((MessageRow) this.messageList.current).getId()});
                    PrinofenContext.getPrinofenAgent().enqueue(cancel);
                    ActionCodes.reportEntry(99);
                    return;
                }

                if ("编辑".equals(selected)) {
                    row = (MessageRow) this.messageList.current;
                    (editEvent = new Message2(227)).setParam("object", params = new Hashtable());
                    params.put("page", this);
                    params.put("name", row);
                    this.getOwner().dispatchEvent(createNavigationEvent(this.parentPage));
                    this.parentPage.dispatchEvent(editEvent);
                    ActionCodes.reportEntry(100);
                    return;
                }
                break;
            case 130:
                // Takes the same edit path as the menu's edit entry, without opening the menu.
                row = (MessageRow) this.messageList.current;
                (editEvent = new Message2(227)).setParam("object", params = new Hashtable());
                params.put("page", this);
                params.put("name", row);
                this.getOwner().dispatchEvent(createNavigationEvent(this.parentPage));
                this.parentPage.dispatchEvent(editEvent);
                ActionCodes.reportEntry(100);
                return;
            default:
                super.dispatchEvent(event);
        }
    }
}
