/*
 * Labelled time field that shows timeText as "HH:mm" inside a rounded box and edits it through a
 * numeric TextBox. Key 11 toggles an editing mode in which keys 14 and 15 cycle between the hour
 * and minute fields. Pressing 11 again opens the TextBox for the chosen field, and a tap on either
 * field of a focused item opens it directly. openEditor hands the box to the owner in a type 55
 * Message2, and commandAction applies the typed value on OK, then sends a plain type 55 message.
 * setTime must run before painting or editing, since timeText starts null.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * 时间选择控件，包含时和分两个字段。
 * 选择要修改的字段后弹出输入框进行修改。
 */
public final class TimeItem extends UiComponent implements CommandListener {

	/** 编辑器确定命令 */
	private Command okCommand;
	/** 编辑器返回命令 */
	private Command backCommand;
	/** 输入框 */
	private TextBox tb;
	/** 每个字段的最大长度 */
	private static final int[] fieldLengths = { 2, 2 };
	/** 当前显示的时间文本 */
	private String timeText;
	/** 是否处于编辑模式 */
	private boolean editing;
	/** 组件是否获得焦点 */
	private boolean focused;
	/** 标签显示宽度，不大于0表示自动计算 */
	private int valueWidth;
	/** 内部宽度 */
	private int innerWidth;
	/** 当前选中的字段索引：0=时，1=分 */
	private int fieldIndex;
	/** 标签文本显示区域 */
	private WrappedTextItem valueField;
	/** 内部显示区域相对组件左侧的X偏移 */
	private int valueX;
	/** 内部显示区域高度 */
	private int innerHeight;

	/**
	 * 构造时间选择项。
	 *
	 * @param owner 所属复合组件
	 * @param x 左侧X坐标
	 * @param y 顶部Y坐标
	 * @param w 组件宽度
	 * @param h 组件高度
	 * @param label 初始标签文本
	 */
	public TimeItem(CompositeComponent owner, int x, int y, int w, int h, String label) {
		super(owner, x, y, w, h);
		// A value of -1 makes paint compute the label width from the component width.
		this.valueWidth = -1;
		this.okCommand = new Command("确定", 1, 1);
		this.backCommand = new Command("返回", 2, 1);
		this.valueField = new WrappedTextItem(owner, this.x, this.y, this.width, this.height, label, 2);
		// Height is fixed at fontHeight + 13 whatever h was passed; paint takes 7 off it for the
		// box height.
		this.height = fontHeight + 7 + 6;
	}

	/** 时间选择项可获得焦点。 */
	public final boolean isSelectable() {
		return true;
	}

	/** 最小高度为字高加2像素。 */
	protected final int getMinHeight() {
		return fontHeight + 2;
	}

	/**
	 * 处理按键：切换编辑状态，并在编辑状态下于时、分字段间移动。
	 *
	 * @see UiComponent#handleKey
	 */
	public final int handleKey(int keyCode) {
		// 编辑状态下拦截按键16、17
		if ((keyCode == 16 && keyCode != 2 || keyCode == 17 && keyCode != 8) && editing) {
			return 1;
		}
		// Pressing 11 while editing opens the editor for the selected field before editing is
		// switched off; from idle it switches editing on. Either way event 224 is sent and the
		// selection resets to hour.
		if (keyCode == 11 && keyCode != 5) {
			if (editing) {
				switch (this.fieldIndex) {
					case 0:
						openEditor("hour");
						break;
					case 1:
						openEditor("minute");
						break;
					default:
						break;
				}
				this.fieldIndex = 0;
			}
			this.editing = !this.editing;
			sendEvent(224, this);
			this.fieldIndex = 0;
			return 3;
		}
		if (editing) {
			if (keyCode != 14 && keyCode != 15) {
				// In editing mode only 14 and 15 are consumed; other keys return 0 unhandled.
				return 0;
			}
			if (keyCode == 14) {
				// Both directions wrap across the two fields: 14 on hour selects minute, and 15 on
				// minute selects hour.
				this.fieldIndex--;
				if (this.fieldIndex < 0) {
					this.fieldIndex = 1;
				}
			} else if (keyCode == 15) {
				this.fieldIndex++;
				if (this.fieldIndex > 1) {
					this.fieldIndex = 0;
				}
			}
			return 3;
		}
		return 0;
	}

	/**
	 * @see UiComponent#handlePointerDrag
	 */
	public final int handlePointerDrag(int x, int y) {
		return 0;
	}

