/*
 * Shows the user's profile, read from the UserInfo passed as the constructor parameter, as a
 * column of labelled rows, and lets the user edit name, mood phrase, gender, birthday, phone and
 * email. The constructor finds the widest label, then stacks each row under the previous one with
 * that width. The left key validates the input, enqueues request 304 and closes the page. The
 * right key closes it. While the birthday is being edited (the editing flag, synced by event 48),
 * the left key commits the date and the right key cancels the edit.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

/**
 * 用户修改个人资料界面
 */
public final class PersonalInfoPage extends ChatPanel {

    private EditField nameField;
    private EditField signatureField;
    private WrappedTextItem vipLink;
    private ComboInputField genderField;
    private DateField birthdayField;
    private EditField phoneField;
    private EditField emailField;

    /**
     * Set from event 48 and cleared by either soft key; decides whether the keys act on the page
     * or only on the date.
     */
    private boolean editing;


    /**
     * param is cast to UserInfo without a check. Values come from its getters as they stand, e.g.
     * the birthday from getPortrait and the email from getGroupName.
     */
    public PersonalInfoPage(CompositeComponent parent, int x, int y, int w, int h, Object param) {
        super(parent, x, y, w, h, "个人资料");
        UserInfo userInfo = (UserInfo) param;
		int labelW = 0;
		// temp keeps the widest label measured so far; the final value becomes every row's label
		// width so all values share one column.
		int temp = ((labelW = UiComponent.currentFont.stringWidth("飞信号")) > labelW) ? labelW : labelW;
		EditField prinofenNo = new EditField(this, "飞信号", userInfo.getStatusText(), x, 0, w, h, 1);
		temp = ((labelW = UiComponent.currentFont.stringWidth("手机号")) > temp) ? labelW : temp;
        EditField mobile = new EditField(this, "手机号", userInfo.getMobile(), x, 0, w, h, 1);
        temp = ((labelW = UiComponent.currentFont.stringWidth("姓名")) > temp) ? labelW : temp;
        nameField = new EditField(this, "姓名", userInfo.getNickname(), x, 0, w, h);
        nameField.setMaxLength(20);
        temp = ((labelW = UiComponent.currentFont.stringWidth("心情短语")) > temp) ? labelW : temp;
        signatureField = new EditField(this, "心情短语", userInfo.getIntro(), x, 0, w, h);
        signatureField.setMaxLength(256);
		temp = ((labelW = UiComponent.currentFont.stringWidth("经验值")) > temp) ? labelW : temp;
		EditField exp = new EditField(this, "经验值", Integer.toString(userInfo.getVersion2()), x, 0, w, h, 1); // 经验值
		temp = ((labelW = UiComponent.currentFont.stringWidth("等级")) > temp) ? labelW : temp;
		EditField level = new EditField(this, "等级", Integer.toString(userInfo.getType()), x, 0, w, h, 1); // 等级
		temp = ((labelW = UiComponent.currentFont.stringWidth("积分")) > temp) ? labelW : temp;
		EditField point = new EditField(this, "积分", Integer.toString(userInfo.getLevel()), x, 0, w, h, 1); // 积分
		// Type 0 shows non-member, 1 to 3 member; any other value leaves the status empty.
		byte userType = userInfo.getType2();
		String vipStatus = "";
		if (userType == 0) {
			vipStatus = "非会员";
		} else if (userType == 1) {
			vipStatus = "会员";
		} else if (userType == 2) {
			vipStatus = "会员";
		} else if (userType == 3) {
			vipStatus = "会员";
		}
		EditField vipField = new EditField(this, "会员", vipStatus, x, 0, w, h, 1);
		temp = ((labelW = UiComponent.currentFont.stringWidth("会员")) > temp) ? labelW : temp;
        
		String portalUrl = new StringBuffer().append(((KeyValue) PrinofenContext.getPrinofenAgent().findAccount(
				Constants.portalUrlKey, 10)).getValue()).append("portal/vip.action")
				.append("?do=layout&f=client0001&tp=v32").toString();
        
		// The link stays enabled when nothing is stored under code 16387, and otherwise only if
		// the stored value parses to 1.
		KeyValue vipStatusKv = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(
				MessageCodes.CODE_16387, 10);
		boolean vipLinkEnabled = true;
		if (vipStatusKv != null) {
			vipLinkEnabled = Integer.parseInt(vipStatusKv.getValue()) == 1 ? true : false;
		}
		// vipLink stays null when disabled, so each later use checks the same flag.
		if (vipLinkEnabled) {
			vipLink = new WrappedTextItem(this, x, 0, currentFont
					.stringWidth("了解会员"), h, "了解会员", 0);
			vipLink.setLink(portalUrl);
		}

        genderField = new ComboInputField(this, "性别", x, 0, w, h);
        // Each item's value is its index, and the item whose index equals getPriority() is marked
        // selected.
        for (int i = 0; i < EmoticonTable.genderNames.length; i++) {
            boolean equals = false;
            if (i == userInfo.getPriority()) {
                equals = true;
            }
            genderField.addItem(EmoticonTable.genderNames[i], i + "", equals);
        }

        temp = ((labelW = UiComponent.currentFont.stringWidth("性别")) > temp) ? labelW : temp;

        birthdayField = new DateField(this, x, 0, w, h, "生日");
        if (userInfo.getPortrait() != null) {
            birthdayField.setDate(userInfo.getPortrait());
        }
        temp = ((labelW = UiComponent.currentFont.stringWidth("生日")) > temp) ? labelW : temp;

        phoneField = new EditField(this, "电话", userInfo.getGroupId(), x, 0, w, h);
        temp = ((labelW = UiComponent.currentFont.stringWidth("电话")) > temp) ? labelW : temp;
        // A null email becomes empty, which onLeftKey treats as no email and does not validate.
        this.emailField = new EditField(this, "邮箱", userInfo.getGroupName() == null ? "" : userInfo.getGroupName(), x, 0, w, h);
        this.emailField.setMaxLength(64);

        temp = ((labelW = UiComponent.currentFont.stringWidth("邮箱")) > temp) ? labelW : temp;
		// Each row's y is the sum of the heights above it, so changing one row's height shifts all
		// rows below. If every row were 20 high, mobile sits at 20 and name at 40.
		prinofenNo.setLabelWidth(temp);
		prinofenNo.setY(0);
		int currentY = 0 + prinofenNo.getHeight();
		int nameY = currentY;
		mobile.setLabelWidth(temp);
		mobile.setY(nameY);
		nameY += mobile.getHeight();
		nameField.setLabelWidth(temp);
		nameField.setY(nameY);
		nameY += nameField.getHeight();
		int signatureY = nameY;
		signatureField.setLabelWidth(temp);
		signatureField.setY(signatureY);
		signatureY += signatureField.getHeight();
		exp.setLabelWidth(temp);
		exp.setY(signatureY);
		signatureY += exp.getHeight();
		int levelY = signatureY;
		level.setLabelWidth(temp);
		level.setY(levelY);
		levelY += level.getHeight();
		point.setLabelWidth(temp);
		point.setY(levelY);
		levelY += point.getHeight();
		vipField.setLabelWidth(temp);
		vipField.setY(levelY);
		levelY += vipField.getHeight();
		// The link aligns with the first row's value column and adds a 5-pixel gap. When disabled,
		// gender moves up.
		if (vipLinkEnabled) {
			vipLink.setX(prinofenNo.getValueX());
			vipLink.setY(levelY);
			levelY += vipLink.getHeight() + 5;
		}
        genderField.setLabelWidth(temp);
        genderField.setY(levelY);
        levelY += genderField.getHeight();

        // The birthday row gets the shared width through setMaxWidth instead of setLabelWidth.
        birthdayField.setMaxWidth(temp);
        birthdayField.setY(levelY);
        levelY += birthdayField.getHeight();
        phoneField.setLabelWidth(temp);
        phoneField.setY(levelY);
        levelY += phoneField.getHeight();
        emailField.setLabelWidth(temp);
        emailField.setY(levelY);

        addChild(prinofenNo);
		addChild(mobile);
		addChild(nameField);
		addChild(signatureField);
		addChild(exp);
		addChild(level);
		addChild(point);
		addChild(vipField);
		if (vipLinkEnabled) {
			addChild(vipLink);
		}
		addChild(genderField);
        addChild(birthdayField);
        addChild(phoneField);
        addChild(emailField);

        setCurrentItem(nameField);

        setLeftText("确定");
        setRightText("返回");

        postRefreshEvent();
    }

