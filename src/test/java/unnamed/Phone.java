package unnamed;

import java.awt.image.BufferedImage;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.device.j2se.J2SEMutableImage;

/**
 * The phone a test drives: the MIDlet started headless in MicroEmulator inside the test JVM, wired as
 * org.microemu.app.Headless wires it, with keys pressed as a user presses them and the app read back.
 * The app's classes are loaded by the emulator's own class loader, so app objects are reached by reflection.
 * MicroEmulator keeps its state in statics: one phone per JVM (surefire forks a JVM per test class).
 */
final class Phone {
    static final int SOFT1 = -6, SOFT2 = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    final MIDlet midlet;
    final List<String> platformRequests = Collections.synchronizedList(new ArrayList<>());
    private final NoUiDisplayComponent display = new NoUiDisplayComponent();

    private static org.microemu.RecordStoreManager lastRecordStores;

    private Phone(String midletClass, org.microemu.RecordStoreManager recordStores, String... args) {
        final InputMethod input = new J2SEInputMethod();
        final FontManager fonts = new J2SEFontManager();
        final DeviceDisplay[] deviceDisplay = new DeviceDisplay[1];
        EmulatorContext context = new EmulatorContext() {
            public DisplayComponent getDisplayComponent() { return display; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay[0]; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            public boolean platformRequest(String url) { platformRequests.add(url); return false; }
        };
        deviceDisplay[0] = new J2SEDeviceDisplay(context);
        Common common = new Common(context);
        List<String> params = new ArrayList<>(Arrays.asList("--rms", "memory", "--logCallLocation", "false"));
        params.addAll(Arrays.asList(args));
        params.add(midletClass);
        common.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
                J2SEDevice.class);
        if (recordStores != null) common.setRecordStoreManager(recordStores);
        lastRecordStores = common.getRecordStoreManager();
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        sync();
    }

