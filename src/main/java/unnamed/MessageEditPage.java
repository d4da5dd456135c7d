/*
 * Lets the user page through several phrase texts by index, edit one, and send it to the recipient
 * at the same index; in insert mode it instead splices the edited text into another page's
 * message. The constructor reads a positional parameter array and an optional Hashtable, picks the
 * length limit from the target page type, and places one EditField inside an ItemList. Left/right
 * keys or arrow taps move currentIndex through setIndex, which reloads the editor. Event 47 shows
 * a full-screen TextBox whose commands send, go back keeping the draft in savedText, or open an
 * emoticon page.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.util.Hashtable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

/**
 * 信息编辑界面
 */
public final class MessageEditPage extends ChatPanel implements CommandListener {

    /** 标题栏高度（字体高度 + 边距） */
    private static final int headerHeight = fontHeight + 12;

    /** 编辑框实例 */
    private EditField editor;

    /** 最大可输入长度（字符数） */
    private int maxLength;

    /** 所有快捷短语内容列表 */
    private String[] options;

    /** 当前显示的快捷短语索引 */
    private int currentIndex;

    /** 接收方列表 */
    private String[] targets;

    /** 发送结果参数数组：[消息内容, 接收方] */
    private String[] resultParams;

    /** 是否为第一项（用于控制左箭头显示） */
    private boolean isFirstItem;

    /** 是否为最后一项（用于控制右箭头显示） */
    private boolean isLastItem;

    /** 内容面板，容纳编辑框 */
    private ItemList contentPanel;

    /** 全屏输入文本框 */
    private TextBox textBox;

    /** 编辑框初始文本 */
    private String initialText;

    /** 用户在 TextBox 中输入但尚未发送的文本缓存 */
    private String savedText = "";

    /** 是否为插入模式（左软键显示“确定”） */
    private boolean uiMode;

    /** 发送命令 */
    private Command sendCommand = new Command("发送", Command.SCREEN, 1);

    /** 返回命令 */
    private Command backCommand = new Command("返回", Command.BACK, 1);

    /** 添加表情命令 */
    private Command emoticonCommand = new Command("添加表情", Command.SCREEN, 2);

    /** 内容区域总高度（用于判断是否需要滚动） */
    private int contentHeight;

    /** 返回页面 */
    private ChatPanel backPage;

    /** 发送页面（用于发送消息） */
    private ChatPanel targetPage;

    /** 父页面（用于回调） */
    private ChatPanel hostPage;

    /** 关联的聊天页（用于获取会话类型） */
    private ChatPage chatPage;

    /** 插入光标位置（用于在原有消息中插入快捷短语） */
    private Integer insertPosition;

    /** 最大允许输入长度（用于插入时校验） */
    private Integer savedMaxLength;

    /** 原始消息内容（包含已有文本） */
    private StringBuffer chatText;

