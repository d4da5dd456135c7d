/*
 * Shows a server-supplied collection of message texts as tabs with ten entries per page, and hands
 * a chosen text back to the page that opened it. The constructor sends the first request.
 * handleServerResponse then uses its reply, with the tab titles and item counts, to build one
 * PagedResultPage per tab inside a TabBar. Later loadTab requests are addressed to the tab itself.
 * The soft-key menu, the paging keys and taps all lead into loadTab, turnPage, captureSelection
 * and openDetail, which share tabIndex, pageIndex and the selection fields. An empty left-key
 * label marks a pending load and keeps the menu closed.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.util.Hashtable;

public final class SmsTreasurePage extends ChatPanel
{
  /**
   * True when a Hashtable with "ui" set to "true" was passed in. The menu then offers "确定", which
   * inserts into content instead of sending. The flag is cleared after one use.
   */
  private boolean uiMode;
  /**
   * The position in content where the chosen text goes. When it is null, "确定" sends content
   * unchanged.
   */
  private Integer insertPos;
  private StringBuffer content;
  /**
   * Limit on the length of content, checked before an insert and read only when insertPos is
   * non-null.
   */
  private Integer maxLength;
  private String selectedText;
  /**
   * Child index of the chosen item as a decimal string, parsed back to index into itemValues.
   */
  private String selectedIndex;
  private String[] itemTexts;
  /**
   * Per-item values copied from the tab's items array, with the same indexes as itemTexts.
   */
  private String[] itemValues;
  private String title2;
  private ChatPanel sourcePage;
  private String[] tabNames;
  private WrappedTextItem loadingLabel;
  private TabBar tabBar;
  /**
   * One page per tab title, null until the first usable response, so most handlers test it before
   * use.
   */
  private PagedResultPage[] tabs;
  /**
   * Zero-based index of the tab being shown or loaded.
   */
  int tabIndex;
  /**
   * Zero-based page of the last request; the server is sent this value plus one.
   */
  private int pageIndex;
  /**
   * Set by loadTab and cleared by onRightKey; handleServerResponse sets the title only while it is
   * true.
   */
  boolean loading;
  private PopupMenu menu;
  /**
   * Item under the pointer after a drag or a consumed release, null after a release that was not
   * consumed.
   */
  private UiComponent focusedItem;
  /**
   * Item focused when the pointer went down, compared with focusedItem on release to detect a tap
   * on the same item.
   */
  private UiComponent lastFocus;
  /**
   * The Hashtable passed in, forwarded as it is to the detail view.
   */
  private Object launchParams;
  public SmsTreasurePage(CompositeComponent owner, int x, int y, int w, int h, Object params)
  {
         super(owner, x, y, w, h, "短信宝典");
          // params is either a Hashtable with the keys read below or an Object[] whose second
          // element is the source page. With null, sourcePage stays null.
          if (params != null) {
              if (params instanceof Hashtable) {
                  launchParams = params;
                  Hashtable paramTable = (Hashtable)params;
                  sourcePage = (ChatPanel)paramTable.get("page");
                  uiMode = "true".equals((String)paramTable.get("ui"));
                  insertPos = (Integer)paramTable.get("/");
                  // content refers to the caller's own StringBuffer, so an insert by "确定" changes
                  // the caller's buffer too.
                  content = (StringBuffer)paramTable.get("聊天");
                  maxLength = (Integer)paramTable.get("0");
              }
              else sourcePage = (ChatPanel)((Object[])params)[1];
          }
         this.loadingLabel = new WrappedTextItem(this, x + 5, this.y, w - (x + 5), h, "正在加载，请稍候...", 0);
         // The y given here is replaced in onLeftKey once the menu's height is known.
         this.menu = new PopupMenu(this, 0, 500, 0, PopupMenu.calcItemHeight(4) + 7);
         // The initial request has no tab or page, is addressed to this page and shows
         // loadingLabel.
         loadTab(null, null);
         setRightText("返回");
  }
  protected final void onLeftKey() {
          // loadTab and a switch to a loading tab clear the left label, so the menu cannot open
          // while a load is pending.
          if ("".equals(getLeftText())) {
              return;
          }
          this.menu.clearItems();
          // While the first load is pending or the current tab failed, only the retry item is
          // offered.
          if ((this.containsChild(this.loadingLabel)) || (this.tabs[this.tabIndex].isLoadFailed()))
          {
              this.menu.addItem("重试", false);
              this.menu.setMaxHeight(PopupMenu.calcItemHeight(2));
          } else {

              this.menu.addItem("查看全文", false);
              this.menu.addItem(uiMode ? "确定" : "发送", false);
              // The paging items depend on the tab's firstPage and lastPage flags, which the last
              // response sets and paging clears.
              if (!(this.tabs[this.tabIndex]).firstPage) {
                  this.menu.addItem("上一页", false);
              }
              if (!(this.tabs[this.tabIndex]).lastPage) {
                  this.menu.addItem("下一页", false);
              }
              this.menu.setMaxHeight(PopupMenu.calcItemHeight(4) + 7);
          }
          // relayout has to run before setY, because the menu is placed by its height directly
          // above the bottom soft-key row.
          this.menu.relayout();
         this.menu.setY(Prinofen.getScreenHeight() - getRowHeight() - this.menu.getHeight());

          getOwner().dispatchEvent(createFloaterEvent(this.menu));
      }

  protected final void onRightKey()
   {
            ActionCodes.reportEntry(110);
            // Leaving clears loading and restores the source page's title before the owner
            // navigates back to it.
            this.loading = false;
            this.tag = this.sourcePage.getTag();
            Prinofen.s_pageContainer.setTitle(this.tag);

          getOwner().dispatchEvent(createNavigationEvent(this.sourcePage));

      }

  public final void dispatchEvent(Message2 evt)
   {
          switch (evt.type)
          {
            // Event 151 follows a tab change. An empty tab that is not loading fetches its first
            // page; other tabs only refresh the title and the left label.
            case 151:
            if (this.tabBar != null) {
                TabBar bar = this.tabBar;
                this.tabIndex = bar.selected;
              PagedResultPage currentTab=this.tabs[this.tabIndex];

          if ((!currentTab.loading && (this.tabs[this.tabIndex] != null) && (this.tabs[this.tabIndex].getChildCount() == 0)))
          {
              loadTab(Integer.toString(this.tabIndex), "0");
              return;
          }
              if (!this.tabs[this.tabIndex].loading)
         {
              // A failed tab gets an empty title; otherwise the title is the tab's page label.
              this.tag = (this.tabs[this.tabIndex].isLoadFailed() ? "" : this.tabs[this.tabIndex].pageLabel);
              Prinofen.s_pageContainer.setTitle(this.tag);
              setLeftText("选项");
          }
             else {
              this.tag = "";
              Prinofen.s_pageContainer.setTitle(this.tag);
              setLeftText("");
          }
            }
            return;
            // Event 102 carries the popup menu, and the text of its chosen item picks the action.
            case 102:
            PopupMenu popup = (PopupMenu)evt.getParam("object");
            String choice = popup.getSelectedText();
            String[] selection = new String[2];
            // The selection is captured only when the tab shows items and is idle. Otherwise both
            // entries of selection stay null.
            if ((this.tabs != null) && (this.tabs[this.tabIndex] != null) && (this.tabs[this.tabIndex].getChildCount() > 0) && (!this.tabs[this.tabIndex].isLoading())) {
                captureSelection();
                selection[0] = this.selectedText;
                selection[1] = this.itemValues[Integer.parseInt(this.selectedIndex)];
            }
            if ("查看全文".equals(choice))
            {
                openDetail();
                return;
            }

              if ("发送".equals(choice))
              {
                  // From a BuddyListPage source, the selection is passed on with event 20 rather
                  // than sent directly.
                  if ((this.sourcePage instanceof BuddyListPage)) {
                      getOwner().dispatchEvent(createTargetEvent(20, new Object[] { "选择好友-短信宝典", this, null, null, null, selection }));
                      return;
                  }
                  ActionCodes.reportEntry(108);
                  // When the owner reports retry as enabled, the send is refused with a message
                  // and nothing reaches the source page.
                  if (((PrinofenHomePage)getOwner()).isRetryEnabled())
                  {
                      showMessage("当前网络状态不佳，请稍后再试", 1);
                      return;
                  }
                  this.sendObjectTo(selection, this.sourcePage);
                  this.sourcePage.dispatchEvent(new Message2(130));
                  this.tag = this.sourcePage.getTag();
                  Prinofen.s_pageContainer.setTitle(this.tag);
                  return;
              }
            if ("确定".equals(choice))
            {
                ActionCodes.reportEntry(108);
               String text=this.selectedText;
                // The text is inserted only if it fits. With maxLength 70, a content length of 60
                // and an 8-character text, the room is 10, so the text is inserted. A 12-character
                // text is skipped, yet the unchanged content is still sent.
                if ((this.insertPos != null) && (this.maxLength.intValue() - this.content.length() >= text.length()))
                    this.content.insert(this.insertPos.intValue(), text);
                selection[0] = this.content.toString();
                this.sendObjectTo(selection, this.sourcePage);
                this.sourcePage.dispatchEvent(new Message2(47));
                Prinofen.changePage(this.sourcePage);
                this.tag = this.sourcePage.getTag();
                Prinofen.s_pageContainer.setTitle(this.tag);
                // Clearing uiMode makes later menus offer "发送" instead of "确定".
                this.uiMode = false;
                return;
            }
            if ("上一页".equals(choice)) {
                ActionCodes.reportEntry(111);
                (this.tabs[this.tabIndex]).lastPage = false;
                turnPage(false);
            }
            else if ("下一页".equals(choice)) {
                ActionCodes.reportEntry(112);
                (this.tabs[this.tabIndex]).firstPage = false;
                turnPage(true);
            } else if ("重试".equals(choice)) {

                // With no tabs, the first request never produced any, so the initial load is
                // repeated. Otherwise the current tab reloads its own page index.
                if (this.tabs == null)
                   loadTab(null, null);
                else
                loadTab(Integer.toString(this.tabIndex), Integer.toString((this.tabs[this.tabIndex]).pageIndex));
            }
            break;
            default:
            super.dispatchEvent(evt);
        }
      }

  public final void handleServerResponse(Request request)
    {

             // Handles the reply to the initial request, which loadTab addresses to this page; tab
             // requests are addressed to the tab page instead.
             if (request.getResponseCode() == 200) {
                 SmsData smsData = (SmsData)request.getResult();
                 if ((smsData.getTitles() != null) && (smsData.getContents() != null)) {
                     if (this.tabBar == null) {
                         this.tabBar = new TabBar(this, this.x, this.y, this.width, this.fontHeight);
                     }
                     String[][] records = smsData.getRecords();
                     String[] titles = smsData.getTitles();
                     String[] contents = smsData.getContents();

                     int i = this.tabIndex;
                     int j = this.pageIndex;
                     int k = i;
                     // Tabs are built only once, from the first response that carries titles and
                     // contents.
                     if (this.tabs == null) {
                         this.tabs = new PagedResultPage[titles.length];
                         this.tabNames = new String[titles.length];
                         int tabCount = titles.length;
                         for (int i1 = 0; i1 < tabCount; i1++)
                         {
                             this.tabs[i1] = new PagedResultPage(this, this.x, this.y, this.width, this.getContentHeight() - 2);
                             this.tabBar.addItem(this.tabs[i1], titles[i1], null, -1, 0, 0);
                             this.tabNames[i1] = titles[i1];
                         }
                         // contents[k] is parsed as the item count of tab k and sizes that tab's
                         // paging.
                         int n = Integer.parseInt(contents[k]);
                         PagedResultPage countTab = this.tabs[k];
                         // 每页10条，页数向上取整
                         int i3 = n % 10 != 0 ? n / 10 + 1: n/10;
                         // For example, 23 items give 3 pages, 20 give 2 and 0 give 0.
                         countTab.pageCount = i3;
                         if (this.containsChild(this.loadingLabel)) {
                             this.removeChild(this.loadingLabel);
                         }
                         this.addChild(this.tabBar);
                         StringBuffer sb = new StringBuffer();
                         sb.append(Integer.toString(this.pageIndex + 1));   // 页码从1开始显示
                         sb.append(" ");
                         sb.append("/");
                         sb.append(" ");
                         sb.append(this.tabs[this.tabIndex].pageCount);
                         PagedResultPage labelTab=this.tabs[this.tabIndex];
                         // The label reads like "1 / 3" and becomes the title when this tab is
                         // shown.
                         labelTab.pageLabel = sb.toString();
                         this.tabs[k].buildPage(records, n, j);
                     }
                     PagedResultPage firstpage=this.tabs[this.tabIndex];
                     // The paging flags come from the requested page: with pageCount 3, page 0 is
                     // first and page 2 is last.
                     boolean isFirst = j == 0;
                     firstpage.firstPage = isFirst;
                     PagedResultPage lastpage= this.tabs[this.tabIndex];
                     boolean isLast = j + 1 == this.tabs[this.tabIndex].pageCount;
                     lastpage.lastPage = isLast;
                     if (this.tabIndex == 0)
                     {
                         setLeftText("选项");
                     }
                     // The title is set only while loading is still true, so a reply arriving
                     // after onRightKey leaves it alone.
                     if ((this.tabIndex == 0) && (this.loading))
                     {
                         this.tag = this.tabs[this.tabIndex].pageLabel;
                         Prinofen.s_pageContainer.setTitle(this.tag);
                     }
                 }else
                 {
                     // A reply without titles or contents counts as a failure. Enabling the left
                     // key makes the retry item reachable.
                     this.loadingLabel.setText("加载失败");
                     setLeftText("选项");
                 }
                 return;
             }
             // Any response code other than 200 is shown as the same failure.
             this.loadingLabel.setText("加载失败");
             setLeftText("选项");
             repaint();
         }

  /**
   * Returns event flags; bit 2 marks that the key was used.
   */
  public final int handleKey(int key)
   {
            int i = 0;
            switch (key)
           {
             // Key 18 pages forward. The usage report is sent even when no page turns.
             case 18:
             ActionCodes.reportEntry(112);
             if ((this.tabs != null) && (this.tabs[this.tabIndex] != null) && (this.tabs[this.tabIndex].getChildCount() > 0) && (!this.tabs[this.tabIndex].isLoading()))
                 if (!this.tabs[this.tabIndex].loading) {
                     (this.tabs[this.tabIndex]).firstPage = false;
                     // Bit 2 is set only when turnPage runs, which needs the tab not to be on its
                     // last page.
                     if (!(this.tabs[this.tabIndex]).lastPage)
                     {
                         turnPage(true);
                         i |= 2;
                     }
                 }
             break;
           // Key 10 mirrors key 18 backward, guarded by firstPage instead of lastPage.
           case 10:
           ActionCodes.reportEntry(111);
           if ((this.tabs != null) && (this.tabs[this.tabIndex] != null) && (this.tabs[this.tabIndex].getChildCount() > 0) && (!this.tabs[this.tabIndex].isLoading()))
               if (!this.tabs[this.tabIndex].loading) {
                   (this.tabs[this.tabIndex]).lastPage = false;
                   if (!(this.tabs[this.tabIndex]).firstPage)
                   {
                       turnPage(false);
                       i |= 2;
                   }
               }
           break;
             // Key 11 captures the focused item and opens its full text, without setting any flag
             // bit.
             case 11:
           if ((this.tabs != null) && (this.tabs[this.tabIndex] != null) && (this.tabs[this.tabIndex].getChildCount() > 0) && (!this.tabs[this.tabIndex].isLoading()))
               if (!this.tabs[this.tabIndex].loading) {
                   captureSelection();
                   openDetail();
               }
                        break;
                default:
                      i |= super.handleKey(key);
            }
           return i;
     }



  /**
   * The focused item is recorded before the pointer event, so handlePointerRelease can tell a second tap
   * on the same item.
   */
  public final int handlePointerPress(int offset, int row)
    {
          // The tab's current item is taken when no drag has recorded one and the tab has items;
          // otherwise focusedItem, possibly null, is kept.
          if ((this.focusedItem == null) && (this.tabs != null) && (this.tabs[this.tabIndex] != null) && (this.tabs[this.tabIndex].getChildCount() > 0) && (!this.tabs[this.tabIndex].isLoading()))
              this.lastFocus = this.tabs[this.tabIndex].getCurrentItem();
          else {
              this.lastFocus = this.focusedItem;
          }
          int i = 0;
          i |= super.handlePointerPress(offset, row);
          return i;
      }

  public final int handlePointerDrag(int offset, int row)
    {
        if ((this.tabs != null) && (this.tabs[this.tabIndex] != null) && (this.tabs[this.tabIndex].getChildCount() > 0) && (!this.tabs[this.tabIndex].isLoading())) {
          this.focusedItem = this.tabs[this.tabIndex].getCurrentItem();
        }
        return super.handlePointerDrag(offset, row);
      }

  public final int handlePointerRelease(int offset, int row)
   {
            int i = 0;
            i |= super.handlePointerRelease(offset, row);
            // A release that super did not consume forgets the focused item; a consumed one
            // records the tab's current item.
            if (i == 0) {
            this.focusedItem = null;
            }
            else if ((this.tabs != null) && (this.tabs[this.tabIndex] != null) && (this.tabs[this.tabIndex].getChildCount() > 0) && (!this.tabs[this.tabIndex].isLoading())) {
           this.focusedItem = this.tabs[this.tabIndex].getCurrentItem();
        }
            // 在列表区内点中同一项时打开全文
            if ((this.lastFocus == this.focusedItem) && (this.tabBar != null) && (row > this.tabBar.getHeight() + this.fontHeight + 4) && (row < getHeight() - getRowHeight()))
          {
              // The tap counts only between the tab bar (plus fontHeight and 4) and the bottom
              // soft-key row. handleKey(11) checks again that the tab has items, and its flags are
              // merged with 3.
              int p1 = handleKey(11);
              i |= 3 | p1;
         }
         return i;
    }

  private void loadTab(String tabNo, String pageNo)
   {

    // The page and the current tab are marked as loading. Callers set tabIndex to the tab being
    // loaded before the call.
    this.loading = true;
            if (this.tabs != null)
          {
              PagedResultPage tab=this.tabs[this.tabIndex];
              tab.loading = true;
           }

         ChatPanel target;
         if (tabNo == null)
          {
              target = this;
          }
          else {
              target = this.tabs[this.tabIndex];
         }
         Request request = new Request(237, target);
         request.setParam("client_type", "J2ME");
         request.setParam("client_version", Prinofen.CONFIG_CLIENT_VERSION);
         request.setParam("platform", "JE2.0-GENERIC-COMMON");
         request.setParam("page_size", Integer.toString(10));
         // Indexes are sent one-based: tab "0" and page "2" become tab_id "1" and page_index "3".
         // The initial load sends both as null.
         request.setParam("tab_id", tabNo != null ? Integer.toString(Integer.parseInt(tabNo) + 1) : tabNo);
         request.setParam("page_index", pageNo != null ? Integer.toString(Integer.parseInt(pageNo) + 1) : pageNo);
         // The stored indexes stay zero-based, and an initial load resets both to 0.
         this.tabIndex = (tabNo == null ? 0 : Integer.parseInt(tabNo));
         this.pageIndex = (pageNo == null ? 0 : Integer.parseInt(pageNo));
           this.tag = "";
           Prinofen.s_pageContainer.setTitle(this.tag);

          // The selected tab is emptied, so its old entries are gone while the new page loads.
          if (this.tabs != null)
             ((PagedResultPage) this.tabBar.getSelectedTarget()).removeAllChildren();
          if (tabNo == null)
            {
             if (!this.containsChild(this.loadingLabel)) {
                 this.addChild(this.loadingLabel);
             } else {
                 this.loadingLabel.setText("正在加载，请稍候...");
             }
            } else {
            PagedResultPage tab=this.tabs[this.tabIndex];
            // Only when the status text is absent is it added back. If it still holds the failure
            // text, it is reset to the loading text.
            if (!tab.containsChild(tab.statusText))
            {
               tab.addChild(tab.statusText);

               if (tab.statusText.getText().equals("加载失败"))
               {
                   tab.statusText.setText("正在加载，请稍候...");
              }
              }
            }
         // An empty left label keeps onLeftKey from opening the menu while this request is
         // pending.
         setLeftText("");
         PrinofenContext.getPrinofenAgent().enqueue(request);
  }

  private void turnPage(boolean paramBoolean)
  {
          TabBar bar = this.tabBar;
          // The tab bar's selection decides the tab, and that tab's own pageIndex gives the
          // current page.
          this.tabIndex = bar.selected;
          PagedResultPage firstpage = this.tabs[this.tabIndex];
          int i = firstpage.pageIndex;
          if (paramBoolean) {
              // Moves out of range do nothing: with pageCount 3, forward from page 2 and backward
              // from page 0 load nothing.
              if (i < this.tabs[this.tabIndex].pageCount - 1) {
                  loadTab(Integer.toString(this.tabIndex), Integer.toString(i + 1));
              }
          }
          else if (i > 0)
              loadTab(Integer.toString(this.tabIndex), Integer.toString(i - 1));
      }

  private void captureSelection()
    {
            // The current item must be a WrappedTextItem. Its text and child index become the
            // selection.
            WrappedTextItem item = (WrappedTextItem)this.tabs[this.tabIndex].getCurrentItem();
            this.selectedText = item.getText();
             int i = this.tabs[this.tabIndex].getChildCount();
             this.selectedIndex = Integer.toString(this.tabs[this.tabIndex].indexOfChild(item));
             // Both arrays are rebuilt on each call, and items must have at least as many entries
             // as the tab has children.
             this.itemTexts = new String[i];
             this.itemValues = new String[i];
             String[] values = (this.tabs[this.tabIndex]).items;
             for (int j = 0; j < i; j++)
           {
               this.itemTexts[j] = ((WrappedTextItem)this.tabs[this.tabIndex].getChild(j)).getText();
               this.itemValues[j] = values[j];
           }

          }

  private void openDetail()
     {
            // Uses the fields that captureSelection last filled. The title joins the fixed prefix
            // with the tab's name.
            this.title2 = new StringBuffer().append("短信宝典-").append(this.tabNames[this.tabIndex]).toString();
            // For a BuddyListPage source, the fourth element is null instead of the source page;
            // the other seven elements are the same.
            if ((this.sourcePage instanceof BuddyListPage))
                getOwner().dispatchEvent(createTargetEvent(109, new Object[] { this.title2, this, this.selectedText, null, this.itemTexts, this.itemValues, this.selectedIndex, this.launchParams }));
           else
                getOwner().dispatchEvent(createTargetEvent(109, new Object[] { this.title2, this, this.selectedText, this.sourcePage, this.itemTexts, this.itemValues, this.selectedIndex, this.launchParams }));
      }

}
