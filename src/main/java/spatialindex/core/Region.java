package spatialindex.core;

import java.io.Serializable;

/**
 * An axis-parallel box given by its low and high corners. Boundaries belong to the box, so
 * boxes that only touch still intersect.
 */
public class Region implements IShape, Serializable {
	private static final long serialVersionUID = 1L;

	private final double[] m_pLow;
	private final double[] m_pHigh;

	public Region(double[] low, double[] high) {
		// The corners are copied and never changed afterwards, so getMBR can return this.
		m_pLow = low.clone();
		m_pHigh = high.clone();
	}

	/**
	 * A region that covers nothing; combining it with another gives the other.
	 */
	public static Region empty(int dimension) {
		double[] low = new double[dimension], high = new double[dimension];
		// With low at +infinity and high at -infinity, min and max in combinedRegion pick the
		// other region's corners. intersects is then always false.
		java.util.Arrays.fill(low, Double.POSITIVE_INFINITY);
		java.util.Arrays.fill(high, Double.NEGATIVE_INFINITY);
		return new Region(low, high);
	}

	public double getLow(int i) {
		return m_pLow[i];
	}

	public double getHigh(int i) {
		return m_pHigh[i];
	}

	public int getDimension() {
		return m_pLow.length;
	}

	@Override
	public Region getMBR() {
		return this;
	}

	public boolean intersects(Region r) {
		for (int i = 0; i < m_pLow.length; i++) {
			// Only strict inequalities reject, so touching edges intersect. Both regions must have
			// the same dimension.
			if (m_pLow[i] > r.m_pHigh[i] || m_pHigh[i] < r.m_pLow[i])
				return false;
		}
		return true;
	}

	public boolean contains(Region r) {
		for (int i = 0; i < m_pLow.length; i++) {
			// A region lying on this one's boundary still counts as contained.
			if (m_pLow[i] > r.m_pLow[i] || m_pHigh[i] < r.m_pHigh[i])
				return false;
		}
		return true;
	}

	/**
	 * The smallest region that covers this one and r.
	 */
	public Region combinedRegion(Region r) {
		double[] low = new double[m_pLow.length], high = new double[m_pLow.length];
		for (int i = 0; i < m_pLow.length; i++) {
			low[i] = Math.min(m_pLow[i], r.m_pLow[i]);
			high[i] = Math.max(m_pHigh[i], r.m_pHigh[i]);
		}
		return new Region(low, high);
	}

	public double getArea() {
		double area = 1.0;
		for (int i = 0; i < m_pLow.length; i++)
			area *= m_pHigh[i] - m_pLow[i];
		return area;
	}

	@Override
	public boolean equals(Object o) {
		// This compares the bits of each double, so NaN equals NaN and 0.0 differs from -0.0.
		// findAndRemove depends on this exact match.
		return o instanceof Region && java.util.Arrays.equals(m_pLow, ((Region) o).m_pLow)
				&& java.util.Arrays.equals(m_pHigh, ((Region) o).m_pHigh);
	}

	@Override
	public int hashCode() {
		return java.util.Arrays.hashCode(m_pLow) * 31 + java.util.Arrays.hashCode(m_pHigh);
	}
}
