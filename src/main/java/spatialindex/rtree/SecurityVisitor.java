package spatialindex.rtree;

import gui.SRTreeShower;

import java.util.ArrayList;

import spatialindex.core.IData;
import spatialindex.core.INode;
import spatialindex.core.IVisitor;
import spatialindex.core.Region;

/**
 * Appends one VO cell per visited node, in visit order. VO reads a cell and then its childNum
 * child cells directly after it, so nodes must be visited depth-first, each parent before its
 * subtrees.
 */
public class SecurityVisitor implements IVisitor {

	@Override
	public void visitNode(INode n,int type) {
		if (DEBUG)
			println("Visiting node " + n.getIdentifier());

		SecurityNode currentNode = SecurityTree.getSecurityNode(n
				.getIdentifier());

		// Type 2 means wholly inside the query, 1 intersecting, anything else outside.
		if (n.isLeaf()) {
			// if parent node completely within range
			if (type == 2) {

				// Every child of a leaf wholly inside the query counts as a hit.
				queryHits += n.getChildrenCount();

				// if parent node inside range, just leave the gValue of the
				// parent node and then each child will be identified using
				// their child gValues and child hashValues
				if (parentNodeInside)
					vo.addNewContent(0, 2,
							UNDEFINED_VALUE, currentNode.getGValue(), null,
							null, currentNode.getChildGValues(), null,
							currentNode.getChildHashValues());
				// else need to compute gValue of parent node(contain one or
				// more)
				else {
					vo.addNewContent(0, 2,
							UNDEFINED_VALUE, UNDEFINED_VALUE,
							currentNode
									.getEssentialGComponents(
											2, queryShape),
							null, currentNode.getChildGValues(), null,
							currentNode.getChildHashValues());
				}

			}
			// node outside query
			else if (type != 1) {
				// Outside nodes send childNum 0 and their stored entaValue, so the verifier reads
				// no cells for their subtree.
				vo.addNewContent(0, 0,
						currentNode.getEntaValue(), UNDEFINED_VALUE,
						currentNode.getEssentialGComponents(0
								, queryShape), null, null, null, null);

			}

		}
		// else is parent node
		else {
			// if this node completely within query
			int childNum = n.getChildrenCount();
			// VO rejects a cell carrying a gValue unless its parent cell had type 2, so the plain
			// gValue is sent only when parentNodeInside is set.
			if (type == 2) {
				// if parent node inside range, just leave the gValue of the
				// parent node
				if (parentNodeInside)
					vo.addNewContent(childNum, 2, UNDEFINED_VALUE,
							currentNode.getGValue(), null, null, null, null,
							null);
				// else need to compute gValue of parent node (contains smaller
				// parent node)
				else
					vo.addNewContent(childNum, 2, UNDEFINED_VALUE,
							UNDEFINED_VALUE,
							currentNode
									.getEssentialGComponents(2, queryShape),
							null, null, null, null);
			} else if (type == 1) {
				// intersects with query
				vo.addNewContent(childNum, 1, UNDEFINED_VALUE, UNDEFINED_VALUE,
						currentNode.getEssentialGComponents(
								1, queryShape), null, null, null, null);
			}
			else {
				// outside query
				vo.addNewContent(0, 0, currentNode
						.getEntaValue(), UNDEFINED_VALUE,
						currentNode.getEssentialGComponents(0, queryShape), null, null, null, null
						);
			}
		}

	}

	@Override
	public void visitNode(INode n,int type,int[] childTypes) {
		// Only intersecting leaves are handled here; any other call logs and adds no cell.
		if (!n.isLeaf() || type!= 1)
		{
			System.err.println("visitNode(Node n, int type, int[] childTypes) must be invoked when node is leaf and intersects with Query! ");
			return ;
		}
		//must be leaf node
		for(int i=0;i<childTypes.length;i++)
		{
			// Only children marked type 2 count as hits.
			if(childTypes[i]==2)
				queryHits++;
		}
		
		SecurityNode currentNode = SecurityTree.getSecurityNode(n.getIdentifier());
		// Per-child types go with per-child gValue components so the verifier can recompute each
		// child's gValue against the query.
		vo.addNewContent(0, 1, UNDEFINED_VALUE,
				UNDEFINED_VALUE,
				currentNode.getEssentialGComponents(
						1, queryShape),childTypes, null, 
						currentNode.getChildEssentialGValueComponents(childTypes, queryShape), 
						currentNode.getChildHashValues());
	}
	
	
	
	

	@Override
	public void visitNode(INode n) {
		System.err.println("must invoke visitNode(Node n, int type) instead!");
	}

	@Override
	public void visitData(IData d) {
		// do nothing
	}

	private void println(String string) {
		SRTreeShower.printLog(string);
	}

	// the following two definitions are for indicating the parent node contains
	// the query
	private boolean parentNodeInside = false;

	/**
	 * Read by visitNode to choose between sending the plain gValue or its components.
	 */
	@Override
	public void setParentNodeInside(boolean b) {
		parentNodeInside = b;
	}

	// only for gridIndex
	@Override
	public void setParentCellInside(boolean b) {

	}

	@Override
	public ArrayList<String> getVOStringArray() {
		// proof as String array
		return null;
	}

	@Override
	public void searchFinished(int i) {

	}

	/**
	 * Marks an absent value; VO writes it out as "null".
	 */
	static int UNDEFINED_VALUE = -1;

	private static final boolean DEBUG = false;

	private final Region queryShape;
	// verification object for the query result
	private final VO vo= new VO();
	
	private int queryHits = 0;

	public SecurityVisitor(Region _queryShape) {
		queryShape = _queryShape;
	}

	/**
	 * Hits are copied into the VO only here, so visits made after this call need another call.
	 */
	public VO getVO() {
		vo.setHits(queryHits);
		return vo;
	}

}
