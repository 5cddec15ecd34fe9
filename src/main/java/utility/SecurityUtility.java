/*
 * Builds and checks digests of a region's bounds. Each bound becomes a distance to the fixed ends
 * U or L, or to a query bound. That distance is scaled to an int and passed with R and the modulus
 * N to BigIntegerUtility.compute2XPowerRemain, and the resulting components are joined with "|"
 * and hashed. computeEssentialGValueComponents swaps some end distances for query distances.
 * computeAndVerifyGValue then extends those entries with the query's own distances to L or U
 * before hashing, and it overwrites entries of the array it is given. COUNTER tallies every G
 * evaluation and combine until resetCount.
 */
package utility;

import java.math.BigDecimal;
import java.math.BigInteger;

import spatialindex.core.Region;
import spatialindex.core.VOErrorException;

import utility.math.BigIntegerUtility;

public class SecurityUtility 
{	
	/**
	 * Doubles are multiplied by this and rounded to an int before use, so 0.093411 becomes 93411
	 * and digits past the sixth decimal are lost.
	 */
	private static final double SCALE = 1000000;
	private static double U=1.0;
	private static double L=0.0;
	public static String U_HASHVALUE;
	static
	{
		U_HASHVALUE = hash(U+"");
	}
	public static String L_HASHVALUE;
	static
	{
		L_HASHVALUE = hash(L+"");
	}
	
	public static final BigInteger R = new BigInteger("354365498743513546864");
	
	private static BigInteger PRIME_P = BigIntegerUtility.PRIME_P;
	private static BigInteger PRIME_Q = BigIntegerUtility.PRIME_Q;
	
	/**
	 * Static fields initialize in textual order, so this line must stay below PRIME_P and PRIME_Q
	 * or it would read them before they are set.
	 */
	public static final BigInteger N = PRIME_P.multiply(PRIME_Q);
	
	private static int COUNTER = 0;
	
	private static boolean debug = false;
	
	/**
	 * Prints the full G value of n, then rebuilds one from type 1 components against qr, so the
	 * two printed strings can be compared.
	 */
	public static void main(String[] args) throws VOErrorException 
	{
		//n0 [0.093411, 0.101626] n1 [0.054302, 0.100503]
		

		Region n = new Region(new double[]{0.093411,0.054302},new double[]{0.101626,0.100503});
		Region qr = new Region(new double[]{0.1,0.1},new double[]{0.116,0.132});
		
		System.out.println("GValue:" + SecurityUtility.computeGValue(n));
		
		BigInteger[] gComponent = SecurityUtility.computeEssentialGValueComponents(n, 1, qr);
		
		System.out.println("Recovered GValue:" + SecurityUtility.computeAndVerifyGValue(1, gComponent, qr));
	}
	
	
	public static int getCount()
	{
		return COUNTER;
	}
	
	public static void resetCount()
	{
		COUNTER = 0;
	}
	
	public static String computeGValue(Region mbr)
	{
		return computeHashValue(computeGValueComponents(mbr));
	}
	
	/**
	 * Layout for d dimensions: [0,d) holds U minus low, [d,2d) low minus L, [2d,3d) U minus high
	 * and [3d,4d) high minus L.
	 */
	public static BigInteger[] computeGValueComponents(Region mbr)
	{
		int dimension = mbr.getDimension();
		BigInteger[] result;
		
		result = new BigInteger[4*dimension];
		for(int i=0;i<dimension;i++)
		{
			result[i] = computeFunctionG(U - mbr.getLow(i));				
			result[i+dimension] = computeFunctionG(mbr.getLow(i) - L);
			
			result[i+2*dimension] = computeFunctionG(U - mbr.getHigh(i));
			result[i+3*dimension] = computeFunctionG(mbr.getHigh(i) - L);
			
		}
		
		return result;
	}
	
	/**
	 * The differences are doubles, so they go through the scaled overload; i = 0 gives scaled
	 * inputs 1000000 and 0.
	 */
	public static BigInteger[] computeGValueComponents(int i)
	{
		BigInteger[] result;
		
		result = new BigInteger[2];
		result[0] = computeFunctionG(U - i);
		result[1] = computeFunctionG(i - L);
		
		return result;
	}
	
	public static BigInteger[] computeGValueComponents(long i)
	{
		BigInteger[] result;
		
		result = new BigInteger[2];
		result[0] = computeFunctionG(U - i);
		result[1] = computeFunctionG(i - L);
		
		return result;
	}
	
