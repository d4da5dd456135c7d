package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;

class ChatTest {
    @Test
    void explore() throws Exception {
        standin.Server server = standin.Server.start(0, 0);
        standin.User a, b;
        synchronized (server.state()) {
            a = server.state().addUser("13800000001", "Alice");
            b = server.state().addUser("13800000002", "Bob");
            server.state().makeBuddies(a, b);
        }
        server.setVerbose(true);
        Phone phone = Phone.loggedIn(server, "13800000001");
        phone.waitFor(() -> false, 2000);
        System.err.println("PAGE " + phone.page());
        ImageIO.write(phone.screen(), "png", new File("/tmp/chat-shots/1.png"));
        try (Peer p = Peer.login(server, "13800000002")) {
            phone.waitFor(() -> false, 1500);
            ImageIO.write(phone.screen(), "png", new File("/tmp/chat-shots/2.png"));
            System.err.println("RIGHT " + Phone.call(phone.page(), "getRightText") + " target " + Phone.field(phone.page(), "targetPage")+ " mode " + Phone.field(phone.page(), "mode2"));
            phone.key(Phone.SOFT2);
            System.err.println("PAGE " + phone.page());
            ImageIO.write(phone.screen(), "png", new File("/tmp/chat-shots/3.png"));
            phone.key(Phone.DOWN);
            ImageIO.write(phone.screen(), "png", new File("/tmp/chat-shots/4.png"));
            phone.key(Phone.FIRE);
            ImageIO.write(phone.screen(), "png", new File("/tmp/chat-shots/5.png"));
        }
    }
}
