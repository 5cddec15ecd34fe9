package spatialindex.core;

/**
 * A shape that the R-tree can index: it is kept under its minimum bounding region.
 */
public interface IShape {
	/**
	 * Region returns itself; Point builds a new box with equal corners on each call.
	 */
	public Region getMBR();
}
