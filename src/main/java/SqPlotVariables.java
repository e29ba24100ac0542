/**
 * Shared mutable plot state. The region selector and the binning setup both read and write these
 * public fields directly.
 */
public class SqPlotVariables {

	public static final double REALLYBIG = 1.0e30;

	public static final double REALLYSMALL = -1.0e30;

	/**
	 * Upper bound on the number of bins. The selector sizes the data array to this.
	 */
	public static final int MAXDEPVAR = 10000;

	public int nDepVar = MAXDEPVAR;

	public double dVar;

	public void setNDepVar(int n) {
		nDepVar = n;
	}

	public void setDVar(double d) {
		dVar = d;
	}

	public boolean isRadial = false;

	public SqProgress calcProgress;

	public void setRadial(boolean tf) {
		isRadial = tf;
	}

	public boolean getRadial() {
		return isRadial;
	}

	public VariableRange xVariable = new VariableRange(0, -1, REALLYSMALL);
	// initialized here to values that cannot occur for real plotting data

	public VariableRange yVariable = new VariableRange(REALLYBIG, -REALLYBIG,
			REALLYSMALL);

	// max, min, current

	public VariableRange yResVariable = new VariableRange(REALLYBIG,
			-REALLYBIG, REALLYSMALL);

	// max, min, current

	/*
	 * varLowVal and varHighVal provide the requested range of the independent
	 * variables for variable selection.
	 */

	public double varLowVal;

	public double varHighVal;

	// Transient variables to quickly discriminate for range and mask limit
	// conditions
	// Max i, min i, max j, min j; global min max are important for window
	// selections

	public int mini, maxi, minj, maxj;

	public double constraintLowVal;

	public double constraintHighVal;

	public void setVarLowVal(double v) {
		varLowVal = v;
	}

	public void setVarHighVal(double v) {
		varHighVal = v;
	}

	public double getVariableRange() {
		return varHighVal - varLowVal;
	}

	public void exchangeVariableRanges() {
		double scratch = varHighVal;
		varHighVal = varLowVal;
		varLowVal = scratch;
	}

	public void setConstraintLowVal(double v) {
		constraintLowVal = v;
	}

	public void setConstraintHighVal(double v) {
		constraintHighVal = v;
	}

	public double getConstraintRange() {
		return constraintHighVal - constraintLowVal;
	}

	public void exchangeConstraintRanges() {
		double scratch = constraintHighVal;
		constraintHighVal = constraintLowVal;
		constraintLowVal = scratch;
	}

	/**
	 * Starts at -1.0. The selector resets it to 0.0 before each accumulation.
	 */
	public double totalCount = -1.0;

	public String vName;

	public String yName;

	public static final String defaultYName = "Intensity";

	public String consName;

	/**
	 * The following is to keep counts per indpedent variable bin, so to
	 * facilitate binning and graphic display. These are null to begin
	 * with. The binning spinner, when active, will set them up. These are only
	 * used temporarily.
	 */

	public int[] lowval;

	public int[] highval;

	public double[] binvals;

	public double[] binMinMax;

	public void addToTotalCount(double x) {
		totalCount += x;
	}

	public void setTotalCount(double v) {
		totalCount = v;
	}

	/**
	 * The copy means a null name throws here.
	 */
	public void setVName(String s) {
		vName = new String(s);
	}

	public void setYName(String s) {
		yName = new String(s);
	}

	public void setConsName(String s) {
		consName = new String(s);
	}

	/**
	 * nbin is zero when there is no binning present
	 */

	public int nbin = 0;

	/**
	 * The arrays are held by reference and filled in place. lowval, highval and binvals need at
	 * least nb entries, and bmm needs at least 3. The seeds make the first intensity replace both
	 * the minimum and the maximum.
	 */
	public void setUpBinning(int[] lv, int[] hv, double[] bv, double[] bmm,
			int nb, SqProgress cp) {
		lowval = lv;
		highval = hv;
		binvals = bv;
		binMinMax = bmm;
		binMinMax[0] = 1.0e10;
		binMinMax[1] = -1.0e10;
		binMinMax[2] = 0.0;
		calcProgress = cp;
		nbin = nb;
	}

	public void stopTheBinning() {
		// nbin = 0 is what the selector checks. The arrays are dropped, so they must not be used
		// until setUpBinning runs again.
		nbin = 0;
		lowval = null;
		highval = null;
		binvals = null;
		binMinMax = null;
		calcProgress = null;
	}

	public boolean allowAntiAlias = false;

	/**
	 * To permit anti aliasing by an external object
	 * 
	 * @param tf
	 */
	public void setAllowAntiAlias(boolean tf) {
		allowAntiAlias = tf;
	}

	public boolean showErrorBars = false;

	public boolean isTwoTheta() {
		// A null name means neither 2Theta nor Q. Matching is exact and case-sensitive.
		if (vName == null)
			return false;
		if (vName.equals("2Theta"))
			return true;
		return false;
	}

	public boolean isQ() {
		if (vName == null)
			return false;
		if (vName.equals(SqLimit.QNameString))
			return true;
		return false;
	}

	public void setShowErrorBars(boolean tf) {
		showErrorBars = tf;
	}

}
