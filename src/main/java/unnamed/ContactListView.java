/*
 * Shows contacts as a scrolling list with two modes: group mode, where ExpandableGroup entries in
 * `groups` hold CommonFriendItem rows under collapsible headers, and search mode, where `filter`
 * copies matching rows into the flat `contacts` vector. The add, update and remove methods edit
 * group children and keep each group's selectedCount (children with a non-zero level code), its
 * totalCount and its focusIndex in step, so the same row stays focused. They also count each
 * contact once in m_totalContacts and m_onlineContacts. Keys, taps and drags move the selection,
 * the focus and the scroll offsets. paint stacks the groups by setting their y, and several
 * methods read those y values, so they depend on the layout written by the last paint.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * 联系人列表
 */
public final class ContactListView extends UiComponent {
	/**
	 * 分组列表
	 */
	public Vector groups;
	/**
	 * 好友列表
	 */
	public Vector contacts;
	/**
	 * Index of the selected row in contacts while searching; -1 means none, and getSelectedContact
	 * then returns null.
	 */
	public int m_selectedIndex;
	/**
	 * Contact count kept by addContactToGroups, updateContact and the remove methods; however many
	 * groups hold a contact, a call adds or removes it only once.
	 */
	public int m_totalContacts;
	/**
	 * Counts the contacts in m_totalContacts that are not favourite, not in selection state 2, and
	 * whose type code is neither 0 nor 2.
	 */
	public int m_onlineContacts;
	/**
	 * 在搜索好友界面
	 */
	public boolean searching;
	/**
	 * Index into groups of the current group; that group's focusIndex says whether its header (-1)
	 * or one of its children has focus.
	 */
	private int m_groupIndex;
	/**
	 * Vertical offset of the group list, never positive after clamping: 0 shows the top, -40 shows
	 * content from 40 pixels down.
	 */
	int m_groupScroll;
	/**
	 * m_contactScroll is the same kind of offset for the search list; m_lastMouseY is the last
	 * pointer y, so each drag step scrolls by the distance since the previous event.
	 */
	private int m_contactScroll, m_lastMouseY;
	/**
	 * Edit mode: focus moves skip children whose level code is 0, and taps do not reach the
	 * stranger group's rows.
	 */
	boolean editing;
	/**
	 * Thin bar at the right edge; paint sets its range to the content height and its offset to the
	 * negated scroll.
	 */
	private ProgressBar m_scrollBar;
	/**
	 * Set by handlePointerDrag and cleared only by handleKey; a tap leaves it as it is.
	 */
	private boolean needsLayout;

	/**
	 * Builds the four fixed groups every list starts with. Later code relies on their order:
	 * recent contacts at index 0, ungrouped at 1, blacklist last, and groups added by addGroup
	 * between ungrouped and stranger.
	 */
	public ContactListView(CompositeComponent canvas, int x, int y, int width, int height) {
		super(canvas, x, 0, width, height);
		groups = new Vector(20);
		contacts = new Vector(200);
		m_selectedIndex = -1;
		m_scrollBar = new ProgressBar(getOwner(),
										this.x + this.width - 5,
										this.y,
										3,
										this.height,
										0,
										this.height);
		// Header height is the font height plus 8 pixels, the same as FRIEND_ITEM_LEVEL used by
		// addGroup and the page keys.
		int groupHeight = fontHeight + 8;
		ExpandableGroup recentGroup = new ExpandableGroup(this, canvas, this.x, this.y,
				this.width, groupHeight);
		recentGroup.node = new GroupInfo(EmoticonTable.minIntText, "最近联系人");
		ExpandableGroup ungroupedGroup = new ExpandableGroup(this, canvas, this.x, this.y,
				this.width, groupHeight);
		ungroupedGroup.node = new GroupInfo("", "未分组");
		ExpandableGroup strangerGroup = new ExpandableGroup(this, canvas, this.x, this.y,
				this.width, groupHeight);
		strangerGroup.node = new GroupInfo(EmoticonTable.intMaxMinus1Text, "陌生人");
		ExpandableGroup blacklistGroup = new ExpandableGroup(this, canvas, this.x, this.y,
				this.width, groupHeight);
		blacklistGroup.node = new GroupInfo(EmoticonTable.intMaxText, "黑名单");
		// These ids are reserved: addGroup refuses them, and code finds the recent and blacklist
		// groups by comparing ids with EmoticonTable.minIntText and intMaxText.
		groups.addElement(recentGroup);
		groups.addElement(ungroupedGroup);
		groups.addElement(strangerGroup);
		groups.addElement(blacklistGroup);
	}

	public final boolean isSelectable() {
		return true;
	}

	protected final int getMinHeight() {
		return 0;
	}

	public final void setSearching(boolean isSearching) {
		searching = isSearching;
	}

	public final boolean isSearching() {
		return searching;
	}

	/**
	 * Returns null when nothing is selected or the index lies outside the current search results.
	 */
	public final Contact2 getSelectedContact() {
		Contact2 friend;
		int friendsCount = contacts.size();
		if (friendsCount > 0 && m_selectedIndex >= 0 && m_selectedIndex < friendsCount)
			friend = ((CommonFriendItem) contacts.elementAt(m_selectedIndex)).getFriend();
		else
			friend = null;
		return friend;
	}

	public final int getContactCount() {
		return contacts.size();
	}

	/**
	 * Moves the scroll bar with the view so both share the same top.
	 */
	public final void setY(int y) {
		this.y = y;
		m_scrollBar.setY(y);
	}

	/**
	 * Turning edit mode on repairs the current group's focus so it rests on a row focusable while
	 * editing; turning it off changes nothing else.
	 */
	public final void setEditing(boolean isEdit) {
		editing = isEdit;
		if (editing) {
			ExpandableGroup group;
			int focusIndex;
			group = (ExpandableGroup) groups.elementAt(m_groupIndex);
			String groupId = group.node.getId();
			// In the recent and blacklist groups only children with a non-zero level code can hold
			// focus while editing, so a focus on a level-0 child moves forward to the next such
			// child, or backward if none follows; with none at all the header gets focus.
			if (EmoticonTable.minIntText.equals(groupId) || EmoticonTable.intMaxText.equals(groupId)) {
				if (group.focusIndex != -1) {
					if (group.selectedCount > 0) {
						focusIndex = group.focusIndex;
						// Example: levels [1,0,0] with focus 2: the forward scan runs off the end
						// (focus becomes 3), then the backward scan from index 1 stops at 0.
						if (((CommonFriendItem) group.children.elementAt(group.focusIndex)).getLevelCode() == 0) {
							// 跳到下一个可选中的好友
							for (int i = ++group.focusIndex, size = group.children.size(); i < size; ++i) {
								if (((CommonFriendItem) group.children.elementAt(i)).getLevelCode() != 0) {
									break;
								}
								++group.focusIndex;
							}
							// 后面没有时往前找
							if (group.focusIndex == group.children.size()) {
								for (int i = focusIndex - 1; i >= 0; --i) {
									if (((CommonFriendItem) group.children.elementAt(i)).getLevelCode() != 0) {
										group.focusIndex = i;
										break;
									}
								}
							}
						}
					} else {
						group.focusIndex = -1;
					}
				}
			} else if (group.focusIndex >= group.selectedCount) {
				// Other groups cap the focus at selectedCount - 1; with selectedCount 0 that is
				// -1, the header.
				group.focusIndex = group.selectedCount - 1;
			}
		}
	}

	public final boolean isEditing() {
		return editing;
	}

	/**
	 * Empties the four fixed groups and deletes every group between them, walking backwards so
	 * removals do not shift indices still to be visited; counters and focus are left as they are.
	 */
	public final void clearItems(){
		ExpandableGroup group;
		int groupCount = groups.size();
		for (int i = groupCount - 1; i >= 0; --i) {
			// Keeps indices 0, 1 and the last two: with six groups, 0, 1, 4 and 5 are emptied and
			// 2 and 3 removed.
			if (i > groupCount - 3 || i < 2) {
				group = (ExpandableGroup) groups.elementAt(i);
				group.children.removeAllElements();
				group.selectedCount = 0;
				group.totalCount = 0;
			} else {
				groups.removeElementAt(i);
			}
		}
	}

