import javax.swing.JCheckBox;
import javax.swing.JTable;

/**
 *	SqFit performs least-squares fit
 *
 */

public class SqFit {

	// Lists of various kinds
	private fitModel model;							// pointer to model data
	private fitParameter[] fpar;					// list of fit parameters
	private int nmax;								// number of parameters
	private int nadj;								// number of fitted parameters
	private dataArray dA;							// the data
	private dataPoint[] dp;							// alias for dA.dp for convenience
	private double phiold = 0.0;					// old goodness-of-fit value
	private double phi = 0.0;						// new goodness-of-fit value
	private double [][] matrix;						// parameter-parameter space matrix
	private double lambda;							// Marquardt "lambda" parameter

	// Convergence test outcomes
	private static final int GAMTRUE=1;
	private static final int GAMFALSE=0;
	private static final int UNSOLVABLE=2;
	private static final int EPSILON_CONVERGENCE=401;
	private static final int GAMMA_EPSILON_CONVERGENCE=402;
	private static final int GAMMA_LAMBDA_CONVERGENCE=403;
	private static final int	FORCE_OFF=404;
	private static final int BAD_PARAMETER=3;
	private static final int APPLYONLY=406;

	// Useful constants

	// step A: critical gamma value in degrees
	private static final double GAMMA_CRITICAL=45.0;

	// step A-1: initial lambda value
	private static final double LAMBDASTART=0.01;

	// etest: tau prevents division by zero
	private static final double TAU=1.00e-10;

	// toler limit rel chng params
	private static final double EEE=1e-5;

	// step D:   jacobian delta
	private static final double DELTA=5e-5;
	private static final double VERYSMALL = 1e-31;
	// useful small number
	private static final double PRETTYSMALL = 1e-20;
	// useful big correlation
	private static final double CORRELATIONTOOBIG = 0.9995;

	// Iteration limits
	private static final int numberOfIterations=100;				// max # of iterations
	private static final int mpebCalcIterations=300;				// max # of MPEB iterations
	private static final int phiSearchIterations=300;				// max # loops in the phi search

	// State of fit
	public String fitStatusString;
	private int iter=0;									// Number of iterations done so far

	private static final String fitFailed =
		"Errors generated during least-squares fit.  See Fit window for details.";


	private CorrelationDisplayer correlationDisplayer;	// Display for correlations
	private SqTextArea secondMessageArea;				// Display of the text findings
	private SqTextArea dataArea;						// Display of X-Y-Model-Weight values
	private static SqNumberFormatter numformat = new SqNumberFormatter(5);			// Default number formatter
	private static SqNumberFormatter corformat = new SqNumberFormatter(3);			// Format for correlations
	private JCheckBox mpebBox;							// User control of MPBE calcs
	private static final int ROW = 0;					// Row & column selectors for swap
	private static final int COLUMN = 1;

	private boolean fitWorked;					// Returns true if the fit was successful
	private String conv_type;					// Specific message about the outcome
	private String messageText;					// Stored message text for possible later use
	private SqProgress fitProgress;				// Progress bar
	private static final int PROGRESSBARITERATIONS=10;	// number of iterations between bar updates
	private static final int INITIALLIST = 0;
	private static final int FINALLIST = 1;

	private boolean abortFlag = false;

// -------------------------------------------------------------------------
// Constructor

	// Initialize the key parameters
	public SqFit(
		fitModel theModel,
		SqTextArea messageArea,
		CorrelationDisplayer displayer,
		SqTextArea dataTextArea,JCheckBox checkBox,
		SqProgress progress) {
			setup(theModel);
			secondMessageArea = messageArea;
			dataArea = dataTextArea;
			mpebBox = checkBox;
			correlationDisplayer = displayer;
			fitProgress = progress;
	}

	// Initialize with the model only, without any displays
	public SqFit(fitModel theModel) {
		setup(theModel);
	}

	// Put in the model-related parameters
	private void setup(fitModel theModel) {
		model = theModel;							// Fit model
		fpar = model.getFpArray();				// Initialize list of parameters
		nmax = model.getNmax();					// Number of parameters
		matrix = new double[nmax][nmax];	 		// create fit model parameter matrix
	}

// -------------------------------------------------------------------------
// Communication with the rest of the world

	// Make message public (some else might want to use it)
	public String getMessageText() {
		return messageText;
	}

	// Set messageText (used for internal messages)
	private void setMessageText(String text) {
		// Copies the text and replaces the display; appendMessageText changes only the display,
		// not messageText.
		messageText = new String(text);
		if (secondMessageArea != null)
			secondMessageArea.safelySetText(text);
	}

	// Append messageText (used for internal messages)
	private void appendMessageText(String text) {
		if (secondMessageArea != null)
			secondMessageArea.safelyAppend(text);
	}

	public void revertParameters() {
		model.restoreParameter();
	}

	public void setData(dataArray data) {
		dA = data;
		dp = dA.dp;					// Alias for convenience
	}

// -------------------------------------------------------------------------
// Control of the fits and monitoring progress

