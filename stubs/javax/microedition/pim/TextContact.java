// Stand-in for the phone's address book (JSR-75 PIM, a device API) for running in MicroEmulator,
// which does not provide javax.microedition.pim.
package javax.microedition.pim;

/**
 * One line of the contacts file: the name as FORMATTED_NAME (no value when empty) and the numbers
 * as TEL values. The file carries no attributes, so every value has none (0).
 */
final class TextContact implements Contact {
    private final PIMList list;
    private final String name;
    private final String[] numbers;

    TextContact(PIMList list, String name, String[] numbers) {
        this.list = list;
        this.name = name;
        this.numbers = numbers;
    }

    public PIMList getPIMList() {
        return list;
    }

    public int countValues(int field) {
        if (field == FORMATTED_NAME) {
            return name.length() > 0 ? 1 : 0;
        }
        if (field == TEL) {
            return numbers.length;
        }
        return 0;
    }

    public String getString(int field, int index) {
        if (index < 0 || index >= countValues(field)) {
            throw new IndexOutOfBoundsException("no value " + index + " of field " + field);
        }
        return field == FORMATTED_NAME ? name : numbers[index];
    }

    /**
     * No field of this phone book is a string array, so there is never a value to return.
     */
    public String[] getStringArray(int field, int index) {
        throw new IndexOutOfBoundsException("no value " + index + " of field " + field);
    }

    public int getAttributes(int field, int index) {
        if (index < 0 || index >= countValues(field)) {
            throw new IndexOutOfBoundsException("no value " + index + " of field " + field);
        }
        return 0;
    }
}