	/**
	 * Unlike clearItems, keeps every group, user groups included, and zeroes the contact counters.
	 */
	public final void reset() {
		ExpandableGroup group;
		int groupCount = groups.size();
		for (int i = groupCount - 1; i >= 0; --i) {
			group = (ExpandableGroup) groups.elementAt(i);
			group.children.removeAllElements();
			group.selectedCount = 0;
			group.totalCount = 0;
		}
		m_onlineContacts = 0;
		m_totalContacts = 0;
	}

	public final int getFilteredCount() {
		return contacts.size();
	}

	/**
	 * Rebuilds contacts from every group except the recent one at index 0, in group order, and
	 * resets the selection to none and the scroll to the top.
	 */
	public final void filter(String keyword) {
		ActionCodes.reportEntry(8);
		CommonFriendItem friend;
		ExpandableGroup group;
		m_selectedIndex = -1;
		m_contactScroll = 0;
		contacts.removeAllElements();
		boolean shouldAdd;
		// An empty keyword lists everyone; a contact held by several groups or also listed as
		// favourite appears only once, the first copy found winning.
		if ( "".equals(keyword)) {
			for (int i = 1, size = groups.size(); i < size; ++i) {
				group = (ExpandableGroup) groups.elementAt(i);
				for (int j = 0, friendCount = group.children.size(); j < friendCount; ++j) {
					friend = (CommonFriendItem) group.children.elementAt(j);
					shouldAdd = true;
					Contact2 t = friend.getFriend();
					// The duplicate search is linear over the results so far and runs only for
					// items that can have a second copy.
					if (friend.getGroupCount() > 1 || t.isFavorite()) {
						for (int k = 0, contactCount = contacts.size(); k < contactCount; ++k) {
							if (((CommonFriendItem) contacts.elementAt(k)).getFriend().getId().equals(t.getId())) {
								shouldAdd = false;
								break;
							}
						}
					}
					if (shouldAdd)
						contacts.addElement(friend);
				}
			}
			return;
		}
		// With a keyword, any item with a positive group count is checked for an earlier copy, and
		// only items whose contact passes containsKeyword are added.
		for (int i = 1, size = groups.size(); i < size; ++i) {
			group = (ExpandableGroup) groups.elementAt(i);
			for (int j = 0, friendCount = group.children.size(); j < friendCount; ++j) {
				shouldAdd = true;
				friend = (CommonFriendItem) group.children.elementAt(j);
				if (friend.getGroupCount() > 0)
					for (int k = 0, contactCount = contacts.size(); k < contactCount; ++k) {
						if (((CommonFriendItem) contacts.elementAt(k)).getFriend().getId().equals(friend.getFriend().getId())) {
							shouldAdd = false;
							break;
						}
					}
				if (shouldAdd && friend.getFriend().containsKeyword(keyword))
					contacts.addElement(friend);
			}
		}
	}

	/**
	 * Shifts m_contactScroll so the selected row is fully visible, treating no selection as row 0,
	 * then applies the bounds; returns true when any bound was applied, and false without change
	 * on an empty list or out-of-range selection.
	 */
	private boolean clampContactScroll() {
		int friendCount = contacts.size();
		if (friendCount <= 0 || m_selectedIndex >= friendCount)
			return false;
		boolean clamped = false;
		int selectedIndex = m_selectedIndex < 0 ? 0 : m_selectedIndex;
		CommonFriendItem friend = (CommonFriendItem) contacts.elementAt(selectedIndex);
		// Rows are placed at multiples of getItemHeight, but the bottom uses this row's own
		// height.
		int selectedTop = selectedIndex * CommonFriendItem.getItemHeight();
		int selectedBottom = selectedTop + friend.getHeight();
		int totalHeight = friendCount * CommonFriendItem.getItemHeight();
		if (selectedTop + m_contactScroll < 0) {
			m_contactScroll = -selectedTop;
			clamped = true;
		}
		// Example: view 100 high, rows 20 high, 10 rows, row 7 selected and scroll 0: bottom 160 >
		// 100, so scroll becomes -60 and rows 3 to 7 show.
		if (selectedBottom > height - m_contactScroll) {
			m_contactScroll = height - selectedBottom;
			clamped = true;
		}
		if (m_contactScroll > 0) {
			m_contactScroll = 0;
			clamped = true;
		}
		// When the content is taller than the view, no blank space may show below the last row;
		// when it is shorter, the list stays at the top.
		if (totalHeight >= height && totalHeight + m_contactScroll < height) {
			m_contactScroll = height - totalHeight;
			clamped = true;
		}
		if (totalHeight < height && m_contactScroll != 0) {
			m_contactScroll = 0;
			clamped = true;
		}
		return clamped;
	}

	/**
	 * Same clamping for group mode, using the group y values from the last paint; the target is
	 * the current group's header when it has focus, else the focused row.
	 */
	private boolean clampGroupScroll() {
		if (groups.size() <= 0 || m_groupIndex >= groups.size())
			return false;
		boolean clamped = false;
		int groupCount = groups.size();
		ExpandableGroup group = (ExpandableGroup) groups.elementAt(m_groupIndex);
		int groupTop = group.getY();
		int groupBottom = groupTop + group.getMinHeight();
		String groupId = group.node.getId();
		int focusIndex = group.focusIndex;
		// While editing the recent or blacklist group, the focused row's offset counts only the
		// children before it with a non-zero level code: levels [0,1,0,1] with focus 3 give offset
		// 1.
		if (editing && (EmoticonTable.minIntText.equals(groupId) || EmoticonTable.intMaxText.equals(groupId))) {
			focusIndex = group.focusIndex != -1 ? 0 : focusIndex;
			for (int j = 0; j < group.focusIndex; ++j) {
				if (((CommonFriendItem) group.children.elementAt(j)).getLevelCode() != 0)
					++focusIndex;
			}
		}
		int focusTop = groupTop + focusIndex * CommonFriendItem.getItemHeight();
		int focusBottom = focusTop + CommonFriendItem.getItemHeight();
		int totalHeight = 0;
		for (int i = 0; i < groupCount; ++i) {
			ExpandableGroup tempGroup = (ExpandableGroup) groups.elementAt(i);
			totalHeight += tempGroup.getHeight();
		}
		int compareTop = group.focusIndex == -1 ? groupTop : focusTop;
		int compareBottom = group.focusIndex == -1 ? groupBottom : focusBottom;
		if (compareTop + m_groupScroll < 0) {
			m_groupScroll = -compareTop;
			clamped = true;
		}
		if (compareBottom > height - m_groupScroll) {
			m_groupScroll = height - compareBottom;
			clamped = true;
		}
		if (m_groupScroll > 0) {
			m_groupScroll = 0;
			clamped = true;
		}
		if (totalHeight >= height && totalHeight + m_groupScroll < height) {
			m_groupScroll = height - totalHeight;
			clamped = true;
		}
		if (totalHeight < height && m_groupScroll != 0) {
			m_groupScroll = 0;
			clamped = true;
		}
		return clamped;
	}