    // 构造参数说明：
    // params[0] = 页面标题，params[1] = 返回页，params[2] = 编辑框初始文本
    // params[3] = 目标页，params[4] = 快捷短语列表，params[5] = 接收方列表
    // params[6] = 当前索引（字符串），params[7] = Hashtable（含来源页、插入模式标志等）
    public MessageEditPage(CompositeComponent parent, int x, int y, int width, int height, Object params) {
        // 调用父类构造函数设置页面标题
        super(parent, x, y, width, height, (String) ((Object[]) params)[0]);

        // args must hold at least eight entries; args[7] is either null or a Hashtable whose keys
        // match those the emoticon command builds in commandAction.
        Object[] args = (Object[]) params;
        Object extra = args[7];

        // 解析参数：初始文本、快捷短语、接收方、当前位置
        if (args != null) {
            initialText = (String) args[2];
            options = (String[]) args[4];
            targets = (String[]) args[5];
            currentIndex = Integer.parseInt((String) args[6]);
        }

        // 解析附加参数（Hashtable）
        if (extra != null) {
            Hashtable hashtable = (Hashtable) extra;
            // These keys are the ones commandAction stores for the emoticon page: the returning
            // page, "ui" set to "true" for insert mode, the caret position, a copy of the TextBox
            // text and the length limit.
            hostPage = (ChatPanel) hashtable.get("page");           // 父页面
            uiMode = "true".equals((String) hashtable.get("ui"));  // 是否为插入模式
            insertPosition = (Integer) hashtable.get("/");         // 插入位置
            chatText = (StringBuffer) hashtable.get("聊天"); // 原始消息
            savedMaxLength = (Integer) hashtable.get("0");  // 最大长度
        }

        // 读取消息长度限制配置
        StorableItem messageLimitItem = PrinofenContext.getPrinofenAgent().findAccount(Constants.MAX_MESSAGE_LENGTH, 10);
        // Both limits are looked up before the target type is known; only the one matching the
        // target is parsed as an integer and used.
        StorableItem smsLimitItem = PrinofenContext.getPrinofenAgent().findAccount(Constants.MAX_SHORT_MESSAGE_LENGTH, 10);

        // 初始化返回页
        if (args[1] != null) {
            backPage = (ChatPanel) args[1];
        }

        // 根据目标页类型设置最大输入长度
        if (args[3] != null) {
            targetPage = (ChatPanel) args[3];

            if (args[3] instanceof ChatPage) {
                // 聊天页：根据会话类型设置长度
                chatPage = (ChatPage) args[3];
                // Conversation types 3 and 6 take the SMS limit; every other type takes the
                // message limit, e.g. 400 when nothing is stored.
                if (chatPage.getConversationType() != 3 && chatPage.getConversationType() != 6) {
                    // 默认最大400字符
                    maxLength = (messageLimitItem != null) ? Integer.valueOf(((KeyValue) messageLimitItem).getValue()).intValue() : 400;
                } else {
                    // 会话类型 3 或 6：默认最大350字符
                    maxLength = (smsLimitItem != null) ? Integer.valueOf(((KeyValue) smsLimitItem).getValue()).intValue() : 350;
                }
            } else if (args[3] instanceof ScheduledSmsPage) {
                // 默认最大350字符
                maxLength = (smsLimitItem != null) ? Integer.valueOf(((KeyValue) smsLimitItem).getValue()).intValue() : 350;
            }
        } else {
            // 未指定目标页：默认按350字符处理
            maxLength = (smsLimitItem != null) ? Integer.valueOf(((KeyValue) smsLimitItem).getValue()).intValue() : 350;
        }

        // 初始化结果数组
        resultParams = new String[2];

        // 创建内容面板并设置布局
        contentPanel = new ItemList(this, this.x, this.y + headerHeight, this.width, getContentHeight() - headerHeight - 3);

        // 创建编辑框
        editor = new EditField(this, null, initialText, this.x + 10, this.y, this.width, this.height, 1);
        editor.enterEditState(1);               // 进入编辑状态
        editor.setMaxLength(maxLength);         // 设置最大长度
        contentPanel.addChild(editor);
        contentHeight = editor.getHeight();

        addChild(contentPanel);
        setCurrentItem(contentPanel);

        // 设置底部按钮状态
        tag = uiMode ? "" : "OK键编辑";
        // The title doubles as a mode flag: handleKey only forwards the OK key to the editor while
        // tag is "OK键编辑", so insert mode, with its empty tag, ignores that key.
        Prinofen.s_pageContainer.setTitle(tag);
        setLeftText(uiMode ? "确定" : "发送");
        setRightText("返回");
    }

    /**
     * 左软键（发送/确定）处理逻辑
     */
    protected final void onLeftKey() {
        // Both slots are filled before branching; targets must have an entry at currentIndex.
        this.resultParams[0] = this.editor.getText();
        this.resultParams[1] = this.targets[this.currentIndex];

        if ("发送".equals(getLeftText())) {
            this.sendMessage();

        } else if ("确定".equals(getLeftText())) {
            String str = this.resultParams[0];
            if (!"".equals(str)) {
                // 上报统计
                ActionCodes.reportEntry(108);
                // 插入位置有效且未超过最大长度，则插入
                if (insertPosition != null) {
                    // currentLen holds the room left: with a limit of 350 and 340 characters
                    // already in chatText it is 10, so an 8-character text is inserted at the
                    // saved caret while a 12-character one is dropped and the unchanged buffer is
                    // still returned.
                    int currentLen = savedMaxLength.intValue() - this.chatText.length();
                    if (currentLen >= str.length()) {
                        this.chatText.insert(insertPosition.intValue(), str);
                    }
                }
                // The whole buffer, not only the new text, becomes the result, so chatText must be
                // set whenever the label is "确定".
                this.resultParams[0] = this.chatText.toString();
                sendObjectTo(this.resultParams, this.hostPage);
                // On a MessageEditPage host, event 47 rebuilds or reshows its TextBox, as
                // dispatchEvent below handles it.
                this.hostPage.dispatchEvent(new Message2(47));
                Prinofen.changePage(this.hostPage);
                tag = this.hostPage.getTag();
                Prinofen.s_pageContainer.setTitle(tag);
                this.uiMode = false;
            }
        }
    }

