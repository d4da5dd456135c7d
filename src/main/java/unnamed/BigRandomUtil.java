/*
 * Picks a random BigInteger from min to max inclusive, returning min when the bounds are equal and
 * rejecting min above max; other ranges retry random draws of max's bit length.
 */
package unnamed;

import java.math.BigInteger;

public final class BigRandomUtil
{
    private static final BigInteger ZERO;

    public static BigInteger randomInRange(BigInteger min, BigInteger max, CryptoRandom random)
    {
	int cmp;
	if((cmp = min.compareTo(max)) >= 0)
	{
	    if(cmp > 0)
		throw new IllegalArgumentException("'min' may not be greater than 'max'");
	    return min;
	}
	// Example: min 100 and max 120 both have 7 bits and 7 > 3, so the call draws from 0..20 and
	// adds 100.
	if(min.bitLength() > max.bitLength() / 2)
	    return randomInRange(ZERO, max.subtract(min), random).add(min);
	for(int i = 0; i < 1000; i++)
	{
	    BigInteger inRange;
	    if((inRange = new BigInteger(max.bitLength(), random)).compareTo(min) >= 0 && inRange.compareTo(max) <= 0)
		return inRange;
	}

	return (new BigInteger(max.subtract(min).bitLength() - 1, random)).add(min);
    }

    static 
    {
	ZERO = BigInteger.valueOf(0L);
    }
}
