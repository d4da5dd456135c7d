/*
 * Shows a contact's chat history in two tabs: local records from the stored conversation and
 * roaming records fetched page by page from the server through the agent. Local bubbles are built
 * once by loadLocalRecords, and local deletes go out as type 239 requests whose replies remove the
 * bubble. Roaming records flow from requestRecords (type 241) into handleServerResponse, which
 * fills cachedRecords (at most 40 rows after trimming), and showRecords turns a slice of that
 * cache into bubbles. A roaming delete (type 242) is followed by a count-only 241 query, then one
 * or two page fetches tagged "删除本条" that rebuild the cache before redisplay. The pagination fields
 * pageCount, pageCursor, lastPageSize and currentPage are shared by all these steps and must be
 * changed together.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.util.Hashtable;
import java.util.Vector;

public final class ChatHistoryPage extends ChatPanel {

	/**
	 * Page that onRightKey returns to; taken from the "page_no" entry of the constructor data and
	 * left null when no data is given.
	 */
	private ChatPanel previousPage;

	private String userId;
	private String uri;
	private Conversation recordStore;

	private TabBar tabBar;
	private ItemList localList;
	private ItemList cartoonList;

	/**
	 * Bubble the user last focused. Event 135 compares it with the current item, so a first tap
	 * only selects a bubble and a second tap on the same bubble opens the copy/delete floater.
	 */
	private UiComponent selectedBubble;
	private UserInfo userSettings;

	/**
	 * Set once the extra page fetch of the initial roaming load has been made, so later "下一页"
	 * replies display at once instead of fetching again.
	 */
	private boolean nextRequested;
	private boolean loadingPrevious;
	/**
	 * Direction of the most recent page move (true for previous). loadPreviousPage and the 242
	 * reply compare it with the move before it (kept in loadingPrevious) to pick how far
	 * pageCursor moves.
	 */
	private boolean wasLoadingPrevious;

	/**
	 * Rows of the roaming list as String arrays: [0] timestamp, [1] content, [2] sender name, [3]
	 * sent-by flag, [4] msg-id, [5] user id, [6] uri. The page handlers trim it to 40 rows, i.e.
	 * two pages of 20.
	 */
	private Vector cachedRecords;
	/**
	 * Maps each roaming bubble to the decimal string of its row index in cachedRecords; rebuilt by
	 * every showRecords call and read by the roaming delete.
	 */
	private Hashtable bubbleIndexMap;
	/**
	 * Maps each local bubble to its Message so a local delete can send the stored message with its
	 * request.
	 */
	private Hashtable recordByBubble;

	/**
	 * Number of 20-record server pages, computed by setTotalCount from the server's total-count.
	 */
	private int pageCount;
	/**
	 * Server page index used in the next page request; it goes below zero when the last, short
	 * page is shown from the cache.
	 */
	private int pageCursor;
	/**
	 * Size of the short page held at the front of the cache; showRecords uses it as the split
	 * point between cached pages.
	 */
	private int lastPageSize;
	/**
	 * One-based number of the roaming page on screen; 0 until the first page is shown. Previous
	 * needs it above 1, next needs it at most pageCount - 1.
	 */
	private int currentPage;
	/**
	 * Cache index of the last deleted roaming row; above 19 means the row lay in the second 20-row
	 * half of the cache.
	 */
	private int lastResultCount;
	/**
	 * Marks that the second fetch of a delete refresh was made while the page count stayed the
	 * same; cleared on each 242 reply.
	 */
	private boolean prevRequested;
	/**
	 * Server page index requested to refresh the cache after a roaming delete.
	 */
	private int refreshIndex;
	private int bubbleWidth;
	private PopupMenu actionMenu;
	/**
	 * While true, setSoftKeyLabel writes to the shared container title; cleared when leaving so
	 * late replies cannot overwrite the previous page's title.
	 */
	private boolean showBackKey = true;
	/**
	 * Set when the count query for the roaming tab has gone out, so switching tabs again does not
	 * repeat the initial load.
	 */
	private boolean recordsRequested;
	private boolean recordsLoaded;
	/**
	 * Roaming-enabled flag read from the hidden flag of the first type-9 account; onResult updates
	 * it when that flag changes.
	 */
	private boolean cartoonEnabled;
	private WrappedTextItem statusLabel;
	/**
	 * Widths in the current font that formatBubbleText reserves for the time stamp and for the
	 * trailing "..." on a cut sender name.
	 */
	private static final int timeStampWidth = currentFont.stringWidth(" [hh:mm:ss]:");
	private static final int ellipsisWidth = currentFont.stringWidth("...");
	/**
	 * Marks that the second fetch of a delete refresh was made after the page count dropped;
	 * cleared on each 242 reply.
	 */
	private boolean deleteRefreshed;
	/**
	 * pageCount taken just before a roaming delete; a smaller pageCount afterwards means the
	 * delete removed a whole page.
	 */
	private int countBeforeDelete;
	/**
	 * Child index to reselect after the roaming list is rebuilt; 0 means select the first bubble
	 * under the top date label.
	 */
	private int pendingSelection;
	/**
	 * True while an activate or close request is pending, so event 151 keeps showing the "in
	 * progress" text instead of the activation prompt.
	 */
	private boolean cartoonSwitching;
	private String callId;

	/**
	 * Reads user_id, uri, callId and object from the data Hashtable, so each of those keys must be
	 * present when data is given. It then builds the status label, the tab bar with local and
	 * roaming lists, loads local records and registers this page as the agent's result handler.
	 */
	public ChatHistoryPage(CompositeComponent canvas, int x, int y, int width, int height, Object data) {
		super(canvas, x, y, width, height, "聊天记录");

		// Bubble text width is the page width minus 14; formatBubbleText measures sender names
		// against it.
		this.bubbleWidth = width - 14;
		if (data != null) {
			Hashtable map = (Hashtable) data;
			this.previousPage = (ChatPanel) map.get("page_no");

			this.userId = map.get("user_id").toString();
			this.uri = map.get("uri").toString();
			this.callId = map.get("callId").toString();

			String kv = map.get("object").toString();
			setInputText(kv);
			setIconIndexes(10, -1);
		}

		this.cachedRecords = new Vector(40);

		// Roaming state from the user settings
		Object[] userInfoArr = PrinofenContext.getPrinofenAgent().getAccounts(9);
		// Only the first element of the type-9 account array is used; its hidden flag decides
		// whether the roaming tab loads records or shows the activation prompt.
		this.userSettings = (UserInfo) userInfoArr[0];
		this.cartoonEnabled = userSettings.getHidden();

		this.actionMenu = new PopupMenu(this, 0, 500, 0, PopupMenu.calcItemHeight(3));

		this.statusLabel = new WrappedTextItem(this, this.x, this.y + 4, this.width, this.height, "聊天记录漫游开通中，请稍候...", 0);

		// Create tab bar and lists
		this.tabBar = new TabBar(this, this.x, this.y, this.width, 0);
		// The list height is derived from getContentHeight() minus the tab bar height.
		int listHeight = getContentHeight() - this.tabBar.getHeight();
		this.localList = new ItemList(this, x, y, width, listHeight);
		this.cartoonList = new ItemList(this, x, y, width, listHeight);
		this.tabBar.addItem(this.localList, "本地记录", null, -1, 0, 0);
		this.tabBar.addItem(this.cartoonList, "漫游记录", null, -1, 0, 0);
		moveToItem(this.tabBar);

		// Local records load at once; roaming records wait until the roaming tab is chosen (event
		// 151) or roaming is switched on (onResult).
		loadLocalRecords();
		PrinofenContext.getPrinofenAgent().setResultHandler(this);

		setRightText("返回");
	}

	/**
	 * Stores the focused item of the visible list before the superclass handles the drag, so the
	 * following tap event sees the bubble it is on.
	 */
	public final int handlePointerDrag(int width, int pred) {
		// Track the focused item of the shown tab
		ItemList list = (ItemList) this.tabBar.getSelectedTarget();
		UiComponent current = list.current;
		this.selectedBubble = current;
		return super.handlePointerDrag(width, pred);
	}

	/**
	 * Keys 10 and 18 page the roaming list using the same bounds as the menu entries; any other
	 * key goes to the superclass. The bubble is refreshed afterwards so a later select event opens
	 * the menu on it.
	 */
	public final int handleKey(int keyCode) {
		int result = 3;
		if (keyCode == 10) {
			// Previous page key
			if (this.currentPage > 1 && this.currentPage <= this.pageCount) {
				loadPreviousPage();
			}
		} else if (keyCode == 18) {
			// Next page key
			if (this.currentPage >= 0 && this.currentPage <= this.pageCount - 1) {
				loadNextPage();
			}
		} else {
			result = super.handleKey(keyCode);
		}

		// Update selected bubble tracking
		this.selectedBubble = null;
		ItemList currentList = (ItemList) this.tabBar.getSelectedTarget();
		UiComponent currentItem = currentList.current;
		if (currentItem != null && currentItem instanceof ImageMessageItem) {
			this.selectedBubble = (ImageMessageItem) currentItem;
		}

		return result;
	}

	/**
	 * The left soft key label decides the action: an empty label does nothing, "免费开通" sends the
	 * activation request (type 343), and any other label opens the options menu for the visible
	 * tab.
	 */
	protected final void onLeftKey() {
		String label = getLeftText();
		if ("".equals(label)) {
			return;
		}

		if ("免费开通".equals(label)) {
			// Request activation of roaming records
			ActionCodes.reportEntry(119);

			// The roaming list is replaced by the status label and both soft keys are blanked
			// until onResult reports the new roaming state.
			this.cartoonList.removeAllChildren();
			this.statusLabel.setText("聊天记录漫游开通中，请稍候...");
			this.cartoonList.addChild(this.statusLabel);
			setLeftText("");
			setSoftKeyLabel("");

			Request request = new Request(343, this);
			request.setParam("attributes", "12");
			PrinofenContext.getPrinofenAgent().enqueue(request);
			this.cartoonSwitching = true;
			return;
		}

		this.actionMenu.clearItems();
		// Build menu based on selected view (local/roaming)
		if (this.tabBar.selected == 0) {
			this.actionMenu.addItem("复制", false);
			this.actionMenu.addItem("删除本条", false);
			this.actionMenu.addItem("删除所有", false);
		} else {
			// Roaming view - show pagination options
			if (this.pageCount > 1) {
				if (this.currentPage > 1 && this.currentPage <= this.pageCount) {
					this.actionMenu.addItem("上一页", false);
				}
				if (this.currentPage >= 0 && this.currentPage <= this.pageCount - 1) {
					this.actionMenu.addItem("下一页", false);
				}
			}
			this.actionMenu.addItem("关闭漫游", false);
		}

		// Position and show menu
		this.actionMenu.setMaxHeight(PopupMenu.calcItemHeight(3));
		// Places the menu bottom one row above the screen bottom, leaving the soft key row
		// visible.
		int screenHeight = Prinofen.getScreenHeight();
		int rowHeight = ChatPanel.getRowHeight();
		this.actionMenu.setY(screenHeight - rowHeight - this.actionMenu.getHeight());
		getOwner().dispatchEvent(createFloaterEvent(this.actionMenu));
	}

	/**
	 * Clears showBackKey before restoring the previous page's title, so later setSoftKeyLabel
	 * calls from pending replies cannot replace it.
	 */
	protected final void onRightKey() {
		if (this.previousPage != null) {
			this.showBackKey = false;
			Prinofen.s_pageContainer.setTitle(this.previousPage.getTag());
			Prinofen.switchPage(this.previousPage);
		}
	}

	/**
	 * Handles menu choices (102), confirm results (147 delete all, 148 delete one, 152 close
	 * roaming), taps (135) and tab changes (151); other events go to the superclass, including the
	 * type 13 floater event from showConfirm.
	 */
	public final void dispatchEvent(Message2 event) {
		Request request;
		switch (event.type) {
			case 102: // Menu item selected
				PopupMenu menu = (PopupMenu) event.getParam("object");
				String selectedItem = menu.getSelectedText();

				// Copy works on the current item of the visible list, so it is used for both tabs.
				if ("复制".equals(selectedItem)) {
					ActionCodes.reportEntry(116);
					// Get selected bubble from current list
					ItemList list = (ItemList) this.tabBar.getSelectedTarget();
					ImageMessageItem bubble = (ImageMessageItem) list.current;
					if (bubble != null) {
						ChatPage.clipboard = bubble.getText();
						ChatPage.clipboardCopied = true;
					}
					return;
				}

				if ("删除本条".equals(selectedItem)) {
					// Delete actions first ask for confirmation; "确定" posts 148, 147 or 152 back
					// to this page and "取消" posts 11.
					showConfirm("您确定要删除此条聊天记录吗？", "确定", new Message2(148), "取消", new Message2(11));
					return;
				}

				if ("删除所有".equals(selectedItem)) {
					showConfirm("您确定要删除和该好友的所有聊天记录吗？", "确定", new Message2(147), "取消", new Message2(11));
					return;
				}

				if ("关闭漫游".equals(selectedItem)) {
					showConfirm("关闭后将删除所有漫游的聊天记录，是否继续？", "确定", new Message2(152), "取消", new Message2(11));
					return;
				}

				if ("下一页".equals(selectedItem)) {
					loadNextPage();
					return;
				}

				if ("上一页".equals(selectedItem)) {
					loadPreviousPage();
					return;
				}
				break;

			case 147: // Delete all records for this contact
				ActionCodes.reportEntry(118);

				request = new Request(238, this);
				request.setParam("user id", this.userId);
				PrinofenContext.getPrinofenAgent().enqueue(request);

				// The local list is cleared right away without waiting for the type 238 reply.
				this.localList.removeAllChildren();
				setLeftText("");
				setSoftKeyLabel("");
				return;

			case 148: // Delete single record
				// Get selected bubble and its message data
				if (this.tabBar.selected == 0) {
					// Local view - request local deletion
					ActionCodes.reportEntry(117);

					ItemList localListRef = this.localList;
					ImageMessageItem bubble = (ImageMessageItem) localListRef.current;
					if (bubble == null) {
						break;
					}

					Message msg = (Message) this.recordByBubble.get(bubble);
					request = new Request(239, this);
					request.setParam("user id", this.userId);
					request.setParam("object", msg);
					request.setParam("Pragma", bubble);
					PrinofenContext.getPrinofenAgent().enqueue(request);
				} else {
					// Roaming view - delete from server
					ActionCodes.reportEntry(122);

					ItemList cartoonListRef = this.cartoonList;
					ImageMessageItem bubble = (ImageMessageItem) cartoonListRef.current;
					if (bubble == null) {
						break;
					}

					String currentRecord;
					String month;
					StringBuffer sb;
					String recordUserId;
					// Page count before the delete
					this.countBeforeDelete = this.pageCount;
					// Get current record index
					int index = Integer.parseInt((String) this.bubbleIndexMap.get(bubble));
					currentRecord = ((String[]) this.cachedRecords.elementAt(index))[0];
					recordUserId = ((String[]) this.cachedRecords.elementAt(index))[5];
					String recordId = ((String[]) this.cachedRecords.elementAt(index))[4];
					String recordUri = ((String[]) this.cachedRecords.elementAt(index))[6];

					// Rebuilds the timestamp as year-month-day time from the split fields:
					// parts[3] year, parts[2] month name turned into a number, parts[1] day,
					// parts[4] time.
					String[] parts = CommonUtils.splitString(" ", currentRecord);
					int monthNumber = CommonUtils.indexOfPrefix(parts[2]);
					month = String.valueOf(monthNumber);
					// Only the month is zero-padded; month 3 becomes "03" while the day is copied
					// as sent.
					if (month.length() == 1) {
						month = "0" + month;
					}

					sb = new StringBuffer();
					sb.append(parts[3]);
					sb.append("-");
					sb.append(month);
					sb.append("-");
					sb.append(parts[1]);
					sb.append(" ");
					sb.append(parts[4]);

					String dateText = sb.toString();

					// Taken before the list is cleared so showRecords can reselect the same
					// position after the refresh.
					this.pendingSelection = this.cartoonList.indexOfChild(bubble);

					// Stores the deleted bubble's scroll position so the rebuilt list opens near
					// where it was.
					this.cartoonList.scrollTop = this.cartoonList.current.getY() + this.cartoonList.scrollOffset;

					this.cartoonList.removeAllChildren();
					this.statusLabel.setText("聊天记录删除中，请稍候...");
					this.cartoonList.addChild(this.statusLabel);
					setLeftText("");
					setSoftKeyLabel("");

					// Start and end time are both the record's own time, so the msg-id and that
					// instant identify one record.
					request = new Request(242, this);
					request.setParam("user id", recordUserId);
					request.setParam("uri", recordUri);
					request.setParam("start-time", dateText);
					request.setParam("end-time", dateText);
					request.setParam("msg-id", recordId);
					request.setParam("Pragma", bubble);
					request.setParam("object", String.valueOf(index));
					PrinofenContext.getPrinofenAgent().enqueue(request);
				}
				return;

			case 152: // Close roaming
				ActionCodes.reportEntry(120);

				// Clear roaming list and show closing message
				this.cartoonList.removeAllChildren();
				this.statusLabel.setText("聊天记录漫游关闭中，请稍候...");
				this.cartoonList.addChild(this.statusLabel);
				setLeftText("");
				setSoftKeyLabel("");
				// Blocks the activation prompt on later tab changes until onResult clears the
				// flag.
				this.cartoonSwitching = true;

				// Send close roaming request
				request = new Request(344, this);
				request.setParam("attributes", "12");
				PrinofenContext.getPrinofenAgent().enqueue(request);
				return;

			case 135: // Item selected

				ItemList currentList = (ItemList) this.tabBar.getSelectedTarget();
				ImageMessageItem bubble = (ImageMessageItem) currentList.current;
				// A second select on the bubble already tracked opens the floater; a first select
				// only records it.
				if (this.selectedBubble == bubble) {
					if (bubble != null) {
						// Show context menu for selected bubble
						PopupMenu floater = new PopupMenu(this, this.x, this.y, 0, PopupMenu.calcItemHeight(2));
						floater.addItem("复制", false);
						floater.addItem("删除本条", false);

						// Center horizontally and vertically
						floater.setY(this.y + ((this.height - floater.getHeight()) >> 1) - 10);
						floater.setX(this.x + ((this.width - floater.getWidth()) >> 1));

						// Show floater
						Message2 floaterEvent = this.createFloaterEvent(floater);
						this.getOwner().dispatchEvent(floaterEvent);
						return;
					}
					break;
				}

				// Update selection
				this.selectedBubble = bubble;
				return;

			case 151: // Tab selection changed
				// Update soft keys for the shown tab
				if (this.tabBar != null) {
					this.selectedBubble = null;
					ItemList itemList = (ItemList) this.tabBar.getSelectedTarget();
					UiComponent currentItem = itemList.current;
					if (currentItem != null && currentItem instanceof ImageMessageItem) {
						this.selectedBubble = (ImageMessageItem) currentItem;
					}

					// On the local tab "选项" is offered only with more than one child, i.e. at
					// least a date label and one bubble.
					if (this.tabBar.selected == 0) {
						if (this.localList.getChildCount() > 1) {
							setLeftText("选项");
						} else {
							setLeftText("");
						}
						setSoftKeyLabel("");
						break;
					}

					// With roaming enabled the tab goes through three states: not requested (reset
					// and send the count query), requested but not loaded (show the loading
					// label), or loaded (set the soft key from what the list shows).
					if (this.cartoonEnabled) {
						if (!this.recordsRequested) {
							reset();
							this.cartoonList.removeAllChildren();
							this.statusLabel.setText("聊天记录加载中，请稍候...");
							this.cartoonList.addChild(this.statusLabel);
							if (this.tabBar.selected == 1) {
								setLeftText("");
								setSoftKeyLabel("");
							}
							requestRecords("0", "0", "true");
							this.recordsRequested = true;
						} else if (!this.recordsLoaded) {
							this.cartoonList.removeAllChildren();
							this.statusLabel.setText("聊天记录加载中，请稍候...");
							this.cartoonList.addChild(this.statusLabel);
							if (this.tabBar.selected == 1) {
								setLeftText("");
								setSoftKeyLabel("");
							}
						} else if (this.tabBar.selected == 1) {
							// The label text tells apart the activation prompt, which offers
							// "免费开通", from a status message, which offers no left key.
							if (this.cartoonList.containsChild(this.statusLabel)) {
								String promptText = statusLabel.getText();
								if ("\n开通漫游记录后，您在任何地方登录飞信都可以查看与好友最近三个月的全部聊天记录。".equals(promptText)) {
									setLeftText("免费开通");
								} else {
									if (this.cartoonList.containsChild(this.statusLabel)) {
										setLeftText("");
									} else {
										setLeftText("选项");
									}
								}
							} else {
								setLeftText("选项");
							}
							setSoftKeyLabel("");
						}
						return;
					}
					// Roaming disabled: the label shows "in progress" during a pending switch,
					// otherwise the activation prompt.
					if (this.cartoonSwitching) {
						this.statusLabel.setText("聊天记录漫游开通中，请稍候...");
					} else {
						this.statusLabel.setText("\n开通漫游记录后，您在任何地方登录飞信都可以查看与好友最近三个月的全部聊天记录。");
					}
					if (!this.cartoonList.containsChild(this.statusLabel)) {
						this.cartoonList.addChild(this.statusLabel);
					}
					if (this.tabBar.selected == 1
							&& "\n开通漫游记录后，您在任何地方登录飞信都可以查看与好友最近三个月的全部聊天记录。".equals(this.statusLabel.getText())) {
						setLeftText("免费开通");
						setSoftKeyLabel("");
					}

					return;
				}
				break;

			default:
				super.dispatchEvent(event);
				break;
		}
	}

	/**
	 * Moves one page forward. Once pageCursor drops below zero there is no server page left, so
	 * the short last page is shown from the front of the cache without a request.
	 */
	private void loadNextPage() {
		this.loadingPrevious = this.wasLoadingPrevious;
		this.wasLoadingPrevious = false;

		this.pendingSelection = 0;

		// A cursor on the newest index is stepped down twice. Example: pageCount 3, cursor 2 gives
		// cursor 0, which is then requested.
		if (this.pageCursor == this.pageCount - 1) {
			this.pageCursor--;
		}

		this.pageCursor--;

		this.cartoonList.removeAllChildren();
		this.statusLabel.setText("聊天记录加载中，请稍候...");
		this.cartoonList.addChild(this.statusLabel);
		setLeftText("");
		setSoftKeyLabel("");

		// If next page is on server, request it
		if (this.pageCursor >= 0) {
			// Request next page from server
			requestRecords(String.valueOf(this.pageCursor), String.valueOf(20), "下一页");
		} else {
			// Last page - just show remaining records
			int endIndex = this.lastPageSize;
			int startIndex = 0;
			showRecords(startIndex, endIndex);
			this.currentPage++;
		}
	}

	/**
	 * Moves one page back. From a negative cursor it only shows the rows after the short page
	 * already cached; otherwise it requests a server page tagged "上一页".
	 */
	private void loadPreviousPage() {
		this.loadingPrevious = this.wasLoadingPrevious;

		this.wasLoadingPrevious = true;

		this.pendingSelection = 0;

		this.cartoonList.removeAllChildren();
		this.statusLabel.setText("聊天记录加载中，请稍候...");
		this.cartoonList.addChild(this.statusLabel);
		setLeftText("");
		setSoftKeyLabel("");

		// If last page boundary, go back to previous batch
		if (this.pageCursor < 0) {
			this.pageCursor++;
			int startIndex = this.lastPageSize;
			int endIndex = startIndex + 20;
			showRecords(startIndex, endIndex);
			this.currentPage--;
		} else if (this.pageCursor >= 0 && this.pageCursor < this.pageCount - 1) {
			// Request previous page from server
			if (this.loadingPrevious ^ this.wasLoadingPrevious) {
				this.pageCursor += 2;
			} else if (this.pageCursor == 0) {
				this.pageCursor += 2;
			} else {
				this.pageCursor++;
			}
			requestRecords(String.valueOf(this.pageCursor), String.valueOf(20), "上一页");
		}
	}

	/**
	 * Dispatches server replies by request type. 239 and 241 update the lists; 242 starts the
	 * refresh after a roaming delete; 343 and 344 only show errors, because their success reaches
	 * this page through onResult. Every reply ends with a repaint.
	 */
	public final void handleServerResponse(Request request) {
		int statusCode = request.getResponseCode();

		switch (request.getType()) {
			case 239:
				ImageMessageItem removedBubble;
				if (200 == statusCode && (removedBubble = (ImageMessageItem) request.getParam("Pragma")) != null) {
					// A date label left with no bubble under it is removed together with the
					// bubble. Example: children [label, bubble] and removing index 1 finds the
					// label before and the list end after, so the label at 0 goes first and then
					// the bubble.
					int index = this.localList.indexOfChild(removedBubble);

					UiComponent prevItem = this.localList.getChild(index - 1);
					if (prevItem instanceof WrappedTextItem) {
						// Check if next item exists and is a date label
						UiComponent nextItem = null;
						if (index + 1 != this.localList.getChildCount()) {
							nextItem = this.localList.getChild(index + 1);
						}
						if (index + 1 == this.localList.getChildCount() || (nextItem instanceof WrappedTextItem)) {
							// Remove previous date label if no record remains under it
							this.localList.removeChildAt(index - 1);
							index--;
						}
					}

					this.localList.removeChildAt(index);

					UiComponent currentItem = ((ItemList) this.tabBar.getSelectedTarget()).getCurrentItem();
					if (currentItem != null && currentItem instanceof ImageMessageItem) {
						this.selectedBubble = (ImageMessageItem) currentItem;
					}

					if (this.tabBar.getSelectedIndex() == 0 && this.localList.getChildCount() == 0) {
						setLeftText("");
						setSoftKeyLabel("");
					}
				}
				break;

			// The reply branch is chosen by the operation tag requestRecords put in "object":
			// "true" for the count query, "上一页", "下一页", "删除本条", or null for the count after a
			// delete.
			case 241:
				switch (statusCode) {
					case 404:
						showConfirm("用户未开通漫游", "确定", new Message2(11), null, null);
						break;

					case 400:
						showConfirm("请求格式错误", "确定", new Message2(11), null, null);
						break;

					case 421:
						showConfirm("请求中需要提交短信验证码", "确定", new Message2(11), null, null);
						break;

					case 500:
						showConfirm("服务器内部错误", "确定", new Message2(11), null, null);
						break;

					case 200:
						Hashtable response = (Hashtable) request.getResult();
						String totalCount = response.get("total-count").toString();

						if ("true".equals(request.getParam("object"))) {
							if (!"0".equals(totalCount)) {
								// Parse total count and download first page
								int total = Integer.parseInt(totalCount);
								setTotalCount(total);
								// Initialize cursor based on page count
								this.pageCursor = this.pageCount - 1;
								requestRecords(String.valueOf(this.pageCursor), String.valueOf(20), "下一页");
							} else {
								// No records on server
								this.cartoonList.removeAllChildren();
								this.recordsLoaded = true;
								if (this.tabBar.getSelectedIndex() == 1) {
									setLeftText("选项");
									setSoftKeyLabel("");
								}
							}
						} else {
							int firstIndex;
							int endIndex;
							if ("上一页".equals(request.getParam("object"))) {
								int total = Integer.parseInt(totalCount);
								setTotalCount(total);

								// Calculate insertion point
								firstIndex = this.cachedRecords.size();

								String[][] records = (String[][]) response.get("object");
								if (records != null && records.length != 0) {
									int count = records.length;

									// Insert in reverse order
									for (int i = count - 1; i >= 0; i--) {
										this.cachedRecords.insertElementAt(records[i], firstIndex);
									}
								}

								int cacheSize = this.cachedRecords.size();
								// Past 40 rows the oldest 20 at the front are dropped, keeping a
								// two-page window.
								if (cacheSize > 40) {
									// Drop the first 20 records
									for (int i = 0; i < 20; i++) {
										this.cachedRecords.removeElementAt(0);
									}
								}

								int startIndex = this.lastPageSize;
								endIndex = startIndex + 20;
								showRecords(startIndex, endIndex);
								this.currentPage--;
							} else {
								if ("下一页".equals(request.getParam("object"))) {
									// Load next page
									int total = Integer.parseInt(totalCount);
									setTotalCount(total);

									String[][] records = (String[][]) response.get("object");
									if (records != null && records.length != 0) {
										int count = records.length;
										for (int i = count - 1; i >= 0; i--) {
											this.cachedRecords.insertElementAt(records[i], 0);
										}
									}

									int cacheSize = this.cachedRecords.size();
									// On the first load with more than one page, the cursor drops
									// and the next page is requested at once, so the cache holds
									// two pages before the first display.
									if (!this.nextRequested && this.pageCount != 1) {
										// Fetch one more page
										this.nextRequested = true;
										this.pageCursor--;
										requestRecords(String.valueOf(this.pageCursor), String.valueOf(20), "下一页");
										return;
									} else {
										// Forward moves add rows at the front, so trimming removes
										// rows past index 39 from the end.
										if (cacheSize > 40) {
											// Trim cache to 40 records
											for (int i = cacheSize - 1; i >= 40; i--) {
												this.cachedRecords.removeElementAt(i);
											}
										}
										// A single page shows the whole cache; otherwise the 20
										// rows after the short page are shown.
										if (this.pageCount == 1) {
											showRecords(0, this.cachedRecords.size());
										} else {
											showRecords(this.lastPageSize, this.lastPageSize + 20);
										}
										this.currentPage++;
									}
								} else if ("删除本条".equals(request.getParam("object"))) {
									// Handle delete then refresh
									int total = Integer.parseInt(totalCount);
									setTotalCount(total);

									String[][] records = (String[][]) response.get("object");
									int cacheSize;
									// Page count dropped: the first reply replaces the cache and
									// requests page refreshIndex + 1; the second reply appends,
									// then the page is redrawn.
									if (this.pageCount < this.countBeforeDelete) {
										// Page count dropped after the delete
										if (this.pageCount > 1) {
											if (!this.deleteRefreshed) {
												if (records != null && records.length != 0) {
													this.cachedRecords.removeAllElements();
													int count = records.length;
													for (int i = 0; i < count; i++) {
														this.cachedRecords.addElement(records[i]);
													}
												}
											} else {
												// Append to cached records
												cacheSize = this.cachedRecords.size();
												if (records != null && records.length != 0) {
													int count = records.length;
													for (int i = count - 1; i >= 0; i--) {
														this.cachedRecords.insertElementAt(records[i], cacheSize);
													}
												}
											}

											// deleteRefreshed makes the second page fetch happen
											// only once per delete; it is cleared on each 242
											// reply, so every delete rebuilds the cache.
											if (!this.deleteRefreshed) {
												// Fetch the following page as well
												this.deleteRefreshed = true;
												requestRecords(String.valueOf(this.refreshIndex + 1), String.valueOf(20), "删除本条");
												return;
											}

											// The display slice is chosen as elsewhere: a single
											// page shows the whole cache, the last page shows the
											// short page at the front, any other page the 20 rows
											// after it.
											if (this.pageCount == 1) {
												showRecords(0, this.cachedRecords.size());
											} else if (this.currentPage == this.pageCount) {
												showRecords(0, this.lastPageSize);
											} else {
												showRecords(this.lastPageSize, this.lastPageSize + 20);
											}
											repaint();
											break;
										}

										// Replace cache with single page
										if (records != null && records.length != 0) {
											this.cachedRecords.removeAllElements();
											int count = records.length;

											for (int i = 0; i < count; i++) {
												this.cachedRecords.addElement(records[i]);
											}
										}

										if (this.pageCount == 1) {
											showRecords(0, this.cachedRecords.size());
										} else if (this.currentPage == this.pageCount) {
											showRecords(0, this.lastPageSize);
										} else {
											showRecords(this.lastPageSize, this.lastPageSize + 20);
										}

										repaint();
										break;
									}

									// Page count unchanged
									if (this.pageCount > 1) {
										// Deleted row was in the second half: rows 20 and up are
										// dropped and the refreshed page is inserted at 20,
										// keeping the first 20 rows.
										if (this.lastResultCount > 19) {
											// Deleted record lay past the first 20 cached records
											for (int i = this.cachedRecords.size() - 1; i != 19; i--) {
												this.cachedRecords.removeElementAt(i);
											}

											if (records != null && records.length != 0) {
												int count = records.length;

												for (int i = count - 1; i >= 0; i--) {
													this.cachedRecords.insertElementAt(records[i], 20);
												}
											}
										} else {
											// Deleted row was in the first half: the cache is
											// rebuilt from two fetches, this reply first and page
											// refreshIndex + 1 appended on the second reply.
											if (!this.prevRequested) {
												this.cachedRecords.removeAllElements();
												if (records != null && records.length != 0) {
													int count = records.length;
													for (int i = 0; i < count; i++) {
														this.cachedRecords.addElement(records[i]);
													}
												}
											} else {
												cacheSize = this.cachedRecords.size();
												if (records != null && records.length != 0) {
													int count = records.length;

													for (int i = count - 1; i >= 0; i--) {
														this.cachedRecords.insertElementAt(records[i], cacheSize);
													}
												}
											}
											if (!this.prevRequested && this.pageCount > 1) {
												this.prevRequested = true;
												requestRecords(String.valueOf(this.refreshIndex + 1), String.valueOf(20), "删除本条");
												return;
											}
										}
									} else {
										// Single page - replace all
										this.cachedRecords.removeAllElements();
										if (records != null && records.length != 0) {
											int count = records.length;

											for (int i = 0; i < count; i++) {
												this.cachedRecords.addElement(records[i]);
											}
										}
									}

									if (pageCount == 1) {
										showRecords(0, this.cachedRecords.size());
									} else if (this.currentPage == this.pageCount) {
										showRecords(0, this.lastPageSize);
									} else {
										showRecords(this.lastPageSize, this.lastPageSize + 20);
									}
									repaint();
								} else {
									// Reload after a deletion
									setTotalCount(Integer.parseInt(totalCount));
									// Calculate page index to reload
									if (this.pageCount < this.countBeforeDelete) {
										if (this.currentPage > this.pageCount) {
											this.currentPage = this.pageCount;
										}
										if (this.pageCount <= 1) {
											this.refreshIndex = 0;
										} else if (!this.wasLoadingPrevious) {
											if (this.currentPage == 1) {
												this.refreshIndex = this.pageCursor - 1;
											} else if (this.pageCursor >= 0) {
												this.refreshIndex = this.pageCursor;
											} else {
												this.refreshIndex = this.pageCursor + 1;
											}
										} else if (this.currentPage == 1) {
											this.refreshIndex = this.pageCursor - 2;
											this.pageCursor--;
										} else {
											this.refreshIndex = this.pageCursor - 1;
										}
									}
									// Request records for refresh
									requestRecords(String.valueOf(this.refreshIndex), String.valueOf(20), "删除本条");
								}
							}
						}
						break;
				}
				break;

			// On success the deleted row's cache index and the last move direction set
			// refreshIndex. A count-only query with a null tag follows for any 242 reply status,
			// and its reply continues in the 241 final branch.
			case 242:
				switch (statusCode) {
					case 404:
						showConfirm("用户未开通漫游", "确定", new Message2(11), null, null);
						break;

					case 400:
						showConfirm("请求格式错误", "确定", new Message2(11), null, null);
						break;

					case 500:
						showConfirm("服务器内部错误", "确定", new Message2(11), null, null);
						break;

					case 200:
						ImageMessageItem deletedBubble = (ImageMessageItem) request.getParam("Pragma");
						if (deletedBubble != null) {
							// Calculate refresh index based on current position
							String deletedIndex = (String) request.getParam("object");
							// Both second-fetch flags are cleared here, so each delete starts a
							// fresh one- or two-step cache rebuild.
							int lastCount = Integer.parseInt(deletedIndex);
							this.prevRequested = false;
							this.deleteRefreshed = false;
							if (this.pageCount > 1) {
								this.lastResultCount = lastCount;
								if (this.lastResultCount > 19) {
									// Deleted record lay past the first 20 cached records
									if (!this.wasLoadingPrevious) {
										// Moving forward - refresh after current
										if (this.pageCursor < this.pageCount - 1) {
											this.refreshIndex = this.pageCursor + 1;
										}
									} else if (this.pageCursor == 0) {
										this.refreshIndex = this.pageCursor + 1;
									} else {
										this.refreshIndex = this.pageCursor;
									}
								} else if (this.wasLoadingPrevious) {
									// Moving backward - refresh before current
									if (this.pageCursor > 0) {
										this.refreshIndex = this.pageCursor - 1;
									} else {
										this.refreshIndex = this.pageCursor;
									}
								} else if (this.pageCursor < 0) {
									this.refreshIndex = this.pageCursor + 1;
								} else {
									this.refreshIndex = this.pageCursor;
								}
							} else {
								// Single page
								this.refreshIndex = 0;
							}
						}

						// Page index "0" with size "0" asks only for the total count.
						requestRecords("0", "0", null);
						break;
				}
				break;

			// Activation errors are shown in a dialog; success is handled in onResult when the
			// account's hidden flag changes.
			case 343:
				switch (statusCode) {
					case 404:
						showConfirm("希望订购的服务不存在", "确定", new Message2(11), null, null);
						break;

					case 400:
						showConfirm("请求格式错误", "确定", new Message2(11), null, null);
						break;

					case 415:
						showConfirm("用户为弱密码用户", "确定", new Message2(11), null, null);
						break;

					case 500:
						showConfirm("服务器内部错误", "确定", new Message2(11), null, null);
						break;

					case 401:
						showConfirm("用户没有足够权限开通服务。如铜牌以上用户才能开通会员", "确定", new Message2(11), null, null);
						break;

					default:
						break;
				}
				break;

			case 344:
				switch (statusCode) {
					case 404:
						showConfirm("用户不存在", "确定", new Message2(11), null, null);
						break;

					case 400:
						showConfirm("请求格式错误", "确定", new Message2(11), null, null);
						break;

					case 500:
						showConfirm("服务器内部错误", "确定", new Message2(11), null, null);
						break;

					default:
						break;
				}
				break;

			default:
				break;
		}

		repaint();
	}

	/**
	 * Wraps the message in a ConfirmDialog and sends it as a type 13 floater event through this
	 * page's own dispatchEvent, which passes it to the superclass.
	 */
	private void showConfirm(String message, String leftButton, Message2 leftAction, String rightButton, Message2 rightAction) {
		ConfirmDialog dialog = new ConfirmDialog(this, 1, leftButton, leftAction, rightButton, rightAction, message);
		Message2 floaterEvent = new Message2(13);
		floaterEvent.setParam("floater", dialog);
		dispatchEvent(floaterEvent);
	}

	/**
	 * Every roaming fetch is a type 241 request for this contact; the operation tag is put in
	 * "object" so the reply handler knows which step sent it.
	 */
	private void requestRecords(String pageIndex, String pageSize, String operation) {
		Request request = new Request(241, this);
		request.setParam("user id", this.userId);
		request.setParam("uri", this.uri);
		request.setParam("type", "0");
		request.setParam("Content-Type", "0");
		request.setParam("search-type", "0");
		request.setParam("page-index", pageIndex);
		request.setParam("page size", pageSize);
		request.setParam("object", operation);
		PrinofenContext.getPrinofenAgent().enqueue(request);
	}

	/**
	 * Rebuilds the roaming list from cache rows startIndex up to endIndex, which must lie within
	 * the cache. Each new date puts a label at the top with its bubbles after it, so later date
	 * groups appear above earlier ones while rows within a group keep cache order.
	 */
	private void showRecords(int startIndex, int endIndex) {
		this.cartoonList.removeAllChildren();

		// Validate cached records available
		int cacheSize = this.cachedRecords.size();
		if (this.cachedRecords != null && cacheSize > 0) {
			String currentDate = "";
			int itemIndex = 0;

			// Create bubble index mapping for this view
			this.bubbleIndexMap = new Hashtable();

			for (int i = startIndex; i < endIndex; i++) {
				// Split timestamp for date/time extraction
				String record = ((String[]) this.cachedRecords.elementAt(i))[0];
				String[] split = CommonUtils.splitString(" ", record);
				// Month field as a number
				int month = CommonUtils.indexOfPrefix(split[2]);

				// Split time for conversion
				String[] triStr = CommonUtils.splitString(":", split[4]);

				// Convert date and time fields
				int year = Integer.parseInt(split[3]);
				int day = Integer.parseInt(split[1]);
				int hour = Integer.parseInt(triStr[0]);
				int minute = Integer.parseInt(triStr[1]);
				// Only the returned date fields, hour and minute come from shiftForward8Hours; the
				// seconds are copied unchanged from the record.
				String[] parts = CommonUtils.shiftForward8Hours(year, month, day, hour, minute);

				StringBuffer sb = new StringBuffer();
				sb.append(parts[0]);
				sb.append("-");
				sb.append(parts[1]);
				sb.append("-");
				sb.append(parts[2]);

				String dateStr = sb.toString();

				// Build time string
				StringBuffer bf = new StringBuffer();
				bf.append("[");
				bf.append(parts[3]);
				bf.append(":");
				bf.append(parts[4]);
				bf.append(":");
				bf.append(triStr[2]);
				bf.append("]");

				String timeStr = bf.toString();

				// Check if date changed - add date separator
				if (!dateStr.equals(currentDate)) {
					currentDate = dateStr;

					StringBuffer dateSb = new StringBuffer();
					dateSb.append("日期：");
					dateSb.append(currentDate);

					// Create date separator bubble
					WrappedTextItem dateLabel = new WrappedTextItem(this, this.x + 4, this.y + 4, this.width, this.height,
							dateSb.toString(), 0);
					dateLabel.setThemeColored(false);
					dateLabel.setColor(0x2C6791);
					this.cartoonList.insertChild(dateLabel, 0);
					itemIndex = 1;
				}

				// Determine sender name
				String senderName = "";
				// A sent-by flag of "false", compared in lower case, shows the user's own
				// nickname; otherwise the sender name from the row is used.
				String sentByMe = ((String[]) this.cachedRecords.elementAt(i))[3];
				if ("false".equals(MiscUtil.toLowerAscii(sentByMe))) {
					if (this.userSettings != null) {
						senderName = this.userSettings.getNickname();
					}
				} else {
					senderName = ((String[]) this.cachedRecords.elementAt(i))[2];
				}

				// Create message bubble
				String content = ((String[]) this.cachedRecords.elementAt(i))[1];
				String flag = ((String[]) this.cachedRecords.elementAt(i))[3];
				ImageMessageItem bubble = new ImageMessageItem(this, this.x + 4, this.y + 4, this.width - 8, this.height,
						content, "True".equals(flag), formatBubbleText(senderName, timeStr));
				// Add bubble at correct position
				if (this.cartoonList.getChildCount() > itemIndex) {
					this.cartoonList.insertChild(bubble, itemIndex);
				} else {
					this.cartoonList.addChild(bubble);
				}
				itemIndex++;

				// Track bubble to record mapping
				this.bubbleIndexMap.put(bubble, String.valueOf(i));
			}

			// Set selection to previously selected bubble or first real record
			if (this.pendingSelection != 0) {
				if (this.pendingSelection >= this.cartoonList.getChildCount()) {
					this.pendingSelection = this.cartoonList.getChildCount() - 1;
				}

				UiComponent selectedItem = this.cartoonList.getChild(this.pendingSelection);

				// Skip date labels
				if (selectedItem instanceof WrappedTextItem) {
					selectedItem = this.cartoonList.getChild(this.pendingSelection + 1);
				}

				// Set current selection
				ItemList targetList = this.cartoonList;
				UiComponent targetItem = selectedItem;
				targetList.current = targetItem;

				// Update tracking
				this.selectedBubble = (ImageMessageItem) selectedItem;

				this.cartoonList.refresh();
			} else {
				// No previous selection - select first message bubble
				if (this.cartoonList.getChildCount() > 1) {
					UiComponent firstBubble = this.cartoonList.getChild(1);
					ItemList targetList = this.cartoonList;
					UiComponent targetItem = firstBubble;
					targetList.current = targetItem;
					this.selectedBubble = (ImageMessageItem) this.cartoonList.getChild(1);
				}
			}
		}

		// Update softkey labels
		if (this.tabBar.selected == 1) {
			setSoftKeyLabel("");
			setLeftText("选项");
		}

		this.recordsLoaded = true;
	}

	/**
	 * Called with account updates; it rereads the first type-9 account rather than using the
	 * argument. Only a change of the hidden flag acts: it sends a type 243 request with callId,
	 * then loads roaming records or shows the activation prompt.
	 */
	public final void onResult(UserInfo userInfo) {
		// Check if the roaming setting changed
		Object[] userInfoArr = PrinofenContext.getPrinofenAgent().getAccounts(9);
		UserInfo currentUser = (UserInfo) userInfoArr[0];
		boolean newCartoonState = currentUser.getHidden();
		// The XOR is true only when the stored and the current roaming states differ.
		if (this.cartoonEnabled ^ newCartoonState) {
			Request request = new Request(243, null);
			request.setParam("object", this.callId);
			PrinofenContext.getPrinofenAgent().enqueue(request);
			if (newCartoonState) {
				// Roaming enabled
				this.cartoonEnabled = true;
				this.cartoonList.removeAllChildren();

				// Refresh records for new state
				if (!this.recordsRequested) {
					reset();
					this.cartoonList.removeAllChildren();
					this.statusLabel.setText("聊天记录加载中，请稍候...");
					this.cartoonList.addChild(this.statusLabel);
					if (this.tabBar.selected == 1) {
						setLeftText("");
						setSoftKeyLabel("");
					}
					requestRecords("0", "0", "true");
					this.recordsRequested = true;
				} else if (!this.recordsLoaded) {
					this.cartoonList.removeAllChildren();
					this.statusLabel.setText("聊天记录加载中，请稍候...");
					this.cartoonList.addChild(this.statusLabel);
					if (this.tabBar.selected == 1) {
						setLeftText("");
						setSoftKeyLabel("");
					}
				} else if (this.tabBar.selected == 1) {
					if (this.cartoonList.containsChild(this.statusLabel)) {
						setLeftText("免费开通");
					} else {
						setLeftText("选项");
					}
					setSoftKeyLabel("");
				}
			} else {
				// Disabling clears the paging state and recordsRequested, so enabling again starts
				// with a new count query.
				this.cartoonEnabled = false;
				this.cartoonList.removeAllChildren();
				this.statusLabel.setText("\n开通漫游记录后，您在任何地方登录飞信都可以查看与好友最近三个月的全部聊天记录。");

				this.cartoonList.addChild(this.statusLabel);
				if (this.tabBar.selected == 1) {
					setLeftText("免费开通");
					setSoftKeyLabel("");
				}

				reset();
				this.recordsRequested = false;
			}
		}
		// Cleared even when the state did not change, so a failed switch stops showing "in
		// progress" on the next tab change.
		this.cartoonSwitching = false;
	}

	/**
	 * Splits the total into 20-record pages with the remainder as the short page. Examples: 45
	 * gives 3 pages with lastPageSize 5; 40 gives 2 with lastPageSize 20; 20 gives 1 with 0; 7 or
	 * 0 give 1 page with 0.
	 */
	private void setTotalCount(int totalCount) {
		// Calculate page count
		this.pageCount = totalCount / 20;
		if (this.pageCount > 0) {
			this.lastPageSize = totalCount % 20;
			if (this.lastPageSize != 0) {
				this.pageCount++;
			} else if (this.pageCount == 1) {

				this.lastPageSize = 0;
			} else {

				this.lastPageSize = 20;
			}
		} else {
			// Fewer than one full page
			this.lastPageSize = 0;
			this.pageCount = 1;
		}
	}

	/**
	 * Clears pagination, the second-fetch flags and the cache before a new roaming load; the cache
	 * Vector itself is kept.
	 */
	private void reset() {
		this.pageCursor = 0;
		this.pageCount = 0;
		this.lastPageSize = 0;

		this.bubbleIndexMap = null;
		this.nextRequested = false;
		this.wasLoadingPrevious = false;
		this.lastResultCount = 0;
		this.currentPage = 0;
		this.prevRequested = false;
		this.refreshIndex = 0;
		this.cachedRecords.removeAllElements();
	}

	/**
	 * Builds the local tab from the type-17 conversation of this contact, using the same
	 * date-group layout as showRecords. Without messages it shows a notice when local history is
	 * switched off.
	 */
	private void loadLocalRecords() {
		// Get conversation records for this contact
		this.recordStore = (Conversation) PrinofenContext.getPrinofenAgent().findAccount(this.userId, 17);

		this.localList.removeAllChildren();

		if (this.recordStore != null && this.recordStore.messageCount() > 0) {
			long index = 0L;
			int bubbleVarCount = 0;

			// Create mapping of bubble to record
			this.recordByBubble = new Hashtable();

			int messageCount = this.recordStore.messageCount();
			// Iterate messages and create bubbles with date separators
			for (int i = 0; i < messageCount; i++) {
				Message message = (Message) this.recordStore.getMessage(i);

				// Check if message date changed
				long messageTime = message.getTime();
				String messageDate = CommonUtils.formatDateTime(messageTime, (byte) 2, true);
				// index holds the time of the current date group, starting at 0, and dates are
				// compared as formatted strings.
				String currentDate = CommonUtils.formatDateTime(index, (byte) 2, true);

				if (!messageDate.equals(currentDate)) {
					index = message.getTime();

					StringBuffer sb = new StringBuffer();
					sb.append("日期：");
					sb.append(CommonUtils.formatDateTime(index, (byte) 2, true));

					WrappedTextItem dateLabel = new WrappedTextItem(this, this.x + 4, this.y + 4, this.width, this.height, sb.toString(), 0);
					dateLabel.setThemeColored(false);
					dateLabel.setColor(0x2C6791);
					this.localList.insertChild(dateLabel, 0);
					bubbleVarCount = 1;
				}

				// Check if message has no attachment
				boolean noAttachment = true;
				// A message with an owner counts as having an attachment, and that flag is passed
				// to the bubble.
				if (message.getOwner() != null) {
					noAttachment = false;
				}

				String sender = message.getContent();

				String timeFormatted = CommonUtils.formatDateTime(message.getTime(), (byte) 6, true);

				String bubbleTimeString = formatBubbleText(sender, timeFormatted);

				ImageMessageItem bubble = new ImageMessageItem(this, this.x + 4, this.y + 4, this.width - 8, this.height,
						message.getPayload().toString(), noAttachment, bubbleTimeString);

				// Each bubble goes right below its date label, after those already placed for that
				// date.
				if (this.localList.getChildCount() > bubbleVarCount) {
					this.localList.insertChild(bubble, bubbleVarCount);
				} else {
					this.localList.addChild(bubble);
				}
				bubbleVarCount++;

				// Map bubble to message for delete operation
				this.recordByBubble.put(bubble, message);
			}

			if (bubbleVarCount == 1) {
				ItemList targetList = this.localList;
				UiComponent targetItem = this.localList.getChild(1);
				targetList.current = targetItem;
			}

			if (this.tabBar.selected == 0) {
				setLeftText("选项");
				setSoftKeyLabel("");
			}

			// Update selected bubble tracking
			this.selectedBubble = (ImageMessageItem) this.localList.current;
			return;
		}

		// Check if local storage is disabled
		KeyValue setting = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.LOCAL_HISTORY_SETTING, 10);
		if (setting != null && "false".equals(setting.getValue())) {
			WrappedTextItem messageItem = new WrappedTextItem(this, this.x, this.y + 4, this.width, this.height,
					"\n您已经关闭了本地存储聊天记录！  \n\n可通过\"系统设置\"再次开启。", 0);
			this.localList.addChild(messageItem);
		}

		if (this.tabBar.selected == 0) {
			setLeftText("");
			setSoftKeyLabel("");
		}
	}

	/**
	 * Builds the bubble header "sender time". A sender wider than bubbleWidth minus the time stamp
	 * width is cut to its first wrapped line, which fits the width left after the ellipsis, and
	 * "..." is added.
	 */
	private String formatBubbleText(String sender, String timeText) {
		String formatted;

		int senderWidth = currentFont.stringWidth(sender);
		// Check if sender fits in bubble
		if (this.bubbleWidth - timeStampWidth >= senderWidth) {
			StringBuffer sb = new StringBuffer();
			sb.append(sender);
			sb.append(" ");
			sb.append(timeText);
			formatted = sb.toString();
		} else {
			// Truncate sender name to fit
			String[] splitText = CommonUtils.wrapText(sender, this.bubbleWidth - timeStampWidth - ellipsisWidth, currentFont, true);
			StringBuffer sb = new StringBuffer();
			sb.append(splitText[0]);
			sb.append("...");
			sb.append(" ");
			sb.append(timeText);

			formatted = sb.toString();
		}

		return formatted;
	}

	/**
	 * Does nothing once the page has been left, so replies that arrive later cannot change the
	 * restored title.
	 */
	private void setSoftKeyLabel(String label) {
		if (this.showBackKey) {
			Prinofen.s_pageContainer.setTitle(label);
		}
	}
}
