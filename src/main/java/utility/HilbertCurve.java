package utility;

import java.util.ArrayList;

import spatialindex.core.Region;

/**
 * Converts an integer query rectangle on a T x T grid into a sorted list of merged Hilbert index
 * ranges.
 */
public class HilbertCurve {

	/*希尔伯特坐标系每一维被分成的格子数，T=2^lv，整个区域被分为T*T个格子*/
	private final long T;

	/*希尔伯特曲线总共有多少级，跟范围T有关，如果一个区域分为T*T，则级数有log2(T)*/
	private final int lv;

	/*如  1~10,25~36 中存放 {1,10},{25,36}*/
	private ArrayList<long[]> segments;

	private static final Region DOMAIN = new Region(new double[] { 0, 0 }, new double[] { 1, 1 });

	public static void main(String[] args)
	{
		long count=0;
		while(count<1)
		{
			count++;
			long lv=10;
			long T=(int)(Math.pow(2, lv));
			long x=(int)(T*0.1);
			long y=(int)(T*0.2);
			long p=(int)(T*0.3);
			long q=(int)(T*0.4);
			
			HilbertCurve hc=new HilbertCurve(lv);
			ArrayList<long[]> segs= hc.getHilbertSegments(x, y,p,q);
			System.out.println("segs.size:"+segs.size());

			for(int i=0;i<segs.size();i++)
				System.out.println("["+segs.get(i)[0]+","+segs.get(i)[1]+"],");

		}
	}

	/**
	 * gridLevel 10 gives T=1024 cells per axis and indices 0..T*T-1; lv must keep T*T within a
	 * long.
	 */
	public HilbertCurve(long gridLevel)
	{
		// the parameter is about the order of the hilbert curve
		this.T = (long) Math.pow(2, gridLevel);
		this.lv = (int) gridLevel;
	}

	/**
	 * 获得希尔伯特映射段 eg :  {1,10},{25,36}
	 * 
	 * @param x
	 * @param y
	 * @param p 高度
	 * @param q 宽度
	 */

	public ArrayList<long[]> getHilbertSegments(long x, long y, long p, long q)
	{
		segments = new ArrayList<long[]>();
		// A zero-size rectangle is handled as a single cell, located through HilbertUtility over
		// the unit square.
		if (p == 0 && q == 0)
		{
			//finding the hilbert order of point(x, y)
			double px = ( double )x / T;
			double py = ( double )y / T;		
			long result = HilbertUtility.getHilbertOrder( DOMAIN, new double[]{px,py}, lv );
			segments.add(new long[] { result, result });
			return segments;
		}

		try
		{
			// An unmatched shape is logged and thrown on, as the segments collected so far are
			// incomplete.
			qSplit(Orientation.A, T, 0, x,y,p,q);
		} catch (Exception e)
		{
			e.printStackTrace();
			System.out.println("original input: T:"+T+", x:"+x+", y:"+y+", height:"+p+", width:"+q);
			throw new IllegalArgumentException(e);
		}

		return segments;
	}

	/**
	 * 获得希尔伯特映射段 eg :  {1,10},{25,36}
	 * 
	 * @param r
	 */

	public ArrayList<long[]> getHilbertSegments(Region r)
	{
		long  x =(long) ( T  * r.getLow(0) );
		long  y =(long) ( T  * r.getLow(1) );
		// The extent runs up to the first grid line at or above the high bound, so partly covered
		// cells count; a region is treated as a point when both sides are 0.
		long height = (long) Math.ceil( T  * r.getHigh(1) ) - y;
		long width  = (long) Math.ceil( T  * r.getHigh(0) ) - x;
		
		return getHilbertSegments(x,y,height,width);
	}
	
	/**
	 * mino is the first Hilbert index of this sub-square; a square fully covered by the query adds
	 * one contiguous range of T*T indices.
	 */
	private void qSplit(Orientation o, long T, long mino, long x, long y, long p, long q) throws Exception{
		if (T == p && T == q)
		{
			// entire square is contained in query
			addSequence(mino, mino + T * T - 1);
		}
		else
		{
			switch (o){
			case A:
				qSplitA(T, mino, x, y, p, q);
				break;
			case B:
				qSplitB(T, mino, x, y, p, q);
				break;
			case C:
				qSplitC(T, mino, x, y, p, q);
				break;
			case D:
				qSplitD(T, mino, x, y, p, q);
				break;
			}
		}
	}

	/**
	 * Classifies the rectangle against the midlines of a T-square into one of 9 straddle patterns;
	 * coordinates are relative to the square. Any other pattern throws.
	 */
	private int determineType(long T, long mino, long x, long y, long p, long q) throws Exception{
		if (x<T/2 && y<T/2 && x+q>T/2 && y+p>T/2)
			return 0;
		if (x<T/2 && y>=T/2 && x+q>T/2 && y+p>T/2)
			return 1;
		if (x<T/2 && y<T/2 && x+q>T/2 && y+p<=T/2)
			return 2;
		if (x<T/2 && y<T/2 && x+q<=T/2 && y+p>T/2)
			return 3;
		if (x>=T/2 && y<T/2 && x+q>T/2 && y+p>T/2)
			return 4;
		if (x<T/2 && y>=T/2 && x+q<=T/2 && y+p>T/2)
			return 5;
		if (x>=T/2 && y>=T/2 && x+q>T/2 && y+p>T/2)
			return 6;
		if (x<T/2 && y<T/2 && x+q<=T/2 && y+p<=T/2)
			return 7;
		if (x>=T/2 && y<T/2 && x+q>T/2 && y+p<=T/2)
			return 8;
		System.err.println("determineType:-1, T:"+T+", x:"+x+", y:"+y+", p:"+p+", q:"+q);
		throw new Exception("determineType:-1, T:"+T+", x:"+x+", y:"+y+", p:"+p+", q:"+q);
	}

