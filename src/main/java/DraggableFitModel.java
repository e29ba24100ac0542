/*
 * Lets fit models take starting parameters from the plot and change them when the user drags
 * control points. setPlotRange reads the plot's linear x and y limits into plotRange, converting x
 * to Q when useQForIndependent is set, and the default-value helpers seed amplitude, position and
 * length scale from that range. Subclasses implement the three abstract methods, usually with one
 * of the peak, shape or Bessel helper pairs here: one helper turns a dragged point into parameter
 * values, and the other places the points from the parameters. All helpers share fpar and
 * plotControlPoint, with fpar[0] the amplitude that multiplies rawModel.
 */
import java.awt.geom.Rectangle2D;

// An intermediate abstract class for the basic
// models that can be fit by the model creator.
public abstract class DraggableFitModel extends StructuralFitModel {
    protected Rectangle2D.Double plotRange = null;
    /**
     * The helpers index these from 0, so a subclass needs two points for the peak helpers and one
     * for the shape and Bessel helpers.
     */
    protected PlotControlPoint[] plotControlPoint;
    
    public void setPlotRange( SqPlotImage spi ) {
        // Cleared first so any early return leaves plotRange null rather than stale, and the
        // default-value helpers then give up.
        plotRange = null;
        if ( spi == null ) {
            return;
        }
        SqPlotVariables pv = spi.getPlotVariables();
        if ( pv == null ) {
            return;
        }
        VariableRange xv = pv.xVariable;
        dataArray dataForFit = spi.getDataForFitting();
        if ( dataForFit == null ) {
            return;
        }
        double xmin = xv.getLinearMin( dataForFit.xLinLog );
        double xmax = xv.getLinearMax( dataForFit.xLinLog );
        // The x limits are passed through convertIndependentToQ so the range matches the control
        // point values read in Q mode.
        if ( useQForIndependent ) {
            xmin = spi.convertIndependentToQ( xmin );
            xmax = spi.convertIndependentToQ( xmax );
        }
        VariableRange yv = pv.yVariable;
        // The rectangle holds (xmin, ymin, xmax, ymax), so width and height are the maxima, not
        // extents, and every method here reads them that way.
        plotRange = new Rectangle2D.Double( xmin, yv.getLinearMin( dataForFit.yLinLog ), 
                xmax, yv.getLinearMax( dataForFit.yLinLog ) );
    }
    
    abstract void controlPointChanged( int index, double fitval );
    
    abstract void setDefaultValue( int index, int nsubmodel, SqPlotImage spi );
    
    abstract void setControlPointsFromParameters();
    
    public PlotControlPoint[] getControlPoints() {
        return plotControlPoint;
    }
    
    // This is notification that we are changing from displaying intensity
    // as a function of x to intensity as a function of Q and back.
    @Override
    public void setUseQ( boolean useQ ) {    
        useQForIndependent = useQ;
        if ( plotControlPoint != null ) {
            for ( int i = 0; i < plotControlPoint.length; ++i ) {
                plotControlPoint[i].setUseQForIndependent( useQ );
            }
        }
    }
    
    // The model without the amplitude factor
    protected abstract double rawModel( double x );
    
    // A little more generic function to change the parameters
    // when we have been dragging a control point. For sake of
    // generality, presume parameter index 0 is a "amplitude" that moves the
    // function up and down, parameter index 1 a position, and index 2 a width.
    // Control point index 0 is the peak (amplitude and position), and
    // control point index 1 is the side (width).
    protected void peakControlPointChanged( int index, double fitval ) {
        // The dragged point's horizontal position, in Q or plain x to match the independent
        // variable rawModel currently uses.
        double x = 0.0;
        if ( useQForIndependent ) {
            x = plotControlPoint[index].getQValue();  
        } else {
            x = plotControlPoint[index].getUnScaledX();
        }
        double rawm = rawModel( x );
        // The model is fpar[0] times rawModel, so adding dy/rawm to the amplitude moves the curve
        // at x by dy: with rawm 0.5, the point at 12 and the fitted value 10, dy is 2 and the
        // amplitude rises by 4.
        double dy = plotControlPoint[index].getUnScaledY() - fitval;
        switch ( index ) {
        case 0:
            // Skipped where rawModel is zero, because the amplitude cannot move the curve there
            // and dividing would give an infinite amplitude.
            if ( rawm != 0.0 ) {
                fpar[0].setValue(  fpar[0].pb + dy / rawm );
            }
            fpar[1].setValue( x );
            break;
        case 1:
            // The width is the side point's distance from the current position, so either side of
            // the peak works: position 6 and the point at 5.7 give width 0.3.
            fpar[2].setValue( Math.abs( x - fpar[1].pb ) );
            break;
        default:
            break;
        }
    }
    
    // Same as above, but control point index 0 sets the amplitude
    // and the length scale (parameter index 1) as 1.5/x.
    protected void shapeControlPointChanged( int index, double fitval ) {
        double x = 0.0;
        if ( useQForIndependent ) {
            x = plotControlPoint[index].getQValue();  
        } else {
            x = plotControlPoint[index].getUnScaledX();
        }
        double rawm = rawModel( x );
        double dy = plotControlPoint[index].getUnScaledY() - fitval;
        switch ( index ) {
        case 0:
            if ( rawm != 0.0 ) {
                fpar[0].setValue(  fpar[0].pb + dy / rawm );
            }
            // With x at 0.03 the length scale becomes 50; at x 0 the old length scale is kept.
            if ( x != 0.0 ) {
                fpar[1].setValue( 1.5/x );
            }
            break;
        default:
            break;
        }
    }
    
