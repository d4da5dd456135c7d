/*
 * Shows a captcha screen. The constructor queues request 218 and shows a fetching message. A 200
 * response rebuilds the page with the image, the input field and the refresh link and enables the
 * left key; any other code shows a failure message. The left key checks for input, sends event 28
 * to the owner, then dispatches message 201 with the typed code. Event 114 clears the input, shows
 * the fetching message, queues request 218 again and clears the left text.
 */
package unnamed;

/**
 * 验证码
 */
public final class VerifyCodePage extends ChatPanel {

    public VerifyCodePage(CompositeComponent parent, int x, int y, int width, int height) {
        super(parent, x, y, width, height, "请输入验证码");
        PrinofenContext.getPrinofenAgent().enqueue(new Request(218, this));
        statusItem = new WrappedTextItem(this, x + 10, y + 10, width - 20, 0, "正在获取...", 0);
        moveToItem(statusItem);
        editField = new EditField(this, "", "", x + 10, y, width - 20, height);
        linkButton = new LabelButton(this, x + 10, y, "看不清楚换一张");
        postCloseEvent();
        setRightText("返回");
    }

    protected final void onLeftKey() {
        // The left text is set only after an image loads, so presses before that do nothing.
        if (!"确定".equals(getLeftText())) {
            return;
        }
        if (CommonUtils.isBlank(editField.getText())) {
            showMessage("请输入验证码", 0);
            return;
        }
        getOwner().dispatchEvent(createTargetEvent(28, null));
        Message2 message = new Message2(201);
        message.setParam("target", editField.getText());
        // If the stored captcha flag exists, entry 75 is reported; a flag value of "true" adds
        // "object" = "-1" to the message.
        KeyValue captchaFlag = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.captchaKey, 10);
        if (captchaFlag != null) {
        	ActionCodes.reportEntry(75);
        	if ("true".equals(captchaFlag.getValue())) {
        		message.setParam("object", String.valueOf(-1));
        	}
        }
        dispatchEvent(message);
    }

    protected final void onRightKey() {
        getOwner().dispatchEvent(createTargetEvent(17, null));
    }

    public final void handleServerResponse(Request request) {
    	switch (request.getType()) {
		case 218:
			int code = request.getResponseCode();
            if (code == 200) {
                // The page is emptied and rebuilt so that the status, image, field and link appear
                // in that order.
                removeAllChildren();
                imageItem = null;
                statusItem.setText("为了保证你的账号安全，请输入验证码");
                moveToItem(statusItem);
                NumberedPacket bean = (NumberedPacket) request.getResult();
                imageItem = new ImageItem(this, super.x, 0, super.width, 0, bean.getData());
                moveToItem(imageItem);
                moveToItem(editField);
                moveToItem(linkButton);
                setLeftText("确定");
                repaint();
                return;
            }
            removeAllChildren();
            statusItem.setText("获取验证码失败！");
            moveToItem(statusItem);
            break;

		default:
			break;
		}
    }

    public final void dispatchEvent(Message2 message) {
        switch (message.type) {
	        case 114:
	        	removeAllChildren();
	            editField.setText("");
	            statusItem.setText("正在获取...");
	            insertChild(statusItem, 0);
	            PrinofenContext.getPrinofenAgent().enqueue(new Request(218, this));
	            // Clearing the left text disables onLeftKey until the new image arrives.
	            setLeftText("");
	            break;
	        default:
	            super.dispatchEvent(message);
	        
        }
    }

    private ImageItem imageItem;

    private WrappedTextItem statusItem;

    private EditField editField;

    private LabelButton linkButton;
}