    /**
     * 右软键（返回）处理逻辑
     */
    protected final void onRightKey() {
        tag = this.backPage.getTag();
        Prinofen.s_pageContainer.setTitle(tag);
        this.getOwner().dispatchEvent(createNavigationEvent(this.backPage));
    }

    /**
     * 事件分发：处理创建/设置文本框
     */
    public final void dispatchEvent(Message2 message) {
        Message2 copy = message;
        switch (message.type) {
            case 47:  // 创建或重建 TextBox
                // The TextBox is reused only while its size and constraints still match; setIndex,
                // sending and the back command null it so a fresh one is built from the editor's
                // text.
                if (textBox == null || maxLength != textBox.getMaxSize() || editor.getConstraints().intValue() != textBox.getConstraints()) {
                    // 创建新 TextBox 实例
                    textBox = new TextBox("信息编辑", editor.getText(), maxLength, editor.getConstraints());
                    textBox.addCommand(sendCommand);
                    textBox.addCommand(backCommand);
                    textBox.addCommand(emoticonCommand);
                    textBox.setCommandListener(this);
                }
                // 恢复之前保存的文本
                if (!"".equals(savedText)) {
                    textBox.setString(savedText);
                }
                showScreen(textBox);
                break;

            case 60:  // 设置文本框内容
                String param = (String) message.getParam("object");
                textBox.setString(param);
                break;

            case 229:  // 重新显示文本框
                dispatchEvent(new Message2(47));
                break;

            default:
                getOwner().dispatchEvent(message);
                break;
        }
    }

    /**
     * 绘制编辑界面（翻页箭头 + 编辑区）
     */
    public final boolean paint(Graphics g, int type, boolean flag) {
        StringBuffer buf = new StringBuffer();
        // 构造页码文本，如 "1 / 5"
        buf.append(this.currentIndex + 1);  // 当前序号（从1开始）
        buf.append(" ");
        buf.append("/");
        buf.append(" ");
        buf.append(this.options.length);    // 总页数
        String pageText = buf.toString();

        // 更新翻页状态
        this.isFirstItem = (this.currentIndex == 0);
        this.isLastItem = (this.currentIndex == this.options.length - 1);

        // 保存原始裁剪区域
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();

        // 计算关键坐标
        int centerX = (this.width - currentFont.stringWidth(pageText)) >> 1;
        int textY = getTitleOffset() + ((headerHeight - fontHeight) >> 1);
        // Arrow apexes sit a quarter of the width in from each edge plus 10: width 240 puts the
        // left apex at 70 and the right at 170, each triangle 6 pixels deep toward the centre.
        int leftArrowX = (this.width >> 2) + 10;
        int rightArrowX = this.width - leftArrowX;
        int arrowY = getTitleOffset() + (headerHeight >> 1);

        // 绘制翻页区域（仅上一页/下一页显示箭头）
        g.setColor(Palette.getColor(18));
        // Clipping to the header band keeps arrows and counter inside it; the original clip is
        // restored before super.paint so the editor can draw its full area.
        g.clipRect(0, getTitleOffset(), this.width, headerHeight);
        // 只在非第一项显示左箭头
        if (!this.isFirstItem) {
            g.fillTriangle(leftArrowX, arrowY, leftArrowX + 6, arrowY - 6, leftArrowX + 6, arrowY + 6);
        }
        // 只在非最后一项显示右箭头
        if (!this.isLastItem) {
            g.fillTriangle(rightArrowX, arrowY, rightArrowX - 6, arrowY - 6, rightArrowX - 6, arrowY + 6);
        }

        // 绘制页码
        g.setColor(Palette.getColor(18));
        g.drawString(pageText, centerX, textY, 0);
        // 恢复裁剪区域
        g.setClip(oldX, oldY, oldW, oldH);

        // 调用父类绘制编辑框
        boolean result = false;
        result |= super.paint(g, type, flag);

        return result;
    }