	/**
	 * Draws either the search rows or the groups inside a clip of the view, then the scroll bar,
	 * and returns true when any child asked for another repaint.
	 */
	public final boolean paint(Graphics g, int offsetY, boolean isActive) {
		boolean mustRepaint = false;
		CommonFriendItem friend;
		ExpandableGroup group;
		g.setClip(x, y + offsetY, width, height);
		if (searching) {
			// Clamping here pulls the selection back into view after keys or list changes; during
			// a drag it is skipped so the dragged offset stays.
			if (!needsLayout)
				clampContactScroll();
			int clipY = y + offsetY;
			int drawY = offsetY + m_contactScroll;
			int itemHeight = CommonFriendItem.getItemHeight();
			int yPos = itemHeight + m_contactScroll;
			int listSize = contacts.size();
			int currentY = y;
			for (int i = 0; i < listSize; ++i) {
				// Rows whose bottom lies above the view are skipped, and drawing stops at the
				// first row whose top passes the bottom edge.
				if (currentY + yPos < y) {
					currentY += itemHeight;
					continue;
				}
				if (currentY + m_contactScroll > y + height)
					break;
				friend = (CommonFriendItem) contacts.elementAt(i);
				g.setClip(x, clipY, width, height);
				boolean itemFocused = isActive && m_selectedIndex == i;
				mustRepaint |= friend.paint(g, currentY + drawY, itemFocused);
				currentY += itemHeight;
			}
			// The bar range is the list height minus the view's y; its offset is the scroll
			// distance.
			m_scrollBar.setMaxValue(listSize * itemHeight - y);
			m_scrollBar.offset = -m_contactScroll;
		}
		else {
			if (!needsLayout)
				clampGroupScroll();
			int groupOffset = 0;
			for (int i = 0; i < groups.size(); ++i) {
				group = (ExpandableGroup) groups.elementAt(i);
				// Groups are stacked from 0 by their full heights, so each group's y is relative
				// to the content top; scroll, drag and hit code read these values later.
				group.setY(groupOffset);
				// The current group's header, when focused, gets a highlight: a gradient over its
				// top 3/5, a reversed one over the rest, and one-pixel lines at top and bottom; a
				// 25-pixel header splits 15 and 10.
				if (i == m_groupIndex && group.focusIndex == -1 ) {
					int clipY = groupOffset + m_groupScroll + offsetY;
					int groupHeight = group.getMinHeight();
					g.setClip(x, y + offsetY, width, height);

					// 绘制背景。
					CommonUtils.fillGradient(g, x, clipY,
						width, groupHeight * 3 / 5,
						Palette.getColor(8),
						Palette.getColor(9));
					CommonUtils.fillGradient(g, x, clipY + groupHeight * 3 / 5,
						width, (groupHeight << 1) / 5,
						Palette.getColor(9),
						Palette.getColor(8));

					// 线条。
					g.setColor(Palette.getColor(32));
					g.fillRect(x, clipY, width, 1);
					g.fillRect(x, clipY + groupHeight - 1, width, 1);
				}
				mustRepaint |= group.paint(g, offsetY, isActive && i == m_groupIndex);
				groupOffset += group.getHeight();
			}
			m_scrollBar.setMaxValue(groupOffset);
			m_scrollBar.offset = -m_groupScroll;
		}
		m_scrollBar.setValue(height);
		m_scrollBar.setHeight(height);
		return mustRepaint | m_scrollBar.paint(g, offsetY, isActive);
	}

	// 二叉查找。
	private int findInsertIndex(Vector friends, CommonFriendItem item, boolean byTimestamp) {
		// Binary search for where item goes in a sorted vector: min and max are exclusive bounds
		// starting at -1 and size, an existing item comparing below zero goes before the new one,
		// and the returned max is an insert index from 0 to size. Example with names "a" and "c",
		// all else equal, inserting "b": mid 0 puts "a" first, min 0; mid 1 puts "c" after, max 1;
		// result 1.
		int items = friends.size(), min = -1, max = items;
		while (max - min > 1) {
			int mid = (min + max) >>> 1;
			CommonFriendItem inItem = (CommonFriendItem) friends.elementAt(mid);
			int compared = 0;
			if (byTimestamp) {
				// Time order puts later timestamps first; this comparison never yields 0, so a new
				// item goes before existing ones with the same timestamp.
				compared = inItem.getTimestamp() > item.getTimestamp() ? -1 : 1;
			} else {
				// Otherwise the keys, in order: type code 1 first, then type code 0, then non-zero
				// level codes before zero ones.
				boolean a = inItem.getTypeCode() == 1;
				boolean b = item.getTypeCode() == 1;
				if (a != b) {
					compared = b ? 1 : -1;
				} else {
					a = inItem.getTypeCode() == 0;
					b = item.getTypeCode() == 0;
					if (a != b) {
						compared = b ? 1 : -1;
					} else {
						a = inItem.getLevelCode() == 0;
						b = item.getLevelCode() == 0;
						if (a != b) {
							compared = a ? 1 : -1;
						} else {
							if (inItem.getLevelCode() == 0 && item.getLevelCode() == 0) {
								// Among level-0 items, those whose signature is "0.0:0:0" and
								// whose selection state is not 1 come first; among the rest,
								// selection state 1 comes first; each tier then puts VIP items
								// first and sorts by show name.
								a = inItem.getSignature().equals("0.0:0:0") && inItem.getSelectionState() != 1;
								b = item.getSignature().equals("0.0:0:0") && item.getSelectionState() != 1;
								if (a != b) {
									compared = b ? 1 : -1;
								} else {
									if (a)
									{
										a = inItem.isVip();
										b = item.isVip();
										if (a != b) {
											compared = b ? 1 : -1;
										} else {
											compared = inItem.getFriend().getShowName().compareTo(
												item.getFriend().getShowName());
										}
									}
									else
									{
										// When both have selection state 1, the existing item
										// stays first.
										if (inItem.getSelectionState() == 1) {
											compared = -1;
										} else if (item.getSelectionState() == 1) {
											compared = 1;
										} else {
											a = inItem.isVip();
											b = item.isVip();
											if (a != b) {
												compared = b ? 1 : -1;
											} else {
												compared = inItem.getFriend().getShowName().compareTo(
													item.getFriend().getShowName());
											}
										}
									}
								}
							} else {
								// Between two items with non-zero level codes, VIP first, then
								// show name.
								a = inItem.isVip();
								b = item.isVip();
								if (a != b) {
									compared = b ? 1 : -1;
								} else {
									compared = inItem.getFriend().getShowName().compareTo(
										item.getFriend().getShowName());
								}
							}
						}
					}
				}
			}
			if (compared < 0) {
				min = mid;
			} else if (compared > 0) {
				max = mid;
			} else {
				// An equal key stops the search and inserts before the matching item, which among
				// several equal items need not be the first.
				max = mid;
				break;
			}
		}
		return max;
	}

	/**
	 * 添加联系人到黑名单分组
	 */
	public final void addContact(Contact2 friend) {
		// Only favourite contacts are added, into the last group, at their sorted position.
		if (friend.isFavorite()) {
			ExpandableGroup blacklistGroup = (ExpandableGroup) groups.lastElement();
			CommonFriendItem item = new CommonFriendItem( getOwner(),
															null,
															friend,
															x,
															0,
															width,
															friend.getShowName(),
															friend.getSubtitle());
			int index = findInsertIndex(blacklistGroup.children, item, false);
			if (item.getLevelCode() != 0) {
				++blacklistGroup.selectedCount;
			}
			blacklistGroup.children.insertElementAt(item, index);
			// Inserting at or before the focused row shifts it down one, so the same contact keeps
			// focus.
			if (blacklistGroup.focusIndex >= 0 && blacklistGroup.focusIndex >= index) {
				++blacklistGroup.focusIndex;
			}
			// totalCount mirrors the child count; m_totalContacts is not changed here.
			blacklistGroup.totalCount = blacklistGroup.children.size();
		}
	}

