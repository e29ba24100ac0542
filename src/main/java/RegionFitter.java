/*
 * Finds the q position of one diffraction peak inside a q range at a fixed chi, and its detector
 * pixel position. optimizeParameters fills a data array of intensity against q through the region
 * selector, then fits a polynomial background plus a Lorentzian peak in stages. When there are too
 * few nonzero points, or the final fit fails, it falls back to an intensity-weighted mean q.
 * getFittedQ, getfittedWeight, getPoint and the X/Y getters only read fields that
 * optimizeParameters set. cleanup nulls the shared references, so the fitter cannot be used after
 * it.
 */
import java.awt.geom.Point2D;

class RegionFitter {

	protected dataFrame currentDataFrame;
	protected SqPlotVariables plotVariables;
	protected dataArray dA;
	protected SqLimit chiLimit;
	protected SqPlotRegionSelector regSel;
	/**
	 * Result weight: the fitted peak amplitude, or the largest averaged intensity from the
	 * fallback; zero means the last call gave no usable peak.
	 */
	protected double qWeight;
	/**
	 * Fitted peak q; a value of zero or less makes getPoint return the origin.
	 */
	protected double fittedQ;
	protected metaModel sm;
	protected double chiCenter;
	protected double deltaChi;
	protected SqFit sqfit;
	protected int estMaxPoints;

	/**
	 * Minimum number of filled points needed at all, and the nonzero-point count below which the
	 * fit is skipped in favour of averaging.
	 */
	protected static final int MINPEAKPOINTS = 6;

	/**
	 * Reset to null at the start of each optimizeParameters call and set to a message on every
	 * failure return.
	 */
	private String errorString = null;
	private String startingParameterString;
	/**
	 * First and last q of the filled data and their span; kept as fields because calculateAverageQ
	 * tests its spread against qwid.
	 */
	private double q0;
	private double qn;
	private double qwid;
	/**
	 * Allowed open bounds for the fitted pixel; if setXYRange was never called they become 0 to
	 * the detector size on each call.
	 */
	private double lowX;
	private double highX;
	private double lowY;
	private double highY;

	public RegionFitter(dataFrame cdf, SqPanel parentPanel) {
		currentDataFrame = cdf;
		plotVariables = new SqPlotVariables();
		plotVariables.yVariable.setVals(1E30,-1E30,-1E30);
		plotVariables.yResVariable.setVals(1E30,-1E30,-1E30);
		dA = new dataArray(10000);
		chiLimit = SqLimit.getChiLimit(currentDataFrame,parentPanel);
		
		regSel = new SqPlotRegionSelector(currentDataFrame,null, plotVariables);

		// set up the fitting
		sm = new metaModel(currentDataFrame);
		// The two submodels named here are addressed below as submodel 0 (polynomial background)
		// and submodel 1 (Lorentzian peak) in setFitParameter calls.
		sm.getModelCountCombo().setSelectedIndex(1);
		sm.setNthModelName(1,"Polynomial");
		sm.setNthModelName(2,"Lorentzian");

		sm.constructModel(currentDataFrame);

		sqfit = new SqFit(sm,null,null,null,null,null);
	}
	
	/**
	 * Once set it stays true, so the given ranges apply to every later call.
	 */
	private boolean xyRangesSet = false;
	public void setXYRange(double lx, double hx, double ly, double hy) {
		lowX = lx;
		highX = hx;
		lowY = ly;
		highY = hy;
		xyRangesSet = true;
	}

	public double getChi() {
		return chiCenter;
	}

