/*
 * Reads the text file named by the first argument one line at a time, turns each usable line into
 * DataOfPoint bytes, and puts them into the jdbm tree map "treemap" of the record file at filename
 * under the line's id as a Long. It then closes the reader and the record manager and prints the
 * map's size.
 */
package utility.Compare;

import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;

import jdbm.PrimaryTreeMap;
import jdbm.RecordManager;
import jdbm.RecordManagerFactory;

import utility.security.Point;

/**
 * Stores the points of a file, lines "id x y", in the B-tree at filename, keyed by id.
 */
public class buildBtreeOfPoints {
    public static String filename = "./output/points_btree";

    public static void main(String[] args) throws IOException {
        RecordManager recman = RecordManagerFactory.createRecordManager(filename);
        PrimaryTreeMap<Long, byte[]> bt = recman.treeMap("treemap");
        LineNumberReader lr = new LineNumberReader(new FileReader(args[0]));
        String line;
        while ((line = lr.readLine()) != null) {
            // Trimming first keeps leading whitespace from producing an empty first token; fields
            // beyond the third are ignored.
            String[] t = line.trim().split("\\s+");
            if (t.length < 3)
                continue;
            // A non-integer id or coordinate throws NumberFormatException and ends the run.
            Point p = new Point(Integer.parseInt(t[1]), Integer.parseInt(t[2]));
            // put replaces an earlier value, so when an id repeats the last line wins.
            bt.put(Long.valueOf(t[0]), new DataOfPoint(p).toBytes());
        }
        lr.close();
        recman.close();
        System.out.println(bt.size() + " points stored in " + filename);
    }
}
