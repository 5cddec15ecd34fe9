/*
 * Stand-in for the JDBM2 primary tree map (see RecordManagerFactory): a sorted map kept by a
 * RecordManager.
 */
package jdbm;

import java.io.IOException;
import java.util.TreeMap;

public class PrimaryTreeMap<K, V> extends TreeMap<K, V> {
	private static final long serialVersionUID = 1L;

	public V find(K key) throws IOException {
		return get(key);
	}
}