    /**
     * When not editing, the checks run in the order name, birthday, email. The first failure shows
     * an error and focuses that field.
     */
    protected final void onLeftKey() {

        // The name is trimmed first, so one of only spaces fails.
        if (!editing) {
            //首先检查是否输入姓名
            if (!"".equals(CommonUtils.trimText(nameField.getText()))) {
                //检查生日是否正确
                int year = DateField.currentYear() - birthdayField.getYear();
                int month = DateField.currentMonth() - birthdayField.getMonth();
                int day = DateField.currentDay() - birthdayField.getDay();

                // The differences are current minus birthday. The lower bound holds from the
                // second birthday on: year 2, month 0, day 0 passes, while year 2, month -1 fails.
                boolean birthdeyCorrect = true;
                //判断输入的时间是否小于2岁或大于99岁
                if (year > 2 || (year == 2 && (month > 0 || (month == 0 && day >= 0)))) {
                    birthdeyCorrect = birthdeyCorrect && true;
                } else {
                    birthdeyCorrect = birthdeyCorrect && false;
                }

                // The upper bound holds through the day of the 99th birthday: year 99, month 0,
                // day 0 passes, but year 99, month 0, day 1 fails.
                if (year < 99 || (year == 99 && (month < 0 || (month == 0 && day <= 0)))) {
                    birthdeyCorrect = birthdeyCorrect && true;
                } else {
                    birthdeyCorrect = birthdeyCorrect && false;
                }

                //检查是否正确设置生日
                if (!"".equals(birthdayField.getDate()) && birthdeyCorrect) {
                    //检查邮箱格式是否正确
                    if (!"".equals(CommonUtils.trimText(emailField.getText()))) {
                        boolean emailOk = true;

                        String email = CommonUtils.trimText(emailField.getText());
                        int at = -1;
                        if ((at = email.indexOf("@")) > 0) {
                            emailOk = emailOk && true;
                        } else {
                            emailOk = emailOk && false;
                        }
                        int dot = -1;
                        if ((dot = email.indexOf(".", at)) > 0 && dot > at + 1) {
                            if (dot < email.length() - 1) {
                                emailOk = emailOk && true;
                            } else {
                                emailOk = emailOk && false;
                            }
                        } else {
                            emailOk = emailOk && false;
                        }
                        if (!emailOk) {

                            //提示邮箱错误
                            showError("邮箱格式不合法");
                            setCurrentItem(emailField);
                            return;
                        }
                    }


                    //发送给服务器
                    Request editInfoReq = new Request(304,
                            this);
                    // Name, mood phrase and email are trimmed; gender, birthday and phone are sent
                    // as the fields return them.
                    editInfoReq.setParam("userinfo_nickname", CommonUtils.trimText(
                            nameField.getText()));
                    editInfoReq.setParam("userinfo_impresa", CommonUtils.trimText(
                            signatureField.getText()));
                    editInfoReq.setParam("userinfo_gender", genderField.getText());
                    editInfoReq.setParam("userinfo_birthD", birthdayField.getDate());
                    editInfoReq.setParam("userinfo_phone", phoneField.getText());
                    editInfoReq.setParam("userinfo_email", CommonUtils.trimText(
                            emailField.getText()));

                    // The request is only enqueued. The page closes at once with the event type 2
                    // the right key also sends, without waiting for a reply.
                    Prinofen.getPrinofenAgent().enqueue(editInfoReq);
                    getOwner().dispatchEvent(createTargetEvent(2, null));
                } else {
                    //提示生日输入有问题
                    showError("生日日期有误：年龄应该在2-99之间");
                    setCurrentItem(birthdayField);
                }

            } else {
                //提示姓名输入不合法
                showError("姓名输入不合法");
                setCurrentItem(nameField);
            }
        } else {
            // The date is committed only if the field still reports editing; then the flag is
            // cleared on page and field.
            if (birthdayField.isEditing()) {
                birthdayField.commitField();
                editing = false;
                birthdayField.setEditing(editing);
                setRightText("返回");
            }
        }
    }

