package unnamed;

import static org.junit.jupiter.api.Assertions.*;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import com.sun.net.httpserver.HttpServer;
import org.junit.jupiter.api.*;

import cn.com.prinofen.Prinofen;
import standin.Node;
import standin.Packet;

/**
 * The engine without the UI: the agent wired as Prinofen.startApp wires it (addUser with a
 * RecordStoreManager, an HttpClientWrapper and a ConnectionProvider), HTTP through the JVM proxy to a
 * loopback server, the socket to a loopback adapter. Ordered: the socket the config opens carries the
 * packets, and the items they store are read back from RMS.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EngineTest {
    static final String OWN = "sip:700001@im.example;p=1001", BOB = "sip:700002@im.example;p=1002";
    static ClientCore core;
    static HttpServer http;
    static ServerSocket adapter;
    static Socket socket;
    static final List<String> seen = new CopyOnWriteArrayList<>();
    static volatile String configReply;

    @BeforeAll
    static void wire() throws Exception {
        new org.microemu.app.Common(null).setRecordStoreManager(new org.microemu.util.MemoryRecordStoreManager());
        adapter = new ServerSocket(0);
        adapter.setSoTimeout(10000);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            String host = ex.getRequestHeaders().getFirst("X-Online-Host"); // the gateway form
            String q = ex.getRequestURI().getRawQuery();
            seen.add(ex.getRequestMethod() + " http://" + (host != null ? host : ex.getRequestURI().getAuthority())
                    + ex.getRequestURI().getRawPath() + (q == null ? "" : "?" + q));
            byte[] b = (ex.getRequestURI().getPath().endsWith("systemconfig.aspx") ? configReply : "")
                    .getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        http.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(http.getAddress().getPort()));
        core = (ClientCore) PrinofenContext.getPrinofenAgent();
        core.addUser(Prinofen.PHONE_NO, null, Prinofen.DOMAIN, Prinofen.PRINOFEN_SERVER, Prinofen.CLIENT_TYPE,
                Prinofen.CONFIG_PLATFORM, Prinofen.CONFIG_CLIENT_VERSION, new RecordStoreManager(),
                new HttpClientWrapper[] {new HttpClientWrapper()}, new Listener[] {new ConnectionProvider()});
    }

    @AfterAll
    static void close() throws Exception {
        http.stop(0);
        adapter.close();
    }

    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
        }
    }

    static Request config(String reply) throws InterruptedException {
        configReply = reply;
        Request r = new Request(201, null);
        core.enqueue(r);
        waitFor(() -> r.getResponseCode() != 0);
        return r;
    }

    /** A NOTIFY 56 chunk holding one buddy, as the server pushes the contact list. */
    static byte[] contactList(int chunk, int chunks, String id, String uri, String name) {
        Node body = Node.el(0xC0).add(Node.el(0xC4).str(0x81, "7").str(0x8E, chunk).str(0x8F, chunks))
                .add(Node.el(0xC5).add(Node.el(0xC6).str(0x82, "1").str(0x83, "Friends")))
                .add(Node.el(0xC7).add(Node.el(0xC8).str(0x84, id).str(0x85, uri).str(0x86, name).str(0x87, "1").str(0x89, "1")));
        return Packet.request(3, OWN).add(20, "5").add(19, "1").addEvent(56).add(26, OWN).body(body).encode();
    }

    @Test
    @Order(1)
    void configReplySetsTheAddressesTheRequestsUse() throws Exception {
        String address = "127.0.0.1:" + adapter.getLocalPort();
        Request cfg = config("<config><credential sid=\"700001\" ssic=\"S1\" user-status=\"101\"/>"
                + "<servers version=\"v1\" smartphone-adapter=\"" + address + "\" get-pic-code-url=\"http://pic.test/code.aspx\"/>"
                + "<parameters version=\"p1\" mobile-error-type=\"0\"/></config>");
        assertEquals(200, cfg.getResponseCode());
        assertTrue(seen.contains("POST http://mnav.im.example/mnav/getsystemconfig.aspx"), seen.toString());
        assertEquals(101, core.presence.getOrder());

        // ServerRequests.getMobileCode builds its URL on get-pic-code-url
        core.enqueue(new Request(218, null));
        waitFor(() -> seen.contains("GET http://pic.test/code.aspx?algorithm=picc-MobileCode"));

        // SocketRequestWorker connects to smartphone-adapter and writes the queued packet
        byte[] frame = Packet.request(13, OWN).encode(); // 13 carries a URI: the same in both directions
        Request raw = new Request(100, null);
        raw.setParam("request_data", frame);
        core.enqueue(raw);
        socket = adapter.accept();
        assertArrayEquals(frame, Packet.readFrame(socket.getInputStream()));

        // a reply that is no config completes the request with its error code and changes no setting
        assertEquals(426, config("<results error-code=\"426\"/>").getResponseCode());
        assertEquals(address, core.sendQueue.lookupValue(Constants.socketAddressKey));
    }

    @Test
    @Order(2)
    void serverPacketsBecomeStoredItems() throws Exception {
        InputStream in = socket.getInputStream();
        socket.getOutputStream().write(contactList(1, 1, "700002", BOB, "Bob"));
        // a chunk numbered past the chunk count is not taken
        socket.getOutputStream().write(contactList(2, 1, "700009", "sip:700009@im.example;p=1009", "Stray"));
        socket.getOutputStream().write(Packet.request(6, OWN).add(20, "1000000001").add(19, "1").add(26, BOB)
                .add(22, "text/plain").body(Node.el(0xC0).raw("hi")).encode());

        Packet ack; // the MESSAGE's acknowledgement
        do ack = Packet.decode(Packet.readFrame(in)); while (!ack.response);
        assertEquals(200, ack.status);
        assertEquals(6, ack.cmd);
        assertEquals("1000000001", ack.get(20));

        Contact2 bob = (Contact2) core.findAccount("700002", 0);
        assertEquals(BOB, bob.uri);
        assertEquals("Bob", bob.getShowName());
        assertArrayEquals(new String[] {"1"}, bob.getGroupIds());
        assertNull(core.findAccount("700009", 0));

        waitFor(() -> core.findOpenSession(BOB) != null);
        Message hi = core.findOpenSession(BOB).getLastMessage();
        assertEquals("hi", hi.getPayload());
        assertSame(bob, hi.getOwner());
    }

    @Test
    @Order(3)
    void storedItemsLoadAgainFromTheRecordStores() throws Exception {
        LocalDataCache[] fresh = new LocalDataCache[1];
        waitFor(() -> {
            fresh[0] = new LocalDataCache(core);
            fresh[0].setStorage(new RecordStoreManager());
            return fresh[0].get2("700002", 0) != null;
        });
        Contact2 bob = (Contact2) fresh[0].get2("700002", 0);
        assertEquals(BOB, bob.uri);
        assertEquals("Bob", bob.localName);
        assertArrayEquals(new String[] {"1"}, bob.getGroupIds());
        assertNull(bob.displayName);
        assertNull(bob.portrait);
        // a config attribute the reply left out is stored as a null value
        assertEquals("127.0.0.1:" + adapter.getLocalPort(), ((KeyValue) fresh[0].get2(Constants.socketAddressKey, 10)).value);
        KeyValue zws = (KeyValue) fresh[0].get2(Constants.ZWS_URL, 10);
        assertNotNull(zws);
        assertNull(zws.value);
    }
}
