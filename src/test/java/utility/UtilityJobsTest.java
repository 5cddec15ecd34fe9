/*
 * Runs the smaller utility jobs: the search, sorting, memory, formatting and Hilbert helpers, the
 * matrix printout, and the stored-point and distance checks.
 */
package utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spatialindex.core.Region;
import utility.Compare.DistanceCompare;
import utility.Compare.buildBtreeOfPoints;
import utility.security.Point;

public class UtilityJobsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void multiThreadSearchFindsWhatTheLinearSearchFinds() {
		ArrayList<Double> list = new ArrayList<Double>();
		for (int i = 0; i < 100; i++)
			list.add((double) i);
		// Values from -1 to 100 in steps of 0.5 cover a value below the list, present integers,
		// halves between entries and a value past the end.
		for (double v = -1; v <= 100; v += 0.5)
			assertEquals("value " + v, Searcher.searchElementsIDinArray(list, v),
					Searcher.searchElementsIDinArrayMultiThread(list, v, 0));
	}

	@Test
	public void searchThreadScansItsSegment() {
		ArrayList<Double> list = new ArrayList<Double>();
		for (int i = 0; i < 20; i++)
			list.add((double) i);
		int[] result = new int[1], finished = new int[1];
		SearchElementsIDinArrayThread t = new SearchElementsIDinArrayThread();
		t.setPara(new int[][] { { 1, 10 } }, 0, new boolean[1], list, 6.5, result, new byte[0], finished);
		t.run();
		// For 6.5, which falls between entries 6 and 7, the thread must record 7 and count itself
		// finished.
		assertEquals(7, result[0]);
		assertEquals(1, finished[0]);
	}

	@Test
	public void bothSortsGiveTheSortedOrder() {
		List<Integer> data = new ArrayList<Integer>();
		// 300 seeded values below 1000 include duplicates; both sorts must match Collections.sort.
		Random r = new Random(7);
		for (int i = 0; i < 300; i++)
			data.add(r.nextInt(1000));
		List<Integer> expected = new ArrayList<Integer>(data);
		Collections.sort(expected);
		List<Integer> single = new ArrayList<Integer>(data);
		Sorter.sortList(single);
		assertEquals(expected, single);
		Sorter.sortListInMultiThread(data);
		assertEquals(expected, data);
	}

	@Test
	public void memInfoReportsMegabytes() {
		assertTrue(Monitor.getMemInfo().matches("Memory used:\\d+MB"));
	}

	@Test
	public void formatterNormalisesCornersToTheUnitSquare() throws Exception {
		File in = tmp.newFile(), out = tmp.newFile();
		Files.write(in.toPath(), "10\t20\n30\t40\n20\t25\n".getBytes());
		DatasetFormatter.formatCA(in.getPath(), out.getPath());
		// x spans 10 to 30 and y 20 to 40, each a range of 20, so (20, 25) becomes (10/20, 5/20) =
		// (0.5, 0.25), written as both corners.
		assertEquals(Arrays.asList("1 0 0.0 0.0 0.0 0.0", "1 1 1.0 1.0 1.0 1.0", "1 2 0.5 0.25 0.5 0.25"),
				Files.readAllLines(out.toPath()));
	}

	@Test
	public void hilbertSegmentsCoverExactlyTheRectangle() {
		// Level 3 gives an 8 by 8 grid over the unit square.
		int level = 3, size = 8;
		// x 2..5 (width 4), y 1..3 (height 3)
		ArrayList<long[]> segments = new HilbertCurve(level).getHilbertSegments(2, 1, 3, 4);
		long covered = 0;
		for (long[] s : segments)
			covered += s[1] - s[0] + 1;
		// The segment lengths must add up to 4 × 3 = 12 cells.
		assertEquals(12, covered);
		Region domain = new Region(new double[] { 0, 0 }, new double[] { 1, 1 });
		for (int x = 2; x < 6; x++) {
			for (int y = 1; y < 4; y++) {
				// Each cell's centre, (x + 0.5) / 8, must fall inside some segment.
				long h = HilbertUtility.getHilbertOrder(domain, new double[] { (x + 0.5) / size, (y + 0.5) / size }, level);
				boolean in = false;
				for (long[] s : segments)
					in |= s[0] <= h && h <= s[1];
				assertTrue("cell " + x + "," + y, in);
			}
		}
	}

	@Test
	public void hilbertSegmentsOfARegionTakePartlyCoveredCells() {
		// x 0.3..0.55 touches cells 2..4, y 0.1..0.2 (less than a cell high) cells 0..1
		ArrayList<long[]> segments = new HilbertCurve(3).getHilbertSegments(new Region(new double[] { 0.3, 0.1 },
				new double[] { 0.55, 0.2 }));
		long covered = 0;
		for (long[] s : segments)
			covered += s[1] - s[0] + 1;
		// x cells 2 to 4 (0.3 × 8 = 2.4, 0.55 × 8 = 4.4) times y cells 0 to 1 (0.8 and 1.6) give 3
		// × 2 = 6.
		assertEquals(6, covered);
	}

	@Test(expected = IllegalArgumentException.class)
	public void hilbertSegmentsRejectAnUnmatchedShape() {
		// A zero third argument must be refused.
		new HilbertCurve(3).getHilbertSegments(2, 1, 0, 4);
	}

	@Test
	public void matrixPrintsItsCellsInKeyOrder() {
		PrintStream err = System.err;
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		// TestMatrix writes to System.err, so that stream is captured instead.
		System.setErr(new PrintStream(bs));
		try {
			TestMatrix.main(new String[0]);
		} finally {
			System.setErr(err);
		}
		assertEquals("(0.1,0.0)=1 (0.1,0.1)=1 (0.1,0.2)=2", bs.toString().trim());
	}

	@Test
	public void storedPointsPassTheDistanceCheck() throws Exception {
		// buildBtreeOfPoints writes to ./output/points_btree, so the directory must exist.
		new File("output").mkdirs();
		File points = tmp.newFile();
		Files.write(points.toPath(), "1 6650 14009\n2 14866 14581\n".getBytes());
		buildBtreeOfPoints.main(new String[] { points.getPath() });
		PrintStream out = System.out;
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bs));
		try {
			utility.Compare.VO.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		assertEquals("Pass !", bs.toString().trim());
	}

	@Test
	public void distanceCheckFailsForWrongOrderOrAnotherQueryPoint() {
		// From the origin, near lies at squared distance 200 and far at 4100.
		Point near = new Point(10, 10), far = new Point(50, 40), q = new Point(0, 0);
		DistanceCompare wrongOrder = new DistanceCompare(far, near, true);
		wrongOrder.GenerateVerifyPart(q);
		// With a = far, the difference 200 − 4100 = −3900 is negative while aNearer is true, so
		// verification fails.
		assertFalse(wrongOrder.ClientVerify(0, 0));
		DistanceCompare other = new DistanceCompare(near, far, true);
		other.GenerateVerifyPart(q);
		assertTrue(other.ClientVerify(0, 0));
		// At (5, 0) the difference becomes 3625 − 125 = 3500, which no longer matches the stored
		// 3900.
		assertFalse(other.ClientVerify(5, 0));
	}
}
