package spatialindex.rtree;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;

import spatialindex.core.IShape;
import spatialindex.core.IVisitor;
import spatialindex.core.Region;
import spatialindex.io.DiskStorageManager;
import spatialindex.io.IStorageManager;
import spatialindex.io.RandomEvictionsBuffer;
import spatialindex.setting.PropertySet;

/**
 * A 2-D R-tree on a page storage. Its header page holds the root's page id and the node
 * capacity; leaves hold the data entries. Insertion splits full nodes (quadratic split);
 * deletion removes nodes that fall below MIN_FILL of the capacity and inserts their data again.
 */
public class RTree {
	/**
	 * Node pages and drawing assume two dimensions, so changing this changes the page layout.
	 */
	static final int DIMENSION = 2;
	private static final double MIN_FILL = 0.4;

	private final IStorageManager m_pStorageManager;
	private final int m_headerID;
	private final int m_capacity;
	int m_rootID;

	// the last query and the MBRs of the nodes it visited, for drawing
	private volatile Object[] m_lastQuery;

	/**
	 * With "IndexIdentifier" set, reopens the tree whose header is on that page; otherwise makes
	 * an empty tree whose nodes hold "Capacity" entries, its root stored first, then its header.
	 */
	public RTree(PropertySet ps, IStorageManager sm) {
		m_pStorageManager = sm;
		Object header = ps.getProperty("IndexIdentifier");
		if (header != null) {
			m_headerID = (Integer) header;
			// Header page: the root id, then the capacity, 4 bytes each, as header() writes them.
			ByteBuffer bb = ByteBuffer.wrap(sm.loadByteArray(m_headerID));
			m_rootID = bb.getInt();
			m_capacity = bb.getInt();
		} else {
			m_capacity = (Integer) ps.getProperty("Capacity");
			// The root is written before the header so the header can record the root's page id.
			m_rootID = writeNode(new Node(0, m_capacity));
			m_headerID = sm.storeByteArray(IStorageManager.NewPage, header());
		}
	}