	private int getNadj() {
		int n = 0;
		for (int i=0; i < nmax; i++) {
			if (fpar[i].pfit)
				n++;
		}
		return n;
	}

	public void abort() {
		abortFlag = true;
	}

	public void applyFit() {
		doFit(true, false);
	}

	// Fit with progress bar updates starting from zero
	public synchronized void doFit(boolean applyonly, boolean verbose) {
		doFit(applyonly, verbose, true, 0);
	}

	public synchronized void doFit(boolean applyonly, boolean verbose, boolean updateProgress, int startProgress) {
		boolean doTheProgessBar = (updateProgress && (fitProgress != null));

		if ((! updateProgress) && (fitProgress != null))
			fitProgress.setValue(startProgress);

		if (dA != null)
			dA.fitErrorMesg = null;					// Clear the error-check state in Fit Button before starting
		if (applyonly) {
			// Do fitting magic without actually fitting.
			abortFlag = false;					// An abort ends the fit it was meant for, not this apply
			if (dA == null) {
				setMessageText("Dataset not initialized");
				return;
			}
			if (dA == null || dA.getNData() <= 0) {
				setMessageText("No data points to calculate.");
				return;
			}
			fitStatusString = "Applying Fit";
			model.getPreviousValuesFromFields();			// Grab all the values from the user
			model.calcIntIntensity();						// Updates the intensity parameters
			for (int i=0; i < nmax; i++)					// Display parameters with all of their significant figures
				fpar[i].valueField.resetValue(fpar[i].pb);
			model.backupParameter();						// Save all the parameters in backup
			for (int i=0; i < nmax; i++)
				fpar[i].pbs = fpar[i].pb;					// Update for datprint
			phi = sumsq();									// Measure goodness of fit
			if (abortFlag) {
				fitStatusString = null;
				return;
			}
			lastpri(APPLYONLY);
			fitStatusString = null;
			return;
		}

		abortFlag = false;
		fitStatusString = "Initializing Fit";
		if (doTheProgessBar)
			fitProgress.setValue(0);
		fitWorked = false;							// Make sure we know no fit has been successful
		if (dA == null) {
			setMessageText("Dataset not initialized");
			if (doTheProgessBar)
				fitProgress.setValue(100);
			return;
		}

		if (verbose) {
			model.getValuesFromFields();			// Grab all the values from the user
			dA.fitErrorMesg = null;					// Clear the error-check state in Fit Button before starting
		}

		// Check for invalid combinations of varied parameters
		if (model.badSimultaneousVariedParameters()) {
			fitStatusString = null;
			dA.fitErrorMesg = model.getSimultaneousParameterExplanation();
			if (doTheProgessBar)
				fitProgress.setValue(100);
			return;
		}

		nadj = getNadj(); 							// Number of actually fitted parameters
		// At least nadj+1 points are needed so the degrees of freedom used for xisq and the error
		// bars stay positive.
		if (dA.getNData() <= nadj) {				// Check for more parameters to fit than data to fit them
			fitStatusString = null;
			setMessageText("# data points >= # of adjustable\n"+
				"parameters--who are you trying to kid?");
			dA.fitErrorMesg =  fitFailed;
			if (doTheProgessBar)
				fitProgress.setValue(100);
			return;
		}

		lambda = LAMBDASTART;

		if (verbose) {
			model.backupParameter();
			initpri();		// print and tidy up
		}
		phi = sumsq();		// Measure goodness of fit
		phiold = phi;
		iter = 1;			// Num of iterations so far
		// Begin Routine: Initial guesses now in model parameters
		// Iterate to fit numberOfIterations times
		while (true) {
			if (iter > numberOfIterations) {
				if (verbose)
					lastpri(FORCE_OFF);	// print and tidy up
				if (doTheProgessBar)
					fitProgress.setValue(100);
				fitStatusString = null;
				return;
			}

			fitStatusString = "Calculating Fit Iteration = " + iter;
			if (abortFlag) {
				fitStatusString = "Canceled Fit";
				return;
			}
			// Update Progress bar
			if (doTheProgessBar)
				fitProgress.setValue((iter % PROGRESSBARITERATIONS
					* 100) / PROGRESSBARITERATIONS);

			if (! newa()) {					// Generates matrix a
				if (verbose)				// Check for unfittable parameters
					lastpri(BAD_PARAMETER);	// Print messageText, tidy up and exit
				if (doTheProgessBar)
					fitProgress.setValue(100);
				fitStatusString = null;
				return;
			}
			scale();						// Diagonalizes matrix a
			if (! solve()) {					// Solves for changes in fit param
				if (verbose)
					lastpri(UNSOLVABLE);		// Print fail message and exit
				fitStatusString = null;
				if (doTheProgessBar)
					fitProgress.setValue(100);
				return;
			}
			// Begin step D-?: Save fit parameter-result matrix info
			for (int j=0; j < nmax; j++)
				fpar[j].pbs = fpar[j].pb;
			int gamtst = gamtest();
			// Every code above GAMTRUE ends the fit here.
			if (gamtst > GAMTRUE) {
				fitWorked = (gamtst > BAD_PARAMETER);	// Successful only for convergence codes
				if (verbose)
					lastpri(gamtst);		// Print good message and exit
				if (doTheProgessBar)
					fitProgress.setValue(100);
				fitStatusString = null;
				return;
			}
			if (gamtst == GAMTRUE && etest()) {
				fitWorked = true;			// A successful fit
				if (verbose)
					lastpri(EPSILON_CONVERGENCE);
				if (doTheProgessBar)
					fitProgress.setValue(100);
				fitStatusString = null;
				return;
			}
			if (gamtst == UNSOLVABLE) {
				if (verbose)
					lastpri(UNSOLVABLE);
				if (doTheProgessBar)
					fitProgress.setValue(100);
				fitStatusString = null;
				return;
			}
			// Begin step H-1: Goodness-of-fit versus old goodness-of-fit
			lambda = lambda/10.0;
			phiold = phi;
			iter +=1;
		}
	}

