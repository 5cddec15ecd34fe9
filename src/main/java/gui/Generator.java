/*
 * Writes a file of random square regions for loading into an index; the arguments give the region
 * count and the output path. Each line holds a 1, the index i and the square's lower and upper
 * corners, with the lower corner drawn from Random and passed through SecurityUtility.round with
 * 3.
 */
package gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.Random;

import utility.SecurityUtility;

public class Generator {
	public static void main(String[] args) {
		if (args.length != 2) {
			System.err
					.println("Usage: Generator number_of_data file_name");
			System.exit(-1);
		}
		Random rand = new Random();

		int numberOfObjects = new Integer(args[0]);
		File file = new File(args[1]);
		try {
			FileOutputStream os = new FileOutputStream(file);
			PrintStream ps = new PrintStream(os);
			// region side length, clamped to [0.003, 0.01]
			double size =1/ (double)numberOfObjects ;
			// With 200 objects the side is 1/200 = 0.005 and stays; 1000 gives 0.001, raised to
			// 0.003.
			if(size<0.003)
				size = 0.003;
			else if(size > 0.01)
				size = 0.01;
			for (int i = 0; i < numberOfObjects; ++i) {
				double x = SecurityUtility.round(rand.nextDouble(),3);
				double y =SecurityUtility.round( rand.nextDouble(),3);
				final MyRegion r = new MyRegion(x, y, x+size , y+size );
				ps.println("1 " + i + " " + SecurityUtility.round(r.m_xmin,3) + " " + SecurityUtility.round(r.m_ymin,3)
						+ " " + SecurityUtility.round(r.m_xmax,3) + " " + SecurityUtility.round(r.m_ymax,3));
			}
			ps.flush();
			os.flush();
			ps.close();
			os.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
