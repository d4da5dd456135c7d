// Stand-in for the phone's address book (JSR-75 PIM, a device API) for running in MicroEmulator,
// which does not provide javax.microedition.pim.
package javax.microedition.pim;

/**
 * A PIM list could not be opened or read.
 */
public class PIMException extends Exception {
    public PIMException() {
    }

    public PIMException(String message) {
        super(message);
    }
}