	/**
	 * Keeps one end distance and replaces the other with the distance to queryBound; both
	 * differences go through the double overload and are scaled by SCALE.
	 */
	public static BigInteger[] computeEssentialGValueComponents(int i, boolean largerThanBound, int queryBound)
	{
		BigInteger[] result;
		
		if(largerThanBound)
		{
			result = new BigInteger[2];
			result[0] = computeFunctionG(U - i);
			result[1] = computeFunctionG((double)(i - queryBound));
		}
		else
		{
			result = new BigInteger[2];
			result[0] = computeFunctionG((double)(queryBound - i));
			result[1] = computeFunctionG(i - L);
		}
		
		return result;
	}
	
	/**
	 * No long overload of computeFunctionG exists, so the long differences widen to double and are
	 * scaled like the int version.
	 */
	public static BigInteger[] computeEssentialGValueComponents(long i, boolean largerThanBound, long queryBound)
	{
		BigInteger[] result;
		
		if(largerThanBound)
		{
			result = new BigInteger[2];
			result[0] = computeFunctionG(U - i);
			result[1] = computeFunctionG(i - queryBound);
		}
		else
		{
			result = new BigInteger[2];
			result[0] = computeFunctionG(queryBound - i);
			result[1] = computeFunctionG(i - L);
		}
		
		return result;
	}
	
