/*
 * One worker of a parallel scan for the boundary index where a list first reaches a search value.
 * Workers share a found flag, a result slot, a finish counter and a lock object, all handed in
 * through setPara. setPara must be called before start.
 */
package utility;

import java.util.ArrayList;

public class SearchElementsIDinArrayThread extends Thread {
	private boolean debug = false;
	private int[][] subData = null;
	private int I;// current Thread id
	private boolean[] done;
	private ArrayList<Double> array;
	private Double value;
	private int[] result;
	private int[] finishTHREAD_NUM;
	private byte[] lock;

	public void setPara(int[][] _subData, int _ID,boolean[] _done, ArrayList<Double> _array, Double searchValue,
			int[] searchResult,byte[] _lock, int[] _finishTHREAD_NUM) {
		this.subData = _subData;
		this.I = _ID;
		this.done = _done;
		this.array = _array;
		this.value = searchValue;
		this.result = searchResult;
		this.lock = _lock;
		this.finishTHREAD_NUM=_finishTHREAD_NUM;
	}

	@Override
	public void run() {

		if (debug)
			System.out.println("Thread[" + I + "]:	" + "multithread start: subData:"
					+ subData[I][0] + "," + subData[I][1]);

		// The range is half-open: subData[I] = {10, 20} checks indexes 10 to 19.
		for (int j = subData[I][0]; j <= subData[I][1] - 1; j++) {
			if (done[0] == true) {
				if (debug)
					System.out
							.println("Thread["
									+ I
									+ "]:"
									+ "	other thread may have finished the work");
				break;
			}
			// Example: for list [1,3,5] and value 4, j = 2 matches because 5 >= 4 and 3 < 4.
			if (array.get(j).compareTo(value) >= 0
					&& array.get(j - 1).compareTo(value) < 0
					) {

				done[0] = true;
				result[0] = j;

				if (debug)
					System.out.println("Thread[" + I + "]:" + "	i found it!");

				break;
			}

		}

		// Runs on every exit path, found or not, so the counter reaches the number of finished
		// workers.
		synchronized (lock) {
			finishTHREAD_NUM[0] = finishTHREAD_NUM[0] + 1;
		}

	}

}
