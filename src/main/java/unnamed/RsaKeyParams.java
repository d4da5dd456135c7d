package unnamed;

public class RsaKeyParams extends BooleanValue {
	public KeyParameter  modulus;
	public KeyParameter  exponent;

	public RsaKeyParams(boolean flag, KeyParameter  modulus, KeyParameter  exponent) {
		// The flag argument is ignored; the superclass always receives false.
		super(false);
		this.modulus = modulus;
		this.exponent = exponent;
	}

}
