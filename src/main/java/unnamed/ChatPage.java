/*
 * Runs one chat screen for a local session. The constructor reads the length limits and login mode
 * from stored parameter accounts, lays out an optional tip box, an optional group announcement,
 * the message list and the toolbar, and replays the session's stored messages into the list. Typed
 * text goes through a MIDP TextBox whose commands stage it in pendingText and then fire event 130,
 * which builds and enqueues the send request. dispatchEvent is the central switch for numbered
 * events from the toolbar, the popup menu and other pages. onItemAction and onItemsAction react to
 * store changes for the session, the contact and the group; the static clipboard is shared by
 * every ChatPage instance.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.util.Hashtable;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A chat page that also listens for MIDP commands from its own input box and alert; most state
 * below is changed both by user events and by store callbacks.
 */
public final class ChatPage extends ChatPanel implements CommandListener
{
  /**
   * Static, so text copied on one chat page can be pasted on another; filled by event 135 and by
   * the popup "复制" item, and read by the paste command.
   */
  public static String clipboard = "";
  /**
   * Set to true by each copy; while true, opening the input box adds the paste command. Nothing in
   * this class sets it back to false.
   */
  public static boolean clipboardCopied = false;

  /**
   * Limit for SMS-style sessions, read from a kind-10 parameter account, or 350 when that account
   * is absent.
   */
  private int smsMaxLength;
  /**
   * Limit for chat and group sessions, read the same way, or 400 when absent.
   */
  private int groupMaxLength;

  /**
   * Text waiting to be sent or restored into the input box; event 130 sends it and then resets it
   * to "".
   */
  private String pendingText = "";  // 待发送的消息
  /**
   * Filled only by event 60 with a String[]; event 130 sends it as "code_ID" once and then clears
   * it.
   */
  private String pendingCode = "";  // 随消息发送的code_ID
  /**
   * Maps a session key to the name that replaces the "{称呼}" placeholder for that receiver; set by
   * event 60 and set back to null after the next send.
   */
  private Hashtable nameTags;  // 群发称呼

  /**
   * Taken from the second payload part of system-session messages; the last non-blank one wins,
   * and a non-null value adds the "查看详情" item to the menu.
   */
  private String detailUrl;  // 消息详情URL

  /**
   * Applied only when the input box is opened through event 47, which rebuilds the box whenever
   * its max size differs from this value.
   */
  private int maxInputLength = 256; // 发送框文字最大字数

  private WrappedTextItem tipBox;
  private WrappedTextItem announcementBox;
  private MessageListView messageList;  // 消息列表
  private ToolbarBar toolbar;
  private PopupMenu popupMenu;

  private Session conversation; // 本地会话对象

  /**
   * Set only when the page is opened from a MessageItem; onRightKey writes the session back into
   * it and refreshes its labels on leaving.
   */
  private MessageItem conversationHolder;

  /**
   * Resolved lazily from the session's primary key in several handlers, so each user of it checks
   * for null or looks it up first.
   */
  private Contact2 contact;

  private Group group;
  private String announcement;  // 当前群版公告

  /**
   * Gates refreshConversation; once disableAutoScroll runs it stays false for this page.
   */
  private boolean autoScroll = true;

  /**
   * Fetched once at field initialisation, before the constructor body runs; element 0 is cast to
   * UserInfo to supply the user's own nickname and URI for echoed messages.
   */
  private StorableItem[] agentEntities =
    PrinofenContext.getPrinofenAgent().getAccounts(9);

  /**
   * Login mode read from a kind-10 parameter account, default 1; value 3 makes both chat-history
   * paths refuse with a message.
   */
  private int conversationKind = 1;

  // ------------------ GUI ---------------------
  private TextBox inputBox;
  /**
   * The alert shown by showAlert; commandAction drops this reference when any of its commands
   * fires.
   */
  private Alert alertBox;

  // 消息输入框相关命令
  private Command backCommand = new Command("返回", Command.BACK, 1);
  /**
   * Sends non-empty input through event 130; empty input is ignored and the box stays open.
   */
  private Command sendCommand = new Command("发送", Command.SCREEN, 1);
  /**
   * Hands the caret position, current text and limit to the page opened by event 19.
   */
  private Command addEmojiCommand = new Command("添加表情", Command.SCREEN, 2);
  /**
   * Uses the same label table as the toolbar; it passes the same data as addEmojiCommand but to
   * event 108.
   */
  private Command copyCommand = new Command(EmoticonTable.menuLabels[1],
      Command.SCREEN, 4);
  /**
   * Added only after something has been copied to the clipboard.
   */
  private Command pasteCommand = new Command("粘贴", Command.SCREEN, 5);
  /**
   * This and the next command are added to the input box only for type-6 sessions and removed for
   * every other type.
   */
  private Command insertGroupCallCommand = new Command("插入群发称呼",
      Command.SCREEN, 6);
  private Command editGroupCallCommand = new Command("编辑群发称呼",
      Command.SCREEN, 7);

  /**
   * Shown as the page title when toolbar slot 3 has focus; several handlers change it as the
   * session type changes.
   */
  private String pendingTitle = EmoticonTable.menuLabels[3];
  /**
   * Shown as the page title when toolbar slot 2 has focus.
   */
  private String pendingHint = EmoticonTable.menuLabels[2];

