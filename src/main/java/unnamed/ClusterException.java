package unnamed;

/**
 * Unchecked exception for cluster errors; callers are not forced to catch it.
 */
public class ClusterException extends RuntimeException {
    public ClusterException(String message) {
        super(message);
    }

    public ClusterException() {
    }
}
