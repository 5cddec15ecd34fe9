/*
 * Sorts a list in place, either as one inclusive range through a subList view or with threads. The
 * threaded version sorts THREAD_NUM contiguous ranges in parallel and copies each into its own
 * list in needMerge. It then polls every 100 ms, handing the first two lists to a new merge thread
 * whose result is appended back, until one list holds every element. That list is finally written
 * back into data.
 */
package utility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Sorter
{
	private static int THREAD_NUM = 16;
	
	public static <T extends Comparable<T>> void sortList(List<T> data)
	{
		sortList(data,0,data.size()-1);
	}
	
	/**
	 * start and end are inclusive; Collections.sort on the view reorders that range of data, and
	 * the loop writes the same elements back.
	 */
	public static <T extends Comparable<T>> void sortList(List<T> data, int start, int end)
	{
		List<T> tmpData = data.subList(start, end+1);
		Collections.sort(tmpData);
		for(int j = start;j<=end;j++)
		{
			data.set(j,tmpData.get(j-start));
		}
	}
	
	public static <T extends Comparable<T>> void sortListInMultiThread(List<T>data)
	{
		final boolean debug = false;
		// With fewer elements than THREAD_NUM some ranges are empty; size 10 gives row 0 the range
		// 0..-1, which sorts and copies nothing.
		int [][] subData = new int[THREAD_NUM][2];
		
		for(int i = 0 ; i < subData.length;i++)
		{
			subData[i][0] = (data.size() * i)/THREAD_NUM;
			
			if( i != subData.length - 1)
				subData[i][1] = ((data.size() * (i+1))/THREAD_NUM - 1);
			else
				subData[i][1] = data.size() - 1;
				
			
		}
		
		final Object lock = new Object();
		
		final ArrayList<List<T>> needMerge = new ArrayList<List<T>>();
		
		for(int k = 0; k < THREAD_NUM ; k++)
		{
			final int threadIndex = k;
			
			new Thread(new Runnable(){

				@Override
				public void run() {
					sortList(data,subData[threadIndex][0],subData[threadIndex][1]);
					
					ArrayList<T>tmpData = new ArrayList<T>();
					for(int i = subData[threadIndex][0]; i <= subData[threadIndex][1]; i++)
					{
						tmpData.add(data.get(i));
					}
					
					synchronized (lock) 
					{
						needMerge.add(tmpData);
					}
				}				
			}).start();
		}
		
		
		
		boolean done = false;
		
		// keep merging pairs of sorted segments until one segment holds all elements
		while(true)
		{
			List<T>mergeSeg1 = null;
			List<T>mergeSeg2 = null;
			
			synchronized (lock) 
			{			
				// The size test tells the final list apart from a single sorted range that is left
				// while other threads are still running.
				if(needMerge.size() == 1 && needMerge.get(0).size()==data.size())
				{
					done = true;
				}
				
				if(needMerge.size()>=2 )
				{
					mergeSeg1 = needMerge.remove(0);
					mergeSeg2 = needMerge.remove(0);
				}				
			}
			
			if(mergeSeg1!=null && mergeSeg2!=null)
			{
				final List<T> seg1  = mergeSeg1, seg2 = mergeSeg2;
				
				new Thread(new Runnable(){

					@Override
					public void run() {
						List<T> totalSeg = mergeArrayList(seg1, seg2);
						
						synchronized (lock)
						{
							needMerge.add(totalSeg);
						}
					}					
				}).start();	
				
			}
			
			
			sleep(100);
			
			if(done)
			{
				// remove(0) empties the merged list as it copies, so after the loop it is empty.
				List<T>result = needMerge.get(0);
				for(int i = 0 ; i < data.size();i++)
				{
					data.set(i, result.remove(0));
				}
				
				break;
			}			
		}		
	}

	
	
	/**
	 * Consumes both inputs by removing from them. It holds one pending element per side, refilling
	 * whichever side was last emitted; on ties the seg2 element goes first. Example: [1,4] and
	 * [2,3] emit 1 and 2, then 4 is inserted into [3], giving [1,2,3,4].
	 */
	private static <T extends Comparable<T>> ArrayList<T> mergeArrayList(List<T> seg1,List<T>seg2)
	{
		ArrayList<T> result	= new ArrayList<T>();
		
		if(seg1.isEmpty())
		{
			result.addAll(seg2);
			return result;
		}
		
		T data1 = seg1.remove(0), data2 = null;
		
		
		while(seg1.size() > 0 && seg2.size() > 0)
		{
			if(data1 == null)		
				data1 = seg1.remove(0);
			else
				data2 = seg2.remove(0);
			
			if(data2.compareTo(data1) > 0)
			{
				result.add(data1);
				data1 = null;
			}
			else
			{
				result.add(data2);
				data2 = null;
			}		
		}
		
		// insert the pending element into the remaining sorted segment
		T restOne = data1 == null ? data2 : data1;
		List<T> rest = seg1.size() == 0 ? seg2 : seg1;
		boolean added = false;
		for(int i=0;i<rest.size();i++)
		{
			if( rest.get(i).compareTo(restOne) > 0 )
			{
				rest.add(i,restOne);
				added = true;
				break;
			}
		}
		
		
		if(!added)
		{
			rest.add(restOne);
		}
		
		
		result.addAll(rest);
		// A final check that the output is non-decreasing, which ends the process on the first
		// pair out of order.
		for(int i = 0 ; i < result.size()-1;i++)
		{
			if(result.get(i).compareTo(result.get(i+1)) > 0)
			{
				println("err in mergeArrayList()");
				System.exit(-1);
			}
		}
		
		return result;
	}
	
	private static void println(String string)
	{
		System.out.println(string);		
	}

	private static void sleep(int i) 
	{
		try {
			Thread.sleep(i);
		} catch (InterruptedException e) {
		}
	}
}
