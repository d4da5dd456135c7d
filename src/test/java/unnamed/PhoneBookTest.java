package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;


import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The phone-book jobs with a phone book the test writes (the PIM stand-in reads the file
 * named by pim.contacts each time the app opens it): match it against the service's users on the 通讯录 tab,
 * search the matched list, add or message a matched contact, and add buddies picked from the phone book.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PhoneBookTest {
    static standin.Server server;
    static standin.User me, zhang, li;
    static Phone phone;
    static File book;

    @BeforeAll
    static void start() throws Exception {
        book = File.createTempFile("phonebook", ".txt");
        book.deleteOnExit();
        write("张三,13900000002", "李四\t+8613900000003", "王五,13900000004", "没有号码", "座机,010-88886666", "张三,13900000002");
        System.setProperty("pim.contacts", book.getPath());
        server = standin.Server.start(0, 0);
        me = server.state().addUser("13900000001", "me");
        zhang = server.state().addUser("13900000002", "zhang");
        li = server.state().addUser("13900000003", "li");
        server.state().makeBuddies(me, zhang);
        phone = Phone.loggedIn(server, me.mobile).toBuddyList();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    /** Tab 通讯录, 确定: the phone book's mobile numbers go up (362); the users among them get the service icon, a buddy also its URI. */
    @Test
    @Order(1)
    void thePhoneBookIsMatchedAgainstTheUsers() {
        phone.key(Phone.RIGHT).key(Phone.RIGHT);
        assertTrue(phone.onPage("ContactMatchPage"), "page " + phone.page());
        phone.key(Phone.SOFT1);
        List<String> matched = List.of("张三 13900000002 icon " + zhang.uri, "李四 13900000003 icon null", "王五 13900000004 - null");
        phone.until("the matched rows " + matched, () -> describe(rows()).equals(matched));
    }

    /** 添加好友 → 按号码添加 → 从通讯录批量加好友: the phone book's mobile numbers, ticked; 加为好友 sends each ticked number as 209. */
    @Test
    @Order(2)
    void buddiesArePickedFromThePhoneBook() {
        openImport();
        // the list is complete once the right soft key reads 加为好友
        phone.until("the phone book", () -> "加为好友".equals(Phone.call(phone.page(), "getRightText")));
        assertEquals(List.of("张三 13900000002", "李四 13900000003", "王五 13900000004"), importRows());
        phone.key(Phone.DOWN).key(Phone.FIRE);
        assertEquals(List.of("张三 13900000002", "王五 13900000004"), importRows());
        phone.keyBeforeAnswer(server, Phone.SOFT2); // the app's own notice comes first, the answers over it
        phone.until("the answer for 张三", () -> "该好友13900000002已存在，所在组为\"我的好友\"".equals(phone.dialogText()));
        standin.User wang = server.state().byMobile("13900000004");
        phone.until("王五 asked", () -> wang != null && me.relations.containsKey(wang.userId));
        assertTrue(li.buddyRequests.isEmpty());
        for (int i = 0; i < 3 && phone.floater() != null; i++) phone.key(Phone.field(phone.floater(), "leftLabel") != null ? Phone.SOFT1 : Phone.SOFT2);
        phone.menu("返回");
    }

    /** '*' searches the matched list; OK on 李四 (a user, not a buddy) adds him (209); the message entry (…消息) on 张三 (a buddy) opens a chat. */
    @Test
    @Order(3)
    void aMatchedContactIsFoundAddedAndMessaged() {
        toMatchPage();
        phone.key('*');
        phone.edit("李");
        assertEquals("查找结果(1):", Phone.call(Phone.field(phone.page(), "resultLabel"), "getText"));
        phone.key(Phone.UP).key(Phone.FIRE);
        assertTrue(phone.onPage("AddFriendPage"), "page " + phone.page());
        assertEquals("13900000003", Phone.call(Phone.field(phone.page(), "numberInput"), "getText"));
        phone.keyBeforeAnswer(server, Phone.SOFT1);
        phone.until("李四 asked", () -> li.buddyRequests.size() == 1 && li.buddyRequests.get(0)[0].equals(me.userId));

        assertTrue(phone.onPage("ContactMatchPage"), "page " + phone.page());
        phone.dismiss("邀请已发送!").key(Phone.SOFT2);
        focusRow("张三");
        phone.menu("…消息");
        phone.awaitPage("ChatPage");
        assertEquals(zhang.uri, Phone.call(Phone.field(phone.page(), "conversation"), "getPrimaryKey"));
    }

    /** An empty phone book (import page), an unchanged one (重新匹配 finds nothing new) and numbers of which none is a user. */
    @Test
    @Order(4)
    void emptyUnchangedAndUnmatchedPhoneBooks() throws Exception {
        write();
        openImport();
        phone.until("the empty notice", () -> ((String) Phone.call(Phone.field(phone.page(), "loadingLabel"), "getText")).startsWith("没有读到通讯录信息"));

        write("张三,13900000002", "李四,13900000003", "王五,13900000004");
        toMatchPage();
        phone.menu("重新匹配");
        phone.until("nothing new", () -> "通讯录中没有新的数据可以匹配".equals(phone.dialogText()));
        phone.key(Phone.SOFT2);

        write("赵六,13900000009");
        phone.menu("重新匹配");
        phone.until("赵六 listed", () -> rows().size() == 4);
        focusRow("赵六");
        assertFalse((Boolean) Phone.field(rows().get(3), "hasIcon"));
        phone.key(Phone.SOFT1);
        assertEquals(List.of("重新匹配", "通讯录查找[*]"), phone.menuItems());
    }

    // ---------------------------------------------------------------- helpers

    static void write(String... lines) throws Exception {
        Files.write(book.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
    }

    /** The right soft key until the buddy list shows, then to the 通讯录 tab. */
    static void toMatchPage() {
        phone.back().key(Phone.RIGHT).key(Phone.RIGHT);
        assertTrue(phone.onPage("ContactMatchPage"), "page " + phone.page());
    }

    static void openImport() {
        phone.back().menu("添加好友", "按号码添加");
        assertTrue(phone.onPage("AddFriendPage"));
        phone.focusOn("LabelButton").key(Phone.FIRE);
        assertTrue(phone.onPage("ContactImportPage"), "page " + phone.page());
    }

    static List<?> rows() {
        return Phone.copy(Phone.field(Phone.field(phone.page(), "contactList"), "items"));
    }

    static List<String> describe(List<?> rows) {
        List<String> out = new ArrayList<>();
        for (Object r : rows) {
            out.add(Phone.call(Phone.field(r, "label"), "getText") + " " + Phone.call(Phone.field(r, "primaryText"), "getText")
                    + ((Boolean) Phone.field(r, "hasIcon") ? " icon " : " - ") + ((Boolean) Phone.field(r, "hasHint") ? Phone.field(r, "hintText") : null));
        }
        return out;
    }

    /** The import page's rows, "name number", for the ticked ones. */
    static List<String> importRows() {
        List<String> out = new ArrayList<>();
        if (!phone.onPage("ContactImportPage")) return out;
        for (Object r : Phone.children(phone.page())) {
            if (r.getClass().getSimpleName().equals("MenuItem2") && (Boolean) Phone.call(r, "isToggled")) {
                out.add(Phone.call(Phone.field(r, "label"), "getText") + " " + Phone.call(Phone.field(r, "primaryText"), "getText"));
            }
        }
        return out;
    }

    /** Moves the match list's selection to the row of this name. */
    static void focusRow(String name) {
        Object list = Phone.field(phone.page(), "contactList");
        for (int i = 0; i < 10; i++) {
            Object row = Phone.call(list, "getSelectedItem");
            if (row != null && name.equals(Phone.call(Phone.field(row, "label"), "getText"))) return;
            phone.key(Phone.DOWN);
        }
        throw new AssertionError("no row " + name);
    }
}
