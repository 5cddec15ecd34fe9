/*
 * Query strategy over R-tree nodes: getNextEntry casts the entry to Node and loops over its
 * m_children count, while build_r_tree returns at once when start equals end.
 */
package spatialindex.rtree;

import spatialindex.core.IEntry;
import spatialindex.core.IQueryStrategy;

public class BuildRTreeStrategy implements IQueryStrategy{

	public void build_r_tree(int start,int end,int depth)
	{
		if(start==end)
			return ;
		int divdimpoint=depth%2;
		
		return ;
		
	}
	
	
	@Override
	public void getNextEntry(IEntry entry, int[] next_entry, boolean[] hasNext) {
		Node nd=(Node)entry;
		for(int i=0;i<nd.m_children;i++)
		{
			
		}
	}
	
	
	public static void main(String argv[])
	{
		
		
	}
}
