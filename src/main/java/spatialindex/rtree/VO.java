/*
 * Holds a query's verification object as a flat list of cells, appended in preorder by
 * addNewContent, so each cell with childNum n is followed by its n child subtrees. The cells can
 * be written as a string list (getVOContentasStringArray) or as Java-serialized bytes.
 * computeRootEnta rebuilds the root's enta value by walking that preorder again, either by parsing
 * strings (verifyVO) or by reading the stored cells (verify). Both walks share the dataIndexPoint
 * cursor, which computeRootEnta resets to 0 first. For each cell, gValue is recomputed from its
 * components unless one is given, and enta is hashed from gValue plus child entas or data values.
 */
package spatialindex.rtree;

import java.io.ByteArrayOutputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.util.ArrayList;

import spatialindex.core.Region;
import spatialindex.core.VOErrorException;

import utility.SecurityUtility;

public class VO implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Marks an unset int field; the string form writes it as "null", so a stored value of -1 reads
	 * back as unset.
	 */
	private static int UNDEFINED_VALUE = -1;
	private static String NULL = "null";

	private int queryHits;

	/**
	 * Cursor into the string list or VOContent, shared by every recursive call of one walk; each
	 * call leaves it just past the cell it consumed.
	 */
	private int dataIndexPoint = 0;

	/**
	 * Cells in preorder: a parent is directly followed by its childNum child subtrees, one after
	 * another.
	 */
	private final ArrayList<VOCell> VOContent = new ArrayList<VOCell>();

	private class VOCell implements Serializable {

		private static final long serialVersionUID = 1L;
		/**
		 * Number of child cells that follow this one in preorder; 0 for leaves and for cells whose
		 * enta is given.
		 */
		private int childNum = 0;
		private int entaValue = UNDEFINED_VALUE;
		private final BigInteger[] gComponents;
		private final ArrayList<BigInteger[]> childGComponents;
		private int gValue = UNDEFINED_VALUE;
		/**
		 * Range relation as written by SecurityVisitor: 2 inside the query, 1 intersecting, 0
		 * outside.
		 */
		private int type = UNDEFINED_VALUE;

		/**
		 * Per data entry range type; present only for leaves that intersect the query, and then
		 * their data gValues must be recomputed.
		 */
		private final int[] childTypes;

		/**
		 * Indexed in step with childHashValues, one entry per data item of a leaf.
		 */
		private final ArrayList<Integer> childGValues;
		private final ArrayList<Integer> childHashValues;

		/**
		 * Stores the array and list references as given, without copying.
		 */
		public VOCell(int _childNum, int _type, int _entaValue, int _gValue,
				BigInteger[] _gComponents, int[] _childTypes,
				ArrayList<Integer> _childGValues,
				ArrayList<BigInteger[]> _childGComponents,
				ArrayList<Integer> _childHashValues) {
			childNum = _childNum;
			type = _type;
			entaValue = _entaValue;
			gValue = _gValue;

			gComponents = _gComponents;
			childHashValues = _childHashValues;
			childTypes = _childTypes;
			childGComponents = _childGComponents;
			childGValues = _childGValues;

		}
	}

	public int computeRootEnta(ArrayList<String> stringArray, Region queryRegion)
			throws VOErrorException {

		// Reset so the walk starts at the root cell even after an earlier call moved the cursor.
		this.dataIndexPoint = 0;
		VOCell rootCell = this.verifyVO(stringArray, dataIndexPoint,
				queryRegion, false);
		return rootCell.entaValue;
	}

	public int computeRootEnta(Region queryRegion) throws VOErrorException {
		this.dataIndexPoint = 0;
		VOCell rootCell = this
				.verify(dataIndexPoint, queryRegion, false);
		return rootCell.entaValue;
	}

	private VOCell verifyVO(ArrayList<String> stringArray, int dataIndex,
			Region queryRegion, boolean parentNodeInside)
			throws VOErrorException {
		// Reads from the shared cursor; the dataIndex argument is not used for positioning.
		int i = dataIndexPoint;
		int childNum = 0;
		int type = UNDEFINED_VALUE;
		int entaValue = UNDEFINED_VALUE;
		int gValue = UNDEFINED_VALUE;
		BigInteger[] gComponents = null;
		int[] childTypes = null;
		ArrayList<Integer> childGValues = null;
		ArrayList<Integer> childHashValues = null;
		ArrayList<BigInteger[]> childGComponents = null;

		try {
			// childNum
			String str = stringArray.get(i);
			i++;
			childNum = new Integer(str);
			// type
			str = stringArray.get(i);
			i++;
			type = new Integer(str);
			// entaValue
			str = stringArray.get(i);
			i++;
			// The token "null" leaves the field at UNDEFINED_VALUE, so later steps compute it.
			if (str.compareTo(NULL) != 0)
				entaValue = new Integer(str);
			// gValue
			str = stringArray.get(i);
			i++;
			if (str.compareTo(NULL) != 0)
				gValue = new Integer(str);
			// get parent Node's gComponents
			str = stringArray.get(i);
			i++;
			// Lists are length-prefixed: one count token, then that many elements, e.g.
			// "2","7","9" gives two BigIntegers.
			if (str.compareTo(NULL) != 0) {
				gComponents = new BigInteger[new Integer(str)];
				for (int j = 0; j < gComponents.length; j++) {
					str = stringArray.get(i);
					i++;
					gComponents[j] = new BigInteger(str);
				}
			}
			// get childTypes for data nodes
			str = stringArray.get(i);
			i++;
			if (str.compareTo(NULL) != 0) {
				childTypes = new int[new Integer(str)];
				for (int j = 0; j < childTypes.length; j++) {
					str = stringArray.get(i);
					i++;
					childTypes[j] = new Integer(str);
				}
			}
			// get childGValues
			str = stringArray.get(i);
			i++;
			if (str.compareTo(NULL) != 0) {
				int k = new Integer(str);
				childGValues = new ArrayList<Integer>();
				for (int j = 0; j < k; j++) {
					str = stringArray.get(i);
					i++;
					childGValues.add(new Integer(str));
				}
			}
			// get childGComponents
			str = stringArray.get(i);
			i++;
			if (str.compareTo(NULL) != 0) {
				int k = new Integer(str);
				childGComponents = new ArrayList<BigInteger[]>();
				for (int j = 0; j < k; j++) {
					str = stringArray.get(i);
					i++;
					// Each data entry carries its own count or "null", which adds a null
					// placeholder to keep indexes aligned with childHashValues.
					if (str.compareTo(NULL) != 0) {
						int m = new Integer(str);
						BigInteger[] tmpd = new BigInteger[m];
						for (int n = 0; n < m; n++) {
							str = stringArray.get(i);
							i++;
							tmpd[n] = new BigInteger(str);
						}
						childGComponents.add(tmpd);
					} else
						childGComponents.add(null);
				}
			}
			// get childhash values
			str = stringArray.get(i);
			i++;
			if (str.compareTo(NULL) != 0) {
				int k = new Integer(str);
				childHashValues = new ArrayList<Integer>();
				for (int j = 0; j < k; j++) {
					str = stringArray.get(i);
					i++;
					childHashValues.add(new Integer(str));
				}
			}

			// Advanced only after the whole cell parsed, so the recursive child calls below start
			// at the next cell.
			dataIndexPoint = i;
		} catch (Exception e) {
			e.printStackTrace();
			System.err.println("i=" + i);
			throw new VOErrorException("malformed VO content at i=" + i);
		}

		VOCell cell = new VOCell(childNum, type, entaValue, gValue, gComponents,
				childTypes, childGValues, childGComponents, childHashValues);

		// A given gValue is accepted only when the parent cell is fully inside the query;
		// otherwise it must be derived from gComponents.
		if (cell.gValue == UNDEFINED_VALUE)
			cell.gValue = SecurityUtility.computeAndVerifyGValue(type,
					gComponents, queryRegion).hashCode();
		else if (parentNodeInside == false)
			throw new VOErrorException(
					"if parentNodeInside is false, must compute original cell.gValue!");

		// compute child node

		VOCell[] childCells = new VOCell[childNum];
		// Children are read in order from the advancing cursor; they may use given gValues only
		// when this cell has type 2.
		if (childNum > 0) {
			for (int j = 0; j < childNum; j++) {
				childCells[j] = verifyVO(stringArray, dataIndexPoint,
						queryRegion, (type==2));
			}
		}

		// leaf node
		if (cell.childTypes != null || cell.childGValues != null
				|| cell.childGComponents != null || cell.childHashValues != null) {
			// Without childTypes the child gValues arrive ready-made, as for leaves fully inside
			// the query.
			if (cell.childTypes == null) {
				// simply verify
				int dataNum = cell.childHashValues.size();
				// Layout is [gValue, childG_0..childG_n-1, hash_0..hash_n-1]; with two data items
				// the array has 5 slots, hashes starting at index 3.
				int[] entaElements = new int[2 * dataNum + 1];
				entaElements[0] = cell.gValue;
				for (int j = 0; j < dataNum; j++) {
					entaElements[j + 1] = cell.childGValues.get(j);
					entaElements[dataNum + j + 1] = cell.childHashValues
							.get(j);
				}
				cell.entaValue = SecurityUtility.computeHashValue(entaElements)
						.hashCode();
				return cell;
			}
			// verify data gValue
			int dataNum = cell.childHashValues.size();
			int[] entaElements = new int[2 * dataNum + 1];
			entaElements[0] = cell.gValue;
			for (int j = 0; j < dataNum; j++) {
				// Each data gValue is rebuilt from its own range type and components rather than
				// taken from the VO.
				entaElements[j + 1] = SecurityUtility.computeAndVerifyGValue(
						cell.childTypes[j], cell.childGComponents.get(j),
						queryRegion).hashCode();
				entaElements[dataNum + j + 1] = cell.childHashValues.get(j);
			}
			cell.entaValue = SecurityUtility.computeHashValue(entaElements)
					.hashCode();
			return cell;
		}

		// compute entavalue
		if (cell.entaValue == UNDEFINED_VALUE) {
			int[] entaElements = new int[childNum + 1];
			entaElements[0] = cell.gValue;
			for (int j = 0; j < childNum; j++) {
				entaElements[j + 1] = childCells[j].entaValue;
			}
			cell.entaValue = SecurityUtility.computeHashValue(entaElements)
					.hashCode();
			return cell;
		}

		else
			return cell;
	}

	/**
	 * Same checks and hashing as verifyVO, but it reads cells from VOContent and writes the
	 * computed gValue and entaValue back into those stored cells.
	 */
	private VOCell verify(int dataIndex, Region queryRegion,
			boolean parentNodeInside) throws VOErrorException {

		int i = dataIndexPoint;
		// Advanced before recursing so the child calls read the following cells.
		dataIndexPoint++;

		VOCell cell = VOContent.get(i);

		if (cell.gValue == UNDEFINED_VALUE)
			cell.gValue = SecurityUtility.computeAndVerifyGValue(cell.type,
					cell.gComponents, queryRegion).hashCode();
		else if (parentNodeInside == false)
			throw new VOErrorException(
					"if parentNodeInside is false, must compute original cell.gValue!");

		// compute child node

		VOCell[] childCells = new VOCell[cell.childNum];
		if (cell.childNum > 0) {
			for (int j = 0; j < cell.childNum; j++) {
				childCells[j] = verify(dataIndexPoint, queryRegion,
						(cell.type==2));
			}
		}

		// leaf node
		if (cell.childTypes != null || cell.childGValues != null
				|| cell.childGComponents != null || cell.childHashValues != null) {
			if (cell.childTypes == null) {
				// simply verify
				int dataNum = cell.childHashValues.size();
				int[] entaElements = new int[2 * dataNum + 1];
				entaElements[0] = cell.gValue;
				for (int j = 0; j < dataNum; j++) {
					entaElements[j + 1] = cell.childGValues.get(j);
					entaElements[dataNum + j + 1] = cell.childHashValues
							.get(j);
				}
				cell.entaValue = SecurityUtility.computeHashValue(entaElements)
						.hashCode();
				return cell;
			}
			// verify data gValue
			int dataNum = cell.childHashValues.size();
			int[] entaElements = new int[2 * dataNum + 1];
			entaElements[0] = cell.gValue;
			for (int j = 0; j < dataNum; j++) {
				entaElements[j + 1] = SecurityUtility.computeAndVerifyGValue(
						cell.childTypes[j], cell.childGComponents.get(j),
						queryRegion).hashCode();
				entaElements[dataNum + j + 1] = cell.childHashValues.get(j);
			}
			cell.entaValue = SecurityUtility.computeHashValue(entaElements)
					.hashCode();
			return cell;
		}

		// compute entavalue
		if (cell.entaValue == UNDEFINED_VALUE) {
			int[] entaElements = new int[cell.childNum + 1];
			entaElements[0] = cell.gValue;
			for (int j = 0; j < cell.childNum; j++) {
				entaElements[j + 1] = childCells[j].entaValue;
			}
			cell.entaValue = SecurityUtility.computeHashValue(entaElements)
					.hashCode();
			return cell;
		}

		else
			return cell;
	}

	/**
	 * Appending order defines the preorder that verify and verifyVO replay.
	 */
	public void addNewContent(int _childNum, int _type, int _entaValue,
			int _gValue, BigInteger[] _gComponents, int[] _childTypes,
			ArrayList<Integer> _childGValues,
			ArrayList<BigInteger[]> _childGComponents,
			ArrayList<Integer> _childHashValues) {
		VOContent.add(new VOCell(_childNum, _type, _entaValue, _gValue,
				_gComponents, _childTypes, _childGValues, _childGComponents,
				_childHashValues));
	}

	/**
	 * Emits per cell, in this fixed order: childNum, type, enta, gValue, then gComponents,
	 * childTypes, childGValues, childGComponents and childHashValues as a count plus elements or
	 * "null". A leaf outside the query with enta 5 and two components gives
	 * "0","0","5","null","2",a,b followed by four "null" tokens. verifyVO parses exactly this
	 * order.
	 */
	public ArrayList<String> getVOContentasStringArray() {
		ArrayList<String> ret = new ArrayList<String>();
		for (int i = 0; i < VOContent.size(); i++) {
			final VOCell tmpVOCell = VOContent.get(i);
			// write child num
			ret.add(String.valueOf(tmpVOCell.childNum));
			// write type
			ret.add(String.valueOf(tmpVOCell.type));

			// write enta value
			if (tmpVOCell.entaValue == UNDEFINED_VALUE)
				ret.add(NULL);
			else
				ret.add(String.valueOf(tmpVOCell.entaValue));
			// write g value
			if (tmpVOCell.gValue == UNDEFINED_VALUE)
				ret.add(NULL);
			else
				ret.add(String.valueOf(tmpVOCell.gValue));
			// write parent Node's gComponents
			if (tmpVOCell.gComponents != null) {
				final int l = tmpVOCell.gComponents.length;
				ret.add(String.valueOf(l));
				for (int j = 0; j < l; j++) {
					ret.add(String.valueOf(tmpVOCell.gComponents[j]));
				}
			} else
				ret.add(NULL);
			// write childTypes
			if (tmpVOCell.childTypes != null) {
				final int l = tmpVOCell.childTypes.length;
				ret.add(String.valueOf(l));
				for (int j = 0; j < l; j++) {
					ret.add(String.valueOf(tmpVOCell.childTypes[j]));
				}
			} else
				ret.add(NULL);
			// write childGValues
			if (tmpVOCell.childGValues != null) {
				final int l = tmpVOCell.childGValues.size();
				ret.add(String.valueOf(l));
				for (int j = 0; j < l; j++) {
					ret.add(String.valueOf(tmpVOCell.childGValues.get(j).intValue()));
				}
			} else
				ret.add(NULL);
			// write childGComponents
			if (tmpVOCell.childGComponents != null) {
				final int l = tmpVOCell.childGComponents.size();
				ret.add(String.valueOf(l));
				for (int j = 0; j < l; j++) {
					final BigInteger[] tmpd = tmpVOCell.childGComponents.get(j);
					if (tmpd != null) {
						ret.add(String.valueOf(tmpd.length));
						for (int k = 0; k < tmpd.length; k++) {
							ret.add(String.valueOf(tmpd[k]));
						}
					} else
						ret.add(NULL);
				}
			} else
				ret.add(NULL);
			// write childHashValues
			if (tmpVOCell.childHashValues != null) {
				final int l = tmpVOCell.childHashValues.size();
				ret.add(String.valueOf(l));
				for (int j = 0; j < l; j++) {
					ret.add(String.valueOf(tmpVOCell.childHashValues.get(j).intValue()));
				}
			} else
				ret.add(NULL);

		}
		return ret;

	}

	/**
	 * Serializes the whole VO, including queryHits and the cursor; returns null if writing fails.
	 */
	public byte[] getExistVOContentAsBytes() {
		// initialize ByteArrayOutputStream
		final ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
			final ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(this);
			oos.close();
			return baos.toByteArray();
		} catch (final Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public int getHits() {
		return queryHits;
	}

	/**
	 * Hit count as accumulated during the visit; getHits returns it unchanged.
	 */
	protected void setHits(int h) {
		queryHits = h;
	}

}
