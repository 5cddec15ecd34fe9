package gui;

/**
 * A rectangle given by its corners, as Generator writes it.
 */
public class MyRegion {
	/**
	 * Public and mutable; the constructor stores the corners exactly as passed.
	 */
	public double m_xmin, m_ymin, m_xmax, m_ymax;

	public MyRegion(double xmin, double ymin, double xmax, double ymax) {
		m_xmin = xmin;
		m_ymin = ymin;
		m_xmax = xmax;
		m_ymax = ymax;
	}
}
