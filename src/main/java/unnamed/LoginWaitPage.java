/*
 * Builds the login wait screen: a boot image chosen from stored entries, a "logging in" label,
 * loading dots and a random tip. The image, label and dots are centered horizontally and stacked
 * in the middle of the content area, and the tip sits near the bottom. If the stored auto status
 * exists and is not "0", a PingTask runs once after 3 seconds. Event 103 swaps in a new tip, and
 * the right key sends Message2(18) to the owner.
 */
package unnamed;

import java.util.Random;
import java.util.Timer;

import javax.microedition.lcdui.Image;

public final class LoginWaitPage extends ChatPanel {

    private WrappedTextItem tipLabel_main;

    public LoginWaitPage(CompositeComponent parent, int x, int y, int width, int height) {
        super(parent, x, y, width, height, null);

        //如果有登录启动引导图,使用
        int currentFlowIndex = 0;
        int settingFlag = 0;
        Image appImage = null;
        // The kind-10 entry "currentIndex" holds the flow index, and the kind-19 entry for that
        // index gives the time window to check.
        KeyValue appIndex = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount("currentIndex", 10);
		if (appIndex != null) {
			currentFlowIndex = Integer.valueOf(appIndex.getValue()).intValue();
			
			SettingEntry bootSubType = (SettingEntry) PrinofenContext.getPrinofenAgent().findAccount(appIndex.getValue(), 19);
			if (bootSubType != null) {
				settingFlag = CommonUtils.checkTimeWindow(bootSubType.getName(), bootSubType.getToken());
			}
		}
        // A window result of 1 shows "showPicture". A result of 2 moves to the next index and
        // shows "nextPicture" only if that index's window returns 1. Any other result, or a
        // missing entry, leaves appImage null.
        if (settingFlag == 1) {
        	GridItem gridItem_enabled = (GridItem) PrinofenContext.getPrinofenAgent().findAccount("showPicture", 7);
            if (gridItem_enabled != null) {
				appImage = CommonUtils.imageFromBytes(gridItem_enabled.getData());
            }
		} else if (settingFlag == 2) {
			currentFlowIndex++;
			SettingEntry bootSubType2 = (SettingEntry) PrinofenContext.getPrinofenAgent().findAccount(String.valueOf(currentFlowIndex), 19);
			if (bootSubType2 != null && CommonUtils.checkTimeWindow(bootSubType2.getName(), bootSubType2.getToken()) == 1) {	
				GridItem gridItem_enabled = (GridItem) PrinofenContext.getPrinofenAgent().findAccount("nextPicture", 7);
	            if (gridItem_enabled != null) {
					appImage = CommonUtils.imageFromBytes(gridItem_enabled.getData());
	            }
	        }

		}

        //如果没有,使用本地logo图标
        if (appImage == null) {
            appImage = ImageAssets.prinofenLogoImage;
        }
        //图片
        ImageItem imageItem = new ImageItem(this, x, 0, width, height, appImage);
        //等待登录
        WrappedTextItem tipLabel = new WrappedTextItem(this, x, 0, width, 0, "正在登录", 2);
        // (width - w) >> 1 centers horizontally: width 240 with 120-pixel dots gives x 60.
        tipLabel.setX(width - tipLabel.getWidth() >> 1);

        //进度条
        LoadingDots progressBar = new LoadingDots(this, x, 0, width, height);
        progressBar.setWidth(120);
        progressBar.setX(width - progressBar.getWidth() >> 1);

        //底部提示语
        tipLabel_main = new WrappedTextItem(this, x, getContentHeight() - fontHeight - 6, 140, height, randomTip(), 3);
        tipLabel_main.setX(width - tipLabel_main.getWidth() >> 1);

        //布局
        int height_sum = (imageItem.getHeight() + tipLabel.getHeight() + progressBar.getHeight()) + tipLabel_main.getHeight() + 30;
        // The block starts half the spare space down.
        int y_start = getContentHeight() - height_sum >> 1;
        // A content height of 320 and a sum of 200 start the image at 60.
        imageItem.setY(y_start);
        tipLabel.setY(y_start + imageItem.getHeight() + 12);
        progressBar.setY(tipLabel.getY() + tipLabel.getHeight() + 6);

        //添加到区域内
        addChild(imageItem);
        addChild(tipLabel);
        addChild(progressBar);
        addChild(tipLabel_main);

        KeyValue __result_main = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.KEY_AUTO_STATUS, 10);
        if (__result_main != null && !"0".equals(__result_main.getValue())) {
            Timer timer_main = new Timer();
            timer_main.schedule(new PingTask(this), 3000L);
        }
        postCloseEvent();
        setRightText("取消");
    }
    
    protected final void onLeftKey() {
       
    }

    protected final void onRightKey() {
        getOwner().dispatchEvent(new Message2(18));
    }

    private static String randomTip() {
        String s = null;
        // nextInt(4) returns 0 to 3, so every case assigns s.
        switch ((new Random()).nextInt(4)) {
            case 0:
                s = "按0键便捷换肤。";
                break;

            case 1:
                s = "按*键查找好友、按#键展开合并分组。";
                break;

            case 2:
                s = "新消息来时，按5键立即切换到会话列表。";
                break;

            case 3:
                s = "如果长时间无法登录，请退出重新登录。";
                break;
        }
        return s;
    }

    public final void dispatchEvent(Message2 message) {
        if (103 == message.type) {
            // After the text changes, the width is reset from getWidth2(). All other events go to
            // ChatPanel.
            tipLabel_main.setText(randomTip());
            tipLabel_main.setWidth(tipLabel_main.getWidth2());
        } else {
            super.dispatchEvent(message);
        }
    }

    static Message2 createEvent(LoginWaitPage waitPage, int i, Object obj) {
        // Ignores its arguments and returns createTargetEvent(2, null).
        return createTargetEvent(2, null);
    }
}
