/*
 * Builds a form for scheduling a text message: date and time fields, a content label, a message
 * editor and a receiver button, prefilled with a send time 30 minutes from now. User actions
 * arrive as Message2 events in dispatchEvent, which opens a TextBox for editing, takes in picked
 * contacts or a loaded record, checks the chosen time and queues a send request. The receivers,
 * group, receiversChosen and hasReceivers fields carry state between events: hasReceivers decides
 * whether onLeftKey offers sending, and group decides which request type is built. Events it does
 * not handle go to the owner.
 */
package unnamed;

import cn.com.prinofen.Prinofen;

import java.util.Calendar;
import java.util.Hashtable;
import java.util.TimeZone;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public final class ScheduledSmsPage extends ChatPanel implements
		CommandListener {
	/**
	 * While true, the right key cancels date editing instead of leaving the page; case 48 sets it
	 * and onRightKey clears it.
	 */
	private boolean dateEditing;
	private boolean timeEditing;
	private WrappedTextItem contentItem;
	private EditField messageField;
	private LabelButton receiverItem;
	private TimeItem timeItem;
	private DateField dateItem;
	private PopupMenu menu;
	private ChatPanel parentPage;
	private ChatPanel pendingPage;
	/**
	 * Contacts picked for this message; null until the constructor argument or a case 126 event
	 * supplies them.
	 */
	private Contact2[] receivers;
	/**
	 * Record loaded by case 227; while non-null, sending builds request 235 with its id instead of
	 * request 231.
	 */
	private MessageRow group;
	private TextBox editBox;
	private Command okCommand = new Command("确定", Command.SCREEN, 1);
	private Command backCommand = new Command("返回", Command.BACK, 1);
	private Command addEmotionCommand = new Command("添加表情", Command.SCREEN, 2);
	private Command manageCommand = new Command(
			EmoticonTable.menuLabels[1],
			Command.SCREEN, 4);
	/**
	 * True when receivers, not the loaded group's recipients, name who gets the message.
	 */
	private boolean receiversChosen;
	/**
	 * Gates the send item in the left-key menu.
	 */
	private boolean hasReceivers;
	private int maxLength;
	private String editText;
	/**
	 * Code id from the emoticon or manage screen; sent once as code_ID and then reset to the empty
	 * string.
	 */
	private String codeId = "";

	public ScheduledSmsPage(CompositeComponent canvas, int left, int top, int width,
			int height, Object args) {
		// args must be an Object[] whose first item is the title and whose second is the page to
		// return to; an optional third item is the preset Contact2[] receivers.
		super(canvas, left, top, width, height, (String) ((Object[]) args)[0]);

		Object[] pars = (Object[]) args;
		this.parentPage = (ChatPanel) pars[1];
		if (pars.length > 2) {
			this.receivers = (Contact2[]) pars[2];
		}

		int dateLabelWidth = UiComponent.currentFont.stringWidth("年  月  日");
		int offset = 0;
		this.dateItem = new DateField(this, left, top, width, height, "年  月  日");
		int y = 0 + this.dateItem.getHeight();
		this.timeItem = new TimeItem(this, left, top, width, height, "24小时制");
		this.timeItem.setTime(CommonUtils.formatNowTime((String) null,
				(String) null, ":").substring(0, 5));
		// default send time is half an hour from now
		int minIncrease = this.timeItem.getMinute() + 30;
		int hour = this.timeItem.getHour();
		int year = this.dateItem.getYear();
		int month = this.dateItem.getMonth();
		int day = this.dateItem.getDay();
		if (minIncrease >= 60) {
			minIncrease -= 60;
			hour++;
			if (hour >= 24) {
				hour -= 24;
				day++;
				if (day > CommonUtils.daysInMonth(year, month)) {
					day -= CommonUtils.daysInMonth(year, month);
					month++;
					if (month > 12) {
						month -= 12;
						year++;
					}
				}
			}

			this.timeItem.setMinute(Integer.toString(minIncrease));
			this.timeItem.setHour(Integer.toString(hour));
			this.dateItem.setDay(Integer.toString(day));
			this.dateItem.setMonth(Integer.toString(month));
			this.dateItem.setYear(Integer.toString(year));
		} else {
			this.timeItem.setMinute(Integer.toString(minIncrease));
		}

		int timeLabelWidth = UiComponent.currentFont.stringWidth("24小时制");
		int labelWidth = timeLabelWidth > dateLabelWidth ? timeLabelWidth
				: dateLabelWidth;
		y += this.timeItem.getHeight();

		this.contentItem = new WrappedTextItem(this, left, top, width, height,
				"定时短信内容：", 0);
		y += this.contentItem.getHeight();

		this.messageField = new EditField(this, "", (String) null, left, top,
				width, height);
		this.messageField.enterEditState(1);
		// The length limit comes from a stored account value; a non-numeric value makes
		// Integer.valueOf throw, and without an entry the limit is 350.
		if (PrinofenContext.getPrinofenAgent().findAccount(Constants.SMS_MAX_LENGTH,
				10) != null) {
			this.maxLength = Integer.valueOf(
					((KeyValue) PrinofenContext.getPrinofenAgent().findAccount(
							Constants.SMS_MAX_LENGTH, 10)).getValue())
					.intValue();
		} else {
			this.maxLength = 350;
		}

		this.messageField.setMaxLength(this.maxLength);
		y += this.messageField.getHeight();

		StringBuffer receiverLabel = new StringBuffer();
		receiverLabel.append("接收人");
		receiverLabel.append("(");
		if (this.receivers == null) {
			receiverLabel.append("0");
		} else {
			this.receiversChosen = true;
			this.hasReceivers = true;
			receiverLabel.append(String.valueOf(this.receivers.length));
		}

		receiverLabel.append("位");
		receiverLabel.append(")");
		this.receiverItem = new LabelButton(this, left, top,
				receiverLabel.toString());
		// totalHeight is the stacked height of all five items; y only feeds this sum, while the
		// real positions are laid out through offset below.
		int totalHeight = y + this.receiverItem.getHeight();

		// Spare vertical space is split into sixths: one sixth goes above the date field and four
		// sixths push the receiver button down. With 60 pixels spare, the date field starts at 10
		// and the receiver shifts by 40.
		if (this.getContentHeight() > totalHeight) {
			offset = (this.getContentHeight() - totalHeight) / 6;
		}

		this.dateItem.setMaxWidth(labelWidth);
		this.dateItem.setY(offset);
		offset += this.dateItem.getHeight();
		this.timeItem.setLabelWidth(labelWidth);
		this.timeItem.setY(offset);
		offset += this.timeItem.getHeight();
		if (this.getContentHeight() > totalHeight) {
			this.receiverItem
					.shiftTop((this.getContentHeight() - totalHeight) / 6 << 2);
		}

		this.contentItem.setX(25);
		this.contentItem.setY(offset);
		offset += this.contentItem.getHeight();
		this.messageField.setWidth(width - 30);
		// The field is 30 pixels narrower than the page and centred with a 2 pixel nudge; for
		// width 240 it is 210 wide at x 17.
		this.messageField.setX((width - this.messageField.getWidth() >> 1) + 2);
		this.messageField.setY(offset);
		offset += this.messageField.getHeight();
		this.receiverItem.setX(width - this.receiverItem.getWidth() >> 1);
		this.receiverItem.extendHeight(5);
		this.receiverItem.setY(offset);
		offset += this.receiverItem.getHeight();
		// Date and time rows share a width of the date text, the label and 45 pixels, centred only
		// when that fits inside the page.
		int itemWidth = UiComponent.currentFont.stringWidth(this.dateItem.getDate())
				+ UiComponent.currentFont.stringWidth("年  月  日") + 45;
		if (width > itemWidth) {
			this.dateItem.setWidth(itemWidth);
			this.dateItem.setX(width - this.dateItem.getWidth() >> 1);
			this.timeItem.setWidth(itemWidth);
			this.timeItem.setX(width - this.dateItem.getWidth() >> 1);
		}

		this.addChild(this.dateItem);
		this.addChild(this.timeItem);
		this.addChild(this.messageField);
		this.addChild(this.contentItem);
		this.addChild(this.receiverItem);
		// The menu is sized for two rows, matching the most items onLeftKey adds.
		this.menu = new PopupMenu(this, 0, 500, 0,
				PopupMenu.calcItemHeight(2) + 7);
		this.setLeftText("选项");
		this.setRightText("返回");
	}

	public final void dispatchEvent(Message2 event) {
		switch (event.getType()) {
		case 229:
			// Re-dispatches as event 47 so both paths open the same editor.
			this.dispatchEvent(new Message2(47));
			break;
		case 138:
			ConfirmDialog dateDialog = new ConfirmDialog(this.getOwner(), 0, "确定",
					new Message2(11), "请输入正确的日期");
			Message2 dateFloater = new Message2(13);
			dateFloater.setParam("floater", dateDialog);
			this.getOwner().dispatchEvent(dateFloater);
			break;
		case 47:
			// The cached TextBox is reused unless it was discarded by the back command or its
			// limit or input constraints no longer match the message field; a new one starts from
			// the field's current text.
			if (this.editBox == null
					|| this.maxLength != this.editBox.getMaxSize()
					|| this.messageField.getConstraints().intValue() != this.editBox
							.getConstraints()) {
				this.editBox = new TextBox("信息编辑", this.messageField.getText(),
						this.maxLength, this.messageField.getConstraints());
				this.editBox.addCommand(this.okCommand);
				this.editBox.addCommand(this.backCommand);
				this.editBox.addCommand(this.addEmotionCommand);
				this.editBox.addCommand(this.manageCommand);
				this.editBox.setCommandListener(this);
			}

			this.showScreen(this.editBox);
			break;
		case 48:
			if (this.dateItem.isEditing()) {
				this.dateEditing = true;
				this.setRightText("取消");
			} else {
				this.dateEditing = false;
				this.setRightText("返回");
			}
			break;
		case 60:
			// Result from the emoticon or manage screen: either plain replacement text, or a pair
			// of text and code id. editBox must already exist here.
			Object text;
			if ((text = event.getParam("object")) != null) {
				if (text instanceof String[]) {
					this.editText = ((String[]) text)[0];
					this.codeId = ((String[]) text)[1];
					this.editBox.setString(this.editText);
				} else {
					this.editBox.setString((String) text);
				}
			}
			break;
		case 102:
			PopupMenu selectedMenu = (PopupMenu) event.getParam("object");
			Object selectedItem = selectedMenu.getSelectedText();
			if (!"发送".equals(selectedItem)) {
				if ("短信管理".equals(selectedItem)) {
					ActionCodes.reportEntry(98);
					this.pendingPage = null;
					Hashtable pageParams = new Hashtable(1);
					pageParams.put("page", this);
					this.getOwner().dispatchEvent(this.createTargetEvent(104, pageParams));
				}
			} else {
				// Both times become yyyyMMddHHmm numbers, so subtraction gives a digit distance
				// rather than minutes.
				ActionCodes.reportEntry(97);
				Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
				int year = this.dateItem.getYear();
				int day = this.dateItem.getDay();
				int month = this.dateItem.getMonth();
				int hour = this.timeItem.getHour();
				int minute = this.timeItem.getMinute();
				int nowYear = calendar.get(1);
				int nowMonth = calendar.get(2) + 1;
				int nowDay = calendar.get(5);
				int nowHour = calendar.get(11);
				int nowMinute = calendar.get(12);
				int adjust = 0;
				// both times are built as yyyyMMddHHmm numbers for comparison
				StringBuffer target = new StringBuffer();
				StringBuffer now = new StringBuffer();
				target.append(Integer.toString(year));
				if (Integer.toString(month).length() == 1) {
					target.append("0" + Integer.toString(month));
				} else {
					target.append(Integer.toString(month));
				}

				if (Integer.toString(day).length() == 1) {
					target.append("0" + Integer.toString(day));
				} else {
					target.append(Integer.toString(day));
				}

				if (Integer.toString(hour).length() == 1) {
					target.append("0" + Integer.toString(hour));
				} else {
					target.append(Integer.toString(hour));
				}

				if (Integer.toString(minute).length() == 1) {
					target.append("0" + Integer.toString(minute));
				} else {
					target.append(Integer.toString(minute));
				}

				now.append(Integer.toString(nowYear));
				if (Integer.toString(nowMonth).length() == 1) {
					now.append("0" + Integer.toString(nowMonth));
				} else {
					now.append(Integer.toString(nowMonth));
				}

				if (Integer.toString(nowDay).length() == 1) {
					now.append("0" + Integer.toString(nowDay));
				} else {
					now.append(Integer.toString(nowDay));
				}

				if (Integer.toString(nowHour).length() == 1) {
					now.append("0" + Integer.toString(nowHour));
				} else {
					now.append(Integer.toString(nowHour));
				}

				// Crossing an hour skips minutes 60 to 99 in this encoding. From now 1050 to
				// target 1105 the distance is 55, but adding 40 to now makes it 15, so the
				// 15-minute minimum below still applies.
				if (nowMinute >= 45) {
					adjust += 40;
				}

				if (Integer.toString(nowMinute).length() == 1) {
					now.append("0" + Integer.toString(nowMinute));
				} else {
					now.append(Integer.toString(nowMinute));
				}

				long targetTime = Long.parseLong(target.toString());
				long nowTime = Long.parseLong(now.toString());
				// One year moves the number by 100000000, so a larger distance means the target is
				// more than a year ahead.
				if (targetTime - nowTime > 100000000L) {
					ConfirmDialog dialog = new ConfirmDialog(this.getOwner(), 0,
							"确定", new Message2(11), "不能设置超过一年后的时间。");
					Message2 floater = new Message2(13);
					floater.setParam("floater", dialog);
					this.getOwner().dispatchEvent(floater);
					break;
				}

				// The target must be at least 15 units past now (plus the hour adjustment); each
				// failed check shows a dialog and breaks without sending.
				if (targetTime - (nowTime + (long) adjust) < 15L) {
					ConfirmDialog dialog = new ConfirmDialog(this.getOwner(), 0,
							"确定", new Message2(11), "请设置比当前更晚的时间。");
					Message2 floater = new Message2(13);
					floater.setParam("floater", dialog);
					this.getOwner().dispatchEvent(floater);
					break;
				}

				if ("".equals(this.messageField.getText())) {
					ConfirmDialog dialog = new ConfirmDialog(this.getOwner(), 0,
							"确定", new Message2(11), "请输入定时短信内容");
					Message2 floater = new Message2(13);
					floater.setParam("floater", dialog);
					this.getOwner().dispatchEvent(floater);
					break;
				}

				// The entered time passes through shiftBack8Hours, and its five parts are joined
				// as y-m-d h:m:00 for the request.
				String[] timeParts = CommonUtils.shiftBack8Hours(year, month,
						day, hour, minute);
				String sendTime = timeParts[0] + "-" + timeParts[1] + "-"
						+ timeParts[2] + " " + timeParts[3] + ":"
						+ timeParts[4] + ":" + "00";
				// With no loaded record, receivers must be set; the send item is offered only when
				// hasReceivers is true, which in this path comes from receivers.
				if (this.group == null) {
					Request request = new Request(231,
							(PrinofenHomePage) this.getOwner());
					String[] uris = new String[this.receivers.length];
					StringBuffer names = new StringBuffer();
					String[] userIds = new String[this.receivers.length];
					String[] sids = new String[this.receivers.length];

					// Names are joined with commas in receiver order, parallel to the uri, id and
					// sip arrays.
					for (int i = 0; i < this.receivers.length; ++i) {
						uris[i] = this.receivers[i].getUri();
						userIds[i] = this.receivers[i].getId();
						sids[i] = this.receivers[i].getSipUri();
						if (i != 0) {
							names.append(",");
						}

						names.append(this.receivers[i].getShowName());
					}

					request.setParam("time", sendTime);
					request.setParam("receipt-names", names.toString());
					request.setParam("receiver-uri", uris);
					request.setParam("message", this.messageField.getText());
					request.setParam("receiver-user-id", userIds);
					request.setParam("sid", sids);
					if (!"".equals(this.codeId)) {
						request.setParam("code_ID", this.codeId);
						request.setParam("platform", "JE2.0-GENERIC-COMMON");
						this.codeId = "";
					}

					PrinofenContext.getPrinofenAgent().enqueue(request);
				} else {
					Request request = new Request(235,
							(PrinofenHomePage) this.getOwner());
					String[] groupUris = null;
					int count;
					// For a loaded record the receivers come from picked contacts if any were
					// chosen, otherwise from the record's recipients, admins and members arrays.
					if (!this.receiversChosen) {
						groupUris = this.group.getRecipients();
						count = groupUris.length;
					} else {
						count = this.receivers.length;
					}

					String[] uris = new String[count];
					StringBuffer names = new StringBuffer();
					String[] userIds = new String[count];
					String[] sids = new String[count];
					if (this.receiversChosen) {
						for (int i = 0; i < count; ++i) {
							uris[i] = this.receivers[i].getUri();
							userIds[i] = this.receivers[i].getId();
							sids[i] = this.receivers[i].getSipUri();
							if (i != 0) {
								names.append(",");
							}

							names.append(this.receivers[i].getShowName());
						}
					} else {
						uris = groupUris;
						userIds = this.group.getAdmins();
						sids = this.group.getMembers();
						names.append(this.group.getName());
					}

					request.setParam("time", sendTime);
					request.setParam("receipt-names", names.toString());
					request.setParam("receiver-uri", uris);
					request.setParam("message", this.messageField.getText());
					request.setParam("id", this.group.getId());
					request.setParam("type", "0");
					request.setParam("receiver-user-id", userIds);
					request.setParam("sid", sids);
					if (!"".equals(this.codeId)) {
						request.setParam("code_ID", this.codeId);
						request.setParam("platform", "JE2.0-GENERIC-COMMON");
						this.codeId = "";
					}

					PrinofenContext.getPrinofenAgent().enqueue(request);
				}

				// The dialog's event 226 returns to the parent page once the user confirms; the
				// floater event goes to the owner through the default case.
				ConfirmDialog doneDialog = new ConfirmDialog(this, 0, "确定",
						new Message2(226), (String) null, (Message2) null,
						"定时短信发送完毕！");
				Message2 doneFloater = new Message2(13);
				doneFloater.setParam("floater", doneDialog);
				this.dispatchEvent(doneFloater);
			}
			break;
		case 224:
			if (this.timeItem.isEditing()) {
				this.timeEditing = true;
				this.setRightText("取消");
			} else {
				this.timeEditing = false;
				this.setRightText("返回");
			}
			break;
		case 225:
			ConfirmDialog lateDialog = new ConfirmDialog(this.getOwner(), 0, "确定",
					new Message2(11), "请设置比当前更晚的时间。");
			Message2 lateFloater = new Message2(13);
			lateFloater.setParam("floater", lateDialog);
			this.getOwner().dispatchEvent(lateFloater);
			break;
		case 226:
			// The container title is restored before navigating back: the chat page's tag, or
			// empty for any other parent.
			if (this.parentPage instanceof ChatPage) {
				Prinofen.s_pageContainer
						.setTitle(((ChatPage) this.parentPage).getTag());
			} else {
				Prinofen.s_pageContainer.setTitle("");
			}

			this.getOwner().dispatchEvent(
					this.createNavigationEvent(this.parentPage));
			break;
		case 227:
			// Loading a record replaces picked contacts and fills every field from it; pendingPage
			// is set only when the event names a page, and it is where the right key later leads.
			this.receiversChosen = false;
			Hashtable params = (Hashtable) event.getParam("object");
			this.group = (MessageRow) params.get("name");
			if ((ChatPanel) params.get("page") != null) {
				this.pendingPage = (ChatPanel) params.get("page");
			}

			int count;
			if ((count = this.group.getRecipients().length) > 0) {
				this.hasReceivers = true;
			} else {
				count = 0;
				this.hasReceivers = false;
			}

			this.dateItem.setDate(this.group.getDateText());
			this.timeItem.setTime(this.group.getTime());
			this.messageField.setText(this.group.getMessage());
			StringBuffer label;
			(label = new StringBuffer()).append("接收人");
			label.append("(");
			label.append(String.valueOf(count));
			label.append("位");
			label.append(")");
			this.receiverItem.setLabel(label.toString());
			break;
		case 114:
			// Already selected uris are passed to the friend picker so it can preselect them; with
			// neither contacts nor a record it gets null.
			String[] selectedUris = null;
			if (this.receiversChosen) {
				selectedUris = new String[this.receivers.length];

				for (int i = 0; i < selectedUris.length; ++i) {
					selectedUris[i] = this.receivers[i].getUri();
				}
			} else if (this.group != null) {
				selectedUris = this.group.getRecord().getMembers();
			}

			// The target event has no case here, so it reaches the owner through the default
			// branch.
			this.dispatchEvent(this.createTargetEvent(20,
					new Object[] { "选择好友-定时短信", this, (String) null, "true",
							selectedUris }));
			break;
		case 126:
			// Picker result; an empty array leaves the count at 0 and hides the send item.
			this.receiversChosen = true;
			this.receivers = (Contact2[]) event.getParam("object");
			if (this.receivers.length > 0) {
				this.hasReceivers = true;
			} else {
				this.hasReceivers = false;
			}
			StringBuffer receiverLabel;
			(receiverLabel = new StringBuffer()).append("接收人");
			receiverLabel.append("(");
			receiverLabel.append(String.valueOf(this.receivers.length));
			receiverLabel.append("位");
			receiverLabel.append(")");
			this.receiverItem.setLabel(receiverLabel.toString());
			break;
		default:
			this.getOwner().dispatchEvent(event);
		}

	}

	protected final void onLeftKey() {
		// The menu is rebuilt on each press, so the send item follows the current hasReceivers
		// value.
		this.menu.clearItems();
		if (this.hasReceivers) {
			this.menu.addItem("发送", false);
		}

		this.menu.addItem("短信管理", false);
		this.menu.setWidth(this.width);
		this.menu.setMaxHeight(PopupMenu.calcItemHeight(2) + 7);
		this.menu.relayout();
		// Places the menu just above the bottom row of the screen.
		this.menu.setY(Prinofen.getScreenHeight() - getRowHeight() - this.menu.getHeight());
		this.getOwner().dispatchEvent(
				this.createFloaterEvent(this.menu));
	}

	protected final void onRightKey() {
		// The right key first cancels date editing, then time editing; only when neither is active
		// does it leave the page.
		StringBuffer label;
		if (this.dateEditing) {
			this.setRightText("返回");
			this.dateEditing = false;
			this.dateItem.setEditing(this.dateEditing);
		} else if (this.timeEditing) {
			this.setRightText("返回");
			this.timeEditing = false;
			this.timeItem.setEditing(this.timeEditing);
		} else if (this.pendingPage == null) {
			if (this.parentPage instanceof ChatPage) {
				Prinofen.s_pageContainer
						.setTitle(((ChatPage) this.parentPage).getTag());
			} else {
				Prinofen.s_pageContainer.setTitle("");
			}

			this.getOwner()
					.dispatchEvent(this.createNavigationEvent(this.parentPage));
		} else {
			// Leaving a loaded record resets the form: the receiver count shows the picked
			// contacts, the date and time return to now plus 30 minutes, the text is cleared, and
			// pendingPage and group are dropped after navigating.
			int count = 0;
			if (this.receivers != null) {
				this.receiversChosen = true;
				if (this.receivers.length > 0) {
					count = this.receivers.length;
					this.hasReceivers = true;
				} else {
					this.hasReceivers = false;
				}
			} else {
				this.hasReceivers = false;
			}

			(label = new StringBuffer()).append("接收人");
			label.append("(");
			label.append(String.valueOf(count));
			label.append("位");
			label.append(")");
			// The label is assigned directly here rather than through setLabel as elsewhere.
			this.receiverItem.label = label.toString();
			this.dateItem.reset();
			this.timeItem.setTime(CommonUtils.formatNowTime((String) null,
					(String) null, ":").substring(0, 5));
			int minute = this.timeItem.getMinute() + 30;
			int hour = this.timeItem.getHour();
			int year = this.dateItem.getYear();
			int month = this.dateItem.getMonth();
			int day = this.dateItem.getDay();
			if (minute >= 60) {
				minute -= 60;
				hour++;
				if (hour >= 24) {
					hour -= 24;
					day++;
					if (day > CommonUtils.daysInMonth(year, month)) {
						day -= CommonUtils.daysInMonth(year, month);
						month++;
						if (month > 12) {
							month -= 12;
							year++;
						}
					}
				}

				this.timeItem.setMinute(Integer.toString(minute));
				this.timeItem.setHour(Integer.toString(hour));
				this.dateItem.setDay(Integer.toString(day));
				this.dateItem.setMonth(Integer.toString(month));
				this.dateItem.setYear(Integer.toString(year));
			} else {
				this.timeItem.setMinute(Integer.toString(minute));
			}

			this.messageField.setText("");
			Prinofen.s_pageContainer.setTitle("编辑");
			this.getOwner().dispatchEvent(
					this.createNavigationEvent(this.pendingPage));
			this.pendingPage = null;
			this.group = null;
		}

	}

	public final void commandAction(Command command, Displayable displayable) {
		Hashtable params;
		String insertText;
		// A null displayable comes from a list screen; text is inserted at the caret unless the
		// command is back, which inserts nothing.
		if (displayable == null) {
			insertText = "";
			StringBuffer buffer = new StringBuffer(this.editBox.getString());
			if (command != this.backCommand) {
				insertText = ((List) null).getString(
						((List) null).getSelectedIndex());
				ActionCodes.reportEntry(51);
			}

			int remaining;
			// Insertion is clipped to the space left: with a limit of 350, 345 characters typed
			// and 8 to insert, only the first 5 go in.
			if ((remaining = this.maxLength - buffer.length()) > 0
					&& !CommonUtils.isBlank(insertText)) {
				if (remaining < insertText.length()) {
					insertText = insertText.substring(0, remaining);
				}

				buffer.insert(this.editBox.getCaretPosition(), insertText);
				this.editBox.setString(buffer.toString());
			}

			this.showScreen(this.editBox);
		} else if (this.editBox == displayable) {
			// The emoticon and manage commands hand the text, caret and limit to another screen
			// and hide the box; their result returns through case 60.
			if (command == this.addEmotionCommand) {
				params = new Hashtable(5);

				params.put("page", this);
				params.put("ui", "true");
				params.put("聊天", new StringBuffer(this.editBox.getString()));
				params.put("/", new Integer(this.editBox.getCaretPosition()));
				params.put("0", new Integer(this.maxLength));
				this.dispatchEvent(this.createTargetEvent(19, params));
				this.showScreen((Displayable) null);
			} else if (command == this.manageCommand) {
				ActionCodes.reportEntry(115);
				params = new Hashtable(5);

				params.put("page", this);
				params.put("ui", "true");
				params.put("/", new Integer(this.editBox.getCaretPosition()));
				params.put("聊天", new StringBuffer(this.editBox.getString()));
				params.put("0", new Integer(this.maxLength));
				this.dispatchEvent(this.createTargetEvent(108, params));
				this.showScreen((Displayable) null);
			} else if (command == this.okCommand) {
				// Only OK copies the edited text into the message field.
				this.messageField.setText(this.editBox.getString());
				this.showScreen((Displayable) null);
			} else if (command == this.backCommand) {
				// Dropping the box makes the next edit rebuild it from the message field,
				// discarding unconfirmed changes.
				this.editBox = null;
				this.showScreen((Displayable) null);
			}
		}

	}
}
