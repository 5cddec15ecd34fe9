/*
 * Runs the command-line jobs end to end in the test working directory, after the one-time setup
 * has built the NE tree, saved its root value in root and started the server. Test methods run in
 * name order because later ones read files that earlier ones leave behind. The d tests write batch
 * results that f_analyzerTakesTheBatchClientsDecimalTimes reads, and e writes the benchmark files
 * that the f tests analyse before the second f test deletes them. Console output is captured by
 * swapping System.out.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.stream.Stream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import spatialindex.core.Point;
import spatialindex.core.Region;
import spatialindex.io.DiskStorageManager;
import spatialindex.io.RandomEvictionsBuffer;
import spatialindex.rtree.RTree;
import spatialindex.rtree.SecurityTree;
import spatialindex.rtree.VO;
import spatialindex.setting.PropertySet;

/**
 * The headless jobs, run as a user runs them from a project root: here the surefire working
 * directory, holding a copy of the shipped test/ data. build_ne's tree is copied to
 * ./dataset/NE and served on port 9999 before the tests run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
	/**
	 * Root enta value of the copied NE tree, computed once during setup; tests b, c and i compare
	 * against it.
	 */
	private static int root;

	@BeforeClass
	public static void buildAndServe() throws Exception {
		// Files.walk lists a directory before its entries, so each target directory exists before
		// files are copied into it.
		Path shipped = Paths.get(System.getProperty("basedir"), "test");
		try (Stream<Path> files = Files.walk(shipped)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				// The shipped root itself relativizes to an empty path and maps to ./test; the
				// string form lets a path from the basedir's file system be resolved against the
				// relative ./test.
				Path target = Paths.get("test").resolve(shipped.relativize(p).toString());
				if (Files.isDirectory(p))
					Files.createDirectories(target);
				else
					Files.copy(p, target, StandardCopyOption.REPLACE_EXISTING);
			}
		}
		// Created before any job writes there; mkdirs leaves existing directories as they are.
		for (String dir : new String[] { "output", "temp", "batch_query/benchmark", "batch_query/query", "dataset/NE",
				"dataset/CA", "movement" })
			new File(dir).mkdirs();
		// Writes output/ne.dat and output/ne.sec, which are then copied to the dataset/NE location
		// that the ne jobs open.
		SRTreeShower.main(new String[] { "build_ne", "10" });
		for (String ext : new String[] { ".dat", ".sec" })
			Files.copy(Paths.get("output/ne" + ext), Paths.get("dataset/NE/ne" + ext), StandardCopyOption.REPLACE_EXISTING);
		// Computed before the server starts, from the copied files reopened through open.
		root = new SecurityTree(open("./dataset/NE/ne")).getRootEntaValue();
		SRTreeShower.main(new String[] { "ne", "server" });
	}

	/**
	 * Reopens a stored tree from its page file using the same two properties that RTreeTest uses
	 * when reopening, behind a ten-page random-eviction buffer.
	 */
	private static RTree open(String file) throws Exception {
		PropertySet ps = new PropertySet();
		ps.setProperty("FileName", file);
		PropertySet ps2 = new PropertySet();
		ps2.setProperty("IndexIdentifier", 1);
		return new RTree(ps2, new RandomEvictionsBuffer(new DiskStorageManager(ps), 10, false));
	}

	/**
	 * Restores the real System.out in finally even when the job throws; the autoflushing stream
	 * makes sure println output reaches the buffer before it is read.
	 */
	private static String captureOut(Runnable job) {
		PrintStream out = System.out;
		ByteArrayOutputStream bs = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bs, true));
		try {
			job.run();
		} finally {
			System.setOut(out);
		}
		return bs.toString();
	}

	/**
	 * Writes 100 lines of the form "i<TAB>xl,yl,xh,yh". The seed comes from the size string, so
	 * the same size gives the same queries on every run. Low corners run from 0 to 0.899, so with
	 * a side below 0.1 the high corners stay inside the unit square; a draw of 250 with side 0.01
	 * gives 0.25 to 0.26.
	 */
	private static void writeQueries(String size, double side) throws Exception {
		Random r = new Random(size.hashCode());
		PrintStream ps = new PrintStream("batch_query/query/" + size + ".txt");
		for (int i = 0; i < 100; i++) {
			double x = r.nextInt(900) / 1000.0, y = r.nextInt(900) / 1000.0;
			ps.println(i + "\t" + x + "," + y + "," + (x + side) + "," + (y + side));
		}
		ps.close();
	}

	/**
	 * Returns 0 for a file that does not exist yet, which lets the polling loops wait for it to
	 * appear.
	 */
	private static long lines(String file) throws Exception {
		return new File(file).exists() ? Files.readAllLines(Paths.get(file)).size() : 0;
	}

	@Test
	public void a_generatorWritesTheDataSet() throws Exception {
		// Each of the 100 lines must read "1 i" followed by four unsigned decimals, with i
		// counting from 0.
		Generator.main(new String[] { "100", "temp/x.dat" });
		List<String> lines = Files.readAllLines(Paths.get("temp/x.dat"));
		assertEquals(100, lines.size());
		for (int i = 0; i < 100; i++)
			assertTrue(lines.get(i), lines.get(i).matches("1 " + i + "( [0-9.]+){4}"));
	}

	@Test
	public void b_buildNeSavesTheTreeAndItsSecurityValues() throws Exception {
		RTree tree = open("./output/ne");
		int computed = new SecurityTree(tree).getRootEntaValue();
		// The values loaded from output/ne, the second constructor argument, must equal those
		// recomputed from the tree, and both must equal the root from setup.
		assertEquals(computed, new SecurityTree(tree, "./output/ne").getRootEntaValue());
		assertEquals(computed, root);
	}

	@Test
	public void c_clientVerifiesTheServersAnswer() {
		// The client reads the query region from stdin; the root it rebuilds from the server's
		// answer must equal the root from setup.
		System.setIn(new ByteArrayInputStream("0.2,0.3,0.6,0.55\n".getBytes()));
		String out = captureOut(() -> SRTreeClient.main(new String[0]));
		assertTrue(out, out.contains("Compute root's enta is:" + root + "\n"));
	}

	@Test
	public void c_serverAnswersAgainAfterAMalformedQuery() throws Exception {
		try (Socket s = new Socket("127.0.0.1", 9999)) {
			// The timeout turns a server that never closes into a SocketTimeoutException instead
			// of a hung test; the loop drains replies until the server closes the connection.
			s.setSoTimeout(10000);
			new PrintStream(s.getOutputStream(), true).println("a,b,c,d");
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
			while (in.readLine() != null)
				;
		}
		// Gives the server time to return to accepting connections before the same check as the
		// plain client test runs again.
		Thread.sleep(500);
		c_clientVerifiesTheServersAnswer();
	}

	@Test(timeout = 60000)
	public void d_batchQueryStopsAtTheEndOfAShortFileOrWhenRefused() throws Exception {
		// The second query is malformed. Since 100 good queries give 101 lines, the expected 2
		// lines mean one answered query plus the first line.
		Files.write(Paths.get("batch_query/query/0.04.txt"), "0\t0.1,0.1,0.14,0.14\n1\tbad\n".getBytes());
		SRTreeBatchQuery.main(new String[] { "0.04", "0.05" });
		assertEquals(2, lines("batch_query/0.04.txt"));
		int port;
		// The port is released before use, so nothing is listening and the connection is refused;
		// the client must end finished and in error.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		SRTreeBatchQuery q = new SRTreeBatchQuery();
		q.start("127.0.0.1", port, "0.1,0.1,0.2,0.2");
		assertTrue(q.isFinished() && q.isError());
	}

	@Test
	public void d_batchQueryVerifiesEveryAnswer() throws Exception {
		writeQueries("0.01", 0.01);
		SRTreeBatchQuery.main(new String[] { "0.01", "0.02" });
		assertEquals(101, lines("batch_query/0.01.txt"));
	}

	@Test
	public void e_benchmarkTimesEveryQuery() throws Exception {
		List<String> sizes = new ArrayList<String>();
		// Float doubling is exact, so the steps run 3.90625E-5, 7.8125E-5 and so on up to 0.08,
		// twelve sizes; the file names use Float's toString form, as in "3.90625E-5".
		for (float step = 3.90625e-05f; step < 0.1f; step *= 2) {
			sizes.add("" + step);
			writeQueries("" + step, step);
		}
		assertEquals(12, sizes.size());
		SRTreeVOBenchmarker.run(false);
		// A single deadline of 300 s covers all twelve files, because run(false) is followed by
		// polling for each file until it reaches 101 lines.
		long deadline = System.currentTimeMillis() + 300000;
		for (String size : sizes) {
			while (lines("batch_query/benchmark/" + size + ".txt") < 101 && System.currentTimeMillis() < deadline)
				Thread.sleep(100);
			assertEquals(size, 101, lines("batch_query/benchmark/" + size + ".txt"));
		}
	}

	@Test
	public void f_analyzerSumsTheBenchmarkTimes() {
		String out = captureOut(() -> BenchmarkAnalyzer.main(new String[0]));
		// Each benchmark file must yield one "Read 100 results" section, and the output must end
		// with a whole-millisecond total.
		assertEquals(12, out.split("Read 100 results").length - 1);
		assertTrue(out, out.matches("(?s).*totalTime:\\d+\\.0ms\\s*"));
	}

	@Test
	public void f_analyzerTakesTheBatchClientsDecimalTimes() throws Exception {
		// Empties the benchmark directory so that only the batch client's 0.01 results, renamed to
		// the first benchmark size, are analysed.
		for (File f : new File("batch_query/benchmark").listFiles())
			f.delete();
		List<String> results = Files.readAllLines(Paths.get("batch_query/0.01.txt"));
		Files.write(Paths.get("batch_query/benchmark/3.90625E-5.txt"), results);
		double sum = 0;
		// Skips the first line and adds the number before "ms" in each result's third tab field,
		// the figure the analyzer must report.
		for (String line : results.subList(1, results.size()))
			sum += Double.parseDouble(line.split("\t")[2].split("ms")[0]);
		String out = captureOut(() -> BenchmarkAnalyzer.main(new String[0]));
		assertTrue(out, out.contains("Read 100 results from file:3.90625E-5\ntotalTime:" + sum + "ms"));
	}

	@Test
	public void g_experimentAveragesEachQuerySize() {
		String out = captureOut(() -> {
			try {
				SRTreeShower.main(new String[] { "ne", "exp" });
			} catch (Exception e) {
				// Wrapped because Runnable cannot throw checked exceptions.
				throw new RuntimeException(e);
			}
		});
		assertEquals(8, out.split("avg hits:").length - 1);
		assertTrue(out.contains("server: experiment terminated"));
	}

	@Test
	public void h_updateKeepsTheSecurityValuesCurrent() throws Exception {
		// Sixty seeded random points, written as a serialized ArrayList; the update job must
		// report 120 operations, two per point.
		ArrayList<Point> points = new ArrayList<Point>();
		Random r = new Random(3);
		for (int i = 0; i < 60; i++)
			points.add(new Point(new double[] { r.nextInt(1000) / 1000.0, r.nextInt(1000) / 1000.0 }));
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream("movement/0.03.dat"))) {
			out.writeObject(points);
		}
		String out = captureOut(() -> {
			try {
				SRTreeShower.main(new String[] { "ne", "update" });
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		assertTrue(out, out.contains("update file:./movement/0.03.dat, operations:120"));
		// every query's VO still leads to one root value, over all the data
		Region all = new Region(new double[] { 0, 0 }, new double[] { 1, 1 });
		Region part = new Region(new double[] { 0.2, 0.3 }, new double[] { 0.6, 0.55 });
		int contained = 0;
		// Counts the data records whose fields 4 and 5, the high corner, are at most 1; the query
		// over the unit square must hit exactly that many.
		for (String line : Files.readAllLines(Paths.get("test/NE/tmpData.dat"))) {
			String[] t = line.split(" ");
			contained += Double.parseDouble(t[4]) <= 1 && Double.parseDouble(t[5]) <= 1 ? 1 : 0;
		}
		VO vo = SRTreeShower.queryRTree(all);
		assertEquals(contained, vo.getHits());
		// After the update, a full query and a partial query must still rebuild the same root
		// value.
		assertEquals(vo.computeRootEnta(all), SRTreeShower.queryRTree(part).computeRootEnta(part));
	}

	@Test
	public void i_buildCaSrtreeSavesSecurityValuesOfAStoredTree() throws Exception {
		// Uses the NE tree as the CA data, so the security values that build_ca_srtree writes to
		// output/ca must reproduce the NE root.
		Files.copy(Paths.get("output/ne.dat"), Paths.get("dataset/CA/ca.dat"), StandardCopyOption.REPLACE_EXISTING);
		SRTreeShower.main(new String[] { "build_ca_srtree" });
		assertEquals(root, new SecurityTree(open("./dataset/CA/ca"), "./output/ca").getRootEntaValue());
	}
}
