import java.awt.geom.Point2D;

/**
 * Calibrates SAXS beam center, Q-range, tilt and tilt azimuth. Each enabled ring is split into chi
 * segments, a ring position is fitted in each segment, and a model is fitted over all the segment
 * points. The model's parameters are unfrozen one at a time across the iterations.
 */
public class SAXSParameterOptimizer extends CalibParameterOptimizer {
protected static final int NCHI = 16;

/**
 * Parameter slots in SaxsRingFit. The order XC, YC, QR, TI, AZ matches its initializeParameters
 * and the heldFixed/field order in SaxsHeldFixed. Ring q values start at NBASE.
 */
private static final int NBASE = 5;
private static final int XCENINDEX = 0;
private static final int YCENINDEX = XCENINDEX+1;
private static final int QRINDEX   = YCENINDEX+1;
private static final int TIINDEX   = QRINDEX+1;
private static final int AZINDEX   = TIINDEX+1;

public SAXSParameterOptimizer(dataFrame cdf, SqCalib parent, SqTextArea ra, SqProgress cp) {
super(cdf, parent, ra, cp);
}

public void executeOptimizeParameters() {

isCalculationDone = false;

calibProgress.setValue(0);
int nRing = sqParent.getNRing();
int nUsedRing = nRing;
// check to see if any rings are not chosen
for (int i = 0; i < nRing; i++) {
    if (!sqParent.getBraggRing(i).getIsEnabled()) {
	nUsedRing -= 1;
    }
}

int nchi = NCHI;
SqData sqdata = currentDataFrame.getSqData();
Point2D cen = sqdata.getBeamCen();
double xCenterVal = cen.getX();
double yCenterVal = cen.getY();

// let's initialize the Bragg Rings to calculate positions.
double startingQRange = sqdata.getQRange();
int lastIndex = 0;

for (int i = 0; i < nRing; i++) {
    SqBraggRings br = sqParent.getBraggRing(i);
    if (br.getIsEnabled()) {
	br.setUpParametersForFitting(sqdata, xCenterVal, yCenterVal);
	lastIndex = i;
    }
}
RegionFitter rf = new RegionFitter(currentDataFrame, sqParent);
//we need to find the biggest radial extent we care about.
double biggerRadius = sqParent.getBraggRing(lastIndex).getBiggerRadius();
double lowX = xCenterVal - biggerRadius;
double highX = xCenterVal + biggerRadius;
double lowY = yCenterVal - biggerRadius;
double highY = yCenterVal + biggerRadius;

rf.setXYRange(lowX, highX, lowY, highY);

// let's define the parameters to optimize.
ParameterTester xTester = new ParameterTester(lowX, highX, 3, "X Center", xCenterVal);
ParameterTester yTester = new ParameterTester(lowY, highY, 3, "Y Center", yCenterVal);
// the QRange is an absolute quantity that could grow or shrink vs. x or y, need a rethink of range here.
ParameterTester rTester = new ParameterTester(1.0e-20, sqdata.getTki(), 5, "Q-Range", sqdata.getQRange());
ParameterTester azTester = new ParameterTester(-91.0, 91.0, 3, "Tilt Azimuth", sqdata.getAzimuth());
ParameterTester tiTester = new ParameterTester(0.0, 35.0, 5, "Tilt", sqdata.getTilt());

boolean[] heldFixed = sqParent.getHeldFixed();
if (heldFixed != null) {
    xTester.setHeldFixed(heldFixed[XCENINDEX]);
    yTester.setHeldFixed(heldFixed[YCENINDEX]);
    rTester.setHeldFixed(heldFixed[QRINDEX]);
    tiTester.setHeldFixed(heldFixed[TIINDEX]);
    azTester.setHeldFixed(heldFixed[AZINDEX]);
}

// Sixteen segments per enabled ring, e.g. 3 rings give 48 points.
int nArray = nchi * nUsedRing;
dataArray dA = new dataArray(nArray);  //contains data and weight

dataPoint[] circleData = dA.dp;
for (int i = 0; i < nArray; i++) {
    circleData[i].setNE(3);
    circleData[i].setEx(new double[3]);
}

SaxsRingFit fm = new SaxsRingFit(nUsedRing, sqdata);
SqFit sqfit = new SqFit(fm, null, null, null, null, null);  //contains data, model and minimizer

// Every parameter starts fixed at its current value. The iteration schedule below unfreezes them.
fm.setParmVaried(XCENINDEX,false);  fm.setParmValue(XCENINDEX,xCenterVal);
fm.setParmVaried(YCENINDEX,false);  fm.setParmValue(YCENINDEX,yCenterVal);
fm.setParmVaried(QRINDEX,false);    fm.setParmValue(QRINDEX,startingQRange);
fm.setParmVaried(TIINDEX,false);    fm.setParmValue(TIINDEX,sqdata.getTilt());
fm.setParmVaried(AZINDEX,false);    fm.setParmValue(AZINDEX,sqdata.getAzimuth());
int actualIndex = 0;
for (int i = 0; i < nRing; i++) {
    SqBraggRings br = sqParent.getBraggRing(i);
    if (br.getIsEnabled()) {
	fm.setParmVaried(NBASE + actualIndex, false);
	fm.setParmValue(NBASE + actualIndex++, br.getReflectionQ());
    }
}

// set actual data to fit
sqfit.setData(dA);

// do the fit

boolean canFitTilt = heldFixed == null || !heldFixed[TIINDEX];

final int MAXITERATIVE = 8;
// Segments per percent of progress, e.g. 48 * 8 / 100 = 3.84.
final double progressTicks = nArray * MAXITERATIVE / 100.0;
// With 16 segments the centers are 22.5 degrees apart. The 30 degree cap on deltaChi only applies
// when nchi is below 12.
final double threeSixtyOverN = 360.0 / nchi;
double deltaChi, chiCen, bestsumsq, sumsq, bestti=0, bestaz=0;
double defaultAz = 0, defaultTi = 0;
double nonzeroWeightFraction, az, ti;

// Schedule: 0 Q-range, 1 x center, 2 y center, 3 tilt grid search with nothing varied, 4 tilt, 5
// azimuth. Iterations 6 and 7 refit with the accumulated set.
for (int iteration = 0; iteration < MAXITERATIVE; iteration++) {

    boolean isFitEstimationRound = false;

    // Snapshot taken before this round's change so that a failed fit can restore it.
    fm.backupParameter();

    if (iteration == 0) {
	//try to see if we can let the Q-range vary
	setVaried(fm, QRINDEX);
    }
    if (iteration == 1) {
	//then x center
	setVaried(fm, XCENINDEX);
    }
    if (iteration == 2) {
	//finally, y center
	setVaried(fm, YCENINDEX);
    }
    if (iteration == 3) {
	//estimation round for search tilt
	isFitEstimationRound = true;
	setVaried(fm, -1);  // next round is an estimation round, so turn everything off.
    }
    if (iteration == 4 && canFitTilt) {
	//then allow possibility of tilting the detector
	setVaried(fm, TIINDEX);
    }
    if (iteration == 5 && canFitTilt) {
	setVaried(fm, AZINDEX);
    }
    // Held-fixed choices are reapplied after setVaried every round, so they always win.
    if (heldFixed != null) {
	for (int i = 0; i < heldFixed.length; i++) {
	    if (heldFixed[i]) fm.setParmVaried(i,false);
	}
    }

    deltaChi = threeSixtyOverN;
    if (deltaChi > 30.0) deltaChi = 30.0;

    // fit the ring position in each chi segment of every enabled ring
    nonzeroWeightFraction = 0.0;
    actualIndex = 0;
    for (int ringNo = 0; ringNo < nRing; ringNo++) {
	SqBraggRings br = sqParent.getBraggRing(ringNo);
	if (br.getIsEnabled()) {
	    br.setMinqMaxq(sqdata);
	    for (int j = 0; j < nchi; j++) {
		// Points are ring-major: enabled ring k, segment j is at k * nchi + j.
		int segIndex = actualIndex * nchi + j;
		chiCen = j * threeSixtyOverN;

		if (cancelButtonFlag) return;
		rf.optimizeParameters(br.getQLimit(),chiCen,deltaChi);

		calibProgress.setValue( (int) ((iteration * nArray + segIndex) / progressTicks));

		circleData[segIndex].x = rf.getFittedX();
		circleData[segIndex].extraX[0] = rf.getFittedY();
		circleData[segIndex].extraX[1] = actualIndex;
		circleData[segIndex].extraX[2] = chiCen;
		circleData[segIndex].y = 0.0; // both terms go to zero as ri is fixed
		circleData[segIndex].w = rf.getfittedWeight();
		if (circleData[segIndex].w != 0.0) nonzeroWeightFraction += 1.0;
	    }
	    actualIndex += 1;
	}
    }
    nonzeroWeightFraction /= (double) nArray;
    // If fewer than 30% of the segments have a nonzero weight, turn tilt and azimuth off.
    if (nonzeroWeightFraction < 0.3) canFitTilt = false;

    // Tilt is fixed at 5 while azimuth is scanned from -90 to 90 in steps of 5 (37 fits). Tilt is
    // then scanned from 0 to 15 in steps of 1 (16 fits) at the best azimuth. The restores make
    // every fit start from the same snapshot.
    if (isFitEstimationRound && canFitTilt) {
	//start the search in tilt
	fm.setParmValue(TIINDEX, 5.0);  //set tilt to 5.0
	bestsumsq = 1.0e20;
	bestaz = -90.0;
	for (az = -90.0; az <= 90.0; az += 5.0) {
	    fm.setParmValue(AZINDEX, az);
	    sqfit.doFit(false, false);  // no output
	    sumsq = sqfit.sumsq();
	    if (sumsq < bestsumsq) {
		bestsumsq = sumsq;
		bestaz = az;
	    }
	}
	fm.restoreParameter();  // return to original starting parameters
	fm.setParmValue(AZINDEX, bestaz);
	bestsumsq = 1.0e20;
	bestti = 0.0;
	for (ti = 0; ti <= 15.0; ti += 1.0) {
	    fm.setParmValue(TIINDEX, ti);
	    sqfit.doFit(false, false);  // no output
	    sumsq = sqfit.sumsq();
	    if (sumsq < bestsumsq) {
		bestsumsq = sumsq;
		bestti = ti;
	    }
	}
	fm.restoreParameter();  // get back to starting parameters
	fm.setParmValue(AZINDEX, bestaz);
	fm.setParmValue(TIINDEX, bestti);
	// Re-snapshot so that a failed fit later falls back to the grid-search result.
	fm.backupParameter();
	defaultAz = bestaz;
	defaultTi = bestti;
    }

    if (!canFitTilt) fm.setParmVaried(TIINDEX, false);
    // Azimuth only matters when tilt is varied.
    if (!fm.getParmVaried(TIINDEX)) fm.setParmVaried(AZINDEX,false); // azimuth is useless if tilt is not varied

    if (!isFitEstimationRound) {
	sqfit.doFit(false,true);
	if (!sqfit.didFitWork()) {
	    // A failed fit reverts to the snapshot and freezes the parameter added this round. Tilt
	    // and azimuth also fall back to the grid-search defaults.
	    fm.restoreParameter(); //if it didn't fit, restore parameters, and set last one not to vary again.
	    if(lastParmAdded >= 0) fm.setParmVaried(lastParmAdded, false);
	    if(lastParmAdded >= TIINDEX) {  // reset defaults
		fm.setParmValue(TIINDEX,defaultTi);
		fm.setParmValue(AZINDEX,defaultAz);
		azTester.setValue(0.0);
		tiTester.setValue(0.0);
	    }
	}
	// now do optimization of starting variables
	// and refresh bragg rings
	xTester.testValue(fm, XCENINDEX);
	yTester.testValue(fm, YCENINDEX);
	// Results are written to sqdata each round so the next round's segment fits use the new
	// center.
	sqdata.setBeamCen(fm.getParmValue(XCENINDEX),fm.getParmValue(YCENINDEX));
	//need to refresh bragg circles at this point.
	rTester.testValue(fm, QRINDEX);
	sqdata.setQRange(fm.getParmValue(QRINDEX));
	// tilt range was set as positive only
	fm.setParmValue(TIINDEX, Math.abs(fm.getParmValue(TIINDEX)));
	tiTester.testValue(fm, TIINDEX);
	sqdata.setTilt(fm.getParmValue(TIINDEX));
	// wrap the azimuth into [-90, 90]
	az = fm.getParmValue(AZINDEX);
	// Azimuth is shifted by 180 into [-90, 90], e.g. 135 becomes -45, to stay inside the -91 to 91
	// tester range.
	while (az > 90.0) {
 	    az -= 180.0;
	}
	while (az < -90.0) {
 	    az += 180.0;
	}
	fm.setParmValue(AZINDEX, az);
	azTester.testValue(fm, AZINDEX);
	sqdata.setAzimuth(fm.getParmValue(AZINDEX));
	sqParent.notifyParent();
    }
}

//redraw the bragg lines
currentDataFrame.getImagePanel().repaintLater(); // the beam center may have changed
calibProgress.setValue(100);
resultArea.safelySetText("Fit results: ");
SqNumberFormatter sqn = new SqNumberFormatter(2);

resultArea.safelyAppend("Goodness of fit = " + sqn.format(sqfit.sumsq()) + "\n");
// Set after the last sumsq, whose setBeamCen through the ring fit resets the goodness of fit.
sqParent.setGoodnessOfFit(sqfit.sumsq());
resultArea.safelyAppend(xTester.getResultString());
resultArea.safelyAppend(yTester.getResultString());
resultArea.safelyAppend(rTester.getResultString());
resultArea.safelyAppend(tiTester.getResultString());
resultArea.safelyAppend(azTester.getResultString());
resultArea.safelyAppend("Given " + sqn.format(sqdata.getDetPixel()) +
	      " micron pixels and lambda = " +
	      sqn.format(sqdata.getLambda()) + " Angstrom," + "\n" +
	      "    this corresponds to SD = " + sqn.format(sqdata.getLen()) + " cm" + "\n");
resultArea.safelyAppend("Click Next to use these values or Restore to revert to previous values.");
fm.cleanup();
rf.cleanup();
rf = null;
isCalculationDone = true;
}

}
