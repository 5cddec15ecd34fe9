/*
 * Rescales a tab-separated file of x/y points into [0,1] and writes one numbered record per point.
 * A first pass reads every line to count points and find the min and max of each axis. A second
 * pass rereads the file, maps each point through those bounds and writes "1 id x y x y", so low
 * and high corners coincide. The passes must run in this order because the scaling needs the
 * bounds.
 */
package utility;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintStream;

// 把数据集的坐标归一化到[0,1]，并转换为project的数据集格式
public class DatasetFormatter {
	public static void main(String[] args) {
		formatCA("./test/car/CaStreet.ascii", "./test/car/ca.dat");
	}

	public static void formatCA(String datasetPath, String outputPath) {
		LineNumberReader lr = null;
		PrintStream ps = null;

		String line = null;
		String[] numbers;

		// Seeded so that the first parsed point sets all four bounds, for coordinates above
		// -999999999.
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -999999999.0, maxY = -999999999.0;
		int count = 0;
		double x, y;

		String split = "\t";

		try {
			lr = new LineNumberReader(new FileReader(datasetPath));
			try {
				while ((line = lr.readLine()) != null) {
					// Only the first two fields are used; extra fields on a line are ignored.
					numbers = line.split(split);
					x = new Double(numbers[0]);
					y = new Double(numbers[1]);
					if (minX > x)
						minX = x;
					if (minY > y)
						minY = y;
					if (maxX < x)
						maxX = x;
					if (maxY < y)
						maxY = y;
					count++;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			System.out.println("count:" + count);
			System.out.println("minX:" + minX + "	maxX:" + maxX);
			System.out.println("minY:" + minY + "	maxY:" + maxY);
			try {
				lr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		double newX, newY;
		try {
			// Reset so output ids start at 0 and follow input line order.
			count = 0;
			lr = new LineNumberReader(new FileReader(datasetPath));
			ps = new PrintStream(new FileOutputStream(outputPath));
			try {
				while ((line = lr.readLine()) != null) {					
					numbers = line.split(split);
					x = new Double(numbers[0]);
					y = new Double(numbers[1]);
					// For example, x = 5 with minX = 0 and maxX = 10 gives newX = 0.5.
					newX = (x - minX) / (maxX - minX);
					newY = (y - minY) / (maxY - minY);
					ps.println("1 " + count + " " + (float)newX + " " + (float)newY + " " + (float)newX + " " + (float)newY);
					count++;
				}
				lr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}	
			ps.close();
		}catch (FileNotFoundException e) {
			e.printStackTrace();
		}		
	}
	
}
