/*
 * A form for adding a friend by mobile or account number. The constructor builds the fields and
 * can prefill the number from a contact or menu item passed in a Hashtable. Group records arrive
 * through onItemsAction/onItemAction and fill the group picker. The left key checks the input,
 * queues request 209 and leaves the page. The right key leaves the page without sending anything.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.util.Hashtable;

public final class AddFriendPage extends ChatPanel {

    private ComboInputField groupPicker;

    private EditField numberInput;

    private EditField descriptionInput;

    private LabelButton batchAddBox;

    /**
     * Page to switch back to after confirming or cancelling; when null, the owner is sent target
     * event 2 instead.
     */
    private ChatPanel returnPage;

    public AddFriendPage(CompositeComponent owner, int x, int y, int width, int height,
            Object userData) {
        super(owner, x, y, width, height, "添加好友");

        Contact2 linkman = null;
        MenuItem2 menuItem = null;
        Hashtable params = null;
        returnPage = null;

        // userData is read as a Hashtable: "object" may hold a Contact2 or MenuItem2 used to
        // prefill the number, and "page_no" holds the return page.
        if (userData != null) {
            params = (Hashtable) userData;
            Object param = (Object) params.get("object");
            if (param instanceof Contact2) {
                linkman = (Contact2) param;
            } else if (param instanceof MenuItem2) {
                menuItem = (MenuItem2) param;
            }
            returnPage = (ChatPanel) params.get("page_no");
        }

        WrappedTextItem title = new WrappedTextItem(this, x + 5, 0,
                width - 5, 0, "好友手机号/飞信号", 0);
        moveToItem(title);
        numberInput = new EditField(this, null, null, x + 5, 0, width - 5, 0);
        numberInput.setConstraints(CommonUtils.cachedInteger(3));
        numberInput.setMaxLength(256);

        if (linkman != null) {
            String sipUri = linkman.getSipUri();
            String mobile = linkman.getMobile();
            // A non-blank SIP uri is preferred over the mobile number.
            numberInput
                    .setText(!CommonUtils.isBlank(sipUri) ? sipUri : mobile);
        } else if (menuItem != null) {
            numberInput.setText(menuItem.primaryText.getText());
        }

        moveToItem(numberInput);

        title = new WrappedTextItem(this, x + 5, 0, width - 5, 0,
                "添加到组：", 0);
        moveToItem(title);
        groupPicker = new ComboInputField(this, null, x + 5, 0, width - 5, 0);
        moveToItem(groupPicker);

        title = new WrappedTextItem(this, x + 5, 0, width - 5, 0,
                "自我介绍:", 0);
        moveToItem(title);
        descriptionInput = new EditField(this, "我是", null, x + 5, 0, width - 5, 0);
        descriptionInput.setMaxLength(5);
        moveToItem(descriptionInput);

        // The status text is cut to the 5-character limit set just above, so an 8-character status
        // keeps only its first 5.
        String status = PrinofenHomePage.getStatusText();
        if (status != null) {
            if (status.length() > 5) {
                status = status.substring(0, 5);
            }
            descriptionInput.setText(status);
        }
        title = new WrappedTextItem(this, x + 5, 0, width - 5, 0,
                "正在使用中国移动飞信，想添加你为好友。",
                0);
        moveToItem(title);

        batchAddBox = new LabelButton(this, x + 5, 0, " 从通讯录批量加好友");
        moveToItem(batchAddBox);
        // getScrollY is read after the last moveToItem, which puts the button below the final text
        // item.
        batchAddBox.setY(getScrollY());
        // Subtraction binds tighter than the shift, so this is (width - buttonWidth) / 2 and
        // centres the button: 240 and 100 give 70.
        batchAddBox.setX(this.width - batchAddBox.getWidth() >> 1);

        setLeftText("确定");
        setRightText("取消");
        postListenerEvent(4);
    }

    public final void dispatchEvent(Message2 msg) {
        // Message 112 only restores the number length limit. Message 114 reports entry 69 and
        // sends message 53 to the owner, then still gets default handling.
        if (112 == msg.type) {
            numberInput.setMaxLength(256);
            return;
        }
        int event = msg.type;
        if (114 == event) {
            ActionCodes.reportEntry(69);
            Message2 event2 = new Message2(53);
            getOwner().dispatchEvent(event2);
        }
        super.dispatchEvent(msg);
    }

    /**
     * Action 3 on mask 4 clears the picker. Action 0 adds each group except those whose id is
     * empty or equals one of three EmoticonTable text values.
     */
    public final void onItemsAction(StorableItem[] model, int mask, int action) {
        if (mask == 4 && action == 3) {
            groupPicker.clear();
            return;
        }
        if (model == null) {
            return;
        }

        if (mask == 4 && action == 0) {
            for (int i = 0; i < model.length; i++) {
                String id = ((GroupInfo) model[i]).getId();
                if (!"".equals(id) && !EmoticonTable.intMaxMinus1Text.equals(id)
                        && !EmoticonTable.intMaxText.equals(id)
                        && !EmoticonTable.minIntText.equals(id)) {
                    onItemAction(model[i], mask, action);
                }
            }
        }
    }

    public final void onItemAction(StorableItem model, int mask, int action) {
        GroupInfo item2;
        if (mask == 4 && action == 3) {
            groupPicker.clear();
            return;
        }
        if (model == null) {
            return;
        }

        // Each group shows its name and carries its id as the picker value.
        if (mask == 4 && action == 0) {
            item2 = (GroupInfo) model;
            groupPicker.addItem(item2.getName(), item2.getId(), false);
        }
    }

    protected final void onLeftKey() {
        String pwd = numberInput.getText();
        if (pwd == null || "".equals(CommonUtils.trimText(pwd))) {
            showError("请输入要添加的好友的飞信号或者手机号！");
            return;
        }
        // After the blank check, anything shorter than 5 characters is rejected.
        if (pwd.length() < 5) {
            showError("请输入有效的号码！");
            return;
        }
        String input = CommonUtils.lastElevenChars(pwd);
        // The first record of account kind 9 is the current user. Its mobile and status text are
        // compared with the shortened input so the user cannot add themselves.
        UserInfo basicInfo = (UserInfo) ((StorableItem[]) PrinofenContext.getPrinofenAgent().getAccounts(9))[0];
        String phoneNumber = basicInfo.getMobile();
        String prinofenNo = basicInfo.getStatusText();
        if (input.equals(phoneNumber) || input.equals(prinofenNo)) {
            showError("对不起，不能添加自己为好友!");
            return;
        }
        String description = descriptionInput.getText();
        if (description == null || "".equals(CommonUtils.trimText(description))) {
            showError("请输入您的名称！");
            return;
        }

        String[] objs = new String[2];
        objs[0] = CommonUtils.lastElevenChars(numberInput.getText());
        objs[1] = groupPicker.getText();
        // Only an 11-character result is flagged as a mobile number; anything shorter is sent as
        // the other number type.
        boolean isMobile = input.length() == 11;
        ActionCodes.reportEntry(5);
        Request request = new Request(209, this);
        request.setParam("is_moblieNo", new Boolean(isMobile));
        request.setParam("description", CommonUtils.trimText(description));
        request.setParam("object", new String[][]{objs});
        // An extra "boss" flag is added only when the return page is in mode 27.
        if (returnPage != null && returnPage.getMode() == 27) {
            request.setParam("boss", "true");
        }
        PrinofenContext.getPrinofenAgent().enqueue(request);

        // The page leaves right after queueing the request, without waiting for a reply.
        if (returnPage != null) {
            Prinofen.switchPage(returnPage);
        } else {
            getOwner().dispatchEvent(createTargetEvent(2, null));
        }
    }

    private void showError(String errString) {
        // The dialog's single button fires message 11. It is handed over as the "floater" of a
        // message 13 sent to this page.
        ConfirmDialog d = new ConfirmDialog(this, 0, "确定", new Message2(11), errString);
        Message2 dialogEvent = new Message2(13);
        dialogEvent.setParam("floater", d);
        dispatchEvent(dialogEvent);
    }

    protected final void onRightKey() {
        if (returnPage != null) {
            Prinofen.switchPage(returnPage);
        } else {
            getOwner().dispatchEvent(createTargetEvent(2, null));
        }
    }
}
