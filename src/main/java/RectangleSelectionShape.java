/*
 * Draws a rectangle set in Qx and Qy as a closed image-space outline, treating lowa and higha as
 * the Qx bounds and lowb and highb as the Qy bounds. Each side is sampled in steps of one
 * twentieth of its extent, and every sample is mapped with calcQxQyPos. The outline therefore
 * follows the conversion at intermediate points instead of joining only the four corners.
 */
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

class RectangleSelectionShape extends SelectionShape {
        
    public RectangleSelectionShape() {
        endPoints = new SelectableEndPoint[4];
        initializeEndPoints();
        path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 160);
    }
    
    @Override
    protected void calculatePath(SqImage im) {
        double qxLow = lowa;
        double qxHigh = higha;
        double qyLow = lowb;
        double qyHigh = highb;
        // For Qx from 0 to 0.2, dqx is 0.01, giving about twenty segments along each side of
        // constant Qy.
        double dqx = (higha-lowa)/20.0;
        double dqy = (highb-lowb)/20.0;

        // The path is cleared each time, so it holds only the outline for the current bounds and
        // image.
        path.reset();
        SqConversionCalculator cc = im.getConversionCalculator();
	
        Point2D nextPos = cc.calcQxQyPos(qxLow,qyLow);
        path.moveTo((float)nextPos.getX(),(float)nextPos.getY());
        for (double qx = qxLow + dqx; qx < qxHigh; qx+=dqx) {
            nextPos = cc.calcQxQyPos(qx, qyLow);
            path.lineTo((float)nextPos.getX(),(float)nextPos.getY());
        }
        for (double qy = qyLow; qy < qyHigh; qy+=dqy) {
            nextPos = cc.calcQxQyPos(qxHigh, qy);
            path.lineTo((float)nextPos.getX(),(float)nextPos.getY());
        }
        for (double qx = qxHigh; qx > qxLow; qx-=dqx) {
            nextPos = cc.calcQxQyPos(qx, qyHigh);
            path.lineTo((float)nextPos.getX(),(float)nextPos.getY());
        }
        for (double qy = qyHigh; qy > qyLow; qy-=dqy) {
            nextPos = cc.calcQxQyPos(qxLow,qy);
            path.lineTo((float)nextPos.getX(),(float)nextPos.getY());
        }
        nextPos = cc.calcQxQyPos(qxLow, qyLow);
        path.lineTo((float)nextPos.getX(),(float)nextPos.getY());
        
        
        // End point order in (Qx, Qy) is low-low, low-high, high-low, high-high. QxLimit and
        // QyLimit use this order to decide which corners set a minimum.
        endPoints[0].setLocation(cc.calcQxQyPos(qxLow,qyLow));
        endPoints[1].setLocation(cc.calcQxQyPos(qxLow,qyHigh));
        endPoints[2].setLocation(cc.calcQxQyPos(qxHigh,qyLow));
        endPoints[3].setLocation(cc.calcQxQyPos(qxHigh,qyHigh));
    }
}
