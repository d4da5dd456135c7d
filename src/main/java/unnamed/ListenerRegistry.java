/*
 * Collects DataSource listeners in a Vector in the order they are added, with no checks for
 * duplicates or null.
 */
package unnamed;

import java.util.Vector;

public final class ListenerRegistry {
    Vector listeners;

    public ListenerRegistry() {
        super();
        listeners = new Vector();
    }

    public final void addListener(DataSource listener) {
        this.listeners.addElement(listener);
    }
}