	// add a sequence of grid cells that corresponds to a Hilbert curve.
	// curve o must be a A curve
	private void qSplitA(long T, long mino, long x, long y, long p, long q) throws Exception{
		long N2 = T / 2;
		long N4 = N2 * N2;

		// determine which type of split is needed and call qSplit accordingly
		int type = determineType(T, mino, x, y, p, q);
		switch (type){
		case 0:
			// Children are visited in curve order, mino, mino+N4, mino+2*N4, mino+3*N4, so
			// addSequence receives ranges in ascending order and can merge neighbours. Coordinates
			// are shifted by N2 into each child's frame.
			qSplit(Orientation.B, N2, mino, x, y, N2 - y, N2 - x);
			qSplit(Orientation.A, N2, mino + N4, x, 0, y + p - N2, N2 - x);
			qSplit(Orientation.A, N2, mino + 2 * N4, 0, 0, y + p - N2, x + q
					- N2);
			qSplit(Orientation.D, N2, mino + 3 * N4, 0, y, N2 - y,
					x + q - N2);
			break;
		case 1:
			qSplit(Orientation.A, N2, mino + N4, x, y - N2, p, N2 - x);
			qSplit(Orientation.A, N2, mino + 2 * N4, 0, y - N2, p, x + q
					- N2);
			break;
		case 2:
			qSplit(Orientation.B, N2, mino, x, y, p, N2 - x);
			qSplit(Orientation.D, N2, mino + 3 * N4, 0, y, p, x + q - N2);
			break;
		case 3:
			qSplit(Orientation.B, N2, mino, x, y, N2 - y, q);
			qSplit(Orientation.A, N2, mino + N4, x, 0, y + p - N2, q);
			break;
		case 4:
			qSplit(Orientation.A, N2, mino + 2 * N4, x - N2, 0, y + p - N2,
					q);
			qSplit(Orientation.D, N2, mino + 3 * N4, x - N2, y, N2 - y, q);
			break;
		case 5:
			qSplit(Orientation.A, N2, mino + N4, x, y - N2, p, q);
			break;
		case 6:
			qSplit(Orientation.A, N2, mino + 2 * N4, x - N2, y - N2, p, q);
			break;
		case 7:
			qSplit(Orientation.B, N2, mino, x, y, p, q);
			break;
		case 8:
			qSplit(Orientation.D, N2, mino + 3 * N4, x - N2, y, p, q);
			break;
		}
	}

	// add a sequence of grid cells that corresponds to a Hilbert curve.
	// curve o must be a B curve
	private void qSplitB(long T, long mino, long x, long y, long p, long q) throws Exception{
		long N2 = T / 2;
		long N4 = N2 * N2;

		// determine which type of split is needed and call qSplit accordingly
		int type = determineType(T, mino, x, y, p, q);
		switch (type){
		case 0:
			qSplit(Orientation.A, N2, mino, x, y, N2 - y, N2 - x);
			qSplit(Orientation.B, N2, mino + N4, 0, y, N2 - y, x + q - N2);
			qSplit(Orientation.B, N2, mino + 2 * N4, 0, 0, y + p - N2, x + q
					- N2);
			qSplit(Orientation.C, N2, mino + 3 * N4, x, 0, y + p - N2, N2
					- x);
			break;
		case 1:
			qSplit(Orientation.B, N2, mino + 2 * N4, 0, y - N2, p, x + q
					- N2);
			qSplit(Orientation.C, N2, mino + 3 * N4, x, y - N2, p, N2 - x);
			break;
		case 2:
			qSplit(Orientation.A, N2, mino, x, y, p, N2 - x);
			qSplit(Orientation.B, N2, mino + N4, 0, y, p, x + q - N2);
			break;
		case 3:
			qSplit(Orientation.A, N2, mino, x, y, N2 - y, q);
			qSplit(Orientation.C, N2, mino + 3 * N4, x, 0, y + p - N2, q);
			break;
		case 4:
			qSplit(Orientation.B, N2, mino + N4, x - N2, y, N2 - y, q);
			qSplit(Orientation.B, N2, mino + 2 * N4, x - N2, 0, y + p - N2,
					q);
			break;
		case 5:
			qSplit(Orientation.C, N2, mino + 3 * N4, x, y - N2, p, q);
			break;
		case 6:
			qSplit(Orientation.B, N2, mino + 2 * N4, x - N2, y - N2, p, q);
			break;
		case 7:
			qSplit(Orientation.A, N2, mino, x, y, p, q);
			break;
		case 8:
			qSplit(Orientation.B, N2, mino + N4, x - N2, y, p, q);
			break;
		}
	}

