/*
 * Holds shared constant lookup tables that other code reads by index or compares by value: month
 * abbreviations, the decimal text of some int boundary values, and fixed arrays of display
 * strings. Every field is public static final and is filled once when the class loads, so callers
 * read the arrays directly. The array contents can still be changed, so code must not write into
 * them.
 */
package unnamed;

public final class EmoticonTable {

	/**
	 * Holds twelve entries with index 0 for the first month, so a zero-based month number maps
	 * straight in. The lengths differ: "July" and "Sept" have four letters and the rest have
	 * three, so the text width is not fixed.
	 */
	public static final String[] monthNames = { "Jan", "Feb", "Mar", "Apr", "May", "Jun",
		"July", "Aug", "Sept", "Oct", "Nov", "Dec" };

	/**
	 * Holds "-2147483648", the text of Integer.MIN_VALUE. The friend request page compares group
	 * ids against this string, intMaxMinus1Text and intMaxText, and leaves those groups out of its
	 * list.
	 */
	public static final String minIntText = String.valueOf(Integer.MIN_VALUE);

	/**
	 * Holds "2147483645", two below Integer.MAX_VALUE.
	 */
	public static final String intMaxMinus2Text = String.valueOf(2147483645);

	public static final String intMaxMinus1Text = String.valueOf(2147483646);

	public static final String intMaxText = String.valueOf(Integer.MAX_VALUE);

	/**
	 * Holds three entries, indexed 0 to 2.
	 */
	public static final String[] genderNames = { "\u4fdd\u5bc6", "\u7537", "\u5973" };

	/**
	 * Holds 52 entries, the same count as emoticonCodes, so one index fits both arrays. The entry
	 * at index 19 ends with a space, and any equality test against it must include that space.
	 */
	public static final String[] emojiNames = { "\u5fae\u7b11", "\u7728\u773c", "\u5931\u671b", "\u5410\u820c\u7b11\u8138",
		"\u60ca\u8bb6", "\u5927\u7b11", "\u751f\u6c14", "\u56f0", "\u54ed\u6ce3", "\u60b2\u4f24", "\u4fdd\u5bc6",
		"\u751f\u75c5", "\u5c34\u5c2c", "\u8bbd\u523a", "\u8f6c\u52a8\u7684\u773c\u775b", "\u7ea2\u73ab\u7470",
		"\u51cb\u8c22\u7684\u73ab\u7470", "\u5496\u5561", "\u7ea2\u5507", "\u7ea2\u5fc3 ",
		"\u7834\u788e\u7684\u5fc3", "\u5f69\u8679", "\u6c89\u7761\u7684\u5f2f\u6708", "\u706f\u6ce1",
		"\u9ad8\u811a\u676f", "\u72d7\u8138", "\u732b\u8138", "\u8ba1\u7b97\u673a", "\u793c\u54c1\u76d2",
		"\u70ed\u70c8\u7684\u7b11\u8138", "\u751f\u65e5\u86cb\u7cd5", "\u65f6\u949f", "\u624b\u673a",
		"\u592a\u68d2\u4e86", "\u592a\u9633", "\u8717\u725b", "\u4e0b\u96e8", "\u661f\u661f",
		"\u54ac\u7259\u5207\u9f7f", "\u97f3\u4e50", "\u5de6\u4fa7\u62e5\u62b1", "\u53f3\u4fa7\u62e5\u62b1",
		"\u96e8\u4f1e", "\u56f0\u60d1", "\u6dd8\u6c14", "\u7b28\u86cb\uff0c\u5446\u5b50", "\u62c5\u5fc3",
		"\u60f3\u6cd5", "\u996e\u6599\uff0c\u9e21\u5c3e\u9152", "\u5929\u4f7f\uff0c\u5929\u771f\u7684",
		"\u6c89\u601d", "\u58a8\u955c" };
	
	public static final String[] emoticonCodes = { ":)", ";)", ":|", ":p", ":o", ":d", ":@",
		"|o", ":'(", ":(", ":-#", ":&", ":\">", "^o)", "8-)", "(f)", "(w)", "(c)", "(k)",
		"(l)", "(u)", "(r)", "(s)", "(i)", "(d)", "(&)", "(@)", "(co)", "(g)", "(h)", "(^)",
		"(o)", "(mp)", "(y)", "(#)", "(sn)", "(st)", "(*)", "8o|", "(8)", "({)", "(})", "(um)", ":-/",
		">:)", ":b", ":s", "*-:)", ")-|", "o:)", ":?", "b)" };
	
	public static final String[] kaomojiNames = { "(^.^)", "\uff08;_;\uff09", "(\u00ac_\u00ac)", "(u_u)", "?(\u2032\u03b5\uff40)",
		"?(\u2032\u25bd\uff40)", "-_-", "-_-b", "*_*", "?_?", "\u2299\ufe4f\u2299!", "\u2299\ufe4f\u2299b",
		"\u2192_\u2192", "~_~", "=_=", "+_+", "\u256e(\u256f_\u2570)\u256d", "\u256e(\u256f\u25bd\u2570)\u256d",
		"\uff08--;\uff09", "(b_d)", "\uff08~_~;\uff09", "(-_-)zz", "(\u02c9(\u221e)\u02c9)",
		"\u2196(^\u03c9^)\u2197", "o(\u256f\u25a1\u2570)o", "\\(^o^)/", "o(>_<)o", "o(^_^)o", "\u51f8-_-\u51f8",
		"\u56e7rz", "(-_-)", "^_^", "(^_-)", ">_<", "(\u2229_\u2229)", "(^o^)", "$_$", "@_@", "\u2299_\u2299",
		"\u2299\u2299?", "(+\ufe4f+)", "(\u256f\ufe4f\u2570)", "-_-!", "\u03c0_\u03c0", "T_T", "\uffe5_\uffe5",
		"\u2267\u25bd\u2266", "X\ufe4fX" };
	
	public static final String[] menuLabels = { "\u63d2\u5165\u8868\u60c5", "\u77ed\u4fe1\u5b9d\u5178",
		"\u591a\u4eba\u804a\u5929", "\u98de\u4fe1\u77ed\u4fe1", "\u5b9a\u65f6\u77ed\u4fe1",
		"\u804a\u5929\u8bb0\u5f55", "\u7fa4\u77ed\u4fe1" };
	
	static {
		String[] sampleTexts = { "\u6700\u8fd1\u600e\u4e48\u6837~", "\u6211\u5f88\u597d\uff0c\u8c22\u8c22",
			"\u597d\u4e45\u6ca1\u805a\u4e86\uff0c\u6709\u673a\u4f1a\u5927\u5bb6\u805a\u4e00\u4e0b\u5427",
			"\u4eca\u5929\u5929\u6c14\u4e0d\u9519\u554a", "\u4e0d\u597d\u610f\u601d\uff0c\u6709\u70b9\u4e8b\u60c5" };
	}
}
