/*
 * Traces a constant-q circle over a full 360 degrees of chi from an offset. It adds four strokes
 * from angles 45 degrees apart to their opposite angles and places eight endpoints at both ends of
 * each stroke. Every calculatePath call rebuilds the path, enlarging its capacity only when the
 * estimate exceeds it.
 */
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

class CrosshairSelectionShape extends SelectionShape {
    private int nCross = 1000;

    public CrosshairSelectionShape(){
        super();
        endPoints = new SelectableEndPoint[8];
        initializeEndPoints();
        path = new GeneralPath(GeneralPath.WIND_EVEN_ODD,nCross);
    }

    protected void calculatePath(SqImage im){
        double chioffset = lowa;
        double qradius = lowb;
        double chiHigh = chioffset + 360;
        double dchi = 1.0;
        // With one-degree steps over 360 degrees the estimate is 2 × 362 = 724, below the starting
        // 1000, so the path is only reset.
        int nEstimate = (int)(2*(2.0 + (chiHigh-chioffset)/dchi));
        if(nCross<nEstimate){
            nCross = nEstimate;
            path = new GeneralPath(GeneralPath.WIND_EVEN_ODD,nCross);
        }
        else { path.reset();}
    
        SqConversionCalculator cc = im.getConversionCalculator();
        Point2D nextPos = cc.calcQChiPos(qradius,chioffset);
        path.moveTo((float)nextPos.getX(),(float)nextPos.getY());
        for(double chi = chioffset;chi <= chiHigh;chi+=dchi){
            pathQcMove(im,qradius,chi);
        }
        for(int i=0;i<4;i++){
            double chi = chioffset + i*45;
            nextPos = cc.calcQChiPos(qradius,chi);
            path.moveTo((float)nextPos.getX(),(float)nextPos.getY());
            endPoints[i].setLocation(cc.calcQChiPos(qradius,chi));
            chi += 180;
            pathQcMove(im,qradius,chi);
            endPoints[4+i].setLocation(cc.calcQChiPos(qradius,chi));
        }

    }

}
