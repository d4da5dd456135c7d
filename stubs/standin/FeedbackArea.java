/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.io.IOException;

/**
 * Feedback (HTTP 217, ServerRequests.sendFeedback): POST to the config's feedback-address with
 * headers ssic and prinofenId and the body
 * {@code <feedback><title><![CDATA[..]]></title><content><![CDATA[..]]></content></feedback>}.
 * Kept in {@link State#feedback} with the sender's user id; answered 200, or 400 without content.
 */
final class FeedbackArea {
    private final Server server;

    FeedbackArea(Server server) {
        this.server = server;
    }

    void register(HttpSide http) {
        http.on("/nav/Feedback.aspx", this::feedback);
    }

    private void feedback(HttpSide.Call call) throws IOException {
        String doc = call.bodyText();
        String title = Xml.text(doc, "title");
        String content = Xml.text(doc, "content");
        if (content == null || content.trim().length() == 0) {
            call.replyXml(400, "<results error-code=\"400\"/>");
            return;
        }
        State s = server.state();
        synchronized (s) {
            User u = s.bySsic(call.header("ssic"));
            s.feedback.add(new String[] {u == null ? "" : u.userId, title == null ? "" : title, content});
        }
        call.replyXml(200, "<results error-code=\"200\"/>");
    }
}
