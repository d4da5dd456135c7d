/*
 * Holds an RSA modulus and exponent as public fields; the base is always built with false.
 */
package unnamed;

import java.math.BigInteger;

public class RsaKeyParams extends BooleanValue {
	public BigInteger  modulus;
	public BigInteger  exponent;

	public RsaKeyParams(boolean flag, BigInteger  modulus, BigInteger  exponent) {
		super(false);
		this.modulus = modulus;
		this.exponent = exponent;
	}

}