	/**
	 * Appends one row to each matching group, in arrival order rather than sorted order, and
	 * counts the contact once; nothing happens when getGroupNames returns null.
	 */
	public final void addContactToGroups(Contact2 friend) {
		String[] groupNames = friend.getGroupNames();
		if (groupNames == null) {
			return;
		}
		CompositeComponent owner = getOwner();
		boolean countUpdated = false;
		boolean found = false;
		// The last group, the blacklist, is skipped; a contact in no listed group goes to the
		// ungrouped group at index 1.
		for (int i = 0, groupCount = groups.size() - 1; i < groupCount; i++) {
			ExpandableGroup group = (ExpandableGroup) groups.elementAt(i);
			String groupName = null;
			for (int g = 0; g < groupNames.length; g++) {
				groupName = groupNames[g];
				if ( !groupName.equals(group.node.getId())) {
					continue;
				}
				CommonFriendItem item = new CommonFriendItem(owner,
																null,
																friend,
																x,
																0,
																width,
																friend.getShowName(),
																friend.getSubtitle());
				// The group count is the number of names, which filter reads to find duplicates.
				item.setGroupCount(groupNames.length);
				group.children.addElement(item);
				found = true;
				if (item.getLevelCode() != 0) {
					++group.selectedCount;
				}
				// countUpdated keeps a contact in three groups from adding 3 to the totals.
				if ( !countUpdated) {
					m_totalContacts++;
					int statusCode = item.getTypeCode();
					if (item.getFriend().isFavorite() || item.getSelectionState() == 2 || statusCode == 0 || statusCode == 2)
						;
					else
						m_onlineContacts++;
					countUpdated = true;
				}
				break;
			}
			group.totalCount = group.children.size();
		}
		if ( !found) {
			ExpandableGroup group = (ExpandableGroup)groups.elementAt(1);
			CommonFriendItem item = new CommonFriendItem( owner,
															null,
															friend,
															x,
															0,
															width, friend.getShowName(),
															friend.getSubtitle());
			item.setGroupCount(groupNames.length);
			group.children.addElement(item);
			++group.totalCount;
			m_totalContacts++;
			if (item.getLevelCode() != 0) {
				++group.selectedCount;
			}
			int statusCode = item.getTypeCode();
			if (item.getFriend().isFavorite() || item.getSelectionState() == 2 || statusCode == 0 || statusCode == 2)
				;
			else
				m_onlineContacts++;
		}
	}

	/**
	 * 更新联系人
	 */
	public final void updateContact(Contact2 friend) {
		/*
			1. 判断好友是否需要调整归属分组。
		*/
		String[] groupNames = friend.getGroupNames();
		// Moves a changed contact to its current groups: each group but the blacklist drops its
		// old row, and each group the contact names gets a new row at its sorted position, with
		// counters and focus carried over; then search results are rebound and the blacklist row
		// is refreshed.
		if (groupNames == null) {
			return;
		}
		// Set when the removed row had focus and no edit-mode search moved it, so the re-inserted
		// row can take the focus back.
		boolean insertFocusInto1FriendGroup = false;
		CompositeComponent owner = getOwner();
		String groupId;
		String friendId = friend.getId();
		boolean focusUpdated = false, myGroupFound = false,
			countModified = false, countRecorded = false;
		// j is shared by the removal and insertion loops of each group.
		for (int i = 0, j, groupCount = groups.size() - 1; i < groupCount; ++i) {
			ExpandableGroup group = (ExpandableGroup) groups.elementAt(i);
			CommonFriendItem existing = null;
			boolean focusHandled = false;
			boolean focusMovedBack = false;
			boolean groupNotEmpty = true;
			boolean removeFriendFromMyGroup = false;

			// 判断组归属
			for (int k = 0; k < groupNames.length; ++k) {
				String name = groupNames[k];
				if (name.equals(group.node.getId())) {
					removeFriendFromMyGroup = myGroupFound = true;
					break;
				}
			}

			// 删除好友
			int friendCount = group.children.size();
			for (j = 0; j < friendCount; ++j) {
				CommonFriendItem candidate = (CommonFriendItem) group.children.elementAt(j);
				if ( !friendId.equals(candidate.getFriend().getId())) {
					continue;
				}
				existing = (CommonFriendItem) group.children.elementAt(j);
				group.children.removeElementAt(j);
				--friendCount;
				// Only the first removal lowers the totals and the first insertion raises them
				// again, so an unchanged contact leaves them as they were unless its status moved
				// it between online and offline.
				if ( !countModified) {
					--m_totalContacts;
					int statusCode = candidate.getTypeCode();
					if (candidate.getFriend().isFavorite() || candidate.getSelectionState() == 2 || statusCode == 0 || statusCode == 2)
						;
					else
						--m_onlineContacts;
					countModified = true;
				}
				if (candidate.getLevelCode() != 0) {
					--group.selectedCount;
				}
				if (group.focusIndex >= 0) {
					// The count is taken after removal: selected rows in edit mode, all rows
					// otherwise; 0 sends focus to the header.
					int focusableItems = editing ? group.selectedCount : friendCount;
					if (focusableItems > 0) {
						if (group.focusIndex == j) {
							focusUpdated = true;
							// In the recent group while editing, focus moves to the next row with
							// a non-zero level code, else the previous one; focusMovedBack records
							// the backward move so the insertion below leaves that focus alone
							// unless old and new rows both have non-zero level codes.
							if (editing && EmoticonTable.minIntText.equals(group.node.getId())) {
								if (group.selectedCount > 0) {
									int removedFocusIndex = group.focusIndex;
									for (int k = group.focusIndex; k < friendCount; ++k) {
										if (((CommonFriendItem) group.children.elementAt(k)).getLevelCode() != 0) {
											break;
										}
										++group.focusIndex;
									}
									if (group.focusIndex == friendCount) {
										for (int k = removedFocusIndex - 1; k >= 0; --k) {
											if (((CommonFriendItem) group.children.elementAt(k)).getLevelCode() != 0) {
												group.focusIndex = k;
												focusMovedBack = true;
												break;
											}
										}
									}
								} else {
									group.focusIndex = -1;
								}
								focusHandled = true;
								break;
							}
							// A focus left past the last focusable row steps back one: with 3 rows
							// and focused row 2 removed, 2 remain and focus becomes 1.
							if (group.focusIndex == (editing ? group.selectedCount : friendCount)) {
								--group.focusIndex;
							}
							insertFocusInto1FriendGroup = true;
						} else if (group.focusIndex > j) {
							--group.focusIndex;
						}
					} else {
						// Removing the last focusable row sends focus to the header and marks the
						// group empty for the insertion step.
						group.focusIndex = -1;
						groupNotEmpty = false;
					}
				}
				break;
			}


			if (removeFriendFromMyGroup) {
				// 添加好友
				for (j = 0; j < groupNames.length; ++j) {
					groupId = groupNames[j];
					if (groupId.equals(group.node.getId())) {
						CommonFriendItem item = new CommonFriendItem(owner,
							null,
							friend,
							x,
							0,
							width, friend.getShowName(),
							friend.getSubtitle());
						item.setGroupCount(groupNames.length);

						// 找一个合适的插入位置。
						int index = findInsertIndex(group.children, item,
													groupNames[j].equals(
								 Constants.timeSortedGroupId));
						// The index comes from findInsertIndex, in timestamp order only when the
						// group id equals Constants.timeSortedGroupId.
						group.children.insertElementAt(item, index);
						if ( !countRecorded) {
							++m_totalContacts;
							int statusCode = item.getTypeCode();
							if (item.getFriend().isFavorite() || item.getSelectionState() == 2 || statusCode == 0 || statusCode == 2)
								;
							else
								++m_onlineContacts;
							countRecorded = true;
						}
						if (item.getLevelCode() != 0) {
							++group.selectedCount;
						}
						// After an edit-mode move, focus goes to the new row when old and new rows
						// both have non-zero level codes; otherwise it shifts by one unless the
						// backward search placed it.
						if (focusHandled) {
							if (existing.getLevelCode() != 0 && item.getLevelCode() != 0) {
								group.focusIndex = index;
							} else if ( !focusMovedBack) {
								++group.focusIndex;
							}
						} else
						if (group.focusIndex >= 0) {
							// A focus that was on the removed row follows the contact to its new
							// index; otherwise a focus at or after the insert point shifts down
							// one.
							if (insertFocusInto1FriendGroup) {
								group.focusIndex = index;
								insertFocusInto1FriendGroup = false;
							} else
							if (group.focusIndex >= index) {
								++group.focusIndex;
							}
						} else if ( !groupNotEmpty) {
							// In a group emptied by the removal, the new row takes focus only if
							// it has a non-zero level code; outside the edit-mode recent case the
							// increment takes focus from -1 to 0, the only row.
							if (editing &&
								EmoticonTable.minIntText.equals(groupNames[j])) {
								if (item.getLevelCode() != 0) {
									group.focusIndex = index;
								}
							} else if (item.getLevelCode() != 0) {
								++group.focusIndex;
							}
						}
						break;
					}
				}
			}
			group.totalCount = group.children.size();
		}
		// A contact in none of the listed groups is inserted, sorted, into the ungrouped group at
		// index 1; if its focused row was removed anywhere, that group's focus moves to the new
		// row.
		if ( !myGroupFound) {
			ExpandableGroup group = (ExpandableGroup)groups.elementAt(1);
			CommonFriendItem item = new CommonFriendItem(owner,
				null,
				friend, x, 0,
				width,
				friend.getShowName(),
				friend.getSubtitle());
			item.setGroupCount(groupNames.length);

			// 找一个合适的插入位置。
			int index = findInsertIndex(group.children, item,
										false);
			group.children.insertElementAt(item, index);
			++group.totalCount;
			++m_totalContacts;
			int statusCode = item.getTypeCode();
			if (item.getFriend().isFavorite() || item.getSelectionState() == 2 || statusCode == 0 || statusCode == 2)
				;
			else
				++m_onlineContacts;
			if (focusUpdated) {
				group.focusIndex = index;
			} else
			if (group.focusIndex >= index) {
				++group.focusIndex;
			}
			if (friend.getCode() != 0) {
				++group.selectedCount;
			}
		}
		// Search results keep their row objects; the matching row is rebound to the new contact
		// data instead of running filter again.
		if (searching) {
			CommonFriendItem searchedFriend;
			for (int i = 0, searchedFriendsCount = contacts.size(); i < searchedFriendsCount;
				 ++i) {
				searchedFriend = (CommonFriendItem) contacts.elementAt(i);
				if ( !friendId.equals(
					searchedFriend.getFriend().getId())) {
					continue;
				}
				searchedFriend.bindFriend(friend);
				break;
			}
		}
		/*
			2.更新黑名单分组。
		 */
		if (friend.isFavorite()) {
			// The blacklist row is updated in place: selectedCount follows the change from its
			// level code to the contact's code, then setData copies the new fields. A favourite
			// contact with no row there is not added.
			ExpandableGroup group = (ExpandableGroup) groups.lastElement();
			for (int j = 0; j < group.totalCount; ++j) {
				CommonFriendItem existing = (CommonFriendItem) group.children.elementAt(j);
				if ( !friendId.equals(existing.getFriend().getId())) {
					continue;
				}
				if (existing.getLevelCode() != 0) {
					if (friend.getCode() == 0) {
						--group.selectedCount;
					}
				} else
				if (friend.getCode() != 0) {
					++group.selectedCount;
				}
				existing.setData(
					friend.getShowName(),
					friend.getSubtitle(),
					friend.getCode(),
					friend.getKind(),
					friend.getLevel(),
					friend.getPresenceTime(),
					friend.getOrder());
				break;
			}
		}
	}

