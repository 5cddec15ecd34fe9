package utility.Compare;

import utility.security.Point;

/**
 * Proves that a is no farther from a query point than b (or no nearer, when aNearer is false):
 * the server keeps the difference of the squared distances, and the client recomputes it.
 */
public class DistanceCompare {
    private final Point a;
    private final Point b;
    private final boolean aNearer;
    private long difference;

    public DistanceCompare(Point a, Point b, boolean aNearer) {
        this.a = a;
        this.b = b;
        this.aNearer = aNearer;
    }

    public void GenerateVerifyPart(Point q) {
        difference = difference(q.x, q.y);
    }

    public boolean ClientVerify(int q_x, int q_y) {
        long d = difference(q_x, q_y);
        // The recomputed difference must equal the kept one, and its sign must match the claim. A
        // zero difference (equal distances) passes whichever way aNearer is set.
        return d == difference && (aNearer ? d >= 0 : d <= 0);
    }

    // |b-q|^2 - |a-q|^2
    private long difference(int q_x, int q_y) {
        // For example, a = (10,10), b = (50,40), q = (0,0): 4100 - 200 = 3900, which is at least
        // 0, so a is the nearer point.
        return squaredDistance(b, q_x, q_y) - squaredDistance(a, q_x, q_y);
    }

    private static long squaredDistance(Point p, int q_x, int q_y) {
        // The subtraction is done in long, so p.x - q_x cannot overflow int.
        long dx = p.x - (long) q_x, dy = p.y - (long) q_y;
        return dx * dx + dy * dy;
    }
}
