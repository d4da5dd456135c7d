package unnamed;

public final class InvitePage extends ChatPanel {
    private EditField phoneInput;
    private EditField nicknameInput;

    public InvitePage(CompositeComponent owner, int left, int top, int width, int height) {
        super(owner, left, top, width, height, "\u63A8\u8350\u597D\u53CB\u4E0B\u8F7D");
        // contentY starts at four times the panel height, e.g. height 20 gives 80, and each field
        // below is placed by adding the previous item's height.
        int contentY = height << 2;
        WrappedTextItem hintText = new WrappedTextItem(owner, left + 10, 100, width - 20, height,
                "    \u65B0\u7248\u98DE\u4FE1\u597D\u7528\u5417\uFF1F\u597D\u4E1C\u897F\u5F53\u7136\u8981\u548C\u670B\u53CB\u5206\u4EAB\uFF01\u73B0\u5728\u884C\u52A8\uFF0C\u8F93\u5165\u670B\u53CB\u7684\u624B\u673A\u53F7\u7801\uFF0C\u5373\u53EF\u5C06\u65B0\u7248\u624B\u673A\u5BA2\u6237\u7AEF\u63A8\u8350\u7ED9\u4ED6(\u5979)\u3002\n    \u8F93\u5165\u597D\u53CB\u624B\u673A\u53F7\u7801\uFF0C\u5206\u4EAB\u65B0\u7248\u98DE\u4FE1\uFF01", 0);
        contentY += hintText.getHeight();
        phoneInput = new EditField(this, "\u624B\u673A\u53F7", null, left + 10, contentY, width - 20, 0);
        // Constraint 3 and an 11-character limit shape the phone entry, but onLeftKey still checks
        // the number before anything is sent.
        phoneInput.setConstraints(CommonUtils.cachedInteger(3));
        phoneInput.setMaxLength(11);
        contentY += phoneInput.getHeight();
        // Expects getAccounts(9) to return a non-empty array whose first entry is a UserInfo;
        // otherwise the cast or the index throws.
        UserInfo account = (UserInfo) ((StorableItem[]) PrinofenContext.getPrinofenAgent().getAccounts(9))[0];
        String mobile = account.getMobile();
        // Prefill is at most the first five characters of the account mobile, matching the field's
        // maximum length of 5.
        String prefill = mobile.length() <= 5 ? mobile : mobile.substring(0, 5);
        nicknameInput = new EditField(this, "\u6211\u662F", prefill, left + 10, contentY, width - 20, 0);
        nicknameInput.setMaxLength(5);
        nicknameInput.getHeight();
        WrappedTextItem noticeText = new WrappedTextItem(owner, left + 10, 100, width - 20, height, "*\u76EE\u524D\u4EC5\u652F\u6301\u4E2D\u56FD\u79FB\u52A8\u624B\u673A\u7528\u6237", 0);
        moveToItem(hintText);
        moveToItem(phoneInput);
        moveToItem(nicknameInput);
        moveToItem(noticeText);
        setLeftText("\u53D1\u9001");
        setRightText("\u8FD4\u56DE");
    }

    protected final void onLeftKey() {
        String phone = phoneInput.getText();
        // A number that fails the check shows a message and keeps the page open; no request is
        // queued.
        if (!"OK".equals(CommonUtils.checkFriendNumber(phone))) {
            showMessage("\u8BF7\u8F93\u5165\u6709\u6548\u7684\u624B\u673A\u53F7", 0);
            return;
        }
        String nickname = nicknameInput.getText();
        // An empty or blank nickname raises a floater dialog through event 13 instead of sending.
        if ("".equals(CommonUtils.trimText(nickname))) {
            ConfirmDialog dialog = new ConfirmDialog(this, 0, "\u786E\u5B9A", new Message2(11), "\u8BF7\u8F93\u5165\u60A8\u7684\u6635\u79F0\uFF01");
            Message2 floaterMessage = new Message2(13);
            floaterMessage.setParam("floater", dialog);
            dispatchEvent(floaterMessage);
            return;
        }
        // The owner must be a PrinofenHomePage. Request 347 carries the phone as "c_mn" and the
        // nickname as "phrase", and the page then closes itself through onRightKey.
        Request request = new Request(347, (PrinofenHomePage) getOwner());
        request.setParam("c_mn", phone);
        request.setParam("phrase", nickname);
        PrinofenContext.getPrinofenAgent().enqueue(request);
        ActionCodes.reportEntry(9);
        onRightKey();
    }

    protected final void onRightKey() {
        // Closing always goes through the owner with target event 2.
        getOwner().dispatchEvent(createTargetEvent(2, null));
    }
}
