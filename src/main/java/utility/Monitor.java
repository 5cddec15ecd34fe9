/*
 * Reports heap in use, in whole megabytes, after a GC request and a 200 ms pause.
 */
package utility;

public class Monitor {

	public static String getMemInfo() {
		Runtime runtime = Runtime.getRuntime();
		runtime.gc();
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
		}
		long MemUsed = (runtime.totalMemory() - runtime.freeMemory()) / (1024 * 1024);
		return "Memory used:" + MemUsed + "MB";
	}

}
