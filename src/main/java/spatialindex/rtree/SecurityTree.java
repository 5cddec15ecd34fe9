package spatialindex.rtree;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.List;

/**
 * The SecurityNode of every node of an RTree, by node id. The tree last built or loaded answers
 * getSecurityNode and is kept current by RTree.insertData and deleteData.
 */
public class SecurityTree {
	/**
	 * Static, so getSecurityNode and update always act on the tree last built or loaded.
	 */
	private static volatile SecurityTree current;

	private final RTree m_tree;
	private final HashMap<Integer, SecurityNode> m_nodes;

	/**
	 * Computes the values of every node of the tree, children before their parents.
	 */
	public SecurityTree(RTree tree) {
		m_tree = tree;
		m_nodes = new HashMap<Integer, SecurityNode>();
		compute(tree.readNode(tree.m_rootID));
		// Set only after every value is computed.
		current = this;
	}

	/**
	 * Loads the values that writeToFile saved under path.
	 */
	@SuppressWarnings("unchecked")
	public SecurityTree(RTree tree, String path) throws IOException {
		m_tree = tree;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(path + ".sec"))) {
			// Values are looked up by node id, so the saved ids must match the pages of tree.
			m_nodes = (HashMap<Integer, SecurityNode>) in.readObject();
		} catch (ClassNotFoundException e) {
			throw new IOException(e);
		}
		current = this;
	}

	private void compute(Node n) {
		for (int i = 0; !n.isLeaf() && i < n.m_children; i++)
			compute(m_tree.readNode(n.m_pIdentifier[i]));
		m_nodes.put(n.m_identifier, new SecurityNode(n, m_nodes));
	}

	/**
	 * Computes the values of the changed nodes again, in list order (children before parents),
	 * then drops those of the removed ones.
	 */
	static void update(List<Node> changed, List<Integer> removed) {
		for (Node n : changed)
			current.m_nodes.put(n.m_identifier, new SecurityNode(n, current.m_nodes));
		// Dropped after recomputing, so a removed id never stays in the map.
		for (Integer id : removed)
			current.m_nodes.remove(id);
	}

	public static SecurityNode getSecurityNode(int nodeId) {
		return current.m_nodes.get(nodeId);
	}

	public int getRootEntaValue() {
		// Reads the root id at call time, so this follows root changes made by insert and delete.
		return m_nodes.get(m_tree.m_rootID).getEntaValue();
	}

	/**
	 * Saves the values to path + ".sec", beside the tree's own file.
	 */
	public void writeToFile(String path) throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(path + ".sec"))) {
			out.writeObject(m_nodes);
		}
	}
}
