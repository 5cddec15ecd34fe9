package spatialindex.core;

import java.util.Map;
import java.util.TreeMap;

/**
 * Integer cells addressed by a row key and a column key; only cells that were added are kept.
 */
public class SparseMatrix {
	private final TreeMap<Double, TreeMap<Double, Integer>> rows = new TreeMap<Double, TreeMap<Double, Integer>>();

	public void addContent(double row, double col, int value) {
		// Adding to an existing cell sums the values; a new cell starts at value.
		rows.computeIfAbsent(row, k -> new TreeMap<Double, Integer>()).merge(col, value, Integer::sum);
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		// Rows and columns come out in ascending key order, one row per line.
		for (Map.Entry<Double, TreeMap<Double, Integer>> row : rows.entrySet()) {
			for (Map.Entry<Double, Integer> cell : row.getValue().entrySet())
				sb.append("(").append(row.getKey()).append(",").append(cell.getKey()).append(")=")
						.append(cell.getValue()).append(" ");
			sb.append("\n");
		}
		return sb.toString();
	}
}