  /**
   * Accepts a Request (session in its result plus an optional "automessage"), a MessageItem
   * (session in its message field) or a bare Session; mode goes straight to setMode.
   */
  public ChatPage(CompositeComponent parent, int x, int y, int width,
      int height, Object passed, int mode)
  {
    super(parent, x, y, width, height, "聊天");
    // With nothing passed, the page keeps only what the superclass constructor built and
    // conversation stays null.
    if (passed == null)
    {
      return;
    }

    String autoMessage = null;

    // An "automessage" carried by the request is staged and sent once the list has been filled,
    // near the end of this constructor.
    if (passed instanceof Request)
    {
      Request passedRequest = (Request) passed;
      conversation = (Session) passedRequest.getResult();
      autoMessage = (String) passedRequest.getParam("automessage");
    }
    else if (passed instanceof MessageItem)
    {
      conversationHolder = (MessageItem) passed;
      conversation = conversationHolder.message;
    }
    else if (passed instanceof Session)
    {
      conversation = (Session) passed;
    }

    // Both limits and the login mode live in kind-10 accounts looked up by key.
    StorableItem smsMaxObject =
        PrinofenContext.getPrinofenAgent().findAccount(
            Constants.PARAMETER_SMS_MAX_LENGTH, 10);
    StorableItem groupMaxObject =
        PrinofenContext.getPrinofenAgent().findAccount(
            Constants.PARAMETER_MESSAGE_MAX_LENGTH, 10);
    KeyValue tmp =
          (KeyValue) PrinofenContext.getPrinofenAgent().findAccount(
              Constants.LOGIN_MODE, 10);
    if (tmp != null)
    {
      // The stored value must be a decimal string, since parseInt throws on anything else.
      conversationKind = Integer.parseInt(tmp.getValue());
    }

    if (smsMaxObject != null)
    {
      // Same parsing rule as the login mode; a non-numeric value throws during construction.
      smsMaxLength = Integer.valueOf(((KeyValue) smsMaxObject).getValue())
          .intValue();
    }
    else
    {
      smsMaxLength = 350;
    }

    if (groupMaxObject != null)
    {
      groupMaxLength = Integer.valueOf(((KeyValue) groupMaxObject).getValue())
          .intValue();
    }
    else
    {
      groupMaxLength = 400;
    }

    setMode(mode);

    // Created with zero height and not yet a child; showTip inserts it on first use.
    tipBox = new WrappedTextItem(this, x, 0, width, 0, "", 3);
    tipBox.setThemeColored(false);
    tipBox.setColor(0xff0000);

    // The list first gets the page height minus one font row and 2 pixels, then shrinks by each
    // bar added above or below it; for example height 200 and fontHeight 16 give 182, and a
    // 20-pixel toolbar leaves 162.
    messageList = new MessageListView(this, x, 0, width,
        this.height - fontHeight - 2);
    messageList.setHeight(this.height - fontHeight - 2);

    // Type 10 is a read-only system session: no toolbar is built and the list takes focus so
    // messages can be copied.
    int type = conversation.getType();
    if (type == 10)
    {
      moveToItem(messageList);
      Prinofen.s_pageContainer.setTitle("按OK键复制");
    }
    else
    {
      toolbar = new ToolbarBar(this, x, 0, width, 0);
      messageList.setHeight(messageList.getHeight() - toolbar.getHeight());

      // Types 2 and 5 are group sessions; 2 uses the group limit and the group title, 5 uses the
      // SMS limit, the toolbar's secondary mode and a permanent tip.
      if (type == 2 || type == 5)
      {
        toolbar.setIconState(2, true);
        toolbar.setIconState(3, true);
        toolbar.setIconState(4, true);
        if (type == 2)
        {
          maxInputLength = groupMaxLength;
          pendingTitle = EmoticonTable.menuLabels[6];
        }
        else if (type == 5)
        {
          maxInputLength = smsMaxLength;
          toolbar.setSecondaryMode(true);
          showTip("发送群短信");
          pendingTitle = "飞信消息";
        }
        // Kind 3 accounts are groups keyed by the session's primary key; a missing group skips the
        // announcement and grade checks.
        group = (Group) Prinofen.getPrinofenAgent().findAccount(
            conversation.getPrimaryKey(), 3);
        if (group != null)
        {
          // grade level 3 means the group is blocked.
          if (group.getGradeLevel() == 3 && 2 ==
            conversation.getType())
          {
            showTip("该群已被屏蔽，无法接收群消息。");
          }
          announcement = group.getIntro();
          // Group types 1 and 2 turn off toolbar slots 2 and 3 and switch the slot-2 hint to
          // inviting friends, which also enables the invite item in onLeftKey.
          if (group.getType() == 1 || group.getType() == 2)
          {
            toolbar.setIconState(2, false);
            toolbar.setIconState(3, false);
            pendingHint = "邀请好友";
          }
          // The announcement only appears for a non-empty intro; the list shrinks by its height so
          // the page total stays the same.
          if (announcement != null && announcement.length() > 0)
          {
            announcementBox = new WrappedTextItem(this, this.x + 4, 0,
                this.width - 4 - 1, fontHeight,
                "群公告：" + announcement, 3);
            announcementBox.setThemeColored(false);
            announcementBox.setColor(0xff0000);
            announcementBox.setLink("查看群资料");
            moveToItem(announcementBox); // must place item before toolbar
            messageList.setHeight(messageList.getHeight()
                - announcementBox.getHeight());
          }
        }
        // Group sessions post listener event 3; every other non-system type sets its toolbar
        // through updateCommands instead.
        postListenerEvent(3);
      }
      else
      {
        updateCommands();
      }
      // Child order follows the moveToItem calls, so the announcement (if any) comes first, then
      // the list, and the toolbar last.
      moveToItem(messageList);  // must place item before toolbar
      moveToItem(toolbar);

      // The toolbar starts with focus so the first key press acts on it rather than on the list.
      setCurrentItem(toolbar);
    }

    UserInfo userInfo;
    String senderName;

    // Replays stored messages in array order; null slots are skipped and each message goes to
    // exactly one of the four branches below.
    Message[] tmpMessages = conversation.getMessages();
    for (int i = 0, count = tmpMessages.length; i < count; i++)
    {
      Message tempMessage = tmpMessages[i];
      if (tempMessage != null)
      {
        // System sessions store a String[] payload: part 0 is the shown text and part 1, when
        // non-blank, becomes the detail URL.
        if (10 == conversation.getType())
        {
          String[] messageParts = (String[]) tempMessage.getPayload();
          if (messageParts != null && messageParts.length > 0)
          {
            if (messageParts[0] != null)
            {
              // The Message wrapper only carries the text; its payload is read straight back for
              // the list.
              Message message =
                  new Message(0L, null, messageParts[0], null, 0);
              messageList.addMessage((String) message.getPayload(),
                  tempMessage.getSubtitle(), "系统消息",
                  CommonUtils.formatDateTime(tempMessage.getTime(),
                      (byte) 6, true));
            }
            if (messageParts[1] != null && messageParts[1].trim().length() > 0)
            {
              detailUrl = messageParts[1];
            }
          }
        }
        else if ((tempMessage.getOwner() == null && "sip:-111111".equals(tempMessage.getSubtitle()))
            || "sip:-123456".equals(tempMessage.getSubtitle()))
        {
          messageList.addMessage((String) tempMessage.getPayload(),
              tempMessage.getSubtitle(),
              tempMessage.getCode() == 5 ? tempMessage.getTitle() : "系统消息",
              CommonUtils.formatDateTime(tempMessage.getTime(), (byte) 6, true));
        }
        // Message sent by the user.
        else if (tempMessage.getOwner() == null)
        {
          senderName = "";
          userInfo = (UserInfo) agentEntities[0];
          if (userInfo != null)
          {
            senderName = userInfo.getNickname();
          }
          messageList.addMessage((String) tempMessage.getPayload(),
              tempMessage.getSubtitle(), senderName, CommonUtils.formatDateTime(
                  tempMessage.getTime(), (byte) 6, true));
        }
        else if (tempMessage.getCode() != 4)
        {
          messageList.addMessage((String) tempMessage.getPayload(),
              tempMessage.getSubtitle(),
              tempMessage.getOwner().getShowName(), CommonUtils.formatDateTime(
              tempMessage.getTime(), (byte) 6, true));
        }
      } // tempMessage != null
    } // for

    // The automatic message goes through the normal send path (event 130), so it is echoed into
    // the list and enqueued like typed text.
    if (autoMessage != null)
    {
      setPendingText(autoMessage);
      dispatchEvent(new Message2(130));
    }

    // The same two secondary events are posted by resetMenuKeys when the page is left.
    postListenerEvent(5);
    postListenerEvent(0);
    computeMenuState(conversation);

    // initialize title according to the session type
    updateTitle();

    // onRightKey only leaves the page while the right label is exactly "返回" (or for system
    // sessions).
    setRightText("返回");
    setLeftText("选项");
  }

  /**
   * Chooses toolbar icon states, the input limit and the hint from the session type and, for
   * one-entry sessions, from the contact; a one-entry session whose contact cannot be resolved is
   * left unchanged.
   */
  private void updateCommands()
  {
    if (conversation == null)
    {
      return;
    }

    int type = conversation.getType();

    // With one entry the contact is resolved once and cached in the field, and the rest of the
    // method depends on it.
    if (conversation.getEntryCount() == 1)
    {
      if (contact == null)
      {
        contact = conversation.getEntry(conversation.getPrimaryKey());
      }
      if (contact == null)
      {
        return;
      }
    }
    else
    {
      // Type 6 is the multi-receiver SMS session: SMS limit, secondary mode, only slot 3 on, and
      // the mass-SMS hint.
      if (type == 6)
      {
        maxInputLength = smsMaxLength;
        toolbar.setSecondaryMode(true);
        toolbar.setIconState(2, false);
        toolbar.setIconState(3, true);
        toolbar.setIconState(4, false);
        setPendingHint("群发短信");  // 文字提示
        return;
      }

      // A type-1 session with several entries is a multi-person chat: group limit with slots 3 and
      // 4 on and slot 2 off.
      if (type == 1 && conversation.getEntryCount() > 1)
      {
        maxInputLength = groupMaxLength;
        toolbar.setIconState(2, false);
        toolbar.setIconState(3, true);
        toolbar.setIconState(4, true);
      }
      return;
    }

    boolean isMobileNumber = contact.isTelType();

    // Grouped as (no presence time and not favorite and kind not 2) or mobile number; for example
    // a kind-1 contact with presence time "0.0:0:0" that is not a favorite is offline, and any
    // mobile-number contact is offline whatever its presence.
    boolean offline = "0.0:0:0"
        .equals(contact.getPresenceTime())
        && !contact.isFavorite()
        && contact.getKind() != 2
        || isMobileNumber;

    // Types 1 and 7 are one-to-one chat; slot 2 is on for special contacts, mobile numbers or
    // presence code 0, and slots 3 and 4 only while the contact is not offline.
    if (type == 1 || type == 7)
    {
      maxInputLength = groupMaxLength;
      toolbar.setSecondaryMode(isMobileNumber);
      toolbar.setIconState(2,
          contact.isSpecial() || isMobileNumber || contact.getCode() == 0);
      toolbar.setIconState(3, !offline);
      toolbar.setIconState(4, !offline);
    }

    else if (type == 3)
    {
      maxInputLength = smsMaxLength;
      toolbar.setSecondaryMode(true);
      toolbar.setIconState(2, !offline);
      toolbar.setIconState(3, contact.getFlag() == 0);
      toolbar.setIconState(4, !offline);
      setPendingTitle("飞信消息");
      setPendingHint("群发短信");
    }
  }