	/**
	 * 从黑名单分组删除联系人
	 */
	public final void removeContact(Contact2 friend) {
		ExpandableGroup group;
		CommonFriendItem existing;
		String friendId = friend.getId();

		// Only favourite contacts are removed, from the last group; other groups are handled by
		// removeContactFromGroups.
		if (friend.isFavorite()) {
			group = (ExpandableGroup) groups.lastElement();
			for (int j = 0, friendCount = group.children.size(); j < friendCount;
				 ++j) {
				existing = (CommonFriendItem) group.children.elementAt(j);
				if ( !friendId.equals(existing.getFriend().getId())) {
					continue;
				}
				group.children.removeElementAt(j);
				--m_totalContacts;
				--friendCount;
				if (existing.getLevelCode() != 0) {
					--group.selectedCount;
				}
				if (group.focusIndex >= 0) {
					// In edit mode focus moves to the next child with a non-zero level code, else
					// the previous one, else the header; outside edit mode a focus past the end
					// steps back one.
					int focusableItems = editing ? group.selectedCount : friendCount;
					if (focusableItems > 0) {
						int removedFocusIndex = group.focusIndex;
						if (removedFocusIndex == j) {
							if (editing) {
								if (group.selectedCount > 0) {
									int beforeFocusedIndex = removedFocusIndex;
									for (int k = group.focusIndex; k < friendCount; ++
										k) {
										if (((CommonFriendItem) group.children.elementAt(k)).
											getLevelCode() == 0) {
											++group.focusIndex;
										} else {
											break;
										}
									}
									if (group.focusIndex == friendCount) {
										for (int k = beforeFocusedIndex - 1;
												 k >= 0; --k) {
											if (((CommonFriendItem) group.children.elementAt(k)).
												getLevelCode() !=
												0) {
												group.focusIndex = k;
												break;
											}
										}
									}
								} else {
									group.focusIndex = -1;
								}
							} else {
								if (group.focusIndex == friendCount) {
									--group.focusIndex;
								}
							}
						} else if (group.focusIndex > j) {
							// A focus below the removed row moves up one so it stays on the same
							// contact.
							--group.focusIndex;
						}
					} else {
						group.focusIndex = -1;
					}
				}
				break;
			}
			group.totalCount = group.children.size();
		}
	}

	/**
	 * Removes the contact's row from every group but the blacklist, fixing selectedCount, the
	 * totals once and each group's focus, then drops it from the search results.
	 */
	public final void removeContactFromGroups(Contact2 friend) {
		ExpandableGroup group;
		CommonFriendItem existing;
		boolean countReduced = false;
		String friendId = friend.getId();
		for (int i = 0, j, groupCount = groups.size() - 1; i < groupCount; ++i) {
			group = (ExpandableGroup) groups.elementAt(i);
			// 删除好友
			int friendCount = group.children.size();
			for (j = 0; j < friendCount; ++j) {
				existing = (CommonFriendItem) group.children.elementAt(j);
				if ( !friendId.equals(existing.getFriend().getId())) {
					continue;
				}
				group.children.removeElementAt(j);
				--friendCount;
				if (existing.getLevelCode() != 0) {
					--group.selectedCount;
				}
				if ( !countReduced) {
					--m_totalContacts;
					int statusCode = existing.getTypeCode();
					if (existing.getFriend().isFavorite() || existing.getSelectionState() == 2 || statusCode == 0 || statusCode == 2)
						;
					else
						m_onlineContacts--;
					countReduced = true;
				}
				if (group.focusIndex >= 0) {
					int focusableItems = editing ? group.selectedCount : friendCount;
					if (focusableItems > 0) {
						int removedFocusIndex = group.focusIndex;
						if (removedFocusIndex == j) {
							// Same repair as in updateContact: in edit mode in the recent group,
							// search forward then backward for a child with a non-zero level code.
							if (editing && EmoticonTable.minIntText.equals(group.node.getId())) {
								if (group.selectedCount > 0) {
									int beforeFocusedIndex = removedFocusIndex;
									for (int k = group.focusIndex; k < friendCount; ++
										k) {
										if (((CommonFriendItem) group.children.elementAt(k)).
											getLevelCode() ==
											0) {
											++group.focusIndex;
										} else {
											break;
										}
									}
									if (group.focusIndex == friendCount) {
										for (int k = beforeFocusedIndex -
											1; k >= 0; --k) {
											if (((CommonFriendItem) group.children.elementAt(k)).
												getLevelCode() !=
												0) {
												group.focusIndex = k;
												break;
											}
										}
									}
								} else {
									group.focusIndex = -1;
								}
								break;
							}
							if (group.focusIndex == (editing ? group.selectedCount : friendCount)) {
								--group.focusIndex;
							}
						} else if (group.focusIndex > j) {
							--group.focusIndex;
						}
					} else {
						group.focusIndex = -1;
					}
				}
				break;
			}
			group.totalCount = group.children.size();
		}
		// Only the first matching search row is removed; if the selection was on the last result
		// it steps back one, from 4 to 3 with five results, and event 139 is sent.
		if (searching) {
			CommonFriendItem friendItem;
			for (int i = 0, searchedFriendsCount = contacts.size(); i < searchedFriendsCount;
				 ++i) {
				friendItem = (CommonFriendItem) contacts.elementAt(i);
				if ( !friendId.equals(friendItem.getFriend().getId())) {
					continue;
				}
				contacts.removeElementAt(i);
				if (m_selectedIndex == searchedFriendsCount - 1) {
					--m_selectedIndex;
				}
				sendEvent(139, this);
				return;
			}
		}
	}

