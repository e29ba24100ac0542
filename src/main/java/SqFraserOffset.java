/*
 * A ChiWidget that also sets a fiber tilt angle, beta, from a layer-line selection shape. Dragging
 * an end point converts its pixel position to (q, chi): end 0 gives the high q, end 1 the low q.
 * Beta then follows as atan(k·(qHigh−qLow)/(qHigh·qLow)), with k = Tki/(8π²). Typing a tilt goes
 * the other way: setCrossHairLimits recomputes both q values from beta. Chi and beta are committed
 * to SqData on mouse release or through the property boxes.
 */
import java.awt.geom.Point2D;

public class SqFraserOffset extends ChiWidget {
	private static final long serialVersionUID = 733L;

	protected boolean betaChangeFlag;
	private double currentHighQ;
	private double currentLowQ;
	protected PropBox betaPropBox;
	/**
	 * Copy of the committed beta; sqReset and localChiChangeActions put it back into the beta box.
	 */
	private double officialBeta = 0;
	
	public SqFraserOffset(dataFrame cdf, SqPanel parent) {
		super(cdf, parent);
		officialBeta = currentDataFrame.getSqData().getBeta();
		betaPropBox = new PropBox("Fiber Tilt", "Set fiber tilt angle", officialBeta, "360.000000", this, true);

	}
	
	public PropBox getBetaProp() {
		return betaPropBox;
	}
	
	protected void allowNoChange() {
		super.allowNoChange();
		betaPropBox.editDisable();
	}

	public String getExplanString() {
		return new String("Adjust the selection shape or text boxes so that layer lines match the data and fiber axis is correct");
	}

	protected SqPopup getPopup() {
		return new SqPopup(new SqLabel("Calculate Fraser (Fiber) Correction"),"Fraser Correction","cm_fraser.html");
	}
	
	protected SelectionShape getSelectionShape() {
		return SelectionShape.getLayerLineSelectionShape();
	}

	protected String getChiOffsetString() { return "Equator direction"; }
	
	protected void doMouseDraggedAction() {
        Point2D selectedPoint = selectionShape.getSelectedEndPoint();
        int endSelectedIndex = selectionShape.getSelectedIndex();
        
        SqData sqdata = currentDataFrame.getSqData();
        
        // A floor of one twentieth of the q range keeps both q values positive, so the division in
        // the beta formula stays finite; a range of 2.0 gives a floor of 0.1.
        double qMinimumValue = sqdata.getQRange()/20;

        SqImage sqimage = currentDataFrame.getImagePanel();
        if (selectedPoint != null && endSelectedIndex >= 0) {
	        Point2D qChiPoint = currentDataFrame.getConversionCalculator().ijToQChi(selectedPoint);
	        if (endSelectedIndex == 0) {
	        	currentHighQ = qChiPoint.getX();
	        	// avoid accidental negative or vanishing qMax
	        	if (currentHighQ < qMinimumValue) {
	        		currentHighQ = qMinimumValue;
	        	}
	        }
	        else {
	        	currentLowQ = qChiPoint.getX();
	        	// avoid accidental negative or vanishing qMin
	        	if (currentLowQ < qMinimumValue) {
	        		currentLowQ = qMinimumValue;
	        	}
	        }
	        double chiValue = qChiPoint.getY() - 90.;
	        double officialOffset = sqdata.getChiOffset();
	        // End 1 sits opposite end 0, so 180 is subtracted for it, and the loops wrap the
	        // result into [-180, 180]. Example: chi 100 with offset 50 gives 150 for end 0 and -30
	        // for end 1; 170 with offset 50 gives 220, wrapped to -140.
	        double cho = chiValue+officialOffset-endSelectedIndex*180.; // the other end lies 180 degrees away
	        while (cho > 180.) { cho -= 360.; }
	        while (cho < - 180.) { cho += 360.; }
        
        	// Equal to atan(k·(1/qLow − 1/qHigh)): equal q values give beta 0, and qHigh 2 with
        	// qLow 1 gives atan(0.5k).
        	double beta = Math.toDegrees(Math.atan(kiOverTwoPiSquared()*(currentHighQ-currentLowQ)/(currentHighQ*currentLowQ)));
        	
	        // On release both values are committed, and officialOffset becomes cho, so the
	        // crosshair below is drawn at zero relative offset; during a drag it shows the
	        // difference from the committed offset.
	        if (mouseReleaseFlag) {
	        	officiallySetChi(cho);
	        	officialOffset = cho;
	        	officiallySetBeta(beta);
	        }
	        
	        
	        setCrossHairLimits(cho-officialOffset, beta, endSelectedIndex);
	        sqimage.setShape(selectionShape);
	        chiPropBox.setVal(cho);
	        betaPropBox.setVal(beta);
	        sqimage.repaintLater();
        }
        // Both flags are cleared on every call, so each drag or release event is handled once.
        mouseDraggedFlag = false;
        mouseReleaseFlag = false;
	}

