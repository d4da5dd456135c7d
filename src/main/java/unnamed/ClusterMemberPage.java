/*
 * Shows the members of one group and lets the user act on a selected member. The constructor reads
 * the calling page and the group from a Hashtable, shows a waiting text and, when a group is
 * given, dispatches message 52, which enqueues a type 350 request. handleServerResponse merges
 * each returned member with local friend, self and family data and fills the list. Options come
 * from a popup menu rebuilt on every left key from the selected member's kind, level, flag,
 * presence time and favorite state. Message 102 acts on the chosen label, and message 136 picks
 * one action directly by the same tests.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.util.Hashtable;

/** 查看群成员列表窗口. */
public final class ClusterMemberPage extends ChatPanel {
    /** 请等待. */
    private WrappedTextItem loadingPanel;
    /** 标识群. */
    private Group cluster;
    /** 选项菜单. */
    private PopupMenu menu;
    /** 呼叫本窗口的可接受回调通知的窗口. */
    private ChatPanel returnPage;

    public ClusterMemberPage(CompositeComponent owner, int x, int y, int width,
            int height, Object param) {
        super(owner, x, y, width, height, "查看群成员");
        // param is read as a Hashtable: its "page" entry is the page the right key returns to, and
        // its "cluster" entry is the group whose members are loaded.
        Hashtable hash = (Hashtable) param;

        if (hash.get("page") != null) {
            returnPage = (ChatPanel) hash.get("page");
        }

        // 正在加载
        loadingPanel = new WrappedTextItem(this, x + 5, 4, width - (x + 5), 0,
                "正在加载，请稍候...", 0);
        // The waiting text stays until a 200 reply arrives, and handleServerResponse removes it
        // then; the menu created next starts empty and is cleared and refilled on each left key.
        addChild(loadingPanel);

        // 焦点在列表上时弹出的菜单
        menu = new PopupMenu(this, 0, 500, 0, PopupMenu.calcItemHeight(4));

        if (hash != null && hash.get("cluster") != null) {
            // 前一个窗口传过来话的群信息
            cluster = (Group) hash.get("cluster");
            // Message 52 enqueues the member request in dispatchEvent; without a cluster entry
            // nothing is fetched and the waiting text stays.
            dispatchEvent(new Message2(52));
        }

        // No left text is set here: it becomes "选项" only after a 200 reply, and onLeftKey skips
        // its work while the left text is blank, so the menu can't open before loading ends.
        setRightText("返回");
    }

    /**
     * The items offered depend on the branch the selected member falls into, and case 102 of
     * dispatchEvent matches the chosen label against these same strings.
     */
    protected final void onLeftKey() {
        if (!CommonUtils.isBlank(getLeftText())) {
            CommonFriendItem friendItem = (CommonFriendItem) getCurrentItem();
            // 重设菜单
            menu.clearItems();

            // The first account of type 9 is treated as the logged-in user and cast to UserInfo,
            // so its id can be compared with the member's.
            StorableItem[] accounts = (StorableItem[]) PrinofenContext.getPrinofenAgent()
                    .getAccounts(9);
            // Only with a selected member is the menu filled and moved to sit one row above the
            // screen bottom: with a 320 pixel screen, 30 pixel rows and a 90 pixel menu, y is 320
            // - 30 - 90 = 200.
            if (friendItem != null) {
                // 好友
                Contact2 member = friendItem.getFriend();
                // Every member starts as kind 2 in handleServerResponse and takes a local friend's
                // kind only when one exists, so a non-friend always reaches the last else branch.
                if (member.getKind() == 0 && !member.isFavorite()
                        && member.getLevel() == 1) {
                    if (member.getFlag() == 1) {
                        menu.addItem("发送消息", false);
                        if ("0.0:0:0".equals(member.getPresenceTime())) {
                            menu.addItem("飞信短信", false);
                        }
                    }
                    menu.addItem("查看资料", false);
                } else if (member.getKind() == 1 && !member.isFavorite()
                        && member.getLevel() == 1) {
                    // For kind 1 no message item is offered; SMS is offered when the presence time
                    // equals the literal "0.0:0:0" or the flag is 0.
                    if ("0.0:0:0".equals(member.getPresenceTime())
                        || member.getFlag() == 0) {
                        menu.addItem("飞信短信", false);
                    }
                    menu.addItem("查看资料", false);
                } else {
                    // The user's own entry stays at kind 2 when no local friend record matches it,
                    // so it reaches this test and gets only the profile item.
                    if (member.isFavorite()
                        || ((UserInfo) accounts[0]).getId().equals(
                                member.getId())) {
                        // 已经是亲情号码或自己，则菜单上不显示
                        // “添加”菜单项
                        menu.addItem("查看资料", false);
                    } else {
                        menu.addItem("加为好友", false);
                        menu.addItem("查看资料", false);
                    }
                }

                // 确定上拉菜单的位置
                menu.setY(Prinofen.getScreenHeight() - getRowHeight()
                        - menu.getHeight());
            }
            dispatchEvent(createFloaterEvent(menu));
        }
    }

