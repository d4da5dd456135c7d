package unnamed;

/**
 * Has no body of its own; it only names a RsaKeyParams subclass.
 */
public final class EmptyPanel extends RsaKeyParams {
}
