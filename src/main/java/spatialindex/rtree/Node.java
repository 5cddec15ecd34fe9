package spatialindex.rtree;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import spatialindex.core.INode;
import spatialindex.core.Region;

/**
 * One R-tree node, kept on one storage page whose id is the node's identifier. Level 0 nodes are
 * leaves: their children are data entries with their bytes; higher nodes point at child nodes.
 */
public class Node implements INode {
	/**
	 * Stays -1 until writeNode runs. storeByteArray treats -1 as NewPage and assigns the page id.
	 */
	int m_identifier = -1;
	int m_level;
	int m_children = 0;
	/**
	 * Starts empty, so the first addEntry gives exactly that entry's MBR.
	 */
	Region m_nodeMBR = Region.empty(RTree.DIMENSION);
	// one slot more than the capacity, for the entry that makes the node split
	Region[] m_pMBR;
	int[] m_pIdentifier;
	/**
	 * Only leaves hold data; index entries keep null here.
	 */
	byte[][] m_pData;

	Node(int level, int capacity) {
		m_level = level;
		m_pMBR = new Region[capacity + 1];
		m_pIdentifier = new int[capacity + 1];
		m_pData = new byte[capacity + 1][];
	}

	@Override
	public int getIdentifier() {
		return m_identifier;
	}

	@Override
	public boolean isLeaf() {
		return m_level == 0;
	}

	@Override
	public int getChildrenCount() {
		return m_children;
	}

	void addEntry(Region mbr, int id, byte[] data) {
		m_pMBR[m_children] = mbr;
		m_pIdentifier[m_children] = id;
		m_pData[m_children] = data;
		m_children++;
		// Growing the MBR this way is enough when adding; removal needs recomputeMBR instead.
		m_nodeMBR = m_nodeMBR.combinedRegion(mbr);
	}

	void removeEntry(int index) {
		m_children--;
		// Shifts the tail left by one. For example, with 4 children, removing index 1 copies the 2
		// entries at indexes 2 and 3.
		System.arraycopy(m_pMBR, index + 1, m_pMBR, index, m_children - index);
		System.arraycopy(m_pIdentifier, index + 1, m_pIdentifier, index, m_children - index);
		System.arraycopy(m_pData, index + 1, m_pData, index, m_children - index);
		// Clears the freed slot so its region and bytes are not kept alive.
		m_pMBR[m_children] = null;
		m_pData[m_children] = null;
		recomputeMBR();
	}

	int indexOf(int childId) {
		for (int i = 0; i < m_children; i++) {
			if (m_pIdentifier[i] == childId)
				return i;
		}
		// Callers index the arrays with the result directly, so childId must be a child.
		return -1;
	}

	void recomputeMBR() {
		m_nodeMBR = Region.empty(RTree.DIMENSION);
		for (int i = 0; i < m_children; i++)
			m_nodeMBR = m_nodeMBR.combinedRegion(m_pMBR[i]);
	}

	/**
	 * The child whose MBR grows least to cover mbr; ties go to the smaller MBR.
	 */
	int chooseSubtree(Region mbr) {
		int best = 0;
		// Starting at MAX_VALUE lets the first child win. With no children, index 0 is returned.
		double bestGrowth = Double.MAX_VALUE, bestArea = Double.MAX_VALUE;
		for (int i = 0; i < m_children; i++) {
			double area = m_pMBR[i].getArea();
			double growth = m_pMBR[i].combinedRegion(mbr).getArea() - area;
			if (growth < bestGrowth || (growth == bestGrowth && area < bestArea)) {
				best = i;
				bestGrowth = growth;
				bestArea = area;
			}
		}
		return best;
	}

