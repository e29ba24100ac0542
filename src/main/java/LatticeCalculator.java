/*
 * Backs every lattice peak calculator: it builds a Swing window of lattice-parameter rows and
 * action buttons, turns the plotted axis range into a Q window (qMin, qMax), and from that window
 * sets the slider limits of the lattice lengths. Subclasses supply the lattice parameters, the
 * reciprocal-lattice maths and the peak list. They call the shared helpers here for reciprocal
 * vector lengths, index-range estimates and selection rules. sendToPlotImage converts the peaks to
 * the plot's axis units, hides peaks that coincide and hands the rest to the plot and to the image
 * ring overlay. initialize must run first: it calls symmetryInitialize, which must leave all six
 * lattice fields non-null because the layout code dereferences each one. cleanup nulls the shared
 * state, and the cleandone flag then makes the public entry points return early.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.WindowConstants;

/**
 * Abstract base class for the individual types of lattices, from which they inherit all the
 * basic features.
 */
public abstract class LatticeCalculator extends SqGlassFrame implements ActionListener {

	private static final long serialVersionUID = 222L;

	/**
	 * Starting value for the lowest-Q search in getMaxIndex, so that the first computed Q always
	 * replaces it.
	 */
	private static final double HUGENUMBER = 1.0e+20;
	
	/**
	 * Added to the coincidence tolerance in sendToPlotImage so the tolerance stays above zero when
	 * qMin + qMax is zero.
	 */
	protected static final double VERYSMALL = 1e-20;
	
	/**
	 * Floor for the Q spacing in resetPlotLimits, so the later division 4π/delta always has a
	 * positive divisor.
	 */
	protected final static double SMALLESTPOSSIBLEQ = 0.000000001;
	
	/**
	 * Keeps the Q spacing in resetPlotLimits at least qMax/20. For example, with qMax = 3 the
	 * spacing cannot fall below 0.15.
	 */
	protected final static double BIGGESTQMAXQMINRATIO = 20.0;
	
	//2D
	protected static String LAMELLAR="Lamellar";
	protected static final String SQUARE = "Square"; 
	protected static final  String SIMPLERECTANGULAR = "Simple Rectangular";
	protected static final String RHOMBOHEDRAL = "Rhombohedral";
	protected static final String OBLIQUE = "Oblique";
	
	//3D
	protected static final String SIMPLECUBIC = "Simple Cubic";
	protected static final String FCCNAME = "Face Centered Cubic";
	protected static final String BCCSTRING = "Body Centered Cubic";
	protected static final String STSTRING = "Simple Tetragonal";
	protected static final String CTS = "Centered Tetragonal";
	protected static final String SOS = "Simple Orthorhombic";
	protected static final String BASECOS = "Base Centered Orthorhombic";
	protected static final String FCOS = "Face Centered Orthorhombic";
	protected static final String BODYCOS = "Body Centered Orthorhombic";
	protected static final String SMS = "Simple Monoclinic";
	protected static final String CMS = "Centered Monoclinic";
	protected static final String HTDS = "Hexagonal (3D)";
	protected static final String TRIGS = "Trigonal";
	/**
	 * initialize compares TRICLS + latticeString with getLatticeTypeString to decide whether the
	 * Autoindex button is added.
	 */
	protected static final String TRICLS = "Triclinic";
	
	/**
	 * Sets the coincidence tolerance in sendToPlotImage to 0.1% of qMin + qMax.
	 */
	protected final static double SMALLFRACTION = 0.001;
	
	protected final static int MAXIMUMPEAKCOUNT = 5000;
	
	/**
	 * Receives the Refresh, Reset and Clear actions and value-change notices, and removes the
	 * peaks. cleanup sets it to null.
	 */
	protected SqPowderIndexer sqPowderIndexer;
	
	/**
	 * Text pieces used to build labels and descriptions; latticeString also takes part in the
	 * triclinic check in initialize.
	 */
	protected static final String equalsWithSpaces = " = ";
	protected final static String crNewLine = "\r\n";
	protected static final String APARAMETER = "a";
	protected static final String BPARAMETER = "b";
	protected static final String CPARAMETER = "c";
	protected static final String ALPHA = "Alpha";
	protected static final String BETA = "Beta";
	protected static final String GAMMA = "Gamma";
	protected static final String calculatePeakPositions = "Calculate Peak Positions For ";
	protected static final String latticeString = "  Lattice";
	protected static final String latticeStringPeriod = "  Lattice.\n";
	protected static final String latticeEquals = "Lattice = ";
	protected static final String NO_SELECTION_RULES = "No Selection rules.\n";
	protected final static String H_PLUS_K_EVEN_RULE = "Selection Rule: H+K even.\n";
	protected final static String HKL_ALL_EVEN_ALL_ODD = "HKL all even or all odd.\n";
	protected final static String H_PLUS_K_PLUS_L_EVEN = "H+K+L even.\n";
	
	/**
	 * Used in resetPlotLimits, where a lattice length and a Q value are related through 2π.
	 */
	protected final static double TWOPI = 2.0*Math.PI;
	
    /**
     * Grid that holds the description, picture, parameter rows and buttons; closeWindow empties it
     * and sets it to null.
     */
    private GriddedPanel calcPanel;
    
   	private static Font medf = SqFont.medFont;
	
	//lattice Parameters
	protected LatticeParameter latticeA;
	protected LatticeParameter latticeB;
	protected LatticeParameter latticeC;
	protected LatticeAngle latticeAlpha;
	protected LatticeAngle latticeBeta;
	protected LatticeAngle latticeGamma;
	