    /**
     * 按键处理：编辑与左右翻页
     */
    public final int handleKey(int keyCode) {
        int result = 0;
        switch (keyCode) {
            case 14:  // 左箭头：上一页
                // Changing phrase discards any draft kept by the back command.
                this.savedText = "";          // 切换页面时清空已输入文本
                isLastItem = false;
                // The index is changed before setIndex, which clamps it: pressing left at index 0
                // gives -1 and lands back on 0, and right on the last phrase is likewise pulled
                // back.
                setIndex(--currentIndex);
                break;
            case 15:  // 右箭头：下一页
                this.savedText = "";
                isFirstItem = false;
                setIndex(++currentIndex);
                break;
            case 11:  // 确认键
                // 仅在提示“OK键编辑”时交给编辑框处理
                if ("OK键编辑".equals(tag)) {
                    ActionCodes.reportEntry(109);  // 上报统计
                    result |= editor.handleKey(keyCode);
                }
                break;
            default:
                result |= super.handleKey(keyCode);
                break;
        }
        return result;
    }

    /**
     * 判断指定坐标是否在对应控件区域内
     */
    public final int handlePointerPress(int x, int y) {
        // 动态计算内容高度
        contentHeight = (fontHeight + 3) * editor.getLineCount();

        // Each arrow's 20×20 hit box encloses its painted triangle: for width 240 the left box
        // spans x 60–80 around the triangle at 70–76, and the right box 160–180 around 164–170.
        int leftArrowX = this.width >> 2;
        int rightArrowX = this.width - leftArrowX - 20;
        int arrowY = getTitleOffset() + 5;

        // 编辑框实际显示高度（限制最大可视高度）
        int maxContentHeight = getContentHeight() - headerHeight - 3;
        int actualHeight = (contentHeight >= maxContentHeight) ? maxContentHeight : contentHeight;

        int result = 0;
        // 编辑区域
        if (CommonUtils.isInRect(x, y, editor.getX(), headerHeight + getTitleOffset(), editor.getWidth(), actualHeight)) {
            // A press only claims the event by returning 1; the action happens on release.
            result = 1;
        } else if (CommonUtils.isInRect(x, y, leftArrowX, arrowY, 20, 20)) {  // 左箭头区域
            result = 1;
        } else if (CommonUtils.isInRect(x, y, rightArrowX, arrowY, 20, 20)) {  // 右箭头区域
            result = 1;
        } else {
            result |= super.handlePointerPress(x, y);
        }

        return result;
    }

    /**
     * 触点处理：按点击区域转为对应的按键操作
     */
    public final int handlePointerRelease(int x, int y) {
        // 动态计算内容高度
        contentHeight = (fontHeight + 3) * editor.getLineCount();

        int leftArrowX = this.width >> 2;
        int rightArrowX = this.width - leftArrowX - 20;
        int arrowY = getTitleOffset() + 5;

        // 编辑框实际显示高度（限制最大可视高度）
        int maxContentHeight = getContentHeight() - headerHeight - 3;
        int actualHeight = (contentHeight >= maxContentHeight) ? maxContentHeight : contentHeight;

        int result = 0;
        if (CommonUtils.isInRect(x, y, editor.getX(), headerHeight + getTitleOffset(), editor.getWidth(), actualHeight)) {
            // Taps become the key codes handleKey understands, 11 for editing and 14 or 15 for
            // paging, with 3 ORed into its result.
            result = 0 | 3 | handleKey(11);  // 编辑区域 → 确认键：编辑
        } else if (CommonUtils.isInRect(x, y, leftArrowX, arrowY, 20, 20)) {  // 左箭头
            result = 0 | 3 | handleKey(14);  // 上一页
        } else if (CommonUtils.isInRect(x, y, rightArrowX, arrowY, 20, 20)) {  // 右箭头
            result = 0 | 3 | handleKey(15); // 下一页
        } else {
            result |= super.handlePointerRelease(x, y);
        }

        return result;
    }

