/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.io.IOException;
import java.util.Base64;
import java.util.Map;

/**
 * HTTP requests around getting the service: the agreement and fee text (216, parsed by
 * ResponseHandler.parseUnsubscribeResponse), the registration of a number (202,
 * parseResponse) and the verification-code picture (218, parseDownloadPortrait).
 */
final class RegistrationArea {
    static final String GENERAL_INFO = "/nav/GetGeneralInfo.aspx";
    static final String SUBSCRIBE = "/nav/SubService.aspx";
    static final String VERIFY_PICTURE = "/nav/GetPicCodeV4.aspx";

    private final Server server;

    RegistrationArea(Server server) {
        this.server = server;
    }

    void register(HttpSide http) {
        http.on(GENERAL_INFO, this::generalInfo);
        http.on(SUBSCRIBE, this::subscribe);
        http.on(VERIFY_PICTURE, this::verifyPicture);
    }

    /** 216: GET ?T=AgreementAndFee&p1=<service id>&p2=S → agreement and fee of that service. */
    private void generalInfo(HttpSide.Call call) throws IOException {
        String type = call.query.get("T");
        String service = call.query.get("p1");
        if (!"AgreementAndFee".equals(type)) {
            call.replyXml(200, "<results error-code=\"404\"/>");
            return;
        }
        String name = service == null || service.length() == 0 ? "IM" : service;
        String agreement = "本服务由本地替身服务器提供，仅用于运行和测试客户端（" + name
                + "）。同意后即为您的手机号开通服务，可随时在客户端中退订。";
        String fee = name + "：免费";
        call.replyXml(200, "<results error-code=\"200\"><agreement>" + Xml.esc(agreement) + "</agreement><fee>"
                + Xml.esc(fee) + "</fee></results>");
    }

    /**
     * 202: POST to the registration address from the config reply, which names the number
     * (?mobile=); body NickName=&Gender=&... Creates the user, or subscribes a known one again.
     */
    private void subscribe(HttpSide.Call call) throws IOException {
        String mobile = call.query.get("mobile");
        if (mobile == null || !mobile.matches("\\d{11}")) {
            call.replyXml(200, "<results error-code=\"400\"/>");
            return;
        }
        Map<String, String> form = HttpSide.form(call.bodyText());
        String nick = form.get("NickName");
        String gender = form.get("Gender");
        State s = server.state();
        synchronized (s) {
            User u = s.byMobile(mobile);
            if (u == null) {
                u = s.addUser(mobile, nick);
            } else if (nick != null && nick.length() > 0) {
                u.nickname = nick;
            }
            u.subscribed = true;
            u.welcomePending = true;
            if (gender != null && gender.length() > 0) {
                u.gender = gender;
            }
            server.log("registered " + u);
        }
        call.replyXml(200, "<results error-code=\"200\"/>");
    }

    /**
     * 218: GET ?algorithm=picc-MobileCode → a new code drawn into a PNG:
     * {@code <results><pic-certificate id pic(base64)/></results>}. The client sends the id and
     * what the user typed with its next REGISTER 301, where {@link LoginArea} checks them.
     */
    private void verifyPicture(HttpSide.Call call) throws IOException {
        String algorithm = call.query.get("algorithm");
        if (algorithm == null || algorithm.length() == 0) {
            call.replyXml(200, "<results><error code=\"400\" user-msg=\"缺少算法参数\"/></results>");
            return;
        }
        String[] idCode = server.state().newVerifyCode();
        String pic = Base64.getEncoder().encodeToString(Captcha.png(idCode[1]));
        call.replyXml(200, "<results><pic-certificate id=\"" + idCode[0] + "\" pic=\"" + pic + "\"/></results>");
    }
}