	//reciprocal lattice Parameters
	protected double aStar;
	protected double bStar;
	protected double cStar;
	protected double alphaStar;
	protected double betaStar;
	protected double gammaStar;
	
	protected double cosAlphaStar;
	protected double cosBetaStar;
	protected double cosGammaStar;

	protected SqTextArea descriptionArea;
	
	/**
	 * Grid row counter for the main panel: rows 0 and 1 hold the description and the headers, each
	 * used parameter takes one row, and the buttons share the row after the last parameter.
	 */
	private int setupFrameIndex = 0;
	
	private SqJButton refreshButton;
	private SqJButton resetButton;
	private SqJButton clearButton;
	private SqJButton changeLimitButton;
	private SqJButton autoIndexButton;

	/**
	 * Q window taken from the plot axes by resetPlotLimits. It is read by testQOutOfRange,
	 * getMaxIndex and the coincidence tolerance, and it stays 0 until resetPlotLimits finds radial
	 * data.
	 */
	protected double qMin;
	protected double qMax;
	
	/**
	 * Current Miller indices; the selection-rule helpers read their value fields, so set them
	 * before calling checkHKLRule.
	 */
	public MillerIndex h = new MillerIndex();
	public MillerIndex k = new MillerIndex();
	public MillerIndex l = new MillerIndex();
	
	/**
	 * When checked, resetPlotLimits returns early, so manually set ranges survive a plot change;
	 * it is shown in the limit dialog.
	 */
	protected JCheckBox stickyBox = new JCheckBox("Use these always?", false);
	
	/**
	 * Context popups attached as mouse listeners to the labels and fields in the main panel and in
	 * the limit dialog.
	 */
	protected SqPopup diffPanelPopup;
	protected SqPopup limitPopup;
	
	/**
	 * An abstract class to form the basis of all peak calculators
	 */
	public LatticeCalculator() {
		super();
	}

	/**
	 * Each factory returns a new, unbuilt calculator; its window and parameters exist only after
	 * initialize is called.
	 */
	public static LatticeCalculator getLamellar() {
		LamellarCalculator c = new LamellarCalculator();
		return c;
	}

	public static LatticeCalculator getSquare() {
		SquareCalculator c = new SquareCalculator();
		return c;
	}

	public static LatticeCalculator getSimpleRectangular() {
		SimpleRectangularCalculator c = new SimpleRectangularCalculator();
		return c;
	}
	
	public static LatticeCalculator getCenteredRectangular() {
		CenteredRectangularCalculator c = new CenteredRectangularCalculator();
		return c;
	}
	
	public static LatticeCalculator getHexagonal2D() {
		Hexgonal2DCalculator c = new Hexgonal2DCalculator();
		return c;
	}
	
	public static LatticeCalculator getRhombohedral() {
		RhombohedralCalculator c = new RhombohedralCalculator();
		return c;
	}
	
	public static LatticeCalculator getOblique() {
		ObliqueCalculator c = new ObliqueCalculator();
		return c;
	}

	public static LatticeCalculator getSimpleCubic() {
		SimpleCubicCalculator c = new SimpleCubicCalculator();
		return c;
	}
	
	public static LatticeCalculator getFaceCenteredCubic() {
		FaceCenteredCubicCalculator c = new FaceCenteredCubicCalculator();
		return c;
	}
	
	public static LatticeCalculator getBodyCenteredCubic() {
		BodyCenteredCubicCalculator c = new BodyCenteredCubicCalculator();
		return c;
	}
	
	public static LatticeCalculator getSimpleTetragonal() {
		SimpleTetragonalCalculator c = new SimpleTetragonalCalculator();
		return c;
	}

	public static LatticeCalculator getCenteredTetragonal() {
		CenteredTetragonalCalculator c = new CenteredTetragonalCalculator();
		return c;
	}
	
	public static LatticeCalculator getSimpleOrthorhombic() {
		SimpleOrthorhombicCalculator c = new SimpleOrthorhombicCalculator();
		return c;
	}
	
	public static LatticeCalculator getBaseCenteredOrthorhombic() {
		BaseCenteredOrthorhombicCalculator c = new BaseCenteredOrthorhombicCalculator();
		return c;
	}
	
	public static LatticeCalculator getFaceCenteredOrthorhombic() {
		FaceCenteredOrthorhombicCalculator c = new FaceCenteredOrthorhombicCalculator();
		return c;
	}
	
	public static LatticeCalculator getBodyCenteredOrthorhombic() {
		BodyCenteredOrthorhombicCalculator c = new BodyCenteredOrthorhombicCalculator();
		return c;
	}

	public static LatticeCalculator getSimpleMonoclinic() {
		SimpleMonoclinicCalculator c = new SimpleMonoclinicCalculator();
		return c;
	}

	public static LatticeCalculator getCenteredMonoclinic() {
		CenteredMonoclinicCalculator c = new CenteredMonoclinicCalculator();
		return c;
	}
	
	public static LatticeCalculator getHexagonal3D() {
		Hexagonal3DCalculator c = new Hexagonal3DCalculator();
		return c;
	}
	
	public static LatticeCalculator getTrigonal() {
		TrigonalCalculator c = new TrigonalCalculator();
		return c;
	}
	
	public static LatticeCalculator getTriclinic() {
		TriclinicCalculator c = new TriclinicCalculator();
		return c;
	}
	
	//////////////////////////////////////////////////////////////////////////
	///////////////////ABSTRACT METHODS///////////////////////////////////////
	//////////////////////////////////////////////////////////////////////////
	
	//If you make a new type of Lattice Calculator, you will have to implement these methods
	//getLatticeTypeString
	// Symmetry Initialize
	//description initialize
	//getParameterValueDescription
	//updateVariables
	//calculateReciprocalLattice
	//calculateIndexRanges
	//calculatePeaks
	//calculateQMagnitude
	//getPictureName
	
