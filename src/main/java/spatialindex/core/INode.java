/*
 * An entry that can report whether it is a leaf and how many children it has.
 */
package spatialindex.core;

public interface INode extends IEntry {
	public boolean isLeaf();

	public int getChildrenCount();
}
