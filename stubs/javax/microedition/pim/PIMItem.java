// Stand-in for the phone's address book (JSR-75 PIM, a device API) for running in MicroEmulator,
// which does not provide javax.microedition.pim.
package javax.microedition.pim;

/**
 * One entry of a PIM list: fields, each with zero or more values.
 */
public interface PIMItem {
    PIMList getPIMList();

    int countValues(int field);

    String getString(int field, int index);

    String[] getStringArray(int field, int index);

    int getAttributes(int field, int index);
}
