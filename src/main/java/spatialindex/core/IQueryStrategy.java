/*
 * The method returns nothing, so any answer must come back through its arrays.
 */
package spatialindex.core;

public interface IQueryStrategy {
	public void getNextEntry(IEntry entry, int[] nextEntry, boolean[] hasNext);
}