	// this method relies on the two q values being in correct order: currentHighQ currentLowQ
	protected void setCrossHairLimits(double chi, double beta, int index) {
		// if beta has been adjusted 
		// then recalculate the true positions of the two points, trying to keep their
		// average constant
		if (betaChangeFlag) {
			// Inverts the beta formula: tan(beta)/k = 1/qLow − 1/qHigh. The new qLow averages the
			// old one with the qLow matching that gap at fixed qHigh, and qHigh is then solved
			// from it. Example with k 1, beta 45°, qHigh 2, qLow 1: the gap is 1, the matching
			// qLow is 1/1.5 ≈ 0.667, qLow becomes ≈ 0.833 and qHigh becomes 1/(1.2 − 1) = 5.
			double calcDelta = Math.tan(Math.toRadians(beta))/kiOverTwoPiSquared();
			currentLowQ = (currentLowQ + 1./(calcDelta+1./currentHighQ))/2.;
			currentHighQ = 1./((1./currentLowQ)-calcDelta);
		}
		selectionShape.setLimits(chi, 0, currentHighQ, currentLowQ,index);
	}
	
	private double kiOverTwoPiSquared() {
		double pi = Math.PI;
		return currentDataFrame.getSqData().getTki()/(8*pi*pi);
	}

	
	/**
	 * Equal q values start beta at 0; no end is selected yet, hence index -1.
	 */
	protected void setDefaultStartingValues() {
		currentHighQ = getSensibleRadius();
		currentLowQ = currentHighQ;
		setCrossHairLimits(0, 0, -1);
	}
	
	public void sqReset() {
		super.sqReset();
		betaPropBox.setVal(officialBeta);
	}

	protected void localChiChangeActions() {
		allowChiChange = true;
		chiPropBox.setVal(currentDataFrame.getSqData().getChiOffset());
		chiPropBox.editEnable();
		betaPropBox.setVal(officialBeta);
		betaPropBox.editEnable();
	}

	public void checkFlags() {
		super.checkFlags();
		// A typed beta change resets the timer and repaints once, then the flag is cleared.
		if (betaChangeFlag) {
			currentDataFrame.resetTimer();
			currentDataFrame.getImagePanel().repaintLater();
			betaChangeFlag = false;
		}
	}
	
    public void propval(String pName, double pnum) {
    	boolean changeCross = false;
    	double beta = 0.0;
        // Typed edits take effect only after localChiChangeActions has set allowChiChange.
        if (allowChiChange && pName.equals(getChiOffsetString())) {
            officiallySetChi(pnum);
            changeCross = true;
            chiChangeFlag = true;
        }
        else if (allowChiChange && pName.equals("Fiber Tilt")) {
        	changeCross = true;
        	beta = pnum;
            officiallySetBeta(beta);
            betaChangeFlag = true;
        }
        if (changeCross) {
        	// Chi is passed as 0 because the crosshair is drawn relative to the just-committed
        	// offset; beta stays 0 for a chi edit.
        	setCrossHairLimits(0, beta,selectionShape.getSelectedIndex());
        }
    }

    /**
     * Writes beta to SqData, keeps the local copy in step and tells the parent panel.
     */
    protected void officiallySetBeta(double b) {
    	currentDataFrame.getSqData().setBeta(b);
    	officialBeta = b;
    	notifyParent();
    }

	public void cleanup() {
		super.cleanup();
		if (betaPropBox != null) {
			betaPropBox.cleanup();
		}
		betaPropBox = null;
	}
}
