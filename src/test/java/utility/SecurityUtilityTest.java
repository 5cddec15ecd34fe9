/*
 * Checks the SecurityUtility values: main must recover the value it prints, compute2XPowerRemain
 * must agree with repeated squaring, and partial components computed for a region and a query must
 * rebuild the region's value and reject a changed component.
 */
package utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigInteger;

import org.junit.Test;

import spatialindex.core.Region;
import utility.math.BigIntegerUtility;

public class SecurityUtilityTest {
	private static Region region(double xl, double yl, double xh, double yh) {
		return new Region(new double[] { xl, yl }, new double[] { xh, yh });
	}

	@Test
	public void mainRecoversTheGValue() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bs));
		try {
			SecurityUtility.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = bs.toString().trim().split("\n");
		// Compares the text after the "GValue:" and "Recovered GValue:" prefixes on the first two
		// output lines.
		assertEquals(lines[0].substring("GValue:".length()), lines[1].substring("Recovered GValue:".length()));
	}

	@Test
	public void powerOfTwoExponentEqualsRepeatedSquaring() {
		BigInteger base = SecurityUtility.R;
		for (int x = 0; x < 40; x++) {
			// x = 0 must give R itself, x = 1 R squared mod N, and so on up to 39 squarings.
			assertEquals(base, BigIntegerUtility.compute2XPowerRemain(SecurityUtility.R, x, SecurityUtility.N));
			base = base.multiply(base).mod(SecurityUtility.N);
		}
		// A negative x leaves the base unchanged.
		assertEquals(SecurityUtility.R, BigIntegerUtility.compute2XPowerRemain(SecurityUtility.R, -3, SecurityUtility.N));
	}

	@Test
	public void intBoundComponentsAreScaledLikeTheirSiblings() {
		assertEquals(SecurityUtility.computeGValueComponents(1)[1], SecurityUtility.computeEssentialGValueComponents(1, true, 0)[1]);
		assertEquals(SecurityUtility.computeGValueComponents(0)[0], SecurityUtility.computeEssentialGValueComponents(0, false, 1)[0]);
	}

	@Test
	public void partialComponentsGiveTheRegionsGValue() throws Exception {
		Region mbr = region(0.2, 0.3, 0.25, 0.4);
		String g = SecurityUtility.computeGValue(mbr);
		Region[] queries = { region(0.7, 0.1, 0.9, 0.2), region(0.1, 0.1, 0.22, 0.35), region(0.1, 0.2, 0.5, 0.5),
				region(0.1, 0.5, 0.3, 0.6), region(0.0, 0.35, 0.1, 0.36) };
		// The types follow from the overlap with the region (0.2..0.25, 0.3..0.4): the first,
		// fourth and fifth queries miss it (0), the second reaches x 0.22 and y 0.35 (1), and the
		// third holds it (2).
		int[] types = { 0, 1, 2, 0, 0 };
		for (int i = 0; i < queries.length; i++) {
			BigInteger[] parts = SecurityUtility.computeEssentialGValueComponents(mbr, types[i], queries[i]);
			// The clone keeps the first call from altering the array that the second check
			// changes.
			assertEquals(g, SecurityUtility.computeAndVerifyGValue(types[i], parts.clone(), queries[i]));
			parts[0] = parts[0].add(BigInteger.ONE);
			assertNotEquals(g, SecurityUtility.computeAndVerifyGValue(types[i], parts, queries[i]));
		}
	}
}
