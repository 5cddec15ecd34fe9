/*
 * Checks that pages stored through a two-page RandomEvictionsBuffer reach a DiskStorageManager
 * file and survive reopening it, and that a deleted page cannot be loaded.
 */
package spatialindex.io;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import spatialindex.setting.PropertySet;

public class StorageTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Every call points at the same page file in the temporary folder: Overwrite true starts it
	 * empty, false reopens what is already there.
	 */
	private PropertySet file(boolean overwrite) {
		PropertySet ps = new PropertySet();
		ps.setProperty("FileName", tmp.getRoot() + "/pages");
		ps.setProperty("Overwrite", overwrite);
		return ps;
	}

	@Test
	public void pagesStoredThroughASmallBufferAreReadBackFromTheFile() throws Exception {
		// New pages get ids 0 to 4 in order; with room for only two pages, rewriting all five
		// forces evictions.
		IBuffer buffer = new RandomEvictionsBuffer(new DiskStorageManager(file(true)), 2, false);
		for (int i = 0; i < 5; i++)
			assertEquals(i, buffer.storeByteArray(IStorageManager.NewPage, new byte[] { (byte) i }));
		// changed pages beyond the capacity are evicted and must be written back
		for (int i = 0; i < 5; i++)
			buffer.storeByteArray(i, new byte[] { (byte) (10 + i), 1 });
		buffer.deleteByteArray(3);
		// flush writes the changes still held in the buffer, so the reopened file sees all four
		// remaining pages.
		buffer.flush();

		IStorageManager reopened = new DiskStorageManager(file(false));
		for (int i = 0; i < 5; i++) {
			if (i != 3)
				assertArrayEquals(new byte[] { (byte) (10 + i), 1 }, reopened.loadByteArray(i));
		}
		// The next new page gets id 5, so the deleted id 3 is not handed out here.
		assertEquals(5, reopened.storeByteArray(IStorageManager.NewPage, new byte[0]));
	}

	@Test(expected = IllegalArgumentException.class)
	public void deletedPageCannotBeLoaded() throws Exception {
		IStorageManager disk = new DiskStorageManager(file(true));
		disk.deleteByteArray(disk.storeByteArray(IStorageManager.NewPage, new byte[1]));
		// Page 0 was just deleted, so loading it must throw IllegalArgumentException.
		disk.loadByteArray(0);
	}
}
