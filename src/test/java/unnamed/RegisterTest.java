package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The first start on a phone whose number hasn't the service yet: agreement, registration, the profile question. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class RegisterTest {
    static final String MOBILE = "13900000009";
    static standin.Server server;
    static Phone phone;

    @AfterAll
    static void stop() {
        server.stop();
    }

    @Test
    @Order(1)
    void aNewNumberAcceptsTheAgreementAndIsRegistered() throws Exception {
        server = standin.Server.start(0, 0);
        server.state().oneClickMobile = MOBILE;
        phone = Phone.start(server.getHttpPort());
        phone.awaitPage("UpdateNoticePanel");
        assertNull(server.state().byMobile(MOBILE));
        assertTrue(((String) Phone.field(Phone.field(phone.page(), "serviceItem"), "text")).contains("资费说明：\nImps：免费"));
        phone.key(Phone.SOFT1); // 同意
        assertTrue(phone.waitFor(() -> server.state().byMobile(MOBILE) != null
                && server.state().isOnline(server.state().byMobile(MOBILE)), 10000), "not registered and logged in");
        phone.awaitPage("BuddyListPage");
    }

    @Test
    @Order(2)
    void afterRegisteringTheProfileIsOffered() {
        assertTrue(phone.waitFor(() -> phone.dialogText() != null, 5000), "no question");
        assertTrue(phone.dialogText().endsWith("是否填写您的个人资料?"), phone.dialogText());
        phone.key(Phone.SOFT1); // 是
        phone.awaitPage("PersonalInfoPage");
    }
}
