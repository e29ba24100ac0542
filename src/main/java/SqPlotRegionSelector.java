import java.awt.Point;

/**
 * Walks the pixels inside the region bounds that pass both the mask and the region check. Their
 * weighted intensities are accumulated into dA.dp, binned by the independent variable. Optionally
 * it also sums intensity-weighted centre-of-mass values.
 */
public class SqPlotRegionSelector {
	private dataFrame currentDataFrame;
	/*
	 * dA gives access to the data tree structure dA.dp is the array of dataPoints
	 * in 1-dimensional form (dA.dp[ii].x, dA.dp[ii].y) so the data to be plotted
	 * at one of the points va, ca is dataA.dp[ii].y where ii = (va-lv)/dv)] Note
	 * that the "independent" variable is here called va rather than x. It may not
	 * be what is plotted on the horizontal axis.
	 */

	private dataArray dA;

	/*
	 * plottingData points to the appropriate bins in dA.
	 */
	private dataPoint[] plottingData;

	// progress at grid checking stage
	private SqProgress plotProgress;

	private double pointsInRange = 0;

	private SqPlotVariables plotVariables;

	private String errorString;

	public SqPlotRegionSelector(dataFrame parent, SqProgress pp,
			SqPlotVariables pv) {
		currentDataFrame = parent;
		plotProgress = pp;
		plotVariables = pv;
	}

	private boolean cmCalculating = false;

	private double cmXSum = 0.0;

	private double cmYSum = 0.0;

	private double cmQSum = 0.0;

	private double cmTTSum = 0.0;

	private double cmChiSum = 0.0;

	private double cmTotSum = 0.0;