  /**
   * Update the menu state according to the session.
   *
   * @param session
   */
  private void computeMenuState(Session session)
  {
    int firstItemIndex = -1;
    int secondItemIndex = -1;

    if (this.contact == null)
    {
      this.contact = session.getEntry(session.getPrimaryKey());
    }

    if (this.contact != null)
    {
      // Order maps 0→0, 1→3, 2→4, 3→1, 4→2; any other order leaves first at -1.
      switch (this.contact.getOrder())
      {
        case 0:
          firstItemIndex = 0;
          break;
        case 1:
          firstItemIndex = 3;
          break;
        case 2:
          firstItemIndex = 4;
          break;
        case 3:
          firstItemIndex = 1;
          break;
        case 4:
          firstItemIndex = 2;
          break;
        default:
          break;
      }
    }

    if (this.contact != null)
    {
      // Codes -1, 0 and 800 overwrite the first index set from the order; codes 100, 150, 300,
      // 500, 600 and 850 set only the second; 400 clears the second.
      switch (this.contact.getCode())
      {
        case -1:
          firstItemIndex = 1;
          secondItemIndex = 4;
          break;
        case 0:
        case 800:
          firstItemIndex = 1;
          secondItemIndex = -1;
          break;
        case 100:
        case 150:
        case 300:
          secondItemIndex = 1;
          break;
        case 400:
          secondItemIndex = -1;
          break;
        case 500:
        case 600:
        case 850:
          secondItemIndex = 0;
          break;
        default:
          break;
      }
    }

    // Session type overrides the contact-based result for multi-person chats (6), groups (7), mass
    // SMS (8) and system sessions (5), and clears the second index.
    switch (conversation.getType())
    {
      case 1:
        if (conversation.getEntryCount() > 1)
        {
          firstItemIndex = 6;
          secondItemIndex = -1;
        }
        break;
      case 2:
      case 5:
        firstItemIndex = 7;
        secondItemIndex = -1;
        break;
      case 6:
        firstItemIndex = 8;
        secondItemIndex = -1;
        break;
      case 10:
        firstItemIndex = 5;
        secondItemIndex = -1;
        break;
      default:
        break;
    }

    // Phone contacts outside type 6 and free one-entry contacts force the first index; the
    // stranger check runs last, so kind 2 always ends with second index 7 even after those
    // overrides.
    if (this.contact != null)
    {
      if (contact.isTelType() && conversation.getType() != 6)
      {
        firstItemIndex = 2;
        secondItemIndex = -1;
      }
      if (this.contact.isFree() && conversation.getEntryCount() == 1)
      {
        firstItemIndex = 4;
        secondItemIndex = -1;
      }

      // 陌生人
      if (this.contact.getKind() == 2)
      {
        secondItemIndex = 7;
      }
    }
    setIconIndexes(firstItemIndex, secondItemIndex);
  }

  /**
   * Check whether the user can send message to the contact and post a tip
   * if necessary.
   */
  private synchronized void checkSendPermission()
  {
    if (conversation != null &&
        conversation.getType() == 10)
    {
      return;
    }

    int entryCount = conversation.getEntryCount();
    if (entryCount == 1 && contact != null)
    {
      if (contact.isFavorite())
      {
        showTip("对方在您的黑名单中.");
        return;
      }
      // is stranger
      if (contact.getKind() == 2)
      {
        showTip("对方还不是你的好友，在选项菜单中可加其为好友");
        return;
      }

      int type = conversation.getType();
      int presence = contact.getCode();

      if (type == 3)
      {
        showTip("飞信短信——发送到对方手机");
        return;
      }
      if (type == 1 || type == 7)
      {
       boolean isMobileNumber = contact.isTelType();
       if (contact.isFree())
       {
         showTip(isMobileNumber ? "飞信短信——发送到对方手机"
            : "对方可能无法立即收到您的消息。您发送的消息会被保存下来并在" +
              "对方下次登录时发送。");
         return;
       }

       if (presence == 0
           || presence == -1)
       {
         showTip(isMobileNumber ? "飞信短信——发送到对方手机"
            : "对方是短信在线或隐身。");
         return;
       }

       if (presence == 400)
       {
         hideTip();
         return;
       }

       if (presence == 600)
       {
         showTip("对方可能无法及时回复您的消息，因为其状态为\"忙碌\"。");
         return;
       }

       if (presence == 100)
       {
         showTip("对方可能无法及时回复您的消息，因为其状态为\"离开\"。");
       }
      }
    }
    else if (entryCount > 1)
    {
      // Multi-entry sessions carry no per-contact tip, so any earlier one is removed.
      hideTip();
    }
  }

  /**
   * Update title according to the session type.
   */
  public final void updateTitle()
  {
    switch (conversation.getType())
    {
      case 1:
      case 2:
      case 3:
      case 5:
      case 7:
        setInputText(conversation.joinNames());
        break;
      case 6:
        setInputText("群发短信");
        break;
      case 10:
        setInputText("系统消息");
        break;
      default:
        break;
    }
  }

  /**
   * Builds a new menu on every press; the placeholder y of 500 is replaced once the items are in,
   * so the menu's bottom sits just above the soft-key row: y = screenHeight - rowHeight -
   * menuHeight, e.g. 320 - 20 - 100 = 200.
   */
  protected final void onLeftKey()
  {
    popupMenu = new PopupMenu(this, 0,
        500,
        0,
        PopupMenu.calcItemHeight(5));
    if (10 == conversation.getType())
    {
      if (detailUrl != null)
      {
        popupMenu.addItem("查看详情", false);
      }
      popupMenu.addItem("删除", false);
      // align to bottom after the items are added.
      popupMenu.setY(Prinofen.getScreenHeight()
          - ChatPanel.getRowHeight() -
          popupMenu.getHeight());
    }
    else
    {
      // Profile items are offered only for sessions with at most one entry and not of type 6.
      if (conversation.getType() != 6 && conversation.getEntryCount() < 2)
      {
        if (conversation.getType() == 1 ||
            conversation.getType() == 3 ||
            conversation.getType() == 4 ||
            conversation.getType() == 7)
        {
          popupMenu.addItem("查看资料", false);
        }
        else if (conversation.getType() == 2 || conversation.getType() == 5)
        {
          popupMenu.addItem("查看群资料", false);
          popupMenu.addItem("查看群成员", false);
        }
      }
      if (contact != null && contact.getKind() == 2)
      {
        popupMenu.addItem("加为好友", false);
      }
      // Calling needs a single-entry, non-group session whose contact has a mobile string longer
      // than 2 characters.
      if (conversation.getType() != 5 &&
          conversation.getType() != 2 &&
          contact != null && contact.getMobile() != null &&
          contact.getMobile().length() > 2 &&
          conversation.getEntryCount() <= 1)
      {
        popupMenu.addItem("拨打电话", false);
      }
      if (group != null && (group.getType() == 1 ||
          group.getType() == 2))
      {
        popupMenu.addItem("邀请好友", false);
      }
      // Copy is offered only while the list has focus and holds at least one message.
      if (getCurrentItem() instanceof MessageListView)
      {
        if (messageList.hasItems())
        {
          popupMenu.addItem("复制", false);
        }
      }
      popupMenu.addItem("关闭聊天", false);
      popupMenu.addItem("返回", false);
      popupMenu.setY(Prinofen.getScreenHeight()
          - ChatPanel.getRowHeight() -
          popupMenu.getHeight());
    }
    // The menu is shown as a floater through event 13; the chosen item comes back as event 102,
    // and handleMenuCommand matches on item text, so labels here must equal the strings there.
    dispatchEvent(this.createFloaterEvent((SimpleItem) popupMenu));
  }

  /**
   * Show the tip-box at the top to indicate the reason why the user can't send.
   *
   */
  private void showTip(String tip)
  {
    tipBox.setText(tip);
    tipBox.setWidth(tipBox.getWidth2());
    if (!containsChild(tipBox))
    {
      messageList.setHeight(messageList.getHeight() - tipBox.getHeight());
      // Index 0 puts the tip above the announcement and the list.
      insertChild(tipBox, 0);
      layoutItems();
    }
  }

  /**
   * Hide the tip-box.
   */
  private void hideTip()
  {
    // The list gets the tip's height back and the tip is removed, so a later showTip shrinks the
    // list again and reinserts the tip.
    if (containsChild(tipBox))
    {
      messageList.setHeight(messageList.getHeight() + tipBox.getHeight());
      removeChild(tipBox);
      // Scroll is reset because the layout above the list changed height.
      resetScroll(0);
    }
  }

  /**
   * After the superclass handles the press, a focused toolbar sets the page title: cleared on the
   * OK slot, otherwise (only while an action is pending) slots 0, 1, 4 and 5 take the shared label
   * table, slot 2 the hint and slot 3 the pending title. It always returns 3.
   */
  public final int handlePointerPress(int itemType, int argument)
  {
    super.handlePointerPress(itemType, argument);

    UiComponent item = getCurrentItem();
    if (this.toolbar != null && item == this.toolbar)
    {
      if (toolbar.isFocusOnOk())
      {
        tag = "";
      }
      else if (toolbar.actionPending)
      {
        switch (toolbar.focusIndex)
        {
          case 0:
          case 1:
          case 4:
          case 5:
            tag = EmoticonTable.menuLabels[toolbar.focusIndex];
            break;
          case 2:
            tag = pendingHint;
            break;
          case 3:
            tag = pendingTitle;
            break;
          default:
            break;
        }
      }
      Prinofen.s_pageContainer.setTitle(tag);
    }
    return 3;
  }

