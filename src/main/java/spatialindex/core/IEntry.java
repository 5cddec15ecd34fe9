/*
 * Anything the tree addresses by an integer identifier; nodes and data extend it.
 */
package spatialindex.core;

public interface IEntry {
	public int getIdentifier();
}