    protected final void onRightKey() {
        if (returnPage instanceof ChatPage) {
            // 上一个窗口是会话窗口时传回其标识
            Prinofen.s_pageContainer.setTitle(((ChatPage) returnPage).getTag());
        } else {
            Prinofen.s_pageContainer.setTitle("");
        }
        Prinofen.switchPage(returnPage);
    }

    public final void dispatchEvent(Message2 msg) {
        switch (msg.type) {
            // Sent by the constructor and by the retry button of the failure dialog; the request
            // targets this page, so its reply reaches handleServerResponse, and only the first
            // page, of size 500, is requested.
            case 52: {
                // 获取群成员
                Request request = new Request(350, this);
                request.setParam("cluster_uri", cluster.getId());
                request.setParam("attributes",
                        "member-uri;member-nickname;member-identity;"
                                + "member-t6svcid;presence");
                request.setParam("page size", "500");
                request.setParam("page no", "1");
                Prinofen.getPrinofenAgent().enqueue(request);
                break;
            }
            case 102: {
                // 选项菜单
                PopupMenu menu = (PopupMenu) msg.getParam("object");

                // The chosen label decides the action, so renaming a menu item means changing both
                // this chain and onLeftKey.
                String item = menu.getSelectedText();
                CommonFriendItem friendItem = (CommonFriendItem) getCurrentItem();
                if (item == null) {
                    return;
                } else if ("加为好友".equals(item)) {
                    Hashtable param = new Hashtable();
                    param.put("object", friendItem.getFriend());
                    param.put("page_no", this);
                    getOwner().dispatchEvent(createTargetEvent(3, param));
                    ActionCodes.reportEntry(95);
                } else if ("发送消息".equals(item)) {
                    if (friendItem != null) {
                        // Request 311 opens a conversation with the member's URI: type 1 for the
                        // message item, type 3 for the SMS item below.
                        Request req = new Request(311, this);
                        req.setParam("conversation_type", CommonUtils
                                .cachedInteger(1));
                        req.setParam("conversation_atds",
                                new String[]{friendItem.getFriend().getUri()});
                        Prinofen.getPrinofenAgent().enqueue(req);
                        ActionCodes.reportEntry(31);
                    }
                } else if ("飞信短信".equals(item)) {
                    if (friendItem != null) {
                        Request req = new Request(311, this);
                        req.setParam("conversation_type", CommonUtils
                                .cachedInteger(3));
                        req.setParam("conversation_atds",
                                new String[]{friendItem.getFriend().getUri()});
                        Prinofen.getPrinofenAgent().enqueue(req);
                        ActionCodes.reportEntry(32);
                    }
                } else if ("查看资料".equals(item)) {
                    // The same message 31 with the same four params is also built three times in
                    // case 136, so a change to the profile request belongs in all four places.
                    Message2 temp = new Message2(31);
                    temp.setParam("user_id", friendItem.getFriend().getId());
                    temp.setParam("uri", friendItem.getFriend().getUri());
                    temp.setParam("page_no", this);
                    temp.setParam("suspending_msg", "正在获取好友信息，请稍候...");
                    getOwner().dispatchEvent(temp);
                    ActionCodes.reportEntry(103);
                }
                break;
            }
            // Runs one action for the selected member without a menu, using the tests of onLeftKey
            // and taking the first item that menu would list: chat for a kind 0 member with flag
            // 1, SMS for a qualifying kind 1 member, add friend for any other non-favorite who is
            // not the user, and the profile otherwise.
            case 136: {
                // Message 136 expects a member item to be selected.
                CommonFriendItem friendItem = (CommonFriendItem) getCurrentItem();
                Contact2 member = friendItem.getFriend();
                StorableItem[] accounts = (StorableItem[]) PrinofenContext.getPrinofenAgent()
                        .getAccounts(9);
                if (member.getKind() == 0 && !member.isFavorite()
                        && member.getLevel() == 1) {
                    if (member.getFlag() == 1) {
                        // The chat, SMS and add-friend actions here report no action code, unlike
                        // the menu path; the profile actions report 103 as there.
                        Request req = new Request(311, this);
                        req.setParam("conversation_type",
                                CommonUtils.cachedInteger(1));
                        req.setParam("conversation_atds",
                                new String[]{member.getUri()});
                        Prinofen.getPrinofenAgent().enqueue(req);
                        return;
                    } else {
                        Message2 temp = new Message2(31);
                        temp.setParam("user_id", member.getId());
                        temp.setParam("uri", member.getUri());
                        temp.setParam("page_no", this);
                        temp.setParam("suspending_msg", "正在获取好友信息，请稍候...");
                        getOwner().dispatchEvent(temp);
                        ActionCodes.reportEntry(103);
                        return;
                    }
                } else if (member.getKind() == 1 && !member.isFavorite()
                        && member.getLevel() == 1) {
                    // 飞信短信或者查看资料
                    if ("0.0:0:0".equals(member.getPresenceTime())
                        || member.getFlag() == 0) {
                        Request req = new Request(311, this);
                        req.setParam("conversation_type",
                            CommonUtils.cachedInteger(3));
                        req.setParam("conversation_atds",
                            new String[]{member.getUri()});
                        Prinofen.getPrinofenAgent().enqueue(req);
                        return;
                    } else {
                        Message2 temp = new Message2(31);
                        temp.setParam("user_id", member.getId());
                        temp.setParam("uri", member.getUri());
                        temp.setParam("page_no", this);
                        temp.setParam("suspending_msg", "正在获取好友信息，请稍候...");
                        getOwner().dispatchEvent(temp);
                        ActionCodes.reportEntry(103);
                        return;
                    }
                } else {
                    if (member.isFavorite()
                        || ((UserInfo) accounts[0]).getId().equals(
                                member.getId())) {
                        // 查看好友信息
                        Message2 temp = new Message2(31);
                        temp.setParam("user_id", member.getId());
                        temp.setParam("uri", member.getUri());
                        temp.setParam("page_no", this);
                        temp.setParam("suspending_msg", "正在获取好友信息，请稍候...");
                        getOwner().dispatchEvent(temp);
                        ActionCodes.reportEntry(103);
                    } else {
                        // 添加好友
                        Hashtable param = new Hashtable();
                        param.put("object", member);
                        param.put("page_no", this);
                        getOwner().dispatchEvent(createTargetEvent(3, param));
                    }
                }
                break;
            }
            default:
                super.dispatchEvent(msg);
                break;
        }
    }

