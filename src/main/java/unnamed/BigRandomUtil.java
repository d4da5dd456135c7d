package unnamed;

public final class BigRandomUtil
{
    private static final KeyParameter ZERO;

    public static KeyParameter randomInRange(KeyParameter min, KeyParameter max, CryptoRandom random)
    {
	int cmp;
	// Equal bounds return min unchanged.
	if((cmp = min.compareTo(max)) >= 0)
	{
	    if(cmp > 0)
		throw new IllegalArgumentException("'min' may not be greater than 'max'");
	    return min;
	}
	// When min is large relative to max, most draws below max fall short of min, so it draws an
	// offset from zero instead.
	if(min.bitLength() > max.bitLength() / 2)
	    return randomInRange(ZERO, max.subtract(min), random).add(min);
	for(int i = 0; i < 1000; i++)
	{
	    KeyParameter inRange;
	    if((inRange = new KeyParameter(max.bitLength(), random)).compareTo(min) >= 0 && inRange.compareTo(max) <= 0)
		return inRange;
	}

	// After 1000 misses, draws with one bit fewer than the range's bit length, then adds min.
	return (new KeyParameter(max.subtract(min).bitLength() - 1, random)).add(min);
    }

    static 
    {
	ZERO = KeyParameter.valueOf(0L);
    }
}