	/**
	 * Same slot layout as computeGValueComponents, except that some distances to U or L are
	 * replaced by distances to the query; type 0 adds two extra blocks.
	 */
	public static BigInteger[] computeEssentialGValueComponents(Region mbr, int type, Region queryRegion)
	{
		int dimension = mbr.getDimension();
		BigInteger[] result;
		
		result = new BigInteger[4*dimension];
		// Uses mbr low minus query low and query high minus mbr high, which are both non-negative
		// only when the mbr lies inside the query in every dimension.
		if(type==2)
		{
			for(int i=0;i<dimension;i++)
			{
				result[i] = computeFunctionG(U - mbr.getLow(i));				
				result[i+dimension] = computeFunctionG(mbr.getLow(i) - queryRegion.getLow(i));
				
				result[i+2*dimension] = computeFunctionG(queryRegion.getHigh(i) - mbr.getHigh(i));
				result[i+3*dimension] = computeFunctionG(mbr.getHigh(i) - L);
			}
		}
		else if(type==1)
		{
			// Uses query high minus mbr low and mbr high minus query low, which are both
			// non-negative when mbr and query overlap in every dimension.
			for(int i=0;i<dimension;i++)
			{
				result[i] = computeFunctionG(queryRegion.getHigh(i) - mbr.getLow(i));				
				result[i+dimension] = computeFunctionG(mbr.getLow(i) - L);
				
				result[i+2*dimension] = computeFunctionG(U - mbr.getHigh(i));
				result[i+3*dimension] = computeFunctionG(mbr.getHigh(i) - queryRegion.getLow(i));
			}
		}
		else if(type==0)
		{
			// Six blocks: U minus low, a distance below, a distance above, high minus L, and two
			// spare full components that the verifier moves into slots d and 2d.
			result = new BigInteger[6*dimension];
			
			for(int i=0;i<dimension;i++)
			{
				result[i] = computeFunctionG(U - mbr.getLow(i));					
				result[3*dimension+i] = computeFunctionG(mbr.getHigh(i) - L);
				
				// A zero in slot d or 2d marks that no query distance is stored there;
				// computeAndVerifyGValue reads these zeros to choose its case.
				if(queryRegion.getHigh(i)<mbr.getLow(i))
				{
					result[dimension+i] = computeFunctionG(mbr.getLow(i) - queryRegion.getHigh(i));
					result[2*dimension+i]=BigInteger.ZERO;
					
					result[4*dimension+i] = computeFunctionG(U - mbr.getHigh(i));
					result[5*dimension+i] = BigInteger.ZERO;
					
				}
				else if(queryRegion.getLow(i)>mbr.getHigh(i))
				{
					result[2*dimension+i]=computeFunctionG(queryRegion.getLow(i) - mbr.getHigh(i));
					result[dimension+i] = BigInteger.ZERO;
					
					result[4*dimension+i] = computeFunctionG(mbr.getLow(i) - L);
					result[5*dimension+i] = BigInteger.ZERO;
				}
				else
				{
					result[dimension+i] = BigInteger.ZERO;
					result[2*dimension+i]=BigInteger.ZERO;
					
					result[4*dimension+i] = computeFunctionG(mbr.getLow(i) - L);
					result[5*dimension+i] = computeFunctionG(U - mbr.getHigh(i));
				}
			}
			
		}
		else
		{
			// Any type other than 0, 1 or 2 ends the process.
			System.err.println("getGComponents@SecurityNode: undefined arg: type");
			System.exit(-1);
		}
		
		return result;
	}
	
	
								  
	
	/**
	 * Rebuilds the full 4d components from essential ones and hashes them. For type 2, slot d
	 * holds mbr low minus query low, and combining it with query low minus L gives distances
	 * summing to mbr low minus L. That is the distance computeGValueComponents used in the same
	 * slot.
	 */
	public static String computeAndVerifyGValue(int type, BigInteger[] gValueComponents, Region queryRegion) throws VOErrorException
	{
		int dimension = queryRegion.getDimension();
		
		if(type==2)
		{			
			if(gValueComponents.length != 4*dimension)
			{
				throw new VOErrorException("Error in verification, wrong gValueComponents");
			}
			else
			{
				for(int i=0;i<dimension;i++)
				{	
					// Example: mbr low 0.3 and query low 0.2 give a stored scaled distance of
					// 100000, which is combined here with 200000, a total of 300000.
					gValueComponents[i+dimension] = combineFunctionG(gValueComponents[i+dimension], queryRegion.getLow(i)-L);
					gValueComponents[i+2*dimension] = combineFunctionG(U - queryRegion.getHigh(i), gValueComponents[i+2*dimension]);
				}
				return computeHashValue(gValueComponents);
			}
		}
		else if(type==1)
		{
			if(gValueComponents.length != 4*dimension)
			{
				throw new VOErrorException("Error in verification, wrong gValueComponents");
			}
			else
			{
				for(int i=0;i<dimension;i++)
				{			
					gValueComponents[i] = combineFunctionG(U - queryRegion.getHigh(i), gValueComponents[i]);
					gValueComponents[i+3*dimension] = combineFunctionG(gValueComponents[i+3*dimension], queryRegion.getLow(i)-L);
				}
				return computeHashValue(gValueComponents);
			}
		}
		else if(type==0)
		{
			if(gValueComponents.length != 6*dimension)
			{
				throw new VOErrorException("Error in verification, wrong gValueComponents");
			}
			else
			{
				for(int i=0;i<dimension;i++)
				{	
					// Both slots zero is the overlap case; exactly one zero selects a side. Two
					// non-zero slots match none of the shapes the type 0 builder produces and are
					// rejected.
					if(gValueComponents[i+dimension].compareTo(BigInteger.ZERO)==0 && gValueComponents[i+2*dimension].compareTo(BigInteger.ZERO)==0)
					{
						// query overlaps the mbr in this dimension
						gValueComponents[i+dimension] = gValueComponents[4*dimension+i];
						gValueComponents[i+2*dimension] = gValueComponents[5*dimension+i];
					}
					else if(gValueComponents[i+2*dimension].compareTo(BigInteger.ZERO)==0)
					{
						// query lies below the mbr in this dimension
						
						gValueComponents[i+dimension] = combineFunctionG(gValueComponents[i+dimension], queryRegion.getHigh(i)-L);
						gValueComponents[i+2*dimension] = gValueComponents[4*dimension+i];
					}
					else if(gValueComponents[i+dimension].compareTo(BigInteger.ZERO)==0)
					{
						// query lies above the mbr in this dimension
						
						gValueComponents[i+2*dimension] = combineFunctionG(U - queryRegion.getLow(i),gValueComponents[i+2*dimension]);
						gValueComponents[i+dimension] = gValueComponents[4*dimension+i];
					}
					else 
					{
						throw new VOErrorException("Error in verification, wrong gValueComponents");
					}
						
				}
				
				// Only the first four blocks are hashed, so the result has the same length and
				// order as computeGValueComponents.
				BigInteger[] tmpGValueComponents = new BigInteger[4*dimension];
				for(int i=0;i<tmpGValueComponents.length;i++)
				{
					tmpGValueComponents[i]=gValueComponents[i];
				}
				return SecurityUtility.computeHashValue(tmpGValueComponents);
			}
		}
		else
		{
			throw new VOErrorException("Error in verification, wrong gValueComponents");
		}
	}
	
	public static BigInteger computeFunctionG(double input)
	{
		// Math.round returns a long that is narrowed to int; e.g. 0.1 becomes 100000.
		int scaled = (int)Math.round(input*SCALE);
		return computeFunctionG(scaled);
	}
	
	public static BigInteger computeFunctionG(int input)
	{
		// Each evaluation, direct or through combineFunctionG, adds one to COUNTER.
		BigInteger r = BigIntegerUtility.compute2XPowerRemain(R, input, N);
		COUNTER++;
		return r;
	}
	
	public static BigInteger combineFunctionG(BigInteger gx, double y)
	{
		int by = (int)Math.round(y*SCALE);
		
		// A negative scaled distance ends the process, so callers must pass non-negative y.
		if(by<0)
		{
			System.out.println("compute2XPowerRemain:by="+by+"<0!");
			System.exit(-1);
		}
		
		COUNTER++;
		return BigIntegerUtility.compute2XPowerRemain(gx, by, N);
	}
	