	/**
	 * 添加新分组。
	 */
	public final void addGroup(GroupInfo newGroup) {
		// Adds a user group after the ungrouped group, ordered by numeric id among the groups
		// before stranger and blacklist; the reserved ids of the four fixed groups are ignored.
		String groupId = newGroup.getId();
		if (EmoticonTable.minIntText.equals(groupId) || "".equals(groupId) ||
			EmoticonTable.intMaxMinus1Text.equals(groupId) ||
			EmoticonTable.intMaxText.equals(groupId)
			) // Invalid.
		{
			return;
		}
		ExpandableGroup group = new ExpandableGroup(
			this, getOwner(), x, y, width, fontHeight + FRIEND_ITEM_LEVEL);
		group.node = newGroup;
		// Integer.parseInt throws NumberFormatException for an id that is not a decimal int.
		int index = 2, groupId0 = Integer.parseInt(groupId);
		// Example: with user ids 3 and 7 at indices 2 and 3, id 5 stops at index 3 (5 < 7) and
		// goes between them; id 9 passes both and goes to 4, before the stranger group.
		for (int i = 2, groupCount = groups.size(); i < groupCount; ++i) {
			ExpandableGroup anotherGroup = (ExpandableGroup) groups.elementAt(i);
			String anotherGroupId = anotherGroup.node.getId();
			if (!EmoticonTable.intMaxMinus1Text.equals(anotherGroupId) &&
				!EmoticonTable.intMaxText.equals(anotherGroupId) &&
				CommonUtils.isNumeric(anotherGroupId)
				) {
				if (groupId0 < Integer.parseInt(anotherGroupId)) {
					index = i;
					break;
				}
				index = i + 1;
			}
		}
		groups.insertElementAt(group, index);
	}

	/**
	 * 重命名分组。
	 */
	public final void renameGroup(GroupInfo renamedGroup) {
		// Every group with the same id gets the new GroupInfo object.
		for (int i = 0, groupCount = groups.size(); i < groupCount; ++i) {
			ExpandableGroup anotherGroup = (ExpandableGroup) groups.elementAt(i);
			if (renamedGroup.getId().equals(anotherGroup.node.getId())
				) {
				anotherGroup.node = renamedGroup;
			}
		}
	}

	/**
	 * 删除分组。
	 */
	public final void removeGroup(GroupInfo movedGroup) {
		ExpandableGroup anotherGroup;
		int groupCount = groups.size();
		// Removes groups whose id matches; groupCount is lowered to follow the shorter vector.
		for (int i = 0; i < groupCount; ++i) {
			anotherGroup = (ExpandableGroup) groups.elementAt(i);
			if (movedGroup.getId().equals(anotherGroup.node.getId())
				) {
				groups.removeElementAt(i);
				--groupCount;
			}
		}
	}

	/**
	 * Returns true when the current group's header, not a child, has focus; it does not check
	 * whether the group is expanded. The select key uses it to toggle the group.
	 */
	public final boolean isGroupCollapsed() {
		int groupCount = groups.size();
		if (groupCount == 0 || m_groupIndex >= groupCount)
			return false;
		ExpandableGroup group = (ExpandableGroup) groups.elementAt(m_groupIndex);
		return group.focusIndex == -1;
	}

	public final GroupInfo getSelectedGroup() {
		GroupInfo group =
			(m_groupIndex < 0 || m_groupIndex >= groups.size() ?
			 null :
			 ( (ExpandableGroup) groups.elementAt(m_groupIndex)).node);
		return group;
	}

	/**
	 * Null when the header has focus, the group is empty or focusIndex is out of range.
	 */
	public final Contact2 getFocusedContact() {
		int groupCount = groups.size();
		if (groupCount == 0 || m_groupIndex >= groupCount || m_groupIndex < 0)
			return null;
		ExpandableGroup group = (ExpandableGroup) groups.elementAt(m_groupIndex);
		int friendCount = group.children.size();
		return group.focusIndex == -1 ? null : (friendCount != 0 &&
											   group.focusIndex < friendCount ? ( (CommonFriendItem)
												   group.children.elementAt(
				group.focusIndex)).getFriend() : null);
	}

	public final int getSelectedGroupSize() {
		int groupCount = groups.size();
		if (groupCount == 0 || m_groupIndex >= groupCount || m_groupIndex < 0)
			return 0;
		ExpandableGroup group = (ExpandableGroup) groups.elementAt(m_groupIndex);
		return group.children.size();
	}

	/**
	 * Records the press y as the drag origin and returns 1 when the point is inside the view, else
	 * 0.
	 */
	public final int handlePointerPress(int pressedX, int pressedY) {
		m_lastMouseY = pressedY;
		return CommonUtils.isInRect(pressedX, pressedY, x, y, width, height) ? 1 : 0;
	}

