import java.awt.geom.Point2D;

/**	SqCalib parameter optimizer class for WAXS mode
 */
public class WAXSParameterOptimizer extends CalibParameterOptimizer {
	protected static final int NCHI = 36;//number of chi divisions when fitting WAXS results to
	//a Debye ring
	private static final int NBASE = 5;//number of base (non-ring) fit parameters in WAXS calibration
	private static final double SMALLCHIWID = 10;//min chi (degrees) below which fewer than
	//NCHI segmentation regions are used to improve fits
	private static final int XCENINDEX = 0;
	private static final int YCENINDEX = 1;
	private static final int QRINDEX = 2;
	private static final int TWOTHETAINDEX = 3;
	private static final int AZIMUTHINDEX = 4;

	/**
	 *Class constructor
	 */
	public WAXSParameterOptimizer(dataFrame frame, SqCalib parent, 
			SqTextArea resultArea, SqProgress calibProgress){
		super(frame, parent, resultArea, calibProgress);
	}//end of class constructor
	
	/**
	 * Routine to execute calibration procedure
	 */
	public void executeOptimizeParameters(){
		// Stays false until the report below is written.
		isCalculationDone = false;
		calibProgress.setValue(0);
		// nRing counts every ring slot; only enabled rings get fit parameters and data segments.
		final int nRing = sqParent.getNRing();//largest number of bragg rings
		int nUsedRing = nRing;//actual number of bragg rings; ones that are turned on;
		for(int i = 0; i < nRing; i++){
			if(!sqParent.getBraggRing(i).getIsEnabled())nUsedRing -= 1;
		}
		final SqData sqdata = currentDataFrame.getSqData();
		//Set up the ring parameters
		Point2D cen = sqdata.getBeamCen();
		double xCenterVal = cen.getX();
		double yCenterVal = cen.getY();
		for(int i = 0; i < nRing; i++){
			SqBraggRings br = sqParent.getBraggRing(i);
			if(br.getIsEnabled()){
				br.setUpParametersForFitting(sqdata, xCenterVal, yCenterVal);
			}
		}
		//set up parameters and tests
		double azimuth = sqdata.getDetectorAzimuth();
		boolean isHorizontal = true;
		while(azimuth < 0)azimuth += 360;
		// Horizontal means azimuth in [0, 40], [130, 220] or [310, 360). Only negative angles are
		// wrapped.
		if((azimuth > 220 && azimuth < 310) || (azimuth < 130 && azimuth > 40)){
			isHorizontal =  false;
		}
		RegionFitter rf = new RegionFitter(currentDataFrame, sqParent);
		double dataSize = sqdata.getSize();
		// The beam center may lie up to one image width outside the image on either side.
		double lowXY = -dataSize;
		double highXY = 2.0*dataSize;
		rf.setXYRange(lowXY, highXY, lowXY, highXY);
		ParameterTester xTester = new ParameterTester(lowXY, highXY, 3, "X Center", 
				xCenterVal);
		ParameterTester yTester = new ParameterTester(lowXY, highXY, 3, "Y Center", 
				yCenterVal);
		// Q-range stays above zero and just under tki/2, which keeps 2*asin(Q-range/tki) under 60
		// degrees.
		ParameterTester rTester = new ParameterTester(1E-20, 
				sqdata.getTki()/2.01, 5, "Q-Range", sqdata.getQRange());
		ParameterTester ttTester = new ParameterTester(0, 180, 
			   3, "Detector 2Theta",sqdata.getDetectorTwoTheta());
		// Azimuth may move at most 45 degrees either way from its starting value.
		ParameterTester azTester = new ParameterTester(azimuth-45, azimuth+45, 
			   3, "2Theta Azimuth",azimuth);
		boolean[] heldFixed = sqParent.getHeldFixed();
		// Indices 0-4 follow XCENINDEX..AZIMUTHINDEX, so the array needs at least five entries.
		if(heldFixed != null){//hold constrained parameters fixed if necessary
			xTester.setHeldFixed(heldFixed[XCENINDEX]);
			yTester.setHeldFixed(heldFixed[YCENINDEX]);
			rTester.setHeldFixed(heldFixed[QRINDEX]);
			ttTester.setHeldFixed(heldFixed[TWOTHETAINDEX]);
			azTester.setHeldFixed(heldFixed[AZIMUTHINDEX]);
		}
		//Select segmentation arc lengths
		int nchi = NCHI;//number of chi segments to use to improve fit
		double middle = dataSize/2;
		// The chi branch cut is placed opposite the chi of the image center, wrapped back to at
		// most 360.
		double chiBranchCut = sqdata.getChi(new Point2D.Double(middle, middle)) + 180;
		if(chiBranchCut > 360)chiBranchCut -= 360;
		double[] chiMaxMin = sqdata.getMaxMinChiOnBoundary(chiBranchCut);
		double deltaChi = (chiMaxMin[1] - chiMaxMin[0])/NCHI;
		// Narrow chi spans use segments of at most 10 degrees instead of NCHI equal ones. E.g. a
		// 200 degree span gives 200/36 = 5.6, so nchi = 21 and deltaChi = 9.5.
		if(deltaChi < SMALLCHIWID){
			nchi = 1 + (int)((chiMaxMin[1] - chiMaxMin[0])/SMALLCHIWID);
			deltaChi = (chiMaxMin[1] - chiMaxMin[0])/nchi;
		}
		// Zero when no ring is enabled.
		final int nArray = nchi*nUsedRing;
		//create point-weight array ("dataArray") object
		final dataArray dA = new dataArray(nArray);
		final dataPoint[] circleData = dA.dp;
		for(int i = 0; i < nArray; i++){
			circleData[i].setNE(3);//x is fitted X, extraX holds fitted Y, ring index and Chi 
			circleData[i].setEx(new double[3]);
		}
		WaxsRingFit fm = new WaxsRingFit(nUsedRing, sqdata);
		//Fit parameters: X center, Y center, Q-range, detector two theta, 
		//two theta azimuth angle, then one Q value per enabled Bragg ring
		final SqFit sqfit = new SqFit(fm, null, null, null, null, null);
		//do fit parameter by parameter
		//first do fit to fix Qrange; only varies Qrange 
		fm.setParmVaried(XCENINDEX, false);
		// Every parameter starts fixed at its current value; the iteration schedule below frees
		// them one by one.
		fm.setParmValue(XCENINDEX, xCenterVal);
		fm.setParmVaried(YCENINDEX, false);
		fm.setParmValue(YCENINDEX, yCenterVal);
		fm.setParmVaried(QRINDEX, false);
		fm.setParmValue(QRINDEX, sqdata.getQRange());
		fm.setParmVaried(TWOTHETAINDEX, false);
		fm.setParmValue(TWOTHETAINDEX, sqdata.getDetectorTwoTheta());
		fm.setParmVaried(AZIMUTHINDEX, false);
		fm.setParmValue(AZIMUTHINDEX, azimuth);
		int actualIndex = 0;
		for(int i = 0; i < nRing; i++){
			SqBraggRings br = sqParent.getBraggRing(i);
			if(br.getIsEnabled()){
				// Ring Q parameters follow the five base ones, numbered by position among enabled
				// rings only.
				fm.setParmVaried(NBASE + actualIndex, false);
				fm.setParmValue(NBASE + actualIndex++, br.getReflectionQ());
			}
		}
		//set data to the fitting object
		sqfit.setData(dA);
		//Set up to update progress bar. 
		double progressTicks = nArray*8/100.0;
		// Must match the 8 in progressTicks so the progress value reaches about 100 on the last
		// segment.
		final int ITERATIONS = 8;
		for(int iteration = 0; iteration < ITERATIONS; iteration++){
			//get data for x, y, and q corresponding to fixed Chi angle
			actualIndex = 0;
			for(int ringNo = 0; ringNo < nRing; ringNo++){
				SqBraggRings br = sqParent.getBraggRing(ringNo);
				if(br.getIsEnabled()){
					br.setMinqMaxq(sqdata);
					for(int j = 0; j < nchi;j++){
						int segIndex = actualIndex*nchi + j;
						final double chiCen = chiMaxMin[0] + (j + 0.5)*deltaChi;
						// Cancel returns at once, leaving isCalculationDone false and skipping the
						// cleanup calls.
						if(cancelButtonFlag)return;
						rf.optimizeParameters(br.getQLimit(), chiCen, deltaChi);
						calibProgress.setValue((int)((iteration*nArray + segIndex)/progressTicks));
						// A segment with no weighted points keeps whatever it held from an earlier
						// iteration.
						if(!(rf.getfittedWeight() <= 0)){//any good points?
							circleData[segIndex].x = rf.getFittedX();
							circleData[segIndex].extraX[0] = rf.getFittedY();
							// Ring index in enabled-ring numbering, matching the NBASE offset of
							// the ring Q parameters.
							circleData[segIndex].extraX[1] = actualIndex;
							circleData[segIndex].extraX[2] = chiCen;
							circleData[segIndex].y = 0;
							circleData[segIndex++].w = rf.getfittedWeight();
						}
					}
					actualIndex++;
				}
			}
			// Backed up before this pass frees a parameter, so a failed fit can roll back.
			fm.backupParameter();
			// Schedule: Q-range on pass 0, the two centers on passes 1 and 2 (order set by
			// orientation), 2Theta on 4, azimuth on 6; passes 3, 5 and 7 refit with no new
			// parameter.
			if(iteration == 0)setVaried(fm, QRINDEX);
			if(isHorizontal){
				if(iteration == 1)setVaried(fm, XCENINDEX);
				if(iteration == 2)setVaried(fm, YCENINDEX);
			}else{
				if(iteration == 1)setVaried(fm, YCENINDEX);
				if(iteration == 2)setVaried(fm, XCENINDEX);
			}
			if(iteration == 4)setVaried(fm, TWOTHETAINDEX);
			if(iteration == 6)setVaried(fm, AZIMUTHINDEX);
			// Applied after the schedule so a held parameter stays fixed even on its own pass.
			if(heldFixed != null){//hold constrained parameters fixed if necessary
				for(int i = 0; i < heldFixed.length; i++){
					if(heldFixed[i])fm.setParmVaried(i, false);
				}
			}
			//Now refit, provide some info
			sqfit.doFit(false, true);//refit
			//Suppose fit fails?  Recall last good values, then exclude 
			//the last variable parameter changed!
			if(!sqfit.didFitWork()){
				fm.restoreParameter();
				if(lastParmAdded >= 0)
					fm.setParmVaried(lastParmAdded, false);
			}
			// Each value is tested before it is written back to sqdata, which setMinqMaxq reads on
			// the next pass.
			xTester.testValue(fm, XCENINDEX);
			yTester.testValue(fm, YCENINDEX);
			sqdata.setBeamCen(fm.getParmValue(XCENINDEX), fm.getParmValue(YCENINDEX));
			rTester.testValue(fm, QRINDEX);
			sqdata.setQRange(fm.getParmValue(QRINDEX));
			ttTester.testValue(fm, TWOTHETAINDEX);
			sqdata.setDetectorTwoTheta(fm.getParmValue(TWOTHETAINDEX));
			azTester.testValue(fm, AZIMUTHINDEX);
			sqdata.setDetectorAzimuth(fm.getParmValue(AZIMUTHINDEX));
			sqParent.notifyParent();
		}
		//finish off and give report
		currentDataFrame.getImagePanel().repaintLater();
		calibProgress.setValue(100);
		resultArea.safelySetText("Fit results: ");
		SqNumberFormatter sqn = new SqNumberFormatter(2);
		// The reported goodness of fit comes from the last pass only.
		resultArea.safelyAppend("Goodness of fit = " + 
				sqn.format(sqfit.sumsq()) + "\n");
		// Set after the last sumsq, whose setBeamCen through the ring fit resets the goodness of fit.
		sqParent.setGoodnessOfFit(sqfit.sumsq());
		resultArea.safelyAppend(xTester.getResultString());
		resultArea.safelyAppend(yTester.getResultString());
		resultArea.safelyAppend(rTester.getResultString());
		resultArea.safelyAppend(ttTester.getResultString());
		resultArea.safelyAppend(azTester.getResultString());
		resultArea.safelyAppend("Given " + sqn.format(sqdata.getDetPixel())
			+ " micron pixels and lambda = " + sqn.format(sqdata.getLambda()) + " Angstrom,"
			+ "\n" + "    this corresponds to SD = " + sqn.format(sqdata.getLen()) + " cm" + "\n");
		resultArea.safelyAppend("Click Next to use these values or Restore to " +
			"revert to previous values.");
		fm.cleanup();
		rf.cleanup();
		rf = null;
		isCalculationDone = true;
	}
	
}//end of class WAXSParameterOptimizer
