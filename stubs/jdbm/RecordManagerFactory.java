/*
 * Stand-in for the JDBM2 record manager, which no package registry serves here: only what
 * utility.Compare calls. A record manager keeps its tree maps in memory, writes them to
 * name + ".jdbm" on close, and reads them back when opened on that name again.
 */
package jdbm;

import java.io.IOException;

public class RecordManagerFactory {
	public static RecordManager createRecordManager(String name) throws IOException {
		return new RecordManager(name);
	}
}
