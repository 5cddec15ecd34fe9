package spatialindex.core;

import java.util.ArrayList;

/**
 * Called by a tree walk for each node it visits. type: 2 when the query contains the node's
 * MBR, 1 when they intersect, 0 otherwise.
 */
public interface IVisitor {
	public void visitNode(INode n);

	public void visitNode(INode n, int type);

	/**
	 * childTypes holds one type per child, in the node's child order.
	 */
	public void visitNode(INode n, int type, int[] childTypes);

	public void visitData(IData d);

	/**
	 * Tells whether the query contains the parent of the node visited next.
	 */
	public void setParentNodeInside(boolean b);

	public void setParentCellInside(boolean b);

	public ArrayList<String> getVOStringArray();

	public void searchFinished(int i);
}
