/*
 * Every page is held in a sorted in-memory map, and the file is touched only by the constructor
 * and by flush, so pages stored since the last flush exist only in memory. Page ids come from a
 * counter that only grows, so a deleted id is never handed out again.
 */
package spatialindex.io;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.TreeMap;

import spatialindex.setting.PropertySet;

/**
 * Keeps its pages in FileName.dat: the next free page id, the page count, then each page's id,
 * length and bytes. "Overwrite" true starts empty; otherwise the file is read back. flush writes
 * the file.
 */
public class DiskStorageManager implements IStorageManager {
	private final File m_file;
	private final TreeMap<Integer, byte[]> m_pages = new TreeMap<Integer, byte[]>();
	private int m_nextPage = 0;

	public DiskStorageManager(PropertySet ps) throws IOException {
		m_file = new File(ps.getProperty("FileName") + ".dat");
		// The value must be Boolean.TRUE itself; a string "true" or a missing value makes the
		// constructor read the file, and FileInputStream throws if the file does not exist.
		if (Boolean.TRUE.equals(ps.getProperty("Overwrite")))
			return;
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(m_file)));
		try {
			m_nextPage = in.readInt();
			// The page count is read first and counted down, so a count of 0 or less leaves the
			// map empty.
			for (int i = in.readInt(); i > 0; i--) {
				int id = in.readInt();
				byte[] data = new byte[in.readInt()];
				in.readFully(data);
				m_pages.put(id, data);
			}
		} finally {
			in.close();
		}
	}

	@Override
	public synchronized byte[] loadByteArray(int id) {
		// Returns the stored array itself, so a caller that changes it changes the page.
		byte[] data = m_pages.get(id);
		if (data == null)
			throw new IllegalArgumentException("invalid page: " + id);
		return data;
	}

	@Override
	public synchronized int storeByteArray(int id, byte[] data) {
		// Example: on a fresh manager, the first two NewPage stores get ids 0 and 1; storing to an
		// id that was never made, or was deleted, throws instead of creating the page.
		if (id == NewPage)
			id = m_nextPage++;
		else if (!m_pages.containsKey(id))
			throw new IllegalArgumentException("invalid page: " + id);
		m_pages.put(id, data);
		return id;
	}

	@Override
	public synchronized void deleteByteArray(int id) {
		if (m_pages.remove(id) == null)
			throw new IllegalArgumentException("invalid page: " + id);
	}

	@Override
	public synchronized void flush() {
		// Rewrites the whole file each time, with pages in ascending id order because the map is a
		// TreeMap.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(m_file)))) {
			out.writeInt(m_nextPage);
			out.writeInt(m_pages.size());
			for (Map.Entry<Integer, byte[]> page : m_pages.entrySet()) {
				out.writeInt(page.getKey());
				out.writeInt(page.getValue().length);
				out.write(page.getValue());
			}
		} catch (IOException e) {
			// The interface's flush declares no checked exception, so write errors are rethrown
			// unchecked.
			throw new UncheckedIOException(e);
		}
	}
}
