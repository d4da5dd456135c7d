/*
 * Runs the contact-list screen: a ContactListView, a loading text, an empty-state hint with two
 * add-friend buttons, a reusable options PopupMenu and a search field that exists only while
 * searching. The constructor subscribes to store events 4, 0, 2 and 15, which reach onItemAction
 * and onItemsAction and add, update or remove groups and contacts in buddyList, then push the
 * online count to the owning PrinofenHomePage. Key presses and Message2 events from menus and
 * dialogs meet in handleKey and dispatchEvent, which match the chosen menu label and then enqueue
 * a Request on the shared agent, open a submenu or ConfirmDialog as a floater (event 13), or write
 * a KeyValue setting to account store 10. Replies to enqueued requests come back through
 * handleServerResponse. The weather dialog and the suggested-friends prompt share the flags
 * firstLoad, weatherShown and weatherChecked, so each shows at most once per page through the
 * store-event path.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.util.Hashtable;
import java.util.Vector;

public final class BuddyListPage extends ChatPanel {
    /**
     * Exists only in search mode: created when search starts from key 10 or the find menu entry,
     * and set back to null by onRightKey, which is why case 106 checks it before filtering.
     */
    private EditField searchField;
    /**
     * Shows the match count as "查找结果(n):" above the list while searching; it is created and
     * dropped together with searchField.
     */
    private WrappedTextItem searchResultLabel;
    /**
     * Its searching flag decides which keys, menu entries and contact lookups apply in the rest of
     * this class.
     */
    public ContactListView buddyList;
    /**
     * Added in the constructor and removed by onItemsAction when the first batch of contact (event
     * 0) items arrives.
     */
    private WrappedTextItem loadingText;
    /**
     * Created in the constructor but only added when an event-0 batch is empty; relayout rebuilds
     * it at the new width when it is showing.
     */
    private WrappedTextItem emptyHintText;
    private LabelButton addFromContactsButton;
    private LabelButton addByNumberButton;
    /**
     * Built once in the constructor; onLeftKey clears and refills it each time, so its entries
     * always match the current search and contact state.
     */
    private PopupMenu actionMenu;
    /**
     * Groups whose delete request was enqueued in dispatchEvent case 30 but whose removal event
     * has not arrived yet; the move-to-group dialog skips these ids, and the remove handlers take
     * them out again.
     */
    private Vector pendingDeletedGroups;
    /**
     * Set after the weather dialog has been shown once, so later weather items on event 15 never
     * open a second dialog on this page.
     */
    private boolean weatherShown;
    /**
     * Set once the event-15 path has shown either the weather dialog or the suggested-friends
     * prompt, so the prompt runs at most once from that path.
     */
    public boolean weatherChecked;
    /**
     * Read once in the constructor; a weather item whose first date cell equals this stored value
     * is not shown again.
     */
    private KeyValue lastWeatherDate;
    /**
     * True until the first contact-update batch (event 0, action 1) is handled while the service
     * agreement is not accepted; that batch alone may start the weather request or the
     * suggestions.
     */
    private boolean firstLoad;
    /**
     * Static, so failures of the weather request are counted across all pages;
     * handleServerResponse stops re-requesting once it reaches 5, and nothing in this class resets
     * it.
     */
    private static int retryCount = 0;

    /**
     * Refills the options menu on each left soft key press. In search mode only four entries
     * appear; otherwise contact-dependent entries appear only when the list has at least one
     * contact.
     */
    protected final void onLeftKey() {
        // Account store 9 is read as UserInfo records; users[0] must exist here because its
        // service level is read unconditionally below.
        StorableItem[] users = (StorableItem[]) PrinofenContext.getPrinofenAgent().getAccounts(9);
        actionMenu.clearItems();
        if (buddyList.searching) {
            actionMenu.addItem("我的状态", true);
            actionMenu.addItem("添加好友", true);
            actionMenu.addItem("设置", true);
            actionMenu.addItem("帮助", true);
        } else {
            actionMenu.addItem("我的状态", true);
            actionMenu.addItem("添加好友", true);
            actionMenu.addItem("组管理", true);
            if (buddyList.m_totalContacts > 0) {
                actionMenu.addItem("好友管理", true);
                actionMenu.addItem("多人操作", true);
                actionMenu.addItem("群发短信", false);
                actionMenu.addItem("特色短信", true);
            }
            actionMenu.addItem("设置", true);
            // The service entry appears whenever the service level is anything but an empty
            // string; because "".equals(null) is false, a null level also shows it.
            if (!"".equals(((UserInfo) users[0]).getServiceLevel())) {
                actionMenu.addItem("服务", true);
            }
            actionMenu.addItem("推荐好友下载", false);
            actionMenu.addItem("帮助", true);
            actionMenu.addItem("切换帐户", false);
            actionMenu.addItem("退出", false);
        }
        // The menu takes the full page width and is capped at the height of five items plus 7
        // pixels, so longer lists need more than one screen of menu.
        actionMenu.setWidth(this.width);
        actionMenu.setMaxHeight(PopupMenu.calcItemHeight(5) + 7);
        actionMenu.relayout();
        // Anchors the menu just above the soft-key row: for a 320-pixel screen, a 20-pixel row and
        // a 107-pixel menu, y = 320 - 20 - 107 = 193.
        actionMenu.setY(Prinofen.getScreenHeight() - ChatPanel.getRowHeight() - actionMenu.getHeight());
        getOwner().dispatchEvent(createFloaterEvent((SimpleItem) actionMenu));
    }

    /**
     * The right soft key leaves search mode when searching; otherwise it opens the same target
     * (108 with {null, this}) as the tips entry in dispatchEvent.
     */
    protected final void onRightKey() {
        if (buddyList.searching) {
            buddyList.searching = false;
            setRightText("短信宝典");
            // Both search widgets are removed and nulled here, so every other use of searchField
            // and searchResultLabel must first check searching or null.
            removeChild(searchResultLabel);
            removeChild(searchField);
            searchResultLabel = null;
            searchField = null;
            // Gives the list back the whole page above the soft-key row, undoing the height
            // reduction made when search started.
            buddyList.setY(0);
            buddyList.setHeight(this.height - getRowHeight());
            return;
        }
        getOwner().dispatchEvent(createTargetEvent(108, new Object[]{null, this}));
    }

    /**
     * Builds all widgets but shows only loadingText at first; the empty-state hint and buttons or
     * the list are added later by onItemsAction once contact data arrives.
     */
    public BuddyListPage(CompositeComponent owner, int x, int y, int width, int height) {
        super(owner, x, y, width, height, null);
        pendingDeletedGroups = new Vector(3);
        firstLoad = true;
        buddyList = new ContactListView(this, x, 0, width, getContentHeight());
        loadingText = new WrappedTextItem(this, (x + 5), 4, (width - (x + 5)), 0, "正在加载，请稍候...", 0);
        addChild(loadingText);
        emptyHintText = new WrappedTextItem(this, (x + 5), 4, (width - (x + 5)), 0, "您还没有任何好友，赶快添加好友，畅聊飞信，尊享无限免费短信吧！\n", 0);
        // Both buttons start just below the hint text, 4 pixels from the top plus the hint's
        // wrapped height.
        int addFriendY = 4 + emptyHintText.getHeight();
        addFromContactsButton = new LabelButton(this, 0, addFriendY, "从通讯录添加");
        addByNumberButton = new LabelButton(this, 0, addFriendY, "按号码添加");
        // The number button copies the contacts button's width so the two stack as equal-width
        // buttons; both then grow by one font height.
        int buttonWidth = addFromContactsButton.getWidth();
        addByNumberButton.setWidth(buttonWidth);
        addFromContactsButton.extendHeight(fontHeight);
        addByNumberButton.extendHeight(fontHeight);
        // The second button is placed below the first by adding the first button's height to the
        // running y value.
        addFromContactsButton.setY(addFriendY);
        addFriendY += addFromContactsButton.getHeight();
        addByNumberButton.setY(addFriendY);
        addFriendY += addByNumberButton.getHeight();
        // buttonWidth is reused to hold the centred x: for a page 240 pixels wide and a 100-pixel
        // button, x = (240 - 100) >> 1 = 70.
        buttonWidth = (this.width - buttonWidth) >> 1;
        addByNumberButton.setX(buttonWidth);
        addFromContactsButton.setX(buttonWidth);
        // The y of 500 is only a start value; onLeftKey and relayout move the menu to sit above
        // the soft-key row before it is shown.
        actionMenu = new PopupMenu(this, 0, 500, 0, PopupMenu.calcItemHeight(5) + 7);
        // Restores the show-online-only choice that saveShowOnlineOnly stores; "1" turns buddyList
        // editing on, the same state the show-online menu entry sets.
        KeyValue v = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.SHOW_ONLINE_ONLY_KEY, 10);
        lastWeatherDate = (KeyValue) Prinofen.getPrinofenAgent().findAccount(Constants.LAST_WEATHER_DATE, 10);
        if (v != null) {
            buddyList.setEditing("1".equals(v.getValue()));
        }
        setLeftText("选项");
        setRightText("短信宝典");
        // Subscribes to the four store event types handled by onItemAction and onItemsAction: 4
        // carries GroupInfo items, 0 and 2 carry Contact2 items, and 15 carries WeatherData.
        postListenerEvent(4);
        postListenerEvent(0);
        postListenerEvent(2);
        postListenerEvent(15);
        markDone(true);
    }

    /**
     * Returns 3 when this page handled the key, 1 when key 10 cannot start a search because the
     * list has no contacts, and otherwise whatever ChatPanel.handleKey returns.
     */
    public final int handleKey(int keyCode) {
        int result;
        switch (keyCode) {
            case 10: {
                ActionCodes.reportEntry(61);
                // While already searching, key 10 only moves or keeps focus in the search field
                // and clears the list selection; if the field already has focus, the key goes on
                // to the field.
                if (buddyList.searching) {
                    if (getCurrentItem() == searchField) {
                        buddyList.m_selectedIndex = -1;
                        searchField.handleKey(keyCode);
                    } else {
                        buddyList.m_selectedIndex = -1;
                        setCurrentItem(searchField);
                    }
                    result = 3;
                    break;
                }
                // Starting a search needs at least one contact; with none, the key is reported as
                // result 1 without any layout change.
                if (buddyList.m_totalContacts > 0) {
                    buddyList.searching = true;
                    setRightText("取消查找");
                    searchResultLabel = new WrappedTextItem(this, x + 5, 0, width, 0, "查找结果(", 2);
                    searchField = new EditField(this, "查找", "", x + 5, y, width, height, 0);
                    searchField.setMaxLength(64);
                    // The list moves down under the result label and shrinks by the field and
                    // label heights plus 2 pixels, and the field is pinned just above the soft-key
                    // row.
                    buddyList.setY(searchResultLabel.getY() + searchResultLabel.getHeight());
                    buddyList.setHeight(buddyList.getHeight() - searchField.getHeight() - searchResultLabel.getHeight() - 2);
                    searchField.setY(height - searchField.getHeight() - getRowHeight());
                    // Removing and re-adding the list puts the children in the order label, list,
                    // field.
                    removeChild(buddyList);
                    addChild(searchResultLabel);
                    addChild(buddyList);
                    addChild(searchField);
                    setCurrentItem(searchField);
                    // The field starts empty, so this first filter matches every contact and the
                    // label shows the full count, for example "查找结果(12):" with twelve contacts.
                    buddyList.filter(CommonUtils.trimText(searchField.getText()));
                    searchResultLabel.setText(new StringBuffer().append("查找结果(").append(buddyList.contacts.size())
                            .append("):").toString());
                    searchResultLabel.setWidth(width);
                    result = 3;
                    break;
                }
                result = 1;
                break;
            }
            case 16: {
                // Key 16 in the search field moves focus into the list and selects its first
                // match, but only when there is at least one match; the key is consumed either
                // way.
                if (buddyList.searching && getCurrentItem() == searchField) {
                    if (buddyList.contacts.size() > 0) {
                        setCurrentItem(buddyList);
                        if (buddyList.contacts.size() > 0) {
                            buddyList.m_selectedIndex = 0;
                        } else {
                            buddyList.m_selectedIndex = -1;
                        }
                    }
                    result = 3;
                    break;
                }
            }
            // otherwise falls through to the default handling
            default:
                result = super.handleKey(keyCode);
                break;
        }
        return result;
    }

    /**
     * Opens the suggestions target (27) with an empty contact array when fewer than 6 contacts are
     * online: for 5 online it opens, for 6 it does nothing.
     */
    private void showSuggestedFriends(int onlineCount) {
        if ((onlineCount < 6) || (onlineCount == 0 && this.buddyList.m_totalContacts > 0)) {
            getOwner().dispatchEvent(createTargetEvent(27, new Contact2[0]));
        }
    }

    /**
     * The base class handles the response first; then only weather failures, group-creation
     * success and recommendation results get extra handling here before the page repaints.
     */
    public final void handleServerResponse(Request request) {
        super.handleServerResponse(request);
        switch (request.getType()) {
            case 206:
                // A failed weather reply re-enqueues the request until five failures have been
                // counted: failures 1 to 4 retry, and the fifth returns at once without
                // repainting.
                if (request.getResponseCode() != 200) {
                    if (++retryCount >= 5) {
                        return;
                    }

                    requestWeather();
                }
                break;

            // Success of the request enqueued by the create-group case means the list is no longer
            // empty, so the empty-state hint and both buttons give way to the list.
            case 323:
                if (request.getResponseCode() == 200) {
                    if (containsChild(emptyHintText)) {
                        removeChild(emptyHintText);
                    }

                    if (containsChild(addByNumberButton)) {
                        removeChild(addByNumberButton);
                        removeChild(addFromContactsButton);
                    }
                    if (!containsChild(buddyList)) {
                        addChild(buddyList);
                    }
                }
                break;
            // Recommendation results go to target 27; a failed reply or a null result becomes an
            // empty array, so the receiver never gets null.
            case 356: {
                Contact2[] recommendContacts = null;
                if (request.getResponseCode() == 200) {
                    recommendContacts = (Contact2[]) request.getResult();
                }
                if (recommendContacts == null) {
                    recommendContacts = new Contact2[0];
                }
                getOwner().dispatchEvent(createTargetEvent(27, recommendContacts));
                break;
            }
            default:
                break;
        }
        repaint();
    }

    /**
     * Writes the show-online-only choice ("1" or "0") to account store 10, updating the stored
     * KeyValue in place when it exists and creating it otherwise; both paths end in addAccount.
     */
    private static void saveShowOnlineOnly(String value) {
        KeyValue flag;
        if ((flag = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.SHOW_ONLINE_ONLY_KEY, 10)) != null) {
            flag.setValue(value);
        } else {
            flag = new KeyValue(Constants.SHOW_ONLINE_ONLY_KEY, value);
        }
        PrinofenContext.getPrinofenAgent().addAccount(flag, 10);
    }

    /**
     * The city comes from the user's chosen city, then the stored city key, then a fixed default
     * code; the page is the request's listener, so failures return through handleServerResponse
     * case 206.
     */
    private void requestWeather() {
        Request weatherRequest = new Request(206, this);
        KeyValue locationSetting = (KeyValue) Prinofen.getPrinofenAgent().findAccount(Constants.USER_CITY, 10);
        if (locationSetting == null) {
            locationSetting = (KeyValue) Prinofen.getPrinofenAgent().findAccount(Constants.CITY_KEY, 10);
        }

        String location;
        if (locationSetting == null) {
            location = "CN.bj.10.";
        } else {
            location = locationSetting.getValue();
        }

        weatherRequest.setParam("city", location);
        Prinofen.getPrinofenAgent().enqueue(weatherRequest);
    }

    /**
     * Action 3 without an item clears all group rows (type 4) or resets the contact list (types 0
     * and 2). For other actions, 0 adds, 1 updates or renames and 2 removes, each cast to the item
     * class of that event type.
     */
    public final void onItemAction(StorableItem item, int eventType, int action) {
        if (action == 3) {
            if (eventType == 4) {
                buddyList.clearItems();
                return;
            }
            // After a contact reset, the owning home page gets the new online count, as after any
            // single contact change.
            if (eventType == 0 || eventType == 2) {
                buddyList.reset();
                ((PrinofenHomePage) getOwner()).setSessionCount(buddyList.m_onlineContacts);
            }
            return;
        }
        // A null item is ignored for all non-reset actions.
        if (item == null) {
            return;
        }
        if (eventType == 4) {
            if (action == 0) {
                buddyList.addGroup((GroupInfo) item);
            } else if (action == 1) {
                buddyList.renameGroup((GroupInfo) item);
            } else if (action == 2) {
                // A confirmed group removal takes that id out of pendingDeletedGroups, before and
                // after the list row is removed, so the move-to-group dialog no longer tracks it.
                int size = pendingDeletedGroups.size();
                for (int i = 0; i < size; i++) {
                    if (((GroupInfo) pendingDeletedGroups.elementAt(i)).getId().equals(((GroupInfo) item).getId())) {
                        pendingDeletedGroups.removeElementAt(i);
                        break;
                    }
                }
                buddyList.removeGroup((GroupInfo) item);
                int size2 = pendingDeletedGroups.size();
                for (int i = 0; i < size2; i++) {
                    GroupInfo group = (GroupInfo) pendingDeletedGroups.elementAt(i);
                    if (group.getId().equals(((GroupInfo) item).getId())) {
                        pendingDeletedGroups.removeElementAt(i);
                    }
                }
            }
        } else if (eventType == 0) {
            if (action == 0) {
                buddyList.addContactToGroups((Contact2) item);
            } else if (action == 1) {
                buddyList.updateContact((Contact2) item);
            } else if (action == 2) {
                buddyList.removeContactFromGroups((Contact2) item);
            }
            ((PrinofenHomePage) getOwner()).setSessionCount(buddyList.m_onlineContacts);
        } else if (eventType == 2) {
            if (action == 0) {
                buddyList.addContact((Contact2) item);
            } else if (action == 2) {
                buddyList.removeContact((Contact2) item);
            }
        } else if (eventType == 15 && !((PrinofenHomePage) getOwner()).isServiceAgreed()) {
            // The dialog needs at least 3 online contacts and a first date cell,
            // weatherInfo[0][0], that differs from the stored last date, so each forecast date is
            // shown once.
            if (!this.weatherShown && buddyList.m_onlineContacts >= 3) {
                String[][] weatherInfo = ((WeatherData) item).getRows();
                if (lastWeatherDate == null || !weatherInfo[0][0].equals(lastWeatherDate.getValue())) {
                    String cityName = ((WeatherData) item).getCity();
                    Hashtable param = new Hashtable();
                    param.put("WEATHER_DATA", weatherInfo);
                    boolean showWeatherInfo = true;
                    // A blank city name means the forecast failed: the dialog then shows a failure
                    // title and none of the forecast lines.
                    if (CommonUtils.isBlank(cityName)) {
                        cityName = "天气预报获取失败";
                        showWeatherInfo = false;
                    }
                    param.put("WEATHER_CITY", cityName);
                    // The left button sends target event 25 with the table holding the rows and
                    // the city; the right button sends Message2 12.
                    ConfirmDialog dialog = new ConfirmDialog(this, 1, "更多", createTargetEvent(25, param), "跳过", new Message2(12));
                    int offsetY = 0;
                    if (weatherInfo != null && weatherInfo[0] != null && showWeatherInfo) {
                        // Cells 1 to the end of the first row become centred lines. Cell 1 is
                        // replaced by a header of city, "今天" and the weekday of cell 0; the
                        // second-to-last cell is joined with the last and i steps past it. With 5
                        // cells, cell 1 is the header, 2 stays alone, and 3 and 4 share a line.
                        for (int i = 1; i < weatherInfo[0].length; i++) {
                            String line;
                            if (!CommonUtils.isBlank(line = weatherInfo[0][i])) {
                                if (i == 1) {
                                    StringBuffer buffer = new StringBuffer(3);
                                    buffer.append(cityName);
                                    buffer.append(" ");
                                    buffer.append("今天");
                                    buffer.append(" ");
                                    buffer.append("(");
                                    buffer.append(CommonUtils.getWeekdayName("-", weatherInfo[0][0]));
                                    buffer.append(")");
                                    line = buffer.toString();
                                } else if (i == weatherInfo[0].length - 2) {
                                    line = line + " " + weatherInfo[0][i + 1];
                                    i++;
                                }
                                // Lines stack downward from y 20, each offset by the height of the
                                // lines before it.
                                WrappedTextItem text = new WrappedTextItem(this, 0, offsetY + 20, this.width, 0, line, 0);
                                int textX = 0;
                                int textWidth = currentFont.stringWidth(text.getText());
                                // A line narrower than the page is centred: text 100 pixels wide
                                // on a 240-pixel page gets x = 70; a wider line stays at x 0.
                                if (this.width > textWidth) {
                                    textX = (this.width - textWidth) >> 1;
                                }
                                text.setX(textX);
                                dialog.addChild(text);
                                offsetY += text.getHeight();
                            }
                        }
                    }
                    Message2 floaterEvent = new Message2(13);
                    floaterEvent.setParam("floater", dialog);
                    getOwner().dispatchEvent(floaterEvent);
                    // Saving the shown date to store 10 is what lets later sessions skip this
                    // forecast.
                    Prinofen.getPrinofenAgent().addAccount(new KeyValue(Constants.LAST_WEATHER_DATE, String.valueOf(weatherInfo[0][0])), 10);
                    weatherShown = true;
                    weatherChecked = true;
                }
            }
            // When no dialog was shown on this pass, the suggested-friends prompt runs once
            // instead, and weatherChecked stops it from running again.
            if (!weatherChecked) {
                showSuggestedFriends(buddyList.m_onlineContacts);
                weatherChecked = true;
            }
        }
        repaint();
    }

    /**
     * Batch form of onItemAction with the same action and event meanings, applied to each item in
     * order; it also manages the loading and empty-state widgets and triggers first-load weather.
     */
    public final void onItemsAction(StorableItem[] items, int eventType, int action) {
        if (action == 3) {
            if (eventType == 4) {
                buddyList.clearItems();
                return;
            }
            if (eventType == 0 || eventType == 2) {
                buddyList.reset();
                ((PrinofenHomePage) getOwner()).setSessionCount(buddyList.m_onlineContacts);
            }
            return;
        }
        if (items == null) {
            return;
        }
        if (eventType == 4) {
            if (action == 0) {
                for (int i = 0; i < items.length; i++) {
                    buddyList.addGroup((GroupInfo) items[i]);
                }
            } else if (action == 1) {
                for (int i = 0; i < items.length; i++) {
                    buddyList.renameGroup((GroupInfo) items[i]);
                }
            } else if (action == 2) {
                for (int i = 0; i < items.length; i++) {
                    buddyList.removeGroup((GroupInfo) items[i]);
                    int size = pendingDeletedGroups.size();
                    // After a removal, j and size both step back so the next element, which
                    // shifted into slot j, is still checked; every duplicate of the id is removed.
                    for (int j = 0; j < size; ++j) {
                        GroupInfo group = (GroupInfo) pendingDeletedGroups.elementAt(j);
                        if (group.getId().equals(((GroupInfo) items[i]).getId())) {
                            pendingDeletedGroups.removeElementAt(j);
                            j--;
                            size--;
                        }
                    }
                }
            }
        } else if (eventType == 0) {
            // The first contact batch of any kind ends the loading state.
            if (containsChild(loadingText)) {
                removeChild(loadingText);
            }
            // An empty batch shows the empty-state hint and both add buttons in place of the list;
            // a non-empty batch reverses that. Checking addByNumberButton alone works because the
            // two buttons are always added and removed together.
            if (items.length == 0) {
                if (containsChild(buddyList)) {
                    removeChild(buddyList);
                }
                if (!containsChild(emptyHintText)) {
                    addChild(emptyHintText);
                }
                if (!containsChild(addByNumberButton)) {
                    addChild(addFromContactsButton);
                    addChild(addByNumberButton);
                }
            } else {
                if (containsChild(emptyHintText)) {
                    removeChild(emptyHintText);
                }
                if (containsChild(addByNumberButton)) {
                    removeChild(addByNumberButton);
                    removeChild(addFromContactsButton);
                }
                if (!containsChild(buddyList)) {
                    addChild(buddyList);
                }
            }
            if (action == 0) {
                for (int i = 0; i < items.length; i++) {
                    buddyList.addContactToGroups((Contact2) items[i]);
                }
            } else if (action == 1) {
                PrinofenHomePage homePage = (PrinofenHomePage) getOwner();
                // The online count is read before this batch's updates are applied, so it reflects
                // the state before these contacts change.
                int count = buddyList.m_onlineContacts;
                boolean hasWeatherData = count >= 3;
                // On the first update batch before the agreement is accepted, 3 or more online
                // contacts start the weather request; fewer show suggestions right away.
                if (firstLoad && !homePage.isServiceAgreed()) {
                    firstLoad = false;
                    if (hasWeatherData) {
                        requestWeather();
                    } else {
                        showSuggestedFriends(count);
                    }
                } else if (homePage.isRegistering() && hasWeatherData) {
                    requestWeather();
                    homePage.resetRegistering(false);
                }
                for (int i = 0; i < items.length; i++) {
                    buddyList.updateContact((Contact2) items[i]);
                }
            } else if (action == 2) {
                for (int i = 0; i < items.length; i++) {
                    buddyList.removeContactFromGroups((Contact2) items[i]);
                }
            }
        } else if (eventType == 2) {
            if (action == 0) {
                for (int i = 0; i < items.length; i++) {
                    buddyList.addContact((Contact2) items[i]);
                }
            } else if (action == 2) {
                for (int i = 0; i < items.length; i++) {
                    buddyList.removeContact((Contact2) items[i]);
                }
            }
        }
        ((PrinofenHomePage) getOwner()).setSessionCount(buddyList.m_onlineContacts);
        repaint();
    }

    /**
     * Re-fits the page after a size change. When the empty state is showing, all children are
     * removed and the hint and both buttons are rebuilt at the new width, using the same
     * arithmetic as the constructor.
     */
    public final void relayout() {
        if (containsChild(emptyHintText)) {
            // removeAllChildren also drops anything else on the page, and only the hint and the
            // two buttons are added back.
            removeAllChildren();

            emptyHintText = null;
            addFromContactsButton = null;
            addByNumberButton = null;

            int dx = x + 5;
            emptyHintText = new WrappedTextItem(this, dx, 4, width - dx, 0, "您还没有任何好友，赶快添加好友，畅聊飞信，尊享无限免费短信吧！\n", 0);
            int dy = 4 + emptyHintText.getHeight();
            addFromContactsButton = new LabelButton(this, 0, dy, "从通讯录添加");
            addByNumberButton = new LabelButton(this, 0, dy, "按号码添加");
            int dw = addFromContactsButton.getWidth();
            addByNumberButton.setWidth(dw);
            addFromContactsButton.extendHeight(fontHeight);
            addByNumberButton.extendHeight(fontHeight);
            addFromContactsButton.setY(dy);
            dy += addFromContactsButton.getHeight();
            addByNumberButton.setY(dy);
            dy += addByNumberButton.getHeight();
            dw = (this.width - dw) >> 1;
            addByNumberButton.setX(dw);
            addFromContactsButton.setX(dw);
            addChild(emptyHintText);
            addChild(addByNumberButton);
            addChild(addFromContactsButton);

        }
        // The list always gets the full content height again, then every friend row in every group
        // refreshes itself.
        buddyList.setHeight(getContentHeight());

        ContactListView list = buddyList;
        for (int i = 0; i < list.groups.size(); i++) {
            ExpandableGroup group = (ExpandableGroup) list.groups.elementAt(i);
            for (int j = 0; j < group.children.size(); j++) {
                ((CommonFriendItem) group.children.elementAt(j)).refresh();
            }
        }
        actionMenu.setWidth(this.width);
        // Unlike onLeftKey, which sets a maximum height, this sets the menu's height outright
        // before re-anchoring it above the soft-key row.
        actionMenu.setHeight(PopupMenu.calcItemHeight(5) + 7);
        actionMenu.relayout();
        actionMenu.setY(Prinofen.getScreenHeight() - ChatPanel.getRowHeight() - actionMenu.getHeight());
    }

    public final void dispatchEvent(Message2 event) {
        // loops only when a replacement event has to be handled in place of the current one
        while (true) {
            // The contact acted on comes from the search matches while searching, and from the
            // focused row otherwise; it stays null when nothing is selected.
            Contact2 selectedContact = null;
            if (buddyList != null) {
                if (buddyList.isSearching()) {
                    selectedContact = buddyList.getSelectedContact();
                } else {
                    selectedContact = buddyList.getFocusedContact();
                }
            }
            switch (event.getType()) {
                // Confirmation of the unsubscribe dialog (event 26) enqueues request 306 with this
                // page as listener.
                case 26:
                    Prinofen.getPrinofenAgent().enqueue(new Request(306, this));
                    return;
                case 28: {
                    // Confirmation of the create-group dialog: the trimmed name is sent as request
                    // 323, whose success handleServerResponse turns into showing the list. An
                    // invalid name leaves the switch, and the method returns with no request.
                    String groupName = CommonUtils.trimText(((EditField) event.getParam("object")).getText());
                    if (isValidGroupName(groupName)) {
                        Request request = new Request(323, this);
                        request.setParam("buddylistName", groupName);
                        PrinofenContext.getPrinofenAgent().enqueue(request);
                        ActionCodes.reportEntry(11);
                        return;
                    }
                    break;
                }
                case 29: {
                    String groupName = CommonUtils.trimText(((EditField) event.getParam("object")).getText());
                    // Renaming to the selected group's current name sends nothing; otherwise
                    // request 325 carries the group id and the new name.
                    if (buddyList.getSelectedGroup().getName().equals(groupName)) {
                        return;
                    }
                    if (isValidGroupName(groupName)) {
                        Request request = new Request(325, null);
                        request.setParam("buddylistId", Integer.valueOf(buddyList.getSelectedGroup().getId()));
                        request.setParam("buddylistName", groupName);
                        PrinofenContext.getPrinofenAgent().enqueue(request);
                        ActionCodes.reportEntry(14);
                        return;
                    }
                    break;
                }
                case 30: {
                    // The group joins pendingDeletedGroups before request 324 is enqueued, so a
                    // move-to-group dialog opened before the removal event arrives already skips
                    // it.
                    GroupInfo group = buddyList.getSelectedGroup();
                    pendingDeletedGroups.addElement(group);
                    Request request = new Request(324, null);
                    request.setParam("buddylistId", Integer.valueOf(group.getId()));
                    PrinofenContext.getPrinofenAgent().enqueue(request);
                    ActionCodes.reportEntry(13);
                    return;
                }
                case 33: {
                    // Confirmation of the delete-friend dialog: the flag holds the contact's
                    // level, level 2 sends request 328 and any other level sends 213, both keyed
                    // by "user id".
                    int flag = (Integer) event.getParam("flag");
                    String userId = (String) event.getParam("user_id");
                    Request request;
                    if (flag == 2) {
                        request = new Request(328, null);
                        request.setParam("user id", userId);
                    } else {
                        request = new Request(213, null);
                        request.setParam("user id", userId);
                        ActionCodes.reportEntry(38);
                    }
                    Prinofen.getPrinofenAgent().enqueue(request);
                    return;
                }
                case 34: {
                    // Confirmation of the move dialog: the new group list is every current group
                    // id except the one being left, each followed by ";", then the target id. For
                    // ids {"3","5"}, leaving "3" for "8", the value is "5;8".
                    String targetGroupId = ((ComboInputField) event.getParam("object")).getText();
                    String currentGroupId = null;
                    String[] groupNames = selectedContact.getGroupNames();
                    // While searching there is no selected group, so the group being left is
                    // picked from the contact's group names: an empty name wins at once, otherwise
                    // the smallest numeric value that is not the temporary group. Names {"5","3"}
                    // give "3".
                    if (buddyList.isSearching()) {
                        if (groupNames.length > 0) {
                            currentGroupId = groupNames[0];
                            for (int i = 0; i < groupNames.length; i++) {
                                if ("".equals(groupNames[i])) {
                                    currentGroupId = "";
                                    break;
                                }
                                if (!Constants.TEMPORARY_GROUP.equals(groupNames[i])
                                        && Integer.parseInt(currentGroupId) > Integer.parseInt(groupNames[i])) {
                                    currentGroupId = groupNames[i];
                                }
                            }
                        }
                    } else {
                        currentGroupId = buddyList.getSelectedGroup().getId();
                    }
                    String[] groupIds = selectedContact.getGroupIds();
                    StringBuffer groupList = null;
                    if (groupIds != null) {
                        groupList = new StringBuffer();
                        for (int i = 0; i < groupIds.length; i++) {
                            if (currentGroupId == null || !currentGroupId.equals(groupIds[i])) {
                                groupList.append(groupIds[i]);
                                groupList.append(";");
                            }
                        }
                    }
                    Request request = new Request(214, null);
                    request.setParam("user id", selectedContact.getId());
                    // When the contact has no group ids the whole list is sent empty, without the
                    // target id.
                    request.setParam("buddyList", groupList == null ? ""
                            : new StringBuffer().append(groupList.toString()).append(targetGroupId).toString());
                    PrinofenContext.getPrinofenAgent().enqueue(request);
                    ActionCodes.reportEntry(39);
                    return;
                }
                case 35:
                    return;
                case 39: {
                    Request addBuddyRequest = new Request(326, this);
                    // Confirmation of the add-to-blacklist dialog: request 326 takes one-element
                    // arrays of URI and nickname, with this page as listener.
                    addBuddyRequest.setParam("uri", new String[]{(String) event.getParam("uri")});
                    addBuddyRequest.setParam("userinfo_nickname", new String[]{(String) event.getParam("nickname")});
                    Prinofen.getPrinofenAgent().enqueue(addBuddyRequest);
                    ActionCodes.reportEntry(37);
                    return;
                }
                case 44: {
                    Request request = new Request(333, null);
                    request.setParam("user id", (String) event.getParam("user_id"));
                    Prinofen.getPrinofenAgent().enqueue(request);
                    return;
                }
                case 102: {
                    // A menu selection is matched by its visible label. Each matched label
                    // returns; an unmatched one breaks out and does nothing. The add-friend and
                    // reinvite labels skip the whole chain and reach the block after it.
                    PopupMenu menu = (PopupMenu) event.getParam("object");
                    String text = menu.getSelectedText();
                    if (!"加为好友".equals(text) && !"重新邀请".equals(text)) {
                        if ("关闭声音".equals(text)) {
                            // Sound and vibration are stored as "true" or "false" in store 10; the
                            // settings submenu reads these values to choose its labels.
                            KeyValue setting = new KeyValue(Constants.SOUND_KEY, "false");
                            PrinofenContext.getPrinofenAgent().addAccount(setting, 10);
                            return;
                        }
                        if ("开启声音".equals(text)) {
                            KeyValue setting = new KeyValue(Constants.SOUND_KEY, "true");
                            PrinofenContext.getPrinofenAgent().addAccount(setting, 10);
                            return;
                        }
                        // Chat sets the home page's list filter to the contact's URI, then opens
                        // conversation type 1; the SMS entry below opens type 3 the same way
                        // without setting the filter.
                        if ("发送消息".equals(text)) {
                            if (selectedContact != null) {
                                ((PrinofenHomePage) getOwner()).setListFilter(selectedContact.getUri());
                                Request request = new Request(311, this);
                                request.setParam("conversation_type", CommonUtils.cachedInteger(1));
                                request.setParam("conversation_atds", new String[]{selectedContact.getUri()});
                                Prinofen.getPrinofenAgent().enqueue(request);
                                ActionCodes.reportEntry(31);
                                return;
                            }
                            break;
                        }
                        // Both SMS-receiving entries enqueue request 304 with a status string; the
                        // settings submenu shows the block entry only when the user's current
                        // status equals "0.0:0:0".
                        if ("接收飞信短信".equals(text)) {
                            Request request = new Request(304, this);
                            request.setParam("userinfo_smsOnlineStatus", "0.0:0:0");
                            PrinofenContext.getPrinofenAgent().enqueue(request);
                            ActionCodes.reportEntry(17);
                            return;
                        }
                        if ("屏蔽飞信短信".equals(text)) {
                            Request request = new Request(304, this);
                            request.setParam("userinfo_smsOnlineStatus", "36500.0:0:0");
                            PrinofenContext.getPrinofenAgent().enqueue(request);
                            ActionCodes.reportEntry(18);
                            return;
                        }
                        if ("开启振动".equals(text)) {
                            KeyValue[] settings = new KeyValue[1];
                            settings[0] = new KeyValue(Constants.VIBRATE_KEY, "true");
                            PrinofenContext.getPrinofenAgent().setAccounts(settings, 10);
                            return;
                        }
                        if ("关闭振动".equals(text)) {
                            KeyValue[] settings = new KeyValue[1];
                            settings[0] = new KeyValue(Constants.VIBRATE_KEY, "false");
                            PrinofenContext.getPrinofenAgent().setAccounts(settings, 10);
                            return;
                        }
                        if ("飞信短信".equals(text)) {
                            if (selectedContact != null) {
                                Request request = new Request(311, this);
                                request.setParam("conversation_type", CommonUtils.cachedInteger(3));
                                request.setParam("conversation_atds", new String[]{selectedContact.getUri()});
                                Prinofen.getPrinofenAgent().enqueue(request);
                                ActionCodes.reportEntry(32);
                                return;
                            }
                            break;
                        }
                        if ("拨打电话".equals(text)) {
                            if (selectedContact != null) {
                                // Calling needs confirmation: the dialog's OK sends event 24
                                // carrying the contact's mobile number as target.
                                Message2 callEvent = new Message2(24);
                                callEvent.setParam("target", selectedContact.getMobile());
                                ConfirmDialog dialog = new ConfirmDialog(this, 0, "确定", callEvent, "取消", new Message2(11),
                                        "本次通话通过手机发起，将产生资费。确定呼叫？");
                                Message2 floaterEvent = new Message2(13);
                                floaterEvent.setParam("floater", dialog);
                                getOwner().dispatchEvent(floaterEvent);
                                ActionCodes.reportEntry(33);
                                return;
                            }
                            break;
                        }
                        if ("查看资料".equals(text)) {
                            if (selectedContact != null) {
                                Message2 profileEvent = new Message2(31);
                                profileEvent.setParam("user_id", selectedContact.getId());
                                profileEvent.setParam("uri", selectedContact.getUri());
                                profileEvent.setParam("suspending_msg", "正在获取好友信息，请稍候...");
                                getOwner().dispatchEvent(profileEvent);
                                ActionCodes.reportEntry(34);
                                return;
                            }
                            break;
                        }
                        if ("查看空间".equals(text)) {
                            if (selectedContact != null) {
                                String spaceUrl;
                                // The space link is the portal base URL plus a template whose
                                // userid and fid placeholders are replaced with the contact's id
                                // and SIP URI.
                                if ((spaceUrl = CommonUtils.replaceAll(CommonUtils.replaceAll(new StringBuffer()
                                        .append(((KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.PORTAL_URL_KEY, 10)).getValue())
                                        .append("space/index/space.action?do=space&spaceto=friendspace&fid=%s&f=client0001&userid=%s&tp=v32")
                                        .toString(), "userid=%s",
                                        new StringBuffer().append("userid=").append(selectedContact.getId()).toString()),
                                        "fid=%s", new StringBuffer().append("fid=").append(selectedContact.getSipUri()).toString()))
                                        != null) {
                                    // For a blocked contact, request 214 with the portrait value
                                    // is enqueued before the browser event (23) opens the link.
                                    if (selectedContact.isBlocked()) {
                                        Request request = new Request(214, null);
                                        request.setParam("user id", selectedContact.getId());
                                        request.setParam("feikeVertion", selectedContact.getPortrait());
                                        PrinofenContext.getPrinofenAgent().enqueue(request);
                                    }
                                    ActionCodes.reportEntry(35);
                                    Message2 browserEvent = new Message2(23);
                                    browserEvent.setParam("target", spaceUrl);
                                    getOwner().dispatchEvent(browserEvent);
                                }
                                return;
                            }
                            break;
                        }
                        if ("设置权限".equals(text)) {
                            // The usage report is sent even when no contact is selected, before
                            // the null check.
                            ActionCodes.reportEntry(36);
                            if (selectedContact != null) {
                                getOwner().dispatchEvent(createTargetEvent(11, selectedContact));
                                return;
                            }
                            break;
                        }
                        if ("加入黑名单".equals(text)) {
                            if (selectedContact != null) {
                                Message2 confirmEvent = new Message2(39);
                                confirmEvent.setParam("uri", selectedContact.getUri());
                                confirmEvent.setParam("nickname", selectedContact.getShowName());
                                Message2 cancelEvent = new Message2(11);
                                ConfirmDialog dialog = new ConfirmDialog(this, 0, "确定", confirmEvent, "取消", cancelEvent,
                                        new StringBuffer().append("确定要将好友“")
                                        .append(selectedContact.getShowName()).append("”")
                                        .append("加入黑名单吗?").toString());
                                Message2 floaterEvent = new Message2(13);
                                floaterEvent.setParam("floater", dialog);
                                // This dialog, like the others dispatched to this method as event
                                // 13, goes through the default case to ChatPanel rather than
                                // straight to the owner.
                                dispatchEvent(floaterEvent);
                                return;
                            }
                            break;
                        }
                        if ("移出黑名单".equals(text)) {
                            if (selectedContact != null) {
                                Request request = new Request(322, null);
                                request.setParam("user id", selectedContact.getId());
                                Prinofen.getPrinofenAgent().enqueue(request);
                                return;
                            }
                            break;
                        }
                        if ("删除好友".equals(text)) {
                            if (selectedContact != null) {
                                Message2 confirmEvent = new Message2(33);
                                confirmEvent.setParam("user_id", selectedContact.getId());
                                // The contact's level rides on the confirmation event as "flag";
                                // case 33 picks the request type from it.
                                confirmEvent.setParam("flag", new Integer(selectedContact.getLevel()));
                                Message2 cancelEvent = new Message2(11);
                                ConfirmDialog dialog = new ConfirmDialog(this, 0, "确定", confirmEvent, "取消", cancelEvent,
                                        "您确认删除此好友吗？");
                                Message2 floaterEvent = new Message2(13);
                                floaterEvent.setParam("floater", dialog);
                                dispatchEvent(floaterEvent);
                                return;
                            }
                            break;
                        }
                        if ("从该组中移出".equals(text)) {
                            // The remove-from-group confirmation sends event 44, which case 44
                            // turns into request 333.
                            Message2 confirmEvent = new Message2(44);
                            confirmEvent.setParam("user_id", selectedContact.getId());
                            Message2 cancelEvent = new Message2(11);
                            ConfirmDialog dialog = new ConfirmDialog(this, 0, "确定", confirmEvent, "取消", cancelEvent,
                                    "您确认移出此好友吗？");
                            Message2 floaterEvent = new Message2(13);
                            floaterEvent.setParam("floater", dialog);
                            dispatchEvent(floaterEvent);
                            return;
                        }
                        if ("邀请开通飞信".equals(text)) {
                            Message2 confirmEvent = new Message2(221);
                            Message2 cancelEvent = new Message2(11);
                            ConfirmDialog dialog = new ConfirmDialog(this, 0, "确定", confirmEvent, "取消", cancelEvent);
                            WrappedTextItem title = new WrappedTextItem(dialog, dialog.getX() + 10, 10, dialog.getWidth() - 20, 0,
                                    "邀请好友开通飞信", 0);
                            WrappedTextItem mobileText = new WrappedTextItem(dialog, dialog.getX() + 10, title.getHeight() + 10,
                                    dialog.getWidth() - 20, 0,
                                    new StringBuffer().append("对方手机号码：").append(selectedContact.getMobile()).toString(), 0);
                            // The sender name is prefilled from the user's own nickname cut to 5
                            // characters, matching the field's 5-character limit; case 221 checks
                            // it on confirm.
                            StorableItem[] users = (StorableItem[]) PrinofenContext.getPrinofenAgent().getAccounts(9);
                            String ownName = ((UserInfo) users[0]).getNickname();
                            String shortName = ownName.length() <= 5 ? ownName : ownName.substring(0, 5);
                            EditField nameField = new EditField(dialog, "您的姓名", shortName, dialog.getX() + 10,
                                    mobileText.getY() + mobileText.getHeight() + 10, dialog.getWidth() - 20,
                                    dialog.getHeight() - mobileText.getHeight());
                            nameField.setMaxLength(5);
                            confirmEvent.setParam("object", nameField);
                            confirmEvent.setParam("uri", selectedContact.getUri());
                            dialog.setContent(title);
                            dialog.setContent(mobileText);
                            dialog.setContent(nameField);
                            Message2 floaterEvent = new Message2(13);
                            floaterEvent.setParam("floater", dialog);
                            dispatchEvent(floaterEvent);
                            return;
                        }
                        if ("移动到组".equals(text)) {
                            if (selectedContact != null) {
                                Message2 confirmEvent = new Message2(34);
                                Message2 cancelEvent = new Message2(11);
                                ConfirmDialog dialog = new ConfirmDialog(this, 0, "确定", confirmEvent, "取消", cancelEvent);
                                WrappedTextItem label = new WrappedTextItem(dialog, dialog.getX() + 10, 10, dialog.getWidth() - 20, 0,
                                        "请选择要移动到的组", 0);
                                ComboInputField groupField = new ComboInputField(dialog, "", dialog.getX() + 10,
                                        label.getHeight() + label.getY() + 10, dialog.getWidth() - 20, 0);
                                // Move targets come from the group store (4), leaving out empty,
                                // default, temporary and blacklist ids, groups the contact already
                                // belongs to, and groups with a delete still pending.
                                StorableItem[] groups = (StorableItem[]) PrinofenContext.getPrinofenAgent().getAccounts(4);
                                String[] contactGroupIds = selectedContact.getGroupIds();
                                boolean hasTarget = false;
                                for (int i = 0; i < groups.length; i++) {
                                    boolean excluded = false;
                                    String name = ((GroupInfo) groups[i]).getName();
                                    String id = ((GroupInfo) groups[i]).getId();
                                    if (!"".equals(id) && !Constants.DEFAULT_GROUP.equals(id)
                                            && !Constants.TEMPORARY_GROUP.equals(id) && !Constants.BLACKLIST_GROUP.equals(id)) {
                                        for (int j = 0; j < contactGroupIds.length; j++) {
                                            if (id.equals(contactGroupIds[j])) {
                                                excluded = true;
                                            }
                                        }
                                    } else {
                                        excluded = true;
                                    }
                                    if (!excluded) {
                                        int size = pendingDeletedGroups.size();
                                        for (int j = 0; j < size; j++) {
                                            if (id.equals(((GroupInfo) pendingDeletedGroups.elementAt(j)).getId())) {
                                                excluded = true;
                                                break;
                                            }
                                        }
                                    }
                                    if (!excluded) {
                                        groupField.addItem(name, id, false);
                                        hasTarget = true;
                                    }
                                }
                                groupField.setListHeight(60);
                                confirmEvent.setParam("object", groupField);
                                dialog.setContent(label);
                                dialog.setContent(groupField);
                                dialog.setCurrentItem(groupField);
                                // With no target left, the notice dialog replaces the current
                                // event and the loop runs again, so the notice is shown through
                                // this method's default case in place of the move dialog.
                                if (!hasTarget) {
                                    ConfirmDialog notice = new ConfirmDialog(this, 0, "确定", new Message2(11),
                                            "没有可移动到的非系统组！");
                                    Message2 noticeEvent = new Message2(13);
                                    noticeEvent.setParam("floater", notice);
                                    event = noticeEvent;
                                    continue;
                                }
                                Message2 floaterEvent = new Message2(13);
                                floaterEvent.setParam("floater", dialog);
                                dispatchEvent(floaterEvent);
                                return;
                            }
                            break;
                        }
                        if ("好友管理".equals(text)) {
                            // Submenus open beside their parent: level with the parent's cursor
                            // row, with x at the parent's right edge.
                            PopupMenu submenu = new PopupMenu(this, 0, 500, 0, PopupMenu.calcItemHeight(3));
                            // Both labels flip with the current state, so choosing one of them
                            // toggles that state back.
                            submenu.addItem(buddyList.isEditing() ? "显示所有好友" : "显示在线好友", false);
                            submenu.addItem(buddyList.isSearching() ? "取消查找" : "查找好友[*]", false);
                            submenu.setY(menu.getCursorY());
                            submenu.setX(menu.getX() + menu.getWidth());
                            Message2 submenuEvent = createFloaterEvent(submenu);
                            getOwner().dispatchEvent(submenuEvent);
                            return;
                        }
                        if ("推荐好友下载".equals(text)) {
                            getOwner().dispatchEvent(createTargetEvent(24, null));
                            return;
                        }
                        if ("添加好友".equals(text)) {
                            PopupMenu submenu = new PopupMenu(this, 0, 500, 0, PopupMenu.calcItemHeight(4));
                            submenu.addItem("按号码添加", false);
                            submenu.addItem("可能认识的人", false);
                            submenu.addItem("看看谁在线", false);
                            submenu.addItem("匹配通讯录", false);
                            submenu.setY(menu.getCursorY());
                            submenu.setX(menu.getX() + menu.getWidth());
                            Message2 submenuEvent = createFloaterEvent(submenu);
                            getOwner().dispatchEvent(submenuEvent);
                            return;
                        }
                        if ("按号码添加".equals(text)) {
                            ActionCodes.reportEntry(67);
                            getOwner().dispatchEvent(createTargetEvent(3, null));
                            return;
                        }
                        if ("可能认识的人".equals(text)) {
                            ActionCodes.reportEntry(68);
                            getOwner().dispatchEvent(createTargetEvent(27, null));
                            return;
                        }
                        if ("看看谁在线".equals(text)) {
                            getOwner().dispatchEvent(createTargetEvent(32, null));
                            ActionCodes.reportEntry(71);
                            return;
                        }
                        if ("查找好友[*]".equals(text)) {
                            // Same search setup as key 10 in handleKey, but here the count label
                            // uses getFilteredCount.
                            buddyList.setSearching(true);
                            setRightText("取消查找");
                            searchResultLabel = new WrappedTextItem(this, x + 5, 0, width, 0, "查找结果(", 2);
                            searchField = new EditField(this, "查找", "", x + 5, y, width, height, 0);
                            searchField.setMaxLength(64);
                            buddyList.setY(searchResultLabel.getY() + searchResultLabel.getHeight());
                            buddyList.setHeight(buddyList.getHeight() - searchField.getHeight() - searchResultLabel.getHeight() - 2);
                            searchField.setY(height - searchField.getHeight() - getRowHeight());
                            removeChild(buddyList);
                            addChild(searchResultLabel);
                            addChild(buddyList);
                            addChild(searchField);
                            setCurrentItem(searchField);
                            buddyList.filter(CommonUtils.trimText(searchField.getText()));
                            searchResultLabel.setText(new StringBuffer().append("查找结果(").append(buddyList.getFilteredCount())
                                    .append("):").toString());
                            searchResultLabel.setWidth(width);
                            return;
                        }
                        if ("取消查找".equals(text)) {
                            onRightKey();
                            return;
                        }
                        if ("我的状态".equals(text)) {
                            PopupMenu submenu = new PopupMenu(this, 0, 500, 0, PopupMenu.calcItemHeight(2));
                            submenu.addItem("在线", false);
                            submenu.addItem("隐身", false);
                            submenu.setY(menu.getCursorY());
                            submenu.setX(menu.getX() + menu.getWidth());
                            Message2 submenuEvent = createFloaterEvent(submenu);
                            getOwner().dispatchEvent(submenuEvent);
                            return;
                        }
                        if ("在线".equals(text)) {
                            Request presenceRequest = new Request(310, null);
                            // Presence values sent with request 310: online 400, invisible 0, busy
                            // 600, away 100.
                            presenceRequest.setParam("presence_val", String.valueOf(400));
                            PrinofenContext.getPrinofenAgent().enqueue(presenceRequest);
                            return;
                        }
                        if ("隐身".equals(text)) {
                            Request presenceRequest = new Request(310, null);
                            presenceRequest.setParam("presence_val", String.valueOf(0));
                            PrinofenContext.getPrinofenAgent().enqueue(presenceRequest);
                            return;
                        }
                        if ("忙碌".equals(text)) {
                            Request presenceRequest = new Request(310, null);
                            presenceRequest.setParam("presence_val", String.valueOf(600));
                            PrinofenContext.getPrinofenAgent().enqueue(presenceRequest);
                            return;
                        }
                        if ("离开".equals(text)) {
                            Request presenceRequest = new Request(310, null);
                            presenceRequest.setParam("presence_val", String.valueOf(100));
                            PrinofenContext.getPrinofenAgent().enqueue(presenceRequest);
                            return;
                        }
                        if ("组管理".equals(text)) {
                            PopupMenu submenu = new PopupMenu(this, 0, 500, 0, PopupMenu.calcItemHeight(3));
                            submenu.addItem("创建新组", false);
                            // Delete and rename are offered only when buddyList.isGroupCollapsed()
                            // is true and the selected group is not empty, default, temporary or
                            // blacklist; clearing is offered only for a temporary group that has
                            // members.
                            if (buddyList.isGroupCollapsed()) {
                                String groupId = buddyList.getSelectedGroup().getId();
                                if (!"".equals(groupId)
                                        && !Constants.DEFAULT_GROUP.equals(groupId)
                                        && !Constants.TEMPORARY_GROUP.equals(groupId)
                                        && !Constants.BLACKLIST_GROUP.equals(groupId)) {
                                    submenu.addItem("删除组", false);
                                    submenu.addItem("重命名组", false);
                                }
                                if (Constants.TEMPORARY_GROUP.equals(groupId) && buddyList.getSelectedGroupSize() > 0) {
                                    submenu.addItem("清空该组联系人", false);
                                }
                            }
                            submenu.setY(menu.getCursorY());
                            submenu.setX(menu.getX() + menu.getWidth());
                            Message2 submenuEvent = createFloaterEvent(submenu);
                            getOwner().dispatchEvent(submenuEvent);
                            return;
                        }
                        if ("多人操作".equals(text)) {
                            PopupMenu submenu = new PopupMenu(this, 0, 500, 0, PopupMenu.calcItemHeight(3));
                            submenu.addItem("多人聊天", false);
                            submenu.addItem("群发短信", false);
                            submenu.setY(menu.getCursorY());
                            submenu.setX(menu.getX() + menu.getWidth());
                            Message2 submenuEvent = createFloaterEvent(submenu);
                            getOwner().dispatchEvent(submenuEvent);
                            return;
                        }
                        if ("多人聊天".equals(text)) {
                            // Multi-chat and group SMS open the same contact picker (target 20);
                            // the group-SMS form adds a null entry and "true" to its arguments.
                            dispatchEvent(createTargetEvent(20, new Object[]{"选择联系人", this}));
                            return;
                        }
                        if ("群发短信".equals(text)) {
                            dispatchEvent(createTargetEvent(20, new Object[]{"请选择群发短信的好友", this, null, "true"}));
                            return;
                        }
                        if ("定时短信".equals(text)) {
                            dispatchEvent(createTargetEvent(102, new Object[]{"定时短信", this, null}));
                            return;
                        }
                        if ("短信宝典".equals(text)) {
                            ActionCodes.reportEntry(114);
                            getOwner().dispatchEvent(createTargetEvent(108, new Object[]{null, this}));
                            return;
                        }
                        if ("服务".equals(text)) {
                            PopupMenu submenu = new PopupMenu(this, 0, 500, 0, PopupMenu.calcItemHeight(3));
                            KeyValue vipSetting = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.VIP_SERVICE_FLAG, 10);
                            // A missing VIP flag counts as 1, so the member-service entry shows
                            // unless a stored value other than 1 exists.
                            int memberStatus = 1;
                            if (vipSetting != null) {
                                memberStatus = Integer.parseInt(vipSetting.getValue());
                            }
                            if (memberStatus == 1) {
                                submenu.addItem("会员服务", false);
                            }
                            submenu.addItem("退订飞信", false);
                            submenu.setY(menu.getCursorY());
                            submenu.setX(menu.getX() + menu.getWidth());
                            Message2 submenuEvent = createFloaterEvent(submenu);
                            getOwner().dispatchEvent(submenuEvent);
                            return;
                        }
                        if ("会员服务".equals(text)) {
                            String vipUrl;
                            if ((vipUrl = new StringBuffer()
                                    .append(((KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.PORTAL_URL_KEY, 10)).getValue())
                                    .append("portal/vip.action?do=layout&f=client0001&tp=v32").toString()) != null) {
                                Message2 browserEvent = new Message2(23);
                                browserEvent.setParam("target", vipUrl);
                                getOwner().dispatchEvent(browserEvent);
                            }
                            ActionCodes.reportEntry(10);
                            return;
                        }
                        if ("退订飞信".equals(text)) {
                            Message2 confirmEvent = new Message2(26);
                            ConfirmDialog dialog = new ConfirmDialog(this, 0, "确定", confirmEvent, "取消", new Message2(11),
                                    "您确定要退订飞信业务吗？\n退订后，您开通的其他飞信增值业务也将同时被退订");
                            Message2 floaterEvent = new Message2(13);
                            floaterEvent.setParam("floater", dialog);
                            dispatchEvent(floaterEvent);
                            return;
                        }
                        if ("特色短信".equals(text)) {
                            PopupMenu submenu = new PopupMenu(this, 0, 500, 0, PopupMenu.calcItemHeight(2));
                            submenu.addItem("定时短信", false);
                            submenu.addItem("短信宝典", false);
                            submenu.setY(menu.getCursorY());
                            submenu.setX(menu.getX() + menu.getWidth());
                            Message2 submenuEvent = createFloaterEvent(submenu);
                            getOwner().dispatchEvent(submenuEvent);
                            return;
                        }
                        if ("设置".equals(text)) {
                            PopupMenu submenu = new PopupMenu(this, 0, 500, 0, PopupMenu.calcItemHeight(7));
                            KeyValue soundSetting = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.SOUND_KEY, 10);
                            // A missing setting is treated as on: the enable label appears only
                            // when a stored value exists and is not "true".
                            submenu.addItem(soundSetting != null && !"true".equals(soundSetting.getValue()) ? "开启声音"
                                    : "关闭声音", false);
                            KeyValue vibrateSetting = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.VIBRATE_KEY, 10);
                            submenu.addItem(vibrateSetting != null && !"true".equals(vibrateSetting.getValue()) ? "开启振动"
                                    : "关闭振动", false);
                            StorableItem[] users = (StorableItem[]) PrinofenContext.getPrinofenAgent().getAccounts(9);
                            UserInfo user;
                            if ((user = (UserInfo) users[0]) != null) {
                                submenu.addItem("0.0:0:0".equals(user.getSmsStatus()) ? "屏蔽飞信短信"
                                        : "接收飞信短信", false);
                            }
                            submenu.addItem("个人资料", false);
                            // System, security and reset entries are hidden while searching.
                            if (!buddyList.isSearching()) {
                                submenu.addItem("系统设置", false);
                                submenu.addItem("安全设置", false);
                                submenu.addItem("初始化设置", false);
                            }
                            submenu.setY(menu.getCursorY());
                            submenu.setX(menu.getX() + menu.getWidth());
                            Message2 submenuEvent = createFloaterEvent(submenu);
                            getOwner().dispatchEvent(submenuEvent);
                            return;
                        }
                        if ("个人资料".equals(text)) {
                            StorableItem[] users = (StorableItem[]) PrinofenContext.getPrinofenAgent().getAccounts(9);
                            getOwner().dispatchEvent(createTargetEvent(4, users[0]));
                            return;
                        }
                        if ("安全设置".equals(text)) {
                            StorableItem[] users = (StorableItem[]) PrinofenContext.getPrinofenAgent().getAccounts(9);
                            getOwner().dispatchEvent(createTargetEvent(15, users[0]));
                            return;
                        }
                        if ("系统设置".equals(text)) {
                            getOwner().dispatchEvent(createTargetEvent(16, null));
                            return;
                        }
                        if ("初始化设置".equals(text)) {
                            Message2 confirmEvent = new Message2(27);
                            // Reset and account switch both confirm with event 27.
                            ConfirmDialog dialog = new ConfirmDialog(this, 1, "确定", confirmEvent, "取消", new Message2(11),
                                    "点击确定可以初始化客户端的设置，这样可能解决一些因为本地记录带来的异常。这个操作会导致退出客户端，请重新启动即可。");
                            Message2 floaterEvent = new Message2(13);
                            floaterEvent.setParam("floater", dialog);
                            getOwner().dispatchEvent(floaterEvent);
                            return;
                        }
                        if ("帮助".equals(text)) {
                            PopupMenu submenu = new PopupMenu(this, 0, 500, 0, PopupMenu.calcItemHeight(3));
                            submenu.addItem("说明", false);
                            submenu.addItem("我要反馈", false);
                            submenu.addItem("关于", false);
                            submenu.setY(menu.getCursorY());
                            submenu.setX(menu.getX() + menu.getWidth());
                            Message2 submenuEvent = createFloaterEvent(submenu);
                            getOwner().dispatchEvent(submenuEvent);
                            return;
                        }
                        if ("说明".equals(text)) {
                            getOwner().dispatchEvent(createTargetEvent(23, null));
                            return;
                        }
                        if ("我要反馈".equals(text)) {
                            getOwner().dispatchEvent(createTargetEvent(18, null));
                            return;
                        }
                        if ("关于".equals(text)) {
                            String versionText = CommonUtils.fillTemplate("版本号：{0}", new String[]{Prinofen.CONFIG_ABOUT_VERSION});
                            ConfirmDialog dialog = new ConfirmDialog(this, 1, "确定", new Message2(11), "");
                            // The six about lines stack downward from y 10, each placed at the
                            // running y plus the height of the line before it.
                            int cursorX = dialog.getX() + 10;
                            int cursorWidth = dialog.getWidth() - 20;
                            WrappedTextItem item1 = new WrappedTextItem(dialog, cursorX, 10, cursorWidth, 0, versionText, 0);
                            int cursorY = 10 + item1.getHeight();
                            WrappedTextItem item2 = new WrappedTextItem(dialog, cursorX, cursorY, cursorWidth, 0, "JE2.0-GENERIC-COMMON", 0);
                            cursorY += item2.getHeight();
                            WrappedTextItem item3 = new WrappedTextItem(dialog, cursorX, cursorY, cursorWidth, 0, "示例科技", 0);
                            cursorY += item3.getHeight();
                            WrappedTextItem item4 = new WrappedTextItem(dialog, cursorX, cursorY, cursorWidth, 0, "版权所有", 0);
                            cursorY += item4.getHeight();
                            WrappedTextItem item5 = new WrappedTextItem(dialog, cursorX, cursorY, cursorWidth, 0, "客服电话：555-0100", 0);
                            cursorY += item5.getHeight();
                            WrappedTextItem item6 = new WrappedTextItem(dialog, cursorX, cursorY, cursorWidth, 0, "网址：http://im.example", 0);

                            dialog.setContent(item1);
                            dialog.setContent(item2);
                            dialog.setContent(item3);
                            dialog.setContent(item4);
                            dialog.setContent(item5);
                            dialog.setContent(item6);
                            Message2 floaterEvent = new Message2(13);
                            floaterEvent.setParam("floater", dialog);
                            dispatchEvent(floaterEvent);
                            return;
                        }
                        if ("创建新组".equals(text)) {
                            // The name field rides on the confirmation event (28) as "object", so
                            // case 28 can read the typed text.
                            Message2 confirmEvent = new Message2(28);
                            Message2 cancelEvent = new Message2(11);
                            ConfirmDialog inputBox = new ConfirmDialog(this, 0, "确定", confirmEvent, "取消", cancelEvent);
                            int left = inputBox.getX() + 10;
                            int contentWidth = inputBox.getWidth() - 20;
                            ItemList itemList = new ItemList(inputBox, left, 10, contentWidth, inputBox.getHeight());
                            WrappedTextItem label = new WrappedTextItem(inputBox, left, 10, contentWidth, 0, "请输入组名", 0);
                            EditField nameField = new EditField(inputBox, null, null, left, label.getY() + label.getHeight() + 10,
                                    inputBox.getWidth() - 20, inputBox.getHeight() - label.getHeight());
                            nameField.setMaxLength(64);
                            itemList.addChild(label);
                            itemList.addChild(nameField);
                            confirmEvent.setParam("object", nameField);
                            inputBox.setContent(label);
                            inputBox.setContent(nameField);
                            Message2 floaterEvent = new Message2(13);
                            floaterEvent.setParam("floater", inputBox);
                            dispatchEvent(floaterEvent);
                            return;
                        }
                        if ("重命名组".equals(text)) {
                            Message2 confirmEvent = new Message2(29);
                            Message2 cancelEvent = new Message2(11);
                            ConfirmDialog inputBox = new ConfirmDialog(this, 0, "确定", confirmEvent, "取消", cancelEvent);
                            WrappedTextItem label = new WrappedTextItem(inputBox, inputBox.getX() + 10, 10, inputBox.getWidth() - 20, 0,
                                    "请输入组名", 0);
                            // The rename field starts with the selected group's current name; case
                            // 29 sends nothing when it is left unchanged.
                            EditField nameField = new EditField(inputBox, null, buddyList.getSelectedGroup().getName(),
                                    inputBox.getX() + 10, label.getY() + label.getHeight() + 10, inputBox.getWidth() - 20, 0);
                            nameField.setMaxLength(64);
                            confirmEvent.setParam("object", nameField);
                            inputBox.setContent(label);
                            inputBox.setContent(nameField);
                            Message2 floaterEvent = new Message2(13);
                            floaterEvent.setParam("floater", inputBox);
                            dispatchEvent(floaterEvent);
                            return;
                        }
                        if ("清空该组联系人".equals(text)) {
                            Request clearGroupRequest = new Request(332, null);
                            PrinofenContext.getPrinofenAgent().enqueue(clearGroupRequest);
                            ActionCodes.reportEntry(12);
                            return;
                        }
                        if ("显示在线好友".equals(text)) {
                            // Show-online-only maps to buddyList editing mode and is saved as "1"
                            // or "0", which the constructor reads back.
                            buddyList.setEditing(true);
                            saveShowOnlineOnly("1");
                            ActionCodes.reportEntry(7);
                            repaint();
                            return;
                        }
                        if ("显示所有好友".equals(text)) {
                            buddyList.setEditing(false);
                            saveShowOnlineOnly("0");
                            ActionCodes.reportEntry(6);
                            repaint();
                            return;
                        }
                        if ("退出".equals(text)) {
                            ConfirmDialog logoutDialog = new ConfirmDialog(this, 1, "确定", new Message2(36), "取消", new Message2(11),
                                    "确定要离开飞信？");
                            Message2 floaterEvent = new Message2(13);
                            floaterEvent.setParam("floater", logoutDialog);
                            getOwner().dispatchEvent(floaterEvent);
                            return;
                        }
                        if ("切换帐户".equals(text)) {
                            Message2 confirmEvent = new Message2(27);
                            Message2 cancelEvent = new Message2(11);
                            ConfirmDialog dialog = new ConfirmDialog(this, 1, "确定", confirmEvent, "取消", cancelEvent,
                                    "确定要切换账号吗？（提示：切换账号将会清除本账号的缓存及本地保存的聊天记录）");
                            Message2 floaterEvent = new Message2(13);
                            floaterEvent.setParam("floater", dialog);
                            getOwner().dispatchEvent(floaterEvent);
                            return;
                        }
                        if ("删除组".equals(text)) {
                            // A group with members cannot be deleted; the notice replaces the
                            // confirmation.
                            if (buddyList.getSelectedGroupSize() > 0) {
                                ConfirmDialog dialog = new ConfirmDialog(this, 0, "确定", new Message2(11),
                                        "该组存在好友，不能删除！");
                                Message2 floaterEvent = new Message2(13);
                                floaterEvent.setParam("floater", dialog);
                                getOwner().dispatchEvent(floaterEvent);
                                return;
                            }
                            // Counts groups whose id is not empty and matches neither header id;
                            // fewer than 2 means the selected group is the last one, so one group
                            // gives a count of 1 and deletion is refused.
                            StorableItem[] groups = (StorableItem[]) PrinofenContext.getPrinofenAgent().getAccounts(4);
                            int normalGroupCount = 0;
                            if (groups != null) {
                                for (int i = 0; i < groups.length; i++) {
                                    if (!"".equals(((GroupInfo) groups[i]).getId())
                                            && !Constants.STR_HEADER_GROUP_ID_S.equals(((GroupInfo) groups[i]).getId())
                                            && !Constants.STR_HEADER_GROUP_ID_H.equals(((GroupInfo) groups[i]).getId())) {
                                        normalGroupCount++;
                                    }
                                }
                            }
                            if (normalGroupCount < 2) {
                                ConfirmDialog dialog = new ConfirmDialog(this, 0, "确定", new Message2(11),
                                        "最后一个非系统组不能删除！");
                                Message2 floaterEvent = new Message2(13);
                                floaterEvent.setParam("floater", dialog);
                                getOwner().dispatchEvent(floaterEvent);
                                return;
                            }
                            Message2 confirmEvent = new Message2(30);
                            ConfirmDialog dialog = new ConfirmDialog(this, 0, "确定", confirmEvent, "取消", new Message2(11),
                                    "确认删除该组吗？");
                            Message2 floaterEvent = new Message2(13);
                            floaterEvent.setParam("floater", dialog);
                            getOwner().dispatchEvent(floaterEvent);
                            return;
                        }
                        if ("匹配通讯录".equals(text)) {
                            dispatchEvent(createTargetEvent(101, null));
                            return;
                        }
                        break;
                    }
                    // Add-friend and reinvite open target 3 with the selected contact and this
                    // page; the add-by-number paths open the same target with null.
                    Hashtable data = new Hashtable();
                    data.put("object", selectedContact);
                    data.put("page_no", this);
                    getOwner().dispatchEvent(createTargetEvent(3, data));
                    return;
                }
                case 106:
                    // Re-filters with the trimmed field text and updates the count whenever the
                    // search field exists; without it the event is dropped.
                    if (searchField != null) {
                        buddyList.filter(CommonUtils.trimText(searchField.getText()));
                        searchResultLabel.setText(new StringBuffer().append("查找结果(").append(buddyList.getFilteredCount())
                                .append("):").toString());
                        searchResultLabel.setWidth(width);
                        return;
                    }
                    break;
                case 113:
                    if (selectedContact != null) {
                        showBuddyMenu(selectedContact);
                        return;
                    }
                    break;
                case 114: {
                    LabelButton button;
                    // Empty-state button clicks: the contacts button sends Message2 53, and the
                    // number button opens the add-by-number target.
                    if ((button = (LabelButton) event.getParam("object")) != null) {
                        if (button.equals(addFromContactsButton)) {
                            ActionCodes.reportEntry(69);
                            Message2 openContactsEvent = new Message2(53);
                            getOwner().dispatchEvent(openContactsEvent);
                            break;
                        }
                        if (button.equals(addByNumberButton)) {
                            getOwner().dispatchEvent(createTargetEvent(3, null));
                        }
                    }
                    return;
                }
                case 118: {
                    ConfirmDialog dialog = new ConfirmDialog(this, 0, "确定", new Message2(11), "没有找到该好友！");
                    Message2 floaterEvent = new Message2(13);
                    floaterEvent.setParam("floater", dialog);
                    getOwner().dispatchEvent(floaterEvent);
                    return;
                }
                case 139:
                    // In search mode the count is refreshed, and when the list's selection is at
                    // index 0 focus goes back to the search field; otherwise nothing else happens.
                    if (buddyList.isSearching()) {
                        searchResultLabel.setText(new StringBuffer().append("查找结果(").append(buddyList.getFilteredCount())
                                .append("):").toString());
                        searchResultLabel.setWidth(width);
                        if (buddyList.m_selectedIndex == 0) {
                            setCurrentItem(searchField);
                            return;
                        }
                    }
                    break;
                case 221: {
                    // A blank name rebuilds the invite dialog with an empty field and shows a
                    // notice whose OK reopens it; the notice replaces the current event and the
                    // loop handles it again.
                    if ("".equals(CommonUtils.trimText(((EditField) event.getParam("object")).getText()))) {
                        Message2 confirmEvent = new Message2(221);
                        Message2 cancelEvent = new Message2(11);
                        ConfirmDialog dialog = new ConfirmDialog(this, 0, "确定", confirmEvent, "取消", cancelEvent);
                        WrappedTextItem title = new WrappedTextItem(dialog, dialog.getX() + 10, 10, dialog.getWidth() - 20, 0,
                                "邀请好友开通飞信", 0);
                        WrappedTextItem mobileText = new WrappedTextItem(dialog, dialog.getX() + 10, title.getHeight() + 10,
                                dialog.getWidth() - 20, 0,
                                new StringBuffer().append("对方手机号码：").append(selectedContact.getMobile()).toString(), 0);
                        EditField nameField = new EditField(dialog, "您的姓名", "", dialog.getX() + 10,
                                mobileText.getY() + mobileText.getHeight() + 10, dialog.getWidth() - 20,
                                dialog.getHeight() - mobileText.getHeight());
                        nameField.setMaxLength(5);
                        confirmEvent.setParam("object", nameField);
                        confirmEvent.setParam("uri", selectedContact.getUri());
                        dialog.setContent(title);
                        dialog.setContent(mobileText);
                        dialog.setContent(nameField);
                        Message2 inviteEvent = new Message2(13);
                        inviteEvent.setParam("floater", dialog);
                        ConfirmDialog notice = new ConfirmDialog(this, 0, "确定", inviteEvent, "请输入您的昵称！");
                        Message2 noticeEvent = new Message2(13);
                        noticeEvent.setParam("floater", notice);
                        event = noticeEvent;
                        continue;
                    }
                    // A non-blank name sends request 334 with the URI and the name as typed,
                    // untrimmed.
                    Request request = new Request(334, null);
                    request.setParam("uri", event.getParam("uri"));
                    request.setParam("description", ((EditField) event.getParam("object")).getText());
                    PrinofenContext.getPrinofenAgent().enqueue(request);
                    return;
                }
                default:
                    super.dispatchEvent(event);
                    break;
            }
            return;
        }
    }

    /**
     * Builds the per-contact menu from the contact's kind, level, blacklist state, mobile number
     * and the selected group, then shows it centred on the page.
     */
    private void showBuddyMenu(Contact2 selectedContact) {
        PopupMenu menu = new PopupMenu(this, x, y, 0, PopupMenu.calcItemHeight(9));
        String groupId = this.buddyList.getSelectedGroup().getId();
        // In the blacklist group, outside search, only view-profile and unblock are offered.
        if (!buddyList.searching && Constants.BLACKLIST_GROUP.equals(groupId)) {
            menu.addItem("查看资料", false);
            menu.addItem("移出黑名单", false);
        } else {
            if (selectedContact.getKind() == 2) {
                menu.addItem("加为好友", false);
            } else if (selectedContact.getLevel() == 0 || selectedContact.getLevel() == 2) {
                menu.addItem("重新邀请", false);
            }
            boolean canChat = true;
            // Chat needs level 1, not on the blacklist, kind other than 2, and a non-zero flag.
            if (selectedContact.getLevel() == 1 && !selectedContact.isFavorite() && selectedContact.getKind() != 2) {
                if (selectedContact.getFlag() == 0) {
                    canChat = false;
                }
            } else {
                canChat = false;
            }
            if (canChat) {
                menu.addItem("发送消息", false);
            }

            boolean canSendSms = true;
            if (selectedContact.getLevel() == 1 && !selectedContact.isFavorite()
                    && (selectedContact.getKind() == 0 || selectedContact.getKind() == 1)) {
                // SMS needs level 1, not on the blacklist, and kind 0 or 1. It is still withheld
                // when the presence time is not "0.0:0:0" at kind 0, or when the flag is 0 and
                // there is no mobile number.
                if (!"0.0:0:0".equals(selectedContact.getPresenceTime()) && selectedContact.getKind() != 1
                        || selectedContact.getFlag() == 0
                        && (selectedContact.getMobile() == null || "".equals(selectedContact.getMobile()))) {
                    canSendSms = false;
                }
            } else {
                canSendSms = false;
            }
            if (canSendSms) {
                menu.addItem("飞信短信", false);
            }
            // Calling is offered only for a mobile number longer than 2 characters.
            if (selectedContact.getMobile() != null &&
                    selectedContact.getMobile().length() > 2) {
                menu.addItem("拨打电话", false);
            }

            menu.addItem("查看资料", false);

            // Permissions are offered only for kind 0, level-1 contacts that are not blacklisted.
            if (selectedContact.getKind() == 0 && selectedContact.getLevel() == 1 && !selectedContact.isFavorite()) {
                menu.addItem("设置权限", false);
            }

            menu.addItem(selectedContact.isFavorite() ? "移出黑名单" : "加入黑名单", false);
            // Delete is offered in every search, and outside search in any group except the
            // temporary group.
            if (!buddyList.searching && !Constants.TEMPORARY_GROUP.equals(groupId)) {
                menu.addItem("删除好友", false);
            } else if (buddyList.searching) {
                menu.addItem("删除好友", false);
            }

            // While searching, move is withheld from contacts whose group names include the
            // default group; outside search it is withheld in the default and temporary groups.
            if (buddyList.searching) {
                boolean inDefaultGroup = false;
                String[] groupNames = selectedContact.getGroupNames();
                int length = groupNames.length;
                for (int idx = 0; idx < length; idx++) {
                    if (Constants.DEFAULT_GROUP.equals(groupNames[idx])) {
                        inDefaultGroup = true;
                        break;
                    }
                }
                if (!inDefaultGroup) {
                    menu.addItem("移动到组", false);
                }
            } else if (!Constants.DEFAULT_GROUP.equals(groupId)
                    && !Constants.TEMPORARY_GROUP.equals(groupId)) {
                menu.addItem("移动到组", false);
            }
            if (!buddyList.searching && Constants.TEMPORARY_GROUP.equals(groupId)) {
                menu.addItem("从该组中移出", false);
            }

            if (selectedContact.getKind() == 1) {
                menu.addItem("邀请开通飞信", false);
            }
        }

        // The shift binds after the subtraction, so this centres vertically and then lifts the
        // menu by 10: for a page 300 high and a menu 180 high, y = this.y + 60 - 10.
        menu.setY(this.y + (this.height - menu.getHeight() >> 1) - 10);
        menu.setX(this.x + (this.width - menu.getWidth() >> 1));
        Message2 event = new Message2(13);
        event.setParam("floater", menu);
        getOwner().dispatchEvent(event);
    }


}
