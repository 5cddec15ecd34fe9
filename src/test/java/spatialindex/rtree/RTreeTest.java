/*
 * Builds small R-trees in a temporary folder and checks queries, verification results, security
 * values, the order of the query walk and drawing. Most tests build their data from grid and read
 * results through query, which joins a SecurityVisitor to intersectionQuery. SecurityTree is built
 * on a tree before its verification results or kept values are read. check compares the security
 * values kept through inserts and deletes with freshly built ones.
 */
package spatialindex.rtree;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintStream;
import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spatialindex.core.IData;
import spatialindex.core.INode;
import spatialindex.core.IVisitor;
import spatialindex.core.Point;
import spatialindex.core.Region;
import spatialindex.core.VOErrorException;
import spatialindex.io.DiskStorageManager;
import spatialindex.io.RandomEvictionsBuffer;
import spatialindex.setting.PropertySet;

public class RTreeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static Region region(double xl, double yl, double xh, double yh) {
		return new Region(new double[] { xl, yl }, new double[] { xh, yh });
	}

	// the i-th of the test regions: side 0.01, corners with two decimals in [0, 0.97]
	private static Region grid(int i) {
		// 37 and 97 are coprime, so the first 97 x values are distinct; for example i = 3 gives x
		// = 111 % 97 / 100 = 0.14 and y = 159 % 89 / 100 = 0.70.
		double x = (i * 37 % 97) / 100.0, y = (i * 53 % 89) / 100.0;
		return region(x, y, x + 0.01, y + 0.01);
	}

	/**
	 * Writes count lines of the form "1 i xl yl xh yh" from grid; a count of 0 gives an empty file
	 * and an empty tree.
	 */
	private RTree create(int count, String capacity) throws Exception {
		File data = tmp.newFile();
		PrintStream ps = new PrintStream(data);
		for (int i = 0; i < count; i++) {
			Region r = grid(i);
			ps.println("1 " + i + " " + r.getLow(0) + " " + r.getLow(1) + " " + r.getHigh(0) + " " + r.getHigh(1));
		}
		ps.close();
		return RTree.createRTree(new String[] { data.getPath(), tmp.getRoot() + "/tree", capacity, "intersection" });
	}

	// as SRTreeShower.queryRTree joins them
	private static VO query(RTree tree, Region q) {
		// The visitor gathers its result while intersectionQuery walks the tree.
		SecurityVisitor v = new SecurityVisitor(q);
		tree.intersectionQuery(q, v);
		return v.getVO();
	}

	@Test
	public void reopenedTreeAnswersQueriesAsBefore() throws Exception {
		RTree tree = create(60, "5");
		// Reading the first answer only after building SecurityTree, and doing the same for the
		// reopened tree, makes the two string lists comparable.
		new SecurityTree(tree);
		Region q = region(0.2, 0.3, 0.7, 0.65);
		ArrayList<String> before = query(tree, q).getVOContentasStringArray();

		PropertySet ps = new PropertySet();
		ps.setProperty("FileName", tmp.getRoot() + "/tree");
		PropertySet ps2 = new PropertySet();
		ps2.setProperty("IndexIdentifier", 1);
		RTree reopened = new RTree(ps2, new RandomEvictionsBuffer(new DiskStorageManager(ps), 10, false));
		new SecurityTree(reopened);
		assertEquals(before, query(reopened, q).getVOContentasStringArray());
	}

	@Test
	public void verificationObjectsGiveTheRootEntaValue() throws Exception {
		RTree tree = create(60, "5");
		SecurityTree stree = new SecurityTree(tree);
		Region[] queries = { region(0, 0, 1, 1), region(0.3, 0.3, 0.6, 0.6), region(0.5, 0.2, 1, 0.9),
				region(0.98, 0.98, 0.99, 0.99) };
		for (Region q : queries) {
			VO vo = query(tree, q);
			int contained = 0;
			for (int i = 0; i < 60; i++)
				contained += q.contains(grid(i)) ? 1 : 0;
			assertEquals(contained, vo.getHits());
			ArrayList<String> content = vo.getVOContentasStringArray();
			assertEquals(stree.getRootEntaValue(), vo.computeRootEnta(q));
			// The root value must be rebuilt both from the result object and from its string form
			// alone.
			assertEquals(stree.getRootEntaValue(), new VO().computeRootEnta(content, q));
		}
	}

	@Test
	public void changedVerificationObjectFails() throws Exception {
		RTree tree = create(60, "5");
		SecurityTree stree = new SecurityTree(tree);
		Region q = region(0.2, 0.3, 0.7, 0.65);
		ArrayList<String> content = query(tree, q).getVOContentasStringArray();
		for (int i = 0; i < content.size(); i++) {
			// Changes the first long entry by one, parsed as a BigInteger.
			if (content.get(i).length() > 15) {
				content.set(i, new BigInteger(content.get(i)).add(BigInteger.ONE).toString());
				break;
			}
		}
		try {
			assertTrue(stree.getRootEntaValue() != new VO().computeRootEnta(content, q));
		} catch (VOErrorException e) {
			// refused outright: also a failed verification
		}
	}

	@Test
	public void insertsAndDeletesKeepQueriesAndSecurityValuesRight() throws Exception {
		// Starts empty with capacity 4, so 40 point inserts cause repeated splits and the deletes
		// that follow cause shrinking.
		RTree tree = create(0, "4");
		new SecurityTree(tree);
		Region q = region(0.2, 0.3, 0.7, 0.65);
		int n = 40;
		for (int i = 0; i < n; i++) {
			tree.insertData(("d" + i).getBytes(), new Point(new double[] { grid(i).getLow(0), grid(i).getLow(1) }), i, true);
			check(tree, q, 0, i + 1);
		}
		for (int i = 0; i < n; i++) {
			assertTrue(tree.deleteData(new Point(new double[] { grid(i).getLow(0), grid(i).getLow(1) }), i, true));
			check(tree, q, i + 1, n);
		}
		// Point 0 was already deleted, so this call must return false.
		assertFalse(tree.deleteData(grid(0), 0, true));
	}

	// the points from..to-1 stand in the tree: the query counts those it holds, and the kept
	// security values equal new ones
	private void check(RTree tree, Region q, int from, int to) {
		// Points are treated as zero-size regions for the containment count.
		int contained = 0;
		for (int i = from; i < to; i++)
			contained += q.contains(new Region(new double[] { grid(i).getLow(0), grid(i).getLow(1) },
					new double[] { grid(i).getLow(0), grid(i).getLow(1) })) ? 1 : 0;
		assertEquals(contained, query(tree, q).getHits());
		// The root's kept value after the change must equal one from a SecurityTree rebuilt from
		// scratch.
		int kept = SecurityTree.getSecurityNode(tree.m_rootID).getEntaValue();
		assertEquals(new SecurityTree(tree).getRootEntaValue(), kept);
	}

	/**
	 * Records each node visit as "id:type:inside", appending the child types when given, where
	 * inside is the last value passed to setParentNodeInside.
	 */
	private static class Recorder implements IVisitor {
		final ArrayList<String> calls = new ArrayList<String>();
		boolean inside;

		public void setParentNodeInside(boolean b) {
			inside = b;
		}

		public void visitNode(INode n, int type) {
			calls.add(n.getIdentifier() + ":" + type + ":" + inside);
		}

		public void visitNode(INode n, int type, int[] childTypes) {
			calls.add(n.getIdentifier() + ":" + type + ":" + inside + Arrays.toString(childTypes));
		}

		public void visitNode(INode n) {
		}

		public void visitData(IData d) {
		}

		public void setParentCellInside(boolean b) {
		}

		public ArrayList<String> getVOStringArray() {
			return null;
		}

		public void searchFinished(int i) {
		}
	}

	@Test
	public void queryWalkGivesEachNodeItsType() throws Exception {
		// two clusters of three; with capacity 4 the fifth insert splits the root leaf into
		// leaf A (first cluster) and leaf B, seeded by the fifth region, then the fourth and sixth
		RTree tree = RTree.createRTree(new String[] { tmp.newFile().getPath(), tmp.getRoot() + "/walk", "4", "intersection" });
		Region[] data = { region(0.10, 0.10, 0.12, 0.12), region(0.13, 0.10, 0.15, 0.12),
				region(0.10, 0.13, 0.12, 0.15), region(0.80, 0.80, 0.82, 0.82), region(0.85, 0.80, 0.87, 0.82),
				region(0.80, 0.85, 0.82, 0.87) };
		for (int i = 0; i < data.length; i++)
			tree.insertData(new byte[0], data[i], i, false);
		Node root = tree.readNode(tree.m_rootID);
		int a = root.m_pIdentifier[0], b = root.m_pIdentifier[1];
		assertEquals(2, root.m_children);

		Recorder r = new Recorder();
		tree.intersectionQuery(region(0.05, 0.05, 0.83, 0.83), r);
		// Type 0 means no overlap, 1 partial and 2 contained. Leaf b holds the fifth, fourth and
		// sixth regions in that order, and the query reaching 0.83 misses the fifth and sixth but
		// contains the fourth, hence [0, 2, 0].
		assertEquals(Arrays.asList(root.m_identifier + ":1:false", a + ":2:false", b + ":1:false[0, 2, 0]"), r.calls);

		r = new Recorder();
		tree.intersectionQuery(region(0, 0, 1, 1), r);
		// A query holding everything marks the root contained, and both leaves are then visited
		// with inside true.
		assertEquals(Arrays.asList(root.m_identifier + ":2:false", a + ":2:true", b + ":2:true"), r.calls);

		r = new Recorder();
		tree.intersectionQuery(region(0.5, 0.5, 0.6, 0.6), r);
		// A query between the clusters overlaps the root's bounds but neither leaf.
		assertEquals(Arrays.asList(root.m_identifier + ":1:false", a + ":0:false", b + ":0:false"), r.calls);

		r = new Recorder();
		tree.intersectionQuery(region(0.9, 0.9, 0.95, 0.95), r);
		// The root's bounds end at 0.87, so a query from 0.9 visits only the root.
		assertEquals(Arrays.asList(root.m_identifier + ":0:false"), r.calls);
	}

	@Test
	public void drawsNodesAndTheLastQuery() throws Exception {
		RTree tree = create(60, "5");
		BufferedImage before = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		tree.drawSelf(before.getGraphics(), new java.awt.Rectangle(0, 0, 200, 200));
		// Before any query only node outlines, in blue, are drawn; after a query, red appears as
		// well.
		assertTrue(count(before, java.awt.Color.BLUE) > 0);
		assertEquals(0, count(before, java.awt.Color.RED));

		tree.intersectionQuery(region(0.2, 0.3, 0.7, 0.65), new Recorder());
		BufferedImage after = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		tree.drawSelf(after.getGraphics(), new java.awt.Rectangle(0, 0, 200, 200));
		assertTrue(count(after, java.awt.Color.RED) > 0);
	}

	/**
	 * Counts pixels whose RGB exactly matches the colour.
	 */
	private static int count(BufferedImage image, java.awt.Color c) {
		int n = 0;
		for (int x = 0; x < image.getWidth(); x++)
			for (int y = 0; y < image.getHeight(); y++)
				n += image.getRGB(x, y) == c.getRGB() ? 1 : 0;
		return n;
	}
}
