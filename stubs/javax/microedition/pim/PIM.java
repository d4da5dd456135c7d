// Stand-in for the phone's address book (JSR-75 PIM, a device API) for running in MicroEmulator,
// which does not provide javax.microedition.pim.
package javax.microedition.pim;

/**
 * Entry point to the personal information lists. Only the contact list exists here.
 * <p>
 * Its contacts are read, each time the list is opened, from the UTF-8 text file named by the system
 * property {@code pim.contacts}: one contact a line, the name first, then the contact's telephone
 * numbers, all separated by commas or tabs, e.g. {@code Zhang San,13912345678,010-88886666}.
 * Blanks around a value are dropped and empty lines are skipped. The name becomes the
 * FORMATTED_NAME field, the numbers the TEL values (with no attributes). Without the property or
 * without the file, the phone book is empty.
 */
public abstract class PIM {
    public static final int CONTACT_LIST = 1;
    public static final int READ_ONLY = 1;

    private static PIM instance;

    protected PIM() {
    }

    public static synchronized PIM getInstance() {
        if (instance == null) {
            instance = new PIM() {
                public PIMList openPIMList(int pimListType, int mode) throws PIMException {
                    if (pimListType != CONTACT_LIST) {
                        throw new PIMException("list type not supported: " + pimListType);
                    }
                    return TextContactList.open(System.getProperty("pim.contacts"));
                }
            };
        }
        return instance;
    }

    public abstract PIMList openPIMList(int pimListType, int mode) throws PIMException;
}
