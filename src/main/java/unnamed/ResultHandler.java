package unnamed;

/**
 * Callback interface for receiving a user info result.
 */
public interface ResultHandler {
    /**
     * Called when a result is received.
     *
     * @param result the user info object
     */
    void onResult(UserInfo result);
}
