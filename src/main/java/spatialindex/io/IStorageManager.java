package spatialindex.io;

/**
 * Pages of bytes addressed by an id.
 */
public interface IStorageManager {
	/** Page id that asks store to make a new page. */
	public static final int NewPage = -1;

	/**
	 * DiskStorageManager throws IllegalArgumentException for an unknown id.
	 */
	public byte[] loadByteArray(int id);

	/** Stores data under id, or under a new id when id is NewPage; returns the id used. */
	public int storeByteArray(int id, byte[] data);

	public void deleteByteArray(int id);

	public void flush();
}