	public boolean setUpPlot(SqLimit var, SqLimit constraint, boolean linePlot,
			dataArray darr) {
		// The centre-of-mass sums are reset only while calculating. stopCmCalculating divides them
		// in place afterwards.
		if (cmCalculating) {
			// start the center of mass sums afresh
			cmXSum = 0.0;
			cmYSum = 0.0;
			cmQSum = 0.0;
			cmTTSum = 0.0;
			cmChiSum = 0.0;
			cmTotSum = 0.0;
		}
		errorString = null;
		dA = darr;
		/*
		 *  IMPORTANT NOTE: grid checking uses only the Euclidean plot regions.
		 * Radial plot regions are used for plotting, not grid checking
		 */

		dA.setNData(SqPlotVariables.MAXDEPVAR);

		/*
		 * We need to get a distance to dvar (the distance between dependent
		 * variable bins) from limits.deltaVal. Obviously they are not likely to
		 * be exactly the same, but the plotting is imprecise anyway.
		 */

		plotVariables.setDVar(var.getDeltaVal());
		plotVariables.setRadial(false);

		// A zero or negative increment would make the bin count and the bin index k meaningless.
		if (plotVariables.dVar <= 0) {
			errorString = new String(
					"Increment in independent variable = " + plotVariables.dVar
					+ " <= 0\n");
			return false;
		}

		// Must run before setNumberOfPoints, which derives the bin count from the variable range
		// set here.
		if (!setPlotRanges(var, constraint, linePlot)) {
			errorString = new String("Setting pot ranges failed\n");
			return false; // this can't be done for some reason
		}
		
		// plottingData aliases dA.dp and is written in place. It needs at least nDepVar entries,
		// and nDepVar is capped at MAXDEPVAR.
		plottingData = dA.dp;
		if (plottingData == null) {
			errorString = new String("Null plotting data\n");
			return false; // no data is available
		}

		setNumberOfPoints();

		// This zeroes the bins, totalCount and pointsInRange. It uses the nDepVar and dVar fixed
		// by setNumberOfPoints just above.
		initializePlottingData();

		SqData sqdata = currentDataFrame.getSqData();
		if (!sqdata.fileReadIn()) {
			// the data we need should have been read in already
			errorString = new String("No data loaded!");
			return false;
		}
		Point dip = new Point(); // data indices

		// Recalculation happens once, up front. Recalc checking is then disabled for the loop and
		// re-enabled only on the successful path at the end.
		sqdata.recalc();

		sqdata.disableRecalcChecking();

		VariableRange xVariable = plotVariables.xVariable;

		double indfract = (plotVariables.xVariable.maxVal - xVariable.minVal)
				/ var.getEstimatedTotalRange();
		double confract = plotVariables.getConstraintRange()
				/ constraint.getEstimatedTotalRange();

		SqLimit firstToCheck, secondToCheck;
		// The limit covering the larger fraction of its estimated total range is checked first.
		if (indfract > confract) {
			firstToCheck = var;
			secondToCheck = constraint;
		} else {
			firstToCheck = constraint;
			secondToCheck = var;
		}
		PointChecker pc;
		// Centre-of-mass runs always use the single-point checker, even when anti-aliasing is
		// allowed.
		if (plotVariables.allowAntiAlias && !cmCalculating)
			pc = new AliasPointChecker(firstToCheck, secondToCheck);
		else
			pc = new SinglePointChecker(firstToCheck, secondToCheck);
		int length = plotVariables.maxj - plotVariables.minj;
		// Progress updates about 50 times over the rows. For example, 1000 rows gives an interval
		// of 20, and fewer than 50 rows updates on every row. With zero rows the loop never runs,
		// so the divisions by length are never reached.
		int intervalToCheck = length / 50;
		if (intervalToCheck < 1)
			intervalToCheck = 1;

		int nbin = plotVariables.nbin;

		for (dip.y = plotVariables.minj; dip.y < plotVariables.maxj; dip.y++) {
			if (dip.y % intervalToCheck == 0) { // Every once in a while set a
				// percentage reached
				if (nbin != 0 && plotVariables.calcProgress != null) {
					// calcprogress is set only during binning
					plotVariables.calcProgress
					.setValue(50 + ((dip.y - plotVariables.minj) * 50) / length);
				}

				if (plotProgress != null)
					plotProgress.setValue(((dip.y - plotVariables.minj) * 100) / length);

			}
			for (dip.x = plotVariables.mini; dip.x < plotVariables.maxi; dip.x++)
				if (sqdata.isAllowedByMask(dip)) {
					// take only the pixels allowed by the mask, then
					// check for inclusion in the region of interest
					if (pc.checkInRange(dip)) {
						/*
						 * We have a point that is potentially in the region of
						 * interest and it has passed the masks.
						 */
						int k = (int) ((var.getValue(dip) - xVariable.minVal) / plotVariables.dVar);
						// note that k may be out of range for binning
						if (k >= 0 && k < plotVariables.nDepVar) {
							// The coverage fraction from the checker weights the intensity,
							// statistics count, point count and bin tallies.
							double pointFraction = pc.getFraction();
							plottingData[k].sumttheta += pc.getMostRecentTwoTheta(dip);
							double ly = sqdata.getPoint(dip) * pointFraction;
							plottingData[k].sumy += ly;
							plottingData[k].statCount += sqdata.getStatPoint(dip)
							* pointFraction;
							plottingData[k].count += pointFraction;
							plotVariables.addToTotalCount(ly);
							pointsInRange += pointFraction;
							if (nbin != 0) { // binning is required

								// A value is tallied in every bin whose [lowval, highval) contains
								// it.
								for (int i = 0; i < nbin; i++)
									if (ly >= plotVariables.lowval[i]
									                               && ly < plotVariables.highval[i]) {
										plotVariables.binvals[i] += pointFraction;
									}
								// binMinMax[0] and [1] track the smallest and largest intensity.
								// They are seeded at +1e10 and -1e10 by setUpBinning.
								if (ly < plotVariables.binMinMax[0])
									plotVariables.binMinMax[0] = ly;
								if (ly > plotVariables.binMinMax[1])
									plotVariables.binMinMax[1] = ly;
							}
							if (cmCalculating) {
								cmTotSum += ly;
								cmXSum += dip.x * ly;
								cmYSum += dip.y * ly;
								cmQSum += sqdata.getQ(dip) * ly;
								cmTTSum += sqdata.getTtheta(dip) * ly;
								cmChiSum += Math.toDegrees(sqdata.getChi(dip)) * ly;

							}

						}// end of just taking those points in the range of
						// dependent
						// variable

					}
				}

		}

		// binMinMax[2] becomes the mean intensity per point. For example, a totalCount of 300 over
		// 150 points gives 2.0.
		if (nbin != 0) { // find the total bin count
			plotVariables.binMinMax[2] = plotVariables.totalCount;
			if (pointsInRange > 0)
				plotVariables.binMinMax[2] = (plotVariables.binMinMax[2] / pointsInRange);
		}
		// Radial stays false from the start of setup. Only a successful run restores the
		// variable's own setting.
		plotVariables.setRadial(var.getIsRadial());
		sqdata.enableRecalcChecking();

		return true;
	}