	// add a sequence of grid cells that corresponds to a Hilbert curve.
	// curve o must be a C curve
	private void qSplitC(long T, long mino, long x, long y, long p, long q) throws Exception{
		long N2 = T / 2;
		long N4 = N2 * N2;

		// determine which type of split is needed and call qSplit accordingly
		int type = determineType(T, mino, x, y, p, q);
		switch (type){
		case 0:
			qSplit(Orientation.D, N2, mino, 0, 0, y + p - N2, x + q - N2);
			qSplit(Orientation.C, N2, mino + N4, 0, y, N2 - y, x + q - N2);
			qSplit(Orientation.C, N2, mino + 2 * N4, x, y, N2 - y, N2 - x);
			qSplit(Orientation.B, N2, mino + 3 * N4, x, 0, y + p - N2, N2
					- x);
			break;
		case 1:
			qSplit(Orientation.D, N2, mino, 0, y - N2, p, x + q - N2);
			qSplit(Orientation.B, N2, mino + 3 * N4, x, y - N2, p, N2 - x);
			break;
		case 2:
			qSplit(Orientation.C, N2, mino + N4, 0, y, p, x + q - N2);
			qSplit(Orientation.C, N2, mino + 2 * N4, x, y, p, N2 - x);
			break;
		case 3:
			qSplit(Orientation.C, N2, mino + 2 * N4, x, y, N2 - y, q);
			qSplit(Orientation.B, N2, mino + 3 * N4, x, 0, y + p - N2, q);
			break;
		case 4:
			qSplit(Orientation.D, N2, mino, x - N2, 0, y + p - N2, q);
			qSplit(Orientation.C, N2, mino + N4, x - N2, y, N2 - y, q);
			break;
		case 5:
			qSplit(Orientation.B, N2, mino + 3 * N4, x, y - N2, p, q);
			break;
		case 6:
			qSplit(Orientation.D, N2, mino, x - N2, y - N2, p, q);
			break;
		case 7:
			qSplit(Orientation.C, N2, mino + 2 * N4, x, y, p, q);
			break;
		case 8:
			qSplit(Orientation.C, N2, mino + N4, x - N2, y, p, q);
			break;
		}
	}

	// add a sequence of grid cells that corresponds to a Hilbert curve.
	// curve o must be a D curve
	private void qSplitD(long T, long mino, long x, long y, long p, long q) throws Exception{
		long N2 = T / 2;
		long N4 = N2 * N2;

		// determine which type of split is needed and call qSplit accordingly
		int type = determineType(T, mino, x, y, p, q);
		switch (type){
		case 0:
			qSplit(Orientation.C, N2, mino, 0, 0, y + p - N2, x + q - N2);
			qSplit(Orientation.D, N2, mino + N4, x, 0, y + p - N2, N2 - x);
			qSplit(Orientation.D, N2, mino + 2 * N4, x, y, N2 - y, N2 - x);
			qSplit(Orientation.A, N2, mino + 3 * N4, 0, y, N2 - y,
					x + q - N2);
			break;
		case 1:
			qSplit(Orientation.C, N2, mino, 0, y - N2, p, x + q - N2);
			qSplit(Orientation.D, N2, mino + N4, x, y - N2, p, N2 - x);
			break;
		case 2:
			qSplit(Orientation.D, N2, mino + 2 * N4, x, y, p, N2 - x);
			qSplit(Orientation.A, N2, mino + 3 * N4, 0, y, p, x + q - N2);
			break;
		case 3:
			qSplit(Orientation.D, N2, mino + N4, x, 0, y + p - N2, q);
			qSplit(Orientation.D, N2, mino + 2 * N4, x, y, N2 - y, q);
			break;
		case 4:
			qSplit(Orientation.C, N2, mino, x - N2, 0, y + p - N2, q);
			qSplit(Orientation.A, N2, mino + 3 * N4, x - N2, y, N2 - y, q);
			break;
		case 5:
			qSplit(Orientation.D, N2, mino + N4, x, y - N2, p, q);
			break;
		case 6:
			qSplit(Orientation.C, N2, mino, x - N2, y - N2, p, q);
			break;
		case 7:
			qSplit(Orientation.D, N2, mino + 2 * N4, x, y, p, q);
			break;
		case 8:
			qSplit(Orientation.A, N2, mino + 3 * N4, x - N2, y, p, q);
			break;
		}
	}

	// 追加区段 [a,b]，若与上一个区段相连则合并
	private void addSequence(long a, long b){
		if (segments.size() == 0)
		{
			segments.add(new long[] { a, b });
			return;
		}

		if (segments.get(segments.size() - 1)[1] == a - 1)
		{
			long c = segments.get(segments.size() - 1)[0];
			segments.remove(segments.size() - 1);
			segments.add(new long[] { c, b });
		}
		else
		{
			segments.add(new long[] { a, b });
		}
	}

	public enum Orientation
	{
		A, B, C, D
	}
}
