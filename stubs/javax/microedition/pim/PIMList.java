// Stand-in for the phone's address book (JSR-75 PIM, a device API) for running in MicroEmulator,
// which does not provide javax.microedition.pim.
package javax.microedition.pim;

import java.util.Enumeration;

/**
 * A list of PIM items, here the contacts of the phone book.
 */
public interface PIMList {
    Enumeration items() throws PIMException;

    int[] getSupportedFields();

    boolean isSupportedField(int field);
}
