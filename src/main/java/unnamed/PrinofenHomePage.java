/*
 * Builds and runs the main screen: one current page drawn under a header, an optional tab bar, and
 * a floater stack for dialogs and menus. Pages are made by createPage and cached in pages by
 * numeric id, and gotoPage, switchPage and changePage change which one is current. Key and pointer
 * input goes to the floaters first, then to the current page, then to the tab bar, whose hits lead
 * to gotoPage. Commands arrive as Message2 objects in dispatchEvent, which acts on them directly
 * or queues a Request on the shared agent. Replies come back in handleServerResponse, which drives
 * the login steps (config 201, password 300, login 301, resume 203) and shows result dialogs.
 * System events and scheduler events (contact import, logout timeout, deferred listener
 * registration) arrive through handleSystemEvent and handleEvent.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;

public final class PrinofenHomePage extends CompositeComponent implements EventHandler, ResultHandler, ConnectionListener, ItemListener, PointerListener {
    /**
     * Header height in pixels: font height plus 2. It is static and is set again in
     * relayoutComponents and on every paint of a tab page, and headerHeight returns it for the tab
     * pages and chat page 8.
     */
    private static int contentTop = fontHeight + 2;
    /**
     * Nickname from the last onResult call. Tab pages draw it in the header, and while it is still
     * null they draw the logging-in text.
     */
    private static String statusText;
    /**
     * The shared store and request queue. findAccount, addAccount and setAccounts take a type
     * number (10 for key/value settings, 5 for sessions, 6 for phone book entries, 7 for images,
     * 19 for slideshow pictures, 9 for the user record), and enqueue sends a Request.
     */
    private static AccountScreen agent = Prinofen.getPrinofenAgent();
    /**
     * Presence state from onResult. paint picks one 9 px cell of the status image for -1, 100 and
     * 600 and draws no status icon for any other value.
     */
    private static int connectionState;
    /**
     * Sum of unread counts over unflagged sessions, recomputed in onItemsAction. A value above
     * zero draws the header badge, widens the reserved title area and makes key 5 and a tap on the
     * badge open the chat list.
     */
    private int unreadCount;
    /**
     * Overlay stack for dialogs and popup menus, covering the whole screen. Input is offered to it
     * before the current page, and every page change empties it under a lock on this object.
     */
    private ConfirmStack floaters;
    private TabBar2 tabBar;
    /**
     * Page cache keyed by CommonUtils.cachedInteger(id). Only pages whose isDone() is true are
     * stored, so a page that is not done is rebuilt on each visit.
     */
    private Hashtable pages;
    private MainDisplay displayModule;
    private ChatPanel currentPage;
    private int listTop;
    /**
     * Text drawn at the bottom centre. On pages not in paint's list it is overwritten with the
     * clock on each paint.
     */
    private String titleText;
    /**
     * Title saved by gotoPage and by command 13 so that command 11 and restoreTitle can put it
     * back after a floater closes.
     */
    private String prevTitleText;
    private String account;
    private String password;
    /**
     * Login method: 3 is account and password, and any other value is sent as the one-click login
     * 1. It is saved under CODE_16387 only after a successful login 301.
     */
    private int netType;
    /**
     * Time of the last successful login 301. It mutes the online sound for two minutes and is the
     * reference time for the upgrade check.
     */
    private long lastLoginTime;
    /**
     * Player of the current notification sound, kept so a sound that is still playing is not cut
     * off and so the previous player can be released.
     */
    private Player ringPlayer;
    private boolean loggedIn;
    /**
     * Timeout armed by logout. The 307 reply removes it, so logoutCleanup runs from only one of
     * the two paths.
     */
    private Event logoutTimer;
    /**
     * Set by the constructor's password auto login. The default branch of the 201 reply then skips
     * its own command 200, clears the flag and stores the account, and login failures also clear
     * it.
     */
    private boolean autoLoginPending;
    /**
     * Marks a dropped or ended connection. While it and retryEnabled are both set, system event
     * 601 does not start another retry.
     */
    private boolean loggingOut;
    /**
     * Starts true and is cleared by a successful login 301. Event 601 sets it again before calling
     * retryConnect, and a -999 reply to 203 retries only while it is set.
     */
    private boolean retryEnabled;
    /**
     * Index into retryDelays for the next automatic retry. It is reset to 0 by a successful login.
     */
    private int retryCount;
    /**
     * Set from outside through setSessionCount. The weather page needs a value of at least 3.
     */
    private int sessionCount;
    /**
     * One delay only, so retryConnect tries once automatically after 1000 ms and shows the
     * reconnect dialog on the next call.
     */
    private static final int[] retryDelays = {1000};
    /**
     * Set when the first-login guide page 111 was shown, so the profile question after
     * registration is not asked as well.
     */
    private boolean profilePrompted;
    /**
     * Set after the first refused phone book read. A later refusal then shows the permission
     * dialog instead of the invite prompt or suggestion request, and logoutCleanup resets it.
     */
    private boolean contactReadFailed;
    /**
     * Together with serviceAgreed this is set by a successful registration (reply 202) and marks a
     * new user when login 301 succeeds. It is cleared once the profile question is handled.
     */
    private boolean welcomeShown;
    private boolean serviceAgreed;
    private boolean registering;

    public final boolean isLoggedIn() {
        return this.loggedIn;
    }

    /**
     * Creates the buddy list (2) and group page (6) up front so they are cached before any tab
     * switch. gotoPage for weather and the contact-import error path read page 2 straight from the
     * cache and rely on this.
     */
    private void initPages() {
        // The page sits below the header and tab bar and takes the rest of the height. For a tab
        // page both offsets are nonzero.
        this.createPage(2, 0, headerHeight(2) + this.tabBarHeight(2), this.width, this.height - headerHeight(2) - this.tabBarHeight(2), null);
        this.createPage(6, 0, headerHeight(6) + this.tabBarHeight(6), this.width, this.height - headerHeight(6) - this.tabBarHeight(6), null);
    }

    public final boolean isSelectable() { return false; }

    protected final int getMinHeight() { return 0; }

    /**
     * Sizes itself to the Displayable that is on screen, registers with the agent, builds the
     * first pages, then chooses a start page from the stored net type and auto-login setting.
     */
    public PrinofenHomePage(MainDisplay dm) {
        super(null, 0, 0, dm.display.getCurrent().getWidth(), dm.display.getCurrent().getHeight());
        this.titleText = "";
        this.prevTitleText = "";
        this.pages = new Hashtable(5);
        this.retryEnabled = true;
        this.displayModule = dm;
        // The floater stack covers the whole area, so dialogs are centred on the full screen and
        // not only on the page area.
        this.floaters = new ConfirmStack(this, 0, 0, this.width, this.height);
        // The tab bar starts 39 px from the left edge, beside the portrait box that paint draws,
        // and sits just under the header.
        this.tabBar = new TabBar2(this, this.x + 39, this.y + contentTop, this.width - (this.x + 39));
        this.listTop = this.y + contentTop + this.tabBar.getHeight();
        // Registers this object with the agent as task listener, as listener for record type 5
        // (sessions, which onItemsAction counts), and as result handler for onResult.
        agent.addTask(this);
        agent.addRecord(this, 5);
        agent.setResultHandler(this);
        this.initPages();
        KeyValue netTypeItem;
        // A stored net type means the app has logged in before. parseInt throws
        // NumberFormatException if the stored text is not a number.
        if ((netTypeItem = (KeyValue) agent.findAccount(MessageCodes.CODE_16387, 10)) != null) {
            this.netType = Integer.parseInt(netTypeItem.getValue());
            int savedNetType = this.netType;
            KeyValue autoLoginItem;
            // With no AUTO_LOGIN entry, or with a value other than "true", the login form (page
            // 17) is shown and nothing is sent.
            if ((autoLoginItem = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.AUTO_LOGIN, 10)) == null) {
                this.currentPage = this.createPage(17, 0, headerHeight(17) + this.tabBarHeight(17), this.width, this.height - headerHeight(17) - this.tabBarHeight(17), null);
            } else if (!"true".equals(autoLoginItem.getValue())) {
                this.currentPage = this.createPage(17, 0, headerHeight(17) + this.tabBarHeight(17), this.width, this.height - headerHeight(17) - this.tabBarHeight(17), null);
            } else {
                // auto login: show the login progress page and start logging in
                this.currentPage = this.createPage(28, 0, 0, this.width, this.height, null);
                // Net type 1 logs in at once through loginWithNetType. Net type 3 reads the saved
                // account and password and sends command 200 itself, so the password step (request
                // 300) runs first. Any other stored value leaves the wait page up with no request
                // sent.
                if (savedNetType == 1) {
                    this.loginWithNetType(savedNetType);
                } else if (savedNetType == 3) {
                    KeyValue accountItem = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(MessageCodes.LAST_LOGIN_ACCOUNT, 10);
                    KeyValue passwordItem = (KeyValue) agent.findAccount(MessageCodes.AUTO_LOGIN_PASSWORD, 10);
                    if (accountItem != null) {
                        this.account = accountItem.getValue();
                    }

                    if (passwordItem != null) {
                        this.password = passwordItem.getValue();
                    }

                    this.dispatchEvent(new Message2(200));
                    // Set after the dispatch returns. The 201 default branch reads it to avoid
                    // sending a second command 200.
                    this.autoLoginPending = true;
                }
            }
        } else {
            // first start: log in with net type 1 and store the default settings
            this.currentPage = this.createPage(28, 0, 0, this.width, this.height, null);
            // First start: the one-click login is tried before any setting exists. The net type
            // itself is saved only after login succeeds.
            this.loginWithNetType(1);
            KeyValue[] defaults;
            (defaults = new KeyValue[3])[0] = new KeyValue(Constants.AUTO_LOGIN, String.valueOf(true));
            defaults[1] = new KeyValue(Constants.HIDDEN_LOGIN, String.valueOf(false));
            defaults[2] = new KeyValue(Constants.SOUND_ENABLED, String.valueOf(true));
            PrinofenContext.getPrinofenAgent().setAccounts(defaults, 10);
        }
    }

    /**
     * Passes the new width to the tab bar, the current page, each cached page and the floater
     * stack. The current page is set on its own because it may not be in the cache.
     */
    public final void setWidth(int w) {
        this.width = w;
        this.tabBar.setWidth(w);
        this.currentPage.setWidth(w);
        Enumeration elements = this.pages.elements();

        while (elements.hasMoreElements()) {
            ChatPanel page;
            if ((page = (ChatPanel) elements.nextElement()) != null) {
                page.setWidth(w);
            }
        }

        this.floaters.setWidth(w);
    }

    /**
     * Repositions everything after a font change. contentTop follows the new font height and each
     * cached page moves to just below the tab bar.
     */
    public final void relayoutComponents() {
        contentTop = fontHeight + 2;
        this.tabBar.setY(this.y + contentTop);
        this.tabBar.updateLayout();
        this.listTop = this.y + contentTop + this.tabBar.getHeight();
        Enumeration elements = this.pages.elements();

        while (elements.hasMoreElements()) {
            ChatPanel page;
            if ((page = (ChatPanel) elements.nextElement()) != null) {
                page.setY(this.listTop);
                page.setHeight(this.height - this.listTop);
                // The modes 7, 2 and 101 also get their own relayout. The casts rely on createPage
                // making ChatWindowPage, BuddyListPage and ContactMatchPage for those ids.
                if (page.getMode() == 7) {
                    ((ChatWindowPage) page).relayoutComponents();
                } else if (page.getMode() == 2) {
                    ((BuddyListPage) page).relayout();
                } else if (page.getMode() == 101) {
                    ContactMatchPage matchPage = (ContactMatchPage) page;
                    // recreate the search field so it picks up the new font metrics
                    if (matchPage.containsChild(matchPage.searchBox)) {
                        matchPage.removeChild(matchPage.searchBox);
                        matchPage.searchBox = new EditField(matchPage, "查找", matchPage.searchBox.getText(), matchPage.searchBox.getX(), matchPage.searchBox.getY(), matchPage.searchBox.getWidth(), 0, 0);
                        matchPage.addChild(matchPage.searchBox);
                    }
                    // The list height is taken from the page's content height and the items are
                    // laid out again before the page is moved to its new top.
                    matchPage.contactList.setHeight(matchPage.getContentHeight());
                    matchPage.layoutItems();
                    matchPage.setY(this.listTop);
                }
            }
        }

    }

    /**
     * Each page gets the height below the header, minus the tab bar when its mode has one.
     * Example: h 320, contentTop 14, tab bar 20 gives 286 for tab pages and 306 for the others.
     */
    public final void setHeight(int h) {
        int available = h - contentTop;
        this.height = h;
        this.currentPage.setHeight(available - this.tabBarHeight(this.currentPage.getMode()));
        Enumeration elements = this.pages.elements();

        while (elements.hasMoreElements()) {
            ChatPanel page;
            if ((page = (ChatPanel) elements.nextElement()) != null) {
                page.setHeight(available - this.tabBarHeight(page.getMode()));
            }
        }

        this.floaters.setHeight(h);
    }

    /**
     * Draws the header, the current page, the header icons, the floaters and the bottom title in
     * that order. It returns true when any child asks for another paint or the unread badge is
     * shown.
     */
    public final boolean paint(Graphics g, int mode, boolean force) {
        boolean repaint = false;
        g.setColor(16777215);
        // Login and splash pages (17 and 0) get a 38 px banner, which matches headerHeight 38 for
        // those ids. 34 - fontHeight >> 1 is (34 - fontHeight) / 2 because >> binds looser than
        // minus, so a 14 px font gives y 10.
        if (this.currentPage.getMode() == 17 || this.currentPage.getMode() == 0) {
            CommonUtils.fillGradient(g, this.currentPage.getX(), 0, this.width, 38, Palette.getColor(1), Palette.getColor(2));
            g.drawImage(ImageAssets.portraitImage, this.currentPage.getX() + 5, 0, 0);
            g.drawString("欢迎使用飞信", this.currentPage.getWidth() >> 1, 34 - fontHeight >> 1, 17);
        }

        // Right edge for the header icons at 8/9 of the width, e.g. 213 for a width of 240.
        // titleRight keeps 28 px free for the sound and vibrate icons, or 42 px plus the count's
        // width when a badge is shown: 5 unread with a 6 px digit gives 213 - 42 - 8 = 163.
        int right = this.x + (this.width << 3) / 9;
        int titleRight;
        if (this.unreadCount > 0) {
            titleRight = right - 42 - (currentFont.stringWidth(String.valueOf(this.unreadCount)) + 2);
        } else {
            titleRight = right - 28;
        }

        // Tells the page how far right its header text may reach, so it does not run into the
        // icons.
        this.currentPage.setInputWidth(titleRight);
        // Chat page (mode 8) header: a gradient down to the page's top. The icon is chosen below,
        // and it is drawn only when chatPage is set, that is for a ChatPage with a single member.
        if (this.currentPage.getMode() == 8) {
            CommonUtils.fillGradient(g, this.x, 0, this.width, this.currentPage.getY(), Palette.getColor(1), Palette.getColor(2));
            Contact2 contact = null;
            int conversationType = 0;
            ChatPage chatPage = null;
            if (this.currentPage instanceof ChatPage && !(chatPage = (ChatPage) this.currentPage).hasMultipleMembers()) {
                contact = chatPage.getContact();
                conversationType = chatPage.getConversationType();
            }

            if (chatPage != null) {
                // A single-member chat shows the contact's own icon, unless the page's icon index
                // is 7 or the conversation type is 10.
                if (contact != null && this.currentPage.getIconIndex() != 7 && conversationType != 10) {
                    CommonUtils.drawContactIcon(g, false, contact.getCode(), contact.getKind(), contact.getLevel(), contact.getPresenceTime(), contact.isFavorite(), contact.getOrder(), this.x + 16 - 2, contentTop - 16 >> 1);
                } else if (this.currentPage.getIconIndex() != -1) {
                    // Otherwise one 16 px cell of the device image is shown through a 16 px clip
                    // by shifting the image left. Icon index 2 draws it at x + 8 - 32, so the
                    // third cell shows.
                    int iconX = this.x + 8 - 16 * this.currentPage.getIconIndex();
                    g.setClip(this.x + 8, this.y, 16, this.currentPage.getY());
                    g.drawImage(ImageAssets.deviceImage, iconX, this.currentPage.getY() >> 1, 6);
                }
            }

            String inputText;
            if ((inputText = this.currentPage.getInputText()) != null) {
                // The input text is cut to the width between the icons and titleRight, that is
                // titleRight - x - 37 px, then drawn 32 px in from the left.
                String shown = CommonUtils.truncateText(titleRight - this.x - 16 - 5 - 16, currentFont, inputText);
                g.setClip(this.x, this.y, this.width, this.height);
                g.drawString(shown, this.x + 16 + 16, contentTop - fontHeight >> 1, 0);
            }
        }

        // Tab pages share a header: the status text or logging-in text to the right of the 39 px
        // portrait box, then the tab bar. Mode 7 forces the first tab to be selected each paint.
        if (isTabPage(this.currentPage.getMode())) {
            if (this.currentPage.getMode() == 7) {
                this.tabBar.selectIndex(0);
            }

            CommonUtils.fillGradient(g, this.x, 0, this.width, this.currentPage.getY(), Palette.getColor(1), Palette.getColor(2));
            if (statusText != null) {
                g.drawString(CommonUtils.truncateText(titleRight - 39 - 5, currentFont, statusText), this.x + 39 + 9, contentTop - fontHeight >> 1, 0);
            } else {
                g.drawString("登录中...", this.x + 39 + 9, contentTop - fontHeight >> 1, 0);
            }

            // contentTop is recomputed before the tab bar is placed so the bar follows any font
            // change made since the last layout.
            contentTop = fontHeight + 2;
            this.tabBar.setY(this.y + contentTop);
            repaint = repaint | this.tabBar.paint(g, mode, force);
            // Two nested rectangles frame the portrait box from the top down to the tab bar's
            // bottom. With barBottom 50 the portrait is drawn at y 7 and the status icon at y (85
            // >> 1) - 9 = 33.
            int barBottom = this.tabBar.getY() + this.tabBar.getHeight();
            g.setColor(Palette.getColor(4));
            g.setClip(this.x, this.y, 39, barBottom);
            g.drawRect(this.x, this.y, 38, barBottom - 2);
            g.drawRect(this.x + 1, this.y + 1, 36, barBottom - 4);
            g.drawImage(ImageAssets.portraitImage, this.x + 5, barBottom - 35 >> 1, 0);
            int statusY = (barBottom + 35 >> 1) - 9;
            switch (connectionState) {
                case -1:
                    CommonUtils.drawClippedImage(g, ImageAssets.statusImage, 25, statusY, 9, 9, 4);
                    break;
                case 100:
                    CommonUtils.drawClippedImage(g, ImageAssets.statusImage, 25, statusY, 9, 9, 1);
                    break;
                case 600:
                    CommonUtils.drawClippedImage(g, ImageAssets.statusImage, 25, statusY, 9, 9, 0);
                    break;
                default:
                    break;
            }
        }

        g.setClip(this.x, this.y, this.width, this.height);
        // When a popup menu is the first floater, the floater stack draws its own buttons and the
        // page footer is hidden. Otherwise the page shows its footer.
        if (this.floaters.getChildCount() > 0 && this.floaters.getChild(0) instanceof PopupMenu) {
            this.floaters.showButtons = true;
            this.currentPage.setFooterVisible(false);
        } else {
            this.floaters.showButtons = false;
            this.currentPage.setFooterVisible(true);
        }

        boolean result = repaint | this.currentPage.paint(g, mode, force);
        // Header icons and the badge are skipped on pages 0, 17, 99, 28, 29 and 33.
        // handlePointerRelease tests the same list for icon taps, so the two lists must change
        // together.
        if (this.currentPage.getMode() != 0 && this.currentPage.getMode() != 17 && this.currentPage.getMode() != 99 && this.currentPage.getMode() != 28 && this.currentPage.getMode() != 29 && this.currentPage.getMode() != 33) {
            KeyValue vibrateItem = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.VIBRATE_ENABLED, 10);
            KeyValue soundItem = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.SOUND_ENABLED, 10);
            int iconX = right - 12;
            int iconY = contentTop - 9 >> 1;
            // The vibrate icon shows only while vibrate is on, with a missing entry counting as
            // on. The sound icon sits 14 px further left, is always drawn, and is crossed by two
            // lines when sound is explicitly "false".
            if (vibrateItem == null || "true".equals(vibrateItem.getValue())) {
                g.setClip(this.x, this.y, this.width, this.tabBar.getY());
                CommonUtils.drawClippedImage(g, ImageAssets.tipImage, iconX, iconY, 12, 12, 2);
            }

            iconX -= 14;
            g.setClip(this.x, this.y, this.width, this.tabBar.getY());
            CommonUtils.drawClippedImage(g, ImageAssets.tipImage, iconX, iconY, 12, 12, 1);
            if (soundItem != null && "false".equals(soundItem.getValue())) {
                // cross out the sound icon
                g.setColor(14361654);
                g.drawLine(iconX + 1, iconY, iconX + 12 - 1, iconY + 12 - 2);
                g.drawLine(iconX, iconY, iconX + 12 - 1, iconY + 12 - 1);
            }

            g.setClip(this.x, this.y, this.width, this.tabBar.getY());
            // The badge draws the count left of the sound icon and an icon 14 px left of that.
            // Setting result keeps the screen repainting while anything is unread.
            if (this.unreadCount > 0) {
                int countX = iconX - (currentFont.stringWidth(String.valueOf(this.unreadCount)) + 2);
                g.setColor(Palette.getColor(19));
                g.drawString(String.valueOf(this.unreadCount), countX, contentTop - fontHeight >> 1, 0);
                countX -= 14;
                CommonUtils.drawClippedImage(g, ImageAssets.tipImage, countX, iconY, 12, 12, 0);
                result = true;
            }
        }

        g.setClip(this.x, this.y, this.width, this.height);
        boolean painted;
        // The stored title is kept only for the listed page classes and only when it is not empty.
        // Floaters are painted before it, so the title lies on top of any dialog.
        if (this.titleText.length() > 0 && (this.currentPage instanceof ChatPage || this.currentPage instanceof WeatherPage || this.currentPage instanceof WeatherForwardPage || this.currentPage instanceof ContactSelectForm || this.currentPage instanceof EmoticonPage || this.currentPage instanceof PendingSmsPage || this.currentPage instanceof SmsTreasurePage || this.currentPage instanceof MessageEditPage || this.currentPage instanceof ChatHistoryPage)) {
            g.setColor(Palette.getColor(19));
            painted = result | this.floaters.paint(g, mode, force);
            g.drawString(this.titleText, this.getWidth() >> 1, this.getHeight(), 33);
        } else {
            painted = result | this.floaters.paint(g, mode, force);
            // On any other page the title is replaced by the first five characters of the
            // formatted current time, so a title saved afterwards by gotoPage is the clock text.
            this.titleText = CommonUtils.formatNowTime(null, null, ":").substring(0, 5);
            g.setColor(Palette.getColor(19));
            g.drawString(this.titleText, this.getWidth() >> 1, this.getHeight(), 33);
        }

        return painted;
    }

    /**
     * Key 0 cycles the theme through 0 to 6 and back to 0. Key 5 opens the chat list when there is
     * unread mail and no floater; otherwise it is handled as key 11. Bit 1 of the result means the
     * event was consumed.
     */
    public final int handleKey(int key) {
        int result = 0;
        // The settings page (16) handles key 0 itself. The stored THEME number counts up and wraps
        // from 6 to 0: 2 gives 3, 6 gives 0, and a missing entry starts from 0 and gives 1.
        if (key == 0 && this.currentPage.getMode() != 16) {
            // cycle through the themes
            ActionCodes.reportEntry(63);
            KeyValue themeItem;
            int theme;
            if ((theme = (themeItem = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.THEME, 10)) == null ? 0 : Integer.parseInt(themeItem.getValue())) == 6) {
                theme = 0;
            } else {
                theme++;
            }
            PrinofenContext.getPrinofenAgent().addAccount(new KeyValue(Constants.THEME, String.valueOf(theme)), 10);
            Palette.setPalette(theme);
            // Result 3 marks the key as handled, so floaters still see the key but the key-5
            // shortcut below is not taken.
            result = 3;
        }

        if (key == 5) {
            // Key 5 opens the chat list only with unread messages, no floater showing, and the
            // page not already a chat (8) or the chat list (7). In every other case it is passed
            // on as key 11.
            if ((result & 1) != 1 && this.floaters.getChildCount() == 0 && this.currentPage.getMode() != 8 && this.currentPage.getMode() != 7 && this.unreadCount > 0) {
                ActionCodes.reportEntry(64);
                // When leaving the settings page this way, the palette is set back to that page's
                // currentTheme.
                if (this.currentPage.getMode() == 16) {
                    Palette.setPalette(((SettingsPage) this.currentPage).currentTheme);
                }

                this.gotoPage(7, null);
                result = 3;
            } else {
                key = 11;
            }
        }

        int handled;
        // The floaters get the key first. The page gets it only if bit 1 is clear, and a tab
        // page's tab bar gets it last, where a tab change opens the page for the selected tab.
        if (((handled = result | this.floaters.handleKey(key)) & 1) != 1) {
            handled |= this.currentPage.handleKey(key);
        }

        if ((handled & 1) != 1 && isTabPage(this.currentPage.getMode()) && (this.tabBar.handleKey(key) & 1) == 1) {
            this.gotoPage(this.currentTabPageId(), null);
            handled = 3;
        }

        return handled;
    }

    /**
     * The static ChatPanel margins are set for the current page before forwarding. The page
     * receives y relative to its own top, i.e. shifted up by header and tab bar height.
     */
    public final int handlePointerPress(int px, int py) {
        int handled = this.floaters.handlePointerPress(px, py);
        ChatPanel.setBottomMargin(this.tabBarHeight(this.currentPage.getMode()) != 0);
        ChatPanel.setExtraHeight(headerHeight(this.currentPage.getMode()));
        if ((handled & 1) != 1) {
            handled |= this.currentPage.handlePointerPress(px, py - headerHeight(this.currentPage.getMode()) - this.tabBarHeight(this.currentPage.getMode()));
        }

        // The tab bar is given y minus contentTop. Release and drag pass headerHeight(mode), which
        // equals contentTop for every tab page.
        if ((handled & 1) != 1 && isTabPage(this.currentPage.getMode()) && (this.tabBar.handlePointerPress(px, py - contentTop) & 1) == 1) {
            this.gotoPage(this.currentTabPageId(), null);
            handled = 3;
        }

        return handled;
    }

    /**
     * Same order as handleKey: floaters, current page, tab bar. After that come the header
     * hotspots, each tried only if nothing before it consumed the tap.
     */
    public final int handlePointerRelease(int px, int py) {
        int handled;
        if (((handled = this.floaters.handlePointerRelease(px, py)) & 1) != 1) {
            handled |= this.currentPage.handlePointerRelease(px, py - headerHeight(this.currentPage.getMode()) - this.tabBarHeight(this.currentPage.getMode()));
        }

        if ((handled & 1) != 1 && isTabPage(this.currentPage.getMode()) && (this.tabBar.handlePointerRelease(px, py - headerHeight(this.currentPage.getMode())) & 1) == 1) {
            this.gotoPage(this.currentTabPageId(), null);
            handled = 3;
        }

        // A tap in the 39 px portrait box on these page classes acts as key 0, so it cycles the
        // theme.
        if ((handled & 1) != 1 && (this.currentPage instanceof ChatWindowPage || this.currentPage instanceof BuddyListPage || this.currentPage instanceof WeatherPage || this.currentPage instanceof ClusterPage) && CommonUtils.isInRect(px, py, this.x, this.y, 39, this.tabBar.getY() + this.tabBar.getHeight())) {
            handled = this.handleKey(0);
        }

        // Header icon taps, using the same positions paint uses: the vibrate icon at right - 12
        // and the sound icon 14 px to its left.
        if ((handled & 1) != 1 && this.currentPage.getMode() != 0 && this.currentPage.getMode() != 17 && this.currentPage.getMode() != 99 && this.currentPage.getMode() != 28 && this.currentPage.getMode() != 29 && this.currentPage.getMode() != 33) {
            int iconX = this.x + (this.width << 3) / 9 - 12;
            int iconY = contentTop - 9 >> 1;
            KeyValue vibrateItem = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.VIBRATE_ENABLED, 10);
            KeyValue soundItem = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.SOUND_ENABLED, 10);
            if (CommonUtils.isInRect(px, py, iconX, iconY, 12, 12)) {
                // Tapping the vibrate icon only turns vibrate off. When it is off the icon is not
                // drawn, so there is nothing to tap to turn it back on.
                if (vibrateItem == null || "true".equals(vibrateItem.getValue())) {
                    KeyValue[] items;
                    (items = new KeyValue[1])[0] = new KeyValue(Constants.VIBRATE_ENABLED, "false");
                    PrinofenContext.getPrinofenAgent().setAccounts(items, 10);
                    handled = 3;
                }
            } else if (CommonUtils.isInRect(px, py, iconX - 12 - 2, iconY, 12, 12)) {
                KeyValue[] items;
                (items = new KeyValue[1])[0] = new KeyValue(Constants.SOUND_ENABLED, "false".equals(soundItem.getValue()) ? "true" : "false");
                PrinofenContext.getPrinofenAgent().setAccounts(items, 10);
                handled = 3;
            }
        }

        // The badge hit area starts 42 px plus the count's width left of the right edge and is 14
        // px wider than the count text. A tap there opens the chat list.
        if ((handled & 1) != 1 && this.unreadCount != 0 && CommonUtils.isInRect(px, py, this.x + (this.width << 3) / 9 - 42 - currentFont.stringWidth(String.valueOf(this.unreadCount)), contentTop - 9 >> 1, 14 + currentFont.stringWidth(String.valueOf(this.unreadCount)), 12)) {
            this.gotoPage(7, null);
            handled = 3;
        }

        return handled;
    }

    /**
     * Same routing as release. Only the tab bar can turn a drag into a page change.
     */
    public final int handlePointerDrag(int px, int py) {
        int handled;
        if (((handled = this.floaters.handlePointerDrag(px, py)) & 1) != 1) {
            handled |= this.currentPage.handlePointerDrag(px, py - headerHeight(this.currentPage.getMode()) - this.tabBarHeight(this.currentPage.getMode()));
        }

        if ((handled & 1) != 1 && isTabPage(this.currentPage.getMode()) && (this.tabBar.handlePointerDrag(px, py - headerHeight(this.currentPage.getMode())) & 1) == 1) {
            this.gotoPage(this.currentTabPageId(), null);
            handled = 3;
        }

        return handled;
    }

    /**
     * Space above a page: 38 for the splash and login banner, contentTop for the tab pages and the
     * chat page, and 0 for full-screen pages that draw their own top.
     */
    private static int headerHeight(int pageId) {
        switch (pageId) {
            case 0:
            case 17:
                return 38;
            case 2:
            case 6:
            case 7:
            case 8:
            case 25:
            case 101:
                return contentTop;
            default:
                return 0;
        }
    }

    /**
     * The tab bar takes space only on the five tab pages. This id set must match isTabPage, the
     * index switches in gotoPage and switchPage, and currentTabPageId.
     */
    private int tabBarHeight(int pageId) {
        switch (pageId) {
            case 2:
            case 6:
            case 7:
            case 25:
            case 101:
                return this.tabBar.getHeight();
            default:
                return 0;
        }
    }

    private static boolean isTabPage(int mode) {
        switch (mode) {
            case 2:
            case 6:
            case 7:
            case 25:
            case 101:
                return true;
            default:
                return false;
        }
    }

    /**
     * Maps the selected tab to its page id: 0 chats (7), 1 buddies (2), 2 groups (6), 3 contact
     * match (101), 4 weather (25). Any other index falls back to 2.
     */
    private int currentTabPageId() {
        TabBar2 bar = this.tabBar;
        switch (bar.selected) {
            case 0:
                return 7;
            case 1:
                return 2;
            case 2:
                return 6;
            case 3:
                return 101;
            case 4:
                return 25;
            default:
                return 2;
        }
    }

    /**
     * Shows a page by id. Asking for the current mode again with a null param does not rebuild it,
     * but the chat list sync, the 50 ms pause and the repaint still run.
     */
    public final void gotoPage(int pageId, Object param) {
        this.prevTitleText = this.titleText;
        if (pageId != this.currentPage.getMode() || param != null) {
            // A tab page also selects its tab, with the same index table as currentTabPageId in
            // reverse.
            if (pageId == 2 || pageId == 6 || pageId == 7 || pageId == 25 || pageId == 101) {
                TabBar2 bar = this.tabBar;
                int index;
                switch (pageId) {
                    case 2:
                        index = 1;
                        break;
                    case 6:
                        index = 2;
                        break;
                    case 7:
                        index = 0;
                        break;
                    case 25:
                        index = 4;
                        break;
                    case 101:
                        index = 3;
                        break;
                    default:
                        index = 1;
                        break;
                }

                bar.selectIndex(index);
            }

            int barHeight = this.tabBarHeight(pageId);
            int top = headerHeight(pageId);
            // createPage returns the cached page if one exists, so param is used only when a new
            // page is built.
            this.currentPage = this.createPage(pageId, 0, top + barHeight, this.width, this.height - top - barHeight, param);
            if (this.currentPage != null && this.currentPage.isDone()) {
                this.pages.put(CommonUtils.cachedInteger(pageId), this.currentPage);
            }

            synchronized (this.floaters) {
                // Any dialog or menu from the previous page is dropped.
                this.floaters.removeAllChildren();
            }

            if (pageId == 25) {
                // the weather page is only available with at least three sessions
                boolean enoughFriends = false;
                // Weather needs at least three sessions. Below that, group "0" is replaced by a
                // single notice row and cityPending is set, so the next visit with enough sessions
                // fetches the forecast.
                if (3 <= this.sessionCount) {
                    enoughFriends = true;
                }

                WeatherPage weatherPage = (WeatherPage) this.currentPage;
                if (enoughFriends) {
                    MenuItem[] items;
                    // The weather is fetched only when a city is pending and group "0" holds no
                    // forecast yet (absent, empty, or one notice row). Otherwise the title only changes when group
                    // "0" has three items and its first one is selected.
                    if ((items = weatherPage.infoList.getGroupItems("0")) != null && items.length > 1 || !weatherPage.cityPending) {
                        MenuItem selected;
                        // Three rows with the first one selected set the title to the OK-key
                        // prompt on the Prinofen page container.
                        if (items != null && items.length == 3 && (selected = weatherPage.infoList.getSelectedItem()) != null && "0".equals(selected.getOptions()[0])) {
                            Prinofen.s_pageContainer.titleText = "OK键查看";
                        }
                    } else {
                        weatherPage.requestWeather();
                    }
                } else {
                    if (weatherPage.titlePending) {
                        weatherPage.infoList.addSortedEntry("0", "天气预报");
                        weatherPage.titlePending = false;
                    }

                    // The notice is rebuilt only when group "0" does not already hold a single
                    // row, so repeat visits do not add it again.
                    if (weatherPage.infoList.getGroupItems("0").length != 1) {
                        weatherPage.infoList.setEntryValue("0", "天气预报");
                        UrlMenuItem notice = new UrlMenuItem("您的好友数超过三个人才可以使用天气预报", "", "0", 1);
                        weatherPage.infoList.clearGroup("0");
                        notice.highlight(16711680);
                        weatherPage.infoList.addToGroups(notice);
                        weatherPage.setLeftText("");
                    }

                    weatherPage.cityPending = true;
                }

                // Without a CODE_16388 entry the buddy list page is marked as weather-checked.
                // This reads page 2 from the cache that initPages fills.
                if ((KeyValue) Prinofen.getPrinofenAgent().findAccount(MessageCodes.CODE_16388, 10) == null) {
                    BuddyListPage buddyPage = (BuddyListPage) this.pages.get(CommonUtils.cachedInteger(2));
                    buddyPage.weatherChecked = true;
                }
            }
        }

        // Opening the chat list syncs its open chats each time, even when it was already the
        // current page.
        if (this.currentPage.getMode() == 7) {
            ((ChatWindowPage) this.currentPage).syncOpenChats();
        }

        try {
            // Pauses the calling thread 50 ms before the repaint. Interruption is ignored.
            Thread.sleep(50L);
        } catch (Exception e) {
        }

        this.displayModule.repaint();
    }

    /**
     * Sets the page without tab sync, caching, title handling or repaint. Only the floaters are
     * cleared.
     */
    public final void changePage(ChatPanel f) {
        this.currentPage = f;
        synchronized (this.floaters) {
            this.floaters.removeAllChildren();
        }
    }

    /**
     * Makes an existing page current without creating or caching it. Chat pages refresh their
     * title, and tab pages select their tab.
     */
    public final void switchPage(ChatPanel f) {
        this.currentPage = f;
        if (this.currentPage instanceof ChatPage) {
            ((ChatPage) this.currentPage).updateTitle();
        }

        if (isTabPage(this.currentPage.getMode())) {
            switch (this.currentPage.getMode()) {
                case 2:
                    this.tabBar.selectIndex(1);
                    break;
                case 6:
                    this.tabBar.selectIndex(2);
                    break;
                case 7:
                    this.tabBar.selectIndex(0);
                    break;
                case 25:
                    this.tabBar.selectIndex(4);
                    break;
                case 101:
                    this.tabBar.selectIndex(3);
                    break;
                default:
                    break;
            }
        }

        this.displayModule.repaint();
        // The floaters are cleared after the repaint request.
        synchronized (this.floaters) {
            this.floaters.removeAllChildren();
        }
    }

    /**
     * Central command switch. Most cases build at most one Request, which is sent once at the end.
     * When "suspending_msg" is given, a cancellable wait dialog is shown first and linked both
     * ways: the request carries the dialog so handleServerResponse can hide it, and the cancel command
     * carries the request so type 46 can cancel it.
     */
    public final void dispatchEvent(Message2 command) {
        // The suspending message, if given, builds a wait dialog whose cancel command is type 46.
        // The dialog is shown through a nested command 13, which has no suspending message and so
        // does not nest further.
        String suspendingMsg = (String) command.getParam("suspending_msg");
        ConfirmDialog suspendingFloater = null;
        Message2 cancelCommand = null;
        if (suspendingMsg != null) {
            // show a cancellable wait dialog while the request runs
            cancelCommand = new Message2(46);
            suspendingFloater = new ConfirmDialog(this, 1, null, null, "取消", cancelCommand, suspendingMsg);
            command.setParam("suspending_floater", suspendingFloater);
            Message2 show;
            (show = new Message2(13)).setParam("floater", suspendingFloater);
            this.dispatchEvent(show);
        }

        Request request = null;
        switch (command.type) {
            // Type 1 only asks for a repaint.
            case 1:
                this.displayModule.repaint();
                break;
            // Type 7 opens page "target" with "object" as param. A ChatPage param also gets
            // disableAutoScroll(false).
            case 7: {
                Integer target = (Integer) command.getParam("target");
                Object param = command.getParam("object");
                if (target != null) {
                    this.gotoPage(target.intValue(), param);
                    if (param != null && param instanceof ChatPage) {
                        ((ChatPage) param).disableAutoScroll(false);
                    }
                }
                break;
            }
            case 8:
                agent.addTask((PointerListener) command.getParam("listener"));
                break;
            case 9:
                // Registration of a record listener is deferred to the scheduler. handleEvent type
                // 1 reads "listener" and "type" from this same command.
                TaskScheduler.getInstance().addTask(new Event(1, this, command));
                break;
            case 10:
                agent.setResultHandler((ResultHandler) command.getParam("listener"));
                break;
            // Type 11 closes all floaters and puts back the title saved before the last one
            // opened.
            case 11:
                this.titleText = this.prevTitleText;
                this.floaters.removeAllChildren();
                this.displayModule.repaint();
                break;
            case 12:
                this.floaters.removeChild((SimpleItem) command.getParam("floater"));
                this.displayModule.repaint();
                break;
            // Type 13 saves the title and blanks it, so the bottom line shows the clock while the
            // floater is up.
            case 13:
                this.prevTitleText = this.titleText;
                this.titleText = "";
                this.floaters.push((SimpleItem) command.getParam("floater"), false);
                this.displayModule.repaint();
                break;
            // Type 14 pushes with the second argument true and touches neither the title nor the
            // screen.
            case 14:
                this.floaters.push((SimpleItem) command.getParam("floater"), true);
                break;
            case 18:
                Prinofen.getPrinofenMidlet().exit();
                break;
            // Asks for the service agreement text. Reply 216 opens the agreement page when the
            // attributes are "Imps".
            case 20:
                (request = new Request(216, this)).setParam("attributes", (String) command.getParam("service_id"));
                request.setParam("generalInfoType", "AgreementAndFee");
                break;
            case 23: {
                String url = (String) command.getParam("target");

                try {
                    // A failure to open the browser or start the call is ignored, and nothing is
                    // shown.
                    Prinofen.getPrinofenMidlet().openBrowser(url);
                } catch (ConnectionNotFoundException e) {
                }
                break;
            }
            case 24: {
                String number = (String) command.getParam("target");

                try {
                    Prinofen.getPrinofenMidlet().makeCall(number);
                } catch (ConnectionNotFoundException e) {
                }
                break;
            }
            // Type 27 sends a snapshot of four stored settings as request 104. If not logged in it
            // carries the net type, so the reply logs in again with it. If logged in it clears
            // loggedIn, and the reply then runs logout.
            case 27: {
                ActionCodes.reportEntry(20);
                request = new Request(104, this);
                Vector settings;
                (settings = new Vector()).addElement(PrinofenContext.getPrinofenAgent().findAccount(Constants.DISPLAY_SETTING, 10));
                settings.addElement(PrinofenContext.getPrinofenAgent().findAccount(Constants.THEME, 10));
                settings.addElement(PrinofenContext.getPrinofenAgent().findAccount(MessageCodes.LOGIN_FORM_PASSWORD, 10));
                settings.addElement(PrinofenContext.getPrinofenAgent().findAccount(MessageCodes.LAST_LOGIN_ACCOUNT, 10));
                request.setParam("content", settings);
                if (!this.loggedIn) {
                    request.setParam("object", new Integer(this.netType));
                } else {
                    this.loggedIn = false;
                }
                break;
            }
            case 31: {
                String userId = (String) command.getParam("user_id");
                String uri = (String) command.getParam("uri");
                Object pageNo = command.getParam("page_no");
                // A user id or uri is given but the id has no type 0 record, so the id is dropped
                // and only the uri is sent. The version comes from the type 1 record, or "-1" when
                // none exists.
                if ((userId != null && userId.length() > 0 || uri != null && uri.length() > 0) && agent.findAccount(userId, 0) == null) {
                    userId = null;
                }

                String version = "-1";
                if (agent.findAccount(userId, 1) != null) {
                    version = ((ContactInfo2) agent.findAccount(userId, 1)).getVersion();
                }

                (request = new Request(313, this)).setParam("user id", userId);
                request.setParam("uri", uri);
                request.setParam("version", version);
                request.setParam("pageId", pageNo);
                request.setParam("object", command.getParam("object"));
                break;
            }
            case 32: {
                ChatPanel target;
                if ((target = (ChatPanel) command.getParam("target")) != null) {
                    this.switchPage(target);
                }
                break;
            }
            // Type 36 marks logging out and sends request 307 without logout_type, so its reply
            // does no cleanup. It then blocks 1 s and exits through type 18.
            case 36:
                this.loggingOut = true;
                Prinofen.getPrinofenAgent().enqueue(new Request(307, this));

                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                this.dispatchEvent(new Message2(18));
                break;
            case 37:
                request = new Request(215, null);
                break;
            // Type 43 is the retry and re-login action: floaters go, the wait page shows, and
            // login runs again with the last net type.
            case 43:
                this.floaters.clearAll();
                this.gotoPage(28, null);
                this.loginWithNetType(this.netType);
                this.loggingOut = false;
                break;
            // Type 46 is the wait dialog's cancel: the chat page's tag becomes the title again and
            // request 336 carries the original request. Its reply is ignored.
            case 46: {
                if (this.currentPage instanceof ChatPage) {
                    this.titleText = ((ChatPage) this.currentPage).getTag();
                }

                Request cancel;
                (cancel = new Request(336, this)).setParam("object", (Request) command.getParam("object"));
                PrinofenContext.getPrinofenAgent().enqueue(cancel);
                break;
            }
            case 49:
                Prinofen.getPrinofenMidlet().exit();
                break;
            case 50: {
                ItemListener listener = (ItemListener) command.getParam("listener");
                Integer type = (Integer) command.getParam("type");
                agent.removeRecord(listener, type.intValue());
                break;
            }
            case 53:
                this.gotoPage(31, this.currentPage);
                break;
            case 55: {
                // With no target the app canvas comes back and takes input again. Showing any
                // other Displayable locks the canvas's input.
                MainDisplay module = this.displayModule;
                Displayable target = (Displayable) command.getParam("target");
                if (target == null) {
                    module.display.setCurrent(module.canvas);
                    module.canvas.setInputLocked(false);
                } else {
                    module.display.setCurrent(target);
                    module.canvas.setInputLocked(true);
                }
                break;
            }
            // The phone book import runs in handleEvent type 0, with "object" as the listener that
            // receives progress.
            case 59:
                TaskScheduler.getInstance().addTask(new Event(0, this, command.getParam("object")));
                break;
            // Type 62 sends the same settings snapshot as type 27 but marked "unlogin", so the
            // reply only stores the settings.
            case 62: {
                ActionCodes.reportEntry(20);
                request = new Request(104, this);
                Vector settings;
                (settings = new Vector()).addElement(PrinofenContext.getPrinofenAgent().findAccount(Constants.DISPLAY_SETTING, 10));
                settings.addElement(PrinofenContext.getPrinofenAgent().findAccount(Constants.THEME, 10));
                settings.addElement(PrinofenContext.getPrinofenAgent().findAccount(MessageCodes.LOGIN_FORM_PASSWORD, 10));
                settings.addElement(PrinofenContext.getPrinofenAgent().findAccount(MessageCodes.LAST_LOGIN_ACCOUNT, 10));
                request.setParam("content", settings);
                request.setParam("object", "unlogin");
                break;
            }
            // Type 100 sends the registration request. Its 200 reply starts the config step again.
            case 100:
                request = new Request(202, this);
                ActionCodes.reportEntry(3);
                break;
            case 101:
                this.login((Hashtable) command.getParam("object"));
                break;
            // Type 200 is the password step: request 300 with the saved account and password and a
            // CryptoHelper. On a 200 reply it goes on to login 301.
            case 200:
                (request = new Request(300, this)).setParam("user_name", this.account);
                request.setParam("user_pwd", this.password);
                request.setParam("algorithm", new CryptoHelper());
                request.setParam("resume_network", "resume");
                request.setParam("login_access", new Integer(3));
                break;
            // Type 201 is the actual login, request 301. "target" carries a verification code from
            // page 29 and "object" an initial presence, e.g. "-1" for hidden login.
            case 201: {
                KeyValue autoLoginItem;
                if ((autoLoginItem = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.AUTO_LOGIN, 10)) != null && "true".equals(autoLoginItem.getValue())) {
                    ActionCodes.reportEntry(0);
                }

                KeyValue soundItem;
                if ((soundItem = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.SOUND_ENABLED, 10)) != null && "false".equals(soundItem.getValue())) {
                    ActionCodes.reportEntry(2);
                }

                (request = new Request(301, this)).setParam("client_type", "J2ME");
                request.setParam("resume_network", "resume");
                if (command.getParam("target") != null) {
                    request.setParam("securCode", command.getParam("target"));
                }

                if (command.getParam("object") != null) {
                    request.setParam("presence_val", command.getParam("object"));
                    ActionCodes.reportEntry(1);
                }
                break;
            }
            // Group search 309. Matches open page 14, and no match shows a dialog.
            case 220:
                (request = new Request(309, this)).setParam("gsid", (String) command.getParam("cluster sid"));
                request.setParam("gcategory", (String) command.getParam("CLUSTER_category"));
                request.setParam("gkeywords", (String) command.getParam("keywords"));
                break;
            default:
                break;
        }

        // The reply carries the wait dialog so handleServerResponse can hide it. The cancel
        // command carries the request.
        if (suspendingFloater != null) {
            request.setParam("suspending_floater", suspendingFloater);
        }

        if (cancelCommand != null && request != null) {
            cancelCommand.setParam("object", request);
        }

        if (request != null) {
            agent.enqueue(request);
        }

        this.displayModule.repaint();
    }

    /**
     * Offers retry (command 43) or going back to the login form. It shows nothing once logged in.
     */
    private void showRetryDialog(String message) {
        if (!this.loggedIn) {
            Message2 retry = new Message2(43);
            Message2 back;
            (back = new Message2(7)).setParam("target", CommonUtils.cachedInteger(17));
            ConfirmDialog dialog = new ConfirmDialog(this, 1, "重试", retry, "返回", back, message);
            this.floaters.push(dialog, false);
        }

    }

    /**
     * A single exit button whose command 18 ends the app.
     */
    private void showExitDialog(String message) {
        Message2 exit = new Message2(18);
        ConfirmDialog dialog = new ConfirmDialog(this, 1, null, null, "退出", exit, message);
        this.floaters.push(dialog, false);
    }

    /**
     * Shown through command 13, so the title is saved first and command 11 restores it.
     */
    private void showFloater(String message, String leftLabel, Message2 leftCommand, String rightLabel, Message2 rightCommand) {
        ConfirmDialog dialog = new ConfirmDialog(this, 1, leftLabel, leftCommand, rightLabel, rightCommand, message);
        Message2 show;
        (show = new Message2(13)).setParam("floater", dialog);
        this.dispatchEvent(show);
    }

    /**
     * Plays the new-message sound for kind 0 and the online sound for any other kind.
     */
    private void playNotifySound(int kind) {
        InputStream stream = null;

        try {
            String path = "/" + (kind == 0 ? "newMessageNotify.amr" : "onlineNotify.amr");
            if (this.ringPlayer != null) {
                // still playing
                if (this.ringPlayer.getState() == 400) {
                    return;
                }

                // The old player is released and closed before a new one is made, so players do
                // not pile up.
                this.ringPlayer.deallocate();
                this.ringPlayer.close();
                this.ringPlayer = null;
            }

            // The resource is looked up through the String class, and the leading slash makes the
            // path start at the root of the jar.
            stream = "".getClass().getResourceAsStream(path);
            this.ringPlayer = Manager.createPlayer(stream, "audio/amr");
            this.ringPlayer.realize();
            this.ringPlayer.prefetch();
            // Short pauses around start. Any failure is ignored, and the stream is closed whatever
            // happens.
            Thread.sleep(50L);
            this.ringPlayer.start();
            Thread.sleep(50L);
        } catch (Exception e) {
        } finally {
            try {
                if (stream != null) {
                    stream.close();
                }
            } catch (Exception e) {
            }

        }

    }

    public final void handleSystemEvent(int eventType) {
        switch (eventType) {
            // New message: repaint, then sound and vibrate. Each is on when its entry is missing
            // or "true".
            case 100: {
                this.displayModule.repaint();
                KeyValue soundItem;
                if ((soundItem = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.SOUND_ENABLED, 10)) == null || "true".equals(soundItem.getValue())) {
                    this.playNotifySound(0);
                }

                KeyValue vibrateItem;
                if ((vibrateItem = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.VIBRATE_ENABLED, 10)) != null && !"true".equals(vibrateItem.getValue())) {
                    break;
                }
                Prinofen.getPrinofenMidlet().doVibrate();
                return;
            }
            case 200: {
                // Online notices in the first 120000 ms (two minutes) after login are muted, so
                // the burst of friends coming online at login makes no sound.
                if (System.currentTimeMillis() - this.lastLoginTime < 120000L) {
                    return;
                }

                KeyValue soundItem;
                if ((soundItem = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.SOUND_ENABLED, 10)) != null && !"true".equals(soundItem.getValue())) {
                    break;
                }
                this.playNotifySound(1);
                return;
            }
            // Logged in elsewhere: marked as logged out, with the choice to log in again (43) or
            // exit (49).
            case 500: {
                this.loggingOut = true;
                ConfirmDialog dialog = new ConfirmDialog(this, 1, "重新登录", new Message2(43), "退出", new Message2(49), "您已从其他客户端登录");
                Message2 show;
                (show = new Message2(13)).setParam("floater", dialog);
                this.dispatchEvent(show);
                return;
            }
            case 501: {
                ConfirmDialog dialog = new ConfirmDialog(this, 1, "确定", new Message2(18), "您的飞信业务已退订成功！\n确定后退出飞信。");
                Message2 show;
                (show = new Message2(13)).setParam("floater", dialog);
                this.dispatchEvent(show);
                return;
            }
            // A dropped connection marks logging out. The retry dialog appears only if not logged
            // in.
            case 502:
            case 600:
                this.loggingOut = true;
                this.showRetryDialog("网络连接失败，是否重连？");
                return;
            case 503:
            case 504:
            case 505:
            case 506:
            case 507:
                return;
            case 601:
                // Reconnect is skipped while both retryEnabled and loggingOut are set. Otherwise
                // retries are enabled and one is attempted.
                if (this.retryEnabled && this.loggingOut) {
                    return;
                }
                this.retryEnabled = true;
                this.retryConnect();
                return;
            // Slideshow step, driven by "totalCount" and "currentIndex" stored as text and by
            // pictures stored under type 19 with their index as name.
            case 702: {
                // advance the screen picture slideshow and preload the next one
                int totalCount = 0;
                int currentIndex = 0;
                SettingEntry picture = null;
                KeyValue totalItem = (KeyValue) agent.findAccount("totalCount", 10);
                KeyValue indexItem = (KeyValue) agent.findAccount("currentIndex", 10);
                if (totalItem != null) {
                    totalCount = Integer.parseInt(totalItem.getValue());
                }

                if (indexItem != null) {
                    currentIndex = Integer.parseInt(indexItem.getValue());
                    picture = (SettingEntry) agent.findAccount(indexItem.getValue(), 19);
                }

                // While the current picture passes its time-window check (any result but 2), only
                // the next one is preloaded, if none is cached and more remain.
                if (picture != null && CommonUtils.checkTimeWindow(picture.getName(), picture.getToken()) != 2) {
                    GridItem next;
                    if ((next = (GridItem) agent.findAccount("nextPicture", 7)) == null && totalCount - currentIndex > 0) {
                        this.showPictureNamed(currentIndex + 1, "nextPicture");
                    }
                } else {
                    // Otherwise the current picture is dropped and the index advances. Example:
                    // current 2 fails with total 5, so 2 is removed and 3 is checked.
                    agent.removeAccount(String.valueOf(currentIndex), 19);
                    ++currentIndex;
                    SettingEntry following;
                    // When the next picture is missing or also fails, the scan moves forward to
                    // the first index that can be requested, stores it as current, and preloads
                    // the one after.
                    if ((following = (SettingEntry) agent.findAccount(String.valueOf(currentIndex), 19)) == null || CommonUtils.checkTimeWindow(following.getName(), following.getToken()) == 2) {
                        agent.removeAccount(String.valueOf(currentIndex), 19);
                        int shownIndex = currentIndex;

                        for (int index = currentIndex; index < totalCount; ++index) {
                            if (this.showPictureNamed(index, "showPicture")) {
                                shownIndex = index;
                                agent.addAccount(new KeyValue("currentIndex", String.valueOf(index)), 10);
                                break;
                            }
                        }

                        if (totalCount - shownIndex > 0) {
                            this.showPictureNamed(shownIndex + 1, "nextPicture");
                        }
                    } else {
                        // When the next picture is valid and already preloaded, its data moves to
                        // "showPicture", the preload slot is freed and the following picture is
                        // requested. With nothing preloaded it is requested directly.
                        GridItem next = (GridItem) agent.findAccount("nextPicture", 7);
                        agent.addAccount(new KeyValue("currentIndex", String.valueOf(currentIndex)), 10);
                        if (next != null) {
                            GridItem shown;
                            (shown = new GridItem("showPicture")).setData(next.getData());
                            agent.addAccount(shown, 7);
                            agent.removeAccount("nextPicture", 7);
                            if (totalCount - currentIndex > 0) {
                                this.showPictureNamed(currentIndex + 1, "nextPicture");
                            }
                        } else {
                            this.showPictureNamed(currentIndex, "showPicture");
                        }
                    }
                }

                // Each step ends with report request 204 for the first stored user. That reads
                // element 0 of the type 9 records, so a user record must exist.
                Request report = new Request(204, this);
                StorableItem[] users;
                UserInfo user = (UserInfo) (users = PrinofenContext.getPrinofenAgent().getAccounts(9))[0];
                report.setParam("platform", "JE2.0-GENERIC-COMMON");
                report.setParam("object", new Integer(1));
                report.setParam("user id", user.getId());
                report.setParam("client_type", "J2ME");
                report.setParam("client_version", Prinofen.CONFIG_CLIENT_VERSION);
                agent.enqueue(report);
                break;
            }
            default:
                break;
        }

    }

    /**
     * First hides the wait dialog the request carried, if any, then handles the reply by request
     * type.
     */
    public final void handleServerResponse(Request request) {
        Message2 hide;
        (hide = new Message2(12)).setParam("floater", request.getParam("suspending_floater"));
        this.dispatchEvent(hide);
        switch (request.getType()) {
            case 104:
                // The returned settings are stored. An Integer tag logs in again with that net
                // type, saving the account first for type 3. "unlogin" stops there, and any other
                // tag logs out.
                if (request.getResponseCode() == 200) {
                    Object param = request.getParam("object");
                    Vector content;
                    if ((content = (Vector) request.getParam("content")) != null) {
                        for (int i = 0; i < content.size(); ++i) {
                            agent.addAccount((KeyValue) content.elementAt(i), 10);
                        }
                    }

                    this.ensureSettings();
                    if (param != null && param instanceof Integer) {
                        if (((Integer) param).intValue() == 3) {
                            KeyValue accountItem = new KeyValue(MessageCodes.LAST_LOGIN_ACCOUNT, this.account);
                            PrinofenContext.getPrinofenAgent().addAccount(accountItem, 10);
                        }

                        this.loginWithNetType(((Integer) param).intValue());
                        return;
                    }

                    if (param != null && param instanceof String && "unlogin".equals((String) param)) {
                        break;
                    }

                    this.logout();
                    return;
                }
                break;
            // Reply to the config step. Network-level failures offer a retry, whose text depends
            // on the net type. -998 means network access was refused and only exit is offered.
            case 201:
                switch (request.getResponseCode()) {
                    case -999:
                    case 202:
                    case 400:
                    case 500:
                        this.showRetryDialog(this.netType == 1 ? "登录失败！一键登录只支持cmwap接入点,或点击返回后使用账号密码方式登录" : "登录失败，是否继续登录？");
                        break;
                    case -998:
                        this.showExitDialog("程序无法访问网络，请在重启程序后提示\"是否允许访问网络？\"时选择\"允许\"。");
                        break;
                    case 200: {
                        StorableItem[] users;
                        // On success the stored user's order value picks the next step: reconnect
                        // dialog, fetch the agreement for a new user, log in (hidden if so set),
                        // refresh settings through requestLogin, or the default below.
                        UserInfo user = (UserInfo) (users = PrinofenContext.getPrinofenAgent().getAccounts(9))[0];
                        switch (user.getOrder()) {
                            case 97:
                            case 100:
                            case 405:
                                this.loggingOut = true;
                                this.showRetryDialog("网络连接失败，是否重连？");
                                return;
                            case 98:
                            case 99:
                            case 404: {
                                Message2 agreement;
                                (agreement = new Message2(20)).setParam("service_id", "Imps");
                                agreement.setParam("suspending_msg", "正在获取服务协议，请稍候...");
                                this.dispatchEvent(agreement);
                                return;
                            }
                            case 101: {
                                Message2 login = new Message2(201);
                                KeyValue hiddenItem;
                                if ((hiddenItem = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.HIDDEN_LOGIN, 10)) != null && "true".equals(hiddenItem.getValue())) {
                                    login.setParam("object", String.valueOf(-1));
                                }

                                this.dispatchEvent(login);
                                return;
                            }
                            case 102:
                                this.requestLogin();
                                return;
                            default:
                                // With net type 3, any other order value goes on with the password
                                // login (command 200). This is skipped once, for the config that
                                // follows the constructor's auto login, so the login is not sent twice.
                                if (this.netType == 3) {
                                    KeyValue accountItem = new KeyValue(MessageCodes.LAST_LOGIN_ACCOUNT, this.account);
                                    PrinofenContext.getPrinofenAgent().addAccount(accountItem, 10);
                                    if (!this.autoLoginPending) {
                                        this.dispatchEvent(new Message2(200));
                                    }
                                    this.autoLoginPending = false;
                                    return;
                                }

                                this.loggingOut = true;
                                this.showRetryDialog("网络连接失败，是否重连？");
                                break;
                        }
                        break;
                    }
                    // 426: the number is not a service number. OK goes back to the login form, and
                    // the other button exits.
                    case 426: {
                        Message2 back;
                        (back = new Message2(7)).setParam("target", CommonUtils.cachedInteger(17));
                        this.showFloater("请输入已开通飞信的移动手机号或飞信号。", "确定", back, "退出", new Message2(18));
                        break;
                    }
                    default:
                        this.showRetryDialog(this.netType == 1 ? "登录失败！一键登录只支持cmwap接入点,或点击返回后使用账号密码方式登录" : "登录失败，是否继续登录？");
                        break;
                }
                return;
            case 202:
                // Registration succeeded. The new-user flags are set, config 201 is sent again and
                // the wait page shows.
                if (request.getResponseCode() == 200) {
                    this.serviceAgreed = true;
                    this.welcomeShown = true;
                    Request login = new Request(201, this);
                    PrinofenContext.getPrinofenAgent().enqueue(login);
                    this.gotoPage(28, null);
                    return;
                }
                break;
            // Reply to a resume request. -999 retries while retryEnabled, and any unlisted code
            // offers reconnect or exit.
            case 203:
                switch (request.getResponseCode()) {
                    case -999:
                        if (this.retryEnabled) {
                            this.retryConnect();
                            return;
                        }
                        break;
                    case 200: {
                        StorableItem[] users;
                        UserInfo user = (UserInfo) (users = PrinofenContext.getPrinofenAgent().getAccounts(9))[0];
                        switch (user.getOrder()) {
                            // Order 99 means the account's service is closed, so only exit is
                            // offered. Order 101 logs in with the user's current state as
                            // presence.
                            case 99:
                                this.showExitDialog("该帐号服务已关闭");
                                break;
                            case 101: {
                                Message2 login = new Message2(201);
                                login.setParam("object", String.valueOf(((UserInfo) PrinofenContext.getPrinofenAgent().getAccounts(9)[0]).getState()));
                                this.dispatchEvent(login);
                                return;
                            }
                            default:
                                break;
                        }
                        return;
                    }
                    default:
                        this.showFloater("网络连接失败，是否重连？", "重试", new Message2(43), "退出", new Message2(18));
                        return;
                }
                break;
            case 216:
                // The agreement page 99 gets a six-item array: title, the text lines, accept
                // label, register command with its wait text, exit label and exit command.
                if ("Imps".equals((String) request.getParam("attributes"))) {
                    Message2 register;
                    (register = new Message2(100)).setParam("suspending_msg", "正在注册飞信，请稍候...");
                    String agree = "同意";
                    Message2 exit = new Message2(18);
                    this.gotoPage(99, new Object[]{"欢迎加入飞信", (String[]) request.getResult(), agree, register, "退出", exit});
                    return;
                }
                break;
            // Scheduled SMS errors. 486 maps the server's reason key to a message, an unknown key
            // is shown as it came, and a null result uses the generic check-failed text.
            case 231: {
                int responseCode;
                if ((responseCode = request.getResponseCode()) != 200) {
                    String message = "服务器内部错误";
                    switch (responseCode) {
                        case 405:
                            message = "没有设置定时短信的能力";
                            break;
                        case 406:
                            message = "消息内容包含敏感词";
                            break;
                        case 486:
                            if ((message = (String) request.getResult()) == null) {
                                message = "请求数据服务端校验未通过";
                                break;
                            }

                            if ("sms-send-time".equals(message)) {
                                message = "指定时间上已经有定时短信";
                            } else if ("sms-daily-limit".equals(message)) {
                                message = "超过日限制";
                            } else if ("sms-monthly-limit".equals(message)) {
                                message = "超过月限制";
                            } else if ("sms-non-send-limit".equals(message)) {
                                message = "超过未发送限制";
                            } else if ("receiver-num-limit".equals(message)) {
                                message = "接收人数超过限制";
                            } else if ("sms-send-time-range-out".equals(message)) {
                                message = "发送时间限制";
                            }
                            break;
                        case 488:
                            message = "用户停机";
                            break;
                        default:
                            break;
                    }

                    // Only a cancel button (command 11), which closes the dialog and restores the
                    // title.
                    this.showFloater(message, null, null, "取消", new Message2(11));
                    return;
                }
                break;
            }
            // Delete errors for scheduled SMS, with the generic server error text for any other
            // code.
            case 234: {
                int responseCode;
                if ((responseCode = request.getResponseCode()) != 200) {
                    String message = "服务器内部错误";
                    switch (responseCode) {
                        case 404:
                            message = "要删除的短信不属于申请人";
                            break;
                        case 406:
                            message = "一次删除的定时短信过多";
                            break;
                        case 409:
                            message = "定时短信已被发送";
                            break;
                        default:
                            break;
                    }

                    this.showFloater(message, null, null, "取消", new Message2(11));
                    return;
                }
                break;
            }
            // Update errors: the same reason keys as for 231, plus a key for an update outside the
            // allowed time.
            case 235: {
                int responseCode;
                if ((responseCode = request.getResponseCode()) != 200) {
                    String message = "服务器内部错误";
                    switch (responseCode) {
                        case 406:
                            message = "消息内容包含敏感词";
                            break;
                        case 486:
                            if ((message = (String) request.getResult()) == null) {
                                message = "请求数据服务端校验未通过";
                                break;
                            }

                            if ("sms-send-time".equals(message)) {
                                message = "指定时间上已经有定时短信";
                            } else if ("sms-daily-limit".equals(message)) {
                                message = "超过日限制";
                            } else if ("sms-monthly-limit".equals(message)) {
                                message = "超过月限制";
                            } else if ("sms-non-send-limit".equals(message)) {
                                message = "超过未发送限制";
                            } else if ("receiver-num-limit".equals(message)) {
                                message = "接收人数超过限制";
                            } else if ("sms-send-time-range-out".equals(message)) {
                                message = "发送时间限制";
                            } else if ("sms-update-time-range-out".equals(message)) {
                                message = "超过修改时限";
                            }
                            break;
                        default:
                            break;
                    }

                    this.showFloater(message, null, null, "取消", new Message2(11));
                    return;
                }
                break;
            }
            // Reply to the password step. A -999 while retries are on and already logged in is
            // ignored. Success sends login 301, using hidden presence if set.
            case 300:
                switch (request.getResponseCode()) {
                    case -999:
                        if (this.retryEnabled && this.loggedIn) {
                            break;
                        }

                        this.showRetryDialog("登录失败，是否继续登录？");
                        this.autoLoginPending = false;
                        return;
                    case 200: {
                        Message2 login = new Message2(201);
                        KeyValue hiddenItem;
                        if ((hiddenItem = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.HIDDEN_LOGIN, 10)) != null && "true".equals(hiddenItem.getValue())) {
                            login.setParam("object", String.valueOf(-1));
                        }

                        this.dispatchEvent(login);
                        return;
                    }
                    default:
                        this.showRetryDialog("登录失败，是否继续登录？");
                        this.autoLoginPending = false;
                        break;
                }
                return;
            case 301: {
                int responseCode;
                switch (responseCode = request.getResponseCode()) {
                    case -999:
                        if (this.loggedIn) {
                            this.showFloater("网络连接失败，是否重连？", "重试", new Message2(43), "退出", new Message2(18));
                            break;
                        }
                        this.showRetryDialog("登录失败，是否继续登录？");
                        break;
                    case 200: {
                        // Login succeeded: automatic retries stop and the retry counter and logout
                        // marker are cleared.
                        this.retryEnabled = false;
                        this.retryCount = 0;
                        this.loggingOut = false;
                        ActionCodes.reportEntry(4);
                        this.lastLoginTime = System.currentTimeMillis();
                        // The buddy list is built only when coming from the progress page, so a
                        // re-login from inside the app keeps its current page. A missing
                        // FIRST_LOGIN_DONE marks the first login on this device; it is set at once so
                        // the welcome guide shows only once.
                        if (this.currentPage.getMode() == 28) {
                            this.createPage(2, 0, headerHeight(2) + this.tabBarHeight(2), this.width, this.height - headerHeight(2) - this.tabBarHeight(2), null);
                            KeyValue firstLoginItem;
                            if ((firstLoginItem = (KeyValue) Prinofen.getPrinofenAgent().findAccount(MessageCodes.FIRST_LOGIN_DONE, 10)) == null) {
                                PrinofenContext.getPrinofenAgent().addAccount(new KeyValue(MessageCodes.FIRST_LOGIN_DONE, "true"), 10);
                                // A first login by an existing user shows the guide page 111. A
                                // freshly registered user goes straight to the buddy list.
                                String newUser = this.serviceAgreed && this.welcomeShown ? "true" : "false";
                                Hashtable params = new Hashtable();
                                if (!"true".equals(newUser)) {
                                    params.put("pageTitle", "\u6b22\u8fce\u4f7f\u7528\u624b\u673a\u98de\u4fe1");
                                    this.gotoPage(111, params);
                                    this.profilePrompted = true;
                                } else {
                                    this.gotoPage(2, null);
                                }
                            } else {
                                this.gotoPage(2, null);
                            }

                            // The upgrade notice check runs only on this first entry after the
                            // progress page.
                            this.loadRecentSettings();
                        }

                        // The password is saved for auto login only for net type 3. The net type
                        // itself is saved for every successful login.
                        if (this.netType == 3) {
                            KeyValue passwordItem = new KeyValue(MessageCodes.AUTO_LOGIN_PASSWORD, this.password);
                            PrinofenContext.getPrinofenAgent().addAccount(passwordItem, 10);
                        }

                        KeyValue netTypeItem = new KeyValue(MessageCodes.CODE_16387, String.valueOf(this.netType));
                        agent.addAccount(netTypeItem, 10);
                        this.floaters.removeAllChildren();
                        // A new user who did not see the guide is asked whether to fill in the
                        // profile. Yes opens page 4 with the stored user, and No closes the
                        // dialog.
                        if (this.serviceAgreed && this.welcomeShown) {
                            this.welcomeShown = false;
                            if (!this.profilePrompted) {
                                Message2 editProfile;
                                (editProfile = new Message2(7)).setParam("target", CommonUtils.cachedInteger(4));
                                editProfile.setParam("object", ((StorableItem[]) PrinofenContext.getPrinofenAgent().getAccounts(9))[0]);
                                Message2 skip = new Message2(11);
                                ConfirmDialog dialog = new ConfirmDialog(this, 1, "是", editProfile, "否", skip, "欢迎您使用飞信，是否填写您的个人资料?");
                                Message2 show;
                                (show = new Message2(13)).setParam("floater", dialog);
                                this.dispatchEvent(show);
                            }
                        }

                        // A still-pending auto login logs in once more with the saved account and
                        // password, which must both exist here.
                        if (this.autoLoginPending) {
                            Hashtable params = new Hashtable();
                            KeyValue accountItem = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(MessageCodes.LAST_LOGIN_ACCOUNT, 10);
                            KeyValue passwordItem = (KeyValue) agent.findAccount(MessageCodes.AUTO_LOGIN_PASSWORD, 10);
                            params.put("account", accountItem.getValue());
                            params.put("password", passwordItem.getValue());
                            params.put("nettype", CommonUtils.cachedInteger(3));
                            this.login(params);
                        }

                        // Set last, so the checks above still see the state from before login.
                        this.loggedIn = true;
                        break;
                    }
                    // 401 wrong password and 404 no service both offer only a button back to the
                    // login form.
                    case 401: {
                        Message2 back;
                        (back = new Message2(7)).setParam("target", CommonUtils.cachedInteger(17));
                        this.showFloater("密码错误，请重新输入！", "确定", back, "", null);
                        break;
                    }
                    case 404: {
                        Message2 back;
                        (back = new Message2(7)).setParam("target", CommonUtils.cachedInteger(17));
                        this.showFloater("该帐号尚未开通飞信，您可以使用飞信PC客户端注册开通。", "确定", back, "", null);
                        break;
                    }
                    case 409:
                        this.showExitDialog("客户端版本过低");
                        break;
                    // 420: a wrong verification code reopens the code page with a dialog.
                    case 420: {
                        this.gotoPage(29, null);
                        Message2 back;
                        (back = new Message2(7)).setParam("target", CommonUtils.cachedInteger(17));
                        this.showFloater("验证码输入有误，请重新输入", "确定", new Message2(12), "取消", back);
                        break;
                    }
                    // 421: the code page is opened with the response code as its param.
                    case 421:
                        this.gotoPage(29, new Integer(responseCode));
                        break;
                    case 424:
                        this.showExitDialog("用户登录尝试超过规定次数");
                        break;
                    // 430 means the user's identity changed: exit for one-click login, and a
                    // back-to-login dialog for password login.
                    case 430: {
                        if (this.netType == 1) {
                            this.showExitDialog("用户身份变更");
                            break;
                        }
                        Message2 back;
                        (back = new Message2(7)).setParam("target", CommonUtils.cachedInteger(17));
                        this.showFloater("该帐号尚未开通飞信，您可以使用飞信PC客户端注册开通。", "确定", back, "", null);
                        break;
                    }
                    case 435:
                        this.showExitDialog("销毁用户未绑定邮箱");
                        break;
                    case 436:
                        this.showExitDialog("用户设置不允许多点登录");
                        break;
                    case 438:
                        this.showExitDialog("已登录了不支持多点登录的客户端");
                        break;
                    // Unlisted codes give up auto login. A logged-in user gets reconnect or exit,
                    // and anyone else gets the login retry dialog.
                    default:
                        this.loggingOut = true;
                        this.autoLoginPending = false;
                        if (this.loggedIn) {
                            this.showFloater("网络连接失败，是否重连？", "重试", new Message2(43), "退出", new Message2(18));
                            break;
                        }
                        this.showRetryDialog("登录失败，是否继续登录？");
                        return;
                }
                break;
            }
            // Only the 307 sent by logout carries logout_type. Its reply cancels the timeout and
            // cleans up, so cleanup runs once.
            case 307:
                if (request.getParam("logout_type") != null) {
                    TaskScheduler.getInstance().removeTask(this.logoutTimer);
                    this.logoutCleanup();
                }
                break;
            case 309:
                // Matching groups open the results page 14 with the request. With none, open
                // floaters are closed and an OK dialog is shown.
                if (request.getResponseCode() == 200) {
                    Group[] results;
                    if ((results = (Group[]) request.getResult()) != null && results.length > 0) {
                        Message2 showResults;
                        (showResults = new Message2(7)).setParam("target", CommonUtils.cachedInteger(14));
                        showResults.setParam("object", request);
                        this.dispatchEvent(showResults);
                        return;
                    }

                    this.dispatchEvent(new Message2(11));
                    ConfirmDialog dialog = new ConfirmDialog(this, 0, "确定", new Message2(11), "没有符合搜索条件的群。");
                    Message2 show;
                    (show = new Message2(13)).setParam("floater", dialog);
                    this.dispatchEvent(show);
                    return;
                }
                break;
            case 313: {
                if (request.getResponseCode() == 200) {
                    this.gotoPage(5, request.getResult());
                    return;
                }

                ConfirmDialog dialog = new ConfirmDialog(this, 0, "确定", new Message2(11), "获取联系人信息失败");
                Message2 show;
                (show = new Message2(13)).setParam("floater", dialog);
                this.dispatchEvent(show);
                return;
            }
            case 336:
                return;
            // Recommendation reply: 285 success, 404 bad number, 486 over the limit. These are
            // shown as page messages, not floaters.
            case 347:
                if (285 == request.getResponseCode()) {
                    this.currentPage.showMessage("您的推荐提交成功", 0);
                    return;
                }

                if (404 == request.getResponseCode()) {
                    this.currentPage.showMessage("您输入的号码错误，请重新输入!", 0);
                    return;
                }

                if (486 == request.getResponseCode()) {
                    this.currentPage.showMessage("发送超过限制", 0);
                    return;
                }
                break;
            // Upgrade SMS reply: 286 is success, and any other code is reported as failure.
            case 361: {
                int responseCode = request.getResponseCode();
                String message = "发送成功";
                if (286 != responseCode) {
                    message = "升级短信发送失败！";
                }
                this.showFloater(message, "确定", new Message2(11), null, null);
                return;
            }
            default:
                break;
        }
    }

    /**
     * A 3000 ms timer is armed and logout is sent. Whichever comes first, the response or the
     * timer, runs the cleanup, and the response removes the timer so the cleanup runs once.
     */
    private void logout() {
        Request request;
        (request = new Request(307, this)).setParam("logout_type", "logout_type");
        // The 3000 ms timer is handled as scheduler event type 3, which calls logoutCleanup.
        TaskScheduler.getInstance().addTask(this.logoutTimer = new Event(3, this, 3000L, null));
        Prinofen.getPrinofenAgent().enqueue(request);
    }

    public final void onItemAction(StorableItem item, int type, int action) {
        if (item == null) {
            return;
        }
    }

    /**
     * Only type 5 changes with action 4 recount. Example: unread 2, 3 (flagged) and 1 give a count
     * of 3, and null entries add nothing.
     */
    public final void onItemsAction(StorableItem[] items, int type, int action) {
        if (items == null) {
            return;
        }
        // recount unread messages when the session list changes
        if (type == 5 && action == 4) {
            this.unreadCount = 0;

            for (int i = 0; i < items.length; ++i) {
                Session session;
                this.unreadCount += (session = (Session) items[i]) != null && !session.isFlagged() ? session.getUnreadCount() : 0;
            }

            this.displayModule.repaint();
        }
    }

    /**
     * Returns the cached page for an id if there is one, and otherwise builds a new page of the
     * class for that id at the given top and size.
     */
    private ChatPanel createPage(int pageId, int left, int top, int pageWidth, int pageHeight, Object param) {
        ChatPanel page;
        if ((page = (ChatPanel) this.pages.get(CommonUtils.cachedInteger(pageId))) != null) {
            return page;
        }
        switch (pageId) {
            case 0:
                page = new SplashPage(this, 0, top, pageWidth, pageHeight);
                break;
            case 2:
                page = new BuddyListPage(this, 0, top, pageWidth, pageHeight);
                break;
            case 3:
                page = new AddFriendPage(this, 0, top, pageWidth, pageHeight, param);
                break;
            case 4:
                page = new PersonalInfoPage(this, 0, top, pageWidth, pageHeight, param);
                break;
            case 5:
                page = new ContactInfoPage(this, 0, top, pageWidth, pageHeight, param);
                break;
            case 6:
                page = new ClusterPage(this, 0, top, pageWidth, pageHeight);
                break;
            case 7:
                page = new ChatWindowPage(this, 0, top, pageWidth, pageHeight, param);
                break;
            case 8:
                page = new ChatPage(this, 0, top, pageWidth, pageHeight, param, pageId);
                break;
            case 9:
                page = new GroupPropertyPage(this, 0, top, pageWidth, pageHeight, param);
                break;
            case 10:
                page = new FriendRequestPage(this, 0, top, pageWidth, pageHeight, param);
                break;
            case 11:
                page = new PrivacyPage(this, 0, top, pageWidth, pageHeight, param);
                break;
            case 12:
                page = new GroupSearchForm(this, 0, top, pageWidth, pageHeight, false);
                break;
            case 13:
                page = new GroupSearchForm(this, 0, top, pageWidth, pageHeight, true);
                break;
            case 14:
                page = new ClusterSearchPage(this, 0, top, pageWidth, pageHeight, param);
                break;
            case 15:
                page = new PrivacySettingsPage(this, 0, top, pageWidth, pageHeight, param);
                break;
            case 16:
                page = new SettingsPage(this, 0, top, pageWidth, pageHeight);
                break;
            case 17:
                page = new LoginPage(this, 0, top, pageWidth, pageHeight);
                break;
            case 18:
                page = new FeedbackPage(this, 0, top, pageWidth, pageHeight);
                break;
            case 19:
                page = new EmoticonPage(this, 0, top, pageWidth, pageHeight, param);
                break;
            case 20:
                page = new ContactSelectForm(this, 0, top, pageWidth, pageHeight, param);
                break;
            case 21:
                page = new JoinGroupPage(this, 0, top, pageWidth, pageHeight, param);
                break;
            case 22:
            // Ids 22 and 26 share one class. The page learns which it is from the mode set below.
            case 26:
                page = new GroupInvitePage(this, 0, top, pageWidth, pageHeight, param);
                break;
            case 23:
                page = new HelpPage(this, 0, top, pageWidth, pageHeight);
                break;
            case 24:
                page = new InvitePage(this, 0, top, pageWidth, pageHeight);
                break;
            case 25:
                page = new WeatherPage(this, 0, top, pageWidth, pageHeight, param);
                break;
            case 27:
            // Ids 27 and 32 use the id itself as "object" when no param is given, and pass the
            // current page as "target".
            case 32: {
                if (param == null) {
                    param = new Integer(pageId);
                }
                Hashtable options;
                (options = new Hashtable()).put("object", param);
                options.put("target", this.currentPage);
                page = new AddFriendPage2(this, 0, top, pageWidth, pageHeight, options);
                break;
            }
            case 28:
                page = new LoginWaitPage(this, 0, top, pageWidth, pageHeight);
                break;
            case 29:
                page = new VerifyCodePage(this, 0, top, pageWidth, pageHeight);
                break;
            case 30:
                page = new ClusterMemberPage(this, 0, top, pageWidth, pageHeight, param);
                break;
            case 31:
                page = new ContactImportPage(this, 0, top, pageWidth, pageHeight, param);
                break;
            case 33:
                page = new ResetPasswordPage(this, 0, top, pageWidth, pageHeight, param);
                break;
            case 99:
                page = new UpdateNoticePanel(this, 0, top, pageWidth, pageHeight, param);
                break;
            case 100:
                page = new WeatherForwardPage(this, 0, top, pageWidth, pageHeight, param);
                break;
            case 101:
                page = new ContactMatchPage(this, 0, top, pageWidth, pageHeight);
                break;
            case 102:
                page = new ScheduledSmsPage(this, 0, top, pageWidth, pageHeight, param);
                break;
            case 103:
                page = new GroupCallPage(this, 0, top, pageWidth, pageHeight, param);
                break;
            case 104:
                page = new PendingSmsPage(this, 0, top, pageWidth, pageHeight, param);
                break;
            case 105:
                page = new ChatHistoryPage(this, 0, top, pageWidth, pageHeight, param);
                break;
            case 107:
                page = new UpgradeReminderDialog(this, 0, top, pageWidth, pageHeight);
                break;
            case 108:
                page = new SmsTreasurePage(this, 0, top, pageWidth, pageHeight, param);
                break;
            case 109:
                page = new MessageEditPage(this, 0, top, pageWidth, pageHeight, param);
                break;
            case 111:
                page = new WhatsNewPage(this, 0, top, pageWidth, pageHeight, param);
                break;
            default:
                break;
        }

        // The requested id becomes the page's mode, which the rest of this class checks instead of
        // the class.
        page.setMode(pageId);
        if (page != null && page.isDone()) {
            this.pages.put(CommonUtils.cachedInteger(pageId), page);
        }

        return page;
    }

    /**
     * Called by the agent with the user record. It updates the static header text and status icon
     * and repaints.
     */
    public final void onResult(UserInfo user) {
        statusText = user.getNickname();
        connectionState = user.getState();
        this.displayModule.repaint();
    }

    public static String getStatusText() {
        return statusText;
    }

    public final void setTitle(String title) {
        this.titleText = title;
    }

    /**
     * Net type 3 is an account and password login, and net type 1 is the one-click login. With net
     * type 3, an account that matches neither the stored mobile number nor the Prinofen number goes
     * through requestLogin first, so the old user's settings are replaced before this login is
     * sent.
     */
    private void login(Hashtable params) {
        // The net type is taken from the params before anything else, so it is set even when
        // requestLogin runs instead.
        this.netType = ((Integer) params.get("nettype")).intValue();
        Request request = new Request(201, this);
        if (this.netType == 3) {
            this.account = (String) params.get("account");
            this.password = (String) params.get("password");
            StorableItem[] users = PrinofenContext.getPrinofenAgent().getAccounts(9);
            String mobileNumber = null;
            String prinofenNumber = null;
            if (users != null) {
                UserInfo user;
                // The first stored user's mobile number and the number read through getStatusText
                // are the two accepted account ids.
                mobileNumber = (user = (UserInfo) users[0]).getMobile();
                prinofenNumber = user.getStatusText();
            }

            // a different account than the stored user needs a fresh login
            if (mobileNumber != null) {
                // A stored mobile number that differs only passes when the Prinofen number exists
                // and matches. With no mobile number, only the Prinofen number is compared.
                if (!this.account.equals(mobileNumber)) {
                    if (prinofenNumber == null) {
                        this.requestLogin();
                        return;
                    }

                    if (!this.account.equals(prinofenNumber)) {
                        this.requestLogin();
                        return;
                    }
                }
            } else if (prinofenNumber != null && !this.account.equals(prinofenNumber)) {
                this.requestLogin();
                return;
            }

            request.setParam("client_type", "J2ME");
            request.setParam("platform", "JE2.0-GENERIC-COMMON");
            request.setParam("client_version", "mnav.prinofen.com.cn");
            request.setParam("login_access", new Integer(3));
            request.setParam("user_name", this.account);
            request.setParam("user_pwd", this.password);
        } else {
            // Any net type other than 3 is sent as the one-click login, with no user name or
            // password.
            request.setParam("login_access", new Integer(1));
        }

        request.setParam("resume_network", "resume");
        PrinofenContext.getPrinofenAgent().enqueue(request);
    }

    /**
     * Returns false without sending when the saved account or password is blank for type 3. The
     * net type field is updated before the check either way.
     */
    private boolean loginWithNetType(int type) {
        this.netType = type;
        Hashtable params = new Hashtable();
        if (this.netType == 3) {
            KeyValue accountItem = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(MessageCodes.LAST_LOGIN_ACCOUNT, 10);
            KeyValue passwordItem = (KeyValue) agent.findAccount(MessageCodes.AUTO_LOGIN_PASSWORD, 10);
            if (accountItem != null) {
                this.account = accountItem.getValue();
            }

            if (CommonUtils.isBlank(this.account)) {
                return false;
            }

            if (passwordItem != null) {
                this.password = passwordItem.getValue();
            }

            if (CommonUtils.isBlank(this.password)) {
                return false;
            }

            params.put("account", this.account);
            params.put("password", this.password);
            params.put("nettype", CommonUtils.cachedInteger(3));
        } else {
            params.put("nettype", CommonUtils.cachedInteger(1));
        }

        this.login(params);
        return true;
    }

    /**
     * Sends the settings snapshot (command 27) with the current net type. Its reply logs in again
     * through loginWithNetType, and once logged in this does nothing.
     */
    private void requestLogin() {
        if (!this.loggedIn) {
            this.dispatchEvent(new Message2(27));
        }

    }

    public final boolean isServiceAgreed() {
        return this.serviceAgreed;
    }

    public final void setSessionCount(int i) {
        this.sessionCount = i;
    }

    /**
     * Ensures the chat list page exists, then removes the chats for the filter. It relies on
     * createPage caching that page.
     */
    public final void setListFilter(String filter) {
        ChatWindowPage chatWindow;
        if ((chatWindow = (ChatWindowPage) this.pages.get(CommonUtils.cachedInteger(7))) == null) {
            this.createPage(7, 0, headerHeight(7) + this.tabBarHeight(7), this.width, this.height - headerHeight(7) - this.tabBarHeight(7), null);
            chatWindow = (ChatWindowPage) this.pages.get(CommonUtils.cachedInteger(7));
        }

        chatWindow.removeChatsFor(filter);
    }

    public final boolean isConnected() {
        return this.loggedIn;
    }

    /**
     * Sleeps the next delay on the calling thread, then retries: the password step for net type 3,
     * or resume request 203 otherwise. When the delays are used up it offers reconnect or exit.
     */
    private void retryConnect() {
        if (this.retryCount < retryDelays.length) {
            try {
                Thread.sleep(retryDelays[this.retryCount]);
            } catch (InterruptedException e) {
            }

            if (this.netType == 3) {
                this.dispatchEvent(new Message2(200));
            } else {
                Request resume;
                (resume = new Request(203, this)).setParam("resume_network", "resume");
                PrinofenContext.getPrinofenAgent().enqueue(resume);
            }

            ++this.retryCount;
        } else {
            this.showFloater("网络连接失败，是否重连？", "重试", new Message2(43), "退出", new Message2(18));
        }
    }

    public final boolean isRetryEnabled() {
        return this.retryEnabled;
    }

    /**
     * Runs work queued on the TaskScheduler: phone book import (0), deferred listener registration
     * (1) and logout timeout (3).
     */
    public final void handleEvent(Event event) {
        switch (event.type) {
            case 0: {
                // import the phone book contacts in batches
                boolean imported = true;
                ConnectionListener listener;
                if ((listener = (ConnectionListener) event.data) != null) {
                    Request status;
                    (status = new Request(362, listener)).complete(4, null);

                    try {
                        Thread.sleep(500L);
                    } catch (Exception e) {
                    }
                }

                // CONTACT_MATCH_SETTING is "true" while the import runs and holds the outcome
                // afterward.
                // PHONE_BOOK_READ is set to "1" unless reading contacts was refused.
                KeyValue importing = new KeyValue(MessageCodes.CONTACT_MATCH_SETTING, "true");
                PrinofenContext.getPrinofenAgent().addAccount(importing, 10);

                try {
                    ConnectionListener resultListener = listener;
                    PIMList list;
                    // Opens the contact list read-only (PIM.CONTACT_LIST, PIM.READ_ONLY). A null
                    // list reports status 1, and an empty list reports status 0.
                    if ((list = PIM.getInstance().openPIMList(1, 1)) != null) {
                        Enumeration items;
                        if ((items = list.items()) != null && items.hasMoreElements()) {
                            int count = 0;
                            int batchSize = 20;
                            KeyValue batchItem;
                            // Changed numbers are uploaded in batches of CONTACT_BATCH_SIZE, or 20
                            // when it is not set.
                            if ((batchItem = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.CONTACT_BATCH_SIZE, 10)) != null) {
                                batchSize = Integer.parseInt(batchItem.getValue());
                            }

                            int[] fields = null;
                            RecordEntry[] batch = new RecordEntry[batchSize];
                            boolean changed = false;

                            while (items != null && items.hasMoreElements()) {
                                String name = "";
                                Contact contact = (Contact) items.nextElement();
                                if (fields == null) {
                                    fields = contact.getPIMList().getSupportedFields();
                                }

                                // The name comes from the first name field met: the formatted name
                                // (105), or family plus given name from the name array (106). A
                                // number met before any name field is stored with an empty name.
                                for (int f = 0; f < fields.length; ++f) {
                                    int field = fields[f];
                                    if (contact.countValues(field) > 0 && list.isSupportedField(field)) {
                                        switch (field) {
                                            case 105:
                                                if ("".equals(name)) {
                                                    name = contact.getString(105, 0);
                                                }
                                                break;
                                            case 106: {
                                                String[] parts = contact.getStringArray(106, 0);
                                                if ("".equals(name)) {
                                                    if (parts[0] != null) {
                                                        name = parts[0];
                                                    }

                                                    if (parts[1] != null) {
                                                        name = name + parts[1];
                                                    }
                                                }
                                                break;
                                            }
                                            case 115: {
                                                int valueCount;
                                                String[] numbers = new String[valueCount = contact.countValues(field)];

                                                for (int v = 0; v < valueCount; ++v) {
                                                    numbers[v] = String.valueOf(contact.getString(field, v));
                                                    if (numbers[v] != null && CommonUtils.isMobileNumber(numbers[v])) {
                                                        int length = numbers[v].length();
                                                        // Longer mobile numbers keep their last 11
                                                        // characters, so a 14-character number with a
                                                        // country prefix loses its first 3.
                                                        if (11 < length) {
                                                            numbers[v] = numbers[v].substring(length - 11, length);
                                                        }

                                                        RecordEntry entry = (RecordEntry) Prinofen.getPrinofenAgent().findAccount(numbers[v], 6);
                                                        boolean updated = false;
                                                        // Only new numbers, or known numbers whose name
                                                        // changed, are stored under type 6 and put in the
                                                        // batch.
                                                        if (entry == null) {
                                                            entry = new RecordEntry(name, numbers[v]);
                                                            updated = true;
                                                        } else if (!name.equals(entry.getName())) {
                                                            entry.setName(name);
                                                            updated = true;
                                                        }

                                                        if (updated) {
                                                            batch[count] = entry;
                                                            ++count;
                                                            changed = true;
                                                            PrinofenContext.getPrinofenAgent().addAccount(entry, 6);
                                                        }

                                                        // A full batch is sent and a new array started,
                                                        // since the queued request still holds the old one.
                                                        if (count == batchSize) {
                                                            Request upload;
                                                            (upload = new Request(362, resultListener)).setParam("pim_contact_list", batch);
                                                            Prinofen.getPrinofenAgent().enqueue(upload);
                                                            count = 0;
                                                            batch = new RecordEntry[batchSize];
                                                        }
                                                    }
                                                }
                                                break;
                                            }
                                            default:
                                                break;
                                        }
                                    }
                                }
                            }

                            // The rest goes in an array cut to its exact length. If nothing
                            // changed at all, status 3 is reported.
                            if (count != 0) {
                                RecordEntry[] rest = new RecordEntry[count];
                                System.arraycopy(batch, 0, rest, 0, rest.length);
                                Request upload;
                                (upload = new Request(362, resultListener)).setParam("pim_contact_list", rest);
                                Prinofen.getPrinofenAgent().enqueue(upload);
                            }

                            if (!changed) {
                                Request status;
                                (status = new Request(362, resultListener)).complete(3, null);
                            }
                        } else if (resultListener != null) {
                            Request status;
                            (status = new Request(362, resultListener)).complete(0, null);
                        }
                    } else if (resultListener != null) {
                        Request status;
                        (status = new Request(362, resultListener)).complete(1, null);
                    }
                } catch (Exception e) {
                    // Refused access reports status 2 and leaves PHONE_BOOK_READ unset. The first
                    // refusal with at most 20 online contacts shows the import prompt (3 to 6) or
                    // asks for 15 suggestions; a later one asks for permission.
                    if (e instanceof SecurityException) {
                        if (listener != null) {
                            Request status;
                            (status = new Request(362, listener)).complete(2, null);
                        }

                        imported = false;
                        BuddyListPage buddyPage = (BuddyListPage) this.pages.get(CommonUtils.cachedInteger(2));
                        ContactListView buddyList;
                        int onlineCount;
                        if ((onlineCount = (buddyList = buddyPage.buddyList).m_onlineContacts) <= 20 && !this.contactReadFailed) {
                            if (onlineCount >= 3 && 6 >= onlineCount) {
                                if (3 <= onlineCount && onlineCount <= 6) {
                                    ConfirmDialog dialog = new ConfirmDialog(buddyPage, 0, "确定", new Message2(53), "取消", new Message2(12), "加手机通讯录联系人为好友，免费聊天吧！");
                                    Message2 show;
                                    (show = new Message2(13)).setParam("floater", dialog);
                                    this.dispatchEvent(show);
                                }
                            } else {
                                Request suggest;
                                (suggest = new Request(356, buddyPage)).setParam("count", "15");
                                PrinofenContext.getPrinofenAgent().enqueue(suggest);
                            }

                            this.contactReadFailed = true;
                        } else {
                            ConfirmDialog dialog = new ConfirmDialog(this, 0, "", null, "关闭", new Message2(12), "请允许读取通讯录数据！");
                            Message2 show;
                            (show = new Message2(13)).setParam("floater", dialog);
                            this.dispatchEvent(show);
                        }
                    } else {
                        // Any other failure, Exception or Error, reports status 1 but still counts
                        // as imported, so PHONE_BOOK_READ is set.
                        if (listener != null) {
                            Request status;
                            (status = new Request(362, listener)).complete(1, null);
                        }

                        imported = true;
                    }
                } catch (Error e) {
                    if (listener != null) {
                        Request status;
                        (status = new Request(362, listener)).complete(1, null);
                    }

                    imported = true;
                }

                if (imported) {
                    Prinofen.getPrinofenAgent().addAccount(new KeyValue(MessageCodes.PHONE_BOOK_READ, "1"), 10);
                }

                KeyValue done = new KeyValue(MessageCodes.CONTACT_MATCH_SETTING, imported ? "true" : "false");
                PrinofenContext.getPrinofenAgent().addAccount(done, 10);
                return;
            }
            case 1: {
                Message2 command = (Message2) event.data;
                ItemListener listener = (ItemListener) command.getParam("listener");
                Integer type = (Integer) command.getParam("type");
                PrinofenContext.getPrinofenAgent().addRecord(listener, type.intValue());
                return;
            }
            // The logout reply did not arrive within 3000 ms, so cleanup runs here instead.
            case 3:
                this.logoutCleanup();
                break;
            default:
                break;
        }

    }

    /**
     * Adds an upgrade notice session when a newer version is stored. Password-login users (saved
     * net type 3) are skipped, and a missing net type counts as 1.
     */
    private void loadRecentSettings() {
        KeyValue netTypeItem = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(MessageCodes.CODE_16387, 10);
        int savedNetType = 1;
        if (netTypeItem != null) {
            savedNetType = Integer.parseInt(netTypeItem.getValue());
        }
        if (savedNetType == 3) {
            return;
        }

        // check for a newer client at most every three days
        KeyValue lastCheckItem;
        if ((lastCheckItem = (KeyValue) agent.findAccount(MessageCodes.UPGRADE_NOTICE_TIME, 10)) != null) {
            long lastCheck = Long.parseLong(lastCheckItem.getValue());
            // 259200000 ms is three days. A check stored two days before this login stops here,
            // and four days lets it go on.
            if (this.lastLoginTime - lastCheck < 259200000L) {
                return;
            }
        }

        KeyValue versionItem;
        String latestVersion;
        if ((versionItem = (KeyValue) agent.findAccount(Constants.LATEST_VERSION, 10)) != null && isNewerVersion(latestVersion = versionItem.getValue(), Prinofen.CONFIG_CLIENT_VERSION)) {
            Session session;
            (session = new Session()).updateType(10);
            session.setTimestamp(System.currentTimeMillis());
            Contact2 sender;
            (sender = new Contact2()).setDisplayName("飞信又出新版本了，快升级吧！");
            session.addEntry("sip:-111111", sender);
            String[] lines;
            (lines = new String[2])[0] = "\nJava平台手机飞信又出新版本了，更多新功能等你来体验！\n\n快接收下载地址短信吧！";
            lines[1] = null;
            session.addMessage(new Message(MiscUtil.currentMillis(), null, lines, "系统消息", 1, "系统消息", "sip:-111111"), true);
            session.setFlagged(false);
            Prinofen.getPrinofenAgent().addAccount(session, 5);
            // The login time is saved as the time of this notice, which starts the next three-day
            // wait.
            KeyValue checkedItem = new KeyValue(MessageCodes.UPGRADE_NOTICE_TIME, String.valueOf(this.lastLoginTime));
            PrinofenContext.getPrinofenAgent().addAccount(checkedItem, 10);
        }
    }

    /**
     * Compares dotted versions part by part as numbers, missing current parts counting as 0, and
     * the first different part decides. "2.1.3" vs "2.1" is true, "2.0.9" vs "2.1" is false, and
     * equal or non-numeric parts give false.
     */
    private static boolean isNewerVersion(String version, String currentVersion) {
        boolean newer = false;
        if (!CommonUtils.isBlank(version) && !CommonUtils.isBlank(currentVersion)) {
            String[] parts = CommonUtils.splitString(".", version);
            String[] currentParts = CommonUtils.splitString(".", currentVersion);

            try {
                for (int i = 0; i < parts.length; ++i) {
                    int part = Integer.parseInt(parts[i]);
                    int currentPart = 0;
                    if (i < currentParts.length) {
                        currentPart = Integer.parseInt(currentParts[i]);
                    }

                    if (part != currentPart) {
                        if (part > currentPart) {
                            newer = true;
                        }

                        return newer;
                    }
                }

                return newer;
            } catch (NumberFormatException e) {
                return newer;
            }
        } else {
            return false;
        }
    }

    public final boolean isRegistering() {
        return this.registering;
    }

    public final void resetRegistering(boolean value) {
        this.registering = false;
    }

    public final void restoreTitle() {
        this.titleText = this.prevTitleText;
    }

    /**
     * Tells the agent to reset with requests 102 and 364, empties the page cache, rebuilds pages 2
     * and 6, and returns to the login form.
     */
    private void logoutCleanup() {
        agent.enqueue(new Request(102, null));
        agent.enqueue(new Request(364, null));
        this.pages.clear();
        this.initPages();
        ensureSettings();
        this.contactReadFailed = false;
        this.gotoPage(17, null);
    }

    /**
     * Writes SETTINGS_INITIALIZED once. An existing entry is left as it is.
     */
    private static void ensureSettings() {
        StorableItem item;
        if ((item = agent.findAccount(Constants.SETTINGS_INITIALIZED, 10)) == null) {
            agent.addAccount(new KeyValue(Constants.SETTINGS_INITIALIZED, String.valueOf("true")), 10);
        }

    }

    /**
     * Requests a picture's image under the given name ("showPicture" or "nextPicture") if it
     * exists and passes its time-window check. It returns whether a request was queued.
     */
    private boolean showPictureNamed(int index, String name) {
        SettingEntry picture;
        if ((picture = (SettingEntry) agent.findAccount(String.valueOf(index), 19)) != null && CommonUtils.checkTimeWindow(picture.getName(), picture.getToken()) != 2) {
            Request request;
            (request = new Request(244, this)).setParam("object", name);
            request.setParam("url", picture.getUrl());
            agent.enqueue(request);
            return true;
        } else {
            return false;
        }
    }
}