	protected boolean areVariablesInitialized = false;

	/**
	 * False before symmetryInitialize has run and again after cleanup has nulled the parameters.
	 */
	protected boolean areVariablesGood() {
		
		//are these variables still in the garbage collector or not
		if (latticeA == null || latticeB == null || latticeC == null || latticeAlpha == null || latticeBeta == null || latticeGamma == null )
			return false;
			
		return areVariablesInitialized;
	}
	/**
	 * Returns the String describing the type of Lattice
	 */
	abstract String getLatticeTypeString();

	
	abstract void symmetryInitialize();

	abstract void descriptionInitialize();
	/**
	 * Returns String describing values of the lattice parameters
	 */
	abstract String getParameterValueDescription();
	
	/**
	 * Updates the a,b,c, alpha, beta gamma variables when change has been made to the Parameter Values
	 */
	protected abstract void updateVariables();
	
	/**
	 * Calculates the reciprocal lattice parameters based on current a,b,c, alpha, beta, gamma
	 */
	protected abstract void calculateReciprocalLattice();
	
	/**
	 * Calculates the ranges for the integer miller indexes h, k, l.
	 */
	protected abstract void calculateIndexRanges();
	/**
	 * Calculates the Q values of every allowable peak in the range qMin to qMax.
	 */
	protected abstract void calculatePeaks();
	/**
	 * Calculates the Q magnitude based upon the indices and the reciprocal lattice variables
	 */
	protected abstract double calculateQMagnitude();
	
	/**
	 * Returns the name of the picture file to associate with this lattice 
	 */
	protected abstract String getPictureName();
	
	////////////////////////////////////////////////////////////////////////

	public void initialize(dataFrame frame, SqPowderIndexer indexer) {

		// The frame reference is needed before the layout below, which reads its stored window
		// location and platform flag.
		currentDataFrame = frame;
		sqPowderIndexer = indexer;
		
	    //Lattice Parameters
		symmetryInitialize();
		// Set only after symmetryInitialize, so areVariablesGood cannot report true before the
		// subclass parameters exist.
		areVariablesInitialized = true;
		
        //top area on frame
        descriptionArea = new SqTextArea();
        descriptionArea.setEditable(false);
    	descriptionArea.setFont(medf);
        descriptionInitialize();
        
        // The location is restored from the data frame, and the listener writes each move back, so
        // the next calculator opens where this one was.
        setLocation( currentDataFrame.getLatticeFrameLocation() );
        
        addComponentListener(
      		  new ComponentAdapter() { 
      		    public void componentMoved(ComponentEvent e) {
                    currentDataFrame.setLatticeFrameLocation(getLocation());
      		    }
      		  });
        
    	
        Dimension d = FramePositionRepository.latticeCalculatorFrameSize;

		//remove the platform-specific space under the window
		int height = d.height;
		// The window loses one platform bottom space here, and the panel loses a second one below,
		// so the panel ends one bottom space shorter than the window.
		if(frame.isMac() == false) height -= FramePositionRepository.pcTabbedPaneSpaceBottom;
		else height -= FramePositionRepository.macTabbedPaneSpaceBottom;
		
		int width = d.width;

		setSize(width, height);
		
		//content Pane
        Container calcContent = getContentPane();
        calcContent.setBackground(Color.white);
        // With a null layout the only placement calcPanel gets is its explicit setBounds call
        // below.
        calcContent.setLayout(null);
		          
        //main panel
        calcPanel = new GriddedPanel(0.3,0.3,13,10);
		
		if(frame.isMac() == false ) height -= FramePositionRepository.pcTabbedPaneSpaceBottom;
		else height -= FramePositionRepository.macTabbedPaneSpaceBottom;
        calcPanel.setBounds(0,0,width,height);
        calcPanel.setInsets(new Insets(1, 1, 1, 1));
        
    	//popup preparation for fitting
  	    diffPanelPopup = new SqPopup(calcPanel, "Calculate Peak Positions", "cm_diffpanel.html");
  	    
        calcPanel.addComponentAtPositionAndWidth(descriptionArea,0, 0, 3);
        try {
        	// getResource yields null for a missing picture, and ImageIcon then throws the
        	// NullPointerException caught below, so no icon label is added.
        	ImageIcon icon = new ImageIcon(getClass().getResource("/resources/latticepictures/"+getPictureName()));
        	JLabel iconLabel = new JLabel("", icon, JLabel.CENTER);
        	calcPanel.addComponentAtPositionAndWidth(iconLabel, 3, 0, 0);
        }catch (NullPointerException e) {
        	//if no image file found, the picture stays blank
        }
     
        calcPanel.addComponentAtPositionAndWidth(new SqLabel("Variable"), 0, 1, 1);
        calcPanel.addComponentAtPositionAndWidth(new SqLabel("Value"), 1, 1, 1);
        
        // Parameter rows start below the description row and the header row.
        setupFrameIndex = 2;
        
        // Fixed row order a, b, c, Alpha, Beta, Gamma; addParameterWidget skips unused variables
        // without taking a row.
        addParameterWidget(latticeA);
        addParameterWidget(latticeB);
        addParameterWidget(latticeC);
        addParameterWidget(latticeAlpha);
        addParameterWidget(latticeBeta);
        addParameterWidget(latticeGamma);
       
        refreshButton = new SqJButton("Refresh", "Refresh indexing lines on the plot");
        refreshButton.addActionListener(this);
        
        // All buttons go on the single row after the last parameter, in columns 0 to 4.
        calcPanel.addComponentAtPositionAndWidth(refreshButton, 0,setupFrameIndex,1);
        resetButton = new SqJButton("Reset Limits", "Estimate new lattice limits from plotted values");
        resetButton.addActionListener(this);
        calcPanel.addComponentAtPositionAndWidth(resetButton, 1,setupFrameIndex,1);
        clearButton = new SqJButton("Clear", "Stop putting lines on the plot");
        clearButton.addActionListener(this);
        calcPanel.addComponentAtPositionAndWidth(clearButton, 2,setupFrameIndex,1);
        changeLimitButton = new SqJButton("Change Limits", "Manually fix the variable ranges");
        changeLimitButton.addActionListener(this);
        calcPanel.addComponentAtPositionAndWidth(changeLimitButton,3, setupFrameIndex,1);
        // For the triclinic lattice autoIndexButton stays null and the row counter is not
        // advanced, so actionPerformed never matches that branch.
        if ( ! this.getLatticeTypeString().equals(TRICLS + latticeString) ) {
            autoIndexButton = new SqJButton("Autoindex", "Use brute force searcg to suggest a solution");
            autoIndexButton.addActionListener(this);
            calcPanel.addComponentAtPositionAndWidth(autoIndexButton,4, setupFrameIndex++,1);
        }
        
        calcPanel.addSpaceAtBottomRight();          
        calcContent.add(calcPanel);

		// Sets qMin, qMax and the length slider limits. It changes nothing when the plot has no
		// radial data or the sticky box is checked.
		resetPlotLimits();
		
		implementThisWindow(true);
	}
	
