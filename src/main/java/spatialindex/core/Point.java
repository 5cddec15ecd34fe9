package spatialindex.core;

import java.io.Serializable;

/**
 * A point, indexed as a region whose corners coincide.
 */
public class Point implements IShape, Serializable {
	private static final long serialVersionUID = 1L;

	private final double[] m_pCoords;

	public Point(double[] coords) {
		// Copied, so later changes to the caller's array leave the point unchanged.
		m_pCoords = coords.clone();
	}

	@Override
	public Region getMBR() {
		return new Region(m_pCoords, m_pCoords);
	}
}
