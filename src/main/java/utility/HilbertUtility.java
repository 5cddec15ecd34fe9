/*
 * Computes the Hilbert index of a 2D point inside a rectangular domain, one base-4 digit per grid
 * level. Each level finds which quadrant of the current cell holds the point and looks up the
 * current state and that quadrant in the state table. The lookup gives the digit and the next
 * state. It then shrinks the cell to that quadrant. The digits are combined with the coarsest
 * level most significant. HilbertCurve calls this for zero-size queries.
 */
package utility;

import spatialindex.core.Region;

public class HilbertUtility {
	
	// [Current State][Quadrant] => {HValue, Next State}
	private static int[][][] HILBERT_STATE_MACHINE = new int[][][] {
	    new int[][]{ new int[] {0,1}, new int[] {1,0}, new int[] {3,2}, new int[] {2,0} },
	    new int[][]{ new int[] {0,0}, new int[] {3,3}, new int[] {1,1}, new int[] {2,1} },
	    new int[][]{ new int[] {2,2}, new int[] {1,2}, new int[] {3,0}, new int[] {0,3} },
	    new int[][]{ new int[] {2,3}, new int[] {3,1}, new int[] {1,3}, new int[] {0,2} }
	};
	
	public static long getHilbertOrder(Region domain, double[] point, int gridLevel) 	{
		int currentLevel = 0;
		int currentState = 0;
		
		// Index 0 holds the coarsest level's digit.
		int[] realValue = new int[gridLevel];
		
    	// The current cell as {lowX, lowY, highX, highY}; it is halved on every level.
    	double[] currentCoord = new double[] { domain.getLow(0),
	    			domain.getLow(1), domain.getHigh(0), domain.getHigh(1) };
    	
		// With gridLevel 0 neither loop runs and the index is 0.
		while ( currentLevel < gridLevel ) {
			
			int result = getNextHilbertOrder(currentCoord,point);
			// The quadrant number is a fixed spatial order; the table row turns it into the
			// position along the curve for the current orientation.
			int nextState = HILBERT_STATE_MACHINE[currentState][result][1];
			int realHValue = HILBERT_STATE_MACHINE[currentState][result][0];
			
			// Update coordinates
			switch ( result ) {
	    	case 0: // 0 (0,0) => Left Bottom
	    		// Each case keeps the chosen half on both axes by moving one or two corners to the
	    		// midpoint.
	    		currentCoord[2] = currentCoord[0] + (currentCoord[2]-currentCoord[0])/2.0;
	    		currentCoord[3] = currentCoord[1] + (currentCoord[3]-currentCoord[1])/2.0;
	    		break;
	    	case 1: // 1 (0,1) => Left Top
	    		currentCoord[1] = currentCoord[1] + (currentCoord[3]-currentCoord[1])/2.0;
	    		currentCoord[2] = currentCoord[0] + (currentCoord[2]-currentCoord[0])/2.0;
	    		break;
	    	case 2: // 3 (1,0) => Right Bottom
	    		currentCoord[0] = currentCoord[0] + (currentCoord[2]-currentCoord[0])/2.0;
	    		currentCoord[3] = currentCoord[1] + (currentCoord[3]-currentCoord[1])/2.0;
	    		break;
	    	case 3: // 2 (1,1) => Right Top
	    		currentCoord[0] = currentCoord[0] + (currentCoord[2]-currentCoord[0])/2.0;
	    		currentCoord[1] = currentCoord[1] + (currentCoord[3]-currentCoord[1])/2.0;
	    		break;
	    	default:
	     	}
			
			realValue[currentLevel] = realHValue;
			
			// Update iteration parameters
			currentLevel++;
			currentState = nextState;
		}
		
		long hValue = 0;
		
		for( int i=0;i<gridLevel;i++) {
			// For example, digits {2,1} at level 2 give 2*4 + 1 = 9.
			hValue = (long)(hValue + realValue[i] * Math.pow(4, gridLevel-1-i));
		}
		 
		return hValue;
	}
		
	private static int getNextHilbertOrder(double[] coord, double[] point) {
		
		// A point exactly on a midpoint goes to the upper or right half, so a point on the
		// domain's high edge lands in the last row or column.
		double mid_x = coord[0] + (coord[2]-coord[0])/2.0;
		double mid_y = coord[1] + (coord[3]-coord[1])/2.0;
		
		if ( point[0] < mid_x ) {
			if ( point[1] < mid_y )
				return 0; // 0 (0,0) => Left Bottom
			else
				return 1; // 1 (0,1) => Left Top
		} else {
			if ( point[1] < mid_y )
				return 2; // 3 (1,0) => Right Bottom
			else
				return 3; // 2 (1,1) => Right Top
		}
	}	    
}
