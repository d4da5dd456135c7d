/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;

/**
 * HTTP configuration requests (Requests 201 and 203, ServerRequests.getServerConfig /
 * getCredentialConfig), answered as ResponseHandler.parseConfig / parseVerifyResponse read them:
 * a {@code <config>} with the user's {@code <credential>} and, when the versions the client sent
 * differ, the {@code servers}, {@code service-no} and {@code parameters} blocks; the latest
 * client version is the one the client sent (another: -Dstandin.version=version).
 *
 * <p>user-status: 200 for a known number on the password path (the client goes on with REGISTER
 * 300/301), 101 on the one-click path (straight to 301), 404 for a number without the service
 * (the client fetches the agreement, 216, and registers, 202). A sid the stand-in doesn't know,
 * or a password login without a name, is answered with error-code 426.
 */
final class ConfigArea {
    private final Server server;

    ConfigArea(Server server) {
        this.server = server;
    }

    void register(HttpSide http) {
        http.on("/mnav/getnetsystemconfig.aspx", c -> config(c, true));
        http.on("/mnav/getsystemconfig.aspx", c -> config(c, false));
    }

    private void config(HttpSide.Call call, boolean passwordPath) throws IOException {
        String doc = call.bodyText();
        Map<String, String> client = Xml.element(doc, "client");
        Map<String, String> user = Xml.element(doc, "user");
        if (client == null) {
            call.replyXml(200, "<results error-code=\"400\"/>");
            return;
        }
        String mobile = user == null ? null : user.get("mobile-no");
        String sid = user == null ? null : user.get("sid");
        State s = server.state();
        User u = null;
        String number;
        synchronized (s) {
            if (mobile != null && mobile.trim().length() > 0) {
                number = mobile.trim();
                u = s.byMobile(number);
            } else if (sid != null && sid.trim().length() > 0) {
                u = s.bySid(sid.trim());
                number = u == null ? null : u.mobile;
            } else if (passwordPath) {
                number = null;
            } else {
                // one-click login: the request names nobody; the operator would know the phone
                number = s.oneClickMobile;
                u = s.byMobile(number);
            }
            if (number == null || !number.matches("\\d{11}")) {
                call.replyXml(200, "<results error-code=\"426\"/>");
                return;
            }
        }

        StringBuilder xml = new StringBuilder("<config>");
        if (Xml.element(doc, "credential") != null) {
            Map<String, String> cred = new LinkedHashMap<String, String>();
            synchronized (s) {
                if (u == null || !u.subscribed) {
                    cred.put("sid", "");
                    cred.put("ssic", "");
                    cred.put("user-status", "404");
                } else {
                    cred.put("sid", u.sid);
                    cred.put("ssic", u.ssic);
                    cred.put("user-status", passwordPath ? "200" : "101");
                }
            }
            xml.append(Xml.emptyElement("credential", cred));
        }
        appendIfNewer(xml, doc, "servers", servers(call, number));
        appendIfNewer(xml, doc, "service-no", serviceNumbers());
        appendIfNewer(xml, doc, "parameters", parameters());
        if (client.get("version") != null) {
            String latest = System.getProperty("standin.version", client.get("version"));
            Map<String, String> c = new LinkedHashMap<String, String>();
            c.put("version", latest);
            c.put("highest", latest);
            c.put("compatible", client.get("version"));
            c.put("install-uri", base(call) + "/wap/");
            c.put("desc", "");
            xml.append(Xml.emptyElement("client", c));
        }
        xml.append("</config>");
        call.replyXml(200, xml.toString());
    }

    /** Adds a block when the client sent that element with a version other than the block's. */
    private static void appendIfNewer(StringBuilder xml, String doc, String name, Map<String, String> block) {
        Map<String, String> sent = Xml.element(doc, name);
        if (sent != null && !block.get("version").equals(sent.get("version"))) {
            xml.append(Xml.emptyElement(name, block));
        }
    }

    private String base(HttpSide.Call call) {
        String host = call.host();
        return "http://" + (host == null || host.length() == 0 ? "127.0.0.1:" + server.getHttpPort() : host);
    }

