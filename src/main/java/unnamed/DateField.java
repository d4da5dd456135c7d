/*
 * A date input component that draws an optional label and colon, then a rounded box showing the
 * date as yyyy-MM-dd, and lets the user change the year, month or day. The Calendar and the
 * dateText string are the shared state: reset seeds both from the clock, paint rebuilds dateText
 * from the Calendar on every draw, and setDate clamps values and writes both. Key presses toggle
 * edit mode and cycle the selected field. Committing a field or tapping it opens a numeric TextBox
 * through owner event 55, and the TextBox's OK command sends the text through setYear, setMonth or
 * setDay into setDate.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

public final class DateField extends UiComponent
        implements CommandListener
{
    //* @formatter:off */
    private static final int[] fieldLengths =
    {
        4,              /* YEAR */
        2,              /* MONTH */
        2,              /* DAY */
    };
    /* @formatter:on */
    //* 字段类型：年，月，日 */
    private static final int YEAR = 0;
    /**
     * These indices are both positions in fieldLengths and values of selectedField; handleKey
     * wraps between YEAR and DAY, so they must stay contiguous from 0.
     */
    private static final int MONTH = 1;
    private static final int DAY = 2;
    //* 编辑类型：年，月，日 */
    private static final String YEAR_EDIT = "year";
    /**
     * openEditor compares its argument against these keys with equals to choose the length, title
     * and starting text.
     */
    private static final String MONTH_EDIT = "month";
    private static final String DAY_EDIT = "day";
    //* 当前选中的字段 */
    private int selectedField;
    //* 日期选择框显示区域x坐标 */
    private int valueX;
    //* 日期选择框显示区域的宽度 */
    private int valueWidth;
    //* 日期选择框显示区域的高度 */
    private int valueHeight;
    //* 最大宽度 */
    private int maxWidth = -1;
    //* 是否正在编辑一个字段 */
    private boolean editing;
    //* 字段获得焦点 */
    private boolean focused;
    //* 提示文字显示 */
    private WrappedTextItem inputField;
    //* 日历对象 */
    private Calendar calendar;
    //* 日期编辑文本框 */
    private TextBox textBox;
    //* 确定命令 */
    private Command okCommand = new Command("\u786e\u5b9a", Command.SCREEN, 1);
    //* 返回命令 */
    private Command backCommand = new Command("\u8fd4\u56de", Command.BACK, 1);
    //* 日期格式：yyyy-MM-dd */
    private String dateText;
    //* 用于各个字段的编辑缓存区 */
    private StringBuffer fieldBuffer;
    /**
     * Scratch buffer that paint uses to build dateText; paint empties it after each draw so the
     * text does not pile up.
     */
    private StringBuffer editBuffer;

    public DateField(CompositeComponent owner, int x, int y, int width, int height,
            String title)
    {
        super(owner, x, y, width, height);
        // The label is built from the caller's bounds before height is replaced below.
        inputField = new WrappedTextItem(owner, this.x, this.y, this.width, this.height, title, 2);
        // One text line plus 13 pixels; paint makes the value box 7 pixels shorter, so the box is
        // fontHeight + 6 tall.
        this.height = fontHeight + 7 + 6;
        // The getters parse dateText, so reset must run before any of them is called.
        reset();
    }

    /**
     * Replaces the Calendar with one at the current time and writes dateText with the month and
     * day zero-padded to two digits, so month 3 becomes 03 while 11 stays 11.
     */
    public final void reset()
    {
        calendar = Calendar.getInstance();
        // Its capacity is the longest field, the four-digit year.
        fieldBuffer = new StringBuffer(fieldLengths[0]);
        editBuffer = new StringBuffer("");
        int year = calendar.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so adding 1 gives 1 to 12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        //* 取当前日期，并格式化日期显示格式 */
        dateText = (new StringBuffer(Integer.toString(year))).append("-").append(
                (month > 9) ? "" : "0").append(Integer.toString(month)).append("-").append((day > 9) ? "" : "0").append(Integer.toString(day)).toString();
    }

    /**
     * Caps the requested width at the default label width that paint uses when no maximum is set:
     * component width minus 40, minus the colon's width, minus 6. With width 200 and a 12-pixel
     * colon the cap is 142.
     */
    public final void setMaxWidth(int w)
    {
        int half = width - 30 - 10;
        half -= currentFont.stringWidth("\uff1a");
        half -= 6;
        if (w > half)
            w = half;
        //* 设置最大宽度 */
        maxWidth = w;
    }

    /**
     * Lays out and draws the label and the value box, rebuilds dateText along the way, and returns
     * what the label's own paint returned. A zero or negative width draws nothing and returns
     * false.
     */
    public final boolean paint(Graphics graphics, int parentY, boolean affectParent)
    {
        if (width <= 0)
        {
            return false;
        }
        /* 设置label大小 */
        inputField.setWidth(maxWidth > 0 ? maxWidth : (width - 30 - 10 - currentFont.stringWidth("\uff1a") - 6));
        /* 设置label位置 */
        int startX = 0;
        // With a maximum set, startX is maxWidth minus the label's reported width, which moves the
        // label so that it ends at maxWidth.
        if (maxWidth > 0)
        {
            startX = maxWidth - inputField.getWidth();
        }
        inputField.setX(x + startX);
        /* 设置显示框位置，有label文本时跟在冒号后面 */
        if (inputField.getText().length() > 0)
        {
            // The box starts right after the label and its full-width colon; with no label text it
            // sits 3 pixels in.
            valueX = startX + inputField.getWidth() + currentFont.stringWidth("\uff1a");
        }
        else
        {
            valueX = 3;
        }
        // Leaves 10 pixels free on the right of the box.
        valueWidth = width - valueX - 10;
        valueHeight = height - 7;
        // The clip is saved here and restored once the label has painted, so whatever clip the
        // label leaves does not limit the rest; it is then narrowed to this component's bounds.
        int saveClipX = graphics.getClipX();
        int saveClipY = graphics.getClipY();
        int saveClipWidth = graphics.getClipWidth();
        int saveClipHeight = graphics.getClipHeight();
        int valueRealX = x + valueX;
        int valueRealY = y + parentY;
        //* 输入框标签及冒号 */
        inputField.setY(y + 3);
        boolean repaint = inputField.paint(graphics, parentY, false);
        graphics.setClip(saveClipX, saveClipY, saveClipWidth, saveClipHeight);
        //* 用于截取绘图位置 */
        graphics.clipRect(x, y + parentY, width, height);
        if (inputField.getText().length() > 0)
        {
            graphics.drawString("\uff1a", inputField.getX() + inputField.getWidth(), inputField.getY() + parentY, 0);
        }
        //* 日期选择框绘制 */
        graphics.setColor(Palette.getColor(27));
        graphics.fillRoundRect(valueRealX, valueRealY, valueWidth, valueHeight, 6, 6);
        // Focus highlight shows only when the parent passes focus and no field is being edited;
        // handlePointerPress reads this flag.
        focused = affectParent && !editing;
        if (focused)
        {
            graphics.setColor(Palette.getColor(28));
            graphics.fillRoundRect(valueRealX, valueRealY, valueWidth, valueHeight, 6, 6);
        }
        //* 从日历解析出缺省的日期，编辑时用编辑缓存区的值替换当前字段 */
        int numYear;
        int numMonth;
        int numDay;
        // Default values come from the Calendar. While editing, the selected field shows
        // fieldBuffer instead, and an empty buffer shows as 0.
        numYear = calendar.get(Calendar.YEAR);
        numMonth = calendar.get(Calendar.MONTH) + 1;
        numDay = calendar.get(Calendar.DAY_OF_MONTH);
        if (editing)
        {
            int buffer = 0;
            if (fieldBuffer.length() > 0)
            {
                buffer = Integer.parseInt(fieldBuffer.toString());
            }
            switch (selectedField)
            {
                case YEAR:
                    numYear = buffer;
                    break;
                case MONTH:
                    numMonth = buffer;
                    break;
                case DAY:
                    numDay = buffer;
                default:
                    break;
            }
        }
        //* yyyy-MM-dd区域绘制 */
        int tmp1 = 4;
        /* 文字垂直偏移 */
        int tmp3 = ((valueHeight - fontHeight) >> 1);
        /* 文字X、Y坐标及高度 */
        int tmp2 = valueRealX + tmp1;
        int tmp4 = valueRealY + tmp3;
        // tmp3 centres the text vertically and tmp5 is the height left between the two margins;
        // with the default box height fontHeight + 6, tmp3 is 3 and tmp5 equals fontHeight.
        int tmp5 = valueHeight - (tmp3 << 1);
        if (affectParent)
        {
            //* 编辑状态下重绘背景，并高亮当前选中的字段 */
            if (editing)
            {
                // Editing clears the focus fill by repainting the plain background, then
                // highlights only the selected field. The field rectangles are measured with
                // stringWidth of "0000", "0000-" and "0000-00-", matching the hit areas in
                // handlePointerPress.
                graphics.setColor(Palette.getColor(27));
                graphics.fillRoundRect(valueRealX, valueRealY, valueWidth, valueHeight, 6, 6);
                graphics.setColor(Palette.getColor(28));
                //* 绘制当前选中的编辑字段的背景框 */
                switch (selectedField)
                {
                    case YEAR:
                        graphics.fillRect(tmp2, tmp4, currentFont.stringWidth("0000"), tmp5);
                        break;
                    case MONTH:
                        graphics.fillRect(tmp2 + currentFont.stringWidth("0000-"), tmp4, currentFont.stringWidth("00"), tmp5);
                        break;
                    case DAY:
                        graphics.fillRect(tmp2 + currentFont.stringWidth("0000-00-") - 1, tmp4, currentFont.stringWidth("00"), tmp5);
                        break;
                }
            }
        }
        // numBase is the count of leading zeros that pads the year to four digits: year 5 gives 3
        // zeros (0005), 50 gives 2 (0050), 500 gives 1 (0500).
        int numBase = 0;
        if (numYear < 9)
        {
            numBase = 3;
        }
        else if (numYear < 99)
        {
            numBase = 2;
        }
        else if (numYear < 999)
        {
            numBase = 1;
        }
        for (int loop = 0; loop < numBase; loop++)
        {
            editBuffer.append("0");
        }
        editBuffer.append(numYear + "");
        editBuffer.append("-");
        // Month and day get a leading zero below 10, so the text always has two digits in those
        // places.
        editBuffer.append((numMonth > 9) ? "" : "0");
        editBuffer.append(numMonth + "");
        editBuffer.append("-");
        editBuffer.append((numDay > 9) ? "" : "0");
        editBuffer.append(numDay + "");
        // dateText is overwritten on every paint; while editing it includes the uncommitted value
        // of the selected field, and getYear, getMonth and getDay read it.
        dateText = editBuffer.toString();
        //* 绘制日期文本 */
        graphics.setColor(affectParent ? Palette.getColor(19) : Palette.getColor(33));
        graphics.drawString(dateText, tmp2, tmp4, 0);
        editBuffer.setLength(0);
        //* 日期选择框绘制 */
        graphics.setColor(Palette.getColor(3));
        // The outline is drawn last, so it sits on top of all the fills.
        graphics.drawRoundRect(valueRealX, valueRealY, valueWidth, valueHeight, 6, 6);
        return repaint;
    }

    public final boolean isSelectable()
    {
        return true;
    }

    /**
     * Returns dateText as last written by reset, setDate or paint.
     */
    public final String getDate()
    {
        return dateText;
    }

    /**
     * Expects text with two dashes separating year, month and day; parseInt throws on parts that
     * are not numbers. The Calendar is updated in steps: year, then month, then day, clamping as
     * it goes, and dateText is written without zero padding until the next paint pads it again.
     */
    public final void setDate(String date)
    {
        int tmp1 = date.indexOf("-");
        int numYear = Integer.parseInt(date.substring(0, tmp1));
        String dateTmp = date.substring(tmp1 + 1);
        tmp1 = dateTmp.indexOf("-");
        int numMonth = Integer.parseInt(dateTmp.substring(0, tmp1));
        int numDay = Integer.parseInt(dateTmp.substring(tmp1 + 1));
        int thisDay;
        StringBuffer dateBuf = new StringBuffer();
        /* 设置日历的年、月和日 */
        calendar.set(Calendar.YEAR, numYear);
        int currentMonth = calendar.get(Calendar.MONTH) + 1;
        //* 检测新设置的年份是否使原日期不合法 */
        thisDay = calendar.get(Calendar.DAY_OF_MONTH);
        // Changing only the year can leave the old day past the length of its month, so the day is
        // pulled back to the count CommonUtils.daysInMonth gives.
        int numDaysInMonth = CommonUtils.daysInMonth(numYear, currentMonth);
        /* Decide max day */
        if (thisDay > numDaysInMonth)
        {
            /* If the month has fewer days */
            calendar.set(Calendar.DAY_OF_MONTH,
                    numDaysInMonth);
        }
        dateBuf.append(numYear).append("-");
        // The month is clamped to 1 to 12, so an input of 00 becomes 1 and 13 becomes 12.
        if (numMonth <= 0)
        {
            numMonth = 1;
        }
        else if (numMonth > 12)
        {
            numMonth = 12;
        }
        /* Check if month was changed to invalid value */
        thisDay = calendar.get(Calendar.DAY_OF_MONTH);
        // The day is set to 1 before the month changes, so the old day cannot carry the date into
        // a later month. The saved thisDay is then capped to the new month's length.
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.set(Calendar.MONTH, numMonth - 1);
        numDaysInMonth = CommonUtils.daysInMonth(
                calendar.get(Calendar.YEAR), numMonth);
        if (thisDay > numDaysInMonth)
        {
            /* If the month has fewer days */
            calendar.set(Calendar.DAY_OF_MONTH,
                    numDaysInMonth);
        }
        dateBuf.append(numMonth).append("-");
        numDaysInMonth = CommonUtils.daysInMonth(calendar.get(
                Calendar.YEAR), calendar.get(Calendar.MONTH) + 1);
        // The day is clamped to 1 through the month's length; a day of 31 in a 30-day month
        // becomes 30, and 00 becomes 1.
        if (numDay <= 0)
        {
            numDay = 1;
        }
        else if (numDay > numDaysInMonth)
        {
            numDay = numDaysInMonth;
        }
        calendar.set(Calendar.DAY_OF_MONTH, numDay);
        dateBuf.append(numDay);
        //* 设置日期 */
        dateText = dateBuf.toString();
    }

    /**
     * A non-numeric entry sends event 138 and changes nothing. Otherwise the new year is joined
     * with the current month and day, each padded to two digits, and setDate does the clamping.
     */
    public final void setYear(String year)
    {

        if (!CommonUtils.isNumeric(year))
        {
            sendEvent(138, this);
            return;
        }
        if (year.length() == 0)
        {
            // An empty entry becomes 0000, which setDate parses as year 0.
            year = "0000";
        }
        /* 月份 */
        String month;
        month = (new StringBuffer("")).append(getMonth()).toString();
        /* 检查月份是空串还是一位 */
        if (month.length() == 0)
        {
            month = "00";
        }
        else if (month.length() == 1)
        {
            /* 一位数的月份前面补0 */
            month = "0" + month;
        }
        /* 日期 */
        String day;
        day = (new StringBuffer("")).append(getDay()).toString();
        /* 检查日期是空串还是一位 */
        if (day.length() == 0)
        {
            day = "00";
        }
        else if (day.length() == 1)
        {
            /* 一位数的日期前面补0 */
            day = "0" + day;
        }
        setDate(year + "-" + month + "-" + day);
    }

    /**
     * Same flow as setYear: the padded month is joined with the current year and day. An empty or
     * "0" entry becomes 00, which setDate clamps to 1.
     */
    public final void setMonth(String month)
    {
        if (!CommonUtils.isNumeric(month))
        {
            /* 发出输入非法消息 */
            sendEvent(138, this);
            return;
        }
        if (month.length() == 0)
        {
            month = "00";
        }
        else if (month.length() == 1)
        {
            /* 一位数的月份前面补0 */
            month = "0" + month;
        }
        /* 日期 */
        String day;
        day = (new StringBuffer("")).append(getDay()).toString();
        /* 检查日期是空串还是一位 */
        if (day.length() == 0)
        {
            day = "00";
        }
        else if (day.length() == 1)
        {
            /* 一位数的日期前面补0 */
            day = "0" + day;
        }
        /* 设置日期 */
        setDate(getYear() + "-" + month + "-" + day);
    }

    /**
     * Keeps the current year and month and pads the new day; an empty entry becomes 00 and setDate
     * turns it into 1.
     */
    public final void setDay(String day)
    {
        if (!CommonUtils.isNumeric(day))
        {
            sendEvent(138, this);
            return;
        }
        /* 月份 */
        String month;
        month = (new StringBuffer("")).append(getMonth()).toString();
        /* 检查月份是空串还是一位 */
        if (month.length() == 0)
        {
            month = "00";
        }
        else if (month.length() == 1)
        {
            /* 一位数的月份前面补0 */
            month = "0" + month;
        }
        /* 日期 */
        if (day.length() == 0)
        {
            day = "00";
        }
        else if (day.length() == 1)
        {
            /* 一位数的日期前面补0 */
            day = "0" + day;
        }
        /* 设置日期 */
        setDate(getYear() + "-" + month + "-" + day);
    }

    public final int getMinHeight()
    {
        // One text line plus 2 pixels.
        return fontHeight + 2;
    }

    /**
     * Loads the selected field's current Calendar value into fieldBuffer, with month and day
     * padded to two digits, so paint shows that field's value while it is highlighted.
     */
    private void fillFieldBuffer()
    {
        fieldBuffer.setLength(0);
        switch (selectedField)
        {
            case YEAR:
                fieldBuffer.append(calendar.get(Calendar.YEAR));
                break;
            case MONTH:
                int numMonth;
                numMonth = calendar.get(Calendar.MONTH) + 1;
                if (numMonth <= 9)
                    fieldBuffer.append("0");
                fieldBuffer.append(numMonth);
                break;
            case DAY:
                int numDay;
                numDay = calendar.get(Calendar.DAY_OF_MONTH);
                if (numDay <= 9)
                    fieldBuffer.append("0");
                fieldBuffer.append(numDay);
            default:
                break;
        }
    }

    /**
     * These static helpers read a fresh Calendar on each call and ignore this component's state.
     */
    public static int currentYear()
    {
        return Calendar.getInstance().get(Calendar.YEAR);
    }

    public static int currentMonth()
    {
        return Calendar.getInstance().get(Calendar.MONTH) + 1;
    }

    public static int currentDay()
    {
        return Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
    }

    public final int getYear()
    {
        // Reads up to the first dash of dateText; valueOf throws if that part is not a number.
        String year = dateText.substring(0, dateText.indexOf("-"));
        return Integer.valueOf(year).intValue();
    }

    public final int getMonth()
    {
        // Takes the text between the first and second dash.
        String month = dateText.substring(dateText.indexOf("-") + 1, dateText.indexOf("-",
                dateText.indexOf("-") + 1));
        return Integer.valueOf(month).intValue();
    }

    public final int getDay()
    {
        // 45 is the character code of '-', so end is the last dash; at most two characters after
        // it are read.
        int end = dateText.lastIndexOf(45);
        String day = dateText.substring(end + 1, dateText.length() > end + 3 ? end + 3
                : dateText.length());
        return Integer.valueOf(day).intValue();
    }

    /**
     * Returns 0 when a key is not handled, 1 for keys 16 or 17 while editing, and 3 after edit
     * mode is toggled or the selection moves.
     */
    public final int handleKey(int keyStatus)
    {
        int action = 0;
        if ((keyStatus == 16 && keyStatus != 2) || ((keyStatus == 17 && keyStatus != 8)))
        {
            if (editing)
            {
                action = 1;
            }
        }
        else if (keyStatus == 11 && keyStatus != 5)
        {
            // Key 11 toggles editing. Leaving edit mode opens the TextBox for the selected field,
            // while entering it loads fieldBuffer first. Either way the selection returns to YEAR
            // and event 48 is sent.
            if (editing)
            {
                commitField();
            }
            else
            {
                fillFieldBuffer();
            }
            editing = !editing;
            sendEvent(48, this);
            selectedField = YEAR;
            action = 3;
        }
        else if (editing)
        {
            if (keyStatus == 14 || keyStatus == 15)
            {
                // Key 14 moves the selection back and key 15 moves it forward, wrapping between
                // DAY and YEAR; fieldBuffer is reloaded so the newly highlighted field shows its
                // own value.
                if (keyStatus == 14)
                {
                    if (selectedField > YEAR)
                        selectedField--;
                    else
                        selectedField = DAY;
                }
                else if (keyStatus == 15)
                {
                    if (selectedField < DAY)
                        selectedField++;
                    else
                        selectedField = YEAR;
                }
                fillFieldBuffer();
                action = 3;
            }
        }
        return action;
    }

    public final boolean isEditing()
    {
        return editing;
    }

    /**
     * Setting the flag also returns the selection to YEAR.
     */
    public final void setEditing(boolean editing)
    {
        this.editing = editing;
        selectedField = YEAR;
    }

    public final int handlePointerDrag(int keyStatus, int lastX1)
    {
        return 0;
    }

    /**
     * Opens the TextBox for the selected field and returns the selection to YEAR; the value itself
     * changes only later, when commandAction handles OK.
     */
    public final void commitField()
    {
        switch (selectedField)
        {
            case YEAR:
                openEditor(YEAR_EDIT);
                break;
            case MONTH:
                openEditor(MONTH_EDIT);
                break;
            case DAY:
                openEditor(DAY_EDIT);
                break;
            default:
                break;
        }
        selectedField = YEAR;
    }

    /**
     * Any press inside the value box ends edit mode and returns 3, while presses outside it return
     * 0. Only when the box was drawn focused does the press also test the year, month and day
     * areas and open the matching editor.
     */
    public final int handlePointerPress(int x1, int y1)
    {
        int action = 0;
        /* 是否点击在日期选择框内 */
        if (CommonUtils.isInRect(x1, y1, x + valueX, y, valueWidth, valueHeight))
        {
            int x0, y0, h0, w;
            if (focused)
            {
                /* 计算是否点击的是可编辑标志,年*/
                /* X坐标位置 */
                x0 = valueX + 4;
                /* Y坐标位置 */
                y0 = ((valueHeight - fontHeight) >> 1);
                h0 = valueHeight - (y0 << 1);
                x0 += x;
                y0 += y;
                w = currentFont.stringWidth("0000");
                if (CommonUtils.isInRect(x1, y1, x0, y0, w, h0))
                {
                    openEditor(YEAR_EDIT);
                }
                else
                {
                    /* 计算是否点击的是可编辑标志,月份*/
                    w = currentFont.stringWidth("0000-");
                    if (CommonUtils.isInRect(x1, y1, x0 + w, y0, currentFont.stringWidth("00"), h0))
                    {
                        openEditor(MONTH_EDIT);
                    }
                    else
                    {
                        /* 计算是否点击的是可编辑标志,日期*/
                        w = currentFont.stringWidth("0000-00-");
                        if (CommonUtils.isInRect(x1, y1, x0 + w, y0, currentFont.stringWidth("00"), h0))
                        {
                            openEditor(DAY_EDIT);
                        }
                    }
                }
            }
            editing = false;
            action = 3;
        }
        return action;
    }

    /**
     * Chooses the maximum length, the one-character title and the current value for the requested
     * field. An existing TextBox is reused when its maximum size matches and its constraint is 2,
     * which MIDP defines as TextField.NUMERIC; otherwise a new one is made.
     */
    private void openEditor(String edit)
    {
        int length = 0;
        String title = "";
        String initialContent = "";
        if (YEAR_EDIT.equals(edit))
        {
            length = fieldLengths[YEAR];
            title = "\u5e74";
            initialContent = (new StringBuffer("")).append(getYear()).toString();
        }
        else if (MONTH_EDIT.equals(edit))
        {
            length = fieldLengths[MONTH];
            title = "\u6708";
            initialContent = (new StringBuffer("")).append(getMonth()).toString();
        }
        else if (DAY_EDIT.equals(edit))
        {
            length = fieldLengths[DAY];
            title = "\u65e5";
            initialContent = (new StringBuffer("")).append(getDay()).toString();
        }
        if ((textBox != null && length == textBox.getMaxSize()) && 2 == textBox.getConstraints())
        {
            textBox.setTitle(title);
            textBox.setString(initialContent);
        }
        else
        {
            textBox = new TextBox(title, initialContent, length, 2);
        }
        if (textBox != null)
        {
            textBox.addCommand(okCommand);
            textBox.addCommand(backCommand);
            textBox.setCommandListener(this);
            Message2 event;
            (event = new Message2(55)).setParam("target", textBox);
            getOwner().dispatchEvent(event);
        }
    }

    public final int handlePointerRelease(int x1, int y1)
    {
        return 0;
    }

    /**
     * On OK, the TextBox title, one of the strings openEditor set, chooses which setter receives
     * the entered text. Any command, including back, then sends a bare event 55 to the owner.
     */
    public final void commandAction(Command command, Displayable disp)
    {
        /* 检测事件参数是否是确定命令 */
        if (command == okCommand)
        {
            /* 根据文本框标题设置年、月或日 */
            String title = textBox.getTitle();
            if ("\u5e74".equals(title))
            {
                setYear(textBox.getString());
            }
            else if ("\u6708".equals(title))
            {
                setMonth(textBox.getString());
            }
            else if ("\u65e5".equals(title))
            {
                setDay(textBox.getString());
            }
        }
        getOwner().dispatchEvent(new Message2(55));
    }
}