  /**
   * A release inside the toolbar rectangle is intercepted when the session state is 5
   * (close-confirm dialog) or when the owner is retrying (wait dialog); both dialogs use event 57
   * as the confirming action, and anything else falls to the superclass.
   */
  public final int handlePointerRelease(int itemType, int argument)
  {
    if (toolbar != null)
    {
      Message2 event = new Message2(57);
      // the session is closed, ask the user to close the chat.
      if (conversation.getState() == 5 &&
          CommonUtils.isInRect(itemType, argument, toolbar.getX(),
              toolbar.getY(), toolbar.getWidth(), toolbar.getHeight()))
      {
        dispatchEvent(createFloaterEvent(new ConfirmDialog(
            this, 1, "关闭聊天", event, "取消",
            new Message2(11), "此会话已失效，请关闭聊天窗口。")));

        Prinofen.s_pageContainer.setTitle("");
        return 1;
      }
      // Network is reconnecting.
      if (((PrinofenHomePage) getOwner()).isRetryEnabled() &&
          CommonUtils.isInRect(itemType, argument,
              toolbar.getX(),
              toolbar.getY(),
              toolbar.getWidth(), toolbar.
              getHeight()))
      {
        dispatchEvent(createFloaterEvent(new ConfirmDialog(this,
            1, "确定", event, null, null,
            "正在连接网络，请稍后再试。")));

        Prinofen.s_pageContainer.setTitle("");
        return 1;
      }
    }

    return super.handlePointerRelease(itemType, argument);
  }

  /**
   * Handles focus moves between announcement, list and toolbar before the superclass sees the key,
   * then sets the title from the item that ends up focused.
   */
  public final int handleKey(int eventCode)
  {
    UiComponent item = getCurrentItem();

    if (eventCode == 11 && toolbar != null)
    {
      Message2 event = new Message2(57);
      // Network is reconnecting.
      boolean needRetry = (((PrinofenHomePage) getOwner())
          .isRetryEnabled() && item == this.toolbar);

      if (needRetry)
      {
        dispatchEvent(createFloaterEvent(new ConfirmDialog(this,
            1, "确定", event, null, null,
            "正在连接网络，请稍后再试。")));

        Prinofen.s_pageContainer.setTitle("");
        return 1;
      }

      // the session is closed, ask the user to close the chat.
      if (conversation.getState() == 5 &&
          item == this.toolbar)
      {
        dispatchEvent(createFloaterEvent(
            new ConfirmDialog(this, 1, "关闭聊天", event, "取消",
                new Message2(11),
                "此会话已失效，请关闭聊天窗口。")));
        Prinofen.s_pageContainer.setTitle("");
        return 1;
      }
    }
    // Code 16 with the toolbar on its OK slot and an empty list jumps to the announcement, since
    // there is no list item to move through.
    if (eventCode == 16 &&
      this.toolbar != null && this.toolbar.isFocusOnOk() &&
      !messageList.hasItems())
    {
      if (announcementBox != null)
      {
        // Switch from toolbar to announcement.
        setCurrentItem(announcementBox);
        tag = "OK键进入";
        Prinofen.s_pageContainer.setTitle(tag);
        if (announcementBox.isOverflowing())
        {
          announcementBox.resetScroll();
        }
      }
      return 3;
    }

    // Code 17 on the announcement with an empty list goes back to the toolbar.
    if (eventCode == 17)
    {
      if (item == announcementBox && !messageList.hasItems())
      {
        if (this.toolbar != null)
        {
          // Switch from announcement to toolbar.
          setCurrentItem(this.toolbar);
          if (toolbar.isFocusOnOk())
          {
            Prinofen.s_pageContainer.setTitle("");
          }
        }
        return 3;
      }
    }
    else if (eventCode == 14 ||
        eventCode == 15)
    {
      // Move from message list to toolbar.
      if (this.toolbar != null && item == messageList)
      {
        setCurrentItem(this.toolbar);
        if (toolbar.isFocusOnOk())
        {
          tag = "";
          Prinofen.s_pageContainer.setTitle(tag);
        }
        return 3;
      }
    }

    int result = super.handleKey(eventCode);
    UiComponent newItem = getCurrentItem();

    // Codes 11, 12 and 13 keep the current title; other keys that leave focus on the toolbar
    // recompute it with the same slot rules as handlePointerPress.
    if ((eventCode != 12 &&
        eventCode != 13 &&
        eventCode != 11) &&
        this.toolbar != null && newItem == toolbar)
    {
      if (toolbar.isFocusOnOk())
      {
        tag = "";
      }
      else
      {
        switch (toolbar.focusIndex)
        {
          case 0:
          case 1:
          case 4:
          case 5:
            tag = EmoticonTable.menuLabels[toolbar.focusIndex];
            break;
          case 2:
            tag = pendingHint;
            break;
          case 3:
            tag = pendingTitle;
            break;
          default:
            break;
        }
      }
      Prinofen.s_pageContainer.setTitle(tag);
    }

    // Entering the announcement from another item also restarts its scroll when its text
    // overflows.
    if ((eventCode == 17 ||
        eventCode == 16) &&
        item != announcementBox && newItem == announcementBox)
    {
      tag = "OK键进入";
      Prinofen.s_pageContainer.setTitle(tag);
      if (announcementBox.isOverflowing())
      {
        announcementBox.resetScroll();
      }
    }

    // for MessageList
    if (newItem == messageList && eventCode != 12 &&
        eventCode != 13)
    {
      tag = "按OK键复制";
      Prinofen.s_pageContainer.setTitle(tag);
    }
    return result;
  }

  /**
   * Leaves the page for system sessions or while the right label is "返回"; when opened from a
   * MessageItem that has a hint, the item is re-pointed at this session and its labels refreshed
   * before event 7 carries this page as target.
   */
  protected final void onRightKey()
  {
    if (10 == conversation.getType() || "返回".equals(getRightText()))
    {
      resetMenuKeys();
      if (this.conversationHolder != null)
      {
        String recentContent = conversationHolder.hint;
        if (recentContent != null)
        {
          this.conversationHolder.setMessage(conversation);
          this.conversationHolder.updateLabels(
              conversationHolder.title, recentContent);
        }
      }
      dispatchEvent(createTargetEvent(7, this));
    }
  }

  /**
   * Posts the same secondary events 5 and 0 that the constructor posts as listener events.
   */
  private void resetMenuKeys()
  {
    postSecondaryEvent(5);
    postSecondaryEvent(0);
  }

  /**
   * Generate a event to hold components.
   * @param floater The component.
   * @return The event.
   */
  protected final Message2 createFloaterEvent(SimpleItem floater)
  {
    Message2 tmpEvent = new Message2(13);
    tmpEvent.setParam("floater", floater);
    return tmpEvent;
  }