	/**
	 * The tap handler. It maps a press to a search row, a group header or a friend row. It returns 3
	 * when something was hit, 0 otherwise.
	 */
	public final int handlePointerRelease(int pressedX, int pressedY) {
		CommonFriendItem friend;
		ExpandableGroup group;
		// In group mode hit areas start at m_groupScroll and grow by header and row heights as the
		// loop walks the groups.
		int contentOffset = m_groupScroll;
		if (searching) {
			// Search rows start at the view's y and are shifted by m_contactScroll.
			int groupOffset = y;
			int itemHeight = CommonFriendItem.getItemHeight();
			for (int i = 0, listSize = contacts.size(); i < listSize; ++i) {
				friend = (CommonFriendItem) contacts.elementAt(i);
				if (CommonUtils.isInRect(pressedX, pressedY, x, groupOffset + m_contactScroll,
											 width, itemHeight)) {
					// The first tap on a row selects it; a tap on the selected row sends event
					// 113.
					if (m_selectedIndex != i) {
						m_selectedIndex = i;
						friend.pressPrimary();
					} else { // 单击已经选中的好友
						sendEvent(113, this);
					}
					return 3;
				}
				groupOffset += itemHeight;
			}
		} else {
			for (int i = 0, groupCount = groups.size(); i < groupCount; ++i) {
				group = (ExpandableGroup) groups.elementAt(i);
				// In edit mode only the stranger group's header is tested, not its rows.
				boolean disableFriendScroll = editing ? group.node.getId().equals(EmoticonTable.intMaxMinus1Text) : false;
				int n = disableFriendScroll ? 0 : group.children.size();
				if (CommonUtils.isInRect(pressedX, pressedY, x, contentOffset, width,
											 group.getMinHeight())) {
					// Tapping the header that already has focus toggles the group; another header
					// only takes focus.
					if (m_groupIndex == i && group.focusIndex == -1) {
						toggleGroup();
						if (!group.expanded) {
							ExpandableGroup lastGroup = (ExpandableGroup)
														groups.elementAt(groups
								.size() - 1);
							// After a collapse, the new bottom is the last group's painted bottom
							// minus one header height per hidden row (unless the collapsed group
							// is last), and the scroll is raised so no gap shows below, but never
							// above 0.
							int friendCount = editing ? group.selectedCount :
								group.children.size();
							int contactsBottom = lastGroup.getY() +
								lastGroup.getHeight();
							if (m_groupIndex != groups.size() - 1) {
								contactsBottom -= friendCount * group.getMinHeight();
							}
							if (contactsBottom + m_groupScroll < height) {
								m_groupScroll += height - contactsBottom -
									m_groupScroll;
							}
							if (m_groupScroll > 0) {
								m_groupScroll = 0;
								return 3;
							}
						}
						return 3;
					}
					m_groupIndex = i;
					group.focusIndex = -1;
					return 3;
				} else if (group.expanded && n > 0) {
					// Rows start below the header.
					contentOffset += group.getMinHeight();
					for (int j = 0; j < n; ++j) {
						friend = (CommonFriendItem) group.children.elementAt(j);
						// In edit mode, level-0 rows of the recent and blacklist groups take no
						// space and are skipped; in other groups the first level-0 row ends the
						// scan of that group.
						if (editing && friend.getLevelCode() == 0) {
							// 编辑时只有最近联系人和黑名单分组跳过不可选中的好友
							if (!EmoticonTable.minIntText.equals(group.node.getId()) &&
								!EmoticonTable.intMaxText.equals(
									group.node.getId()))
							{
								break;
							}
						} else {
							if (CommonUtils.isInRect(pressedX, pressedY, x,
														 contentOffset,
														 width,
														 friend.getMinHeight())) {
								// A tap on the focused row sends event 113; on another row it
								// moves focus there and calls pressPrimary.
								if (m_groupIndex == i && group.focusIndex == j) {
									// 单击同一个item，有点像双击，否则仅表明鼠标按过。
									sendEvent(113, this);
									return 3;
								}
								m_groupIndex = i;
								group.focusIndex = j;
								friend.pressPrimary();
								return 3;
							}
							contentOffset += friend.getMinHeight();
						}
					}
				} else {
					contentOffset += group.getMinHeight();
				}
			}
		}
		return 0;
	}

	/**
	 * needsLayout stops paint from re-clamping to the selection while the user drags.
	 */
	public final int handlePointerDrag(int draggedX, int draggedY) {
		// Content height: in search mode the row pitch times all rows but the last plus the last
		// row's height; in group mode the last group's painted y plus its height.
		int componentHeight = 0;
		needsLayout = true;
		int scrollOffset;
		int itemCount;
		if (searching) {
			scrollOffset = m_contactScroll;
			if ( (itemCount = contacts.size()) > 0) {
				CommonFriendItem friend = (CommonFriendItem) contacts.lastElement();
				componentHeight = CommonFriendItem.getItemHeight() * (contacts.size() - 1) +
					friend.getHeight();
			}
		} else {
			itemCount = groups.size();
			ExpandableGroup group = (ExpandableGroup) groups.elementAt(itemCount - 1);
			componentHeight = group.getY() + group.getHeight();
			scrollOffset = m_groupScroll;
		}
		// Scrolling happens only when content is taller than the view or the list is already
		// scrolled.
		if (itemCount != 0 && (scrollOffset != 0 || componentHeight + scrollOffset > height)) {
			// The offset follows the pointer and is clamped between height - content and 0: view
			// 100, content 250, offset -40, a drag from y 60 to 30 gives -70; it stops at 0 going
			// down and at -150 going up.
			int newOffset = scrollOffset + (draggedY - m_lastMouseY);
			m_lastMouseY = draggedY;
			if (componentHeight + newOffset < height) {
				newOffset = height - componentHeight;
			}
			if (newOffset > 0) {
				newOffset = 0;
			}
			if (searching) {
				m_contactScroll = newOffset;
			} else {
				m_groupScroll = newOffset;
			}
			return 3;
		}
		return 1;
	}

	/**
	 * Moves focus one step up: from a header to the last row of the previous group when that is
	 * expanded and non-empty, else to its header; from a row to the row above or to its own
	 * header. In edit mode level-0 rows are skipped, and pressPrimary is called on a newly focused
	 * row.
	 */
	private void moveUp() {
		int groupCount = groups.size();
		if (m_groupIndex < 0 || m_groupIndex >= groupCount) {
			return;
		}
		ExpandableGroup group = (ExpandableGroup) groups.elementAt(m_groupIndex);
		if (group.focusIndex == -1) // 焦点在分组标题上。
		{
			if (m_groupIndex == 0) { // 已经位于最顶端。
				return;
			}
			ExpandableGroup prevGroup = (ExpandableGroup) groups.elementAt(
				m_groupIndex - 1);
			int prevGroupTotalFriends = prevGroup.children.size();
			// If skipping reaches -1, the previous group keeps header focus and no row is pressed.
			if (prevGroupTotalFriends > 0 && prevGroup.expanded) {
				prevGroup.focusIndex = prevGroupTotalFriends -
					1;
				if (editing) {
					for (int j = prevGroup.focusIndex; j >= 0; --j) {
						if (((CommonFriendItem) prevGroup.children.elementAt(j)).getLevelCode() ==
							0) {
							--prevGroup.focusIndex;
						} else {
							break;
						}
					}
				}
				if (prevGroup.focusIndex >= 0)
				( (CommonFriendItem) prevGroup.children.elementAt(
					prevGroup.focusIndex)).pressPrimary(); // Focus the last item.
			}
			--m_groupIndex;
			return;
		}
		// 群组已经展开。
		if (group.expanded) {
			// Row 0 moves focus to its own header, not to the group above.
			if (group.focusIndex == 0) {
				group.focusIndex = -1;
				return;
			}
			--group.focusIndex;
			if (editing) {
				for (int j = group.focusIndex; j >= 0; --j) {
					if (((CommonFriendItem) group.children.elementAt(j)).getLevelCode() == 0) {
						--group.focusIndex;
					} else {
						break;
					}
				}
			}
			if (group.focusIndex >= 0)
			( (CommonFriendItem) group.children.elementAt(
				group.focusIndex)).pressPrimary();
		}
	}

	/**
	 * Moves focus one step down: into the first focusable row of an expanded group, from row to
	 * row, and past the last row on to the next group. In the last group focus cannot pass its
	 * last row.
	 */
	private void moveDown() {
		int groupCount = groups.size();
		if (m_groupIndex < 0 || m_groupIndex >= groupCount) {
			return;
		}
		ExpandableGroup group = (ExpandableGroup) groups.elementAt(m_groupIndex);
		int focusedGroupTotalFriends = group.children.size();
		if (group.focusIndex == -1) {
			// 焦点在分组标题上。
		} else {
			++group.focusIndex;
			if (editing) {
				// j keeps the starting row; if skipping level-0 rows runs off the end of the last
				// group, focus returns to it.
				int j = group.focusIndex - 1;
				for (int k = group.focusIndex; k <
					 group.children.size(); ++k) {
					if (((CommonFriendItem) group.children.elementAt(k)).getLevelCode() == 0) {
						++group.focusIndex;
					} else {
						break;
					}
				}
				if (group.focusIndex == group.children.size() &&
					m_groupIndex == groups.size() - 1
					) {
					group.focusIndex = j;
					return;
				}
			}
			// 已经位于分组最底部。
			if (group.focusIndex >= focusedGroupTotalFriends) {
				if (m_groupIndex < groupCount - 1) {
					group.focusIndex = -1;
				}
				++m_groupIndex;
				if (m_groupIndex > groupCount - 1) {
					m_groupIndex = groupCount - 1;
				}
				if (group.focusIndex > focusedGroupTotalFriends - 1) {
					group.focusIndex = focusedGroupTotalFriends - 1;
				}
			} else {
				( (CommonFriendItem) group.children.elementAt(
					group.focusIndex)).pressPrimary();
			}
			return;
		}
		// With header focus in edit mode, selectedCount decides whether the group has rows to
		// enter.
		if (editing && focusedGroupTotalFriends > 0) {
			focusedGroupTotalFriends = group.selectedCount;
		}
		if (focusedGroupTotalFriends > 0 && group.expanded) {
			group.focusIndex = 0;
			if (editing) {
				for (int k = group.focusIndex; k < group.children.size();
					 ++k) {
					if (((CommonFriendItem) group.children.elementAt(k)).getLevelCode() == 0) {
						++group.focusIndex;
					} else {
						break;
					}
				}
			}
			( (CommonFriendItem) group.children.elementAt(
				group.focusIndex)).pressPrimary();
			return;
		}
		// A collapsed or empty group passes focus to the next group; at the end the last group
		// stays current.
		++m_groupIndex;
		if (m_groupIndex > groupCount - 1) {
			m_groupIndex = groupCount - 1;
		}
	}