	/**
	 * cc is the chi center and dc the half-width of the chi window; the caller's qLimit may have
	 * its step reduced.
	 */
	public void optimizeParameters( SqLimit qLimit, double cc, double dc) {
		errorString = null;

		// chi center only one... initialize others
		chiCenter = cc;
		deltaChi = dc;
		// Caps the step so the q range spans at least 50 steps, e.g. range 0.5 with step 0.02
		// gives altDelta 0.01 and the step becomes 0.01.
		double altDelta = Math.abs(qLimit.getMaxVal() - qLimit.getMinVal())/50.;
		if (altDelta < qLimit.getDeltaVal())qLimit.setDeltaVal(altDelta);

		chiLimit.setVals(chiCenter-deltaChi,chiCenter+deltaChi);
		// Cleared first so any early return reports zero instead of the previous call's result.
		qWeight = 0.;
		fittedQ = 0.;

		// first do check for valid q and chi
		double qCen = (qLimit.getMaxVal() + qLimit.getMinVal())/2.;

		// Only the midpoint of the q range is tested against the detector.
		if (!currentDataFrame.getSqData().isQChiOnDetector(qCen,chiCenter)) {
			errorString = new String("Q = " + qCen+ " Chi = " + chiCenter+" are not on detector\n");
			return;
		}
		
		// get the plot data

		if (!regSel.setUpPlot(qLimit,chiLimit,false, dA)) {
			errorString =  new String("Region selector could not set up plot.\n");
			errorString = errorString.concat(regSel.getErrorString());
			return;
		}
		dA.setNData( plotVariables.nDepVar );

		// now look at the dataArray that was just filled
		dataPoint[] dp = dA.dp;
		int nonzeroCount = 0;
		// Checked before dp[ndata-1] is read below.
		if(plotVariables.nDepVar < MINPEAKPOINTS) { 
			errorString= new String("Not enough points, ndepVar = " + plotVariables.nDepVar+" Need "+MINPEAKPOINTS+"\n");
			return;
		}
		int ndata = plotVariables.nDepVar;
		double constParm, linparm, qcen;
		q0 = dp[0].x;
		qn = dp[ndata-1].x;
		// The data must ascend in q; only the end points are compared.
		if(qn <= q0) {
			errorString = new String("Q's out of order, qn = " + qn + " q0 = " + q0+"\n");
			return;
		}
		qwid = Math.abs(qn - q0);
		// Averages each bin: avgy = sumy/count, and weight w = count/sqrt(statCount), e.g. count 4
		// with statCount 16 gives w = 1; empty bins get avgy 0 and w 1.
		for(int j=0; j<plotVariables.nDepVar; j++){
			if(dp[j].count > 0.) {
				dp[j].avgy = dp[j].sumy / dp[j].count;
				if(dp[j].sumy != 0.) nonzeroCount++;
			} else dp[j].avgy = 0.;
			dp[j].y = dp[j].avgy;

			if(dp[j].statCount > 0. && dp[j].count > 0.) {
				dp[j].w = dp[j].count/Math.sqrt(dp[j].statCount);
			} else {
				dp[j].w = 1.;
			}
		}
		//  if a missing-data region, only a few points, fit won't necessarily get it exactly right
		// therefore, don't even try; do the average q calculation here
		if (nonzeroCount < MINPEAKPOINTS && nonzeroCount > 1) {
			calculateAverageQ(dp,plotVariables);
			return;
		}

		// starting parameters are:
		// constant = average of first and last:
		// linear = slope between first and last
		// qcen = middle of region
		// amp = max intensity less background linear = background
		// wid = width between half max; may be changed if region unsuited
		qcen = (q0+qn)/2.;
		// Starting background is the line through the first and last averages, e.g. ends 10 and 30
		// over qwid 2 give const 20 and slope 10.
		constParm = (dp[0].avgy+dp[ndata-1].avgy)/2.;
		linparm = (dp[ndata-1].avgy - dp[0].avgy)/qwid;

		double intmax = -1e30;
		int cenindex = -1;
		for(int i=0; i<ndata; i++) {
			double inti = backgroundSubtractedIntensity(dp[i].avgy,dp[i].x,constParm,linparm,qcen);
			if(inti > intmax) { cenindex = i; intmax = inti; }
		}
		// A maximum at either end cannot be bracketed by half-maximum points, so it is rejected.
		if(cenindex <= 0 || cenindex >= ndata-1) {
			errorString = new String("Center index out of range, cenindex = " + cenindex+ " ndata = " + ndata+"\n");
			return;
		}
		int lowindex, highindex;
		lowindex = 0; highindex=ndata-1;
		// get starting width
		for(int i=cenindex; i>=0; i--) {
			final double inti = backgroundSubtractedIntensity(dp[i].avgy,dp[i].x,constParm,linparm,qcen);
			if(inti > intmax/2.) {
			} else {
				lowindex = i;
				break;
			}
		}
		for(int i=cenindex; i<ndata; i++) {
			final double inti = backgroundSubtractedIntensity(dp[i].avgy,dp[i].x,constParm,linparm,qcen);
			if(inti > intmax/2.) {
			} else {
				highindex = i;
				break;
			}
		}
		double fullWidth = dp[highindex].x - dp[lowindex].x;
		final double smallestWidth = Math.abs(dp[1].x - q0);
		// Half-maximum points at most two indices apart give too coarse a width, so ten point
		// spacings are used, e.g. spacing 0.01 gives fullWidth 0.1 and startingKappa 0.05.
		if(highindex-lowindex <= 2) fullWidth = 10*smallestWidth;
		final double startingKappa = fullWidth/2.;
		final double maximumKappa = qwid/2.;
		
		// cenindex = index of highest intensity; 
		// cenindex-1 = index of point immediately below highest intensity
		// lowindex = half maximum point immediately below main point
		// highindex = half maximum point immediately above main point
		// startingKappa = half max half width 
		
		// do the fit
		sm.setFitParameter(0,0,true,constParm);
		sm.setFitParameter(0,1,false,linparm);
		sm.setFitParameter(0,2,false);
		sm.setFitParameter(0,3,false);
		sm.setFitParameter(0,4,false,qcen);
		sm.setFitParameter(1,0,true, backgroundSubtractedIntensity(dp[cenindex].avgy,dp[cenindex].x,constParm,linparm,qcen));
		sm.setFitParameter(1,1,false,dp[cenindex].x);
		sm.setFitParameter(1,2,false,startingKappa);
		sm.setFitParameter(1,3,false);
		sm.setFitParameter(1,4,false);

		startingParameterString = new String("Starting\n     const = " +constParm+ "\n     lin = "+linparm+
				"\n     qcen = " + qcen + "\n     amp = " +backgroundSubtractedIntensity(dp[cenindex].avgy,dp[cenindex].x,constParm,linparm,qcen)+
				"\n     qcen = "+dp[cenindex].x+"\n     wid = "+
				startingKappa+"\n");
		sqfit.setData(dA);
		sm.intensitySharpnessMode = false;
		// Staged fits free the constant, slope, position and width in turn; when a stage fails,
		// the parameter it freed is fixed back at its starting value.
		sqfit.doFit(false,true);

		if(!sqfit.didFitWork()) {
			sm.setFitParameter(0,0,false,constParm);
		}
		sm.setFitParameter(0,1,true);
		sqfit.doFit(false,true);

		if(!sqfit.didFitWork()) {
			sm.setFitParameter(0,1,false,linparm);
		}
		sm.setFitParameter(1,1,true);
		sqfit.doFit(false,true);
		sm.setFitParameter(1,2,true);
		sqfit.doFit(false,true);

		double kappa = Math.abs(sm.getFitParameter(1,2));
		// The fitted width is kept varying only if the fit worked and the width lies strictly
		// between one point spacing and half the q span; otherwise it is fixed at startingKappa.
		if(sqfit.didFitWork() && !(kappa <= smallestWidth) && !(kappa >= maximumKappa)) {
			sm.setFitParameter(1,2,true,kappa);
		} else {
			sm.setFitParameter(1,2,false,startingKappa);
		}
		sm.intensitySharpnessMode = true;
		sqfit.doFit(false,true);

		// On failure the averaged q is tried; a positive weight from it counts as success,
		// otherwise the fitter's message is appended.
		if(!sqfit.didFitWork()) {
			calculateAverageQ(dp,plotVariables);
			if(qWeight > 0) return;
			if(errorString == null) errorString=" ";
			errorString=errorString.concat("fit failed\n");
			final String fitMessage = sqfit.getMessageText();
			if (fitMessage != null) errorString=errorString.concat(sqfit.getMessageText());
			return;
		} // end if fit did not work
		fittedQ = sm.getFitParameter(1,1);
		// Called before parameter 4 of the peak is read as the amplitude.
		sm.calcIntIntensity();
		double fittedAmplitude = sm.getFitParameter(1,4);
		kappa = Math.abs(sm.getFitParameter(1,2));
		// Position must lie strictly inside the data's q range and width inside the same bounds
		// used above.
		if(fittedQ <= q0 || fittedQ >= qn || kappa <= smallestWidth || kappa >= maximumKappa) {
			errorString = new String("Bad position, width parameters: fittedQ =  "+fittedQ+
					" q0 = "+q0+" qn = "+qn+" qwid = "+qwid+" kappa = "+kappa+
					" smallestWidth = "+smallestWidth+"\n");
			errorString=errorString.concat(startingParameterString);
			return;
		} 
		final double x = getFittedX();
		// Pixel bounds default to the square 0..size.
		final double size = currentDataFrame.getSqData().getSize();
		if(!xyRangesSet) {
			lowX = 0.;
			highX = size;
			lowY = 0;
			highY = size;
		}
		if(x <= lowX  || x >= highX) {
			errorString=new String("x fitted to " + x+"\n");
			return;
		}
		final double y = getFittedY();

		if(y <= lowY  || y >= highY) {
			errorString=new String("y fitted to " + y+"\n");
			return;
		}

		// A non-positive amplitude rejects the peak and dumps every point to errorString for
		// inspection.
		if(fittedAmplitude <= 0.) {
			errorString=new String("amplitude fitted to " + fittedAmplitude+"\n");
			errorString=errorString.concat("     fittedQ =  "+fittedQ+" kappa = "+kappa+"\n");
			errorString=errorString.concat(startingParameterString);
			for(int i=0; i<ndata; i++) {
				errorString=errorString.concat("x = " + dp[i].x + " y = " + dp[i].avgy + " m = " + dp[i].m + " w = " + dp[i].w+"\n");
			}
			return;
		} else {
			qWeight = fittedAmplitude;
			return;
		}
	}