	/**
	 * Quadratic split: the two entries that would waste the most area together seed two groups;
	 * each other entry joins the group it enlarges least, unless the other group needs all that
	 * are left to hold minEntries. This node keeps the first group; the second is returned.
	 */
	Node split(int capacity, int minEntries) {
		int n = m_children, seed1 = 0, seed2 = 1;
		// Starting at -MAX_VALUE lets even negative waste from overlapping entries pick a pair.
		// Split runs with capacity+1 entries, so there are at least two.
		double worst = -Double.MAX_VALUE;
		for (int i = 0; i < n; i++) {
			for (int j = i + 1; j < n; j++) {
				double waste = m_pMBR[i].combinedRegion(m_pMBR[j]).getArea() - m_pMBR[i].getArea()
						- m_pMBR[j].getArea();
				if (waste > worst) {
					worst = waste;
					seed1 = i;
					seed2 = j;
				}
			}
		}
		// Copies are taken because addEntry below overwrites this node's slots while they are
		// still being read.
		Region[] mbr = m_pMBR.clone();
		int[] id = m_pIdentifier.clone();
		byte[][] data = m_pData.clone();
		Node sibling = new Node(m_level, capacity);
		m_children = 0;
		m_nodeMBR = Region.empty(RTree.DIMENSION);
		addEntry(mbr[seed1], id[seed1], data[seed1]);
		sibling.addEntry(mbr[seed2], id[seed2], data[seed2]);
		int left = n - 2;
		for (int i = 0; i < n; i++) {
			if (i == seed1 || i == seed2)
				continue;
			Node group;
			// If a group needs every remaining entry to reach minEntries, it takes them all. For
			// example, with minEntries 4, 2 in the group and 2 left, 2 + 2 <= 4.
			if (m_children + left <= minEntries)
				group = this;
			else if (sibling.m_children + left <= minEntries)
				group = sibling;
			else {
				double growth1 = m_nodeMBR.combinedRegion(mbr[i]).getArea() - m_nodeMBR.getArea();
				double growth2 = sibling.m_nodeMBR.combinedRegion(mbr[i]).getArea() - sibling.m_nodeMBR.getArea();
				// On a tie, the group with fewer entries wins, and this node wins when the counts
				// are equal.
				group = growth1 < growth2 || (growth1 == growth2 && m_children <= sibling.m_children) ? this : sibling;
			}
			group.addEntry(mbr[i], id[i], data[i]);
			left--;
		}
		// Clears the slots past the kept entries, whose contents may now belong to the sibling.
		for (int i = m_children; i < m_pMBR.length; i++) {
			m_pMBR[i] = null;
			m_pData[i] = null;
		}
		return sibling;
	}

	/**
	 * Page layout: level, child count, then each child's id and MBR corners, and in a leaf the
	 * length and bytes of its data.
	 */
	byte[] toBytes() {
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		DataOutputStream ds = new DataOutputStream(bs);
		try {
			ds.writeInt(m_level);
			ds.writeInt(m_children);
			for (int i = 0; i < m_children; i++) {
				ds.writeInt(m_pIdentifier[i]);
				for (int d = 0; d < RTree.DIMENSION; d++) {
					ds.writeDouble(m_pMBR[i].getLow(d));
					ds.writeDouble(m_pMBR[i].getHigh(d));
				}
				// Index entries write no data field. fromBytes uses the level to know which layout
				// to read.
				if (isLeaf()) {
					ds.writeInt(m_pData[i].length);
					ds.write(m_pData[i]);
				}
			}
			ds.flush();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return bs.toByteArray();
	}

	static Node fromBytes(int identifier, byte[] page, int capacity) {
		DataInputStream ds = new DataInputStream(new ByteArrayInputStream(page));
		try {
			Node n = new Node(ds.readInt(), capacity);
			// The page holds no id of its own; the id is the page id the caller loaded.
			n.m_identifier = identifier;
			for (int i = ds.readInt(); i > 0; i--) {
				int id = ds.readInt();
				double[] low = new double[RTree.DIMENSION], high = new double[RTree.DIMENSION];
				for (int d = 0; d < RTree.DIMENSION; d++) {
					low[d] = ds.readDouble();
					high[d] = ds.readDouble();
				}
				byte[] data = null;
				if (n.isLeaf()) {
					data = new byte[ds.readInt()];
					ds.readFully(data);
				}
				// addEntry rebuilds the node MBR, which is not stored on the page.
				n.addEntry(new Region(low, high), id, data);
			}
			return n;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
}
