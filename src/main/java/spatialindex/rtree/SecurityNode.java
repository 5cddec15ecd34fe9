package spatialindex.rtree;

import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import spatialindex.core.Region;
import utility.SecurityUtility;

/**
 * The security values of one tree node. gValue comes from the node's MBR. A leaf's entaValue
 * hashes its gValue, its children's gValues and its children's data hashes; an index node's
 * hashes its gValue and its children's entaValues, in child order. VO.verify computes the same.
 */
public class SecurityNode implements Serializable {
	private static final long serialVersionUID = 1L;

	private final Region m_mbr;
	private final Region[] m_childMBRs;
	private final int m_gValue;
	private final ArrayList<Integer> m_childGValues;
	private final ArrayList<Integer> m_childHashValues;
	private final int m_entaValue;

	/**
	 * nodes must already hold the values of an index node's children.
	 */
	SecurityNode(Node n, Map<Integer, SecurityNode> nodes) {
		m_mbr = n.m_nodeMBR;
		// Only the hashCode of each computed value is kept.
		m_gValue = SecurityUtility.computeGValue(m_mbr).hashCode();
		int[] entaElements;
		if (n.isLeaf()) {
			m_childMBRs = Arrays.copyOf(n.m_pMBR, n.m_children);
			m_childGValues = new ArrayList<Integer>();
			m_childHashValues = new ArrayList<Integer>();
			// Layout is gValue, then the child gValues, then the child data hashes. For example, 3
			// children give 7 elements: 0, then 1-3, then 4-6.
			entaElements = new int[2 * n.m_children + 1];
			for (int i = 0; i < n.m_children; i++) {
				m_childGValues.add(SecurityUtility.computeGValue(m_childMBRs[i]).hashCode());
				m_childHashValues.add(SecurityUtility.computeHashValue(n.m_pData[i]).hashCode());
				entaElements[i + 1] = m_childGValues.get(i);
				entaElements[n.m_children + i + 1] = m_childHashValues.get(i);
			}
		} else {
			// Index nodes keep no child values, so the child getters return null for them.
			m_childMBRs = null;
			m_childGValues = null;
			m_childHashValues = null;
			// Layout is gValue, then the child entaValues in child order. Each child must already
			// be in nodes.
			entaElements = new int[n.m_children + 1];
			for (int i = 0; i < n.m_children; i++)
				entaElements[i + 1] = nodes.get(n.m_pIdentifier[i]).getEntaValue();
		}
		entaElements[0] = m_gValue;
		m_entaValue = SecurityUtility.computeHashValue(entaElements).hashCode();
	}

	public int getGValue() {
		return m_gValue;
	}

	public int getEntaValue() {
		return m_entaValue;
	}

	public ArrayList<Integer> getChildGValues() {
		return m_childGValues;
	}

	public ArrayList<Integer> getChildHashValues() {
		return m_childHashValues;
	}

	public BigInteger[] getEssentialGComponents(int type, Region query) {
		return SecurityUtility.computeEssentialGValueComponents(m_mbr, type, query);
	}

	public ArrayList<BigInteger[]> getChildEssentialGValueComponents(int[] childTypes, Region query) {
		ArrayList<BigInteger[]> result = new ArrayList<BigInteger[]>();
		// Only for leaves, since index nodes keep no child MBRs. childTypes[i] pairs with the i-th
		// child's MBR.
		for (int i = 0; i < childTypes.length; i++)
			result.add(SecurityUtility.computeEssentialGValueComponents(m_childMBRs[i], childTypes[i], query));
		return result;
	}
}