    /**
     * TextBox 命令处理
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (displayable == null) {  // 无显示对象：插入所选短语

            StringBuffer buffer = new StringBuffer(this.textBox.getString());
            String quickPhrase = "";

            if (command != this.backCommand) {
                quickPhrase = ((List) null).getString(((List) null).getSelectedIndex());
                ActionCodes.reportEntry(51); // 上报统计
            }

            // 检查是否还有足够长度插入快捷短语
            int remaining = this.maxLength - buffer.length();
            if (remaining > 0 && !CommonUtils.isBlank(quickPhrase)) {
                if (remaining < quickPhrase.length()) {
                    quickPhrase = quickPhrase.substring(0, remaining);
                }
                buffer.insert(this.textBox.getCaretPosition(), quickPhrase);
                this.textBox.setString(buffer.toString());
            }

            showScreen(this.textBox);

        } else if (this.textBox == displayable) {  // TextBox 交互事件

            if (command == this.emoticonCommand) {
                // 切换到添加表情页面
                Hashtable table = new Hashtable(5);
                table.put("page", this);
                table.put("ui", "true");
                table.put("聊天", new StringBuffer(this.textBox.getString()));
                table.put("/", new Integer(this.textBox.getCaretPosition()));
                table.put("0", new Integer(this.maxLength));

                Prinofen.s_pageContainer.setTitle("");
                dispatchEvent(createTargetEvent(19, table));
                // textBox is kept here, so the later event 47 can reuse it while its size and
                // constraints still match.
                showScreen(null);

            } else {
                if (command == this.sendCommand) {
                    this.resultParams[0] = this.textBox.getString();
                    this.resultParams[1] = this.targets[this.currentIndex];
                    // Empty text sends nothing and leaves the TextBox on screen.
                    if (!"".equals(this.resultParams[0])) {
                        sendMessage();
                        this.savedText = "";
                        // Dropping the TextBox makes the next event 47 build a new one from the
                        // editor text.
                        this.textBox = null;
                        showScreen(null);
                    }

                } else if (command == this.backCommand) {
                    // 保存文本并退出 TextBox
                    this.savedText = this.textBox.getString();
                    this.textBox = null;
                    showScreen(null);
                    tag = "OK键编辑";
                    Prinofen.s_pageContainer.setTitle(tag);
                }
            }
        }
    }

    /**
     * 设置当前页：根据索引加载对应快捷短语
     */
    private void setIndex(int index) {
        // Clamps into 0 to options.length - 1 and sets the matching end flag; with a single option
        // the index always ends at 0.
        if (index <= 0) {
            isFirstItem = true;
            currentIndex = 0;
        } else if (index >= options.length - 1) {
            isLastItem = true;
            currentIndex = options.length - 1;
        } else {
            currentIndex = index;  // 中间：直接设置
        }

        // Nulling the TextBox makes the next event 47 rebuild it with the new phrase instead of
        // the old text.
        textBox = null;  // 重置 TextBox（下次重建）
        editor.setText(options[currentIndex]);  // 设置编辑框文本
        editor.layoutFields();                // 重新布局
        editor.setHeight((fontHeight + 3) * editor.getLineCount());

        // 重新添加编辑框（确保显示最新内容）
        if (contentPanel.containsChild(editor)) {
            contentPanel.removeChild(editor);
        }
        contentPanel.addChild(editor);
        setCurrentItem(contentPanel);
    }

    /**
     * 发送消息：有目标页时直接交给目标页，否则先选择好友
     */
    private void sendMessage() {
        if (targetPage != null) {
            ActionCodes.reportEntry(108);  // 上报统计
            // While the home page reports isRetryEnabled, a warning is shown and nothing is sent.
            if (((PrinofenHomePage) getOwner()).isRetryEnabled()) {
                showMessage("当前网络状态不佳，请稍后再试", 1);
                return;
            }
            // The target receives the shared two-slot array of text and recipient, then event 130.
            sendObjectTo(resultParams, targetPage);          // 传递消息内容与接收方
            targetPage.dispatchEvent(new Message2(130));    // 通知目标页
            tag = targetPage.getTag();
            Prinofen.s_pageContainer.setTitle(tag);
        } else {
            // Without a target page, the owner gets event 20 with a title, this page and
            // resultParams so a friend can be picked first.
            getOwner().dispatchEvent(createTargetEvent(20, new Object[]{"选择好友-短信宝典", this, null, null, null, resultParams}));
        }
    }
}
