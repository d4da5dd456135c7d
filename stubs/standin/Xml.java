/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Small XML helpers. The client's request bodies are one-line documents of empty elements with
 * attributes; they are read leniently (a null version may print as "null"). Replies are written
 * on one line without a declaration, since the client's parser (MiscUtil.parseDocument) is
 * minimal.
 */
public final class Xml {
    private static final Pattern ATTR = Pattern.compile("([\\w:.-]+)\\s*=\\s*\"([^\"]*)\"");

    private Xml() {
    }

    /** Attributes of the first element with this name, or null when there is none. */
    public static Map<String, String> element(String doc, String name) {
        Matcher m = Pattern.compile("<" + Pattern.quote(name) + "(\\s[^>]*?)?/?>").matcher(doc);
        if (!m.find()) {
            return null;
        }
        Map<String, String> out = new LinkedHashMap<String, String>();
        if (m.group(1) != null) {
            Matcher a = ATTR.matcher(m.group(1));
            while (a.find()) {
                out.put(a.group(1), unescape(a.group(2)));
            }
        }
        return out;
    }

    /** Text between the first {@code <name>} and {@code </name>}, CDATA unwrapped, or null. */
    public static String text(String doc, String name) {
        Matcher m = Pattern.compile("<" + Pattern.quote(name) + "(\\s[^>]*)?>(.*?)</" + Pattern.quote(name) + ">",
                Pattern.DOTALL).matcher(doc);
        if (!m.find()) {
            return null;
        }
        String t = m.group(2).trim();
        if (t.startsWith("<![CDATA[") && t.endsWith("]]>")) {
            return t.substring(9, t.length() - 3);
        }
        return unescape(t);
    }

    public static String esc(String s) {
        if (s == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (char ch : s.toCharArray()) {
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'")
                .replace("&amp;", "&");
    }

    /** An empty element with the given attributes (null values left out). */
    public static String emptyElement(String name, Map<String, String> attrs) {
        StringBuilder sb = new StringBuilder("<").append(name);
        for (Map.Entry<String, String> e : attrs.entrySet()) {
            if (e.getValue() != null) {
                sb.append(' ').append(e.getKey()).append("=\"").append(esc(e.getValue())).append('"');
            }
        }
        return sb.append("/>").toString();
    }
}
