/*
 * Stand-in for the JDBM2 record manager (see RecordManagerFactory): named tree maps kept in
 * memory and written to name + ".jdbm" on close.
 */
package jdbm;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;

/**
 * Loads every named map from one serialized file when built and rewrites that whole file on close.
 */
public class RecordManager {
	private final File file;
	private HashMap<String, PrimaryTreeMap<?, ?>> maps = new HashMap<String, PrimaryTreeMap<?, ?>>();

	@SuppressWarnings("unchecked")
	RecordManager(String name) throws IOException {
		file = new File(name + ".jdbm");
		if (file.exists()) {
			try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
				maps = (HashMap<String, PrimaryTreeMap<?, ?>>) in.readObject();
			} catch (ClassNotFoundException e) {
				throw new IOException(e);
			}
		}
	}

	@SuppressWarnings("unchecked")
	public <K, V> PrimaryTreeMap<K, V> treeMap(String name) {
		return (PrimaryTreeMap<K, V>) maps.computeIfAbsent(name, k -> new PrimaryTreeMap<K, V>());
	}

	public void close() throws IOException {
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
			out.writeObject(maps);
		}
	}
}