    /**
     * Handles replies to this page's requests: a 200 reply removes the waiting text and enables
     * the options key, a type 350 reply fills the list, other types go to super, and any other
     * code shows a retry dialog.
     */
    public final void handleServerResponse(Request req) {
        if (req.getResponseCode() == 200) {
            // 移除正在加载
            removeChild(loadingPanel);
            // The waiting text is already gone, so the first child chosen as cursor after the loop
            // is a member item.
            if (req.getType() == 350) {
                Hashtable map = (Hashtable) req.getResult();
                Contact2[] members = (Contact2[]) map.get("c_p_list");
                // 添加群成员列表
                StorableItem[] accounts = (StorableItem[]) PrinofenContext.getPrinofenAgent()
                        .getAccounts(9);
                String selfId = null;
                if (accounts != null && accounts.length > 0) {
                    selfId = ((UserInfo) accounts[0]).getId();
                }
                for (int i = 0; i < members.length; i++) {
                    Contact2 member = members[i];
                    // The item takes the server's local name and subtitle before the merge below;
                    // the merged contact is bound to it by bindFriend afterwards.
                    CommonFriendItem friendItem = new CommonFriendItem(this,
                        selfId, member, x, 0, width,
                        member.getLocalName(), member.getSubtitle());
                    friendItem.setExpanded(2);

                    // 先统一设置类型
                    members[i].setKind(2);

                    // 若已是好友，则使用本地的好友信息
                    Contact2 existContact = (Contact2) PrinofenContext
                            .getPrinofenAgent().findAccount(member.getId(), 0);
                    // findAccount with 0 looks up a local friend record; when found, its kind,
                    // level, flag, presence time and other fields replace the server's, so the
                    // menus follow local data.
                    if (existContact != null) {
                        // 好友信息
                        members[i].setLocalName(existContact.getLocalName());
                        members[i].setKind(existContact.getKind());
                        members[i].setLevel(existContact.getLevel());
                        members[i].setCode(existContact.getCode());
                        members[i].setPresenceTime(existContact
                                .getPresenceTime());
                        members[i].setOrder(existContact.getOrder());
                        members[i].setUri(existContact.getUri());
                        members[i].setNote(existContact.getNote());
                        members[i].setFlag(existContact.getFlag());
                    } else {
                        // 非好友
                        if (selfId.equals(member.getId())) {
                            // 自己
                            members[i].setCode(((UserInfo) accounts[0])
                                    .getState());
                            members[i].setLocalName(((UserInfo) accounts[0])
                                    .getLocalName());
                            members[i].setOrder(4);
                            members[i].setUri(((UserInfo) accounts[0]).getUri());
                            // 重设成员列表中自己的个人信息
                            members[i].setSubtitle(((UserInfo) accounts[0])
                                    .getIntro());
                            // 重设成员列表中自己的标识
                            byte type = ((UserInfo) accounts[0]).getType2();
                            // A nonzero type is stored as its decimal text in the note, for
                            // example 3 becomes "3"; zero leaves the note as the server sent it.
                            if (type != 0) {
                                // 在备注名里记录该标识
                                members[i].setNote(new Integer(type).toString());
                            }
                        }
                    }
                    // 是否为亲情号码
                    Contact2 familyContact = (Contact2) PrinofenContext
                            .getPrinofenAgent().findAccount(member.getId(), 2);
                    // findAccount with 2 finds a family-number record; favorite members fail the
                    // first two menu tests and get only the profile item.
                    if (familyContact != null) {
                        members[i].setFavorite(true);
                    }

                    // 添加到列表中
                    moveToItem(friendItem);
                    friendItem.bindFriend(members[i]);
                }
                // 置游标
                setCurrentItem(getFirstChild());
                repaint();
            } else {
                super.handleServerResponse(req);
            }
            setLeftText("选项");
        } else {
            // Retry re-sends message 52, repeating the request; back sends target event 6; the
            // dialog is shown through message 13 under "floater".
            ConfirmDialog dialog = new ConfirmDialog(this, 1, "重试",
                    new Message2(52), "返回",
                    createTargetEvent(6, null), "获取群成员失败");
            Message2 send = new Message2(13);
            send.setParam("floater", dialog);
            dispatchEvent(send);
        }
    }
}
