package unnamed;

import java.io.File;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class ProbeLoginTest {
    @Test
    void probe() throws Exception {
        standin.Server server = standin.Server.start(0, 0);
        synchronized (server.state()) { server.state().addUser("13800000001", "Alice"); }
        server.setVerbose(true);
        Phone phone = Phone.loggedIn(server, "13800000001");
        phone.waitFor(() -> false, 1000);
        System.err.println("PAGE " + phone.page());
        ImageIO.write(phone.screen(), "png", new File("/tmp/login-shots/1.png"));
        try (Peer p = Peer.login(server, "13800000001")) {
            System.err.println("PEER got " + p.await(3, 54, 3000));
            phone.waitFor(() -> false, 1500);
            ImageIO.write(phone.screen(), "png", new File("/tmp/login-shots/2.png"));
            Object fl = Phone.field(phone.home(), "floaters");
            System.err.println("FLOATERS " + Phone.field(fl, "children"));
        }
    }
}
