package unnamed;

import cn.com.prinofen.Prinofen;

import java.util.Hashtable;

public final class WhatsNewPage extends ChatPanel {
    private WrappedTextItem introLabel;
    private WrappedTextItem featureIntro;
    private WrappedTextItem feature1Label;
    private WrappedTextItem feature2Label;
    private WrappedTextItem feature3Label;

    public WhatsNewPage(CompositeComponent owner, int left, int top, int width, int height, Object data) {
        // data must be a Hashtable holding a String under "pageTitle"; anything else fails the
        // cast.
        super(owner, left, top, width, height, (String) ((Hashtable) data).get("pageTitle"));
        // Width is width - (left + 5), so a larger left offset narrows every label rather than
        // only shifting it: left 0 and width 240 give 235.
        introLabel = new WrappedTextItem(this, left + 5, 0, width - (left + 5), 0, "\u6BCF\u5929\u548C\u903E\u4EBF\u624B\u673A\u98DE\u4FE1\u7528\u6237\u4E00\u8D77\uFF0C\u4F7F\u7528\u98DE\u4FE1\u514D\u8D39\u53D1\u77ED\u4FE1\u5427\uFF01\n", 0);
        // {0} is replaced with the client version constant.
        featureIntro = new WrappedTextItem(this, left + 5, 0, width - (left + 5), 0, CommonUtils.fillTemplate("\u624B\u673A\u98DE\u4FE1JAVA{0}\u589E\u52A0\u4E86\u4EE5\u4E0B\u529F\u80FD:",
                new String[]{Prinofen.CONFIG_CLIENT_VERSION}), 0);
        this.feature1Label = new WrappedTextItem(this, left + 5, 0, width - (left + 5), 0, "1) \u4FEE\u6539\u4F1A\u5458\u63CF\u8FF0\u6807\u8BC6\uFF0C\u66F4\u901A\u4FD7\u6613\u61C2\uFF1B", 0);
        this.feature2Label = new WrappedTextItem(this, left + 5, 0, width - (left + 5), 0, "2) \u8C03\u6574\u7FA4\u53D1\u77ED\u4FE1\u5165\u53E3\uFF0C\u4F7F\u7528\u66F4\u52A0\u65B9\u4FBF\uFF1B", 0);
        feature3Label = new WrappedTextItem(this, left + 5, 0, width - (left + 5), 0, "3) \u4F18\u5316\u6027\u80FD\u548C\u4F53\u9A8C\uFF1B", 0);

        setLeftText("\u786E\u5B9A");
        moveToItem(introLabel);
        moveToItem(featureIntro);
        moveToItem(feature1Label);
        moveToItem(feature2Label);
        moveToItem(feature3Label);
        moveToItem(null);
        moveToItem(null);
    }

    // Left key dispatches target event 2
    protected final void onLeftKey() {
        dispatchEvent(createTargetEvent(2, null));
    }

    // No right-key action
    protected final void onRightKey() {
    }
}
