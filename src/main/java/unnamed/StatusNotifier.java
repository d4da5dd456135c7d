package unnamed;

import java.util.Vector;

/**
 * The status listeners of the agent (weak references to PointerListener, guarded by the vector)
 * and the last status sent to them.
 */
final class StatusNotifier {
    final Vector listeners = new Vector();
    int lastStatus;
}
