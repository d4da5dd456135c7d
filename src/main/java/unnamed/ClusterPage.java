/*
 * Shows the user's groups as a list sorted by display name and turns menu picks into requests
 * queued on an agent. Storage callbacks for storage id 3 (`onItemsAction`, which delegates to
 * `onItemAction`) fill and update the list, switching between a status label and the list. The
 * left key opens a page menu and event 117 opens a context menu for the selected row; `fillMenu`
 * builds both. When an item is picked, event 102 brings back its text, and `dispatchEvent` maps
 * that text to a request, a sub-menu or a navigation event. The `selectedItem` and `popupMenu`
 * fields are set when the context menu opens, so a later removal of that group can dispatch an
 * event for that menu.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.util.Hashtable;

public final class ClusterPage extends ChatPanel {
    /**
     * Created in the constructor but only added as a child once the first group arrives in
     * `onItemAction`; until then the status label is shown instead.
     */
    private ScrollableList clusterList;
    /**
     * Page menu built by `onLeftKey`, replaced on each press.
     */
    private PopupMenu menuFloater;
    /**
     * Context menu from the last event 117, read by `onItemAction` when a group is removed.
     */
    private PopupMenu popupMenu;
    /**
     * Row selected when the context menu was built; its request is compared by reference with a
     * removed group.
     */
    private ContactRequestItem selectedItem;
    /**
     * Shows the loading text at first and the empty-list text when no rows remain.
     */
    private WrappedTextItem statusLabel;

    public ClusterPage(CompositeComponent owner, int x, int y, int width, int height) {
        super(owner, x, y, width, height, null);
        // The label starts at x + 5 and its width is width - (x + 5), so it ends at the page's
        // right edge.
        this.statusLabel = new WrappedTextItem(this, x + 5, 4, width - (x + 5), 0, "正在加载，请稍候...", 0);
        addChild(this.statusLabel);
        // Sized to the page's content height, but not added as a child here.
        this.clusterList = new ScrollableList(this, x, 0, width, getContentHeight());
        setLeftText("选项");
        setRightText("返回");
        postListenerEvent(3);
        markDone(true);
    }

    public final void dispatchEvent(Message2 event) {
        switch (event.getType()) {
            case 38:
                // The delete/quit confirmation below is given a type 38 event whose "object" is a
                // prepared Request; this case queues whatever Request such an event carries.
                Prinofen.getPrinofenAgent().enqueue((Request) event.getParam("object"));
                return;
            case 102:
                PopupMenu floater = (PopupMenu) event.getParam("object");
                // Every branch below is chosen by comparing the picked item's label text, so a
                // renamed label in `fillMenu` or in a sub-menu must be renamed here too.
                String cmd = floater.getSelectedText();
                if (cmd != null) {
                    if (cmd.equals("搜索群")) {
                        // Opens a two-item sub-menu next to the picked row: y is the parent menu's
                        // cursor row and x is the parent's right edge. Picks made in it come back
                        // through this case.
                        PopupMenu m = new PopupMenu(this, 0, 500, 0, PopupMenu.calcItemHeight(3));
                        m.addItem("分类搜索", false);
                        m.addItem("精确搜索", false);
                        m.setY(floater.getCursorY());
                        m.setX(floater.getX() + floater.getWidth());
                        dispatchEvent(createConfirmEvent(m));
                    } else if (cmd.equals("分类搜索")) {
                        dispatchEvent(createTargetEvent(12, null));
                    } else if (cmd.equals("精确搜索")) {
                        dispatchEvent(createTargetEvent(13, null));
                    } else if (cmd.equals("接收所有群消息")) {
                        ActionCodes.reportEntry(55);
                        // Both bulk branches send one request for all groups. Groups of type 4 or
                        // 5 are skipped, but their slots stay null in both arrays, so the arrays
                        // are always as long as the full group list.
                        StorableItem[] clusters = (StorableItem[]) PrinofenContext.getPrinofenAgent().getAccounts(3);
                        if (clusters != null) {
                            String[] uris = new String[clusters.length];
                            String[] policies = new String[clusters.length];
                            for (int i = 0; i < clusters.length; i++) {
                                Group group = (Group) clusters[i];
                                if (group.getType() != 4 && group.getType() != 5) {
                                    uris[i] = group.getId();
                                    // Bulk "receive" sends policy 1; the bulk "block" branch below
                                    // sends 3, matching the single-group branches further down.
                                    policies[i] = String.valueOf(1);
                                }
                            }
                            Request req = new Request(210, this);
                            req.setParam("cluster_uri", uris);
                            req.setParam("clusterMsgPolicy", policies);
                            Prinofen.getPrinofenAgent().enqueue(req);
                        }
                    } else if (cmd.equals("屏蔽所有群消息")) {
                        ActionCodes.reportEntry(54);
                        StorableItem[] clusters = (StorableItem[]) PrinofenContext.getPrinofenAgent().getAccounts(3);
                        if (clusters != null) {
                            String[] uris2 = new String[clusters.length];
                            String[] policies2 = new String[clusters.length];
                            for (int i2 = 0; i2 < clusters.length; i2++) {
                                Group group = (Group) clusters[i2];
                                if (group.getType() != 4 && group.getType() != 5) {
                                    uris2[i2] = group.getId();
                                    policies2[i2] = String.valueOf(3);
                                }
                            }
                            Request req = new Request(210, this);
                            req.setParam("cluster_uri", uris2);
                            req.setParam("clusterMsgPolicy", policies2);
                            Prinofen.getPrinofenAgent().enqueue(req);
                        }
                    } else if (cmd.equals("发送群消息")) {
                        // The per-group branches all read the list's current selection and do
                        // nothing when no row is selected.
                        ContactRequestItem item = (ContactRequestItem) this.clusterList.getSelectedItem();
                        Group cluster = item != null ? item.getRequest() : null;
                        if (cluster != null) {
                            ((PrinofenHomePage) getOwner()).setListFilter(cluster.getId());
                            ActionCodes.reportEntry(58);
                            Request req = new Request(312, this);
                            req.setParam("cluster_uri", cluster.getId());
                            // This branch and the group-SMS branch both use request 312 and differ
                            // only in conversation_type, 2 here and 5 there.
                            req.setParam("conversation_type", CommonUtils.cachedInteger(2));
                            Prinofen.getPrinofenAgent().enqueue(req);
                        }
                    } else if (cmd.equals("发送群短信")) {
                        ContactRequestItem item = (ContactRequestItem) this.clusterList.getSelectedItem();
                        Group cluster = item != null ? item.getRequest() : null;
                        if (cluster != null) {
                            ((PrinofenHomePage) getOwner()).setListFilter(cluster.getId());
                            ActionCodes.reportEntry(59);
                            Request req = new Request(312, this);
                            req.setParam("cluster_uri", cluster.getId());
                            req.setParam("conversation_type", CommonUtils.cachedInteger(5));
                            Prinofen.getPrinofenAgent().enqueue(req);
                        }
                    } else if ("屏蔽群消息".equals(cmd)) {
                        ContactRequestItem item = (ContactRequestItem) this.clusterList.getSelectedItem();
                        Group cluster = item != null ? item.getRequest() : null;
                        if (cluster != null) {
                            ActionCodes.reportEntry(56);
                            Request req = new Request(210, this);
                            req.setParam("cluster_uri", new String[]{cluster.getId()});
                            req.setParam("clusterMsgPolicy", new String[]{String.valueOf(3)});
                            Prinofen.getPrinofenAgent().enqueue(req);
                        }
                    } else if ("解除屏蔽".equals(cmd)) {
                        ContactRequestItem item = (ContactRequestItem) this.clusterList.getSelectedItem();
                        Group cluster = item != null ? item.getRequest() : null;
                        if (cluster != null) {
                            ActionCodes.reportEntry(57);
                            Request req = new Request(210, this);
                            req.setParam("cluster_uri", new String[]{cluster.getId()});
                            req.setParam("clusterMsgPolicy", new String[]{String.valueOf(1)});
                            Prinofen.getPrinofenAgent().enqueue(req);
                        }
                    } else if ("邀请好友".equals(cmd)) {
                        ContactRequestItem item = (ContactRequestItem) this.clusterList.getSelectedItem();
                        Group cluster = item != null ? item.getRequest() : null;
                        if (cluster != null) {
                            // The array passed to the target event holds a prompt, this page, a
                            // null and the selected group.
                            dispatchEvent(createTargetEvent(20, new Object[]{"选择要邀请加入群的好友", this, null, cluster}));
                        }
                    } else if ("查看群资料".equals(cmd)) {
                        ContactRequestItem item = (ContactRequestItem) this.clusterList.getSelectedItem();
                        Group cluster = item != null ? item.getRequest() : null;
                        if (cluster != null) {
                            ActionCodes.reportEntry(66);
                            // Group details get only the group; the member view below also gets
                            // this page under "page".
                            Hashtable floaterParams = new Hashtable(1);
                            floaterParams.put("cluster", cluster);
                            dispatchEvent(createTargetEvent(9, floaterParams));
                        }
                    } else if ("查看群成员".equals(cmd)) {
                        ContactRequestItem item = (ContactRequestItem) this.clusterList.getSelectedItem();
                        Group cluster = item != null ? item.getRequest() : null;
                        if (cluster != null) {
                            ActionCodes.reportEntry(65);
                            Hashtable floaterParams = new Hashtable(2);
                            floaterParams.put("cluster", cluster);
                            floaterParams.put("page", this);
                            dispatchEvent(createTargetEvent(30, floaterParams));
                        }
                    } else if ("删除群".equals(cmd) || "退出群".equals(cmd)) {
                        ContactRequestItem item = (ContactRequestItem) this.clusterList.getSelectedItem();
                        Group group2 = item != null ? item.getRequest() : null;
                        if (group2 != null) {
                            // Nothing is sent yet: request 211 is wrapped in a type 38 event and
                            // only reaches case 38 if the dialog returns that event.
                            Request request = new Request(211, this);
                            request.setParam("cluster_uri", group2.getId());
                            Message2 confirmEvent = new Message2(38);
                            confirmEvent.setParam("object", request);
                            // One dialog serves both delete and quit; only the template text
                            // differs, with the group's display name filled in for {0}.
                            ConfirmDialog confirmDialog = new ConfirmDialog(this, 0, "确定", confirmEvent, "取消", new Message2(11), CommonUtils.fillTemplate("删除群".equals(cmd) ? " 是否要删除群“{0}”？" : "是否退出群“{0}”？", new String[]{group2.getDisplayName()}));
                            // Reuses the `event` parameter to show the dialog through the same
                            // type 13 "floater" route that case 117 uses for the context menu.
                            event = new Message2(13);
                            event.setParam("floater", confirmDialog);
                            dispatchEvent(event);
                        }
                    } else if ("重新申请".equals(cmd)) {
                        ContactRequestItem item = (ContactRequestItem) this.clusterList.getSelectedItem();
                        Group cluster = item != null ? item.getRequest() : null;
                        if (cluster != null) {
                            // The group's description decides the path: "1" shows two messages and
                            // queues request 331 with the group's id and name, "2" only shows a
                            // message, and any other value opens target 21 with the group and this
                            // page.
                            if ("1".equals(cluster.getDescription())) {
                                showMessage("不允许任何人加入该群", 0);
                                Request renewEntry = new Request(331, this);
                                renewEntry.setParam("cluster_uri", cluster.getId());
                                renewEntry.setParam("object", cluster.getDisplayName());
                                Prinofen.getPrinofenAgent().enqueue(renewEntry);
                                showMessage("申请已发送，请等待管理员批准", 0);
                            } else if ("2".equals(cluster.getDescription())) {
                                showMessage("不允许任何人加入该群", 0);
                            } else {
                                Hashtable floaterParams = new Hashtable(2);
                                floaterParams.put("cluster", cluster);
                                floaterParams.put("page", this);
                                dispatchEvent(createTargetEvent(21, floaterParams));
                            }
                        }
                    } else if ("我的状态".equals(cmd)) {
                        // Unlike the search sub-menu, this sub-menu is dispatched to the owner,
                        // not to this page.
                        PopupMenu statusMenu = new PopupMenu(this, 0, 500, 0, PopupMenu.calcItemHeight(2));
                        statusMenu.addItem("在线", false);
                        statusMenu.addItem("隐身", false);
                        statusMenu.setY(floater.getCursorY());
                        statusMenu.setX(floater.getX() + floater.getWidth());
                        Message2 confirmEvent2 = createConfirmEvent(statusMenu);
                        getOwner().dispatchEvent(confirmEvent2);
                    } else {
                        Request request2;
                        // The status sub-menu offers only 在线 and 隐身, but this chain also accepts
                        // 离开 and 忙碌. Each one sends request 310 with a different presence_val, and
                        // text that matches nothing is ignored.
                        if ("在线".equals(cmd)) {
                            request2 = new Request(310, null);
                            request2.setParam("presence_val", String.valueOf(400));
                            PrinofenContext.getPrinofenAgent().enqueue(request2);
                        } else if ("离开".equals(cmd)) {
                            request2 = new Request(310, null);
                            request2.setParam("presence_val", String.valueOf(100));
                            PrinofenContext.getPrinofenAgent().enqueue(request2);
                        } else if ("忙碌".equals(cmd)) {
                            request2 = new Request(310, null);
                            request2.setParam("presence_val", String.valueOf(600));
                            PrinofenContext.getPrinofenAgent().enqueue(request2);
                        } else if ("隐身".equals(cmd)) {
                            request2 = new Request(310, null);
                            request2.setParam("presence_val", String.valueOf(0));
                            PrinofenContext.getPrinofenAgent().enqueue(request2);
                        }
                    }
                }
                return;
            case 117:
                // The row is stored so that `onItemAction` can tell whether a removed group is the
                // one this context menu was built for.
                this.selectedItem = (ContactRequestItem) this.clusterList.getSelectedItem();
                if (this.selectedItem != null) {
                    Group cluster = this.selectedItem.getRequest();
                    PopupMenu m2 = new PopupMenu(this, getX(), getY(), 0, PopupMenu.calcItemHeight(6));
                    // `fillMenu` anchors the menu near the bottom of the screen; the next two
                    // lines override that position.
                    fillMenu(cluster, m2, false);
                    // center the context menu over the page, slightly raised
                    m2.setY(this.y + ((this.height - m2.getHeight()) >> 1) - 10);
                    m2.setX(this.x + ((this.width - m2.getWidth()) >> 1));
                    this.popupMenu = m2;
                    Message2 modelEvent = new Message2(13);
                    modelEvent.setParam("floater", m2);
                    dispatchEvent(modelEvent);
                    return;
                }
                return;
            default:
                // Any event type not handled here falls through to ChatPanel.
                super.dispatchEvent(event);
                return;
        }
    }

    /**
     * Builds the page menu (mainMenu true) or a row's context menu (false), choosing items from
     * the group's type and grade level. A null group always gives the same two items, whichever
     * mode is asked for.
     */
    private static void fillMenu(Group g, PopupMenu m, boolean mainMenu) {
        if (g == null) {
            m.addItem("我的状态", true);
            m.addItem("搜索群", true);
            // Places the menu's bottom one row above the bottom of the screen; for example, screen
            // 320, row 30 and menu 90 give y = 200.
            m.setY(Prinofen.getScreenHeight() - ChatPanel.getRowHeight() - m.getHeight());
            return;
        }
        if (mainMenu) {
            m.addItem("我的状态", true);
            m.addItem("搜索群", true);
            // `flag1` records that some group (not of type 4 or 5) has grade level 1, and `flag2`
            // records that some such group has another level.
            boolean flag1 = false;
            boolean flag2 = false;
            StorableItem[] groups = (StorableItem[]) PrinofenContext.getPrinofenAgent().getAccounts(3);
            if (groups != null) {
                for (StorableItem o : groups) {
                    Group cluster = (Group) o;
                    if (!(cluster.getType() == 4 || cluster.getType() == 5)) {
                        if (cluster.getGradeLevel() == 1) {
                            flag1 = true;
                        } else {
                            flag2 = true;
                        }
                    }
                }
            }
            // No level-1 group, or no eligible groups at all, gives only "receive all". Only
            // level-1 groups give only "block all". A mix offers both.
            if (!flag1) {
                m.addItem("接收所有群消息", false);
            } else if (!flag2) {
                m.addItem("屏蔽所有群消息", false);
            } else {
                m.addItem("屏蔽所有群消息", false);
                m.addItem("接收所有群消息", false);
            }
        } else if (g.getType() == 1 || g.getType() == 2) {
            m.addItem("发送群消息", false);
            m.addItem("发送群短信", false);
            m.addItem("邀请好友", false);
            m.addItem("查看群资料", false);
            m.addItem("查看群成员", false);
            // The single-group toggle follows the same rule: level 1 offers "block", any other
            // level offers "unblock".
            m.addItem(g.getGradeLevel() == 1 ? "屏蔽群消息" : "解除屏蔽", false);
        } else if (g.getType() == 3) {
            m.addItem("发送群消息", false);
            m.addItem("查看群资料", false);
            m.addItem("查看群成员", false);
            m.addItem(g.getGradeLevel() == 1 ? "屏蔽群消息" : "解除屏蔽", false);
            m.addItem("退出群", false);
        } else if (4 == g.getType() || 5 == g.getType()) {
            m.addItem("重新申请", false);
            m.addItem("查看群资料", false);
            m.addItem("删除群", false);
        } else {
            // Any type not handled above gets only the details item.
            m.addItem("查看群资料", false);
        }
        m.setY(Prinofen.getScreenHeight() - ChatPanel.getRowHeight() - m.getHeight());
    }

    /**
     * Applies one storage change to the list; only storage id 3 is handled. Action 0 inserts, 1
     * renames, 2 removes and 3 clears. The first branch clears the list and returns without
     * repainting or showing the empty label.
     */
    public final void onItemAction(StorableItem item, int storageId, int action) {
        if (storageId == 3 && action == 3) {
            this.clusterList.clear();
            return;
        } else if (item != null && storageId == 3) {
            // The first real item swaps the loading label for the list.
            if (containsChild(this.statusLabel)) {
                removeChild(this.statusLabel);
            }
            if (!containsChild(this.clusterList)) {
                addChild(this.clusterList);
            }
            Group cluster = (Group) item;
            if (action == 0) {
                if (cluster != null) {
                    ScrollableList scrollableList = this.clusterList;
                    ContactRequestItem newItem = new ContactRequestItem(this, 0, 0, this.width, cluster);
                    String key = cluster.getDisplayName();
                    // The search keeps rows at or below `low` comparing less than the key and rows
                    // at or above `high` comparing greater; -1 and size act as sentinels beyond
                    // each end.
                    int low = -1;
                    int high = this.clusterList.items.size();
                    int index = -1;
                    // binary search on the display names for the insertion position
                    while (index < 0 && high - low > 1) {
                        // The unsigned shift halves a non-negative sum, so it cannot give a
                        // negative index.
                        int mid = (high + low) >>> 1;
                        ContactRequestItem requestItem = (ContactRequestItem) this.clusterList.getItem(mid);
                        int c = requestItem.label.getText().compareTo(key);
                        if (c < 0) {
                            low = mid;
                        } else if (c > 0) {
                            high = mid;
                        } else {
                            index = mid;
                        }
                    }
                    // With names A, C, E and key D: mid 1 (C < D) sets low 1, mid 2 (E > D) sets
                    // high 2, and the loop stops. `index` becomes 2, so D goes before E. An equal
                    // name is inserted at the matching row's position, before that row.
                    if (index < 0) {
                        index = high;
                    }
                    scrollableList.insertItem(newItem, index);
                }
            } else if (action == 1) {
                if (cluster != null) {
                    for (int i = 0; i < this.clusterList.items.size(); i++) {
                        ContactRequestItem requestItem2 = (ContactRequestItem) this.clusterList.getItem(i);
                        // Rows are matched by id; every matching row is updated, and the type is
                        // re-read from the row's own stored request, not from the incoming group.
                        if (requestItem2.request.getId().equals(cluster.getId())) {
                            requestItem2.label.setText(cluster.getDisplayName());
                            requestItem2.type = requestItem2.request.getType();
                        }
                    }
                }
            } else if (action == 2) {
                if (cluster != null) {
                    for (int i = 0; i < this.clusterList.items.size(); i++) {
                        ContactRequestItem requestItem2 = (ContactRequestItem) this.clusterList.getItem(i);
                        if (requestItem2.request.getId().equals(cluster.getId())) {
                            // Stops after the first row with the same id, so at most one row is
                            // removed per call.
                            this.clusterList.removeItem(requestItem2);
                            break;
                        }
                    }
                }
                // `selectedItem.request != cluster` compares references, so the event is sent only
                // when the removed object is the very instance the context menu was built for.
                if (!(this.selectedItem == null || this.selectedItem.request != cluster || this.popupMenu == null)) {
                    Message2 cancelEvent = new Message2(12);
                    cancelEvent.setParam("floater", this.popupMenu);
                    dispatchEvent(cancelEvent);
                }
            } else if (action == 3) {
                this.clusterList.clear();
            }
            // Once the list is empty, every child is dropped and only the status label, now
            // showing the empty text, stays on the page.
            if (this.clusterList.items.size() == 0) {
                this.statusLabel.setText("您还未加入任何群组");
                removeAllChildren();
                addChild(this.statusLabel);
            }
        }
        repaint();
    }

    /**
     * Batch version of `onItemAction`. Action 3 on storage 3 resets the page to its loading state,
     * an empty array shows the empty text, and otherwise each item goes through `onItemAction`
     * with the same action.
     */
    public final void onItemsAction(StorableItem[] items, int storageId, int action) {
        if (storageId == 3 && action == 3) {
            this.statusLabel.setText("正在加载，请稍候...");
            removeAllChildren();
            this.clusterList.clear();
            addChild(this.statusLabel);
            repaint();
            return;
        }
        if (items != null && storageId == 3) {
            if (items.length == 0) {
                this.statusLabel.setText("您还未加入任何群组");
                // The empty text is added without removing other children, unlike the empty case
                // in `onItemAction`.
                addChild(this.statusLabel);
                repaint();
            } else {
                for (StorableItem item : items) {
                    // Each call in this loop repaints on its own.
                    onItemAction(item, storageId, action);
                }
            }
        }
    }

    protected final void onLeftKey() {
        Group cluster;
        // A new menu is built on every press, sized for four item rows, and kept in `menuFloater`.
        this.menuFloater = new PopupMenu(this, 0, 500, 0, PopupMenu.calcItemHeight(4));
        this.menuFloater.clearItems();
        ContactRequestItem item = (ContactRequestItem) this.clusterList.getSelectedItem();
        if (item != null) {
            cluster = item.request;
        } else {
            cluster = null;
        }
        // With no selection the group is null, so `fillMenu` gives only the status and search
        // items.
        fillMenu(cluster, this.menuFloater, true);
        dispatchEvent(createFloaterEvent(this.menuFloater));
    }

    /**
     * Leaves the page by asking the owner, which must be a PrinofenHomePage, to go to page 2.
     */
    protected final void onRightKey() {
        ((PrinofenHomePage) getOwner()).gotoPage(2, null);
    }
}