    /**
     * The service addresses, all pointing back at the stand-in under the host the app used; the
     * socket address is 127.0.0.1. The registration address carries the number, since the
     * registration request (202) names nobody. The version is a checksum of the values, so the
     * client stores them again whenever one changes.
     */
    private Map<String, String> servers(HttpSide.Call call, String number) {
        String b = base(call);
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("version", "");
        m.put("get-pic-code-url", b + RegistrationArea.VERIFY_PICTURE);
        m.put("smartphone-adapter", "127.0.0.1:" + server.getSocketPort());
        m.put("wap-prinofen-url", b + "/wap/");
        m.put("zws-url", b + "/zws/");
        m.put("wap-weather-url", b + "/wap/weather/");
        m.put("sub-service", b + RegistrationArea.SUBSCRIBE + "?mobile=" + number);
        m.put("get-general-info", b + RegistrationArea.GENERAL_INFO);
        m.put("group-category", b);
        m.put("portrait-url", b + "/hds/");
        m.put("get-group-portrait", b + "/hds/group/");
        m.put("upload-share-content", b + "/nav/UploadShareContent.aspx");
        m.put("set-personal-info", b + "/nav/SetPersonalInfo.aspx");
        m.put("syncml-server", b + "/syncml/");
        m.put("get-addressbook-config", b + "/nav/GetAddressBookConfig.aspx");
        m.put("set-addressbook-info", b + "/nav/SetAddressBookInfo.aspx");
        m.put("get-addressbook-info", b + "/nav/GetAddressBookInfo.aspx");
        m.put("weather-info-url", b + "/weather/");
        m.put("ams-url", b + "/ams/");
        m.put("get-ams-config", b + "/ams/getscreenconfig.aspx");
        m.put("upload-photo-url", b + "/hds/uploadphoto.aspx");
        m.put("send-message-url", b + "/nav/SendMessage.aspx");
        m.put("emotion-cfg-url", b + "/ams/emotion.aspx");
        m.put("mhts-url", b + "/mhts/");
        m.put("feedback-address", b + "/nav/Feedback.aspx");
        m.put("mobile-behavior-url", b + "/nav/MobileBehavior.aspx");
        m.put("mobile-error-url", b + "/nav/MobileError.aspx");
        m.put("get-bossbuddy-url", b + "/nav/GetBossBuddy.aspx");
        m.put("add-bossbuddynotify-url", b + "/nav/AddBossBuddyNotify.aspx");
        m.put("get-onlineuser-url", b + "/nav/GetOnlineUser.aspx");
        m.put("version", "sa-" + checksum(m));
        return m;
    }

    /** Short numbers the client shows; the stand-in delivers SMS as messages to its own users. */
    private static Map<String, String> serviceNumbers() {
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("version", "");
        m.put("sms", ChatArea.SERVICE_NUMBER);
        m.put("ivr", ChatArea.SERVICE_NUMBER);
        m.put("call-center", ChatArea.SERVICE_NUMBER);
        m.put("version", "sa-" + checksum(m));
        return m;
    }

    private Map<String, String> parameters() {
        Map<String, String> m = new LinkedHashMap<String, String>();
        m.put("version", "");
        m.put("max-msg-length", "180");
        m.put("MaxParticipations", "32");
        m.put("batch-sms-max-receivers", "32");
        m.put("max-sms-length", "180");
        m.put("max-ivr-participants", "8");
        m.put("vip-send-time-sms-max-receivers", "32");
        m.put("send-time-sms-max-receivers", "8");
        m.put("ivr-invite-timeout", "60");
        m.put("portrait-file-type", "jpg;png;gif");
        m.put("max-tempgroup-participants", "32");
        m.put("groupcategory-version", "1");
        m.put("max-joingroup-invite-count", "20");
        m.put("max-voice-clip-size", "0");
        m.put("upload-contactlist-quota", "500");
        m.put("voice-clip-encoding", "amr");
        m.put("enable-search-service", "1");
        m.put("enable-addressbook", "1");
        m.put("mobile-error-type", "0");
        m.put("version", "sa-" + checksum(m));
        return m;
    }

    private static String checksum(Map<String, String> m) {
        CRC32 crc = new CRC32();
        for (Map.Entry<String, String> e : m.entrySet()) {
            crc.update((e.getKey() + "=" + e.getValue() + "\n").getBytes(StandardCharsets.UTF_8));
        }
        return Long.toHexString(crc.getValue());
    }
}