  /**
   * Each handled case returns; a case that ends with break (60 with an unknown object, 105 with no
   * item, 121 with no primary key) does nothing further and is not passed to the superclass, which
   * only gets unknown event types.
   */
  public final void dispatchEvent(Message2 event)
  {
    switch (event.getType())
    {
      // Event 47 opens the input box. It is rebuilt when missing, when its max size differs from
      // maxInputLength or when its constraints changed; otherwise it is reused with its title and
      // text reset from pendingText.
      case 47:
      {
        String inputTitle = conversation.getType() == 6 ? "信息编辑" : "";
        // input box has not been initiated or the max-length of input box
        // has been updated
        if (inputBox == null ||
            maxInputLength != inputBox.getMaxSize() ||
            TextField.ANY != inputBox.getConstraints())
        {
          inputBox = null;
          inputBox = new TextBox(inputTitle, pendingText, maxInputLength,
              TextField.ANY);
          inputBox.addCommand(backCommand);
          inputBox.addCommand(sendCommand);
          inputBox.addCommand(addEmojiCommand);
          inputBox.addCommand(copyCommand);
          inputBox.setCommandListener(this);
        }
        else
        {
          inputBox.setTitle(inputTitle);
          inputBox.setString(pendingText);
        }
        // Removing first makes the group-call commands present only on type 6, even when one box
        // is reused across type changes.
        inputBox.removeCommand(insertGroupCallCommand);
        inputBox.removeCommand(editGroupCallCommand);
        if (conversation.getType() == 6)
        {
          inputBox.addCommand(insertGroupCallCommand);
          inputBox.addCommand(editGroupCallCommand);
        }
        // Paste is removed and re-added so it ends up on the box once after the first copy.
        if (clipboardCopied)
        {
          inputBox.removeCommand(pasteCommand);
          inputBox.addCommand(pasteCommand);
        }
        showScreen(inputBox);
        return;
      }

      // Event 57 closes the chat: menu keys are reset, request 315 with the session id and
      // timestamp is enqueued, and event 7 with no target leaves the page.
      case 57:
      {
        resetMenuKeys();
        ActionCodes.reportEntry(47);
        // perform a close conversation request.
        Request closeConvRequest = new Request(315, this);
        closeConvRequest.setParam("convId", this.conversation.getId());
        closeConvRequest.setParam("callid", new Long(this.conversation.getTimestamp()));
        Prinofen.getPrinofenAgent().enqueue(closeConvRequest);
        dispatchEvent(createTargetEvent(7, null));
        return;
      }

      // Event 60 stages data from another page: a String sets the text, a String[] sets text
      // (element 0) and code (element 1), a Hashtable sets the name tags.
      case 60:
      {
        Object informed = event.getParam("object");
        if (informed != null)
        {
          if (informed instanceof String)
          {
            pendingText = (String) informed;
            return;
          }
          if (informed instanceof String[])
          {
            pendingText = ((String[]) informed)[0];
            pendingCode = ((String[]) informed)[1];
            return;
          }
          if (informed instanceof Hashtable)
          {
            nameTags = (Hashtable) informed;
            return;
          }
        }
        break;
      }

      // Popup selection coming back from onLeftKey.
      case 102:
        handleMenuCommand((PopupMenu) event.getParam("object"));
        return;

      // Event 105 for the announcement opens the group profile (event 9); for any other item its
      // text is appended to the staged text and sent at once, and the owner gets event 11.
      case 105:
      {
        WrappedTextItem sentMessageItem = (WrappedTextItem) event.getParam("object");
        if (sentMessageItem == announcementBox)
        {
          tag = "OK键进入";
          Prinofen.s_pageContainer.setTitle(tag);
          Hashtable targetTable = new Hashtable(2);
          targetTable.put("cluster", (Group) Prinofen.getPrinofenAgent().findAccount(
              conversation.getPrimaryKey(), 3));
          targetTable.put("page", this);
          dispatchEvent(createTargetEvent(9, targetTable));
          return;
        }
        if (sentMessageItem != null)
        {
          pendingText = pendingText + sentMessageItem.getText();
          dispatchEvent(new Message2(130));
          getOwner().dispatchEvent(new Message2(11));
          return;
        }
        break;
      }

      // Restores the right soft key label that onRightKey checks.
      case 106:
        setRightText("返回");
        repaint();
        return;

      // Reopens the input box through the normal event 47 path.
      case 114:
        dispatchEvent(new Message2(47));
        return;

      // A blacklisted contact gets a floater dialog and loses any staged text; otherwise event 19
      // is raised with "ui" set to "false", unlike the input box's emoticon command, which passes
      // "true".
      case 120:
      {
        if (contact == null)
        {
          contact = conversation.getEntry(conversation.getPrimaryKey());
        }
        // check whether the contact is in the black list.
        if (contact != null && contact.isFavorite())
        {
          ConfirmDialog confirmDialog =
              new ConfirmDialog(this, 0,
              "确定", new Message2(11),
              "对方在您的黑名单内，无法向对方发送消息！");
          // make the dialog as a floater.
          Message2 tmpEvent = new Message2(13);
          tmpEvent.setParam("floater", confirmDialog);
          pendingText = "";
          tag = "";
          Prinofen.s_pageContainer.setTitle(tag);
          dispatchEvent(tmpEvent);
          repaint();
          return;
        }
        ActionCodes.reportEntry(40);
        Hashtable extraTable = new Hashtable(2);
        extraTable.put("page", this);
        extraTable.put("ui", "false");
        dispatchEvent(createTargetEvent(19, extraTable));
        return;
      }

      // Chat history is refused for login mode 3, group and mass-SMS types (2, 5, 6) and
      // multi-entry sessions; otherwise event 105 goes to the owner with the contact's name, id,
      // URI and the session timestamp as call id.
      case 121:
        ActionCodes.reportEntry(121);
        if (conversationKind == 3 || conversation.getType() == 2 ||
            conversation.getType() == 5 ||
            conversation.getType() == 6 ||
            conversation.getEntryCount() > 1)
        {
          showMessage("聊天记录只支持使用\"一键登录\"的用户查看，且只支持单人会话",
              1);
          return;
        }

        if (conversation.getPrimaryKey() != null)
        {
          Hashtable profileTable = new Hashtable();
          profileTable.put("object", contact.getShowName());
          profileTable.put("page_no", this);
          profileTable.put("user_id", contact.getId());
          profileTable.put("uri", contact.getUri());
          profileTable.put("callId", String.valueOf(conversation.getTimestamp()));
          getOwner().dispatchEvent(createTargetEvent(105,
              profileTable));
          return;
        }
        break;

      // A blacklisted contact blocks starting a multi-person chat; otherwise the contact picker
      // (event 20) is opened with a prompt chosen by session type.
      case 122:
        ActionCodes.reportEntry(42);
        if (contact != null && contact.isFavorite())
        {
          ConfirmDialog confirmDialog =
              new ConfirmDialog(this, 0,
              "确定", new Message2(11),
              "对方在您的黑名单内或者是陌生人，无法发起多人聊天！");

          // make the dialog as a floater.
          Message2 tmpEvent = new Message2(13);
          tmpEvent.setParam("floater", confirmDialog);

          pendingText = "";
          tag = "";
          Prinofen.s_pageContainer.setTitle(tag);
          dispatchEvent(tmpEvent);
          repaint();
          return;
        }

        if (conversation.getType() == 2 ||
          conversation.getType() == 5)
        {
          getOwner().dispatchEvent(createTargetEvent(20,
              new Object[]{"选择要邀请加入群的好友", this, conversation, group}));
        }
        else if (conversation.getType() == 6 ||
                 conversation.getType() == 3)
        {
          // SMS types pass "true" as the fourth element where the other branches pass the group.
          getOwner().dispatchEvent(createTargetEvent(20,
              new Object[]{"请选择群发短信的好友", this, conversation,
              "true"}));
        }
        else
        {
          getOwner().dispatchEvent(createTargetEvent(20,
              new Object[]{"选择联系人", this, conversation, group}));
        }
        return;

      // Event 123 switches the session between its chat and SMS forms: 5 becomes 2, 2 becomes 5, 3
      // becomes 1, and any other type with a contact presence time of "0.0:0:0" becomes 3. Only
      // one branch runs per event, then the common toolbar fixes below apply.
      case 123:
      {
        String entityUri = conversation.getPrimaryKey();
        if (entityUri != null)
        {
          contact = conversation.getEntry(entityUri);
        }

        if (conversation.getType() == 5)
        {
          // Going back to group chat removes the SMS tip, then re-shows the blocked tip when the
          // group has grade 3.
          conversation.updateType(2);
          // remove tip
          hideTip();
          this.group = (Group) Prinofen.getPrinofenAgent().findAccount(
              conversation.getPrimaryKey(), 3);
          if (this.group != null && this.group.getGradeLevel() == 3)
          {
            showTip("该群已被屏蔽，无法接收群消息。");
          }
          setPendingTitle(EmoticonTable.menuLabels[6]);
          toolbar.setSecondaryMode(false);
          toolbar.setIconState(4, true);
          setMaxInputLength(groupMaxLength);
        }
        else if (conversation.getType() == 2)
        {
          conversation.updateType(5);
          showTip("发送群短信");  // 文字提示
          setPendingTitle("飞信消息");
          toolbar.setSecondaryMode(true);
          setMaxInputLength(smsMaxLength);
        }
        else if (conversation.getType() == 3)
        {
          ActionCodes.reportEntry(44);
          conversation.updateType(1);
          // remove tip
          hideTip();
          checkSendPermission();

          setPendingTitle(EmoticonTable.menuLabels[3]);
          toolbar.setSecondaryMode(false);
          setMaxInputLength(groupMaxLength);
          // The group limit set just above is overridden here: codes other than 400, 600 and 100
          // get the SMS limit and hint, e.g. code 0 ends with smsMaxLength, while 400 ends with
          // groupMaxLength.
          if (contact.getCode() != 400
              && contact.getCode() != 600
              && contact.getCode() != 100)
          {
            toolbar.setIconState(2, true);
            setPendingHint("群发短信");
            setMaxInputLength(smsMaxLength);
          }
          else
          {
            toolbar.setIconState(2, false);
            setPendingHint("多人聊天");
            setMaxInputLength(groupMaxLength);
          }
          toolbar.setIconState(3, false);
        }
        else if (contact != null && contact.getPresenceTime().equals("0.0:0:0"))
        {
          ActionCodes.reportEntry(43);
          showTip("飞信短信——发送到对方手机");

          conversation.updateType(3);
          setPendingHint("群发短信");
          setPendingTitle("飞信消息");
          toolbar.setSecondaryMode(true);
          setMaxInputLength(smsMaxLength);
          toolbar.setIconState(2, false);
        }

        // Slot 3 is turned back on unless the contact has the zero presence time.
        if (contact == null || !contact.getPresenceTime().equals("0.0:0:0"))
        {
          toolbar.setIconState(3, true);
        }
        // Phone User
        if (contact != null && contact.isTelType())
        {
          toolbar.setIconState(2, true);
          toolbar.setSecondaryMode(false);
          setMaxInputLength(groupMaxLength);
          toolbar.setIconState(3, true);
        }

        // The title switches to the pending title chosen by the branch.
        updateTitle();
        tag = pendingTitle;
        Prinofen.s_pageContainer.setTitle(tag);
        return;
      }

      // Forwards the "target" parameter with the session timestamp as request 321; no page is
      // passed to the request.
      case 126:
      {
        Request passedRequest = new Request(321, null);
        passedRequest.setParam("conversation_atds", event.getParam("target"));
        passedRequest.setParam("callid", new Long(this.conversation.getTimestamp()));
        PrinofenContext.getPrinofenAgent().enqueue(passedRequest);
        return;
      }

      // Event 130 sends pendingText. With name tags it builds one text per session key; otherwise
      // it checks the blacklist for the single contact first.
      case 130:
      {
        Hashtable contentTable = new Hashtable();
        if (nameTags != null)
        {
          // build one message per receiver with the name tag replaced.
          String[] keys = conversation.getKeys();
          String[] names = new String[keys.length];
          // When the text holds "{称呼}", only its first occurrence is kept and the later ones are
          // stripped before the text is filled in per receiver. If the text holds no "{称呼}",
          // it is kept as it is.
          int indexOf = pendingText.indexOf("{称呼}");
          if (indexOf != -1)
          {
            String head = pendingText.substring(0, indexOf + "{称呼}".length());
            pendingText = new StringBuffer().append(head)
                .append(CommonUtils.replaceAll(pendingText.substring(indexOf + "{称呼}".length()), "{称呼}", ""))
                .toString();
          }
          for (int i = 0; i < keys.length; i++)
          {
            names[i] = (String) nameTags.get(keys[i]);
            if (names[i] == null)
            {
              // Keys without a tag fall back to the contact's display name.
              names[i] = conversation.getEntry(keys[i]).getShowName();
            }
            contentTable.put(keys[i], CommonUtils.replaceAll(pendingText, "{称呼}", names[i]));
          }
          // Tags apply to one send only.
          nameTags = null;
        }
        else
        {
          if (contact == null)
          {
            contact = conversation.getEntry(conversation.getPrimaryKey());
          }
          // check whether the contact is in the black list.
          if (contact != null && contact.isFavorite())
          {
            ConfirmDialog confirmDialog =
                new ConfirmDialog(this, 0,
                "确定", new Message2(11),
                "对方在您的黑名单内，无法向对方发送消息！");

            // make the dialog as a floater.
            Message2 tmpEvent = new Message2(13);
            tmpEvent.setParam("floater", confirmDialog);

            pendingText = "";
            tag = "";
            Prinofen.s_pageContainer.setTitle(tag);
            dispatchEvent(tmpEvent);
            repaint();
            return;
          }
        }
        String senderName = "";
        String senderUri = null;
        UserInfo userInfo = (UserInfo) agentEntities[0];
        if (userInfo != null)
        {
          senderName = userInfo.getNickname();
          senderUri = userInfo.getUri();
        }
        // The local echo shows pendingText as staged, so with name tags it still contains the
        // "{称呼}" placeholder rather than any receiver's name.
        Message message = new Message(0L, null, pendingText, null, 0, senderName, null);
        messageList.addMessage((String) message.getPayload(), senderUri, senderName,
            CommonUtils.getCurrentTimeStamp());
        Request sendRequest = new Request(316, this);
        sendRequest.setParam("callid", new Long(conversation.getTimestamp()));
        // Each send takes the next counter value from the session as its sequence id.
        sendRequest.setParam("cseqid", new Integer(conversation.nextCounter()));
        // An empty table (no name tags) sends pendingText; a one-entry table sends that receiver's
        // filled text.
        sendRequest.setParam("msg_content", contentTable.size() == 1
            ? contentTable.elements().nextElement() : pendingText);
        // The per-receiver table is attached only when it holds more than one entry. With a single
        // receiver, msg_content alone carries that receiver's text.
        if (contentTable.size() > 1)
        {
          sendRequest.setParam("muti_msg_content", contentTable);
        }
        sendRequest.setParam("conversation", conversation);
        // The code is sent with the fixed platform string and cleared, so it travels with one
        // message only.
        if (!"".equals(pendingCode))
        {
          sendRequest.setParam("code_ID", pendingCode);
          sendRequest.setParam("platform", "JE2.0-GENERIC-COMMON");
          pendingCode = "";
        }
        Prinofen.getPrinofenAgent().enqueue(sendRequest);
        // Clearing here means the next input box opens empty.
        pendingText = "";
        Prinofen.switchPage(this);
        repaint();
        return;
      }

      // Copies the selected message's text to the shared clipboard, which makes paste available on
      // the next input box.
      case 135:
        clipboard = messageList.getSelectedItem().getText();
        clipboardCopied = true;
        tag = "按OK键复制";
        Prinofen.s_pageContainer.setTitle(tag);
        return;

      // Compose the short message.
      case 142:
      {
        String[] keys = conversation.getKeys();
        Contact2[] contacts = new Contact2[keys.length];
        for (int i = 0; i < contacts.length; i++)
        {
          contacts[i] = conversation.getEntry(keys[i]);
        }
        getOwner().dispatchEvent(createTargetEvent(102,
            new Object[]{"定时短信", this, contacts}));
        return;
      }

      // Event 143 opens the name-tag editor (event 103). Keys "/", "聊天" and "0" carry the caret, a
      // buffer of the typed text and the limit, the same keys the emoticon commands use; existing
      // tags are passed on so they can be edited.
      case 143:
      {
        String[] keys = conversation.getKeys();
        Contact2[] contacts = new Contact2[keys.length];
        for (int i = 0; i < keys.length; i++)
        {
          contacts[i] = conversation.getEntry(keys[i]);
        }
        Hashtable contactTable = new Hashtable(4);
        contactTable.put("page", this);
        contactTable.put("name", contacts);
        contactTable.put("/", (Integer) event.getParam("object"));
        contactTable.put("聊天", (StringBuffer) event.getParam("keywords"));
        contactTable.put("0", new Integer(maxInputLength));
        if (nameTags != null)
        {
          contactTable.put("好友姓名", nameTags);
        }
        dispatchEvent(createTargetEvent(103,
            contactTable));
        return;
      }

      // Same blacklist refusal as sending; otherwise the owner gets event 108 with a null first
      // element and this page.
      case 145:
        if (contact == null)
        {
          contact = conversation.getEntry(conversation.getPrimaryKey());
        }

        if (contact != null && contact.isFavorite())
        {
          ConfirmDialog confirmDialog =
              new ConfirmDialog(this, 0,
              "确定", new Message2(11),
              "对方在您的黑名单内，无法向对方发送消息！");

          // make the dialog as a floater.
          Message2 tmpEvent = new Message2(13);
          tmpEvent.setParam("floater", confirmDialog);

          pendingText = "";
          tag = "";
          Prinofen.s_pageContainer.setTitle(tag);
          dispatchEvent(tmpEvent);
          repaint();
          return;
        }

        ActionCodes.reportEntry(113);
        getOwner().dispatchEvent(createTargetEvent(108,
            new Object[]{null, this}));
        return;

      default:
        super.dispatchEvent(event);
        break;
    }
  }