	public boolean didFitWork() {
		return fitWorked;
	}

	// Check for convergence and other problems
	private int gamtest() {
		// Compute new parameter values at step "B"?
		for (int j=0; j < nmax; j++)
			fpar[j].pb = fpar[j].pbs + fpar[j].pdb;
		// Test which direction to go
		double dd = 0.0;
		double dg = 0.0;
		double gg = 0.0;
		for (int j=0; j < nmax; j++) {
			if (fpar[j].psa != 0.0) {
				double x = fpar[j].pg/fpar[j].psa;
				gg = gg + x*x;
				x = fpar[j].pdb*fpar[j].psa;
				dd = dd + x*x;
			}
			dg += fpar[j].pdb*fpar[j].pg;
		}
		double ggamma = 0.0;
		double x = dd*gg;
		if (x > 0.0) {
			// Rounding can push the cosine just outside [-1, 1], where acos returns NaN; clamping
			// keeps the angle defined.
			double cgam = dg/Math.sqrt(x);
			if (cgam >= 1.0)				// Woah, ceiling
				ggamma = 0.0;
			else if (cgam < -1.0)			// Woah, floor
				ggamma = 180.0;
			else
				ggamma = Math.toDegrees(Math.acos(cgam));
		}
		phi = sumsq();	// Measure goodness of fit
		// If phi already decreasing
		if (phi < phiold) {
			// Save fit parameter-result matrix info
			for (int j=0; j < nmax; j++)
				fpar[j].pbs = fpar[j].pb;
			// With phi falling, an angle of 90 degrees or more while lambda is at least 1 counts
			// as converged.
			if (!(ggamma < 90.0) && !(lambda < 1))
				return GAMMA_LAMBDA_CONVERGENCE;
			return GAMTRUE;
		}

		// Phi increasing, need to go different direction
		if (ggamma > GAMMA_CRITICAL) {
			// Begin new Step A:  aha, lambda raised to decrease the step
			if (! newa()) {				// Generates matrix a
				return BAD_PARAMETER;	// Parameter was impossible for intensity calculation
			}
			scale();									// Diagonalizes matrix a
			lambda *= 10.0;
			if (! solve())								// Solves for changes in fit param
				return UNSOLVABLE;
			return gamtest();	// Tests for convergence/errors
		}

		// Step F: interpolate between old and new parameter values,
		// halving the step until phi decreases.
		while (phi >= phiold) {
			for (int j = 0; j < nmax; j++) {
				fpar[j].pdb = fpar[j].pdb / 2.0;
				fpar[j].pb = fpar[j].pbs + fpar[j].pdb;
			}
			if (etest()) {
				return GAMMA_EPSILON_CONVERGENCE;
			}
			phi = sumsq();
		}
		for (int j=0; j < nmax; j++) {
			fpar[j].pbs = fpar[j].pb;
		}
		return GAMFALSE;
	}

	public double sumsq () {
		double pval = 0.0;
		for (int i=0; i < dA.getNData(); i++) {
			if (abortFlag)
				return -1.0;
			dp[i].re = (model.model(dp[i], false)-dp[i].y)*dp[i].w;
			pval += dp[i].re * dp[i].re;
		}
		return pval;
	}

