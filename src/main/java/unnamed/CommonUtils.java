/*
 * Static helpers shared across a MIDP client: drawing contact icons from horizontal sprite strips,
 * fitting text to pixel widths, parsing and checking strings, formatting and shifting dates, and
 * converting between ints and bytes. The only state is two lazily filled caches, one of loaded
 * images keyed by resource name and one of small Integer objects, both kept for the life of the
 * class. Drawing goes through drawClippedImage, which narrows the Graphics clip, so
 * drawContactIcon draws the 16-pixel device frame before any 9-pixel status overlay inside it. The
 * time-window check chains parseDateTimeRange into buildTimeKey and compares numeric keys, while
 * the 8-hour shift helpers rely on daysInMonth to carry across month and year ends.
 */
package unnamed;

import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.TimeZone;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class CommonUtils {
	/**
	 * Image cache keyed by the name passed to loadImage; entries are only ever added, so each
	 * resource is decoded once per run.
	 */
	private static Hashtable cache = new Hashtable(10);
	/**
	 * Lazily filled Integer objects for values 0 to 113; a slot stays null until cachedInteger
	 * first asks for that value.
	 */
	private static final Integer[] firstIntegers = new Integer[114];

	/**
	 * Shows one frame of a horizontal strip whose frames are clipWidth pixels wide by shifting the
	 * whole image left. For example, frame 3 of a 16-pixel strip draws at clipX - 48. clipRect
	 * intersects with the current clip and is not undone here, so the clip stays narrowed after
	 * return and callers must reset it before unrelated drawing.
	 */
	public static void drawClippedImage(Graphics graphics, Image image, int clipX, int clipY, int clipWidth, int clipHeight,
			int framePosition) {
		graphics.clipRect(clipX, clipY, clipWidth, clipHeight);
		graphics.drawImage(image, clipX - clipWidth * framePosition, clipY, 0);
	}

	/**
	 * Picks a device frame from the 16-pixel strip and then overlays frames from the 9-pixel
	 * status strip at offset (7, 7), the lower-right corner of the icon. The branch is chosen
	 * first by presenceStateData (2, 0 or 1), then by presenceCode and presenceCodeData. A final
	 * pass adds either the blocked frame 2 or a deviceData frame on top. For example,
	 * presenceStateData 1, not blocked, deviceData 2 gives device frame 1 plus status frame 3.
	 */
	public static void drawContactIcon(Graphics graphics, boolean hasDevice, int presenceCodeData, int presenceStateData, int deviceData,
			String clientDesc, boolean isBlocked, int presenceCode, int x, int y) {
		if (presenceStateData == 2) {
			// Without a device, the icon is fixed to device frame 4 with status frame 5, whatever
			// the presence codes are.
			if (hasDevice) {
				if (presenceCode == 0 || presenceCode == 7) {
					drawClippedImage(graphics, ImageAssets.deviceImage, x, y, 16, 16, 0);
				} else if (presenceCode == 4 || presenceCode == 1 || presenceCode == 2 || presenceCode == 5 || presenceCode == 6) {
					drawClippedImage(graphics, ImageAssets.deviceImage, x, y, 16, 16, 3);
				}

				if (!isBlocked) {
					if (presenceCodeData == 100) {
						drawClippedImage(graphics, ImageAssets.statusImage, x + 7, y + 7, 9, 9, 1);
					} else if (presenceCodeData == 600) {
						drawClippedImage(graphics, ImageAssets.statusImage, x + 7, y + 7, 9, 9, 0);
					} else if (presenceCodeData == -1) {
						drawClippedImage(graphics, ImageAssets.statusImage, x + 7, y + 7, 9, 9, 4);
					}
				}
			} else {
				drawClippedImage(graphics, ImageAssets.deviceImage, x, y, 16, 16, 4);
				drawClippedImage(graphics, ImageAssets.statusImage, x + 7, y + 7, 9, 9, 5);
			}
		} else if (presenceStateData == 0) {
			// The literal client string selects frame 1 instead of frame 4. clientDesc is
			// null-checked first, so a null value falls through to the plain presenceCodeData 0
			// case.
			if (presenceCodeData == 0 && clientDesc != null && clientDesc.equals("0.0:0:0")) {
				drawClippedImage(graphics, ImageAssets.deviceImage, x, y, 16, 16, 1);
			} else if (presenceCodeData == 0) {
				drawClippedImage(graphics, ImageAssets.deviceImage, x, y, 16, 16, 4);
			} else {
				if (presenceCode == 0) {
					drawClippedImage(graphics, ImageAssets.deviceImage, x, y, 16, 16, 0);
				} else if (presenceCode == 4 || presenceCode == 1 || presenceCode == 2 || presenceCode == 6 || presenceCode == 5) {
					drawClippedImage(graphics, ImageAssets.deviceImage, x, y, 16, 16, 3);
				}

				if (!isBlocked) {
					if (presenceCodeData == 100) {
						drawClippedImage(graphics, ImageAssets.statusImage, x + 7, y + 7, 9, 9, 1);
					} else if (presenceCodeData == 600) {
						drawClippedImage(graphics, ImageAssets.statusImage, x + 7, y + 7, 9, 9, 0);
					} else if (presenceCodeData == -1) {
						drawClippedImage(graphics, ImageAssets.statusImage, x + 7, y + 7, 9, 9, 4);
					}
				}
			}
		} else if (presenceStateData == 1) {
			drawClippedImage(graphics, ImageAssets.deviceImage, x, y, 16, 16, 1);
		}

		// The blocked overlay is drawn last, so it covers any status frame drawn above. The
		// deviceData overlay is skipped for presenceStateData 2, whose branch already chose its
		// own overlay.
		if (isBlocked) {
			drawClippedImage(graphics, ImageAssets.statusImage, x + 7, y + 7, 9, 9, 2);
		} else {
			if (presenceStateData != 2) {
				if (deviceData == 0) {
					drawClippedImage(graphics, ImageAssets.statusImage, x + 7, y + 7, 9, 9, 6);
				} else if (deviceData == 2) {
					drawClippedImage(graphics, ImageAssets.statusImage, x + 7, y + 7, 9, 9, 3);
				}
			}

		}
	}

	/**
	 * Values 0 to 113 return one shared Integer per value, created on first request. Others,
	 * including negatives, get a new object on every call, so identity comparison only holds
	 * inside that range.
	 */
	public static final Integer cachedInteger(int value) {
		return value >= 0 && value < firstIntegers.length ? (firstIntegers[value] == null ? (firstIntegers[value] = new Integer(value))
				: firstIntegers[value]) : new Integer(value);
	}

	public static Image loadImage(String name) {
		Image img = null;

		// Null or empty names return null without touching the cache.
		if (!(name == null || "".equals(name))) {
			try {
				if ((img = (Image) cache.get(name)) == null) {
					// The leading "/" makes the name an absolute resource path inside the
					// application jar. A load failure throws before put, so nothing is cached and
					// the next call tries again.
					img = Image.createImage(new StringBuffer().append("/").append(name).toString());
					cache.put(name, img);
				}
			} catch (Exception e) {
				// missing or unreadable image: returns null
			}
		}

		return img;
	}

	/**
	 * Returns the text unchanged when it fits or is null. Otherwise it keeps a prefix and appends
	 * "...", counting the width of "..." plus each next character until maxWidth is reached.
	 */
	public static String truncateText(int maxWidth, Font font, String name) {
		String ret = name;

		if (ret != null && font.stringWidth(ret) > maxWidth && !"".equals(ret)) {
			int fWidth = font.charWidth(ret.charAt(0));
			int i;

			// The budget starts at the first character's width plus the ellipsis width, so i
			// counts how many leading characters are kept before the total reaches maxWidth.
			for (fWidth += font.stringWidth("..."), i = 0; i < ret.length() && fWidth < maxWidth; i++, fWidth += font.charWidth(ret.charAt(i))) {
			}

			ret = new StringBuffer().append(ret.substring(0, i)).append("...").toString();
		}

		return ret;
	}

	/**
	 * Breaks text at each '\n' and wherever the next character would not fit the remaining width.
	 * The returned array has one entry per line counted. For example, with 6-pixel characters and
	 * maxWidth 20, "abcd" gives "abc" and "d", because 20 - 18 < 6 at 'd'.
	 */
	public static String[] wrapText(String str, int maxWidth, Font font, boolean isWrap) {
		int strWidth = 0;
		int lines = 1;
		int strLength = str.length();
		char[] textArray = str.toCharArray();
		Vector content = new Vector();
		int lastIndex = 0;

		for (int i = 0, length = str.length(); i < length; i++) {
			if (textArray[i] == '\n') {
				strWidth = 0;
				lines++;
				// The newline itself is dropped by starting the next line after it.
				content.addElement(str.substring(lastIndex, i));
				lastIndex = i + 1;
			} else if (maxWidth - strWidth < font.charWidth(textArray[i])) {
				strWidth = 0;
				lines++;
				content.addElement(str.substring(lastIndex, i));
				// On a width break the overflowing character is not skipped; it starts the next
				// line and is counted into strWidth just below.
				lastIndex = i;
			}

			strWidth += font.charWidth(textArray[i]);
		}

		content.addElement(str.substring(lastIndex));

		String[] ret = new String[lines];
		int len = content.size();

		for (int k = 0; k < len; k++) {
			ret[k] = (String) content.elementAt(k);
		}

		return ret;
	}

	/**
	 * Edges are inclusive. A point at rectX + rectWidth or rectY + rectHeight is inside, so the
	 * hit area is one pixel wider and taller than the size given.
	 */
	public static boolean isInRect(int pointX, int pointY, int rectX, int rectY, int rectWidth, int rectHeight) {
		if (pointX < rectX || pointX > rectX + rectWidth || pointY < rectY || pointY > rectY + rectHeight) {
			return false;
		}
		return true;
	}

	/**
	 * Each parameter replaces the text from the first remaining "{" through the first "}", in
	 * order. For example, "a{0}b{1}" with {"x","y"} becomes "axby". Extra parameters beyond the
	 * placeholders are ignored, and a null params array returns the command unchanged.
	 */
	public static String fillTemplate(String command, String[] params) {
		for (int i = 0; params != null && i < params.length; i++) {
			int j = command.indexOf("{");
			int k = command.indexOf("}");

			if (j >= 0 && k >= 0) {
				command = new StringBuffer().append(command.substring(0, j)).append(params[i]).append(command.substring(k + 1)).toString();
			}
		}

		return command;
	}

	/**
	 * After String.trim, also strips leading and trailing spaces, the character 12288, CR and LF.
	 * CR and LF in the middle are then deleted while inner spaces stay. Input made only of those
	 * characters returns "".
	 */
	public static String trimText(String byteText) {
		char[] sourceByteArr = byteText.trim().toCharArray();
		StringBuffer target = new StringBuffer(20);
		int index = -1;
		int stopIndex = 0;

		int i;

		for (i = 0; i < sourceByteArr.length; i++) {
			if (sourceByteArr[i] != ' ' && sourceByteArr[i] != 12288 && sourceByteArr[i] != '\r'
					&& sourceByteArr[i] != '\n') {
				index = i;
				break;
			}
		}

		if (index == -1) {
			return "";
		} else {
			for (i = sourceByteArr.length - 1; i >= index; i--) {
				if (sourceByteArr[i] != ' ' && sourceByteArr[i] != 12288 && sourceByteArr[i] != '\r'
						&& sourceByteArr[i] != '\n') {
					stopIndex = i;
					break;
				}
			}

			for (i = index; i <= stopIndex; i++) {
				if (sourceByteArr[i] != '\r' && sourceByteArr[i] != '\n') {
					target.append(sourceByteArr[i]);
				}
			}

			return target.toString();
		}
	}

	/**
	 * True only for a non-empty string of ASCII digits. The flag is set when the loop reaches the
	 * last index, so "" and "12a" both return false.
	 */
	public static boolean isNumeric(String str) {
		boolean isNumeric = false;

		if (str != null) {
			char c;
			int i = 0;
			for (int numLength = str.length(); i < numLength && (c = str.charAt(i)) >= '0'
					&& c <= '9'
					; i++) {
				if (i == numLength - 1) {
					isNumeric = true;
					break;
				}
			}
		}

		return isNumeric;
	}

	/**
	 * Accepts lengths 11 to 16 when the last eleven characters are all digits and start with '1'.
	 * Any leading prefix, such as a country code, is not checked.
	 */
	public static boolean isMobileNumber(String numberString) {
		boolean isValid = false;
		int i = 0;

		if (numberString != null && (i = numberString.length()) >= 11 && i <= 16) {
			String str = lastElevenChars(numberString);

			if (isNumeric(str) && str.startsWith("1")) {
				isValid = true;
			}
		}

		return isValid;
	}

	/**
	 * Strings of 11 characters or fewer come back unchanged. A null argument throws.
	 */
	public static String lastElevenChars(String number) {
		int i = 0;

		if ((i = number.length()) > 11) {
			number = number.substring(i - 11);
		}

		return number;
	}

	/**
	 * Returns "OK" or a prompt message. Checks run in this order: non-numeric input, where an
	 * empty trimmed text gets its own prompt; numeric but shorter than 11; and equal to the mobile
	 * number of the first account returned by getAccounts(9). Input with spaces is non-numeric, so
	 * it takes the first branch.
	 */
	public static String checkFriendNumber(String text) {
		StorableItem[] params = PrinofenContext.getPrinofenAgent().getAccounts(9);
		String ret = "OK";
		UserInfo user = (UserInfo) params[0];
		int len = text.trim().length();

		if (!isNumeric(text)) {
			if (len == 0) {
				ret = "请输入对方号码！";
			} else {
				ret = "请输入有效的手机号";
			}
		} else if (len < 11) {
			ret = "请输入有效的手机号";
		} else if (text.equals(user.getMobile())) {
			ret = "对不起，不能添加自己为好友!";
		}

		return ret;
	}

	/**
	 * Produces the local time as "[hh:mm:ss]".
	 */
	public static final String getCurrentTimeStamp() {
		return new StringBuffer().append("[").append(formatNowTime(null, null, ":")).append("]").toString();
	}

	/**
	 * Only the time part is built. With a null timeSign the result is "", and with ":" it is
	 * hh:mm:ss in the default time zone. The get arguments 1, 2, 5, 11, 12 and 13 are the Calendar
	 * YEAR, MONTH, DATE, HOUR_OF_DAY, MINUTE and SECOND constants.
	 */
	public static final String formatNowTime(String powerSign, String dateSign, String timeSign) {
		Calendar cl = Calendar.getInstance(TimeZone.getDefault());

		int year = cl.get(1);
		int month = cl.get(2);
		int day = cl.get(5);
		int hour = cl.get(11);
		int minute = cl.get(12);
		int second = cl.get(13);
		String time = "";
		String date = "";

		if (timeSign != null) {
			time = new StringBuffer().append(padTwoDigits(hour)).append(timeSign).append(padTwoDigits(minute)).append(timeSign).append(padTwoDigits(second)).toString();
		}

		return new StringBuffer().append("").append(date).append(time).toString();
	}

	/**
	 * Splits the date on split into year and month, and uses the remaining text as the day.
	 * Zeller's congruence then gives the weekday, with index 0 for Sunday. For example,
	 * "2024-3-1": 1 + 10 + 24 + 6 + 5 - 40 - 1 = 5, which is Friday's name.
	 */
	public static final String getWeekdayName(String split, String longformatTime) {
		if (split == null || "".equals(split) || longformatTime == null || "".equals(longformatTime)) {
			return "";
		}

		Vector v = new Vector();
		String day = "";
		int i = 0;

		while (longformatTime.indexOf(split) != -1) {
			v.addElement(longformatTime.substring(0, longformatTime.indexOf(split)));
			longformatTime = longformatTime.substring(((String) v.elementAt(i)).length() + 1, longformatTime.length());
			i++;
		}

		int y = Integer.parseInt(String.valueOf(v.elementAt(0)));
		int m = Integer.parseInt(String.valueOf(v.elementAt(1)));
		int d = Integer.parseInt(longformatTime);
		int const_1 = y / 100;
		int const_2 = y - y / 100 * 100;

		// January and February count as months 13 and 14 of the previous year, as the congruence
		// requires.
		switch (m) {
			case 1:
				m = 13;
				const_2--;
				break;
			case 2:
				m = 14;
				const_2--;
				break;
		}

		int dayIndex = (d + (26 * (m + 1)) / 10 + const_2 + const_2 / 4 + const_1 / 4 - 2 * const_1 - 1) % 7;

		// Java's % can return a negative value, so it is brought back into 0 to 6.
		if (dayIndex < 0) {
			dayIndex += 7;
		}

		switch (dayIndex) {
			case 0:
				day = "星期日";
				break;
			case 1:
				day = "星期一";
				break;
			case 2:
				day = "星期二";
				break;
			case 3:
				day = "星期三";
				break;
			case 4:
				day = "星期四";
				break;
			case 5:
				day = "星期五";
				break;
			case 6:
				day = "星期六";
				break;
		}

		return day;
	}

	/**
	 * Replaces non-overlapping occurrences from left to right. After each match the search resumes
	 * past it, so "aaa" with "aa" to "b" gives "ba". A null or empty source is returned as is.
	 */
	public static String replaceAll(String source, String oldStr, String newStr) {
		String ret = source;

		if (source == null || source.length() == 0) {
			return ret;
		}

		StringBuffer buf = new StringBuffer();
		int begin = 0;
		int index = source.indexOf(oldStr);

		if (index == -1) {
			buf.append(source);
		} else {
			while (index < source.length() && index != -1) {
				buf.append(source.substring(begin, index));
				buf.append(newStr);
				begin = index + oldStr.length();
				index = source.indexOf(oldStr, index + oldStr.length());
			}

			buf.append(source.substring(begin));
		}

		ret = buf.toString();
		buf = null;

		return ret;
	}

	/**
	 * Zero-pads values below 10, for example 7 to "07".
	 */
	private static final String padTwoDigits(int n) {
		return new StringBuffer().append(n < 10 ? "0" : "").append(n).toString();
	}
	
	/**
	 * Mode 1 gives yyyy-MM-dd HH:mm, 2 gives yyyy-MM-dd, 3 gives MM-dd, 4 gives HH:mm and 6 gives
	 * [HH:mm:ss]. Modes 7 to 9 give only the day, and every other mode, including 5, gives the
	 * full yyyy-MM-dd HH:mm:ss. The time uses the default Calendar zone.
	 */
	public static String formatDateTime(long time, byte mode, boolean isSimpleOutput) {
		String output = null;
		Calendar calendar = Calendar.getInstance();

		calendar.setTime(new Date(time));

		int m = calendar.get(Calendar.MONTH) + 1;
		int d = calendar.get(Calendar.DATE);
		int h = calendar.get(Calendar.HOUR_OF_DAY);
		int min = calendar.get(Calendar.MINUTE);
		int s = calendar.get(Calendar.SECOND);
		String day = (d < 10) ? new StringBuffer().append("0").append(d).toString() : Integer.toString(d);
		String month = (m < 10) ? new StringBuffer().append("0").append(m).toString() : Integer.toString(m);
		String year = String.valueOf(calendar.get(Calendar.YEAR));
		String hour = (h < 10) ? new StringBuffer().append("0").append(h).toString() : new StringBuffer().append("").append(h).toString();
		String minute = (min < 10) ? new StringBuffer().append("0").append(min).toString() : new StringBuffer().append("").append(min).toString();
		String second = (s < 10) ? new StringBuffer().append("0").append(s).toString() : new StringBuffer().append("").append(s).toString();

		StringBuffer f = new StringBuffer("");

		switch (mode) {
			case 1:
				f.append(year);
				f.append("-");
				f.append(month);
				f.append("-");
				f.append(day);
				f.append(" ");
				f.append(hour);
				f.append(":");
				f.append(minute);
				break;

			case 2:
				f.append(year);
				f.append("-");
				f.append(month);
				f.append("-");
				f.append(day);
				break;

			case 3:
				f.append(month);
				f.append("-");
				f.append(day);
				break;

			case 4:
				f.append(hour);
				f.append(":");
				f.append(minute);
				break;

			case 6:
				f.append("[");
				f.append(hour);
				f.append(":");
				f.append(minute);
				f.append(":");
				f.append(second);
				f.append("]");
				break;

			// Falling through means mode 8 repeats the day three times and mode 7 twice. On the
			// 5th, mode 8 yields "050505".
			case 8:
				f.append(day);

			// nobreak;
			case 7:
				f.append(day);

			// nobreak;
			case 9:
				f.append(day);
				break;

			default:
				f.append(year);
				f.append("-");
				f.append(month);
				f.append("-");
				f.append(day);
				f.append(" ");
				f.append(hour);
				f.append(":");
				f.append(minute);
				f.append(":");
				f.append(second);
				break;
		}

		output = f.toString();
		f = null;
		calendar = null;

		return output;
	}

	/**
	 * Despite the names, sep is the separator and regex is the text being split. Each match skips
	 * only one character, so sep is expected to be a single character. A trailing empty piece is
	 * dropped, so "a,b," and "a,b" both give {"a","b"}. Either argument null returns null.
	 */
	public static String[] splitString(String sep, String regex) {
		if (sep != null && regex != null) {
			Vector v = new Vector();
			int ind = regex.indexOf(sep);

			if (ind == -1) {
				v.addElement(regex);
			} else {
				while (ind != -1) {
					v.addElement(regex.substring(0, ind));
					regex = regex.substring(ind + 1, regex.length());
					ind = regex.indexOf(sep);
				}

				if (ind != regex.length() - 1) {
					v.addElement(regex);
				}
			}

			String[] result = new String[v.size()];
			v.copyInto(result);
			v = null;

			return result;
		}

		return null;
	}

	/**
	 * Draws one-pixel rows that blend the RGB channels from topColor to bottomColor. The current
	 * colour is restored afterwards, and alpha bits are dropped.
	 */
	public static void fillGradient(Graphics g, int posX, int posY, int width, int height, int topColor, int bottomColor) {
		int origColor = g.getColor();
		int r1 = topColor >> 16 & 255;
		int r2 = bottomColor >> 16 & 255;
		int gg1 = topColor >> 8 & 255;
		int gg2 = bottomColor >> 8 & 255;
		int b1 = topColor & 255;
		int b2 = bottomColor & 255;
		int drdy = r2 - r1;
		int dgdy = gg2 - gg1;
		int dbdy = b2 - b1;
		int r;
		int gg;
		int b;
		int i;

		for (i = 0; i < height; i++) {
			// Row position is a 16.16 fixed-point fraction. For height 4, row 2 gives 32768, which
			// is halfway through each channel's change. The last row stops one step short of
			// bottomColor, and a height of 0 draws nothing.
			int y1 = (i << 16) / height;
			r = r1 + (y1 * drdy >> 16);
			gg = gg1 + (y1 * dgdy >> 16);
			b = b1 + (y1 * dbdy >> 16);

			int z2 = r << 16 | gg << 8 | b;

			g.setColor(z2);
			g.fillRect(posX, posY + i, width, 1);
		}

		g.setColor(origColor);
	}

	public static boolean isBlank(String input) {
		if (input == null || "".equals(input.trim())) {
			return true;
		}

		return false;
	}

	/**
	 * Reads four bytes big-endian as the inverse of intToBytes. For example, {0,0,1,2} gives 258.
	 * Arrays shorter than four bytes throw.
	 */
	public static int bytesToInt(byte[] bArray) {
		return ((bArray[3] & 255) + ((bArray[2] & 255) << 8) + ((bArray[1] & 255) << 16)
				+ ((bArray[0] & 255) << 24));
	}

	/**
	 * Writes the value big-endian, most significant byte first.
	 */
	public static byte[] intToBytes(int value) {
		byte[] bytes = new byte[4];
		bytes[0] = (byte) (value >>> 24);
		bytes[1] = (byte) (value >>> 16);
		bytes[2] = (byte) (value >>> 8);
		bytes[3] = (byte) value;

		return bytes;
	}

	/**
	 * 返回指定year和month的天数
	 * 
	 * @param year
	 *                int
	 * @param month
	 *                int
	 * @return int
	 */
	public static int daysInMonth(int year, int month) {
		// Months outside 1 to 12 return 0. February follows the Gregorian rule, so 1900 has 28
		// days and 2000 has 29.
		int days = 0;

		switch (month) {
			case 1:
			case 3:
			case 5:
			case 7:
			case 8:
			case 10:
			case 12:
				days = 31;
				break;

			case 4:
			case 6:
			case 9:
			case 11:
				days = 30;
				break;

			case 2:
				days = (year % 4 == 0 && year % 100 != 0) || year % 400 == 0 ? 29 : 28;
				break;
		}

		return days;
	}

	/**
	 * Subtracts eight hours and borrows from day, month and year as needed, returning year plus
	 * zero-padded month, day, hour and minute. For example, 2024-3-1 05:30 becomes
	 * {"2024","02","29","21","30"}.
	 */
	public static String[] shiftBack8Hours(int year, int month, int day, int hour, int minute) {
		String[] result = new String[5];

		if (hour - 8 < 0) {
			hour = hour - 8 + 24;
			day--;

			if (day <= 0) {
				month--;

				if (month <= 0) {
					month = 12;
					year--;
				}

				day = daysInMonth(year, month);
			}

		} else {
			hour = hour - 8;
		}

		String monthStr = Integer.toString(month);
		String dayStr = Integer.toString(day);
		String hourStr = Integer.toString(hour);
		String minuteStr = Integer.toString(minute);

		if (monthStr.length() == 1) {
			monthStr = new StringBuffer().append("0").append(monthStr).toString();
		}

		if (dayStr.length() == 1) {
			dayStr = new StringBuffer().append("0").append(dayStr).toString();
		}

		if (hourStr.length() == 1) {
			hourStr = new StringBuffer().append("0").append(hourStr).toString();
		}

		if (minuteStr.length() == 1) {
			minuteStr = new StringBuffer().append("0").append(minuteStr).toString();
		}

		result[0] = Integer.toString(year);
		result[1] = monthStr;
		result[2] = dayStr;
		result[3] = hourStr;
		result[4] = minuteStr;

		return result;
	}

	/**
	 * Adds eight hours and carries into day, month and year. For example, 2023-12-31 20:15 becomes
	 * {"2024","01","01","04","15"}.
	 */
	public static String[] shiftForward8Hours(int year, int month, int day, int hour, int minute) {
		String[] result = new String[5];

		hour = hour + 8;

		// Hours of 24 or more wrap and roll to the next day.
		if (hour >= 24) {
			hour = hour - 24;
			day++;

			if (day > daysInMonth(year, month)) {
				day = 1;
				month++;

				if (month > 12) {
					month = 1;
					year++;
				}
			}
		}

		String monthStr = Integer.toString(month);
		String dayStr = Integer.toString(day);
		String hourStr = Integer.toString(hour);
		String minuteStr = Integer.toString(minute);

		if (monthStr.length() == 1) {
			monthStr = new StringBuffer().append("0").append(monthStr).toString();
		}

		if (dayStr.length() == 1) {
			dayStr = new StringBuffer().append("0").append(dayStr).toString();
		}

		if (hourStr.length() == 1) {
			hourStr = new StringBuffer().append("0").append(hourStr).toString();
		}

		if (minuteStr.length() == 1) {
			minuteStr = new StringBuffer().append("0").append(minuteStr).toString();
		}

		result[0] = Integer.toString(year);
		result[1] = monthStr;
		result[2] = dayStr;
		result[3] = hourStr;
		result[4] = minuteStr;

		return result;
	}

	/**
	 * Returns the 1-based position of the last entry in EmoticonTable.monthNames that starts with
	 * prefix, or 0 when none match.
	 */
	public static int indexOfPrefix(String prefix) {
		int index = 0;

		for (int j = 0; j < EmoticonTable.monthNames.length; j++) {
			if (EmoticonTable.monthNames[j].startsWith(prefix)) {
				index = j + 1;
			}
		}

		return index;
	}

	/**
	 * Joins the fields into a yyyyMMddHHmm digit key so that keys compare in time order as
	 * numbers. For example, "2024","3","1","9","5" gives "202403010905". Any null field makes the
	 * key all zeros.
	 */
	private static String buildTimeKey(String year, String month, String day, String hour, String minute) {
		StringBuffer b = new StringBuffer();

		if (year == null || month == null || day == null || hour == null || minute == null) {
			year = "0000";
			month = "00";
			day = "00";
			hour = "00";
			minute = "00";
		} else {
			if (month.length() == 1) {
				month = new StringBuffer().append("0").append(month).toString();
			}

			if (day.length() == 1) {
				day = new StringBuffer().append("0").append(day).toString();
			}

			if (hour.length() == 1) {
				hour = new StringBuffer().append("0").append(hour).toString();
			}

			if (minute.length() == 1) {
				minute = new StringBuffer().append("0").append(minute).toString();
			}
		}

		b.append(year);
		b.append(month);
		b.append(day);
		b.append(hour);
		b.append(minute);

		return b.toString();
	}

	/**
	 * Parses "yyyy-MM-dd HH:mm[:ss]" into five strings, leaving "0000" or "00" for parts it cannot
	 * find. Time is read only when the date has two dashes. With no colon in the time, hour stays
	 * "00" and the whole time text becomes the minute.
	 */
	public static String[] parseDateTimeRange(String dateTime) {
		String[] result = new String[5];

		String year = "0000";
		String month = "00";
		String day = "00";
		String hour = "00";
		String minute = "00";
		String date = null;
		String time = null;

		int dateDivisionIndex = -1;

		if (dateTime != null) {
			dateDivisionIndex = dateTime.indexOf(" ");
		}

		if (dateDivisionIndex != -1) {
			date = dateTime.substring(0, dateDivisionIndex);

			int dateIndex1 = date.indexOf("-");
			int dateIndex2 = -1;

			if (dateIndex1 != -1) {
				year = date.substring(0, dateIndex1);

				dateIndex2 = date.indexOf("-", dateIndex1 + 1);

				if (dateIndex2 != -1) {
					month = date.substring(dateIndex1 + 1, dateIndex2);

					if ((dateIndex2 = date.lastIndexOf('-')) != -1) {
						day = date.substring(dateIndex2 + 1, date.length());
					}

					time = dateTime.substring(dateDivisionIndex + 1, dateTime.length());

					int timeIndex1 = time.indexOf(":");
					int timeIndex2 = time.indexOf(":", timeIndex1 + 1);

					if (timeIndex1 != -1) {
						hour = time.substring(0, timeIndex1);
					}

					if (timeIndex2 != -1) {
						minute = time.substring(timeIndex1 + 1, timeIndex2);
					} else {
						minute = time.substring(timeIndex1 + 1, time.length());
					}
				}
			}
		}

		result[0] = year;
		result[1] = month;
		result[2] = day;
		result[3] = hour;
		result[4] = minute;

		return result;
	}

	/**
	 * Compares the current minute against the inclusive window at minute resolution. It returns 1
	 * inside the window, 2 after the end, and 0 before the start. Unparseable input keeps zero
	 * defaults, so a missing end counts as already past. Non-digit fields make Long.parseLong
	 * throw.
	 */
	public static int checkTimeWindow(String startTime, String endTime) {
		Calendar calendar = Calendar.getInstance(TimeZone.getDefault());

		String[] endTimeSplit = parseDateTimeRange(endTime);
		String[] startTimeSplit = parseDateTimeRange(startTime);
		String endTimeResult = buildTimeKey(endTimeSplit[0], endTimeSplit[1], endTimeSplit[2], endTimeSplit[3], endTimeSplit[4]);
		String startTimeResult = buildTimeKey(startTimeSplit[0], startTimeSplit[1], startTimeSplit[2], startTimeSplit[3], startTimeSplit[4]);
		// Calendar months are 0-based, so 1 is added to match the month numbers in the parsed
		// strings.
		String currentTimeResult = buildTimeKey(Integer.toString(calendar.get(1)), Integer.toString(calendar.get(2) + 1), Integer.toString(calendar.get(5)),
				Integer.toString(calendar.get(11)), Integer.toString(calendar.get(12)));
		long currentTime = Long.parseLong(currentTimeResult);

		if ((currentTime >= Long.parseLong(startTimeResult)) && (currentTime <= Long.parseLong(endTimeResult))) {
			return 1;
		} else if (currentTime > Long.parseLong(endTimeResult)) {
			return 2;
		}

		return 0;
	}

	/**
	 * Decodes PNG or other supported image bytes. Null gives null, while unreadable data makes
	 * createImage throw.
	 */
	public static Image imageFromBytes(byte[] bytes) {
		if (bytes != null) {
			return Image.createImage(bytes, 0, bytes.length);
		}

		return null;
	}
}