	//////////////////////////////
	///getters
	/////////////////////////////
	
	public LatticeParameter getLatticeA() {
		return latticeA;
	}

	public LatticeParameter getLatticeB() {
		return latticeB;
	}

	public LatticeParameter getLatticeC() {
		return latticeC;
	}

	public LatticeAngle getLatticeAlpha() {
		return latticeAlpha;
	}

	public LatticeAngle getLatticeBeta() {
		return latticeBeta;
	}

	public LatticeAngle getLatticeGamma() {
		return latticeGamma;
	}

	public void closeWindow() {
		// Makes repeated calls no-ops once cleanup has run.
		if (cleandone) return;
	    closeAutoIndexer();
		// Must come before cleanup, which nulls currentDataFrame; the frame deregisters this
		// window by its title.
		currentDataFrame.deleteWindow(this.getTitle(), this);
		calcPanel.removeAll();
		calcPanel = null;
		cleanup();
		dispose();
		
	}
	

	private void addParameterWidget(LatticeVariable var) {
		// Adds one row per used variable: a name label, the number field and, only for adjustable
		// variables, a slider. Unused variables take no row.
		if (var.isUsed == false) return;
		
		JLabel componentLabel = new JLabel(var.getName());
		calcPanel.addComponentAtPositionAndWidth(componentLabel,0, setupFrameIndex, 1);
		componentLabel.addMouseListener(diffPanelPopup);
		
		Component varNumField = var.getNumField();
		calcPanel.addComponentAtPositionAndWidth(varNumField,1, setupFrameIndex, 1);
		varNumField.addMouseListener(diffPanelPopup);
		
		if (var.isVariable == true) {
			calcPanel.addComponentAtPositionAndWidth(var.getSlider(), 2,setupFrameIndex, 0);
		}
		
		setupFrameIndex ++;
	}
	
	protected LatticeParameter createLatticeParameter(String name, boolean isUsed, boolean isVariable) {
		
		// Lengths all start from the same constructor arguments; resetPlotLimits later replaces
		// their slider limits with limits derived from the plot.
		LatticeParameter lp = new LatticeParameter(this, name, 1.0, 2.0, 0.0, isUsed, isVariable);
		return lp;
	}
	
	protected LatticeParameter createALatticeParameter(boolean isUsed, boolean isVariable) {
		return createLatticeParameter(APARAMETER, isUsed, isVariable);
	}

	protected LatticeParameter createBLatticeParameter(boolean isUsed, boolean isVariable) {
		return createLatticeParameter(BPARAMETER, isUsed, isVariable);
	}

	protected LatticeParameter createCLatticeParameter(boolean isUsed, boolean isVariable) {
		return createLatticeParameter(CPARAMETER, isUsed, isVariable);
	}
	
	protected LatticeAngle createLatticeAngle(String name, double value, boolean isUsed, boolean isVariable) {
		LatticeAngle la = new LatticeAngle(this, name, value, 135.0, 45.0, isUsed,isVariable );
		return la;
	}
	
	protected LatticeAngle createAlphaLatticeAngle(double value, boolean isUsed, boolean isVariable) {
		return createLatticeAngle(ALPHA, value, isUsed, isVariable);
	}

	protected LatticeAngle createBetaLatticeAngle(double value, boolean isUsed, boolean isVariable) {
		return createLatticeAngle(BETA, value, isUsed, isVariable);
	}

	protected LatticeAngle createGammaLatticeAngle(double value, boolean isUsed, boolean isVariable) {
		return createLatticeAngle(GAMMA, value, isUsed, isVariable);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Buttons are told apart by identity, so each must be the same instance created in
		// initialize.
		Object source = e.getSource();
		if (source == this.refreshButton) {
			sqPowderIndexer.setRefreshButton();
		} else if (source == this.resetButton) {
			sqPowderIndexer.setResestButton();
		} else if (source == this.clearButton) {
			sqPowderIndexer.setClearButton();
		} else if (source == this.changeLimitButton) {
			showLimitDialog();
		} else if (source == this.autoIndexButton) {
			showAutoIndexBox();
		}
		
	}