	/**
	 * 处理触屏点击事件，点击时间字段区域打开编辑器。
	 *
	 * @see UiComponent#handlePointerPress
	 */
	public final int handlePointerPress(int x, int y) {
		// Hit areas use valueX, innerWidth and innerHeight from the latest paint, so they are zero
		// until the first paint. A tap inside the box opens an editor only when paint set focused,
		// and always leaves editing mode.
		if (CommonUtils.isInRect(x, y, this.x + this.valueX, this.y, this.innerWidth, this.innerHeight)) {
			if (this.focused) {
				int fieldX = this.x + this.valueX + 4;
				int vOffset = (this.innerHeight - this.fontHeight) >> 1;
				int fieldY = this.y + vOffset;
				int fieldH = this.innerHeight - (vOffset << 1);
				if (CommonUtils.isInRect(x, y, fieldX, fieldY, currentFont.stringWidth("00"), fieldH)) {
					openEditor("hour");
				} else if (CommonUtils.isInRect(x, y, fieldX + currentFont.stringWidth("00:"), fieldY, currentFont.stringWidth("00"), fieldH)) {
					openEditor("minute");
				}
			}
			this.editing = false;
			return 3;
		}
		return 0;
	}

	/**
	 * @see UiComponent#handlePointerRelease
	 */
	public final int handlePointerRelease(int x, int y) {
		return 0;
	}

	/**
	 * 设置小时值，自动补零为两位数。
	 *
	 * @param hour 小时字符串（0-23）
	 */
	public final void setHour(String hour) {
		// Out-of-range or non-numeric input sends event 225 and leaves the time unchanged; valid
		// input is padded, e.g. "7" with minute 5 becomes "07:05".
		if (CommonUtils.isNumeric(hour) && Integer.parseInt(hour) < 24 && Integer.parseInt(hour) >= 0) {
			if (hour.length() == 0) {
				hour = "00";
			} else if (hour.length() == 1) {
				hour = "0" + hour;
			}
			String min = "" + getMinute();
			if (min.length() == 0) {
				min = "00";
			} else if (min.length() == 1) {
				min = "0" + min;
			}
			setTime(hour + ":" + min);
		} else {
			sendEvent(225, this);
		}
	}

	/**
	 * 设置分钟值，自动补零为两位数。
	 *
	 * @param minute 分钟字符串（0-59）
	 */
	public final void setMinute(String minute) {
		if (CommonUtils.isNumeric(minute) && Integer.parseInt(minute) < 60 && Integer.parseInt(minute) >= 0) {
			if (minute.length() == 0) {
				minute = "00";
			} else if (minute.length() == 1) {
				minute = "0" + minute;
			}
			// getHour gives an unpadded int, which setTime pads again, e.g. hour 7 and "9" give
			// "07:09".
			setTime(getHour() + ":" + minute);
		} else {
			sendEvent(225, this);
		}
	}

	/**
	 * 获取当前小时值。
	 *
	 * @return 小时数（0-23）
	 */
	public final int getHour() {
		// Parses the digits before the colon, e.g. "07:05" gives 7.
		int h = this.timeText.indexOf(":");
		return Integer.valueOf(this.timeText.substring(0, h)).intValue();
	}

	/**
	 * 获取当前分钟值。
	 *
	 * @return 分钟数（0-59）
	 */
	public final int getMinute() {
		int m = this.timeText.indexOf(":");
		return Integer.valueOf(this.timeText.substring(m + 1, this.timeText.length())).intValue();
	}

	/**
	 * 设置完整时间文本。
	 *
	 * @param timeStr 时间字符串，格式为"HH:mm"
	 */
	public final void setTime(String timeStr) {
		String hour = "";
		String min = "";
		// timeStr must contain a colon, otherwise substring(0, -1) throws; each side is padded to
		// two characters, e.g. "7:5" becomes "07:05" and ":" becomes "00:00".
		int m = timeStr.indexOf(":");
		hour = timeStr.substring(0, m);
		min = timeStr.substring(m + 1);
		if (hour.length() == 0) {
			hour = "00";
		} else if (hour.length() == 1) {
			hour = "0" + hour;
		}
		if (min.length() == 0) {
			min = "00";
		} else if (min.length() == 1) {
			min = "0" + min;
		}
		this.timeText = hour + ":" + min;
	}

	/** 判断是否处于编辑模式。 */
	public final boolean isEditing() {
		return this.editing;
	}

	/** 设置编辑模式。 */
	public final void setEditing(boolean editing) {
		this.editing = editing;
		this.fieldIndex = 0;
	}

	/**
	 * 打开编辑器输入框修改时间字段。
	 *
	 * @param type "hour"表示编辑小时，"minute"表示编辑分钟
	 */
	private void openEditor(String type) {
		int maxLen = 0;
		String title = "";
		String text = "";
		if ("hour".equals(type)) {
			maxLen = fieldLengths[0];
			title = "时";
			text = "" + getHour();
		} else if ("minute".equals(type)) {
			maxLen = fieldLengths[1];
			title = "分";
			text = "" + getMinute();
		}
		// One TextBox is reused while its maximum size and constraints (2, TextField.NUMERIC)
		// match; both fields allow 2 characters, so after the first call only the title and text
		// change.
		if (this.tb == null || maxLen != this.tb.getMaxSize() || 2 != this.tb.getConstraints()) {
			this.tb = new TextBox(title, text, maxLen, 2);
		} else {
			this.tb.setTitle(title);
			this.tb.setString(text);
		}
		if (this.tb != null) {
			// Adding a command that a Displayable already holds has no effect, so repeated calls
			// on the reused box do not duplicate commands.
			this.tb.addCommand(this.okCommand);
			this.tb.addCommand(this.backCommand);
			this.tb.setCommandListener(this);
			// The owner receives the box under the "target" key of a type 55 message;
			// commandAction sends type 55 again without it.
			Message2 msg = new Message2(55);
			msg.setParam("target", this.tb);
			getOwner().dispatchEvent(msg);
		}
	}

