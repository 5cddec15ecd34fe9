package gui;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.BindException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import spatialindex.core.Region;
import spatialindex.rtree.VO;

public class SRTreeServer {

	private Socket socket;
	private InputStream is;
	private OutputStream os;
	private BufferedReader dis;
	private PrintStream ps;

	static int THREAD_ID = 0;

	private final int port;

	/**
	 * Construct a server that can deal with client/remote device
	 * 
	 * @param _port
	 *            The port that the service running on.
	 */
	public SRTreeServer(int _port) {
		this.port = _port;
	}

	/**
	 * Start running the server
	 */
	public void start() {

		// The accept loop runs on its own thread so start returns at once.
		new Thread(new ServerThread()).start();
		println("server: Ready, waiting for client");
	}

	/**
	 * A thread for receiving requests and returning corresponding VO
	 * */
	private class ServerThread implements Runnable {
		int id;

		public ServerThread() {
			// Ids come from a shared static counter, incremented without synchronization.
			this.id = THREAD_ID;
			THREAD_ID++;
		}

		public void run() {
			ServerSocket serverSocket = null;
			try {
				println(id + ":	" + "ServerThread start:");
				// A new server socket is opened per connection and closed before the next thread
				// starts, so only one client is served at a time.
				serverSocket = new ServerSocket(port);
				socket = serverSocket.accept();
				println(id + ":	" + "Connection established");
				os = socket.getOutputStream();
				ps = new PrintStream(os);
				// The server sends this banner first; the client ignores it because it has no tab.
				ps.println("Query format: xLow, yLow …, xHigh, yHigh …");
				is = socket.getInputStream();
				dis = new BufferedReader(new InputStreamReader(is));

				// server not searching now
				String query = dis.readLine();

				if (query != null)
					println(id + ":	" + "read:" + query);
				// Wall-clock time covers only the search that builds the VO.
				long startTime = System.currentTimeMillis();
				// server is searching
				VO vo = analysisQuery(query);
				ArrayList<String> voList = (vo != null ? vo.getVOContentasStringArray() : null);
				long endTime = System.currentTimeMillis();

				println(id + ":	"
						+ "VO construction completed. Time used:	"
						+ (endTime - startTime) + "ms");

				ps.println("VO Time:" + (endTime - startTime));
				int size = 0;
				if (voList != null) {
					ps.println("VO size:" + voList.size());
					for (int i = 0; i < voList.size(); i++) {
						// Each entry is prefixed with its index and a tab, the format clients
						// split on.
						ps.println(i + "	" + voList.get(i));
						size += voList.get(i).length();
					}
				} else {
					ps.println("Query is invaild.");
				}

				println("VO size:" + size);
				ps.println("VO size:" + size);
				// The pause lets the client finish reading before the streams close.
				Thread.sleep(1000);
				dis.close();
				ps.close();
				is.close();
				os.close();
				socket.close();
				serverSocket.close();

				// restart server
				new Thread(new ServerThread()).start();
			} catch (BindException e) {
				println(id + "	" + "Error:" + e);
			} catch (Exception e) {
				println(id + "	" + "Error:" + e);
				// Both sockets are closed, so the client sees the end of the reply and the new
				// thread can bind the port again.
				try {
					if (socket != null)
						socket.close();
					if (serverSocket != null)
						serverSocket.close();
				} catch (IOException closeError) {
					println(id + "	" + "Error:" + closeError);
				}

				// restart server
				new Thread(new ServerThread()).start();
			}
		}
	}

	/**
	 * Searches the query in the local R-tree and returns the corresponding VO
	 * for verification.
	 * 
	 * @param query
	 *            Query format should be: low1, low2…high1, high2…
	 * @return the VO of the query, or null if the query does not have four
	 *         values
	 */
	private VO analysisQuery(String query) {
		// A null query throws here and takes the restart path; non-numeric parts throw too.
		String[] strs = query.split(",");
		if (strs.length != 4)
			return null;
		double[] low = { new Double(strs[0]), new Double(strs[1]) };
		double[] high = { new Double(strs[2]), new Double(strs[3]) };
		Region r = new Region(low, high);

		return SRTreeShower.queryRTree(r);
	}

	private void println(String string) {
		SRTreeShower.printLog(string);
	}

}