	public static BigInteger combineFunctionG(double y, BigInteger gx)
	{
		return combineFunctionG(gx,y);
	}
	
	
	/**
	 * Joins each component's decimal form followed by "|", e.g. {5, 7} becomes "5|7|"; null hashes
	 * the empty string. The int and byte overloads use the same format.
	 */
	public static String computeHashValue(BigInteger[] components)
	{
		String tmp = "";
		if(components!=null)
		{
			for(int i=0;i<components.length;i++)
			{
				tmp += components[i]+ "|"; 
			}	
		}
		
		if(debug)
		{
			System.out.println("compute hash value:"+tmp+"\t ="+hash(tmp));
		}
		
		return hash(tmp);
	}
	
	public static String computeHashValue(int[] components)
	{
		String tmp = "";
		if(components!=null)
		{
			for(int i=0;i<components.length;i++)
			{
				tmp += components[i]+ "|"; 
			}	
		}
		
		if(debug)
		{
			System.out.println("compute entaValue:"+tmp+"\t ="+hash(tmp));
		}
		
		return hash(tmp);
	}
	
	public static String computeHashValue(byte[] data)
	{
		String tmp = "";
		if(data!=null)
		{
		
			for(int i=0;i<data.length;i++)
			{
				tmp += data[i]+"|";
			}
		}
		return hash(tmp);
	}
	
	public static String signWithRSA(String text)
	{
		return text;
	}
	
	private static String hash(String tmp)
	{
		return Hasher.hashString(tmp);
	}
	
	public static double round(double v, int scale)
	{
		 if (scale < 0) 
		 {
			throw new IllegalArgumentException("The scale must be a positive integer or zero");
		 }
		 
		 BigDecimal b = new BigDecimal(Double.toString(v));
		 BigDecimal one = new BigDecimal("1");
		 
		 // Dividing by one at the given scale with HALF_UP rounds the decimal form, so
		 // round(2.345, 2) gives 2.35; a negative scale throws.
		 return b.divide(one, scale, BigDecimal.ROUND_HALF_UP).doubleValue();
	}
	
	/**
	 * Sorts pData from low to high inclusive, recursing on both sides of the pivot's final place.
	 */
	public static void quickSort(int low, int high, int[] pData)
	{
		int pivotpos ;
		if (low < high)
		{
			pivotpos = partition(low, high, pData);
			quickSort(low, pivotpos - 1, pData);
			quickSort(pivotpos + 1, high, pData);
		}
	}

	/**
	 * Takes R[i] as pivot and moves elements into the hole left behind from alternate ends.
	 * [3,1,4,2] becomes [2,1,3,4] with 2 returned as the pivot position.
	 */
	private static int partition(int i, int j, int[] R)
	{
		int pivot;
		pivot = R[i];
		while (i < j)
		{
			while (i < j && R[j] >= pivot)
				j--;
			if (i < j)
				R[i++] = R[j];
			while (i < j && R[i] <= pivot)
				i++;
			if (i < j)
				R[j--] = R[i];
		}
		R[i] = pivot;
		return i;
	}
	
	
	public static void quickSort(int low, int high, double[] pData)
	{
		int pivotpos ;
		if (low < high)
		{
			pivotpos = partition(low, high, pData);
			quickSort(low, pivotpos - 1, pData);
			quickSort(pivotpos + 1, high, pData);
		}
	}
	
	private static int partition(int i, int j, double[] R)
	{
		double pivot;
		pivot = R[i];
		while (i < j)
		{
			while (i < j && R[j] >= pivot)
				j--;
			if (i < j)
				R[i++] = R[j];
			while (i < j && R[i] <= pivot)
				i++;
			if (i < j)
				R[j--] = R[i];
		}
		R[i] = pivot;
		return i;
	}	

	
	public static void quickSort(int low, int high, long[] pData)
	{
		int pivotpos ;
		if (low < high)
		{
			pivotpos = partition(low, high, pData);
			quickSort(low, pivotpos - 1, pData);
			quickSort(pivotpos + 1, high, pData);
		}
	}
	
	private static int partition(int i, int j, long[] R)
	{
		long pivot;
		pivot = R[i];
		while (i < j)
		{
			while (i < j && R[j] >= pivot)
				j--;
			if (i < j)
				R[i++] = R[j];
			while (i < j && R[i] <= pivot)
				i++;
			if (i < j)
				R[j--] = R[i];
		}
		R[i] = pivot;
		return i;
	}	
}
