/*
 * Finds the first position in a list of doubles whose element is at least a given value, returning
 * the list size when there is none. The single-threaded overloads scan forward from a start index.
 * The multithreaded version splits the list into THREAD_NUM index ranges and starts one thread per
 * range to look for a boundary where an element reaches the value and its predecessor is still
 * below it. The caller then waits until every thread has finished before it reads the shared
 * result.
 */
package utility;

import java.util.ArrayList;

public class Searcher
{
	private static int THREAD_NUM = 16;
	
	public static int searchElementsIDinArray( ArrayList<Double> array, Double value)
	{
		return searchElementsIDinArray(array,value,0);
	}
		
	/**
	 * Stops at the first K from startID on whose element compares at least equal to value. For
	 * [0.1, 0.5, 0.9], value 0.5 gives 1 and value 1.0 gives 3; a startID at or past the size
	 * returns the size at once.
	 */
	public static int searchElementsIDinArray( ArrayList<Double> array, Double value, int startID)
	{
		int K = startID;
		while( K < array.size() )
		{
			if( array.get(K).compareTo(value) >= 0  )
			{
				return K;
			}
			K++;
		}
		return array.size();
		
	}
	
	public static int searchElementsIDinArrayMultiThread( final ArrayList<Double> array, final Double value, int startID)
	{
		final boolean debug = false;
				
		if( array == null )
			return 0;
		
		if( array.size() == 0 )
			return 0;
		
		
		// These two checks cover a value at or below the first element and a value above the last,
		// where no element-and-predecessor boundary exists for the threads to report.
		if( array.get(0).compareTo(value) >= 0  )
		{
			return 0;
		}
		
		if( array.get(array.size()-1).compareTo(value) < 0  )
		{
			return array.size();
		}
		
		
		// Each row holds the inclusive start and end of one thread's range. For size 100 and
		// startID 0, row 1 is 6..11, row 0 is 1..5 and the last row is 93..99.
		int [][] subData = new int[THREAD_NUM][2];
		
		for(int i = 0 ; i < subData.length;i++)
		{	
			// the first segment starts at 1 so that j-1 is always a valid index
			if( i == 0)
				subData[i][0] = 1;
			else 
				subData[i][0] = ((array.size()-startID) * i)/THREAD_NUM + startID;
			
			if( i != subData.length - 1)
				subData[i][1] = ((array.size()-startID) * (i+1))/THREAD_NUM + startID - 1;
			else
				subData[i][1] = array.size() - 1;
				
			
		}
		
		// Anonymous Runnables can only capture final locals, so the threads share state through
		// one-element arrays; lock guards the finished-thread counter.
		final byte[] lock = new byte[0];
		final boolean[] done = new boolean[1];
		final int[] result = new int[1];
		final int[] finishTHREAD_NUM = new int[1];		
		
		for(int k = 0; k < THREAD_NUM ; k++)
		{
			final int threadIndex = k;
			
			new Thread(new Runnable(){

				@Override
				public void run() {

					// Each thread scans its segment up to and including its end, and it quits early
					// once another thread has set done.
					for(int j = subData[threadIndex][0]; j <= subData[threadIndex][1] && (!done[0]) ;j++)
					{
						if( array.get(j).compareTo(value) >= 0  && array.get(j-1).compareTo(value) < 0)
						{
							done[0] = true;
							result[0] = j;
							break;
						}
					}
					synchronized (lock)
					{
						finishTHREAD_NUM[0]++;	
					}
					
				}					
			}).start();
		}
		
		// Polls every 50 ms under the lock until all THREAD_NUM threads have counted themselves,
		// so done and result are read only after every scan has ended.
		while(true)
		{
			synchronized (lock)
			{
				if(finishTHREAD_NUM[0]==THREAD_NUM)
					break;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
			}
		}
		if(done[0]==true)
		{
			return result[0];
		}
		else
			return array.size();
		
		
	}
}
