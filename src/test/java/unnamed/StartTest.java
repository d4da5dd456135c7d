package unnamed;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The MIDlet starts headless in MicroEmulator, as the README starts it, and shows its first page. */
class StartTest {
    @Test
    void firstStartShowsTheLoginWaitPageOnTheAppCanvas() throws Exception {
        Phone phone = Phone.start(Phone.closedPort());
        assertTrue(phone.onPage("LoginWaitPage"), "page " + phone.page());
        assertEquals("Palette", phone.current().getClass().getSimpleName());
        assertTrue(phone.current().isShown());
    }
}
