/*
 * Builds a settings form of checkboxes, a font picker and a theme picker, each prefilled from
 * stored KeyValue entries. Picker changes arrive as event 112: a font choice is only recorded in
 * the static selectedFont, while a theme choice is applied to the palette at once as a preview.
 * The left key applies the font, relayouts the home page and writes all values with setAccounts;
 * the right key restores the theme active on entry.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * 系统设置界面
 */
public final class SettingsPage extends ChatPanel
{

    /** 隐身登录复选框 */
    private CheckBoxItem stealthLogin;

    /**
     * 聊天记录复选框
     */
    private CheckBoxItem chatLogBox;

    /** 字体选择组合框（大/中/小） */
    private ComboInputField fontPicker;

    /** 皮肤主题选择组合框（默认、夜间、深蓝等） */
    private ComboInputField themePicker;

    /**
     * 当前选中的字体
     */
    private static Font selectedFont;

    /** 当前已保存的皮肤设置对象 */
    private KeyValue skinSetting = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.SKIN, 10);

    /** 当前已保存的字体设置对象 */
    private KeyValue fontSetting = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.FONT_SIZE, 10);

    /**
     * 当前选中的皮肤
     */
    private int theme;

    /** 进入页面时的皮肤 */
    public int currentTheme;

    /**
     * 当前的聊天记录模式设置
     */
    private int chatLogMode;

    /**
     * 构造函数
     */
    public SettingsPage(CompositeComponent parent, int x, int y, int width, int height)
    {
        super(parent, x, y, width, height, "系统设置");

        chatLogMode = 1;
        // Field initializers run before this body, so skinSetting is already loaded; no stored
        // skin means theme 0 (默认), and a non-numeric value throws NumberFormatException.
        theme = (skinSetting == null) ? 0 : Integer.parseInt(skinSetting.getValue());
        // currentTheme keeps the entry theme so onRightKey can undo previews.
        currentTheme = theme;

        // 页面边距调整
        x += 15;
        // Together with x shifted by 15, this leaves a 15-pixel margin on each side: width 240
        // becomes 210.
        width -= 30;

        // itemY grows by each added item's height so items stack top to bottom.
        int itemY = 0;

        // 登录设置标题
        WrappedTextItem text = new WrappedTextItem(this, x, itemY, width, height, "登录设置", 0);
        itemY += text.getHeight();
        addChild(text);

        // 处理聊天记录模式
        KeyValue chatLogModeItem = (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(Constants.CHAT_LOG_MODE, 10);
        if (chatLogModeItem != null)
        {
            chatLogMode = Integer.parseInt(chatLogModeItem.getValue());
        }

        // 隐身登录复选框
        stealthLogin = new CheckBoxItem(this, x + 10, itemY, width, height, "隐身登录");
        itemY += stealthLogin.getHeight();
        addChild(stealthLogin);

        // 从存储中恢复隐身登录状态
        String checked = "";
        StorableItem value = PrinofenContext.getPrinofenAgent().findAccount(Constants.HIDDEN_LOGIN, 10);
        if (value != null)
        {
            checked = ((KeyValue) value).getValue();
        }
        // Only the exact stored string "true" sets the box checked here.
        if ("true".equals(checked))
        {
            stealthLogin.checked = true;
        }

        // 字体设置标题
        text = new WrappedTextItem(this, x, itemY, width, height, "字体设置", 0);
        itemY += text.getHeight();
        addChild(text);

        // 字体选择下拉框
        fontPicker = new ComboInputField(this, null, x, itemY, width, 0);
        fontPicker.addItem("大", null, false);
        fontPicker.addItem("中", null, false);
        fontPicker.addItem("小", null, true);
        itemY += fontPicker.getHeight();
        addChild(fontPicker);

        // 恢复已保存的字体
        if (fontSetting != null)
        {
            // The stored value is the label text saved by onLeftKey, so it is matched against 大, 中
            // and 小.
            fontPicker.selectItem(fontSetting.getValue());
        }

        // 皮肤设置标题
        text = new WrappedTextItem(this, x, itemY, width, height, "皮肤设置", 0);
        itemY += text.getHeight();
        addChild(text);

        // 提示文字：如何在其他界面切换皮肤
        text = new WrappedTextItem(this, x, itemY, width, height, "（在其它窗口按快捷键“0”可直接变换皮肤）", 0);
        itemY += text.getHeight();
        addChild(text);

        // 皮肤选择下拉框
        themePicker = new ComboInputField(this, null, x, itemY, width, 0);
        themePicker.addItem("默认", null, true);
        themePicker.addItem("夜间", null, false);
        themePicker.addItem("深蓝", null, false);
        themePicker.addItem("翠绿", null, false);
        themePicker.addItem("粉红", null, false);
        themePicker.addItem("橙黄", null, false);
        themePicker.addItem("黑白", null, false);
        itemY += themePicker.getHeight();
        addChild(themePicker);

        // 匹配当前主题并在组合框中选中
        String selected;
        // This index-to-label mapping must mirror the label-to-index chain in dispatchEvent; an
        // index outside 0–6 falls back to 默认.
        switch (theme)
        {
            case 0:
                selected = "默认";
                break;
            case 1:
                selected = "夜间";
                break;
            case 2:
                selected = "深蓝";
                break;
            case 3:
                selected = "翠绿";
                break;
            case 4:
                selected = "粉红";
                break;
            case 5:
                selected = "橙黄";
                break;
            case 6:
                selected = "黑白";
                break;
            default:
                selected = "默认";
                break;
        }
        themePicker.selectItem(selected);

        // 聊天记录设置
        if (chatLogMode == 1)
        {
            // 本地存储少量聊天记录
            text = new WrappedTextItem(this, x, itemY, width, height, "聊天记录设置", 0);
            // This section is placed with moveToItem rather than addChild, and itemY is not
            // advanced for it.
            moveToItem(text);

            chatLogBox = new CheckBoxItem(this, x + 10, itemY, width, height, "本地存储少量记录");
            moveToItem(chatLogBox);

            // With no stored value the checkbox keeps whatever state CheckBoxItem starts with.
            StorableItem valueCB = PrinofenContext.getPrinofenAgent().findAccount(Constants.SAVE_CHAT_LOG, 10);
            if (valueCB != null)
            {
                String isChecked = ((KeyValue) valueCB).getValue();
                if ("true".equals(isChecked))
                {
                    chatLogBox.checked = true;
                }
                else
                {
                    chatLogBox.checked = false;
                }
            }
        }

        // 左右软键
        setLeftText("确定");
        setRightText("返回");
    }

    /**
     * 左软键（确定）：保存所有设置
     */
    protected final void onLeftKey()
    {
        // 应用所选字体
        if (selectedFont != null)
        {
            // selectedFont is static, so a pick made on an earlier SettingsPage instance is also
            // applied here; with no pick the current font stays.
            ActionCodes.reportEntry(19);
            currentFont = selectedFont;
            // fontHeight changes together with the font before relayout so layouts use the new
            // line height.
            fontHeight = selectedFont.getHeight();
            ((PrinofenHomePage) getOwner()).relayoutComponents();
        }

        // The owner receives event 2, the same event onRightKey sends, before the values are
        // written.
        getOwner().dispatchEvent(createTargetEvent(2, null));

        // 构造设置项列表
        KeyValue[] element = new KeyValue[5];
        element[0] = new KeyValue(Constants.SETTINGS_SAVED, String.valueOf(true));
        element[1] = new KeyValue(Constants.HIDDEN_LOGIN, String.valueOf(stealthLogin.checked));
        element[2] = new KeyValue(Constants.SKIN, String.valueOf(theme));
        // The font is stored as its label, which the constructor later passes to selectItem.
        element[3] = new KeyValue(Constants.FONT_SIZE, fontPicker.getText());
        if (chatLogMode == 1)
        {
            element[4] = new KeyValue(Constants.SAVE_CHAT_LOG, String.valueOf(chatLogBox.checked));

            // 未勾选时提交请求 240
            if (!chatLogBox.checked)
            {
                // Request 240 is queued on every save with the box unchecked, whether or not it
                // changed.
                Request request = new Request(240, this);
                PrinofenContext.getPrinofenAgent().enqueue(request);
            }

            // 设置有变化时上报
            StorableItem item = PrinofenContext.getPrinofenAgent().findAccount(Constants.SAVE_CHAT_LOG, 10);
            // A missing stored SAVE_CHAT_LOG entry is not reported as a change.
            if (item != null && !String.valueOf(chatLogBox.checked).equals(((KeyValue) item).getValue()))
            {
                ActionCodes.reportEntry(107);
            }
        }
        // Writing comes after the change check above reads the old SAVE_CHAT_LOG value; writing
        // first would make every comparison equal.
        PrinofenContext.getPrinofenAgent().setAccounts(element, 10);

        showMessage("保存成功", 0);
    }

    /**
     * 右软键（返回）：恢复原皮肤并退出
     */
    protected final void onRightKey()
    {
        // 恢复进入时的皮肤
        Palette.setPalette(currentTheme);
        
        // Leaving this way writes nothing; selectedFont, being static, keeps any font picked here.
        getOwner().dispatchEvent(createTargetEvent(2, null));
    }

    /**
     * 事件分发：处理字体/皮肤切换事件
     */
    public final void dispatchEvent(Message2 message)
    {
        ComboInputField combo;
        switch (message.type)
        {
            case 112:
                // 获取事件源
                combo = (ComboInputField) message.getParam("object");
                // The source combo is matched by identity; a font pick is only recorded and takes
                // effect when the left key is pressed.
                if (fontPicker == combo && fontPicker != null)
                {
                    // 字体变更
                    if ("大".equals(fontPicker.getText()))
                    {
                        selectedFont = LARGE_FONT;
                    }
                    else if ("中".equals(fontPicker.getText()))
                    {
                        selectedFont = MEDIUM_FONT;
                    }
                    else if ("小".equals(fontPicker.getText()))
                    {
                        selectedFont = DEFAULT_FONT;
                    }
                    repaint();
                }
                else if (themePicker == combo && themePicker != null)
                {
                    // 皮肤变更
                    if ("默认".equals(themePicker.getText()))
                    {
                        theme = 0;
                    }
                    else if ("夜间".equals(themePicker.getText()))
                    {
                        theme = 1;
                    }
                    else if ("深蓝".equals(themePicker.getText()))
                    {
                        theme = 2;
                    }
                    else if ("翠绿".equals(themePicker.getText()))
                    {
                        theme = 3;
                    }
                    else if ("粉红".equals(themePicker.getText()))
                    {
                        theme = 4;
                    }
                    else if ("橙黄".equals(themePicker.getText()))
                    {
                        theme = 5;
                    }
                    else if ("黑白".equals(themePicker.getText()))
                    {
                        theme = 6;
                    }
                    // The theme is applied at once as a preview; onRightKey reverts it to
                    // currentTheme and onLeftKey stores it.
                    Palette.setPalette(theme);
                    repaint();
                }
                break;
            default:
                super.dispatchEvent(message);
        }
    }
}