	public String getErrorString() {
		// A single space is returned rather than null, so callers can always append it.
		if (errorString == null)
			return " ";
		return errorString;
	}

	public void startCmCalculating() {
		cmCalculating = true;
	}

	/**
	 * Call this once per start. Getters return averages only after it runs. With a non-positive
	 * total the raw sums are left as they are.
	 */
	public void stopCmCalculating() {
		cmCalculating = false;
		if (cmTotSum <= 0.0)
			return;
		cmXSum /= cmTotSum;
		cmYSum /= cmTotSum;
		cmQSum /= cmTotSum;
		cmTTSum /= cmTotSum;
		cmChiSum /= cmTotSum;
	}

	public double getCMX() {
		return cmXSum;
	}

	public double getCMY() {
		return cmYSum;
	}

	public double getCMQ() {
		return cmQSum;
	}

	public double getCMTT() {
		return cmTTSum;
	}

	public double getCMChi() {
		return cmChiSum;
	}

	private boolean setPlotRanges(SqLimit var, SqLimit constraint,
			boolean linePlot) {
		/*
		 * If we want to plot against euclidean coordinates, the primary variable
		 * must be euclidean and the secondary variable may be one of the other two
		 * radial coordinates linePlot evaluates whether only the euclidean
		 * parameters will be plotted and no checking will be done here whether
		 * they are the expected ones, or the radial parameters will be plotted and
		 * we want to see if the limits (really otherlimits setup during variable
		 * selection and also elsewhere has room for only 2).
		 */

		var.setAltLimit(constraint);
		constraint.setAltLimit(var);
		int dataSize = currentDataFrame.getSqData().getSize();
		plotVariables.setYName(SqPlotVariables.defaultYName);

		if (linePlot) {
			// On a line plot the variable runs as a fraction from 0 to 1 along the line.
			plotVariables.setVarLowVal(0.0);
			plotVariables.setVarHighVal(1.0);

			/*
			 * For a linePlot, the constraint range runs from zero to the square
			 * of half the band width, so that we look across the plot with a
			 * band equal in width to the second dimension.
			 */

			plotVariables.setConstraintLowVal(0.0);
			// For example, a delta of 4 gives a half width of 2, so the constraint runs from 0 to
			// 4.
			double scratch = constraint.getDeltaVal() / 2.0;
			plotVariables.setConstraintHighVal(scratch * scratch);

			plotVariables.setVName("Fraction");
			plotVariables.setConsName("Width");

			var.setEnds(var.getMinVal(), constraint.getMinVal(), var.getMaxVal(),
					constraint.getMaxVal());
			constraint.setEnds(var.getMinVal(), constraint.getMinVal(), var
					.getMaxVal(), constraint.getMaxVal());

			// maxi and maxj give limits on where to look within the data to take
			// all regardless of boundaries

			int maxi = Math.max((int) (var.getMinVal() + constraint.getDeltaVal() + 1),
					(int) (var.getMaxVal() + constraint.getDeltaVal() + 1));
			plotVariables.maxi = Math.min(maxi, dataSize);

			int mini = Math.min((int) (var.getMinVal() - constraint.getDeltaVal() - 1),
					(int) (var.getMaxVal() - constraint.getDeltaVal() - 1));
			plotVariables.mini = Math.max(mini, 0);

			int maxj = Math.max((int) (constraint.getMinVal()
					+ constraint.getDeltaVal() + 1), (int) (constraint.getMaxVal()
							+ constraint.getDeltaVal() + 1));
			plotVariables.maxj = Math.min(maxj, dataSize);

			int minj = Math.min((int) (constraint.getMinVal()
					- constraint.getDeltaVal() - 1), (int) (constraint.getMaxVal()
							- constraint.getDeltaVal() - 1));
			plotVariables.minj = Math.max(minj, 0);

		} else {
			// The search box is the tightest box both limits allow, widened by one pixel and
			// clamped to the data.
			plotVariables.maxi = minimumOf(var.getMaximumIValue() + 1, constraint
					.getMaximumIValue() + 1, dataSize);

			plotVariables.mini = maximumOf(var.getMinimumIValue() - 1, constraint
					.getMinimumIValue() - 1, 0);

			plotVariables.maxj = minimumOf(var.getMaximumJValue() + 1, constraint
					.getMaximumJValue() + 1, dataSize);

			plotVariables.minj = maximumOf(var.getMinimumJValue() - 1, constraint
					.getMinimumJValue() - 1, 0);

			plotVariables.setVarLowVal(var.getMinVal());
			plotVariables.setVarHighVal(var.getMaxVal());
			// Equal variable bounds fail and reversed ones are swapped. The constraint is never
			// swapped: reversed or equal bounds fail.
			if (plotVariables.varLowVal == plotVariables.varHighVal)
				return false;
			if (plotVariables.varLowVal > plotVariables.varHighVal) // can't trust
				// user!
				plotVariables.exchangeVariableRanges();

			plotVariables.setConstraintLowVal(constraint.getMinVal());
			plotVariables.setConstraintHighVal(constraint.getMaxVal());
			if (plotVariables.constraintHighVal <= plotVariables.constraintLowVal)
				return false;
			plotVariables.setVName(var.getName());
			plotVariables.setConsName(constraint.getName());
		}

		var.setPlotRange(plotVariables.varLowVal, plotVariables.varHighVal);
		constraint.setPlotRange(plotVariables.constraintLowVal,
				plotVariables.constraintHighVal);

		return true;
	}