  /**
   * Acts on the selected menu item's text; labels must match those added in onLeftKey exactly, and
   * an unmatched text does nothing.
   */
  private void handleMenuCommand(PopupMenu targetMenu)
  {
    String commandObject = targetMenu.getSelectedText();

    if ("复制".equals(commandObject))
    {
      clipboard = messageList.getSelectedItem().getText();
      clipboardCopied = true;
    }
    else if ("返回".equals(commandObject))
    {
      // Event 11 is dispatched before event 7, which leaves the page with no target.
      dispatchEvent(new Message2(11));
      dispatchEvent(createTargetEvent(7, null));
    }
    // the command to invite new participant.
    else if ("邀请好友".equals(commandObject))
    {
      getOwner().dispatchEvent(
          createTargetEvent(
              20,
              new Object[]{"选择要邀请加入群的好友",
              this, conversation, group}));
    }
    else if ("查看详情".equals(commandObject))
    {
      Message2 event = new Message2(23);
      event.setParam("target", detailUrl);
      dispatchEvent(event);
    }
    else if ("关闭聊天".equals(commandObject)
        || "删除".equals(commandObject))
    {
      // Both closing and deleting go through event 57, which enqueues the close request and leaves
      // the page.
      dispatchEvent(new Message2(57));
    }

    else if ("拨打电话".equals(commandObject))
    {
      Contact2 contactEntry;

      // The call waits for confirmation: the dialog's confirm action is event 24 carrying the
      // contact's mobile, and only the dialog itself is shown now.
      if (conversation.getPrimaryKey() != null &&
          conversation.getPrimaryKey() != null
          && conversation.getPrimaryKey().length() > 2)
      {
        contactEntry = conversation.getEntry(conversation.getPrimaryKey());
        Message2 tmpEvent =
          new Message2(24);
        tmpEvent.setParam("target", contactEntry.getMobile());

        ConfirmDialog confirmDialog = new ConfirmDialog(this,
            0,
            "确定", tmpEvent, "取消",
            new Message2(11),
            "本次通话通过手机发起，将产生资费。确定呼叫？");

        tmpEvent = new Message2(13);
        tmpEvent.setParam("floater", confirmDialog);
        dispatchEvent(tmpEvent);

        // log the action.
        ActionCodes.reportEntry(46);

        Prinofen.s_pageContainer.setTitle("");
      }
    }
    else if ("查看资料".equals(commandObject))
    {
      // The owner receives event 31 with the contact's id, URI and a wait message to show while
      // the profile loads.
      if (conversation.getPrimaryKey() != null)
      {
        Contact2 contactInfo =
          conversation.getEntry(conversation.getPrimaryKey());
        Message2 tmpEvent = new Message2(31);
        tmpEvent.setParam("user_id", contactInfo.getId());
        tmpEvent.setParam("uri", contactInfo.getUri());
        tmpEvent.setParam("page_no", this);
        tmpEvent.setParam("suspending_msg", "正在获取好友信息，请稍候...");
        getOwner().dispatchEvent(tmpEvent);
        ActionCodes.reportEntry(45);

        Prinofen.s_pageContainer.setTitle("");
      }
    }
    else if ("查看群资料".equals(commandObject))
    {
      // Same group-profile path as choosing the announcement (event 9).
      if (conversation.getPrimaryKey() != null)
      {
        // Log action
        ActionCodes.reportEntry(66);
        Hashtable targetTable = new Hashtable(2);
        targetTable.put("cluster", (Group) Prinofen.getPrinofenAgent().findAccount(
            conversation.getPrimaryKey(), 3));
        targetTable.put("page", this);
        dispatchEvent(createTargetEvent(9, targetTable));
      }
    }
    // set the current contact to be a friend.
    else if ("加为好友".equals(commandObject))
    {
      Hashtable tmpTable = new Hashtable();
      tmpTable.put("object", contact);
      tmpTable.put("page_no", this);
      getOwner().dispatchEvent(
          createTargetEvent(3, tmpTable));
    }
    // show cluster members.
    else if ("查看群成员".equals(commandObject))
    {
      if (conversation.getPrimaryKey() != null)
      {
        // Log action
        ActionCodes.reportEntry(65);
        Hashtable targetTable = new Hashtable(2);
        targetTable.put("cluster", (Group) Prinofen.getPrinofenAgent().findAccount(
            conversation.getPrimaryKey(), 3));
        targetTable.put("page", this);
        dispatchEvent(createTargetEvent(30, targetTable));
      }
    }
    else if ("聊天记录".equals(commandObject))
    {
      ActionCodes.reportEntry(121);
      if (conversationKind == 3)
      {
        showMessage("聊天记录只支持使用\"一键登录\"的用户查看，且只支持单人会话",
            1);
      }
      else
      {
        String primaryKey = conversation.getPrimaryKey();

        if (primaryKey != null)
        {
          Hashtable profileTable = new Hashtable();
          profileTable.put("object", contact.getShowName());
          profileTable.put("page_no", this);
          profileTable.put("user_id", contact.getId());
          profileTable.put("uri", contact.getUri());
          profileTable.put("callId", String.valueOf(conversation.getTimestamp()));
          getOwner().dispatchEvent(createTargetEvent(105,
              profileTable));
        }
      }
    }
  }


