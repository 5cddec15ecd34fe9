package gui;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.Socket;
import java.util.ArrayList;

import spatialindex.core.Region;
import spatialindex.rtree.VO;

public class SRTreeBatchQuery {
	/**
	 * Set true by start both on success and in its catch for any Exception, so the polling loop in
	 * main can end either way.
	 */
	private boolean queryFinished = false;
	/**
	 * Holds the VO entries from the reply, one for each line with exactly two tab fields;
	 * RetrieveThread replaces the list before filling it.
	 */
	private ArrayList<String> VOStringArray = new ArrayList<String>();

	private String query = "";

	/**
	 * The -1 values mark results not yet set; voSize is the summed String length of the VO
	 * entries.
	 */
	private int voSize = -1;
	private int dataHits = -1;
	private int segments = -1;
	private double verifyTime =-1;
	boolean error = false;
	public static void main(String[] args) {
		float step = 3.90625e-05f;
		float max = 0.1f;
		
		// Two arguments override step and max; any other count keeps the defaults.
		if(args.length==2)
		{
			step = new Float(args[0]);
			max = new Float(args[1]);
		}
		for (float i = step; i < max; i *= 2) {
			File file = new File("./batch_query/" + i + ".txt");
			File queryFile = new File("./batch_query/query/" + i + ".txt");
			try {

				FileOutputStream os = new FileOutputStream(file);
				PrintStream ps = new PrintStream(os);
				LineNumberReader lr = new LineNumberReader(new FileReader(
						queryFile));

				ps.println("width and height of query region: " + i);

				int count = 0;
				// Keeps going until 100 queries succeed, so failures are retried with the next
				// line; the loop ends early when the file runs out.
				while (count < 100) {
					
					try {
						SRTreeBatchQuery q = new SRTreeBatchQuery();
						String line = lr.readLine();
						if (line == null)
							break;
						// The query is the second tab field, so "7\t0.1, 0.2, 0.3, 0.4" yields
						// "0.1, 0.2, 0.3, 0.4"; a line without a tab throws and is logged as an
						// error without counting.
						String queryText = line.split("\t")[1];
						q.start("127.0.0.1", 9999, queryText);
						while (!q.isFinished()) {
							try {
								Thread.sleep(10L);
							} catch (InterruptedException e) {

							}
						}
						try {
							Thread.sleep(10L);
						} catch (InterruptedException e) {

						}
						if(!q.isError())
						{
							// Tabs split this line into the index with the query, the VO size and
							// the time, so the time is the third tab field, the one
							// BenchmarkAnalyzer parses.
							String info = count + " " + queryText + "  \t" + q.getVOSize() + "bytes\t" + q.getVerifyTime()
									+ "ms";
							ps.println(info);
							System.out.println(info);
							count++;
						}
						else
							System.out.println(count + "\terror occured");
					} catch (Exception e) {
						System.out.println(count + "\terror occured");
					}

				}

				ps.close();
				os.close();
				lr.close();

			} catch (Exception e) {
				e.printStackTrace();
			}

		}

	}

	public boolean isFinished() {
		return queryFinished;
	}

	public int getVOSize() {
		return voSize;
	}

	public int getDataHits() {
		return dataHits;
	}

	public double getVerifyTime() {
		return verifyTime;
	}

	public boolean isError() {
		return error;
	}

	/**
	 * Blocks until the reply is read and verified; the receiver runs on its own thread while this
	 * one sends the query and polls its finished flag every 10 ms.
	 */
	public void start(String url, int port, String queryString) {
		this.query = queryString;
		try {
			Socket socket = new Socket(url, port);
			InputStream is = socket.getInputStream();
			OutputStream os = socket.getOutputStream();
			BufferedReader dis = new BufferedReader(new InputStreamReader(is));
			PrintStream ps = new PrintStream(os);
			RetrieveThread receiveThread = new RetrieveThread(dis);

			new Thread(receiveThread).start();
			ps.println(this.query);

			while (!receiveThread.finished) {
				Thread.sleep(10);
			}

			dis.close();
			ps.close();
			is.close();
			os.close();
			socket.close();
			queryFinished = true;
		} catch (Exception e) {
			e.printStackTrace();
			// A failed connection ends the query as an error, so the polling loop in main goes on.
			error = true;
			queryFinished = true;
		}
	}

	private class RetrieveThread implements Runnable {
		private final BufferedReader br;
		/**
		 * Volatile and written last in run, so once start sees it true, the fields that run set
		 * earlier are visible to start's thread and to main.
		 */
		volatile boolean finished = false;

		public RetrieveThread(BufferedReader _br) {
			br = _br;
		}
		public void run() {
			VOStringArray = new ArrayList<String>();
			int size = 0;
			if (br != null) {
				String line;
				try {
					// Reads until the server closes the stream; lines with two tab fields are VO
					// entries, and the others may carry counts after a colon, so "hits:12" sets
					// dataHits to 12.
					while ((line = br.readLine()) != null) {
						String[] tmpStr = line.split("\t");
						if (tmpStr.length == 2) {
							VOStringArray.add(tmpStr[1]);
							size += tmpStr[1].length();
						} else {
							if (line.startsWith("hits:"))
								dataHits = new Integer(line.split(":")[1]);
							else if (line.startsWith("segs:"))
								segments = new Integer(line.split(":")[1]);
						}
					}
					
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
			// For entries "abc" and "de", voSize becomes 5.
			voSize = size;

			try {

				// measures the CPU time of the verification only
				ThreadMXBean bean = ManagementFactory.getThreadMXBean();

				long start = bean.getCurrentThreadCpuTime();
				// The first two numbers give the region's low corner and the next two its high
				// corner, so "0.1, 0.2, 0.3, 0.4" spans (0.1, 0.2) to (0.3, 0.4); fewer than four
				// numbers throws and marks an error.
				String[]strs = query.split(",");
				double[]ds = new double[strs.length];
				for(int i =0;i<strs.length;i++)
					ds[i] = new Double(strs[i].trim());
				VO vo = new VO();
				vo.computeRootEnta(VOStringArray, new Region(new double[] { ds[0],
						ds[1] }, new double[] { ds[2], ds[3] }));
				long end = bean.getCurrentThreadCpuTime();
				double totalCpuTime = ((end - start) // total consumed
												// CPU time in milliseconds
						/ 1000000.0);
				// A difference of 2,500,000 ns gives 2.5 ms; only this thread's CPU time counts,
				// not time spent waiting.
				verifyTime = totalCpuTime;
			} catch (Exception e) {
				System.err.println(e);
				error = true;
			}
			finished = true;
		}
	}
}
