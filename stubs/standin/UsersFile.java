/*
 * Stand-in for the service's server, for running and testing the app locally.
 * Not part of the app: it is never packed into the MIDlet jar.
 */
package standin;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Optional seed data. One user per line: the mobile number, then key=value words (values
 * URL-encoded, UTF-8). Keys: nickname, impresa, gender, verify=yes (every login needs a
 * verification code), buddies=<mobile>,<mobile> (confirmed both ways; the numbers may come on
 * later lines). '#' starts a comment.
 * <pre>
 * 13800000001 nickname=Alice verify=yes
 * 13800000002 nickname=Bob impresa=%E4%BD%A0%E5%A5%BD buddies=13800000001
 * </pre>
 */
public final class UsersFile {
    private UsersFile() {
    }

    public static void load(State s, Path file) throws IOException {
        List<String[]> buddyPairs = new ArrayList<String[]>();
        int lineNo = 0;
        for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            lineNo++;
            int hash = line.indexOf('#');
            String[] words = (hash >= 0 ? line.substring(0, hash) : line).trim().split("\\s+");
            if (words.length == 0 || words[0].length() == 0) {
                continue;
            }
            User u;
            try {
                u = s.addUser(words[0], "");
            } catch (IllegalArgumentException e) {
                throw new IOException(file + ":" + lineNo + ": " + e.getMessage());
            }
            synchronized (s) {
                for (int i = 1; i < words.length; i++) {
                    int eq = words[i].indexOf('=');
                    String k = eq < 0 ? words[i] : words[i].substring(0, eq);
                    String v = eq < 0 ? "" : decode(words[i].substring(eq + 1));
                    if ("nickname".equals(k)) {
                        u.nickname = v;
                    } else if ("impresa".equals(k)) {
                        u.impresa = v;
                    } else if ("gender".equals(k)) {
                        u.gender = v;
                    } else if ("verify".equals(k)) {
                        u.verifyCodeRequired = "yes".equals(v) || "true".equals(v) || "1".equals(v);
                    } else if ("buddies".equals(k)) {
                        for (String b : v.split(",")) {
                            if (b.trim().length() > 0) {
                                buddyPairs.add(new String[] {u.mobile, b.trim()});
                            }
                        }
                    } else {
                        throw new IOException(file + ":" + lineNo + ": unknown key " + k);
                    }
                }
            }
        }
        for (String[] pair : buddyPairs) {
            User a = s.byMobile(pair[0]);
            User b = s.byMobile(pair[1]);
            if (b == null) {
                throw new IOException(file + ": buddy " + pair[1] + " of " + pair[0] + " is not listed");
            }
            s.makeBuddies(a, b);
        }
    }

    private static String decode(String v) {
        try {
            return URLDecoder.decode(v, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return v;
        }
    }
}
