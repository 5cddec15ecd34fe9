package spatialindex.io;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

/**
 * Caches up to capacity pages of a storage manager. When full, a random page is evicted and
 * written back if it was changed. With writeThrough every store reaches the storage at once.
 * All calls are synchronized, so several threads may load pages at the same time.
 */
public class RandomEvictionsBuffer implements IBuffer {
	private final IStorageManager m_storage;
	private final int m_capacity;
	private final boolean m_writeThrough;
	private final HashMap<Integer, byte[]> m_cache = new HashMap<Integer, byte[]>();
	private final ArrayList<Integer> m_ids = new ArrayList<Integer>();
	private final HashSet<Integer> m_dirty = new HashSet<Integer>();
	private final Random m_random = new Random();

	public RandomEvictionsBuffer(IStorageManager storage, int capacity, boolean writeThrough) {
		m_storage = storage;
		m_capacity = capacity;
		m_writeThrough = writeThrough;
	}

	@Override
	public synchronized byte[] loadByteArray(int id) {
		byte[] data = m_cache.get(id);
		if (data == null) {
			data = m_storage.loadByteArray(id);
			cache(id, data, false);
		}
		return data;
	}

	@Override
	public synchronized int storeByteArray(int id, byte[] data) {
		// A new page needs its id from the storage at once, so NewPage is always written through.
		boolean written = id == NewPage || m_writeThrough;
		if (written)
			id = m_storage.storeByteArray(id, data);
		// Pages that were written through are cached clean. Otherwise the change exists only in
		// the cache until flush or eviction.
		cache(id, data, !written);
		return id;
	}

	@Override
	public synchronized void deleteByteArray(int id) {
		if (m_cache.remove(id) != null)
			m_ids.remove(Integer.valueOf(id));
		// The pending write is dropped before deleting, so flush never stores a deleted page.
		m_dirty.remove(id);
		m_storage.deleteByteArray(id);
	}

	@Override
	public synchronized void flush() {
		for (Integer id : m_dirty)
			m_storage.storeByteArray(id, m_cache.get(id));
		m_dirty.clear();
		m_storage.flush();
	}

	private void cache(int id, byte[] data, boolean dirty) {
		// Only a new id takes a slot; replacing a cached page keeps the count.
		if (m_cache.put(id, data) == null) {
			// capacity must be at least 1: with 0 the cache is empty here and nextInt(0) throws.
			if (m_ids.size() >= m_capacity)
				evict(m_ids.get(m_random.nextInt(m_ids.size())));
			m_ids.add(id);
		}
		if (dirty)
			m_dirty.add(id);
		else
			m_dirty.remove(id);
	}

	private void evict(int id) {
		byte[] data = m_cache.remove(id);
		m_ids.remove(Integer.valueOf(id));
		// Dirty pages are written back before they leave the cache, so no change is lost.
		if (m_dirty.remove(id))
			m_storage.storeByteArray(id, data);
	}
}