	public void notifyValueChanged() {
		// The derived variables are updated first so that the indexer's recalculation sees the new
		// values.
		updateVariables();
		sqPowderIndexer.notifyLatticeParameterValueChanged();
	}
	
	public void resetPlotLimits() {
		// The Q window is taken from the current plot axes, and from it the slider limits of the
		// lattice lengths are set. It returns early after cleanup, without radial data, or when
		// the sticky box keeps manual ranges.
		if (cleandone) return;
		
	    SqPlotImage plotimage = currentDataFrame.getPlotImagePanel();
	    SqData sqdata = currentDataFrame.getSqData();		
		
		//need to retrieve Q limits from the plot
		if (areThereDataToPlot() == false){
			return;
		}
		
		if (stickyBox.isSelected()  == true) {
			return;
		}

		//get Q values of axes
		String variableName = plotimage.getVariableName();
		
		double lowVal = plotimage.getLowVal();
		double highVal = plotimage.getHighVal();
		
		// Q axes are used as they are, Q² axes through a square root, and any other axis is read
		// as two-theta and converted by the data object.
		if (variableName.equals(SqLimit.QNameString)) {
			qMin = lowVal;
			qMax = highVal;
		} else if (variableName.equals(SqLimit.QSquareNameString)) {
			qMin = Math.sqrt(lowVal);
			qMax = Math.sqrt(highVal);
		} else {
			//grab the two values of the 2Theta axis
			qMin = sqdata.tThetaToQ(lowVal);
			qMax = sqdata.tThetaToQ(highVal);
		}
		
		// Example: with qMin = 0.5 and qMax = 3, delta starts at 2.5, is capped to qMin = 0.5, and
		// stays 0.5 because that is above qMax/20 = 0.15.
		double delta = Math.abs(qMax - qMin);
		//delta is no larger than qMin
		if (qMin  < delta) delta = qMin;
		
		//but at least a fixed fraction of qMax
		double lowestQ = qMax/BIGGESTQMAXQMINRATIO;
		if (delta <  lowestQ) delta = lowestQ;
		
		//A large delta Q will induce the indexer to make many peaks, a 0 for delta will induce weirdness
		//This defines the lowest acceptable delta
		if (delta < SMALLESTPOSSIBLEQ) delta = SMALLESTPOSSIBLEQ;
			
		double aRecipLow = 1.0;
		double aRecipHigh = 0.0;
		try {
			// The larger value, 4π/delta, bounds the lengths from one side and 2π/qMax/5 from the
			// other. With delta = 0.5 and qMax = 3 these are 25.13 and 0.4189, which the rounding
			// below turns into 30 and 0.4.
			aRecipLow = TWOPI*2.0/delta;
			aRecipHigh =TWOPI/qMax/5.0;
			
			SqMath math = new SqMath();
			
			//round the upper limit up and the lower limit down to the leading digit
			double iLog = Math.pow(10,Math.floor(math.log10(aRecipLow)));
			aRecipLow = iLog*Math.ceil(aRecipLow/iLog);
			double jLog = Math.pow(10,Math.floor(math.log10(aRecipHigh)));
			aRecipHigh = jLog*Math.floor(aRecipHigh/jLog);
		} catch (ArithmeticException e) {
			
		}
		
		// The same limits go to a, b and c whether or not a lattice uses them, with the larger
		// value passed first.
		latticeA.resetSliderMaxMin(aRecipLow, aRecipHigh);
		latticeB.resetSliderMaxMin(aRecipLow, aRecipHigh);
		latticeC.resetSliderMaxMin(aRecipLow, aRecipHigh);
	}

	protected boolean areThereDataToPlot(){
		// Data count only when the plot has fitting data and is radial; peaks and limits are tied
		// to a two-theta or Q axis.
		SqPlotImage plotimage = currentDataFrame.getPlotImagePanel();

		dataArray data = plotimage.getDataForFitting();
		if (data == null || data.getNData() <=0) return false;
			
		if (! currentDataFrame.getPlotImagePanel().getIsRadial()) {
			//plot must be 2theta or Q
			return false;
		}
			
		return true;
	}
	
	public boolean testQOutOfRange(double val) {
		
		// Strict comparisons: a value equal to qMin or qMax counts as in range.
		if (val < qMin) return true;
		if (val > qMax) return true;
		return false;
		
	}

	
	/**
	 * Length of h·a* + k·b* by the law of cosines. Example: unit lengths, h = k = 1 and cos = −0.5
	 * give sqrt(1 + 1 − 1) = 1.
	 */
	protected double lengthOfTwoVectors(int hIndex, double aLength, int kIndex, double bLength, double cosGammaStar) {
		double astarLength = aLength * hIndex;
		double bstarLength = bLength* kIndex;
		return Math.sqrt( astarLength * astarLength + bstarLength * bstarLength + 2.0 * astarLength * bstarLength * cosGammaStar) ;
		
	}
	
	/**
	 * Three-dimensional version: squared lengths plus twice each cross term, with the cosine
	 * between the two vectors of that pair.
	 */
	protected double lengthOfThreeVectors(int hIndex, double aLength, int kIndex, double bLength, int lIndex, double cLength, double cosGammaStar, double cosAlphaStar, double cosBetaStar) {
		double astarLength = aLength * hIndex;
		double bstarLength = bLength * kIndex;
		double cstarLength = cLength * lIndex;
		double rstar = astarLength * astarLength + bstarLength * bstarLength + cstarLength * cstarLength;

		rstar += 2.0 * astarLength * bstarLength * cosGammaStar;
		rstar += 2.0 * bstarLength * cstarLength * cosAlphaStar;
		rstar += 2.0 * cstarLength * astarLength * cosBetaStar;
		
		return  Math.sqrt(rstar);
		
	}
	
