// Stand-in for the phone's address book (JSR-75 PIM, a device API) for running in MicroEmulator,
// which does not provide javax.microedition.pim.
package javax.microedition.pim;

/**
 * A phone book entry. The field numbers are those of JSR-75.
 */
public interface Contact extends PIMItem {
    int FORMATTED_NAME = 105;
    int NAME = 106;
    int TEL = 115;
}
