/*
 * Benchmarks VO construction against the shared tree. It loads 100 query regions for each of a
 * series of doubling query sizes. Sixteen worker threads then pull those tasks from one list and
 * run each through SRTreeShower.queryRTree. For every query, the VO's byte size and the thread CPU
 * time in milliseconds are appended to the result file for that query's size. In endless mode,
 * tasks are picked at random and never removed, so the workers never stop.
 */
package gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Random;

import spatialindex.core.Region;
import spatialindex.rtree.VO;

public class SRTreeVOBenchmarker {

	public static void run(boolean endless) {
		System.out.println("Benchmark mode");

		// Sizes double from this step while below 0.1, giving 12 sizes with ids 0 to 11, one per
		// stream slot. File names use the float's printed value.
		float step = 3.90625e-05f;
		float max = 0.1f;

		int fileNum = 12;
		FileOutputStream[] oss = new FileOutputStream[fileNum];
		PrintStream[] pss = new PrintStream[fileNum];

		ArrayList<String> taskList = new ArrayList<>();

		int id = 0;
		while (step < max) {
			File file = new File("./batch_query/benchmark/" + step + ".txt");
			File queryFile = new File("./batch_query/query/" + step + ".txt");
			try {
				oss[id] = new FileOutputStream(file);
				pss[id] = new PrintStream(oss[id]);
				LineNumberReader lr = new LineNumberReader(new FileReader(queryFile));
				pss[id].println("width and height of query region: " + step);

				int count = 0;
				String qrStr = null;
				while (count < 100) {
					try {
						// Each query line is tab-separated with the region in its second field. A
						// missing or short line ends the program.
						qrStr = lr.readLine().split("\t")[1];
						// Each task carries its size id, so workers know which result file to
						// write.
						taskList.add(id + "\t" + qrStr);
						count++;
					} catch (Exception e) {
						System.out.println(count + "\terror occured");
						e.printStackTrace();
						System.exit(-1);
					}
				}
				lr.close();
				System.out.println(count + " tasks added from " + step);
			} catch (Exception e) {
				e.printStackTrace();
			}
			step *= 2;
			id++;
		}

		// Shared lock guarding removal from and sampling of taskList.
		byte[] lock = new byte[0];
		int threadNum = 16;
		for (int i = 0; i < threadNum; i++) {
			final int threadID = i;
			new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						String taskStr = null;
						synchronized (lock) {
							if (taskList.size() > 0) {
								if (!endless) {
									taskStr = taskList.remove(0);
								} else {
									// Endless mode samples a random task and leaves it in the
									// list, so the list never empties.
									taskStr = taskList.get(new Random().nextInt(taskList.size()));
								}
							} else {
								// In normal mode, a thread exits once the list is empty.
								break;
							}
						}
						int fileID = new Integer(taskStr.split("\t")[0]);
						String qrStr = taskStr.split("\t")[1];
						ThreadMXBean bean = ManagementFactory.getThreadMXBean();
						// Thread CPU time in nanoseconds, divided by 1000000 below to give
						// milliseconds.
						long start = bean.getCurrentThreadCpuTime();
						VO vo = processQuery(qrStr);
						long end = bean.getCurrentThreadCpuTime();

						long voBuildTime = (end - start) / 1000000L;
						int vosize = vo.getExistVOContentAsBytes().length;
						String info = qrStr + "  " + "\t" + vosize + "bytes\t" + voBuildTime + "ms";
						pss[fileID].println(info);
						pss[fileID].flush();
						int remainTask = taskList.size();
						System.out.println("Task remain:" + remainTask + "\tthread[" + threadID + "]" + " ->file["
								+ fileID + "]\t" + info);
					}
				}
			}).start();
		}
	}

	/**
	 * Expects "x1,y1,x2,y2" as the low and high corners; any other number of fields returns null.
	 */
	private static VO processQuery(String query) {
		String[] strs = query.split(",");
		if (strs.length != 4)
			return null;
		double[] low = { new Double(strs[0]), new Double(strs[1]) };
		double[] high = { new Double(strs[2]), new Double(strs[3]) };
		Region queryRegion = new Region(low, high);
		VO vo = SRTreeShower.queryRTree(queryRegion);
		return vo;
	}
}
