/*
 * Lists the groups found by a search, sorted by name, and acts on the selected group. The
 * constructor takes the finished search Request, inserts each non-null Group from its result at a
 * binary-searched position and builds a menu at the bottom. Message 117 opens a centered menu for
 * the selected group, and message 102 joins it, opens its profile, or enqueues the same request
 * again to load more results.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.util.Hashtable;

public final class ClusterSearchPage extends ChatPanel {
    private ScrollableList items;
    /** 搜索结果. */
    private Request searchRequest;

    private PopupMenu menu;

    public ClusterSearchPage(CompositeComponent owner, int x, int y,
            int width, int height, Object param) {
        super(owner, x, y, width, height, "群搜索结果");

        // 列表
        items = new ScrollableList(this, x, 0, width, getContentHeight());
        addChild(items);

        // 焦点在列表上时弹出的菜单
        menu = new PopupMenu(this, 0, 500, 0, PopupMenu.calcItemHeight(3));
        // The join and profile items are always present; the more-results item is added only when
        // the result holds 10 or more entries, null ones included.
        menu.addItem("加入群", false);
        menu.addItem("查看群资料", false);
        // 左软键表明是选项，右软键则是返回
        setLeftText("选项");
        setRightText("返回");

        if (param != null) {
            // The completed search request is kept so "查看更多" can enqueue it again.
            searchRequest = (Request) param;

            Group[] groups = (Group[]) searchRequest.getResult();
            int count = groups.length;
            if (count >= 10) {
                menu.addItem("查看更多", false);
            }

            // 列表展示群列表
            for (int i = 0; i < count; i++) {
                Group cluster = groups[i];
                // 结果集中可能有一些空数据。。。
                if (cluster == null) {
                    continue;
                }

                // 创建div展示一个群
                ContactRequestItem item = new ContactRequestItem(this, 0, 0,
                    this.width, cluster);
                // 按名称排序，二分查找插入位置
                String clusterName = cluster.getDisplayName();
                // low and high are exclusive bounds: items at or below low compare less than the
                // new name, items at or above high compare greater. The loop runs only while high
                // is at least low + 2, so low + high is never negative and the unsigned shift
                // halves it. With "A" and "C" listed and "B" new, mid 0 sets low to 0, mid 1 sets
                // high to 1, and "B" goes in at 1.
                int low = -1;
                int high = items.items.size();
                int index = -1;
                while (high - low > 1) {
                    int mid = low + high >>> 1;
                    int cmp = ((ContactRequestItem) items.getItem(mid)).label
                            .getText().compareTo(clusterName);
                    if (cmp < 0) {
                        low = mid;
                    } else if (cmp > 0) {
                        high = mid;
                    } else {
                        // An equal name stops the search and the new group is inserted at that
                        // existing item's index.
                        index = mid;
                        break;
                    }
                }
                if (index < 0) {
                    index = high;
                }
                items.insertItem(item, index);
            }
        }

        // 菜单默认定位在底部
        menu.setY(Prinofen.getScreenHeight() - ChatPanel.getRowHeight()
                - menu.getHeight());
    }

    protected final void onLeftKey() {
        dispatchEvent(createFloaterEvent(menu));
    }

    protected final void onRightKey() {
        dispatchEvent(createTargetEvent(6, null));
    }

    public final void dispatchEvent(Message2 msg) {
        switch (msg.type) {
            case 117:
            {
                // With nothing selected, or an item without a group, the method returns before any
                // menu is built.
                ContactRequestItem item = (ContactRequestItem) items.getSelectedItem();
                Group cluster = item == null ? null : item.request;
                if (cluster == null) {
                    return;
                }

                PopupMenu menu2 = new PopupMenu(this, x, y, 0,
                    PopupMenu.calcItemHeight(3));
                if (cluster == null) {
                    menu2.addItem("搜索群", true);
                } else {
                    menu2.addItem("加入群", false);
                    menu2.addItem("查看群资料", false);
                }
                // The subtraction happens before the shift: with a height of 300 and a 100 pixel
                // menu, y becomes y + 100 - 10, ten pixels above center.
                menu2.setY(y + (height - menu2.getHeight() >> 1) - 10);
                menu2.setX(x + (width - menu2.getWidth() >> 1));

                Message2 send = new Message2(13);
                send.setParam("floater", menu2);
                dispatchEvent(send);
                break;
            }
            case 102:// 选项菜单
            {
                PopupMenu menu2 = (PopupMenu) msg.getParam("object");
                String itemText = menu2.getSelectedText();
                // A null selection falls through to the break with no action.
                if (itemText == null) {
                } else if ("查看更多".equals(itemText)) {
                    if (searchRequest != null) {
                        ConfirmDialog dialog = new ConfirmDialog(this, 0, null,
                            null, "取消", new Message2(11), "正在搜索...");
                        Message2 send = new Message2(13);
                        send.setParam("floater", dialog);
                        dispatchEvent(send);

                        // 继续执行搜索
                        searchRequest.setParam("suspending_floater", dialog);
                        searchRequest.setSuspended(true);
                        Prinofen.getPrinofenAgent().enqueue(searchRequest);
                    }
                } else if ("加入群".equals(itemText)) {
                    // 首先选中群
                    ContactRequestItem item = (ContactRequestItem) items.getSelectedItem();
                    Group cluster = item == null ? null : item.request;
                    if (cluster == null) {
                        break;
                    }

                    // 判断群分类, 1-申请加入; 2-不允许申请
                    String category = cluster.getDescription();
                    // Only "1" sends request 331 at once and reports that approval is pending; any
                    // value other than "1" or "2", null included, takes the last branch.
                    if ("1".equals(category)) {
                        // 申请加入群
                        Request request = new Request(331, this);
                        request.setParam("object", cluster.getDisplayName());
                        request.setParam("cluster_uri", cluster.getId());
                        Prinofen.getPrinofenAgent().enqueue(request);
                        showMessage("申请已发送，请等待管理员批准", 0);
                    } else if ("2".equals(category)) {
                        showMessage("不允许任何人加入该群", 0);
                        break;
                    } else {
                        // 创建页面，加入群
                        Hashtable param = new Hashtable(2);
                        // The "cluster" and "page" keys match those the ClusterMemberPage
                        // constructor reads.
                        param.put("cluster", cluster);
                        param.put("page", this);
                        dispatchEvent(createTargetEvent(21, param));
                    }
                } else if ("查看群资料".equals(itemText)) {
                    // 首先选中群
                    ContactRequestItem item = (ContactRequestItem) items.getSelectedItem();
                    Group cluster = item == null ? null : item.request;
	                if (cluster != null) {
	                    Hashtable param = new Hashtable(2);
	                    param.put("cluster", cluster);
	                    param.put("page", this);
	                    dispatchEvent(createTargetEvent(9, param));
	                }
	            }
                break;
            }
            default:
                super.dispatchEvent(msg);
                break;
        }
    }
}
