/*
 * Interactive client that sends one range query, typed on standard input, to a server and verifies
 * the reply. start connects, starts RetrieveThread, sends the query and joins the thread before
 * closing the streams. RetrieveThread reads the shared dis reader until the server closes it,
 * keeps the VO entries and prints their summed length. It then rebuilds the query region and
 * prints the result of VO.computeRootEnta and the CPU time it took.
 */
package gui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.net.Socket;
import java.util.ArrayList;

import spatialindex.core.Region;
import spatialindex.core.VOErrorException;
import spatialindex.rtree.VO;

public class SRTreeClient {

	private Socket socket;
	private InputStream is;
	private OutputStream os;
	private BufferedReader dis;
	private PrintStream ps;
	
	ArrayList<String> VOStringArray = new ArrayList<String>();
	String query = "";

	public static void main(String[] args) {
		if (args.length == 0) {
			(new SRTreeClient()).start("127.0.0.1", 9999);

		} else
			try {

				(new SRTreeClient()).start(args[0], new Integer(args[1]));
			} catch (Exception e) {
				// start handles its own exceptions, so this is reached only when the port argument
				// is missing or not a number.
				System.out.println("usage: +ip +port");
			}
	}

	public void start(String url, int port) {

		try {
			socket = new Socket(url, port);
			is = socket.getInputStream();
			os = socket.getOutputStream();
			dis = new BufferedReader(new InputStreamReader(is));
			ps = new PrintStream(os);
			System.out.println("socket established");
			RetrieveThread receiveThread = new RetrieveThread();
			
			Thread receiver = new Thread(receiveThread);
			// The receiver reads query only after the reply stream ends, which the server closes
			// only after reading the query that start sends.
			receiver.start();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					System.in));
			System.out.print("Input:");
			query = in.readLine();
			ps.println(query);
			

		// The reply must arrive and be verified before the streams close, so the receiver is
		// awaited however long the server takes.
		receiver.join();

			dis.close();
			ps.close();
			is.close();
			os.close();
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private class RetrieveThread implements Runnable {
		public boolean finished = false;

		public void run() {
			VOStringArray = new ArrayList<String>();
			int size = 0;
			if(dis!=null )
			{
				String line;
				try {
					while((line = dis.readLine())!=null)
					{
						String[] tmpStr = line.split("\t");
						// Only lines with exactly two tab fields, an index and an entry, are kept;
						// header lines such as the VO time are skipped.
						if(tmpStr.length==2){
							VOStringArray .add(tmpStr[1]);
							size += tmpStr[1].length();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			
			System.out.println( "VO size:\t" + size + " bytes");
			
			try {
				// measures the CPU time of the verification only
				ThreadMXBean bean = ManagementFactory.getThreadMXBean();

				long start = bean.getCurrentThreadCpuTime();
				// The first four comma-separated numbers become the low corner (ds[0], ds[1]) and
				// the high corner (ds[2], ds[3]).
				String[]strs = query.split(",");
				
				double[]ds = new double[strs.length];
				for(int i =0;i<strs.length;i++)
					ds[i] = new Double(strs[i].trim());
				System.out.println("Compute root's enta is:"+new VO().computeRootEnta(VOStringArray, new Region(new double[] { ds[0],
						ds[1] }, new double[] { ds[2], ds[3] })));
				long end = bean.getCurrentThreadCpuTime();
				double totalCpuTime = ((end - start) // total consumed
												// CPU time in milliseconds
						/ 1000000.0);
				System.out.println("VO verification completed. Time used:\t"+(totalCpuTime)
						+ "ms");
			} catch (VOErrorException e) {
				e.printStackTrace();
			}
			
			finished = true;
		}
	}

}