	protected int getMaxIndex(double firstVec, double secVec, double cosGamStar) {
		
		try {
			// Baseline: the number of first-vector steps needed to reach qMax. Example: qMax = 3
			// and firstVec = 1 give 3.
			int startingIndex = (int) Math.ceil(qMax / firstVec);			
			
			int savIndex = startingIndex;
			double lowestQ = HUGENUMBER;
			//do an estimate for Min index
			for (int secondIndex = 1; secondIndex < 10; secondIndex++) {
				// Example: secVec = 1, cos = −0.5 and firstVec = 1 give Math.round(−0.5) = 0, so
				// savIndex stays below 3 and the baseline 3 is returned.
				int firstIndex =(int) Math.round(secVec*cosGamStar/firstVec);
			
				double newQ = lengthOfTwoVectors(firstIndex, firstVec, secondIndex, secVec, cosGamStar);
				if (newQ < lowestQ) {
					lowestQ = newQ;
					savIndex = Math.abs(firstIndex);
				}				
			}
				
			// The larger of the baseline and the first index at the lowest Q found is returned.
			if (savIndex > startingIndex)
				return savIndex;
			else 
				return startingIndex;

		} catch (ArithmeticException e) {
		}

		return 1;
	}
	
	protected int getMaxIndex(double firstVec, double secVec, double cosGamStar, double thirdVec, double cosBetStar, double cosAlpStar) {
		
		try {
			int startingIndex = (int) Math.ceil(qMax / firstVec);		
			int savIndex = startingIndex;
			double lowestQ = HUGENUMBER;
			
			for (int secondIndex = 1; secondIndex < 5; secondIndex++) {
				for (int thirdIndex = 1; thirdIndex < 5; thirdIndex++) {
					
					// Nearest integer first index for the combined projection of the other two
					// vectors onto the first, scanned over small second and third indices.
					int firstIndex =(int) Math.round((secVec*cosGamStar + thirdVec*cosBetStar)/firstVec);
					double newQ = lengthOfThreeVectors(firstIndex, firstVec, secondIndex,secVec, thirdIndex,thirdVec,cosGamStar, cosAlpStar,cosBetStar );
					if (newQ < lowestQ) {
						lowestQ = newQ;
						savIndex = Math.abs(firstIndex);
					}
				}				
			}					

			if (savIndex > startingIndex)
				return savIndex;
			else 
				return startingIndex;
			
		} catch (ArithmeticException e) {
		}

		return 1;
	}
	
	/**
	 * Sends the calculated lines to the plot image
	 * Calibration plots need to be converted to different scale first
	 * @param peaklist
	 */
	protected void sendToPlotImage(ArrayList <IndexedPeak>peaklist)  {
		SqPlotImage plotimage = currentDataFrame.getPlotImagePanel();

		// A null or empty list clears the plotted lines instead of drawing nothing.
		if (peaklist == null) {
			removePeaks();
			return;
		}
		if (peaklist.size() <= 0) {
			removePeaks();
			return;
		}
		
		SqData sqdata = currentDataFrame.getSqData();
		// Without radial data the plot is left as it is, with neither new nor removed lines.
		if (areThereDataToPlot() == false) {
			return;
		}	
		
		boolean isLogAxis = plotimage.isXAxisLogarithmic();

		String variableName = plotimage.getVariableName();
		
		boolean squareQ = false;
		boolean toAngle = false;
		// Only a Q² axis and an axis named exactly "2Theta" trigger conversion; any other name is
		// treated as Q.
		if (variableName.equals(SqLimit.QSquareNameString)) {
			squareQ = true;
		}else if (variableName.equals("2Theta")) {
			toAngle = true;
		}
		
		//0.1 percent criterion
		double smallCriterion = Math.abs(qMin+ qMax)*SMALLFRACTION + VERYSMALL;
		
		for (int i =0; i < peaklist.size(); i++) {
			IndexedPeak pki = peaklist.get(i);
			
			// qvalue keeps Q and ttvalue keeps two-theta, while value becomes the axis coordinate;
			// a log axis is applied after the unit conversion.
			pki.qvalue = pki.value;
			pki.ttvalue = sqdata.qToTtheta(pki.value);
			
			if (squareQ || toAngle || isLogAxis) {
				if (squareQ)
					pki.value *= pki.value;
				else if (toAngle)
					pki.value = pki.ttvalue;
	
				if (isLogAxis)
					pki.value = plotimage.makeItLog(pki.value, -100.0, false);
			}
			
			// Each peak is compared with every earlier one. A coinciding pair keeps the one with
			// positive k first, then the one with positive l when both k are positive, then the
			// larger h, then the larger k, and otherwise the earlier peak. The loser's value is
			// moved to −1000.
			for (int j=0; j<i; j++) {
				IndexedPeak pkj = peaklist.get(j);
				//of two coinciding peaks, move one off the plot
				if ( (Math.abs(pki.value - pkj.value) < smallCriterion) ) {
					if (pki.k > 0 && pkj.k < 0) {
						pkj.value = -1000;
					}
					else if (pki.k < 0 && pkj.k > 0) {
						pki.value = -1000;
					}
					else if (pki.k > 0 && pkj.k > 0 && pki.l > 0 && pkj.l < 0) {
						pkj.value = -1000;
					}
					else if (pki.k > 0 && pkj.k > 0 && pki.l < 0 && pkj.l > 0) {
						pki.value = -1000;
					}
					else if (pki.h > pkj.h ) {
						pkj.value = -1000;
					}
					else if (pki.h <pkj.h) {
						pki.value = -1000;
					}
					else if (pki.h == pkj.h && pki.k > pkj.k) {
						pkj.value = -1000;		
					} else
						pki.value = -1000;

				} 
			}
			
		}
		
		Object[] listOfPeaks = peaklist.toArray();
		// Sorting an Object array uses each element's Comparable order, so IndexedPeak must
		// implement Comparable or this throws ClassCastException.
		Arrays.sort(listOfPeaks);
		addPeaks(listOfPeaks,  this.getParameterValueDescription());
	}
	
