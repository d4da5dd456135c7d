package unnamed;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

/**
 * Static helpers of the agent and the protocol handlers that CommonUtils does not have: time,
 * uri, hex/base64, string joining and splitting, XML parsing.
 */
public final class MiscUtil {

    private static final Random random = new Random();

    private static final String BASE64 = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

    public static long currentMillis() {
        return System.currentTimeMillis();
    }

    /**
     * The user part of a uri: "sip:123@host;p=1" gives "123", "tel:13800000000" gives
     * "13800000000".
     */
    public static String extractUser(String uri) {
        int start = uri.indexOf(':') + 1;
        int end = uri.length();
        int at = uri.indexOf('@', start);
        int semi = uri.indexOf(';', start);
        if (at >= 0) {
            end = at;
        }
        if (semi >= 0 && semi < end) {
            end = semi;
        }
        return uri.substring(start, end);
    }

    public static byte[] hexToBytes(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) ((Character.digit(hex.charAt(2 * i), 16) << 4)
                    | Character.digit(hex.charAt(2 * i + 1), 16));
        }
        return bytes;
    }

    public static String toHex(byte[] data) {
        return new String(HexCodec.encode(data));
    }

    public static byte[] concatBytes(byte[] a, byte[] b, byte[] c) {
        byte[] all = new byte[a.length + b.length + c.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        System.arraycopy(c, 0, all, a.length + b.length, c.length);
        return all;
    }

    public static byte[] decodeBase64(String text) {
        byte[] out = new byte[text.length() * 3 / 4];
        int count = 0;
        int bits = 0;
        int buffer = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '=') {
                break;
            }
            int v = BASE64.indexOf(c);
            // Characters outside the alphabet (line breaks, spaces) are skipped.
            if (v < 0) {
                continue;
            }
            buffer = (buffer << 6) | v;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out[count++] = (byte) (buffer >> bits);
            }
        }
        byte[] result = new byte[count];
        System.arraycopy(out, 0, result, 0, count);
        return result;
    }

    // Only A-Z are changed.
    public static String toLowerAscii(String text) {
        char[] chars = text.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] >= 'A' && chars[i] <= 'Z') {
                chars[i] = (char) (chars[i] + ('a' - 'A'));
            }
        }
        return new String(chars);
    }

    public static String joinStrings(String[] parts) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < parts.length; i++) {
            buffer.append(parts[i]);
        }
        return buffer.toString();
    }

    // Unlike CommonUtils.splitString the delimiter may have several characters.
    public static String[] splitByDelimiter(String text, String delimiter) {
        Vector parts = new Vector();
        int start = 0;
        int index;
        while ((index = text.indexOf(delimiter, start)) >= 0) {
            parts.addElement(text.substring(start, index));
            start = index + delimiter.length();
        }
        if (start < text.length()) {
            parts.addElement(text.substring(start));
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    // Percent-encodes the UTF-8 bytes of everything but letters, digits and "-_.*"; a space becomes '+'.
    public static String urlEncode(String text) {
        byte[] bytes;
        try {
            bytes = text.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = text.getBytes();
        }
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            int b = bytes[i] & 0xFF;
            if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9')
                    || b == '-' || b == '_' || b == '.' || b == '*') {
                buffer.append((char) b);
            } else if (b == ' ') {
                buffer.append('+');
            } else {
                buffer.append('%');
                buffer.append("0123456789ABCDEF".charAt(b >> 4));
                buffer.append("0123456789ABCDEF".charAt(b & 0xF));
            }
        }
        return buffer.toString();
    }

    // The values of a packet's attribute table, joined.
    public static String headersToString(Hashtable headers) {
        StringBuffer buffer = new StringBuffer();
        Enumeration values = headers.elements();
        while (values.hasMoreElements()) {
            buffer.append(values.nextElement());
        }
        return buffer.toString();
    }

    // 16 random bytes as hex.
    public static String randomId() {
        byte[] bytes = new byte[16];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) random.nextInt();
        }
        return toHex(bytes);
    }

    /**
     * The support tokens of attribute 28 for an invite: bit 1 "VoiceClip", bit 2 "SaveHistory"
     * (the order of SipMessageBuilder.buildVoiceRequest).
     */
    public static Vector getCapabilities(int flags) {
        Vector tokens = new Vector();
        if ((flags & 1) != 0) {
            tokens.addElement("VoiceClip");
        }
        if ((flags & 2) != 0) {
            tokens.addElement("SaveHistory");
        }
        return tokens;
    }

    /**
     * Alert for a new message from uri (kind 0 a contact, 2 a group). The generic platform has no
     * native notification; sound and vibration come through status 100.
     */
    public static void showNotification(int kind, String uri) {
    }

    // String keys and values: a count, then key and value of each entry.
    public static void writeHashtable(DataWriter out, Hashtable table) throws IOException {
        out.writeInt(table.size());
        Enumeration keys = table.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            out.writeUTF(key);
            out.writeUTF((String) table.get(key));
        }
    }

    public static Hashtable readHashtable(DataInputWrapper in) throws IOException {
        int size = in.readInt();
        Hashtable table = new Hashtable();
        for (int i = 0; i < size; i++) {
            String key = in.readUTF();
            String value = in.readUTF();
            table.put(key, value);
        }
        return table;
    }

    /**
     * Parses an XML text into its root element; null when the text is not well formed. Comments,
     * declarations and processing instructions are skipped, CDATA is kept as text.
     */
    public static XmlNode parseDocument(String text) {
        try {
            XmlNode root = null;
            Vector open = new Vector();
            Vector texts = new Vector();
            int i = 0;
            int length = text.length();
            while (i < length) {
                int lt = text.indexOf('<', i);
                if (lt < 0) {
                    lt = length;
                }
                if (lt > i && !open.isEmpty()) {
                    ((StringBuffer) texts.lastElement()).append(decodeEntities(text.substring(i, lt)));
                }
                if (lt == length) {
                    break;
                }
                if (text.startsWith("<!--", lt)) {
                    i = endOf(text, "-->", lt);
                } else if (text.startsWith("<![CDATA[", lt)) {
                    int end = endOf(text, "]]>", lt);
                    ((StringBuffer) texts.lastElement()).append(text.substring(lt + 9, end - 3));
                    i = end;
                } else if (text.startsWith("<?", lt) || text.startsWith("<!", lt)) {
                    i = endOf(text, ">", lt);
                } else if (text.startsWith("</", lt)) {
                    i = endOf(text, ">", lt);
                    XmlNode node = (XmlNode) open.lastElement();
                    StringBuffer value = (StringBuffer) texts.lastElement();
                    if (value.length() > 0) {
                        node.value = value.toString();
                    }
                    open.removeElementAt(open.size() - 1);
                    texts.removeElementAt(texts.size() - 1);
                } else {
                    i = parseStartTag(text, lt + 1, open, texts);
                    if (root == null) {
                        root = (XmlNode) open.lastElement();
                    }
                }
            }
            return root;
        } catch (RuntimeException e) {
            return null;
        }
    }

    // The index after token, searched from index from; throws when it is missing.
    private static int endOf(String text, String token, int from) {
        int index = text.indexOf(token, from);
        if (index < 0) {
            throw new IllegalArgumentException();
        }
        return index + token.length();
    }

    /**
     * Reads name and attributes of the start tag at i, adds the element to the open one (or makes
     * it the root) and returns the index after the tag. The element is left open (pushed on
     * open) unless the tag ends with "/>"; a self-closed root is pushed too, so the caller finds it.
     */
    private static int parseStartTag(String text, int i, Vector open, Vector texts) {
        int start = i;
        while (" \t\r\n/>".indexOf(text.charAt(i)) < 0) {
            i++;
        }
        XmlNode node = new XmlNode(text.substring(start, i));
        if (!open.isEmpty()) {
            ((XmlNode) open.lastElement()).children.addElement(node);
        }
        while (true) {
            char c = text.charAt(i);
            if (c == '>') {
                open.addElement(node);
                texts.addElement(new StringBuffer());
                return i + 1;
            }
            if (c == '/') {
                int end = endOf(text, ">", i);
                if (open.isEmpty()) {
                    open.addElement(node);
                    texts.addElement(new StringBuffer());
                }
                return end;
            }
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n') {
                i++;
                continue;
            }
            int eq = text.indexOf('=', i);
            String name = text.substring(i, eq).trim();
            i = eq + 1;
            while (text.charAt(i) != '"' && text.charAt(i) != '\'') {
                i++;
            }
            int close = text.indexOf(text.charAt(i), i + 1);
            node.attributes.put(name, decodeEntities(text.substring(i + 1, close)));
            i = close + 1;
        }
    }

    private static String decodeEntities(String text) {
        int amp = text.indexOf('&');
        if (amp < 0) {
            return text;
        }
        StringBuffer buffer = new StringBuffer();
        int i = 0;
        while (amp >= 0) {
            int semi = text.indexOf(';', amp);
            if (semi < 0) {
                break;
            }
            buffer.append(text.substring(i, amp));
            String entity = text.substring(amp + 1, semi);
            if ("lt".equals(entity)) {
                buffer.append('<');
            } else if ("gt".equals(entity)) {
                buffer.append('>');
            } else if ("amp".equals(entity)) {
                buffer.append('&');
            } else if ("quot".equals(entity)) {
                buffer.append('"');
            } else if ("apos".equals(entity)) {
                buffer.append('\'');
            } else if (entity.startsWith("#x")) {
                buffer.append((char) Integer.parseInt(entity.substring(2), 16));
            } else if (entity.startsWith("#")) {
                buffer.append((char) Integer.parseInt(entity.substring(1)));
            } else {
                buffer.append(text.substring(amp, semi + 1));
            }
            i = semi + 1;
            amp = text.indexOf('&', i);
        }
        buffer.append(text.substring(i));
        return buffer.toString();
    }
}