	/**
	 * Flips the current group's expanded state and always moves focus to its header.
	 */
	private void toggleGroup() {
		if (m_groupIndex < 0 || m_groupIndex >= groups.size()) {
			return;
		}
		ExpandableGroup group = (ExpandableGroup) groups.elementAt(m_groupIndex);
		group.expanded = !group.expanded;
		group.focusIndex = -1;
	}

	/**
	 * Extra pixels per row beside the font height, used for header height and for rows per page.
	 */
	private static final int FRIEND_ITEM_LEVEL = 8;
	public final int handleKey(int command) {
		int enableUiAction = 0;
		// It clears needsLayout so paint clamps the scroll to the selection again. It returns 3 when
		// the view needs a redraw.
		needsLayout = false;
		switch (command) {
			case 7: // 上翻页
				if (searching) {
					// A page press may only bring the selection back into view; only when clamping
					// changed nothing does the selection move a page.
					if ( !clampContactScroll()) {
						// Rows per page: view 100 and row height 25 give 4 steps up.
						int itemsPerPage = height / (fontHeight + FRIEND_ITEM_LEVEL);
						for (int i = 0; i < itemsPerPage; ++i) {
							if (m_selectedIndex > 0) {
								--m_selectedIndex;
							}
						}
						if (m_selectedIndex >= 0)
							((CommonFriendItem) contacts.elementAt(m_selectedIndex)).pressPrimary();
					}
				} else if ( !clampGroupScroll()) {
					int itemsPerPage = height / (fontHeight + FRIEND_ITEM_LEVEL);
					for (int i = 0; i < itemsPerPage; ++i) {
						moveUp();
					}
				}
				ActionCodes.reportEntry(93);
				break;
			case 9: // 下翻页
				if (searching) {
					if ( !clampContactScroll()) {
						int itemHeight = CommonFriendItem.getItemHeight();
						// itemsTotal is the selected row's top on screen, so itemsPerPage counts
						// the rows above it in view; the selection moves down two pages minus
						// those rows, the scroll is clamped to it, then it steps back one page.
						// Example with at least 11 results, rows 20 high, view 100, scroll 0 and
						// row 2 selected: it moves 8 to row 10, the clamp sets -120, it steps back
						// to row 5, and the next paint clamps to -100, showing rows 5 to 9.
						int itemsTotal = m_contactScroll + m_selectedIndex * itemHeight;
						int itemsPerPage = itemsTotal / itemHeight;
						int pageItems = height / itemHeight;
						int itemsToMove = (pageItems << 1) - itemsPerPage;
						for (int i = 0; i < itemsToMove; ++i) {
							++m_selectedIndex;
							// Reaching the end leaves the last row selected and returns at once,
							// without the page report.
							if (m_selectedIndex > contacts.size() - 1) {
								--m_selectedIndex;
								if (m_selectedIndex >= 0)
									( (CommonFriendItem)
									 contacts.elementAt(m_selectedIndex)).pressPrimary();
								return 3;
							}
						}
						clampContactScroll();
						for (int i = 0; i < pageItems; ++i) {
							if (m_selectedIndex > 0) {
								--m_selectedIndex;
							}
						}
						( (CommonFriendItem) contacts.elementAt(m_selectedIndex)).pressPrimary();
					}
				} else if ( !clampGroupScroll()) {
					ExpandableGroup group = (ExpandableGroup) groups.elementAt(m_groupIndex);
					String groupId = group.node.getId();
					int focusIndex = group.focusIndex;
					// Group mode follows the same plan with moveDown and moveUp, reading the focus
					// position from the group's painted y and counting rows in edit mode as
					// clampGroupScroll does.
					if (editing &&
						(EmoticonTable.minIntText.equals(groupId) || EmoticonTable.intMaxText.equals(groupId))) {
						focusIndex = group.focusIndex != -1 ? 0 : focusIndex;
						for (int j = 0; j < group.focusIndex; ++j) {
							if (((CommonFriendItem) group.children.elementAt(j)).getLevelCode() != 0)
								++focusIndex;
						}
					}
					int itemHeight = CommonFriendItem.getItemHeight();
					// The bottom of the focused row on screen, minus 3 pixels, decides how many
					// rows lie above it.
					int groupBottom = m_groupScroll + group.getY() + (focusIndex + 1) *
						itemHeight -
						4 + 1;
					int itemsPerPage = groupBottom / itemHeight;
					int pageItems = height / itemHeight;
					int itemsToMove = (pageItems << 1) - itemsPerPage;
					for (int i = 0; i < itemsToMove; ++i)
						moveDown();
					clampGroupScroll();
					group = (ExpandableGroup) groups.elementAt(m_groupIndex);
					int n = group.totalCount - 1;
					String groupIndex2 = EmoticonTable.intMaxText;
					// When the page lands in the blacklist group and focus is on its last
					// focusable row (the last non-zero level row in edit mode), or that group is
					// empty or collapsed, the step back is skipped.
					if (groupIndex2.equals( (group.node).getId())) {
						if (group.totalCount == 0) {
							return 3;
						}
						if (!group.expanded) {
							return 3;
						}
						if (editing) {
							for (int i = 0; i < group.totalCount; ++i) {
								if (((CommonFriendItem) group.children.elementAt(i)).getLevelCode() != 0)
									n = i;
							}
						}
						if (n == group.focusIndex) {
							return 3;
						}
					}
					for (int i = 0; i < pageItems; ++i) {
						moveUp();
					}
				}
				ActionCodes.reportEntry(94);
				break;
			case 11: // 选择
				if (searching) {
					// With no results the select key does nothing; otherwise it sends event 113,
					// except that a focused header toggles its group.
					if (contacts.size() <= 0) {
						break;
					}
				} else if (isGroupCollapsed()) {
					toggleGroup();
					break;
				}
				sendEvent(113, this);
				break;
			case 16: // 上
				if (searching) {
					// Up from no selection leaves none selected.
					if (m_selectedIndex > 0) {
						--m_selectedIndex;
						CommonFriendItem friend =
							(CommonFriendItem) contacts
							.elementAt(m_selectedIndex);
						friend.pressPrimary();
					}
				} else {
					moveUp();
				}
				return 3;
			case 17: // 下
				enableUiAction = 3;
				if (searching) {
					// From no selection (-1) the down key selects row 0; at the last row it
					// returns 0 and nothing changes.
					++m_selectedIndex;
					if (m_selectedIndex > contacts.size() - 1) {
						--m_selectedIndex;
						return 0;
					}
					CommonFriendItem friend =
						(CommonFriendItem) contacts
						.elementAt(m_selectedIndex);
					friend.pressPrimary();
					return enableUiAction;
				}
				moveDown();
				return enableUiAction;
			case 18: // 展开或折叠分组
				ActionCodes.reportEntry(62);
				toggleGroup();
				break;
			// Unhandled commands return 0; every case that ends in break returns 3.
			default:
				return enableUiAction;
		}
		enableUiAction = 3;
		return enableUiAction;
	}

}
