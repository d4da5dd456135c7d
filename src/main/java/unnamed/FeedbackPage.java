/*
 * Builds a feedback form from two wrapped paragraphs, an edit field capped at 500 characters and a
 * footer line, stacked top to bottom. Submitting sends the trimmed text as request 217, titled
 * with the client version. Both soft keys end by sending the owner a type-2 target event.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

public final class FeedbackPage extends ChatPanel
{

    private EditField input;

    public FeedbackPage(CompositeComponent property, int i, int j, int k, int l)
    {
        super(property, i, j, k, l, "\u6211\u8981\u53CD\u9988");
        // k1 is the running y position: each item is placed at k1, and k1 then grows by that
        // item's height so the next item sits below it.
        int k1 = 5;
        WrappedTextItem intro = new WrappedTextItem(this, i + 5, k1, k - 10, 0, "    \u60A8\u5BF9\u624B\u673A\u98DE\u4FE1\u6709\u4EFB\u4F55\u7684\u95EE\u9898\u548C\u5EFA\u8BAE\u90FD\u53EF\u4EE5\u5728\u8FD9\u91CC\u7ED9\u6211\u4EEC\u7559\u8A00!", 0);
        k1 += intro.getHeight();
        addChild(intro);
        WrappedTextItem hint = new WrappedTextItem(this, i + 5, k1, k - 10, 0, "    \u5982\u679C\u62A5\u544A\u9519\u8BEF\u60C5\u51B5\uFF0C\u8BF7\u5199\u4E0B\u60A8\u7684\u624B\u673A\u54C1\u724C\u548C\u578B\u53F7\uFF0C\u8FD8\u6709\u60C5\u51B5\u63CF\u8FF0\uFF0C\u8C22\u8C22!", 0);
        addChild(hint);
        k1 += hint.getHeight();
        input = new EditField(this, null, null, i + 5, k1, k - 10, 0);
        k1 += input.getHeight();
        input.setMaxLength(500);
        addChild(input);
        addChild(new WrappedTextItem(this, i + 5, k1, k - 10, 0, "    \u5BA2\u670D\u70ED\u7EBF\uFF1A555-0100", 0));
        setRightText("\u8FD4\u56DE");
        setLeftText("\u63D0\u4EA4");
    }

    public final void handleServerResponse(Request request)
    {
        super.handleServerResponse(request);
    }

    protected final void onLeftKey()
    {
        String s = input.getText();
        // The text is trimmed before the length check, so input such as "  a  " counts as one
        // character and is rejected with a message instead of being sent.
        if(s.trim().length() < 3)
        {
            showMessage("\u5EFA\u8BAE\u5185\u5BB9\u6700\u5C11\u8981\u8F93\u51653\u4E2A\u5B57\u7B26\u3002", 0);
            return;
        }
        Request request = new Request(217, null);
        request.setParam("title", (new StringBuffer()).append("J2ME-").append(Prinofen.CONFIG_CLIENT_VERSION).append("-").append("JE2.0-GENERIC-COMMON").toString());
        request.setParam("content", s.trim());
        // The request is handed to the shared agent's queue, and this page goes straight on to
        // close itself and show the thank-you message.
        PrinofenContext.getPrinofenAgent().enqueue(request);
        ActionCodes.reportEntry(30);
        getOwner().dispatchEvent(createTargetEvent(2, null));
        showMessage("\u611F\u8C22\u60A8\u7684\u5B9D\u8D35\u610F\u89C1\uFF01\u6211\u4EEC\u4F1A\u5C3D\u5FEB\u5904\u7406\uFF01", 0);
    }

    protected final void onRightKey()
    {
        getOwner().dispatchEvent(createTargetEvent(2, null));
    }
}
