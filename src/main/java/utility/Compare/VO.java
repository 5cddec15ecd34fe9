/*
 * Builds a verification object for an ordered sequence of points: each point's stored record is
 * read by id from a persistent tree map, and each adjacent pair of points gets a DistanceCompare
 * whose verify part is generated for the query point. ClientVerify then checks those pairs in
 * order and stops at the first one that fails, so it returns true only if every pair passes. The
 * two constructors differ only in taking primitive or boxed arrays.
 */
package utility.Compare;

import java.io.IOException;

import jdbm.PrimaryTreeMap;
import jdbm.RecordManager;
import jdbm.RecordManagerFactory;

import utility.Statistics;
import utility.security.IVo;
import utility.security.Point;

public class VO implements IVo {
    public Statistics stat = new Statistics();
    public int[] p_id;
    public int[] p_x;
    public int[] p_y;
    public DistanceCompare[] distanceCompare;

    public VO(){

    }

    /**
     * The order of id defines which points are paired, and x and y must hold at least id.length
     * entries.
     */
    public VO(int[] id, int[] x, int[] y, int q_x, int q_y) throws IOException {

        this.p_id=new int[id.length];
        this.p_x=new int[id.length];
        this.p_y=new int[id.length];


        DataOfPoint[]data=new DataOfPoint[id.length];
        // There is one comparison per adjacent pair, so n ids give n-1 entries, and an empty id
        // array makes the size -1 and throws.
        distanceCompare=new DistanceCompare[id.length-1];
        RecordManager recman = RecordManagerFactory.createRecordManager(buildBtreeOfPoints.filename);

        // create or open the persistent tree map keyed by point id
        PrimaryTreeMap<Long, byte[]> bt = recman.treeMap("treemap");
        for (int i=0;i<id.length;i++){
            this.p_id[i]=id[i];
            this.p_x[i]=x[i];
            this.p_y[i]=y[i];
            byte[]da=null;
            try {
                // Lookup or load failures are printed and passed on, as no point can be built.
                da   =bt.find(new Long(id[i]));
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
            data[i]=new DataOfPoint();
            try {
                data[i].loadFromBytes(da);
            } catch (IOException e) {
                e.printStackTrace();
                throw e;
            }
            if (i>0)

            {
                // Pair i-1 links point i-1 to point i, so for ids {1,2} there is a single pair at
                // index 0.
                this.distanceCompare[i-1]=new DistanceCompare(data[i-1].p,data[i].p,true);
                this.distanceCompare[i-1].GenerateVerifyPart(new Point(q_x,q_y));
            }

        }
        recman.close();
    }
    /**
     * Each element is unboxed when copied, so a null entry throws NullPointerException.
     */
    public VO(Integer[] id, Integer[] x, Integer[] y, int q_x, int q_y) throws IOException {

        this.p_id=new int[id.length];
        this.p_x=new int[id.length];
        this.p_y=new int[id.length];


        DataOfPoint[]data=new DataOfPoint[id.length];
        distanceCompare=new DistanceCompare[id.length-1];
        RecordManager recman = RecordManagerFactory.createRecordManager(buildBtreeOfPoints.filename);

        // create or open the persistent tree map keyed by point id
        PrimaryTreeMap<Long, byte[]> bt = recman.treeMap("treemap");
        for (int i=0;i<id.length;i++){
            this.p_id[i]=id[i];
            this.p_x[i]=x[i];
            this.p_y[i]=y[i];
            // As in the int[] overload, I/O errors propagate to the caller.
            byte[]da=bt.find(new Long(id[i]));
            data[i]=new DataOfPoint();
            data[i].loadFromBytes(da);
            if (i>0)

            {
                this.distanceCompare[i-1]=new DistanceCompare(data[i-1].p,data[i].p,true);
                this.distanceCompare[i-1].GenerateVerifyPart(new Point(q_x,q_y));
            }

        }
        recman.close();
    }
    @Override
    public String getHashcode() {
        return null;
    }

    public static void main(String[] args) throws IOException {

        // Two points are checked against the same query point that was used to build them.
        VO vo=new VO(new int[]{1,2},new int[]{6650,14866},new int[]{14009,14581},10000,10000);
        if (vo.ClientVerify(10000,10000)){
            System.out.println("Pass !");
        }else{
            System.err.println("Fail !");
        }



    }

    @Override
    public boolean ClientVerify(int q_x, int q_y) {
        // Starting at 1 makes index i-1 cover each of the p_id.length-1 pairs, and with a single
        // point no check runs and the method returns true.
        for (int i=1;i<p_id.length;i++){
            if (!distanceCompare[i-1].ClientVerify(q_x,q_y)){
                return false;
            }
        }
        return true;
    }
}
