/*
 * Outlines the band between two ellipses. The inner ellipse (lowa, lowb) is traced in one-degree
 * chi steps from 0 to 360, then the outer ellipse (higha, highb) back from 360 to 0, forming one
 * closed even-odd path in image coordinates. Four handles mark each ellipse's a radius at chi 0
 * and its b radius at chi 90.
 */
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/***********************************************************************
A selection shape for an ellipse in Q-space or Px-Py space.
***********************************************************************/
class EllipseSelectionShape extends SelectionShape {
    /**
     * Initial point capacity of the path; each calculatePath call adds 722 points.
     */
    private int nEllipse = 3000;
    
    // Maximum ellipse.
    private SqEllipse maxEllipse;
    
    // Minimum ellipse.
    private SqEllipse minEllipse;
    
    public EllipseSelectionShape() {
        endPoints = new SelectableEndPoint[4];
        initializeEndPoints();
        path = new GeneralPath( GeneralPath.WIND_EVEN_ODD, nEllipse );
        // These sizes are replaced from lowa/lowb and higha/highb on each calculatePath call.
        maxEllipse = new SqEllipse( 1.0, 0.9 );
        minEllipse = new SqEllipse( 0.9, 0.8 );
    }
    
    @Override
    protected void calculatePath( SqImage image ) {
        SqConversionCalculator calculator = image.getConversionCalculator();
        double dchi = 1.0; // degrees
        maxEllipse.setAB( higha, highb );
        minEllipse.setAB( lowa, lowb );
        // Cleared so each call redraws the path instead of appending to it.
        path.reset();
        double chi = 0.0;
        double chirad = 0.0;
        // The inclusive 0..360 loop repeats the starting point, so the inner ellipse closes.
        for ( int i = 0; i <= 360; i++ ) {
            chirad = Math.toRadians( chi );
            Point2D nextPos = calculator.calcQChiPos( minEllipse.getRPrime( chirad ), chi );
            if ( i == 0 ) {
                path.moveTo( (float)nextPos.getX(), (float)nextPos.getY() );
            } else {
                path.lineTo( (float)nextPos.getX(), (float)nextPos.getY() );
            }
            chi += dchi;
        }
        chi = 360.0;
        for ( int i = 0; i <= 360; i++ ) {
            chirad = Math.toRadians( chi );
            Point2D nextPos = calculator.calcQChiPos( maxEllipse.getRPrime( chirad ), chi );
            path.lineTo( (float)nextPos.getX(), (float)nextPos.getY() );
            chi -= dchi;
        }
        endPoints[0].setLocation( calculator.calcQChiPos( lowa, 0.0 ) );
        endPoints[1].setLocation( calculator.calcQChiPos( higha, 0.0 ) );
        endPoints[2].setLocation( calculator.calcQChiPos( lowb, 90.0 ) );
        endPoints[3].setLocation( calculator.calcQChiPos( highb, 90.0 ) );
    }
}
