package unnamed;

import javax.microedition.lcdui.Image;

/**
 * 飞信客户端图片资源缓存类
 */
public final class ImageAssets {
    /**
     * 通讯录图标:address.png
     */
    public static final Image addressImage = CommonUtils.loadImage("address.png");

    /**
     * 聊天按钮图标:ChatViewButton.png
     */
    public static final Image chatButtonImage = CommonUtils.loadImage("ChatViewButton.png");

    /**
     * 设备图标:device.png
     */
    public static final Image deviceImage = CommonUtils.loadImage("device.png");

    /**
     * 表情图标:emotion_img.png
     */
    public static final Image emotionImage = CommonUtils.loadImage("emotion_img.png");

    /**
     * 表情字符:emotion_str.png
     */
    public static final Image emotionStrImage = CommonUtils.loadImage("emotion_str.png");

    /**
     * 飞信应用图标标志:prinofen.png
     */
    public static final Image prinofenLogoImage = CommonUtils.loadImage("prinofen.png");

    /**
     * 组箭头图标:GroupArrow.png
     */
    public static final Image groupArrowImage = CommonUtils.loadImage("GroupArrow.png");

    static {
        // 加载应用图标（结果未保存）
        CommonUtils.loadImage("icon.png");
    }

    /**
     * 图标:Mark.png
     */
    public static final Image markImage = CommonUtils.loadImage("Mark.png");

    /**
     * 菜单数组图标:MenuArray.png
     */
    public static final Image menuArrayImage = CommonUtils.loadImage("MenuArray.png");

    /**
     * 菜单箭头图标:MenuArrow.png
     */
    public static final Image menuArrowImage = CommonUtils.loadImage("MenuArrow.png");

    /**
     * 用户头像图片:portrait.png
     */
    public static final Image portraitImage = CommonUtils.loadImage("portrait.png");

    /**
     * 状态图标:status.png
     */
    public static final Image statusImage = CommonUtils.loadImage("status.png");

    /**
     * Tab图标:Tab_Icon.png
     */
    public static final Image tabIconImage = CommonUtils.loadImage("Tab_Icon.png");

    /**
     * 提示图标:Tip.png
     */
    public static final Image tipImage = CommonUtils.loadImage("Tip.png");
}