    /**
     * Opens an OK-only dialog via event 13. It passes through this page's dispatchEvent, whose
     * default case forwards it to the owner.
     */
    private void showError(String errorMsg) {
        ConfirmDialog errorDialog = new ConfirmDialog(this,
                0,
                "确定",
                new Message2(11),
                errorMsg);
        Message2 event = new Message2(13);
        event.setParam("floater", errorDialog);
        dispatchEvent(event);
    }

    /**
     * While editing, this only leaves date editing without calling commitField.
     */
    protected final void onRightKey() {
        if (!editing) {
            dispatchEvent(createTargetEvent(2,
                    null));
        } else {
            setRightText("返回");
            editing = false;
            birthdayField.setEditing(editing);
        }
    }

    public final void dispatchEvent(Message2 event) {

        switch (event.type) {
            // Resyncs the flag with the birthday field and shows 取消 on the right key during a date
            // edit.
            case 48: {
                if (birthdayField.isEditing()) {
                    editing = true;

                    setRightText("取消");
                } else {
                    editing = false;

                    setRightText("返回");
                }
                break;
            }
            // Opens the clicked item's link through event 23 on the owner, reporting entry 21
            // first only for the VIP link. Items without a link are ignored.
            case 105: {
                WrappedTextItem link = (WrappedTextItem) event
                        .getParam("object");
                if (link != null && link.getLink() != null) {
                	if (link == vipLink) {
                		ActionCodes.reportEntry(21);
                	}
                    Message2 linkEvent = new Message2(23);
                    linkEvent.setParam("target", link.getLink());
                    getOwner().dispatchEvent(linkEvent);
                }
                break;
            }
            // Unlike showError, the dialog's parent is the owner and the event goes straight to
            // it.
            case 138: {
                ConfirmDialog popup = new ConfirmDialog(getOwner(), 0, "确定", new Message2(
                        11), "请输入正确的日期");
                Message2 openFloater = new Message2(13);
                openFloater.setParam("floater", popup);
                getOwner().dispatchEvent(openFloater);
                break;
            }
            default: {
                getOwner().dispatchEvent(event);
            }
        }

    }
}