	/**
	 * Adds an array of IndexedPeaks to the graph data set
	 * with data description
	 * @param listOfPeaks
	 * @param description
	 */
	public void addPeaks(Object[] listOfPeaks, String description) {
		boolean noPeaks = false;
		int numberOfPeaks = 0;
		// A null or empty array clears the existing lines and rings instead of adding an empty
		// set.
		if (listOfPeaks == null)
			noPeaks = true;
		else {
			numberOfPeaks = listOfPeaks.length;
			if (numberOfPeaks <= 0)
				noPeaks = true;
		}
		
		if (noPeaks) {
			removePeaks();
			return;
		}

		currentDataFrame.getPlotImagePanel().addPeaks(listOfPeaks, this.getParameterValueDescription() );
		// as removePeaks does, so the menus follow (Save Calculated Diffraction Lines)
		currentDataFrame.notifyParent();
		
		SqImage sqimage = currentDataFrame.getImagePanel();
		//clear any previous circles
		sqimage.addQCircles(null, 0);
		if (sqimage.getPowderRingsEnabled() )  {
			DashedCircle[]  circleshapes = new DashedCircle[numberOfPeaks];
			for (int i =0; i<numberOfPeaks; i++)  {
				IndexedPeak pk = (IndexedPeak)listOfPeaks[i];
				// Rings use qvalue, which sendToPlotImage never moves, so peaks hidden from the
				// plot as coinciding still get a circle.
				circleshapes[i] = new DashedCircle(Double.valueOf(pk.qvalue), true);
			}
			sqimage.addQCircles(circleshapes, numberOfPeaks);
		}
		sqimage.repaintLater();
		
	}
	
	public void removePeaks() {
		// Removal goes through the indexer rather than straight to the plot.
		sqPowderIndexer.removePeaks();
	}
	
	/**
	 * Subclasses answer with one of the rule helpers below, each reading the current h, k and l.
	 */
	protected abstract boolean checkHKLRule();
	
	protected boolean noHKLRule() {
		return true;
	}
	
	protected boolean HPlusKEvenRule() {
		// Example: h = 1 and k = 1 sum to 2, so the peak is allowed; h = 1 and k = 0 fail.
		return isEven(h.value + k.value);
	}

	protected boolean faceCenteredHKLRule() {
	       // All three pairwise sums are even only when h, k and l share one parity: (1,1,1) and
	       // (2,0,0) pass, (1,0,0) fails.
	       if (isEven(h.value + k.value) == true && isEven(k.value + l.value)  == true  &&  isEven(l.value + h.value) == true)
	              return true;
	       return false;
	}
	
	protected boolean bodyCenteredHKLRule() {
	       // Example: (1,1,0) sums to 2 and passes; (1,0,0) fails.
	       return isEven(h.value + k.value + l.value);
	}
	
	protected boolean isEven(int n) {
		// For a negative odd n, n % 2 is −1, which is still nonzero, so negative indices are
		// classified correctly.
		if (n % 2 != 0)
			return false;
		return true;
	}
	
	protected boolean isOdd(int n) {
		return (isEven(n) == false) ;
	}
	
	/**
	 * Sticky-box state when the limit dialog opened; Cancel and the window close button restore
	 * it.
	 */
	boolean oldSelected = false;
	/**
	 * At most one autoindexer per calculator; closeAutoIndexer sets it back to null so the next
	 * request builds a new one.
	 */
	private AutoIndexer autoIndexer;
	 
	private void showAutoIndexBox () {

		// The first request creates the autoindexer; later ones ask the frame to select the
		// existing "Autoindex" window.
		if (autoIndexer  == null) {
			autoIndexer = new AutoIndexer(currentDataFrame, this);
		}
		else {
			currentDataFrame.notifyFrameSelected("Autoindex");
		}
	}