	/**
	 * Intensity-weighted mean and spread of q over points with positive average; e.g. averages 1,
	 * 2, 1 at q 1.0, 1.1, 1.2 give mean 1.1 and sigma sqrt(1.215-1.21) = 0.071, which exceeds
	 * qwid/5 = 0.04 and is rejected.
	 */
	private void calculateAverageQ(dataPoint[] dp, SqPlotVariables plotVariables) {
		fittedQ = 0.;
		double sumy=0., qsq = 0., maxamp = 0.;
		for(int j=0; j<plotVariables.nDepVar; j++){
			if(dp[j].avgy > 0.) {
				fittedQ += dp[j].avgy * dp[j].x;
				qsq += dp[j].avgy * dp[j].x * dp[j].x;
				sumy += dp[j].avgy;
				if(dp[j].avgy > maxamp) maxamp = dp[j].avgy;
			}
		}
		fittedQ /= sumy;
		qsq /= sumy;
		// With no positive points sumy is zero, the results are NaN, the spread test is false and
		// the maxamp check reports the error.
		double sigma = Math.sqrt(qsq - fittedQ*fittedQ);
		if(sigma > qwid/5.) {
			errorString = "Weighted q method:  spread in values too large";
			return;
		} else {
			if(maxamp <= 0.) {
				errorString = "Maximum amplitude <= 0.";
				return;
			}
			// fittedQ keeps the weighted mean and the weight is the largest averaged intensity.
			qWeight = maxamp;
			return;
		}
	}