    protected void peakSetControlPointsFromParameters() {
        // Inverse of peakControlPointChanged: the peak point sits at the position and the side
        // point at position plus width.
        plotControlPoint[0].setX( fpar[1].pb );
        plotControlPoint[1].setX( fpar[1].pb + fpar[2].pb );
    }
    
    protected void shapeSetControlPointsFromParameters() {
        // Falls back to 3% of the way from xmin toward xmax when the length scale is zero, so
        // plotRange must already be set.
        plotControlPoint[0].setX( 0.97*plotRange.x + 0.03*plotRange.width );
        if ( fpar[1].pb != 0.0 ) {
            plotControlPoint[0].setX( 1.5/fpar[1].pb );
        }
    }
    
    protected void besselSetControlPointsFromParameters() {
        if ( fpar[1].pb != 0.0 ) {
            // Inverse of besselControlPointChanged, which sets fpar[1] to the same
            // getGoodScalePosition result divided by the dragged x.
            plotControlPoint[0].setX( Bessel.getGoodScalePosition( fpar[2].pb )/fpar[1].pb );
        }
    }
    
    protected void besselControlPointChanged( int index, double fitval ) {
        double x = 0.0;
        if ( useQForIndependent ) {
            x = plotControlPoint[index].getQValue();  
        } else {
            x = plotControlPoint[index].getUnScaledX();
        }
        double rawm = rawModel( x );
        double dy = plotControlPoint[index].getUnScaledY() - fitval;
        switch ( index ) {
        case 0:
            if ( rawm != 0.0 ) {
                fpar[0].setValue(  fpar[0].pb + dy / rawm );
            }
            if ( x != 0.0 ) {
                fpar[1].setValue( 
                        Bessel.getGoodScalePosition( fpar[2].pb ) / x );
            }
            break;
        default:
            break;
        }
    }
    
    protected void peakSetDefaultValue( int index, int nsubmodel, SqPlotImage spi ) {
        setPlotRange( spi );
        if ( plotRange == null ) {
            return;
        }
        double ymin = plotRange.y;
        if ( ymin < 0.0 ) {
            ymin = 0.0;
        }
        // The amplitude sits 30% of the way from max(ymin, 0) to ymax and is made positive: y from
        // 0 to 100 gives 30.
        fpar[0].setValue( 0.7*ymin + 0.3*plotRange.height );
        if ( fpar[0].pb < 0.0 ) {
            fpar[0].setValue( -fpar[0].pb );
        }
        // Spaces the submodels evenly across x: x from 1 to 11 with index 0 of nsubmodel 1 gives
        // position 1+10*1/2 = 6, then width 6/20 = 0.3.
        fpar[1].setValue( plotRange.x + (plotRange.width-plotRange.x)*(1+index)/(1+nsubmodel) );
        fpar[2].setValue( fpar[1].pb / 20.0 );
        setControlPointsFromParameters();
    }
    
    protected void shapeSetDefaultValue( SqPlotImage spi ) {
        setPlotRange( spi );
        if ( plotRange == null ) {
            return;
        }
        fpar[0].setValue( 0.3*plotRange.y + 0.7*plotRange.height );
        fpar[1].setValue( getLengthScale( plotRange, fpar[1].pb ) );
        // Only models with a third parameter get one, set to 1/50 of the length scale.
        if ( fpar.length >= 3 ) {
            fpar[2].setValue( fpar[1].pb / 50.0 );
        }
        setControlPointsFromParameters();
    }
    
    protected void besselSetDefaultValue( SqPlotImage spi ) {
        setPlotRange( spi );
        if ( plotRange == null ) {
            return;
        }
        fpar[0].setValue( 0.3*plotRange.y + 0.7*plotRange.height );
        fpar[1].setValue( getLengthScale( plotRange, fpar[1].pb ) );
        fpar[2].setValue( 0.0 );
        setControlPointsFromParameters();
    }
    
    protected double getLengthScale( Rectangle2D.Double plotRange, double previousValue ) {
        // Starts from 20/xmax when xmax is positive and otherwise keeps previousValue. If
        // 1.5/scale falls below xmin, the scale becomes 1.5/(0.9*xmin + 0.1*xmax): xmin 0.05 and
        // xmax 0.5 give 40, then 0.0375 < 0.05, so the scale becomes 1.5/0.095 ≈ 15.8. The result
        // is made non-negative.
        double lengthScale = previousValue;
        if ( plotRange.width > 0 ) {
            lengthScale = 20.0 / plotRange.width;
        }
        if ( 1.5/lengthScale < plotRange.x ) {
            lengthScale = 1.5/(0.9*plotRange.x + 0.1*plotRange.width);
        }
        if ( lengthScale < 0.0 ) {
            lengthScale = -lengthScale;
        }
        return lengthScale;
    }
    
    /**
     * These labels prefix shortModelName to parameter names, so "Ellp" gives "Ellp Ampl,Pos".
     */
    protected String namePlusAmplPlusPos() { 
        return shortModelName+" Ampl,Pos"; 
    }
    
    protected String namePlusAmplPlusRadius() { 
        return shortModelName+" "+"Ampl"+","+"R"; 
    }
    
    protected String namePlusAmpl() { return shortModelName+" "+"Ampl"; }
    protected String namePlusAmplPlusR() { return shortModelName+" "+"Ampl"+","+"Radius"; }
    protected String namePlusKappa() { return shortModelName+" "+"Kappa"; }
    protected String namePlusDelta() { return shortModelName+" "+"Delta"; }
    protected String namePlusAlpha() { return shortModelName+" "+"Alpha"; }
}
