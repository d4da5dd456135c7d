package unnamed;

/**
 * Told of the agent's status codes (ClientCore.notifyStatus).
 */
public interface PointerListener {

    void handleSystemEvent(int eventType);
}
