package gui;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;

public class BenchmarkAnalyzer {
	public static void main(String[] args) {
		System.out.println("BenchmarkAnalyzer");

		Float min = 3.90625e-5f;
		Float max = 1e-1f;
		double totalTime = 0;
		// The loop runs while the size is below max, doubling each pass, so file names follow the
		// float's string form and must match the names SRTreeBatchQuery wrote.
		for (Float i = min; i < max; i *= 2) {
			File inputFile = new File("./batch_query/benchmark/" + i + ".txt");
			try {
				LineNumberReader lr = new LineNumberReader(new FileReader(
						inputFile));
				// skip the header line "width and height of query region: ..."
				lr.readLine();
				int count = 0;
				while (count < 100) {
					try {
						String queryText = lr.readLine();
						String[] temp = queryText.split("\t");

						String verifyTimeText = temp[2];
						String verifyTime = verifyTimeText.split("ms")[0];

						// Takes the third tab-separated field, drops the "ms" suffix and parses
						// the rest as a number, whole ("2ms") or decimal ("1.5ms").
						totalTime += new Double(verifyTime);
						count++;
					} catch (Exception e) {
						System.out.println(count + "\terror occured");
						e.printStackTrace();
						System.exit(-1);
					}
				}

				lr.close();
				System.out
						.println("Read " + count + " results from file:" + i);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		System.out.println("totalTime:" + totalTime + "ms");
	}
}
