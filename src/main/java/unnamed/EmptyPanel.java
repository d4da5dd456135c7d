package unnamed;

import java.math.BigInteger;

/**
 * Has nothing of its own but a constructor; it only names a RsaKeyParams subclass.
 */
public final class EmptyPanel extends RsaKeyParams {
	public EmptyPanel(BigInteger modulus, BigInteger exponent) {
		super(true, modulus, exponent);
	}
}
