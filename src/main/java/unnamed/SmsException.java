package unnamed;

/**
 * Adds no state or behaviour; it exists so SMS failures can be caught apart from other
 * ClusterException cases.
 */
public final class SmsException extends ClusterException {
	public SmsException() {
		super();
	}

	public SmsException(final String s) {
		super(s);
	}
}
