/*
 * Turns a point into eight bytes, x then y as big-endian ints through DataOutputStream, and
 * rebuilds a point from such bytes; buildBtreeOfPoints stores these bytes as its B-tree values.
 */
package utility.Compare;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import utility.security.Point;

/**
 * A point as it is stored in the points' B-tree: its two coordinates.
 */
public class DataOfPoint {
    public Point p;

    public DataOfPoint() {
    }

    public DataOfPoint(Point p) {
        this.p = p;
    }

    /**
     * p must be set first; the result is always 8 bytes, so (1, 2) gives 00 00 00 01 00 00 00 02.
     */
    public byte[] toBytes() throws IOException {
        ByteArrayOutputStream bs = new ByteArrayOutputStream();
        DataOutputStream ds = new DataOutputStream(bs);
        ds.writeInt(p.x);
        ds.writeInt(p.y);
        ds.close();
        return bs.toByteArray();
    }

    public void loadFromBytes(byte[] data) throws IOException {
        if (data == null)
            throw new IOException("no stored point");
        DataInputStream ds = new DataInputStream(new ByteArrayInputStream(data));
        // Java evaluates arguments left to right, so the first int read becomes x, matching
        // toBytes; fewer than 8 bytes makes readInt throw EOFException.
        p = new Point(ds.readInt(), ds.readInt());
    }
}