	/**
	 * Every fitted parameter must change by at most EEE relative to its size. pb=2.0 with pdb=1e-5
	 * gives 5e-6 and passes. TAU keeps pb=0 from dividing by zero.
	 */
	private boolean etest () {		// Test whether param changes are less than espilon
		for (int j=0; j < nmax; j++) {
			// New start at step B
			if (fpar[j].pfit
             && Math.abs(fpar[j].pdb/(TAU+Math.abs(fpar[j].pb))) > EEE ) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Builds only the lower triangle and mirrors it at the end. phi is zeroed here and not
	 * refilled, so callers must run sumsq before phi is read again. An abort also returns false,
	 * which doFit handles as BAD_PARAMETER.
	 */
	private boolean newa () {		// Generate the alpha matrix "a"
		phi = 0.0;
		for (int i=0; i < nmax; i++) {
			fpar[i].pg = 0.0;
			for (int jj=0; jj <= i; jj++)
				matrix[i][jj] = 0.0;
		}

		for (int i=0; i < dA.getNData(); i++) {		// Loop over data points
			if (abortFlag)
				return false;
			double my = model.model(dp[i],true);
			double datw = dp[i].w;
			// The residual here is (y - model)*w, the opposite sign to sumsq, so pg accumulates
			// toward decreasing phi.
			dp[i].re = (dp[i].y-my) * datw;
			for (int j=0; j < nmax; j++) {			// Run through parameters
				// Parameters with pad set are skipped here and keep the pp they already hold.
				if (fpar[j].pfit && (! fpar[j].pad)) {
					// Calculate the jacobian
					double bss = fpar[j].pb;
					double deltab = DELTA;
					if (Math.abs(bss) > PRETTYSMALL)
						deltab = DELTA*bss;
					fpar[j].pb =bss + deltab;
					fpar[j].pp = (model.model(dp[i],false)-my)/deltab;
					fpar[j].pb = bss;
				}
			}
			for (int j=0; j < nmax; j++) {
				if (fpar[j].pfit) {
					fpar[j].pg +=  dp[i].re * fpar[j].pp * datw;
					for (int jj=0; jj <= j; jj++) {
						if (fpar[jj].pfit)
							matrix[j][jj] += fpar[j].pp*fpar[jj].pp*datw*datw;
					}
				}
			}
		}
		// A unit diagonal for parameters that are not fitted keeps the matrix invertible. A fitted
		// parameter whose diagonal is below VERYSMALL has no effect on phi and stops the fit.
		for (int i=0; i < nmax; i++) {
			if (! fpar[i].pfit)
				matrix[i][i] = 1.0;
			else
			if (Math.abs(matrix[i][i]) < VERYSMALL)
				return false;
			for (int jj=i+1; jj < nmax; jj++)
				matrix[i][jj] = matrix[jj][i];		// Symmetrize array
		}
		return true;
	}

	/**
	 * Turns matrix into a correlation matrix with unit diagonal, keeping psa = sqrt(diagonal) for
	 * unscaling. With a11=4, a22=9 and a12=3, psa is 2 and 3 and the scaled a12 is 3/(2*3)=0.5. A
	 * diagonal at or below zero gives psa 0 and zeroes that row and column.
	 */
	private void scale() {						// Diagonalize array
		for (int i=0; i < nmax; i++) {
			if (matrix[i][i] <= 0.0)
				fpar[i].psa = 0.0;
			else
				fpar[i].psa = Math.sqrt(matrix[i][i]);
		}
		for (int i=0; i < nmax; i++) {
			for (int jj=0; jj < i; jj++) {
				double ws = fpar[i].psa * fpar[jj].psa;
				if (ws <= 0.0)
					matrix[i][jj] = 0.0;
				else
					matrix[i][jj] = matrix[i][jj] / ws;
				matrix[jj][i] = matrix[i][jj];
			}
			matrix[i][i] = 1.0;
		}
	}

	/**
	 * Any scaled correlation beyond 0.9995 stops the step before lambda is added, so
	 * lastpri(UNSOLVABLE) can still find the offending pair in matrix.
	 */
	private boolean solve() {	// Now to solve for changes in fit parameters
		for (int j=0; j < nmax; j++) {					// Look for too tightly correlated
			for (int k=0; k < j; k++) {
				if (Math.abs(matrix[j][k]) > CORRELATIONTOOBIG ) {
					return false;
				}
			}
		}
		// Use Marquardt method first
		for (int i=0; i < nmax; i++)
			matrix[i][i] += lambda;
		if (gjr()) {									// Invert the matrix
			// Undo the scaling: pdb[i] = sum over j of inv[i][j]*pg[j]/psa[j], then divided by
			// psa[i]. A parameter that is not fitted has a unit diagonal, no off-diagonal terms
			// and pg of zero, so its step comes out as zero.
			for (int i=0; i < nmax; i++) {
				fpar[i].pdb = 0.0;
				if (fpar[i].psa > 0.0) {
					for (int j=0; j < nmax; j++) {
						if (fpar[j].psa > 0.0)
							fpar[i].pdb += matrix[i][j]*fpar[j].pg / fpar[j].psa;
					}
					fpar[i].pdb = fpar[i].pdb / fpar[i].psa;
				}
			}
			return true;								// We have success!
		}
		return false;									// Matrix too sloppy, fit fails
	}
	// matrix inversion routine
	private boolean gjr() {

		// Full-pivoting Gauss-Jordan inversion done in place on matrix; gpp and q record the row
		// and column chosen as pivot at each step k so the permutation can be undone at the end.
		// Returns false, leaving matrix partly reduced, when no entry is larger than VERYSMALL.
		int[] gpp = new int[nmax]; 						// Index array for pivoting
		int[] q  = new int[nmax];
		double z;

		for (int k=0; k < nmax; k++) {
			double pivot = 0.0;


			// pivot search
			for (int i=k; i < nmax; i++) {
				for (int jj=k; jj < nmax; jj++) {
					z = matrix[i][jj];
					if ((Math.abs(z)-Math.abs(pivot)) > 0.0) {
						pivot=z;
						gpp[k]=i;
						q[k]=jj;
					}
				}
			}

			// Return that this matrix is too shoddy to solve
			if ( (Math.abs(pivot) - VERYSMALL) <= 0.0) {
				return false;
			} else {
				swap(ROW,gpp[k],k);		// row
				swap(COLUMN,q[k],k);	// col
			}

			// Normalization and update step
			double [] bb = new double[nmax];
			double [] c  = new double[nmax];
			for (int jj=0; jj < nmax; jj++) {
				if (jj!=k) {
					bb[jj] = -matrix[k][jj]/pivot;
					c[jj] = matrix[jj][k];
				} else {
					bb[jj] = 1.0/pivot;
					c[jj] = 1.0;
				}
				matrix[k][jj] = 0.0;
				matrix[jj][k] = 0.0;
			}
			// Rank-one update: after row k and column k are zeroed, adding c[i]*bb[j] writes the
			// new pivot row, column and remaining block in one pass. For a 1x1 matrix [2],
			// bb[0]=0.5 and c[0]=1 give the inverse 0.5.
			for ( int i=0; i < nmax; i++) {
				for ( int j=0; j < nmax; j++) {
					matrix[i][j] = matrix[i][j] + c[i] * bb[j];
				}
			}
		}

		// Tidy up unscramble ordering if necessary
		for (int m=0; m < nmax; m++) {
			int k = nmax - m - 1;
			swap(COLUMN, gpp[k], k);
			swap(ROW,q[k],k);
		}
		return true;
	}

	private void swap(int rowcol,int first, int second) {
		if (first==second) return;			// Strange.  swapping with myself

		if (rowcol==ROW) {
			double z;
			for (int jj=0; jj < nmax; jj++) {
				z = matrix[first][jj];
				matrix[first][jj] = matrix[second][jj];
				matrix[second][jj] = z;
			}
		} else {  // columns
			double z;
			for (int jj=0; jj < nmax; jj++) {
				z = matrix[jj][first];
				matrix[jj][first] = matrix[jj][second];
				matrix[jj][second] = z;
			}
		}
	}

// Open with beginning values
	public void initpri() {
		listParameters(INITIALLIST);
		datprint();  // Print out fit and tidy up
	}


	private final String newline="\n";

	// Basic printout of the fit parameter values
	private void listParameters(int listFlag) {
		phi = sumsq();	// Goodness of fit on grid
		appendMessageText("# Data Points = " + dA.getNData() + newline +
			"# Adjustable parameters = " + nadj);
		if (listFlag == FINALLIST) {
			appendMessageText(newline + "Sum(squares) = "+ dataNumberFormat(phi) );
			appendMessageText(newline +  "xisq = " + dataNumberFormat(phi / (dA.getNData() - nadj)) + newline);
		}
		model.calcIntIntensity();
		for (int i=0; i < nmax; i++) {
			fpar[i].pbs = fpar[i].pb;
			fpar[i].valueField.resetValue(fpar[i].pb);
		}
	}

	public void lastpri(int flag) {
		conv_type = "";
		// Falls back to the saved pbs when the last trial is worse than the previous phi.
		if (phiold < phi && (flag != APPLYONLY)) {	// Return to best guess
			phi = phiold;
			for (int j=0; j < nmax; j++) {
				fpar[j].pb = fpar[j].pbs;
			}
		}
		// showCorrelations rebuilds matrix when a displayer is set, so the diagnostics below read
		// that rebuilt matrix.
		showCorrelations();
		switch (flag) {
				case BAD_PARAMETER:
					conv_type="Unfittable parameter, no convergence\n";
					dA.fitErrorMesg = fitFailed;
					fitWorked = false;
					for (int j=0; j < nmax; j++) {
						if (Math.abs(matrix[j][j]) < VERYSMALL) {
							conv_type = conv_type +
								fpar[j].parmName +
								" parameter has no effect on the fit\n";
							}
					}
					break;
				case UNSOLVABLE:
					conv_type = "Unsolvable matrix, no convergence\n";
					dA.fitErrorMesg = fitFailed;
					fitWorked = false;
					for (int j=0; j < nmax; j++) {
						for (int k=0; k < j; k++) {
							if (Math.abs(matrix[j][k]) > CORRELATIONTOOBIG) {
								conv_type = conv_type +
									fpar[k].parmName +
									" and " + fpar[j].parmName +
									" parameters are strongly correlated." +
									"\nChange initial values or hold one fixed\n";
							}
						}
					}
					break;
				case EPSILON_CONVERGENCE:
				case GAMMA_EPSILON_CONVERGENCE:
				case GAMMA_LAMBDA_CONVERGENCE:
					conv_type = "Fit converged after " + iter + " iteration";
					if (iter > 1)
						conv_type = conv_type + "s";
					conv_type = conv_type + "\n";
					break;
				case FORCE_OFF:
				default:
					conv_type = "Fit did not converge after " + iter +
						" iterations\n";
					dA.fitErrorMesg = fitFailed;
					fitWorked = false;
					break;
				case APPLYONLY:
					conv_type = "No fit done, apply parameters only\n";
					break;
		}
		setMessageText(conv_type);
		for (int j=0; j < nmax; j++)
			fpar[j].pbs = fpar[j].pb;		// Now print out fit parameters
		listParameters(FINALLIST);
		datprint();  // Print out fit and tidy up
		// Error bars are computed only after convergence.
		if (flag == GAMMA_EPSILON_CONVERGENCE
			|| flag == EPSILON_CONVERGENCE
			|| flag == GAMMA_LAMBDA_CONVERGENCE)
				calcErrors();
	}

	// Given that we have a fit, calculate the error bars of the fit parameters
	private void calcErrors() {
		double fnkw = dA.getNData() - nadj;
		phi = sumsq();			// Goodness of fit
		if (fnkw <= 0.0) {
			appendMessageText("Could not calculate error bars\n" +
				"because # parameters >= # data points\n");
			dA.fitErrorMesg =  fitFailed;
			return;
		}
		calculateStandardErrors(fnkw);
		if (mpebBox == null) return;
		if (! mpebBox.isSelected()) return;
		calculateMultiEB(fnkw);
	}

	// Calculate the "standard errors" for the individual parameters
	private void calculateStandardErrors(double fnkw) {
		// Step O
		double se = Math.sqrt(phi/fnkw);	// Std deviation
		model.calcIntEb(se);				// Compute intensity errors outside generic model
		for (int i=0; i < nmax; i++) {
			if (! fpar[i].pfit) {
				fpar[i].singleUncertaintyField.setText("---");
			} else {
				if (fpar[i].psa > 0.0) {
					fpar[i].ste = se/fpar[i].psa;
					fpar[i].singleUncertaintyField.resetValue(fpar[i].ste);
				} else {
					fpar[i].ste = -1.0;
					fpar[i].singleUncertaintyField.setText("???");
				}
			}
			// Intensity and sharpness parameters are taken out of the multi-parameter search that
			// follows.
			if ((fpar[i].isIntensityParameter) || (fpar[i].isSharpnessParameter))
				fpar[i].pfit = false;
		}
	}

	private boolean mpebError = false;

	// An iterative approach to calculating "realistic" error bars
	private void calculateMultiEB(double fnkw) {
		// The target increase in phi is phi at the minimum divided by the
		// number of degrees of freedom
		double phiStart = sumsq();
		double phiWorstCase = 0.0;
		for (int i=0; i < dA.getNData(); i++) {
			if (abortFlag)
				return;
			double z = dp[i].y * dp[i].w;
			phiWorstCase += z*z;
		}

		double phiOptimumDelta = phiStart / fnkw;			// Data, normalized weighted average sq error
		// A perfect fit would give a zero target, so 1/fnkw is used instead.
		if (phiOptimumDelta <= 0.0)
			phiOptimumDelta = 1.0 / fnkw;
		double phiMaximumDelta = phiOptimumDelta * 1.1;				// Upper bound, 10% above phiOptimumDelta
		if (phiOptimumDelta > (phiWorstCase - phiStart)) {
			appendMessageText("Could not calculate multi-parameter\n" +
				"error bars because starting fit is too poor \n" +
				"or data are too noisy\n");
			return;
		}

		mpebError = false;

		// Temporarily record fit parameters
		saveBestFitValues();

		// Define loop over all fit parameters
		for (int i=0; i < nmax; i++) {
			decideWhatToFit(i);				// Help out with intensity parameters
			if (! fpar[i].pfit)				// Fixed parameter, do nothing
				continue;

			fpar[i].pfit = false;				// Hold this parameter fixed during the search
			double scratch = Math.abs(fpar[i].bestFitValue / 2);
			if (fpar[i].ste > scratch)			// Don't make limit negative
				fpar[i].ste = scratch;

			// jumpsign takes only the values -1 and then 1; 3 stops the loop.
			for (double jumpsign = -1.0;		// First search for smaller value
				jumpsign < 1.5;					// Then up to 1 gives proper search range
				jumpsign += 2.0)
					findTheLimit(i, jumpsign, phiMaximumDelta, phiOptimumDelta, phiStart);
			// Reset original value/bound
			resetFittingParameters(i);
		}
		// Reset to the original fit
		restoreBestFitValues();
	}

	// Basically enable backing up the "pbs" values to a separate variable
	public void saveBestFitValues() {
		for (int i=0; i < nmax; i++)
			fpar[i].bestFitValue = fpar[i].pbs;
	}

	// Simply reverse the above
	public void restoreBestFitValues() {
		// Only parameters whose pfit is true are restored, so held or intensity parameters keep
		// their current pbs.
		for (int i=0; i < nmax; i++)
			if (fpar[i].pfit)
				fpar[i].pbs = fpar[i].bestFitValue;
	}

	// Save current "pfit" and tailor the variation if an intensity parameter is chosen.
	// If both amplitude and width are fitted, the sharpness is searched instead;
	// otherwise the intensity limits follow from the amplitude or width limits.
	private void decideWhatToFit(int nparameter) {
		fitParameter fp = fpar[nparameter];
		fp.saveApfit = true;
		fp.saveWpfit = true;
		if (fp.isIntensityParameter) {
			fitModel containingFitModel = fp.containingFitModel;
			fitParameter amplitudeParameter = containingFitModel.amplitudeParameter;
			fitParameter widthParameter = containingFitModel.widthParameter;
			fitParameter sharpnessParameter = containingFitModel.sharpnessParameter;
			fp.saveApfit = amplitudeParameter.pfit;
			fp.saveWpfit = widthParameter.pfit;
			// Searching sharpness in place of intensity when amplitude and width are both fitted;
			// resetFittingParameters undoes this.
			if (fp.saveApfit & fp.saveWpfit) {
				// amplitude and width both fitted
				fp.pfit = true;			// can't fool me!
				// Set model properly
				containingFitModel.intensitySharpnessMode = true;
				amplitudeParameter.pfit = false;
				widthParameter.pfit  = false;
				sharpnessParameter.pfit = true;
			} else {
				// Alter calculation.
				if (fp.saveApfit) {
					// Intensity limits from the amplitude limits
					amplitudeParameter.pb = amplitudeParameter.lowerUncertaintyField.getDoubVal(0.0);
					containingFitModel.calcIntIntensity();
					fp.lowerUncertaintyField.resetValue(fp.pb);
					amplitudeParameter.pb = amplitudeParameter.upperUncertaintyField.getDoubVal(0.0);
					containingFitModel.calcIntIntensity();
					fp.upperUncertaintyField.resetValue(fp.pb);
					amplitudeParameter.pb = amplitudeParameter.bestFitValue;
				} else
				if (fp.saveWpfit) {
					// Intensity limits from the width limits
					widthParameter.pb = widthParameter.lowerUncertaintyField.getDoubVal(0.0);
					containingFitModel.calcIntIntensity();
					fp.lowerUncertaintyField.resetValue(fp.pb);
					widthParameter.pb = widthParameter.upperUncertaintyField.getDoubVal(0.0);
					containingFitModel.calcIntIntensity();
					fp.upperUncertaintyField.resetValue(fp.pb);
					widthParameter.pb = widthParameter.bestFitValue;
				}
			}
		}
	}

	// Given the goodness-of-fit parameters, and a determination of whether we are
	// searching up or down, find a multi-parameter based error bar.
	private void findTheLimit(int nparameter,
			double jumpsign,
		 	double phiMaximumDelta,
			double phiOptimumDelta,
			double phiStart) {

		fitParameter fp = fpar[nparameter];
		int progressPosition = 0;

		// Display proper overall progress through the fitParameter list
		if (getNadj() >= 1)
			progressPosition = (100 * nparameter)/nmax;

		// Start with the fit values
		for (int j=0; j < nmax; j++)
			fpar[j].pb = fpar[j].bestFitValue;
		// ste=0.5 gives a first jump of 0.1 in the direction of jumpsign.
		double startJumpValue = fp.ste * jumpsign / 5.0;		// Initial guess
		double jumpValue = startJumpValue;
		// Loop to find the delta squared
		for (int k=0; k < phiSearchIterations; k++) {
			// Step the parameter until phi lies between the optimum and maximum delta
			for (int l = 0; l < mpebCalcIterations; l++) {
				fp.pb = fp.pb + jumpValue;
				double phiFoundDelta = sumsq() - phiStart; // Hone in on optimum solution
				if (phiFoundDelta > phiMaximumDelta) {
					// Too far out there
					fp.pb = fp.pb - jumpValue;
					jumpValue = jumpValue / 2.0;	// Go halfway
				} else
				if (phiFoundDelta > phiOptimumDelta) {
					// Yahoo!  We found it!
					break;
				}
				if (l >= (mpebCalcIterations -1)) {
					// Bounds are approached too slowly, signal error condition
					k = phiSearchIterations;
					mpebError = true;
				}
			}
			// Phi is good, now make sure the other parameters are also good
			if (getNadj() >= 1) {
				if (abortFlag)
					return;
				boolean fitWorkedBefore = fitWorked;
				doFit(false, false, false, progressPosition);
				fitWorked = fitWorkedBefore;
			}
			// Calculate the fit Delta value again
			double phiFoundDelta = sumsq() - phiStart;
			// The refit may lower phi again; if it does, stepping resumes from the current value.
			if (phiFoundDelta >= phiOptimumDelta)
				break;					// It really is the optimum case
			// Optimal case is no longer best bet, need to continue search
			if (k >= (phiSearchIterations -1))
				mpebError = true;
		}

		// End of the optimum search, need to record the value
		String str1 = "Could not establish multi-parameter";
		String str2 = "\nlimit for " + fp.parmName + "\n";
		if (jumpsign < 0.0) {
			if (mpebError)
				appendMessageText(str1 +" lower" + str2);
			else
				fp.lowerUncertaintyField.resetValue(fp.pb);
		} else {
			if (mpebError)
				appendMessageText(str1 +" upper" + str2);
			else
				fp.upperUncertaintyField.resetValue(fp.pb);
		}
		// Cleared so that one failed limit does not mark the next search.
		mpebError = false;
	}

	private void resetFittingParameters(int nparameter) {
		fitParameter fp = fpar[nparameter];
		if (fp.isIntensityParameter) {
			fitModel containingFitModel = fp.containingFitModel;
			containingFitModel.amplitudeParameter.pfit = fp.saveApfit;
			containingFitModel.widthParameter.pfit = fp.saveWpfit;
			containingFitModel.intensitySharpnessMode = false;
			containingFitModel.sharpnessParameter.pfit = false;
		}
		// Intensity parameters always end with pfit false, matching calculateStandardErrors.
		fp.pfit = true;					// Reset from false setting
		if (fp.isIntensityParameter)
			fp.pfit = false;
	}

	/**
	 * Rebuilds and rescales matrix on every call, overwriting it and zeroing phi.
	 */
	public double getAij(int i, int j) {
		newa();
		scale();
		return matrix[i][j];
	}

	private void showCorrelations() {
		if (correlationDisplayer == null)
			return;
		newa();									// Generate the "a" matrix
		scale();								// Normalized to correlation matrix

		int nc = 0;								// Count number of fitted params
		for (int i=0; i < nmax; i++) {
			if (fpar[i].pfit)
				nc++;
		}
		if (nc <= 0) return;					// Nothing fitted, nothing to show
		nc++;									// One more for parameter names

		String[] columnNames = new String[nc];
		columnNames[0] = " ";					// No name for the first column
		int ii = 1;								// First param to the right of col 0
		for (int i=0; i < nmax; i++)			// Generate the names of those used
			if (fpar[i].pfit)
				columnNames[ii++] = fpar[i].parmName;

		// correlations matrix
		Object [][] data = new String[nc-1][nc];
			                     // one row per fitted param, extra column for names
		int ii1 = 0;
		for (int i=0; i < nmax; i++) {
			if (fpar[i].pfit) {
				data[ii1][0] = fpar[i].parmName;	// Params names on left
				int jj = 1;
				for (int j=0; j < nmax; j++) {
					if (fpar[j].pfit) {
						data[ii1][jj++]=" "+corformat.format(matrix[i][j])+" ";
					}
				}
				ii1++;
			}
		}
		correlationDisplayer.showTable(new JTable(data, columnNames));
	}

	// BEGIN TABLE OF MULTI LINES
	public void datprint() {
		if (dataArea == null) return;

		dataArea.setText(
			"      X                   Y                 M" +
			"                  W             (M-D)*W\n");
		for (int  i=0; i < dA.getNData(); i++) {			// Fill data and differences
			// re is overwritten here with (m - y)*w for display, matching the column header.
			dp[i].re = (dp[i].m-dp[i].y) * dp[i].w;
			dataArea.safelyAppend(
				dataNumberFormat(dp[i].x) +
				dataNumberFormat(dp[i].y) +
				dataNumberFormat(dp[i].m) +
				dataNumberFormat(dp[i].w) +
				dataNumberFormat(dp[i].re) + "\n");
		}
		dataArea.setCaretPosition(0);	// Go back to the top
	}

	// Formats a number for the data table
	private String dataNumberFormat(double val) {
		// Returns string padded with blanks to at least 14 characters
		String formatted =" ";
		// Old style FORTRAN sign cushion
		if (val >= 0.0) formatted += " ";
		formatted += numformat.format(val);
		while (formatted.length() < 14)
			formatted += " ";
		return formatted;
	}

	public void setCorrelationFrameVisible(boolean tf) {
		if (correlationDisplayer != null)
			correlationDisplayer.showWindow(tf);
	}

	private boolean cleandone = false;

	/**
	 * Runs once. Fitting methods read model, fpar and dA, so they cannot be used after this.
	 */
	public void cleanup() {
		if (cleandone) return;
		cleandone = true;
		model = null;			// Fit model
		fpar = null;			// List of parameters
		dp = null;
		secondMessageArea = null;
		dataArea = null;
		dA = null;
	}
}
