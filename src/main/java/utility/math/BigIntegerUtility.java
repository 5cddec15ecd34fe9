package utility.math;

import java.math.BigInteger;

/**
 * Two fixed primes, both larger than SecurityUtility.R, and repeated squaring modulo their
 * product.
 */
public class BigIntegerUtility {
	public static final BigInteger PRIME_P = new BigInteger("1000000000000000000000007");
	public static final BigInteger PRIME_Q = new BigInteger("2000000000000000000000003");

	private static final BigInteger N = PRIME_P.multiply(PRIME_Q);
	// Euler's phi of N: for a base prime to N, exponents can be taken modulo PHI.
	private static final BigInteger PHI = PRIME_P.subtract(BigInteger.ONE).multiply(PRIME_Q.subtract(BigInteger.ONE));

	/**
	 * Returns base^(2^x) mod n, base squared x times; x <= 0 leaves base as it is. For n = PRIME_P
	 * * PRIME_Q, 2^x is reduced modulo PHI and one modPow is made.
	 */
	public static BigInteger compute2XPowerRemain(BigInteger base, int x, BigInteger n) {
		if (x <= 0)
			return base;
		// equals compares values, so any BigInteger equal to PRIME_P * PRIME_Q takes this path.
		// The exponent 2^x is reduced modulo PHI, so a large x costs one modPow.
		if (n.equals(N))
			return base.modPow(BigInteger.TWO.modPow(BigInteger.valueOf(x), PHI), n);
		BigInteger result = base;
		// The general path squares x times and reduces each step mod n. For example, x = 3 gives
		// base^8 mod n.
		for (int i = 0; i < x; i++)
			result = result.multiply(result).mod(n);
		return result;
	}
}
