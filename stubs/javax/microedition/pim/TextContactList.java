// Stand-in for the phone's address book (JSR-75 PIM, a device API) for running in MicroEmulator,
// which does not provide javax.microedition.pim.
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Vector;

/**
 * The contact list read from the text file described in {@link PIM}; it supports the fields
 * FORMATTED_NAME and TEL.
 */
final class TextContactList implements PIMList {
    private final Vector contacts = new Vector();

    static TextContactList open(String path) throws PIMException {
        TextContactList list = new TextContactList();
        if (path == null || !new File(path).isFile()) {
            return list;
        }
        BufferedReader in = null;
        try {
            in = new BufferedReader(new InputStreamReader(new FileInputStream(path), "UTF-8"));
            String line;
            while ((line = in.readLine()) != null) {
                if (line.trim().length() == 0) {
                    continue;
                }
                String[] values = line.split("[,\t]");
                Vector numbers = new Vector();
                for (int i = 1; i < values.length; i++) {
                    if (values[i].trim().length() > 0) {
                        numbers.addElement(values[i].trim());
                    }
                }
                String[] tel = new String[numbers.size()];
                numbers.copyInto(tel);
                list.contacts.addElement(new TextContact(list, values[0].trim(), tel));
            }
        } catch (IOException e) {
            throw new PIMException("cannot read " + path + ": " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return list;
    }

    public Enumeration items() throws PIMException {
        return contacts.elements();
    }

    public int[] getSupportedFields() {
        return new int[] { Contact.FORMATTED_NAME, Contact.TEL };
    }

    public boolean isSupportedField(int field) {
        return field == Contact.FORMATTED_NAME || field == Contact.TEL;
    }
}