	/**
	 * args: data file, tree file, node capacity, query type ("intersection"). Each data line
	 * "1 id xlow ylow xhigh yhigh" is inserted with its region text as its data.
	 */
	public static RTree createRTree(String[] args) {
		try {
			PropertySet ps = new PropertySet();
			ps.setProperty("FileName", args[1]);
			ps.setProperty("Overwrite", Boolean.TRUE);
			// Only ten pages stay cached and the rest go to the disk manager on eviction. Nothing
			// reaches the file before flush.
			IStorageManager file = new RandomEvictionsBuffer(new DiskStorageManager(ps), 10, false);
			PropertySet ps2 = new PropertySet();
			ps2.setProperty("Capacity", Integer.valueOf(args[2]));
			RTree tree = new RTree(ps2, file);
			LineNumberReader lr = new LineNumberReader(new FileReader(args[0]));
			String line;
			while ((line = lr.readLine()) != null) {
				String[] t = line.trim().split("\\s+");
				// Lines with fewer than six fields are skipped, and the first field is never read.
				if (t.length < 6)
					continue;
				double[] low = { Double.parseDouble(t[2]), Double.parseDouble(t[3]) };
				double[] high = { Double.parseDouble(t[4]), Double.parseDouble(t[5]) };
				// The data keeps the coordinate text exactly as written in the file.
				String data = t[2] + " " + t[3] + " " + t[4] + " " + t[5];
				// Security values are not maintained here; a SecurityTree built afterwards
				// computes them.
				tree.insertData(data.getBytes(), new Region(low, high), Integer.parseInt(t[1]), false);
			}
			lr.close();
			tree.flush();
			return tree;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void flush() {
		m_pStorageManager.flush();
	}

	Node readNode(int id) {
		return Node.fromBytes(id, m_pStorageManager.loadByteArray(id), m_capacity);
	}

	private int writeNode(Node n) {
		// A new node (id -1) gets its page id here and keeps it for later writes.
		n.m_identifier = m_pStorageManager.storeByteArray(n.m_identifier, n.toBytes());
		return n.m_identifier;
	}

	private byte[] header() {
		return ByteBuffer.allocate(8).putInt(m_rootID).putInt(m_capacity).array();
	}

	private void setRoot(int id) {
		m_rootID = id;
		// Every root change rewrites the header, so a reopened tree finds the current root.
		m_pStorageManager.storeByteArray(m_headerID, header());
	}

	/**
	 * Inserts an entry; with updateSecurity the SecurityTree's values of the nodes it changed or
	 * created are computed again.
	 */
	public void insertData(byte[] data, IShape shape, int id, boolean updateSecurity) {
		ArrayList<Node> changed = new ArrayList<Node>();
		insert(shape.getMBR(), id, data, changed);
		if (updateSecurity)
			SecurityTree.update(changed, new ArrayList<Integer>());
	}

	/**
	 * Adds changed and created nodes to changed, children before their parents.
	 */
	private void insert(Region mbr, int id, byte[] data, ArrayList<Node> changed) {
		ArrayList<Node> path = new ArrayList<Node>();
		Node n = readNode(m_rootID);
		path.add(n);
		// Descends to a leaf, recording the path for the upward pass.
		while (!n.isLeaf()) {
			n = readNode(n.m_pIdentifier[n.chooseSubtree(mbr)]);
			path.add(n);
		}
		// The leaf may now hold capacity+1 entries; the spare slot holds it until the split.
		n.addEntry(mbr, id, data);
		Node split = null;
		for (int k = path.size() - 1; k >= 0; k--) {
			Node current = path.get(k);
			if (k < path.size() - 1) {
				Node child = path.get(k + 1);
				// Refreshes the parent's entry for the child, whose MBR may have grown or been
				// shrunk by a split.
				current.m_pMBR[current.indexOf(child.m_identifier)] = child.m_nodeMBR;
				current.recomputeMBR();
				// The child's split sibling becomes a new entry here, which can overflow this node
				// in turn.
				if (split != null)
					current.addEntry(split.m_nodeMBR, split.m_identifier, null);
			}
			split = current.m_children > m_capacity ? current.split(m_capacity, minEntries()) : null;
			writeNode(current);
			// changed receives children before their parents, as SecurityTree.update requires.
			changed.add(current);
			if (split != null) {
				// Writing the sibling gives it a page id before the next level adds an entry for
				// it.
				writeNode(split);
				changed.add(split);
			}
		}
		// When the root itself splits, a new root one level up holds both halves.
		if (split != null) {
			Node oldRoot = path.get(0);
			Node root = new Node(oldRoot.m_level + 1, m_capacity);
			root.addEntry(oldRoot.m_nodeMBR, oldRoot.m_identifier, null);
			root.addEntry(split.m_nodeMBR, split.m_identifier, null);
			setRoot(writeNode(root));
			changed.add(root);
		}
	}

	private int minEntries() {
		// For example, capacity 10 gives 4, while capacity 2 gives max(1, 0) = 1.
		return Math.max(1, (int) (m_capacity * MIN_FILL));
	}

	/**
	 * Deletes the entry with this id and MBR; returns false when there is none. With
	 * updateSecurity the SecurityTree drops the values of removed nodes and computes those of the
	 * changed ones again.
	 */
	public boolean deleteData(IShape shape, int id, boolean updateSecurity) {
		ArrayList<Node> path = new ArrayList<Node>();
		// On success, path runs from the root to the leaf that held the entry.
		if (!findAndRemove(readNode(m_rootID), shape.getMBR(), id, path))
			return false;
		ArrayList<Node> changed = new ArrayList<Node>(), orphans = new ArrayList<Node>();
		ArrayList<Integer> removed = new ArrayList<Integer>();
		// Works bottom-up and stops below the root, which is never removed for underflow.
		for (int k = path.size() - 1; k > 0; k--) {
			Node current = path.get(k), parent = path.get(k - 1);
			int index = parent.indexOf(current.m_identifier);
			// An underfull node leaves its parent. Its leaves' entries are reinserted once the
			// tree is consistent again.
			if (current.m_children < minEntries()) {
				parent.removeEntry(index);
				// The subtree's pages are deleted now; the leaves kept in memory still hold the
				// data for reinsertion.
				removeSubtree(current, orphans, removed);
			} else {
				writeNode(current);
				changed.add(current);
				parent.m_pMBR[index] = current.m_nodeMBR;
				parent.recomputeMBR();
			}
		}
		Node root = path.get(0);
		// A root with one child is replaced by that child, so the tree shrinks by one level. A
		// leaf root may be left with no entries.
		if (!root.isLeaf() && root.m_children == 1) {
			m_pStorageManager.deleteByteArray(root.m_identifier);
			removed.add(root.m_identifier);
			setRoot(root.m_pIdentifier[0]);
		} else {
			writeNode(root);
			changed.add(root);
		}
		// Security values are brought up to date before reinsertion, whose inserts then update the
		// nodes they touch.
		if (updateSecurity)
			SecurityTree.update(changed, removed);
		for (Node leaf : orphans) {
			for (int i = 0; i < leaf.m_children; i++)
				insertData(leaf.m_pData[i], leaf.m_pMBR[i], leaf.m_pIdentifier[i], updateSecurity);
		}
		return true;
	}

	/**
	 * Looks for the entry under n; when found, it is removed from its leaf and path holds the
	 * nodes from n down to that leaf.
	 */
	private boolean findAndRemove(Node n, Region mbr, int id, ArrayList<Node> path) {
		path.add(n);
		for (int i = 0; i < n.m_children; i++) {
			// A match needs the id and an MBR exactly equal to the stored one.
			if (n.isLeaf() && n.m_pIdentifier[i] == id && n.m_pMBR[i].equals(mbr)) {
				n.removeEntry(i);
				return true;
			}
			// Tries every child whose MBR contains the target, because children may overlap.
			if (!n.isLeaf() && n.m_pMBR[i].contains(mbr)
					&& findAndRemove(readNode(n.m_pIdentifier[i]), mbr, id, path))
				return true;
		}
		// At a dead end, n is dropped so path stays a single chain from the root to the leaf.
		path.remove(path.size() - 1);
		return false;
	}

	private void removeSubtree(Node n, ArrayList<Node> leaves, ArrayList<Integer> removed) {
		// Only leaves are collected, since only they carry data to reinsert.
		if (n.isLeaf())
			leaves.add(n);
		for (int i = 0; !n.isLeaf() && i < n.m_children; i++)
			removeSubtree(readNode(n.m_pIdentifier[i]), leaves, removed);
		m_pStorageManager.deleteByteArray(n.m_identifier);
		removed.add(n.m_identifier);
	}

	/**
	 * Walks the nodes that the query reaches, children in stored order. Each node is given to
	 * the visitor with its type: 2 when the query contains its MBR, 1 when they intersect, 0
	 * otherwise; an intersected leaf also with the types of its children. Children are visited
	 * under nodes of type 1 and 2.
	 */
	public void intersectionQuery(IShape query, IVisitor v) {
		Region q = query.getMBR();
		ArrayList<Region> visited = new ArrayList<Region>();
		// The root is always reported, even when the query misses it.
		visit(readNode(m_rootID), false, q, v, visited);
		// Published as one array so drawSelf sees a query together with its own visited list.
		m_lastQuery = new Object[] { q, visited };
	}

	private void visit(Node n, boolean parentInside, Region q, IVisitor v, ArrayList<Region> visited) {
		visited.add(n.m_nodeMBR);
		v.setParentNodeInside(parentInside);
		int type = type(q, n.m_nodeMBR);
		// Child types are passed only for leaves the query crosses; contained leaves get none.
		if (n.isLeaf() && type == 1) {
			int[] childTypes = new int[n.m_children];
			for (int i = 0; i < n.m_children; i++)
				childTypes[i] = type(q, n.m_pMBR[i]);
			v.visitNode(n, 1, childTypes);
		} else {
			v.visitNode(n, type);
		}
		// Children of a node the query misses (type 0) are never read.
		for (int i = 0; !n.isLeaf() && type > 0 && i < n.m_children; i++)
			visit(readNode(n.m_pIdentifier[i]), type == 2, q, v, visited);
	}

	private static int type(Region query, Region r) {
		// Containment is tested first because a contained MBR also intersects.
		return query.contains(r) ? 2 : query.intersects(r) ? 1 : 0;
	}

	/**
	 * Draws the unit square scaled into r: node MBRs, data rectangles, and the last query with
	 * the nodes it visited.
	 */
	@SuppressWarnings("unchecked")
	public void drawSelf(Graphics g, Rectangle r) {
		// Nodes are read from storage on every call.
		draw(readNode(m_rootID), g, r);
		Object[] last = m_lastQuery;
		if (last != null) {
			g.setColor(Color.RED);
			for (Region visited : (ArrayList<Region>) last[1])
				drawRegion(g, r, visited);
			g.setColor(Color.GREEN.darker());
			drawRegion(g, r, (Region) last[0]);
		}
	}

	private void draw(Node n, Graphics g, Rectangle r) {
		for (int i = 0; i < n.m_children; i++) {
			if (n.isLeaf()) {
				g.setColor(Color.GRAY);
				drawRegion(g, r, n.m_pMBR[i]);
			} else {
				draw(readNode(n.m_pIdentifier[i]), g, r);
			}
		}
		g.setColor(Color.BLUE);
		drawRegion(g, r, n.m_nodeMBR);
	}

	private static void drawRegion(Graphics g, Rectangle r, Region m) {
		// Skips empty regions, whose low is above high, such as the MBR of an empty root.
		if (m.getLow(0) > m.getHigh(0))
			return;
		int x = r.x + (int) (m.getLow(0) * r.width);
		// Screen y grows downward, so the top edge uses 1 - high y. For example, a high y of 0.75
		// in an r of height 400 lands 100 pixels below r.y.
		int y = r.y + (int) ((1 - m.getHigh(1)) * r.height);
		g.drawRect(x, y, (int) ((m.getHigh(0) - m.getLow(0)) * r.width),
				(int) ((m.getHigh(1) - m.getLow(1)) * r.height));
	}
}
