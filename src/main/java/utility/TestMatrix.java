/*
 * Builds a SparseMatrix with three entries and prints its string form to standard error.
 */
package utility;

import spatialindex.core.SparseMatrix;

class TestMatrix
{
	public static void main(String[] args)
	{
		SparseMatrix matA = new SparseMatrix();
		matA.addContent(0.1,0.0, 1);
		matA.addContent(0.1,0.2, 2);
		matA.addContent(0.1,0.1, 1);
		System.err.println(matA.toString());
		
	}
}
