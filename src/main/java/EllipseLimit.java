/*
 * Keeps an elliptical Q limit whose minimum, maximum and delta values live in SqLimit and are
 * copied into maxEllipse, with A taken from the maximum and B from the delta. Each setter and each
 * field update resets the ellipse radii afterward, so getValue and the pixel-bound queries see
 * current values. A mouse drag converts the selected handle to Q and sets one value. The four
 * bound queries scan the ellipse's radius span, limited to the alternate limit's chi range in the
 * "Chi" branch, then widen the result by segOffset.
 */
import java.awt.geom.Point2D;

/*
 * Implements a Q-Ellipse limit with limits on the
 * A and B radii of the ellipse.
 */
class EllipseLimit extends SqLimit {
    // The outer ellipse of the limit.
    private SqEllipse maxEllipse;
    
    public EllipseLimit( dataFrame cdf, SqPanel parent ) {
        super();
        setStartingQRange( cdf );
        // The starting B values are 0.9 of the starting Q limits, so qMaxStart 0.2 gives 0.18; the
        // outer value passed is 1.4 times qMaxStart, or 0.28.
        double bmax = BASTARTRATIO*qMaxStart;
        double bmin = BASTARTRATIO*qMinStart;
        String horizontalRadiusString = " Horizontal Radius";
        String verticalRadiusString = " Vertical Radius";
        setup( cdf, parent, EllipseString, "Q-Ellipse", qMinStart, bmin,
                bmax, 1.4*qMaxStart, "a-min", "a-max", "b-max", "Minimum" + horizontalRadiusString, "Maximum" + horizontalRadiusString, "Minimum" + verticalRadiusString );
        // Built after setup so it takes the values that setup established.
        maxEllipse = new SqEllipse( getMaxVal(), getDeltaVal() );
    }
    
    @Override
    protected void updateField( Object field ) {
        super.updateField( field );
        maxEllipse.setAB( getMaxVal(), getDeltaVal() );
    }
    
    @Override
    public void setDeltaVal( double dv ) {
        super.setDeltaVal( dv );
        maxEllipse.setAB( getMaxVal(), getDeltaVal() );
    }
    
    @Override
    public void setMinVal( double mv ) {
        super.setMinVal( mv );
        maxEllipse.setAB( getMaxVal(), getDeltaVal() );
    }
    
    @Override
    public void setMaxVal( double mv ) {
        super.setMaxVal( mv );
        maxEllipse.setAB( getMaxVal(), getDeltaVal() );
    }
    
    @Override
    public void setLimitFromMouse( SelectionShape shape ) {
        Point2D selectedPoint = shape.getSelectedEndPoint();
        // A point that the check rejects leaves the limit unchanged.
        if ( checkProblemPoint( selectedPoint ) ) {
            return;
        }
        int endSelectedIndex = shape.getSelectedIndex();
        // The X of the returned Q-chi point is Q.
        double qvalue = currentDataFrame.
            getConversionCalculator().ijToQChi( selectedPoint ).getX();
        // The handle order follows EllipseSelectionShape: 0 is inner a, 1 outer a, 2 inner b and 3
        // outer b.
        switch ( endSelectedIndex ) {
        case 0:
            setMinVal( qvalue );
            break;
        case 1:
            setMaxVal( qvalue );
            break;
        case 2:
            // Dragging inner b keeps the outer ellipse's b/a ratio equal to the inner one's: amin
            // 0.1, max 0.2 and q 0.05 give delta 0.1. This step is skipped unless both amin and q
            // are positive, which avoids dividing by zero.
            double amin = getMinVal();
            if ( amin > 0 && qvalue > 0 ) {
                setDeltaVal( qvalue*getMaxVal()/amin );
            }
            break;
        case 3:
            setDeltaVal( qvalue );
            break;
        default:
            break;
        }
        // Refreshes the ellipse once more, then lets checkVals validate the values.
        maxEllipse.setAB( getMaxVal(), getDeltaVal() );
        checkVals();
    }
    
    @Override
    public double getValue( Point2D p ) {
        // Measures the point's Q and chi against the outer ellipse through getScaledValue.
        return maxEllipse.getScaledValue( sqdata.getQ( p ), sqdata.getChi( p ) );
    }
    
    @Override
    public int getMaximumIValue() {
        if ( altLimit != null && altLimit.getName() == "Chi" ) {
            return forceIJInRange( getMaxFromArray( 
                    getIValuesFromQChi( maxEllipse.getMinimumRadius(), 
                        maxEllipse.getMaximumRadius(), altLimit.getMinVal(), altLimit.getMaxVal() ))+segOffset );
        } else {
            return forceIJInRange( getMaxFromArray( 
                    getIValuesFromQChi( maxEllipse.getMinimumRadius(), 
                        maxEllipse.getMaximumRadius() ) )+segOffset );
        }
    }
    
    @Override
    public int getMinimumIValue() {
        if ( altLimit != null && altLimit.getName() == "Chi" ) {
            return forceIJInRange( getMinFromArray( 
                    getIValuesFromQChi( maxEllipse.getMinimumRadius(), 
                        maxEllipse.getMaximumRadius(), altLimit.getMinVal(), altLimit.getMaxVal() ) )-segOffset );
        } else {
            return forceIJInRange( getMinFromArray( 
                    getIValuesFromQChi( maxEllipse.getMinimumRadius(), 
                        maxEllipse.getMaximumRadius() ) )-segOffset );
        }
    }
    
    @Override
    public int getMaximumJValue() {
        if ( altLimit != null && altLimit.getName() == "Chi" ) {
            return forceIJInRange( getMaxFromArray( 
                    getJValuesFromQChi( maxEllipse.getMinimumRadius(), 
                        maxEllipse.getMaximumRadius(), altLimit.getMinVal(), altLimit.getMaxVal() ) )+segOffset );
        } else {
            return forceIJInRange( getMaxFromArray( 
                    getJValuesFromQChi( maxEllipse.getMinimumRadius(), 
                        maxEllipse.getMaximumRadius() ) )+segOffset );
        }
    }
    
    @Override
    public int getMinimumJValue() {
        if ( altLimit != null && altLimit.getName() == "Chi" ) {
            return forceIJInRange( getMinFromArray( 
                    getJValuesFromQChi( maxEllipse.getMinimumRadius(), 
                        maxEllipse.getMaximumRadius(), altLimit.getMinVal(), altLimit.getMaxVal() ) )-segOffset );
        } else {
            return forceIJInRange( getMinFromArray( 
                    getJValuesFromQChi( maxEllipse.getMinimumRadius(), 
                        maxEllipse.getMaximumRadius() ) )-segOffset );
        }
    }
    
    /**
     * Ratio of the starting B values to the starting Q limits.
     */
    private static final double BASTARTRATIO = 0.9;
}