	private int minimumOf(int v1, int v2, int v3) {
		return Math.min(Math.min(v1, v2), v3);
	}

	private int maximumOf(int v1, int v2, int v3) {
		return Math.max(Math.max(v1, v2), v3);
	}

	public dataPoint[] getPlottingData() {
		return plottingData;
	}

	private void setNumberOfPoints() {

		// We take our best guess as to how many points will appear in the plot.

		/*
		 * Note that the binning routines require the dependent variable values
		 * to be binned (nDepVar and dVar) without regard to the plotted variable
		 * whether true Euclidean or radial.
		 */

		try {
			// For example, a range of 10 with dVar 0.25 gives 40 bins.
			plotVariables.setNDepVar((int) Math.round(plotVariables.getVariableRange()
					/ plotVariables.dVar));
		} catch (ArithmeticException ae) {
			plotVariables.setDVar(1);
			plotVariables.setNDepVar(1);
		}
		// When the cap applies, dVar is widened to keep the full range. For example, a range of
		// 100 with dVar 0.005 would need 20000 bins, so the count becomes 10000 and dVar becomes
		// 0.01.
		if (plotVariables.nDepVar > SqPlotVariables.MAXDEPVAR) {
			if (plotVariables.nDepVar > SqPlotVariables.MAXDEPVAR)
				plotVariables.setNDepVar(SqPlotVariables.MAXDEPVAR);
			plotVariables.setDVar(plotVariables.getVariableRange() / plotVariables.nDepVar);

			currentDataFrame.showRedLog("Too many points in plot, truncated to "
					+ plotVariables.nDepVar);

		}

		dA.nSubModel = 0;
	}

	private void initializePlottingData() {

		// Initialize the plotting arrays.

		for (int k = 0; k < plotVariables.nDepVar; k++) {
			// Bin centres. For example, with varLowVal 10 and dVar 0.5, bin 0 sits at 10.25.
			plottingData[k].x = plotVariables.varLowVal + (k + 0.5)
			* plotVariables.dVar; // dependent variable value.
			plottingData[k].plotx = plottingData[k].x;
			plottingData[k].ploty = 0.0;
			plottingData[k].y = 0.0; // intensity
			plottingData[k].statCount = 0.0; // total static points
			plottingData[k].sumy = 0.0; // total intensity
			plottingData[k].sumttheta = 0;
			plottingData[k].ttheta = 0;
			plottingData[k].avgy = 0.0;
			// average intensity
			plottingData[k].count = 0.0;
			// number of points that have passed
		}

		plotVariables.setTotalCount(0.0);
		pointsInRange = 0;

		plotVariables.xVariable.setVals(plotVariables.varLowVal,
				plotVariables.varHighVal, SqPlotVariables.REALLYSMALL);

	}

}