	/**
	 * 设置标签区域显示宽度。
	 *
	 * @param width 显示宽度，不大于0表示自动计算
	 */
	public final void setLabelWidth(int width) {
		// Caps the label so the box keeps at least 30 + 10 + 6 px plus a colon's width; the same
		// sum gives paint's automatic width.
		int max = this.width - 30 - 10 - currentFont.stringWidth(":") - 6;
		if (width > max) {
			width = max;
		}
		this.valueWidth = width;
	}

	/**
	 * @see UiComponent#paint
	 */
	public final boolean paint(Graphics g, int startY, boolean hasFocus) {
		boolean dirty = false;
		// Automatic width example: width 200 and a 12 px full-width colon give 200 - 30 - 10 - 12
		// - 6 = 142.
		int tw = this.valueWidth > 0 ? this.valueWidth : this.width - 30 - 10 - currentFont.stringWidth("：") - 6;
		this.valueField.setWidth(tw);
		// Any amount by which valueWidth exceeds the width the label field reports shifts the
		// label right.
		int ww = this.valueWidth > 0 ? this.valueWidth - this.valueField.getWidth() : 0;
		this.valueField.setX(this.x + ww);
		if (this.valueField.getText().length() > 0) {
			// The box starts after the label and its colon; with an empty label it starts 3 px in.
			this.valueX = ww + this.valueField.getWidth() + currentFont.stringWidth("：");
		} else {
			this.valueX = 3;
		}
		this.innerWidth = this.width - this.valueX - 10;
		// Box height leaves a 7 px margin; e.g. fontHeight 12 gives height 25 and box height 18.
		this.innerHeight = this.height - 7;
		int oldX = g.getClipX();
		int oldY = g.getClipY();
		int oldW = g.getClipWidth();
		int oldH = g.getClipHeight();
		int fx = this.x + this.valueX;
		int fy = this.y + startY;
		this.valueField.setY(this.y + 3);
		dirty |= this.valueField.paint(g, startY, false);
		// Restores the caller's clip after the label paint, then narrows it to this component.
		g.setClip(oldX, oldY, oldW, oldH);
		g.clipRect(this.x, this.y + startY, this.width, this.height);
		// Kept for the next tap in handlePointerPress.
		this.focused = hasFocus && !this.editing;
		if (this.valueField.getText().length() > 0) {
			g.drawString("：", this.valueField.getX() + this.valueField.getWidth(), this.valueField.getY() + startY, 0);
		}

		g.setColor(Palette.getColor(27));
		g.fillRoundRect(fx, fy, this.innerWidth, this.innerHeight, 6, 6);
		
		if (this.focused) {
			g.setColor(Palette.getColor(28));
			g.fillRoundRect(fx, fy, this.innerWidth, this.innerHeight, 6, 6);
		}
		
		int tx = fx + 4;
		// Centres the text vertically: box height 18 and font height 12 give ty 3 and a highlight
		// height of 12.
		int ty = (this.innerHeight - this.fontHeight) >> 1;
		fy += ty;
		int th = this.innerHeight - (ty << 1);
		// While editing with focus, the box is repainted plainly and only the selected field is
		// highlighted: hour over the width of "00", minute after "00:".
		if (hasFocus && this.editing) {
			g.setColor(Palette.getColor(27));
			g.fillRoundRect(fx, fy - ty, this.innerWidth, this.innerHeight, 6, 6);
			g.setColor(Palette.getColor(28));
			switch (this.fieldIndex) {
				case 0:
					g.fillRect(tx, fy, currentFont.stringWidth("00"), th);
					break;
				case 1:
					g.fillRect(tx + currentFont.stringWidth("00:"), fy, currentFont.stringWidth("00"), th);
					break;
				default:
					break;
			}
		}
		g.setColor(hasFocus ? Palette.getColor(19) : Palette.getColor(33));
		g.drawString(this.timeText, tx, fy, 0);
		g.setColor(Palette.getColor(3));
		g.drawRoundRect(fx, fy - ty, this.innerWidth, this.innerHeight, 6, 6);
		return dirty;
	}

	/**
	 * 处理输入框确定/返回命令事件。
	 *
	 * @param cmd 触发的命令
	 * @param disp 当前显示的Displayable
	 */
	public final void commandAction(Command cmd, Displayable disp) {
		if (cmd == this.okCommand) {
			// The shared TextBox is told apart by its title; back skips the update, and both
			// commands end by sending a type 55 message.
			String text = this.tb.getTitle();
			if ("时".equals(text)) {
				setHour(this.tb.getString());
			} else if ("分".equals(text)) {
				setMinute(this.tb.getString());
			}
		}
		getOwner().dispatchEvent(new Message2(55));
	}
}