	public void closeAutoIndexer() {
		if (autoIndexer != null)  {
			// Hidden and then dropped, so showAutoIndexBox builds a fresh one next time.
			autoIndexer.hideWindow();
			autoIndexer = null;
		}
	}
	
	
	private void showLimitDialog () {
		String changeLimits = "Change Limits of Variables";
		// A temporary owner frame for the dialog, disposed once setVisible returns.
		Frame limitOwner = new Frame();
		GridJDialog limitDialog = new GridJDialog(limitOwner,changeLimits, true) ;
		limitDialog.setAnchor(GridBagConstraints.WEST);
		limitDialog.setLocation(450, 50);
		limitDialog.setInsets(new Insets(6, 4, 6, 4));

    	//popup preparation for fitting
  	    limitPopup = new SqPopup(limitDialog, changeLimits, "cm_diffvariablepos.html");
		
  	   limitDialog.addComponentAtPositionAndWidth(new SqLabel("Variable Name"), 0, 0, 1);
  	   limitDialog.addComponentAtPositionAndWidth(new SqLabel("Low Range"), 1, 0, 1);
  	   limitDialog.addComponentAtPositionAndWidth(new SqLabel("High Range"), 2, 0, 0);
  	   // Row 0 holds the headers; range rows start at 1.
  	   dialogPositionIndex = 1;
  	   
       addParameterRanges(latticeA, limitDialog);
       addParameterRanges(latticeB, limitDialog);
       addParameterRanges(latticeC, limitDialog);
       addParameterRanges(latticeAlpha, limitDialog);
       addParameterRanges(latticeBeta, limitDialog);
       addParameterRanges(latticeGamma, limitDialog);
       // Leaves one empty row between the ranges and the sticky box.
       dialogPositionIndex ++;
       
       // Saved before the dialog shows, so Cancel or closing the dialog can undo a change to the
       // checkbox.
       oldSelected = stickyBox.isSelected();
       stickyBox.setToolTipText("If checked, will use same range even after plot recalculated");
       stickyBox.setFont(SqFont.medFont);
       limitDialog.addComponentAtPositionAndWidth(stickyBox, 0, dialogPositionIndex ++, 1);
	  

	    refreshValueButton = new SqJButton("Apply", "Use the Entered Values");
		limitDialog.addComponentAtPositionAndWidth(refreshValueButton, 0, dialogPositionIndex, 1);
	    refreshValueActionlistener = new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Apply takes each variable's range from its limit fields and keeps the sticky box
				// as the user left it.
				latticeA.setRangeFromFieldsWithCurrentVal();
				latticeB.setRangeFromFieldsWithCurrentVal();
				latticeC.setRangeFromFieldsWithCurrentVal();
				latticeAlpha.setRangeFromFieldsWithCurrentVal();
				latticeBeta.setRangeFromFieldsWithCurrentVal();
				latticeGamma.setRangeFromFieldsWithCurrentVal();
			 	limitDialog.dispose();
			}
			
		};
		refreshValueButton.addActionListener(refreshValueActionlistener);
		
		cancelBut = new SqJButton("Cancel", "Revert to previous values");
		limitDialog.addComponentAtPositionAndWidth(cancelBut, 1, dialogPositionIndex, 2);
		cancelButActionlistener = new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancel reverts only the sticky box; the range fields are dropped without being
				// applied.
				stickyBox.setSelected(oldSelected );
				limitDialog.removeAll();
				limitDialog.dispose();
			}
		};
		cancelBut.addActionListener(cancelButActionlistener);
		
		
		// With the default close disabled, the close button runs the handler below, which behaves
		// like Cancel.
		limitDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		limitDialog.addWindowListener(new WindowAdapter() {
		  public void windowClosing(WindowEvent we) {
			stickyBox.setSelected(oldSelected);
			limitDialog.removeAll();
		    limitDialog.dispose();
		  }
		});      
	    	
		
	    limitDialog.addSpaceAtBottom();
		limitDialog.setSize(FramePositionRepository.limitDialogSize);
		
		limitDialog.setVisible(true);
		limitOwner.dispose();
	}

	
	private void addParameterRanges(LatticeVariable var, GridJDialog d) {
		// Only used and adjustable variables get a range row, and each one advances the dialog row
		// counter.
		if (var.isUsed == false) 
			return;
		
		if (var.isVariable  == false)
			return;
		
		JLabel nameLabel = new JLabel(var.getName());
		d.addComponentAtPositionAndWidth(nameLabel,0, dialogPositionIndex, 1);
		nameLabel.addMouseListener(limitPopup);
		
		SqNumField lowerField = var.getLowerLimitField();
		d.addComponentAtPositionAndWidth(lowerField,1, dialogPositionIndex, 1);
		lowerField.addMouseListener(limitPopup);
		SqNumField upperField = var.getUpperLimitField();
		d.addComponentAtPositionAndWidth(upperField,2, dialogPositionIndex ++, 0);
		upperField.addMouseListener(limitPopup);
	}
	
    /**
     * Kept as fields so that cleanup can detach them from the dialog buttons.
     */
    private ActionListener refreshValueActionlistener;
    private ActionListener cancelButActionlistener;

      private SqJButton refreshValueButton;
      private SqJButton cancelBut;

      private  int dialogPositionIndex;

    /**
     * Set once by cleanup; resetPlotLimits, closeWindow and cleanup itself return early
     * afterwards.
     */
    private boolean cleandone = false;
      
	public void cleanup() {
		// Calling it again does nothing. The first call detaches the listeners, cleans up each
		// lattice variable and nulls it, and drops the indexer and the frame reference.
		if (cleandone) return;
		cleandone = true;
		if (refreshButton != null)
			refreshButton.removeActionListener(this);
		if (resetButton != null)
			resetButton.removeActionListener(this);
		if (clearButton != null)
			clearButton.removeActionListener(this);
		if (changeLimitButton != null)
			changeLimitButton.removeActionListener(this);
	
		getGlassPane().removeMouseListener(this);
			
		   if (refreshValueButton != null && refreshValueActionlistener != null)
			   refreshValueButton.removeActionListener(refreshValueActionlistener);
		   if (cancelBut != null && cancelButActionlistener != null)
			   cancelBut.removeActionListener(cancelButActionlistener);
 
		if (latticeA != null) 
			latticeA.cleanup();
		latticeA = null;
		if (latticeB != null) 
			latticeB.cleanup();
		latticeB = null;
		if (latticeC != null) 
			latticeC.cleanup();
		latticeC= null;
		if (latticeAlpha != null) 
			latticeAlpha.cleanup();
		latticeAlpha = null;
		if (latticeBeta != null) 
			latticeBeta.cleanup();
		latticeBeta = null;
		if (latticeGamma != null) 
			latticeGamma.cleanup();
		latticeGamma = null;
		sqPowderIndexer = null;
		currentDataFrame = null;
	}
}