	/**
	 * Subtracts a linear background taken about qcen.
	 */
	protected double backgroundSubtractedIntensity(double rawIntensity, double q, double constParm, double linparm, double qcen) {
		return rawIntensity - (constParm + linparm*(q-qcen));
	}

	public double getFittedQ() {
		return fittedQ;
	}

	public double getfittedWeight() {
		return qWeight;
	}

	public double getFittedX() {
		return getPoint().getX();
	}

	public double getFittedY() {
		return getPoint().getY();
	}
		
	
	/**
	 * Maps (fittedQ, chiCenter) to detector (i, j) coordinates; a q of zero or less means no
	 * result and gives the origin.
	 */
	public Point2D getPoint() {
		if(fittedQ <= 0) return new Point2D.Double(0,0);
		return ( currentDataFrame.getSqData().getIJFromQChi(fittedQ,chiCenter));
	}
	
	protected boolean cleandone = false;
	/**
	 * Only the first call has any effect.
	 */
	public void cleanup() {
		if (cleandone) return;
		cleandone = true;
		currentDataFrame = null;
		plotVariables = null;
		dA = null;
		chiLimit = null;
		regSel=null;
		sm=null;
		if (sqfit != null) sqfit.cleanup();
		sqfit = null;
	}

}//end class definition