  /**
   * This method is called when any element changes its state.
   *
   * @param storable The element wherein the changes occur.
   * @param source The slot of the element.
   * @param action The triggered action.
   */
  public final void onItemAction(StorableItem storable, int source, int action)
  {
    if (storable == null)
    {
      return;
    }

    if (action == 4)
    {
      return;
    }

    if (source == 5)
    {
      // The session is matched by identity, not by id.
      if (conversation == storable)
      {
        updateCommands();
        // Action 2 on the session closes the chat the same way event 57 does, without resetting
        // the menu keys.
        if (action == 2)
        {
          Request closeConvRequest =
              new Request(315, this);
          closeConvRequest.setParam("convId", this.conversation.getId());
          closeConvRequest.setParam("callid",
              new Long(this.conversation.getTimestamp()));
          Prinofen.getPrinofenAgent().enqueue(closeConvRequest);
          dispatchEvent(createTargetEvent(7, null));
          return;
        }

        // INCOMING MESSAGE
        String name;
        Contact2 contactInfo;
        // Only events with key 0 become list entries; messages with an owner use the owner's name,
        // and owner-less ones appear only with a reserved subtitle.
        AttributeTable[] events = conversation.takeEvents();
        for (int i = 0; i < events.length; i++)
        {
          AttributeTable attributeTable = events[i];
          Object messageObject = attributeTable.getValue();
          if (messageObject instanceof Message)
          {
            Message incomingMessage = (Message) messageObject;

            if (attributeTable.getKey() == 0)
            {
              // for message from buddy.
              if ((contactInfo = incomingMessage.getOwner()) != null)
              {
                name = contactInfo.getShowName();
                messageList.addMessage((String) incomingMessage.getPayload(),
                  incomingMessage.getSubtitle(),
                  name,
                  CommonUtils.formatDateTime(incomingMessage.getTime(), (byte) 6, true));
              }
              // for system message.
              else if ("sip:-111111".equals(incomingMessage.getSubtitle())
                  || "sip:-123456".equals(incomingMessage.getSubtitle()))
              {
                messageList.addMessage((String) incomingMessage.getPayload(),
                    incomingMessage.getSubtitle(),
                    "系统消息",
                    CommonUtils.formatDateTime(incomingMessage.getTime(),
                        (byte) 6, true));
                if (this.conversation.getEntryCount() > 1)
                {
                  this.setIconIndexes(6, -1);
                }
              }
            }
          }
        } // for iterator
        // After new messages the menu, title and tip are recomputed and refreshConversation resets
        // the unread count while auto-scroll is on.
        computeMenuState(this.conversation);
        updateTitle();
        checkSendPermission();
        refreshConversation();
        this.repaint();
        return;
      }
    }
    else if (source == 0)
    {
      if (contact != null && contact.getId() != null
          && contact.getId().equals(storable.getId()))
      {
        // A fresh contact object with the same id replaces the old one. The entry is re-keyed from
        // the old URI to the new one, and the old key is removed only when it differs from the new
        // one.
        if (contact != storable)
        {
          String tmpKey = contact.getUri();
          contact = (Contact2) storable;
          conversation.putEntry(contact.getUri(), contact);
          if (!contact.getUri().equals(tmpKey))
          {
            conversation.removeEntry(tmpKey);
          }
        }

        int type = conversation.getType();
        // One-entry sessions follow the contact's presence: type 1 with code 0 becomes 7 and type
        // 7 with any other code becomes 1; a phone contact then always becomes type 3.
        if (conversation.getEntryCount() == 1)
        {
          if (contact == null)
          {
            contact = conversation.getEntry(conversation.getPrimaryKey());
          }

          if (contact != null)
          {
            int presence = contact.getCode();
            if (type == 1
                && presence == 0)
            {
              conversation.updateType(7);
            }
            else if (type == 7
                && presence != 0)
            {
              conversation.updateType(1);
            }

            // mobile contact.
            if (contact.isTelType())
            {
              conversation.updateType(3);
            }
          }
        }
        updateCommands();  // update toolbar.
        checkSendPermission();
        return;
      }
    }
    else if (source == 3)
    {
      // check if the group is the same
      Group tmpGroup = (Group) storable;
      if (storable.getId().equals(conversation.getPrimaryKey()))
      {
        // Three cases: a new non-blank intro with no box adds one, a changed intro updates the box
        // text, and a blank intro removes the box and gives its height back to the list.
        String intro = tmpGroup.getIntro();
        if (!CommonUtils.isBlank(intro)
            && !containsChild(announcementBox))
        {
          announcementBox = new WrappedTextItem(this,
              this.x + 4, 0,
              this.width, fontHeight,
              "群公告：" + intro, 3);
          announcementBox.setThemeColored(false);
          announcementBox.setColor(0xff0000);
          messageList.setHeight(messageList.getHeight() -
              announcementBox.getHeight());
          layoutItems();
          // The box goes after the tip when the tip is shown, so the tip stays on top.
          insertChild(announcementBox, containsChild(tipBox) ? 1 : 0);
          this.announcement = intro;
          return;
        }
        if (containsChild(announcementBox)
            && !CommonUtils.isBlank(intro)
            && !intro.equals(this.announcement))
        {
          this.announcement = intro;
          announcementBox.setText("群公告：" + this.announcement);
          announcementBox.setWidth(this.width);
          return;
        }
        if (CommonUtils.isBlank(intro)
            && containsChild(announcementBox))
        {
          // remove the announcement and give its space to the message list.
          removeChild(announcementBox);
          messageList.setHeight(messageList.getHeight()
              + announcementBox.getHeight());
          // The list is reinserted at the announcement's old position so it stays above the
          // toolbar.
          removeChild(messageList);
          insertChild(messageList, containsChild(tipBox) ? 1 : 0);
        }
      }
    }
  }

