/*
 * Draws a constant-q circle as thirty arcs in white; when dashed, it adds a second path drawn in
 * black so the circle alternates colors. A set range shifts the first segment to the range start
 * and filters segments by testInRange. Each arc is traced in half-degree steps of chi, skipping
 * positions that isDifferent rejects against the last drawn point.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

public class DashedCircle extends PolarShape {

    private static final double DCHI = 0.5;
    private static final int NSEG = 30; 

    private static final double THREESIXTY = 360.0;
    private double qval = 0;
    private boolean isDashed;

    public DashedCircle(double qv,boolean id){
        super();
        qval = qv;
        isDashed = id;
    }

    public void calculatePath(SqImage im){
        paths[0] = new GeneralPath(GeneralPath.WIND_EVEN_ODD,2000);
        paths[1] = new GeneralPath(GeneralPath.WIND_EVEN_ODD,2000);
        SqConversionCalculator cc = im.getConversionCalculator();

        // Each segment spans 12 degrees. Dashed mode splits it into a 6 degree white piece at the
        // segment start and a 6 degree black piece starting halfway in.
        double deltaSeg = THREESIXTY/NSEG;
        int npaths = 1;
        double dSeg = deltaSeg;
        if(isDashed){
            npaths = 2;
            dSeg /= 2.0;
        }
        double firstChi = 0;
        if(isRangeSet) firstChi = drawRange.getX();

        for(int seg=0;seg<NSEG;seg++){
            double[] chiStart = new double[] { firstChi+seg*deltaSeg, firstChi+(seg+0.5)*deltaSeg}; 
            for(int j=0;j<npaths;j++){
                // A piece is skipped only when both its start and the point one full segment later
                // fail testInRange.
                if((!testInRange(chiStart[j])) && (!testInRange(chiStart[j]+deltaSeg))) continue;
                nextPos = cc.calcQChiPos(qval,chiStart[j]);
                paths[j].moveTo((float)nextPos.getX(),(float)nextPos.getY());
                lastPos.setLocation(nextPos.getX(),nextPos.getY());
                for(double chiIncr = 0.0; chiIncr <= dSeg;chiIncr+= DCHI){
                    nextPos = cc.calcQChiPos(qval,chiStart[j]+chiIncr);
                    if(!isDifferent()) continue;
                    paths[j].lineTo((float)nextPos.getX(),(float)nextPos.getY());
                    lastPos = new Point2D.Double(nextPos.getX(),nextPos.getY());
                }
            }
        }
        
    }
    
    public void drawShape(Graphics2D g2,SqImage im){
        calculatePath(im);
        g2.setPaint(Color.white);
        g2.draw(paths[0]);
        if(!isDashed) return;
        g2.setPaint(Color.black);
        g2.draw(paths[1]);
    }
}
