/*
 * Shows the phone address book matched against the account's contacts, and lets the user act on a
 * matched entry or search the list. Matched records arrive through onItemAction and onItemsAction
 * and become MenuItem2 rows in contactList. fillContactEntry copies record and contact flags onto
 * each row, and those flags decide which menu entries and select action are offered. Responses of
 * type 362 set the hint text and left soft-key label while matching loads or fails. Search mode
 * swaps contactList for a result label, a filtered list and an edit box; cancelSearch undoes this,
 * and the searching flag tells every key handler which mode is active.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.util.Hashtable;

public final class ContactMatchPage extends ChatPanel    {

	public ScrollableList contactList;

	private ScrollableList searchResultList;

	EditField searchBox;

	private WrappedTextItem resultLabel;

	public WrappedTextItem hintLabel;

	/**
	 * Set when the stored setting reads "true", when a record first replaces the hint, or on
	 * reloadMatches; the options menu opens only while it is set.
	 */
	private boolean hasContactData;

	private boolean searching;

	/**
	 * Maps each record key to the row built for it, so an update (action 1) can refill the same
	 * MenuItem2 instead of adding another row.
	 */
	private Hashtable entriesByNumber = new Hashtable();

	public ContactMatchPage(CompositeComponent owner, int x, int y, int width, int height) {
		super(owner, x, y, width, height,null);
		this.hintLabel = new WrappedTextItem(this, x + 5, 0, width - (x + 5), 0,
			"匹配手机通讯录，方便找到正在使用飞信的手机联系人。", 0);
		this.contactList = new ScrollableList(this.getOwner(), x, y, width, this.getContentHeight());
		// 读取通讯录标记
		KeyValue flag;
		// Only a stored value of exactly "true" counts; a missing setting or any other value
		// leaves hasContactData false.
		if ((flag = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(MessageCodes.CONTACT_MATCH_SETTING, 10)) != null && "true".equals(flag.getValue())) {
			this.hasContactData = true;
		}
		// Without earlier data the left key reads "确定", so pressing it starts a match through
		// reloadMatches; with data the hint just reports loading.
		if (!this.hasContactData) {
			this.setLeftText("确定");
		} else {
			this.hintLabel.setText("正在加载，请稍候...");
		}
		this.addChild(this.hintLabel);
		// 6 is the same item type that onItemAction accepts.
		this.postListenerEvent(6);
		this.setRightText("返回");
		this.markDone(true);
	}

	protected final void onLeftKey() {
		// The left key opens the menu only once records are listed, because onItemAction sets the
		// "选项" label when the first record arrives.
		if (this.hasContactData && "选项".equals(this.getLeftText())) {
			// 显示选项
			PopupMenu menu = new PopupMenu(this, 0, 500, 0, PopupMenu.calcItemHeight(3) + 7);
			ScrollableList list = null;
			UiComponent current;
			if ((current = this.getCurrentItem()) != null && current instanceof ScrollableList) {
				list = (ScrollableList) current;
			}
			// Same flag rules as the select action (event 144): a row with an icon and hint that
			// is not flagged offers a message, and a row with an icon but no hint offers adding a
			// friend.
			if (list != null && list.getSelectedItem() instanceof MenuItem2) {
				MenuItem2 entry = (MenuItem2) list.getSelectedItem();
				if (entry.hasIcon) {
					if (entry.hasHint) {
						if (!entry.flagged) {
							menu.addItem("飞信消息", false);
						}
					} else {
						menu.addItem("添加好友", false);
					}
				}
			}

			menu.addItem("重新匹配", false);
			// Search is offered only outside search mode, since entering it again would rebuild
			// the search widgets.
			if (!this.searching) {
				menu.addItem("通讯录查找[*]", false);
			}
			menu.setMaxHeight(PopupMenu.calcItemHeight(3) + 7);
			menu.relayout();
			// Places the menu so its bottom edge sits one row height above the screen bottom,
			// clear of the soft-key row.
			menu.setY(Prinofen.getScreenHeight() - ChatPanel.getRowHeight() - menu.getHeight());
			this.getOwner().dispatchEvent(this.createFloaterEvent((SimpleItem) menu));
		} else if (!CommonUtils.isBlank(this.getLeftText())) {
			// 通讯录无数据
			if (this.searching) {
				this.cancelSearch();
			}

			this.reloadMatches();
		}
	}

	protected final void onRightKey() {
		if (this.searching) {
			this.cancelSearch();
		} else {
			((PrinofenHomePage) this.getOwner()).gotoPage(2, null);
		}
	}

	public final void dispatchEvent(Message2 event) {
		// list is either contactList or searchResultList, depending on which one holds focus.
		ScrollableList list = null;
		UiComponent current;
		if ((current = this.getCurrentItem()) != null && current instanceof ScrollableList) {
			list = (ScrollableList) current;
		}

		Hashtable params;
		Request request;
		switch (event.type) {
			case 102 :
				// 选项-弹出菜单的系统消息
				PopupMenu menu = (PopupMenu) event.getParam("object");
				if ("飞信消息".equals(menu.getSelectedText())) {
					// 选择发飞信
					String target = ((MenuItem2) list.getSelectedItem()).hintText;
					((PrinofenHomePage) this.getOwner()).setListFilter(target);
					request = new Request(311, this);
					request.setParam("conversation_type", CommonUtils.cachedInteger(1));
					request.setParam("conversation_atds", new String[]{target});
					Prinofen.getPrinofenAgent().enqueue(request);
				} else if ("添加好友".equals(menu.getSelectedText())) {
					// 添加好友
					params = new Hashtable();
					params.put("object", (MenuItem2) list.getSelectedItem());
					params.put("page_no", this);
					this.dispatchEvent(this.createTargetEvent(3, params));
				} else if ("重新匹配".equals(menu.getSelectedText())) {
					// 重新匹配
					if (this.searching) {
						this.cancelSearch();
					}

					this.reloadMatches();
				} else if ("通讯录查找[*]".equals(menu.getSelectedText())) {
					// 通讯录查找
					this.searching = true;
					this.setRightText("取消查找");
					this.resultLabel = new WrappedTextItem(this, this.x + 5, 0, this.width, this.height, "查找结果(", 2);
					this.searchBox = new EditField(this, "查找", "", this.x + 5, this.y, this.width, this.height, 0);
					this.searchBox.setMaxLength(64);
					this.searchBox.setY(this.height - this.searchBox.getHeight() - getRowHeight());
					// The result list sits under the label and gets the content height minus the
					// edit box, the label and 2 pixels.
					this.searchResultList = new ScrollableList(this.getOwner(), 0, this.resultLabel.getY() + this.resultLabel.getHeight(), this.width, this.getContentHeight() - this.searchBox.getHeight() - this.resultLabel.getHeight() - 2);
					this.removeChild(this.contactList);
					this.addChild(this.resultLabel);
					this.addChild(this.searchResultList);
					this.addChild(this.searchBox);
					this.setCurrentItem(this.searchBox);
					this.filterList(CommonUtils.trimText(this.searchBox.getText()));
					this.resultLabel.setText("查找结果(" + this.searchResultList.items.size() + "):");
					this.resultLabel.setWidth(this.width);
					ActionCodes.reportEntry(106);
				}
				break;
			case 106 :
				// 从搜索框得到输入文本进行查找
				if (this.searchBox != null) {
					this.filterList(CommonUtils.trimText(this.searchBox.getText()));
					this.resultLabel.setText("查找结果(" + this.searchResultList.items.size() + "):");
					this.resultLabel.setWidth(this.width);
				}
				break;
			case 144 :
				// 选择名单上的某个人，进行相应的操作
				if (list != null && list.getSelectedItem() instanceof MenuItem2) {
					String target = ((MenuItem2) list.getSelectedItem()).hintText;
					if (((MenuItem2) list.getSelectedItem()).hasIcon) {
						if (((MenuItem2) list.getSelectedItem()).hasHint) {
							if (!((MenuItem2) list.getSelectedItem()).flagged) {
								// 直接发起飞信
								((PrinofenHomePage) this.getOwner()).setListFilter(target);
								request = new Request(311, this);
								request.setParam("conversation_type", CommonUtils.cachedInteger(1));
								request.setParam("conversation_atds", new String[]{target});
								Prinofen.getPrinofenAgent().enqueue(request);
							} else {
								// 从黑名单移除后才可进行飞信
								ConfirmDialog dialog = new ConfirmDialog(this, 1, "", null, "关闭", new Message2(12), "移出黑名单后才可会话！");
								Message2 floaterEvent;
								(floaterEvent = new Message2(13)).setParam("floater", dialog);
								this.dispatchEvent(floaterEvent);
							}
						} else {
							params = new Hashtable();
							params.put("object", (MenuItem2) list.getSelectedItem());
							params.put("page_no", this);
							this.dispatchEvent(this.createTargetEvent(3, params));
						}
					}
				}
				break;
			default :
				this.getOwner().dispatchEvent(event);
		}
	}

	public final int handleKey(int keyCode) {
		int result;
		switch (keyCode) {
			// In search mode key 10 focuses the edit box or hands the key to it; otherwise it
			// enters search mode, unless the list is empty.
			case 10 :
				// 左键操作
				if (this.searching) {
					if (this.getCurrentItem() == this.searchBox) {
						this.searchBox.handleKey(keyCode);
					} else {
						this.setCurrentItem(this.searchBox);
					}
					result = 3;
				} else if (this.contactList.items.size() <= 0) {
					// 通讯录列表中没有数据，不作处理
					result = 1;
				} else {
					this.searching = true;
					this.setRightText("取消查找");
					this.resultLabel = new WrappedTextItem(this, this.x + 5, 0, this.width, this.height, "查找结果(", 2);
					this.searchBox = new EditField(this, "查找", "", this.x + 5, this.y, this.width, this.height, 0);
					this.searchBox.setMaxLength(64);
					this.searchBox.setY(this.height - this.searchBox.getHeight() - getRowHeight());
					this.searchResultList = new ScrollableList(this.getOwner(), 0, this.resultLabel.getY() + this.resultLabel.getHeight(), this.width, this.getContentHeight() - this.searchBox.getHeight() - this.resultLabel.getHeight() - 2);
					this.removeChild(this.contactList);
					this.addChild(this.resultLabel);
					this.addChild(this.searchResultList);
					this.addChild(this.searchBox);
					this.setCurrentItem(this.searchBox);
					this.filterList(CommonUtils.trimText(this.searchBox.getText()));
					this.resultLabel.setText("查找结果(" + this.searchResultList.items.size() + "):");
					this.resultLabel.setWidth(this.width);
					result = 3;
					ActionCodes.reportEntry(106);
				}
				break;
			case 16 :
				// 从搜索框移到查找结果列表
				if (this.searching && this.getCurrentItem() == this.searchBox) {
					if (this.searchResultList.items.size() > 0) {
						this.searchResultList.selectedIndex = 0;
						this.setCurrentItem(this.searchResultList);
					} else {
						this.setCurrentItem(this.searchBox);
					}

					result = 3;
					break;
				}
			default :
				result = super.handleKey(keyCode);
		}

		return result;
	}

	/**
	 * 当某个通讯录会员载入内存后的回调函数：为contactList增加新的列表项。
	 */
	public final void onItemAction(StorableItem item, int type, int action) {
		// Only type 6 is handled; a null record with action 0 means no address book data was read.
		if (type == 6) {
			RecordEntry record = (RecordEntry) item;
			if (action == 0) {
				if (record == null) {
					if (this.hasContactData) {
						this.hintLabel.setText("没有读到通讯录信息，请将SIM卡通讯录复制到手机中，再进行读取！点确定重新匹配。");
						if (!this.containsChild(this.hintLabel)) {
							this.moveToItem(this.hintLabel);
						}
						this.setLeftText("确定");
					}
				} else {
					// The hint is still shown only before the first record, so this block runs
					// once per load.
					if (this.containsChild(this.hintLabel)) {
						this.hasContactData = true;
						this.removeChild(this.hintLabel);
					}
					if (!this.containsChild(this.contactList)) {
						this.moveToItem(this.contactList);
					}
					this.setLeftText("选项");
					String key = record.getKey();
					MenuItem2 entry;
					// The record key is the row's secondary text and the map key; a later action 1
					// for that key refills this row.
					this.contactList.addItem(entry = new MenuItem2(this, 0, 0, this.width, 0, record.getName(), key, 2));
					this.entriesByNumber.put(key, entry);
					fillContactEntry(entry, record);
				}
			} else if (action == 1) {
				MenuItem2 existing = (MenuItem2) this.entriesByNumber.get(record.getKey());
				fillContactEntry(existing, record);
			}

		}
	}

	public final void onItemsAction(StorableItem[] items, int type, int action) {
		// Action 3 clears only contactList; every other action is applied record by record through
		// onItemAction.
		if (action == 3) {
			this.contactList.clear();
		} else {
			for (int i = 0; i < items.length; ++i) {
				this.onItemAction(items[i], type, action);
			}
		}

	}

	public final void handleServerResponse(Request response) {
		int code = response.getResponseCode();
		switch (response.getType()) {
			case 362 :
				if (response.getResult() == null) {
					// With no result, codes 2, 3 and 4 return early; codes 0, 1 and any other code
					// fall through to the code after this switch.
					switch (code) {
						case 0 :
							// 查询通讯录信息无数据
							this.hintLabel.setText("没有读到通讯录信息，请将SIM卡通讯录复制到手机中，再进行读取！点确定重新匹配。");
							break;
						case 1 :
							// 对不起，您的手机不支持使用通讯录功能
							this.hintLabel.setText("对不起，您的手机不支持读取通讯录功能！");
							break;
						case 2 :
							// 未开启联系人读取权限
							if (this.getChildCount() == 0) {
								this.moveToItem(this.hintLabel);
							}

							if (this.containsChild(this.hintLabel)) {
								this.hintLabel.setText("请允许读取通讯录数据！");
								this.setLeftText("确定");
							}

							this.repaint();
							return;
						case 3 :
							// 无数据可匹配，提示
							if (this.containsChild(this.hintLabel)) {
								this.removeChild(this.hintLabel);
							}

							ConfirmDialog dialog = new ConfirmDialog(this, 1, "", null, "关闭", new Message2(11), "通讯录中没有新的数据可以匹配");
							Message2 floaterEvent;
							(floaterEvent = new Message2(13)).setParam("floater", dialog);
							this.getOwner().dispatchEvent(floaterEvent);
							return;
						case 4 :
							// 正常加载
							if (this.getChildCount() == 0) {
								this.moveToItem(this.hintLabel);
							}

							if (this.containsChild(this.hintLabel)) {
								this.hintLabel.setText("正在加载，请稍候...");
								this.setLeftText("");
							}
							this.repaint();
							return;
					}

					// Shows the hint if neither the hint nor the list is present, and keeps "确定"
					// on the left key while no list is shown, so the user can retry.
					if (!this.containsChild(this.hintLabel) && !this.containsChild(this.contactList)) {
						this.moveToItem(this.hintLabel);
					}

					if (!this.containsChild(this.contactList)) {
						this.setLeftText("确定");
					}

					this.repaint();
					return;
				}

				// 得到通讯录列表
				if (code != 200) {
					ConfirmDialog dialog = new ConfirmDialog(this, 1, "", null, "关闭", new Message2(11), "对不起，网络出现错误，请重新匹配。");
					Message2 floaterEvent;
					(floaterEvent = new Message2(13)).setParam("floater", dialog);
					this.getOwner().dispatchEvent(floaterEvent);
					return;
				}
				break;
			default :
				super.handleServerResponse(response);
		}
	}

	/**
	 * Drops the hint and sends event 59 carrying this page to the owner; hasContactData is set
	 * first, so a later null record shows the no-data hint.
	 */
	private void reloadMatches() {
		if (this.containsChild(this.hintLabel)) {
			this.removeChild(this.hintLabel);
		}
		ActionCodes.reportEntry(105);
		this.hasContactData = true;
		Message2 event;
		(event = new Message2(59)).setParam("object", this);
		this.getOwner().dispatchEvent(event);
	}

	/**
	 * Refills a row in place: flagA gives the icon, flagB the highlight, and hasHint is reset so a
	 * row whose contact no longer qualifies loses it.
	 */
	private static void fillContactEntry(MenuItem2 entry, RecordEntry record) {
		String name = record.getName();
		entry.label.setText(name);
		boolean flagA = record.isFlagA();
		boolean flagB = record.isFlagB();
		entry.hasIcon = flagA;
		entry.highlighted = flagB;
		entry.hasHint = false;
		Contact2 contact;
		// A contact is looked up by the record's suffix only when flagA is set; hasHint needs a
		// kind other than 2 and a level of 1.
		if (flagA && (contact = (Contact2) PrinofenContext.getPrinofenAgent().findAccount(record.getSuffix(), 0)) != null) {
			entry.hintText = contact.getUri();
			entry.flagged = contact.isFavorite();
			if (contact.getKind() != 2 && contact.getLevel() == 1) {
				entry.hasHint = true;
			}
		}

	}

	/**
	 * Rebuilds results from contactList each time; result rows are the same objects as
	 * contactList's rows, so refills show in both.
	 */
	private void filterList(String keyword) {
		this.searchResultList.clear();
		int i;
		int count;
		// An empty (trimmed) keyword lists every row, which is how search mode first opens.
		if ("".equals(keyword)) {
			count = this.contactList.items.size();
			for (i = 0; i < count; ++i) {
				this.searchResultList.addItem(this.contactList.getItem(i));
			}
		} else {
			count = this.contactList.items.size();
			for (i = 0; i < count; ++i) {
				String label = ((MenuItem2) this.contactList.getItem(i)).label.getText();
				String text = ((MenuItem2) this.contactList.getItem(i)).primaryText.getText();
				if (containsText(label, keyword) || containsText(text, keyword)) {
					this.searchResultList.addItem(this.contactList.getItem(i));
				}
			}
		}

	}

	private static boolean containsText(String text, String keyword) {
		// Matches case-insensitively for ASCII only: text "Li Ming" with keyword "li" matches,
		// while a null keyword never does.
		return keyword == null ? false : MiscUtil.toLowerAscii(text).indexOf(MiscUtil.toLowerAscii(keyword), 0) >= 0;
	}

	/**
	 * Removes the search widgets and refocuses contactList; searchResultList keeps its rows until
	 * the next filterList clears it.
	 */
	private void cancelSearch() {
		this.searching = false;
		this.setRightText("返回");
		this.removeChild(this.resultLabel);
		this.removeChild(this.searchResultList);
		this.removeChild(this.searchBox);
		this.resultLabel = null;
		this.searchBox = null;
		this.moveToItem(this.contactList);
	}
}