  /**
   * Called when any items in the array changes their state.
   *
   * @param array
   * @param id
   * @param message
   */
  public final void onItemsAction(StorableItem[] array, int id, int message)
  {
    if (array == null)
    {
      return;
    }

    if (message == 4)
    {
      return;
    }

    if (id == 5 ||
        id == 0 ||
        id == 3)
    {
      for (int i = 0; i < array.length; i++)
      {
        this.onItemAction(array[i], id, message);
      }
      computeMenuState(this.conversation);
    }
    updateTitle();
  }

  /**
   * Resets the unread count and calls showScreen(null) only while auto-scroll is on.
   */
  public final void refreshConversation()
  {
    if (conversation != null && this.autoScroll)
    {
      conversation.resetUnreadCount();
      showScreen(null);
    }
  }

  /**
   * Turns off the work done by refreshConversation for the rest of this page's life.
   */
  public final void disableAutoScroll(boolean disable)
  {
    this.autoScroll = false;
  }

  /**
   * Change the input text to a given string.
   *
   * @param last The string user entered last time.
   */
  private void setPendingText(String last)
  {
    if (last != null)
    {
      pendingText = last;
    }
  }

  /**
   * Set max length for the input box and the limit will be
   * effective when the input text box is show out.
   *
   * @param maxLength
   */
  private void setMaxInputLength(int maxLength)
  {
    maxInputLength = maxLength;
  }

  public final Contact2 getContact()
  {
    return contact;
  }

  public final int getConversationType()
  {
    return conversation.getType();
  }

  /**
   * True only when the session exists and has more than one entry.
   */
  public final boolean hasMultipleMembers()
  {
    if (conversation == null)
    {
      return false;
    }
    else if (conversation.getEntryCount() > 1)
    {
      return true;
    }
    return false;
  }

  private void setPendingTitle(String title)
  {
    this.pendingTitle = title;
  }

  private void setPendingHint(String hint)
  {
    this.pendingHint = hint;
  }

  /**
   * Commands from the alert, the input box and a null screen are handled here; the alert branch
   * and the null-screen branch both end by showing the input box again.
   */
  public final void commandAction(Command command, Displayable displayable)
  {
    // After the alert is dropped, control falls to the final showScreen, which returns to the
    // input box.
    if (displayable == alertBox)
    {
      alertBox = null;
    }
    else if (displayable == inputBox)
    {
      if (command == sendCommand)
      {
        String text = inputBox.getString();
        // Empty text is ignored and the box stays on screen.
        if (!"".equals(text))
        {
          ActionCodes.reportEntry(48);
          this.setPendingText(text);
          dispatchEvent(new Message2(130));
          inputBox.setString("");
          inputBox.setTitle("");
          showScreen((Displayable) null);
        }
        return;
      }
      else if (command == this.backCommand)
      {
        // Staging the text before clearing the box lets the next event 47 restore it.
        this.setPendingText(inputBox.getString());
        inputBox.setString("");
        inputBox.setTitle("");
        showScreen((Displayable) null);
        return;
      }
      else if (command == this.pasteCommand)
      {
        ActionCodes.reportEntry(50);
        int position = inputBox.getCaretPosition();
        String text = inputBox.getString();
        // Only as much clipboard text as still fits is inserted; for example limit 256 with 250
        // typed gives 6, so a 10-character clipboard inserts its first 6 characters.
        int limit = maxInputLength - text.length();
        if (limit > clipboard.length())
        {
          inputBox.insert(clipboard, position);
        }
        else
        {
          inputBox.insert(clipboard.substring(0, limit), position);
        }
        return;
      }
      else if (command == addEmojiCommand)
      {
        // Text is carried in the "聊天" buffer instead, so pendingText is cleared here.
        pendingText = ""; // indicate that now user has not text to submit
        Hashtable emoticonData = new Hashtable(6);
        emoticonData.put("page", this);
        emoticonData.put("ui", "true");
        // Insert index.
        emoticonData.put("/", new Integer(inputBox.getCaretPosition()));
        String text = inputBox.getString();
        emoticonData.put("聊天", new StringBuffer(text));  // user initial text
        emoticonData.put("0", new Integer(maxInputLength));
        dispatchEvent(createTargetEvent(19, emoticonData));

        showScreen((Displayable) null);
        return;
      }
      else if (command == copyCommand)
      {
        ActionCodes.reportEntry(115);
        pendingText = ""; // indicate that now user has not text to submit
        Hashtable emoticonData = new Hashtable(6);
        emoticonData.put("page", this);
        emoticonData.put("ui", "true");
        // Insert index.
        emoticonData.put("/", new Integer(inputBox.getCaretPosition()));
        String text = inputBox.getString();
        emoticonData.put("聊天", new StringBuffer(text));  // user initial text
        emoticonData.put("0", new Integer(maxInputLength));
        dispatchEvent(createTargetEvent(108, emoticonData));

        showScreen((Displayable) null);
        return;
      }
      else if (command == insertGroupCallCommand)
      {
        // Only one placeholder is allowed; event 130 would strip any later ones anyway.
        if (inputBox.getString().indexOf("{称呼}") != -1)
        {
          showAlert("编辑提示", "已经插入群发称呼");
          return;
        }

        String text = inputBox.getString();
        // The placeholder takes 4 characters, so with limit 350 a text of 347 characters is
        // refused while 346 fits.
        if (text.length() > maxInputLength - "{称呼}".length())
        {
          showAlert("编辑提示", "短息内容过多无法插入群发称呼。");
          return;
        }
        ActionCodes.reportEntry(101);
        pendingText = ""; // indicate that now user has not text to submit
        Message2 sendEvent = new Message2(143);
        // Insert index.
        sendEvent.setParam("object",
            new Integer(inputBox.getCaretPosition()));
        sendEvent.setParam("keywords",
            new StringBuffer(inputBox.getString()));
        dispatchEvent(sendEvent);

        showScreen((Displayable) null);
        return;
      }

      else if (command == editGroupCallCommand)
      {
        // Editing tags needs a placeholder already in the text.
        if (inputBox.getString().indexOf("{称呼}") == -1)
        {
          showAlert("编辑提示", "请插入群发称呼后使用该功能");
          return;
        }
        ActionCodes.reportEntry(102);
        pendingText = ""; // indicate that now user has not text to submit
        Message2 sendEvent = new Message2(143);
        // Insert index.
        sendEvent.setParam("object",
            new Integer(inputBox.getCaretPosition()));
        sendEvent.setParam("keywords",
            new StringBuffer(inputBox.getString()));
        dispatchEvent(sendEvent);

        showScreen((Displayable) null);
        return;
      }
      return;
    }
    else
    {
      // Any other non-null screen is ignored and the input box is not redisplayed.
      if (displayable != null)
      {
        return;
      }

      String content = "";
      StringBuffer originalContent = new StringBuffer(inputBox.getString());

      if (command != backCommand)
      {
        content = ((List) null).getString(((List) null).getSelectedIndex());
        ActionCodes.reportEntry(51);
      }

      // check whether the insert operation would exceed the limits.
      int restOfCapacity = maxInputLength - originalContent.length();
      if (restOfCapacity > 0)
      {
        if (!CommonUtils.isBlank(content))
        {
          if (restOfCapacity < content.length())
          {
            content = content.substring(0, restOfCapacity);
          }
          originalContent.insert(inputBox.getCaretPosition(), content);
          inputBox.setString(originalContent.toString());
        }
      }
    }
    showScreen(inputBox);
  }

  /**
   * Display a prompt in a alert.
   *
   * @param title The title for the alert.
   * @param content The actual string that would be displayed.
   */
  private void showAlert(String title, String content)
  {
    alertBox = new Alert(title, content, null,
        AlertType.CONFIRMATION);
    alertBox.setTimeout(Alert.FOREVER);
    alertBox.addCommand(new Command("知道了", Command.OK, 1));
    alertBox.setCommandListener(this);
    showScreen(alertBox);
  }


}
