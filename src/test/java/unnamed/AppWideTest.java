package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.util.Vector;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.User;

/**
 * What works on any page, from the program's start against the stand-in: one app (小明) with
 * the buddies Bob (online through a Peer) and Carl (offline until a test logs him in).
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AppWideTest {
    static final String ME = "13600000001", BOB = "13600000002", CARL = "13600000003";
    static standin.Server server;
    static User me, bob, carl;
    static Peer bobPeer;
    static Phone phone;

    @BeforeAll
    static void start() throws Exception {
        server = standin.Server.start(0, 0);
        me = server.state().addUser(ME, "小明");
        bob = server.state().addUser(BOB, "Bob");
        carl = server.state().addUser(CARL, "Carl");
        server.state().makeBuddies(me, bob);
        server.state().makeBuddies(me, carl);
        bobPeer = Peer.login(server, BOB);
        phone = Phone.loggedIn(server, ME).toBuddyList();
    }

    @AfterAll
    static void stop() {
        if (bobPeer != null) bobPeer.close();
        server.stop();
    }

    /** The colours the app paints with now, and those of skin i. */
    static Object palette() {
        return phone.sfield("Palette", "currentPalette");
    }

    static Object skin(int i) {
        return ((Vector<?>) phone.sfield("Palette", "palettes")).get(i);
    }

    /** Key 0 turns to the next of the seven skins (6 wraps to 0), kept in the settings; so does a tap on the portrait. */
    @Test
    @Order(1)
    void keyZeroAndATapOnThePortraitChangeTheSkin() {
        phone.key('0');
        assertEquals("1", phone.setting("skin"));
        assertSame(skin(1), palette());
        for (int i = 0; i < 6; i++) phone.key('0');
        assertEquals("0", phone.setting("skin"));
        assertSame(skin(0), palette());
        phone.tap(10, 10);
        assertEquals("1", phone.setting("skin"));
        assertSame(skin(1), palette());
    }

    /**
     * "取消" on the wait dialog of a request (查看资料, 313) cancels it (336): the request leaves the
     * pending ones and its late answer opens nothing. The stand-in is held (its state locked) so the answer
     * comes only after the cancel.
     */
    @Test
    @Order(2)
    void cancelOnTheWaitDialogDropsTheRequest() {
        phone.toBuddy(bob.uri).key(Phone.FIRE);
        synchronized (server.state()) {
            phone.pick("查看资料");
            assertEquals("正在获取好友信息，请稍候...", phone.dialogText());
            phone.until("313 sent", () -> pending(313));
            phone.key(Phone.SOFT2);
            assertNull(phone.floater());
            phone.until("313 cancelled", () -> !pending(313));
        }
        assertFalse(phone.waitFor(() -> !phone.onPage("BuddyListPage"), 1500), "page " + phone.page());
    }

    /**
     * A new message (status 100) and a buddy coming online (200, not in the first two minutes after
     * the login) run the alert: the AMR player (which the emulator doesn't create) and the vibration, with
     * sound and vibration on. The app goes on: the packets after each alert are handled.
     */
    @Test
    @Order(3)
    void newMessageAndBuddyOnlineAlertsLeaveTheAppWorking() throws Exception {
        assertEquals("true", phone.setting("sound"));
        assertNull(phone.setting("vibrate")); // none stored counts as on
        bobPeer.message(me.uri, "你好");
        phone.until("unread 1 and the alert 100", () -> (Integer) Phone.field(phone.home(), "unreadCount") == 1 && alert() == 100);

        // the login was more than two minutes ago (online alerts are muted before)
        java.lang.reflect.Field login = phone.home().getClass().getDeclaredField("lastLoginTime");
        login.setAccessible(true);
        login.setLong(phone.home(), System.currentTimeMillis() - 121000L);
        try (Peer carlPeer = Peer.login(server, CARL)) {
            phone.until("Carl online and the alert 200", () -> (Integer) Phone.field(phone.contact(carl), "category") == 400
                    && alert() == 200);
            bobPeer.message(me.uri, "还在吗");
            phone.until("unread 2", () -> (Integer) Phone.field(phone.home(), "unreadCount") == 2);
        }
    }

    /**
     * The forecast needs three buddies: with two, the apps tab shows the notice instead and asks for
     * no forecast; its navigation channels are there all the same.
     */
    @Test
    @Order(4)
    void withFewerThanThreeBuddiesTheAppsTabShowsTheNotice() {
        phone.toApps();
        Object list = Phone.field(phone.page(), "infoList");
        phone.until("channels", () -> Phone.call(list, "getGroupItems", "1") != null);
        Object[] rows = (Object[]) Phone.call(list, "getGroupItems", "0");
        assertEquals(1, rows.length);
        assertEquals("您的好友数超过三个人才可以使用天气预报", Phone.field(rows[0], "label"));
        assertFalse(phone.waitFor(() -> ((Object[]) Phone.call(list, "getGroupItems", "0")).length > 1, 1000));
    }

    /** The status the app's alert ran for last. */
    static int alert() {
        return (Integer) Phone.field(Phone.field(phone.agent(), "statusNotifier"), "lastStatus");
    }

    /** Whether a request of that type waits for its answer. */
    static boolean pending(int type) {
        Vector<?> requests = (Vector<?>) Phone.field(phone.agent(), "pendingRequests");
        synchronized (requests) {
            for (Object r : requests) {
                Object origin = Phone.field(r, "parentAction");
                if (origin != null && (Integer) Phone.call(origin, "getType") == type) return true;
            }
        }
        return false;
    }
}