    /** Starts the app; its HTTP goes through the JVM's proxy settings to the stand-in on httpPort. */
    static Phone start(int httpPort, String... args) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(httpPort));
        return new Phone("cn.com.prinofen.Prinofen", null, args);
    }

    /**
     * Starts the app on a new phone whose number is mobile, against the stand-in: the first start's
     * one-click login logs that number in (a number the stand-in doesn't know goes through the service
     * agreement first, which is accepted with its left soft key "同意"). Returns once the stand-in has the user online and the app has
     * left the login pages.
     */
    static Phone loggedIn(standin.Server server, String mobile) {
        server.state().oneClickMobile = mobile;
        Phone phone = start(server.getHttpPort());
        boolean agreed = false;
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            phone.waitFor(() -> true, 100);
            if (!agreed && phone.onPage("UpdateNoticePanel")) {
                phone.key(SOFT1);
                agreed = true;
            }
            standin.User user = server.state().byMobile(mobile);
            if (user != null && server.state().isOnline(user) && phone.page() != null
                    && !phone.onPage("LoginWaitPage") && !phone.onPage("UpdateNoticePanel")) {
                return phone;
            }
        }
        throw new AssertionError("no login; page " + phone.page());
    }

    /**
     * After a phone's first login: takes away the welcome guide (确定), the suggested friends (跳过) and the
     * weather dialog, whichever the app shows in whatever order, until the buddy list shows with nothing on
     * top, its first presence update handled and what that brings done: the suggestions, or (with three
     * buddies online, which the count may show for a moment) the weather dialog once the forecast came. For a
     * user the stand-in knows (one who agrees to the service on this login gets neither).
     */
    Phone toBuddyList() {
        boolean[] suggested = {false};
        until("the buddy list after the first login", () -> {
            if (onPage("AddFriendPage2")) suggested[0] = key(SOFT2) != null;
            else if (floater() != null) key(SOFT2);
            else if (onPage("WhatsNewPage")) key(SOFT1);
            return onPage("BuddyListPage") && !(Boolean) field(page(), "firstLoad") && floater() == null
                    && (suggested[0] || (Boolean) field(page(), "weatherChecked")) && delivered();
        });
        return this;
    }

    /** The page container (PrinofenHomePage). */
    Object home() {
        return sfield("cn.com.prinofen.Prinofen", "s_pageContainer");
    }

    /** The page shown (a ChatPanel), or null before the page container exists. */
    Object page() {
        Object home = home();
        return home == null ? null : field(home, "currentPage");
    }

    boolean onPage(String simpleName) {
        Object page = page();
        return page != null && page.getClass().getSimpleName().equals(simpleName);
    }

    /** The overlay on top of the page (a dialog or an open popup menu), or null. */
    Object floater() {
        java.util.Vector<?> stack = (java.util.Vector<?>) field(field(home(), "floaters"), "children");
        synchronized (stack) { // the app's threads push and remove overlays meanwhile
            return stack.isEmpty() ? null : stack.elementAt(0);
        }
    }

    /**
     * The message of the dialog on top (ConfirmDialog): its text lines (WrappedTextItem) that are not empty,
     * joined by "|" (most dialogs have one); null when none shows.
     */
    String dialogText() {
        Object top = floater();
        if (top == null || !top.getClass().getSimpleName().equals("ConfirmDialog")) return null;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < (int) call(top, "getChildCount"); i++) {
            Object line = call(top, "getChild", i);
            String t = line.getClass().getSimpleName().equals("WrappedTextItem") ? (String) field(line, "text") : "";
            if (!t.isEmpty()) b.append(b.length() > 0 ? "|" : "").append(t);
        }
        return b.toString();
    }

    /** Whether the text is this label, or, where the label has "…" at an end, starts, ends or holds the rest. */
    static boolean matches(String label, String text) {
        boolean head = label.endsWith("…"), tail = label.startsWith("…");
        String part = label.substring(tail ? 1 : 0, label.length() - (head ? 1 : 0));
        return text != null && (head && tail ? text.contains(part) : head ? text.startsWith(part)
                : tail ? text.endsWith(part) : text.equals(part));
    }

    /** Moves the selection of the open popup menu down to the item that matches this label and presses FIRE. */
    Phone pick(String label) {
        Object menu = floater();
        int n = ((java.util.Vector<?>) field(menu, "items")).size();
        for (int i = 0; i <= n; i++) {
            if (matches(label, (String) call(menu, "getSelectedText"))) return key(FIRE);
            key(DOWN);
        }
        throw new AssertionError("no item " + label + " in " + menuItems());
    }

    /** The left soft key (选项), then the items of the menus it opens, in turn. */
    Phone menu(String... path) {
        key(SOFT1);
        for (String label : path) pick(label);
        return this;
    }

    /**
     * The buddy list's 选项 menu and the items of the menus it opens, once the buddy list shows with nothing
     * on top and the app has delivered what it queued (read between two such checks).
     */
    Phone buddyListMenu(String... path) {
        until("the buddy list settled", () -> delivered() && onPage("BuddyListPage") && floater() == null && delivered());
        return menu(path);
    }

    /** Waits for the dialog whose message matches (the app idle) and closes it with its left soft key. */
    Phone dismiss(String text) {
        until("dialog " + text, () -> delivered() && matches(text, dialogText()) && delivered());
        return key(SOFT1);
    }

    /** Presses the soft key with this label: the dialog's on top, else the page's. */
    Phone soft(String label) {
        Object top = floater();
        if (top != null && top.getClass().getSimpleName().equals("ConfirmDialog")) {
            return key(label.equals(field(top, "leftLabel")) ? SOFT1 : SOFT2);
        }
        if (label.equals(call(page(), "getLeftText"))) return key(SOFT1);
        if (label.equals(call(page(), "getRightText"))) return key(SOFT2);
        throw new AssertionError("no soft key " + label + " on " + page());
    }

    /** The labels of the open popup menu. */
    List<String> menuItems() {
        List<String> out = new ArrayList<>();
        for (Object item : copy(field(floater(), "items"))) out.add((String) field(item, "url"));
        return out;
    }

    /** Ends this app (unless it ended itself) and starts it again on the same phone: what it stored stays. */
    Phone restart(int httpPort, String... args) {
        try {
            if (!ended()) written();
            if (!ended()) MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        } catch (javax.microedition.midlet.MIDletStateChangeException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("http.proxyPort", String.valueOf(httpPort));
        return new Phone("cn.com.prinofen.Prinofen", lastRecordStores, args);
    }

    /**
     * Waits until the app's record-store writer has written every item queued: it writes on a thread of its
     * own, and ending the app drops what it still holds, so a restart right after a change would lose it.
     */
    void written() {
        Thread writer = (Thread) field(field(agent(), "cache"), "writer");
        java.util.Vector<?> queue = (java.util.Vector<?>) field(writer, "pending");
        until("the stored items written", () -> queue.isEmpty() && writer.getState() == Thread.State.WAITING);
    }

    /** A port nothing listens on: one the system gave out and that is free again. */
    static int closedPort() throws java.io.IOException {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    /** Whether the stand-in has the user logged in on a connection other than the given one (null: any). */
    static boolean loggedInAnew(standin.Server server, standin.User u, Object before) {
        Object c = server.state().connectionOf(u);
        return c != null && c != before;
    }

    /** Whether the app has ended itself (notifyDestroyed). */
    boolean ended() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    DisplayAccess access() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Waits until the event thread has handled what is queued, and the screen is repainted. */
    void sync() {
        for (int i = 0; i < 2 && !ended(); i++) {
            CountDownLatch latch = new CountDownLatch(1);
            try {
                Display.getDisplay(midlet).callSerially(latch::countDown);
                // up to 10 s, but not past the app's end (an ending app runs no more serial calls)
                boolean ran = false;
                for (int t = 0; t < 100 && !(ran = latch.await(100, TimeUnit.MILLISECONDS)) && !ended(); t++) ;
                if (!ran && !ended()) throw new AssertionError("the event thread stopped (an exception in a key or paint handler)");
                if (!ended()) access().serviceRepaints();
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            } catch (RuntimeException e) {
                if (!ended()) throw e; // else the app ended meanwhile
            }
        }
    }

    /** Presses and releases one key, by its MIDP key code (digits '0'..'9', '*', '#', or the constants). */
    Phone key(int code) {
        DisplayAccess a = access();
        a.keyPressed(code);
        a.keyReleased(code); // on the same display: the press may have ended the app
        sync();
        return this;
    }

    Phone keys(int... codes) {
        for (int c : codes) key(c);
        return this;
    }

    /** Taps the touch screen at (x, y): pointer pressed and released there. */
    Phone tap(int x, int y) {
        access().pointerPressed(x, y);
        access().pointerReleased(x, y);
        sync();
        return this;
    }

    /** Fires the command labelled so on the current native screen (a TextBox, List or Form). */
    Phone command(String label) {
        return command(current(), label);
    }

    /** Fires the command labelled so on that native screen (the one typed into, which the app may hide meanwhile). */
    Phone command(Displayable d, String label) {
        for (Command c : commands(d)) {
            if (c.getLabel().equals(label)) {
                access().commandAction(c, d);
                sync();
                return this;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    static List<Command> commands(Displayable d) {
        List<Command> list = new ArrayList<>();
        for (Object c : (java.util.Vector<?>) call(d, "getCommands")) list.add((Command) c);
        return list;
    }

    Displayable current() {
        return access().getCurrent();
    }

    /** The screen as the user sees it. */
    BufferedImage screen() {
        final BufferedImage[] shot = new BufferedImage[1];
        CountDownLatch latch = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            display.repaintRequest(0, 0, 176, 220);
            java.awt.Image img = ((J2SEMutableImage) display.getDisplayImage()).getImage();
            BufferedImage copy = new BufferedImage(img.getWidth(null), img.getHeight(null), BufferedImage.TYPE_INT_RGB);
            copy.getGraphics().drawImage(img, 0, 0, null);
            shot[0] = copy;
            latch.countDown();
        });
        try {
            latch.await(10, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        return shot[0];
    }

    /** Waits up to ms for the condition, syncing with the event thread in between. */
    boolean waitFor(BooleanSupplier condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            sync();
            if (condition.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * Waits up to 20 s for the condition; else fails naming what was awaited and what the phone shows. A
     * condition that throws (it read the app while the app's threads changed it) is asked again.
     */
    void until(String what, BooleanSupplier condition) {
        RuntimeException[] last = {null};
        if (!waitFor(() -> {
            try {
                return condition.getAsBoolean();
            } catch (RuntimeException e) {
                last[0] = e;
                return false;
            }
        }, 20000)) throw new AssertionError("no " + what + "; " + shows(), last[0]);
    }

    /** What the phone shows: the page, the overlay on top (with a dialog's text) and the native screen. */
    String shows() {
        Object page = page(), top = home() == null ? null : floater();
        return "page " + (page == null ? null : page.getClass().getSimpleName()) + ", on top "
                + (top == null ? null : top.getClass().getSimpleName() + " " + dialogText()) + ", screen " + current();
    }

    /** The native TextBox that a key or command opens (the app shows it from its own threads). */
    javax.microedition.lcdui.TextBox textBox() {
        until("text box", () -> current() instanceof javax.microedition.lcdui.TextBox);
        return (javax.microedition.lcdui.TextBox) current();
    }

    /** Types the text into the native TextBox that shows (or that the app is about to show) and fires its command. */
    Phone type(String text, String command) {
        javax.microedition.lcdui.TextBox box = textBox();
        box.setString(text);
        return command(box, command);
    }

    /** OK on the focused text field opens its TextBox: the text typed, then 确定. */
    Phone edit(String text) {
        return key(FIRE).type(text, "确定");
    }

    /** Waits until the page of this class shows (the app changes pages from its own threads). */
    Phone awaitPage(String simpleName) {
        until("page " + simpleName, () -> onPage(simpleName));
        return this;
    }

    /** Moves the page's focus down (then up) to its item of this class. */
    Phone focusOn(String simpleName) {
        for (int i = 0; i < 12 && !call(page(), "getCurrentItem").getClass().getSimpleName().equals(simpleName); i++) {
            key(i < 6 ? DOWN : UP);
        }
        if (!call(page(), "getCurrentItem").getClass().getSimpleName().equals(simpleName)) {
            throw new AssertionError("no " + simpleName + " to focus; " + shows());
        }
        return this;
    }

    /** Back to the buddy list with the right soft key (a text box's 返回), once the app has done what it queued (it may change the page). */
    Phone back() {
        until("the app idle", this::delivered);
        for (int i = 0; i < 6 && !onPage("BuddyListPage"); i++) {
            if (current() instanceof javax.microedition.lcdui.TextBox) command("返回");
            else key(SOFT2);
        }
        if (!onPage("BuddyListPage")) throw new AssertionError("not back on the buddy list; " + shows());
        return this;
    }

    /** On the buddy list: down to the buddy of this URI (tel:<number> for one without the service), OK on closed groups on the way. */
    Phone toBuddy(String uri) {
        Object view = field(page(), "buddyList");
        for (int i = 0; i < 40; i++) {
            Object c = call(view, "getFocusedContact");
            if (c != null && uri.equals(field(c, "uri"))) return this;
            Object g = ((java.util.Vector<?>) field(view, "groups")).get((Integer) field(view, "m_groupIndex"));
            boolean closed = c == null && !(Boolean) field(g, "expanded") && !((java.util.Vector<?>) field(g, "children")).isEmpty();
            key(closed ? FIRE : DOWN);
        }
        throw new AssertionError("buddy not found: " + uri);
    }

    /** Back to the buddy list, up to its top, down to the buddy (opening groups on the way), OK and the item of its menu. */
    Phone buddyMenu(standin.User buddy, String item) {
        Object view = field(back().page(), "buddyList");
        for (int i = 0; i < 40 && ((Integer) field(view, "m_groupIndex") > 0 || call(view, "getFocusedContact") != null); i++) {
            key(UP);
        }
        return toBuddy(standin.Pushes.contactUri(buddy)).key(FIRE).pick(item);
    }

    /** The chat that "发送消息" or "…短信" on the buddy opens. */
    Phone chatWith(standin.User buddy, String item) {
        return buddyMenu(buddy, item).awaitPage("ChatPage");
    }

    /**
     * On a chat page: waits until its session is set up (state 1: the peer, or the group dialog, is in) and
     * the app has delivered what it queued. Every change of the session shows the chat page again, over a
     * text box (ChatPage.refreshConversation).
     */
    Phone chatReady() {
        Object chat = chat();
        until("the chat set up", () -> (int) call(chat, "getState") == 1 && delivered());
        return this;
    }

    /** The session of the chat page shown. */
    Object chat() {
        return field(page(), "conversation");
    }

    /** On the chat list: the session of the row selected, once all rows are in. */
    Object selected() {
        until("the chat list's rows", this::delivered);
        return field(call(field(page(), "chatList"), "getSelectedItem"), "message");
    }

    /** Key 5 (unread messages) opens the chat list, unless it shows; moves to the chat the test picks and opens it with OK. */
    Phone openChat(java.util.function.Predicate<Object> which) {
        if (!onPage("ChatWindowPage")) {
            until("unread messages", () -> (Integer) field(home(), "unreadCount") > 0 && floater() == null);
            key('5');
        }
        if (!onPage("ChatWindowPage")) throw new AssertionError("page " + page());
        for (int i = 0; i < 10 && !which.test(selected()); i++) key(DOWN);
        if (!which.test(selected())) throw new AssertionError("no such chat");
        return key(FIRE);
    }

    /**
     * On the contact picker (ContactSelectForm), once the app has put its groups and contacts in: walks down
     * the rows, opening closed ones on the way, and ticks the contacts of these URIs, each once; stops when a
     * tick brings a dialog (the picker's limit). The first row (最近联系人, or 已选好友 in a picker of several)
     * is opened only when openFirstRow: otherwise its contacts are ticked in their own groups.
     */
    Phone pickContacts(boolean openFirstRow, String... uris) {
        Object list = field(page(), "listView");
        until("the contacts offered", () -> delivered() && !copy(field(list, "entries")).isEmpty());
        List<String> want = new ArrayList<>(Arrays.asList(uris));
        for (int guard = 0; guard < 80 && !want.isEmpty(); guard++) {
            int r = (Integer) field(list, "selectedIndex");
            Object row = ((java.util.Vector<?>) field(list, "entries")).get(r);
            java.util.Vector<?> items = (java.util.Vector<?>) field(row, "items");
            int i = (Integer) field(row, "selectedIndex");
            if (i == -1 && (r > 0 || openFirstRow) && !(Boolean) field(row, "expanded") && !items.isEmpty()) {
                key(RIGHT);
                continue;
            }
            if (i >= 0 && want.remove((String) field(field(items.get(i), "source"), "uri"))) {
                key(FIRE);
                if (dialogText() != null) return this;
            }
            key(DOWN);
        }
        if (!want.isEmpty()) throw new AssertionError("not offered: " + want);
        return this;
    }

    /** From a tab page, the tab bar to 应用 (WeatherPage). */
    Phone toApps() {
        for (int i = 0; i < 5 && !onPage("WeatherPage"); i++) key(LEFT);
        if (!onPage("WeatherPage")) throw new AssertionError("page " + page());
        return this;
    }

    /** The app's stored contact of that stand-in user (item type 0, by user id), or null. */
    Object contact(standin.User u) {
        return call(agent(), "findAccount", u.userId, 0);
    }

    /** On a chat page: to the toolbar's icon row, to icon i (0 emoticon, 1 短信宝典 ... 4 定时短信, 5 history), OK. */
    Phone tool(int i) {
        Object bar = field(page(), "toolbar");
        if ((Integer) field(bar, "focusArea") == 0) key(DOWN);
        for (int n = 0; n < 6 && (Integer) field(bar, "focusIndex") != i; n++) key(RIGHT);
        if ((Integer) field(bar, "focusIndex") != i) throw new AssertionError("toolbar icon " + i + " is off");
        return key(FIRE);
    }

    /**
     * Whether the app has delivered to its pages every change queued so far: no task of its scheduler is
     * due (pages ask for their data through it) and its storage dispatcher waits on an empty queue.
     */
    boolean delivered() {
        Thread dispatcher = (Thread) field(field(agent(), "cache"), "dispatcher");
        java.util.Vector<?> queue = (java.util.Vector<?>) field(dispatcher, "queue");
        if (!noTaskDue()) return false;
        synchronized (queue) {
            if (!queue.isEmpty()) return false;
            for (StackTraceElement f : dispatcher.getStackTrace()) { // above its run loop only Object.wait
                if (f.getClassName().equals(dispatcher.getClass().getName())) break;
                if (!f.getClassName().equals("java.lang.Object")) return false;
            }
        }
        return noTaskDue();
    }

    private boolean noTaskDue() {
        Object scheduler = sfield("TaskScheduler", "instance");
        if (scheduler == null) return true;
        java.util.Vector<?> tasks = (java.util.Vector<?>) field(scheduler, "tasks");
        synchronized (tasks) { // a task runs holding this lock
            for (Object t : tasks) if ((long) field(t, "expiresAt") <= System.currentTimeMillis()) return false;
        }
        return true;
    }

    /** The children of an app component (of a page: those of its item list), copied while the app changes them. */
    static List<Object> children(Object component) {
        for (Class<?> c = component.getClass(); c != null; c = c.getSuperclass()) {
            if (c.getSimpleName().equals("ChatPanel")) return children(field(component, "itemList"));
        }
        return copy(field(component, "children"));
    }

    /** A copy of an app Vector that the app's threads change meanwhile (Vector.toArray holds its lock). */
    static List<Object> copy(Object vector) {
        return new ArrayList<>((java.util.Vector<?>) vector);
    }

    /**
     * Presses a key that sends a request and leaves the page, holding the stand-in's state, which its
     * every answer takes first: the answer (and the dialog it shows) comes only after the page change,
     * which would otherwise clear that dialog when the answer is quicker.
     */
    Phone keyBeforeAnswer(standin.Server server, int code) {
        synchronized (server.state()) {
            return key(code);
        }
    }

    /** The app's agent (ClientCore): it keeps the stored items, by type. */
    Object agent() {
        return scall("PrinofenContext", "getPrinofenAgent");
    }

    /** The app's chat sessions (item type 5), copied. */
    List<Object> sessions() {
        List<Object> out = new ArrayList<>();
        Object[] all = (Object[]) call(agent(), "getAccounts", 5);
        for (int i = 0; all != null && i < all.length; i++) if (all[i] != null) out.add(all[i]);
        return out;
    }

    /** The session whose peer (primary key) is this URI, or null. */
    Object session(String uri) {
        for (Object s : sessions()) if (uri.equals(call(s, "getPrimaryKey"))) return s;
        return null;
    }

    /** The texts of a session's messages (a system message's first line). */
    static List<String> texts(Object session) {
        List<String> out = new ArrayList<>();
        for (Object m : (Object[]) call(session, "getMessages")) {
            Object p = call(m, "getPayload");
            out.add(p instanceof String[] ? ((String[]) p)[0] : (String) p);
        }
        return out;
    }

    /** A stored setting of the app (item type 10), or null. */
    String setting(String key) {
        Object kv = call(agent(), "findAccount", key, 10);
        return kv == null ? null : (String) call(kv, "getValue");
    }

    /** The own user record (item type 9, the first). */
    Object own() {
        return ((Object[]) call(agent(), "getAccounts", 9))[0];
    }

    /** The app's class of that name, as the emulator loaded it. */
    Class<?> appClass(String name) {
        try {
            return Class.forName(name.indexOf('.') < 0 ? "unnamed." + name : name, true,
                    midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A static field of an app class, e.g. sfield("PrinofenHomePage", "s_pageContainer"). */
    Object sfield(String className, String name) {
        return get(appClass(className), null, name);
    }

    /** A static method of an app class. */
    Object scall(String className, String name, Object... args) {
        return invoke(appClass(className), null, name, args);
    }

    static Object field(Object target, String name) {
        return get(target.getClass(), target, name);
    }

    static Object call(Object target, String name, Object... args) {
        return invoke(target.getClass(), target, name, args);
    }

    private static Object get(Class<?> type, Object target, String name) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(Modifier.isStatic(f.getModifiers()) ? null : target);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalArgumentException("no field " + name + " in " + type);
    }

    private static Object invoke(Class<?> type, Object target, String name, Object... args) {
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (!m.getName().equals(name) || m.getParameterCount() != args.length) continue;
                if (!fits(m.getParameterTypes(), args)) continue;
                try {
                    m.setAccessible(true);
                    return m.invoke(target, args);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e.getCause() != null ? e.getCause() : e);
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + " in " + type);
    }

    private static boolean fits(Class<?>[] types, Object[] args) {
        for (int i = 0; i < types.length; i++) {
            if (args[i] == null) {
                if (types[i].isPrimitive()) return false;
                continue;
            }
            Class<?> t = types[i];
            if (t.isPrimitive()) {
                Class<?> a = args[i].getClass();
                if (!(t == int.class && a == Integer.class || t == boolean.class && a == Boolean.class
                        || t == long.class && a == Long.class || t == byte.class && a == Byte.class
                        || t == char.class && a == Character.class || t == short.class && a == Short.class)) {
                    return false;
                }
            } else if (!t.isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
