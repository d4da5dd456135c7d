package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import standin.User;

/**
 * The apps tab (p 25 WeatherPage, tab 应用) from the program's start against the stand-in: one app (小明) with
 * three buddies, which the forecast needs ("好友数超过三个人"); Ann and Ben are online through Peers.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WeatherTest {
    static final String ME = "13700000001", ANN = "13700000002", BEN = "13700000003", CAT = "13700000004";
    static final String BEIJING = "CN.bj.10.";
    static standin.Server server;
    static Peer[] peers = new Peer[2];
    static Phone phone;

    @BeforeAll
    static void start() throws Exception {
        server = standin.Server.start(0, 0);
        User me = server.state().addUser(ME, "小明");
        String[] buddies = {ANN, BEN, CAT};
        for (int i = 0; i < 3; i++) {
            server.state().makeBuddies(me, server.state().addUser(buddies[i], "b" + i));
            if (i < 2) peers[i] = Peer.login(server, buddies[i]);
        }
        phone = Phone.loggedIn(server, ME);
    }

    @AfterAll
    static void stop() {
        for (Peer p : peers) if (p != null) p.close();
        server.stop();
    }

    // ---------------------------------------------------------------- fixture

    static Object list() {
        return Phone.field(phone.page(), "infoList");
    }

    /** The labels of the forecast rows (group "0"), none while the group is missing. */
    static List<String> rows() {
        List<String> out = new ArrayList<>();
        if (!phone.onPage("WeatherPage")) return out;
        Object[] items = (Object[]) Phone.call(list(), "getGroupItems", "0");
        if (items != null) for (Object it : items) out.add((String) Phone.field(it, "label"));
        return out;
    }

    /** The header text of the forecast group. */
    static String title() {
        for (Object row : Phone.copy(Phone.field(list(), "entries"))) {
            if ("0".equals(Phone.field(row, "caption"))) return (String) Phone.field(row, "text");
        }
        return null;
    }

    /** The rows the app shows for the stand-in's forecast of a city: "[今天] temperature， description， wind， power。". */
    static List<String> forecast(String code) {
        String[] f = server.state().forecasts.get(code);
        String[] day = {"[今天] ", "[明天] ", "[后天] "};
        List<String> out = new ArrayList<>();
        for (int d = 0; d < 3; d++) {
            out.add(day[d] + f[3 + 5 * d] + "， " + f[2 + 5 * d] + "， " + f[4 + 5 * d] + "， " + f[5 + 5 * d] + "。");
        }
        return out;
    }

    // ---------------------------------------------------------------- jobs

    /** After the login, with three buddies, today's weather is offered; "更多" opens p 25. Once a day. */
    @Test
    @Order(1)
    void todaysWeatherIsOfferedOnceADayAfterLogin() {
        phone.until("weather dialog", () -> phone.dialogText() != null && phone.dialogText().startsWith("北京 今天"));
        phone.key(Phone.SOFT1);
        assertTrue(phone.onPage("WeatherPage"), "page " + phone.page());
        phone.until("forecast", () -> rows().equals(forecast(BEIJING)));
        assertEquals("天气预报 (北京)", title());

        // the same day again: the suggested friends are offered instead
        phone = phone.restart(server.getHttpPort());
        phone.awaitPage("AddFriendPage2");
        assertNull(phone.dialogText());
        phone.key(Phone.SOFT2);
        phone.awaitPage("BuddyListPage");
    }

    /** The tab 应用 shows the three-day forecast of the city (Beijing while none is chosen). */
    @Test
    @Order(2)
    void theAppsTabShowsTheThreeDayForecast() {
        // the tab asks for the forecast only when the app counts three buddies (the presences come after the login)
        phone.until("three buddies counted", () -> (Integer) Phone.field(phone.home(), "sessionCount") >= 3);
        phone.toApps();
        phone.until("forecast", () -> rows().equals(forecast(BEIJING)));
        assertEquals("天气预报 (北京)", title());
        phone.key(Phone.FIRE);
        assertTrue((Boolean) Phone.field(((java.util.Vector<?>) Phone.field(list(), "entries")).get(0), "expanded"));
    }

    /** "切换城市" lists the provinces of /wpc, then a province's cities; the city chosen is fetched and kept. */
    @Test
    @Order(3)
    void changingTheCityShowsTheForecastOfTheCityChosen() {
        phone.key(Phone.DOWN).menu("切换城市");
        choose("广东");
        choose("深圳");
        phone.until("forecast of Shenzhen", () -> rows().equals(forecast("CN.gd.755.")));
        assertEquals("天气预报 (深圳)", title());
        assertEquals("CN.gd.755.", phone.setting("16392"));
        // a municipality has no city list: its forecast comes at once
        phone.key(Phone.DOWN).menu("切换城市");
        choose("上海");
        phone.until("forecast of Shanghai", () -> rows().equals(forecast("CN.sh.21.")));
        assertEquals("CN.sh.21.", phone.setting("16392"));
    }

    /** On the native List on screen (once it offers that entry), moves to the entry and selects it, as the user does. */
    static void choose(String entry) {
        phone.until("a list with " + entry, () -> phone.current() instanceof javax.microedition.lcdui.List l
                && java.util.stream.IntStream.range(0, l.size()).anyMatch(i -> l.getString(i).equals(entry)));
        javax.microedition.lcdui.List l = (javax.microedition.lcdui.List) phone.current();
        int at = 0;
        while (!l.getString(at).equals(entry)) at++;
        for (int i = 0; i < 10 && l.getSelectedIndex() != at; i++) phone.key(l.getSelectedIndex() < at ? Phone.DOWN : Phone.UP);
        phone.key(Phone.FIRE);
    }

    /** A channel row of the stand-in's navigation (204) opens its URL in the phone's browser (platformRequest). */
    @Test
    @Order(4)
    void aNavigationChannelOpensItsPageInTheBrowser() {
        String[] first = server.state().navigation.get(0);
        toHeader(first[0]);
        phone.key(Phone.FIRE).key(Phone.DOWN);
        assertEquals(first[1], Phone.field(Phone.call(list(), "getSelectedItem"), "label"));
        phone.key(Phone.FIRE);
        assertEquals(List.of(first[2]), phone.platformRequests);
    }

    /**
     * "免费转发" of a forecast row opens p 100 with the row's text; "确定" sends it free by SMS to the
     * number typed (361), which the stand-in delivers to the user with that number. An empty number is refused
     * on the page. "转发给…好友" sends it to the buddies picked (311, an SMS chat that sends it at once).
     */
    @Test
    @Order(5)
    void forwardingTheForecastDeliversItToTheNumberAndToBuddies() {
        toHeader("天气预报 (上海)");
        phone.key(Phone.DOWN).key(Phone.FIRE);
        assertTrue(phone.dialogText().startsWith(" 上海 今天"), phone.dialogText());
        phone.key(Phone.SOFT1);
        assertTrue(phone.onPage("WeatherForwardPage"), "page " + phone.page());
        String text = (String) Phone.field(Phone.field(phone.page(), "weatherLabel"), "text");
        assertEquals("上海 今天" + forecast("CN.sh.21.").get(0).substring(4), text);

        phone.key(Phone.DOWN).key(Phone.SOFT1);
        assertEquals("手机号不能为空", phone.dialogText());
        phone.key(Phone.SOFT2).edit(ANN);
        phone.key(Phone.SOFT1);
        phone.until("sent", () -> "发送成功".equals(phone.dialogText()));
        assertEquals("小明 " + text, peers[0].await(6, 0, 10000).tree().name);

        phone.key(Phone.SOFT2).key(Phone.UP).key(Phone.FIRE);
        assertTrue(phone.onPage("ContactSelectForm"), "page " + phone.page());
        phone.pickContacts(true, peers[1].uri);
        phone.key(Phone.SOFT1);
        phone.awaitPage("ChatPage");
        assertEquals("我是小明 " + text, peers[1].await(6, 0, 10000).tree().name);
    }

    /**
     * A city the stand-in has no forecast for: 206 is answered 404, the app asks five times, then shows its
     * failure row, whose left soft key "切换城市" opens the province list again.
     */
    @Test
    @Order(6)
    void aCityWithoutForecastShowsTheFailureRowAndOffersTheCitySwitch() {
        synchronized (server.state()) {
            server.state().forecasts.remove("CN.js.512.");
        }
        for (int i = 0; i < 5 && !phone.onPage("ChatWindowPage"); i++) phone.key(Phone.SOFT2);
        phone.toApps();
        phone.key(Phone.DOWN).menu("切换城市");
        choose("江苏");
        choose("苏州");
        phone.until("failure row", () -> rows().equals(List.of("获取天气预报信息失败")));
        assertEquals("天气预报 (苏州)", title());
        phone.key(Phone.DOWN);
        assertEquals("切换城市", Phone.field(phone.page(), "leftText"));
        phone.key(Phone.SOFT1);
        phone.until("the provinces", () -> "选择省和直辖市".equals(phone.current().getTitle()));
    }

    /** A forecast that holds no day is kept as it came: after a restart the tab shows that city again. */
    @Test
    @Order(7)
    void aForecastWithoutDaysIsKeptOverARestart() {
        synchronized (server.state()) {
            server.state().forecasts.put("CN.js.25.", new String[] {"南京"});
        }
        choose("江苏");
        choose("南京");
        phone.until("Nanjing stored", () -> "南京".equals(Phone.field(Phone.call(phone.agent(), "findAccount", "weather_data", 15), "city")));
        phone = phone.restart(server.getHttpPort());
        phone.until("logged in", () -> phone.onPage("AddFriendPage2") || phone.onPage("BuddyListPage"));
        if (phone.onPage("AddFriendPage2")) phone.key(Phone.SOFT2);
        phone.toApps();
        phone.until("Nanjing again", () -> "天气预报 (南京)".equals(title()));
    }

    /** Moves the cursor onto the header row of that text. */
    static void toHeader(String text) {
        Object entries = Phone.field(list(), "entries");
        phone.until("the row " + text, () -> Phone.copy(entries).stream().anyMatch(e -> text.equals(Phone.field(e, "text"))));
        List<Object> rows = Phone.copy(entries);
        int at = 0;
        while (!text.equals(Phone.field(rows.get(at), "text"))) at++;
        for (int i = 0; i < 20; i++) {
            int sel = (Integer) Phone.field(list(), "selectedIndex");
            if (sel == at && (Integer) Phone.field(rows.get(at), "selectedIndex") == -1) return;
            phone.key(sel >= at ? Phone.UP : Phone.DOWN);
        }
        throw new AssertionError("not on " + text);
    }
}
