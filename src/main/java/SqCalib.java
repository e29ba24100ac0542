import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.swing.ButtonGroup;

/**
 * A panel to calibrate the detector geometry of scattering data.
 * <p>
 * It offers a least-squares calibration wizard, display of Bragg ring positions read from a file,
 * saving, retrieving and restoring instrument parameters, manual entry of instrument parameters,
 * selection of the scattering mode (SAXS, fiber or WAXS) and the Fraser fiber correction.
 */


public class SqCalib extends SqPanel implements ItemListener {

	private static final long serialVersionUID = 70L;

	/**
	 * A flag to indicate whether a calibration is being done.
	 */
	private boolean doingCalib = false;
	/**
	 * A flag to indicate whether a Small Angle Calibration file has ben opened.
	 */
	private boolean ringCalibFileOpened = false;

	/**
	 * Maximum number of characters read from a calibration file.
	 */
	private static final int FILESIZE = 8192;

	/**
	 * A flag to recalculate parameters when the scattering mode (SAXS/WAXS/Fiber) is changed.
	 */
	private boolean modeChangedFlag = false;
	/**
	 * A flag to flag the Image Panel to repaint itself once the parent has been notified is time to repaint due to a local parameter change from within the Calibrator.
	 */
	private boolean imageRepaintFlag = false;
	/**
	 * A flag to start the Calibration Wizard when an event is received from the Calibraton Wizard buton.
	 */
	private boolean startFitFlag = false;
	/**
	 * A flag to start calculation of the Fraser fiber correction when an event is received from the start button the Fraser panel.
	 */
	private boolean startFraserFlag = false;
	/**
	 * A flag to save current Small Angle Calibration parameters whent the Save Parameters button is pushed.
	 */
	private boolean saveParamFlag = false;
	/**
	 * A flag to retrieve saved Small Angle Calibration parameters as triggered by the Retreive button.
	 */
	private boolean retrieveParamFlag = false;
	/**
	 * A flag to restore default Small Angle Calibration parameters when the corresponding button is pushed.
	 */
	private boolean restoreDefaultFlag = false;
	/**
	 * A flag to start manual parameter entry when the corresponding button is pushed.
	 */
	private boolean manualParamEntryFlag = false;
	/**
	 * A flag enabled when the button for triggering reading in a Small Angle Calibration file is pressed.
	 */
	private boolean startFileFlag;

	/**
	 * A list of the wave-vector radii at the center of all the Bragg reflections.
	 */
	private ArrayList<Double> qValueList;
	/**
	 * A class to perform a least-squares fit for Small Angle Calibration.
	 */
	private SqFitCalibrator sqFitCalibrator;
	/**
	 * A class to allow manual entry of Small Angle Calibration parameters.
	 */
	private SqManualCalib sqManualCalib;

	/**
	 * A button to trigger the calculation of the Fraser fiber correction.
	 */
	private SqJButton startFraserCalculation;
	/**
	 * An action listener for the push button to start calculation of the Fraser fiber correction in a popup dialog.
	 */
	private ActionListener startFraserListener;

	/**
	 * The current SqCalib so we can pass it to others expecting an SqCalib in their constructor.
	 */
	private SqCalib thisCalib;

	/**
	 * A button to bring up the calibration wizard.
	 */
	private SqJButton startFitCal;
	/**
	 * An action listener for the push button to trigger the calibration wizard.
	 */
	private ActionListener startFitListener;

	/**
	 * A button for reading in a Small Angle Calibration file.
	 */
	private SqJButton startFileCal;
	/**
	 * An action listener for the push button to start Small Angle calibration with the first file selection dialog.
	 */
	private ActionListener startFileCalAction;
	/**
	 * A button to stop or end a Small Angle Calibration.
	 */
	private SqJButton doneFileCal;
	/**
	 * An action listener for the push button to stop calibration.
	 */
	private ActionListener doneFileAction;
	/**
	 * An action listener for the push button to save the calibration parameters in a popup dialog.
	 */
	private ActionListener saveParAction;
	/**
	 * An action listener for the push button to retrieve calibration parameters in a popup dialog.
	 */
	private ActionListener retrieveParAction;
	/**
	 * An action listener for the push button to restore default calibration parameters.
	 */
	private ActionListener restoreDefaultAction;
	/**
	 * An action listener for the push button to start manual entry of calibration parameters.
	 */
	private ActionListener manualEntryAction;
	/**
	 * Button for saving instrument parameters.
	 */
	private SqJButton saveParBut;
	/**
	 * Button for retrieving instrument parameters.
	 */
	private SqJButton retrieveParBut;
	/**
	 * Button for restoring the default instrument parameters.
	 */
	private SqJButton restoreDefaultBut;
	/**
	 * A button to open a panel for manually entering calibration parameters.
	 */
	private SqJButton manualEntryBut;

	/**
	 * A list of the Bragg reflections being used for Small Angle Calibration.
	 */
	private SqBraggRings[] braggRings;
	/**
	 * The number of Bragg reflections defined for Small Angle Calibration.
	 */
	private int nRing;

	/**
	 * The currently selected ring number, in a list of reflections, for calibration.
	 */
	private int selectedRingNumber;
	/**
	 * A popup window with instructions on the Least-Squares Calibration Wizard.
	 */
	private SqPopup methOnePopup;
	/**
	 * A label with text on the Least-Squares Calibration Wizard.
	 */
	private SqLabel methOneLabel;
	/**
	 * A popup window with information on setting the scattering mode.
	 */
	private SqPopup modePopup;
	/**
	 * GriddedPanel to hold the text and button test for the Least-Squares Wizard.
	 */
	private GriddedPanel methOnePanel;


	/**
	 * A popup window with information for displaying Bragg ring positions from a file.
	 */
	private SqPopup methTwoPopup;
	/**
	 * A label with text describing showing the Bragg ring positions from a file read in from disk.
	 */
	private SqLabel methodTwoLabel;
	/**
	 * A panel to contain the labels and button to read in Bragg ring positions from a file on disk.
	 */
	private GriddedPanel methTwoPanel;


	/**
	 * A popup window for text on saving or retrieving parameters for the Small Angle Calibration.
	 */
	private SqPopup saveRetrievePopup;

	/**
	 * A popup window for text on manually entering parameters for Small Angle Calibration.
	 */
	private SqPopup manualParameterPopup;
	/**
	 * A label with text about the Fraser Correction.
	 */
	private SqLabel fraserLabel;
	/**
	 * A popup window with text on the Fraser Correction.
	 */
	private SqPopup fraserPopup;

	/**
	 * A label on the retrieve/save instrument parameters panel.
	 */
	private SqLabel saveRetrieveLabel;
	/**
	 * The panel to save or retrieve instrument parameters.
	 */
	private GriddedPanel saveParPanel;
	/**
	 * The panel to manually enter instument parameters.
	 */
	private GriddedPanel manualPanel;
	/** A label on the manual parameter entry panel */
	private SqLabel manualLabel;

	/**
	 * A radio button for selecting small-angle scattering mode (SAXS).
	 */
	private SqRadioButton saxsModeBut;
	/**
	 * A radio button for selecting the small-angle scattering with fiber mode.
	 */
	private SqRadioButton fiberModeBut;
	/**
	 * A radio buton for selecting wide-angle scattering mode (WAXS).
	 */
	private SqRadioButton waxsModeBut;
	/** the button group for scattering modes */
	private ButtonGroup scatteringModeGroup;
	/**
	 * The current Bragg reflection being fit in a Small Angle Calibration.
	 */
	private int nextRingNumber = 0;
	/**
	 * A list of which parameters are being held fixed for a Small Angle Calibration.
	 */
	protected boolean[] heldFixedParameters;
	/**
	 * A list of x,y control points used for ordering Bragg reflections to fit in Small Angle Calibration.
	 */
	private Point2D[] controlPoint;

	/** key for the lambda keyword in the saved parameters */
	private static final String lambdaString = "Lambda";

	/** key for the Qrange keyword in the saved parameters */
	private static final String qrangeString = "Qrange";

	/** key for the azimuth keyword in the saved parameters */
	private static final String azimuthString = "Azimuth";

	/** key for the beam center x keyword in the saved parameters */
	private static final String xBeamCenString = "XBeamcen";

	/** key for the beam center y keyword in the saved parameters */
	private static final String yBeamCenString = "YBeamcen";

	/** key for the data center x keyword in the saved parameters */
	private static final String xDataCenString = "XDatacen";

	/** key for the data center y keyword in the saved parameters */
	private static final String yDataCenString = "YDatacen";

	/** key for the zoom center x keyword in the saved parameters */
	private static final String xZoomCenString = "XZoomCen";

	/** key for the zoom center y keyword in the saved parameters */
	private static final String yZoomCenString = "YZoomCen";

	/** key for the camera length keyword in the saved parameters */
	private static final String camerlenString = "Cameralength";

	/** key for the tilt angle keyword in the saved parameters */
	private static final String tiltString = "Tilt";

	/** key for the pixel size keyword in the saved parameters */
	private static final String pixelSizeString = "PixelSize";

	/** key for the detector diameter keyword in the saved parameters */
	private static final String detDiameterString = "DetectorDiameter";

	/** key for the detector azimuth keyword in the saved parameters */
	private static final String detectorAzimuthString = "DetectorAzimuth";

	/** key for the chi offset keyword in the saved parameters */
	private static final String chiOffsetString = "ChiOffset";

	/** key for the detector two-theta keyword in the saved parameters */
	private static final String detectorTwoThetaString = "DetectorTwoTheta";

	/** key for whether the parameters were saved in WAXS mode */
	private static final String waxsModeString = "WaxsMode";

	/** key for the goodness of fit epsilon during calibration fits */
	private static final String goodnessOfFitString = "GoodnessOfFit";

	/** the last saved zoom mode of the image, needed to restore it */
	private int backupZoomMode = 0;

	/** the image center at the time when calibration is started */
	private Point2D backupImageCenter;

	/** A class to handle the calculation and steps for the Fraser fiber correction. */
	private SqFraserWizard fraserWizard;

	/** A progress bar to show how the calculation of the Fraser correction is proceeding. */
	private SqProgress fraserBar;

	/** The lowest value of epsilon reached in the calibration fit. */
	private double goodnessOfFit = -1.0d;

	/** Keeps track of what effective Q's are being used for autozoom purposes.*/
	private double[] usedEffectiveQ = null;

	/** A Q width derived from the first enabled ring of the calibration file. */
	private double deltaQ;

	/** For each ring, the smallest distance from the beam center to the image edge, used for auto zoom. */
	private double[] minDistToEdge;

	/** fraction of the first enabled ring's Q used as deltaQ in the small angle case */
	private static final double SAXSDELTAQFRACT = 0.2d;
	/** fraction of the first enabled ring's Q used as deltaQ in the wide-angle case */
	private static final double WAXSDELTAQFRACT = 0.05d;

	/**
	 * The initial zoom value at the beginning of a calibration.
	 */
	private double initialZoomValue = -100.0d;
	/**
	 * The initial zoom mode.
	 */
	private int initialZoomMode = 0;

	/**Tracks whether auto zoom is enabled */
	private boolean autoZoomEnabled = false;

	/** string used to indicate a keyword was not found in the parameters file */
	private static final String notFound = "Not Found";

	/**
	 * Create a Calibration panel for Small Angle Calibration and other helper features.
	 * @param parent The data frame for which the calibration is being done (needed to get resources).
	 */
	public SqCalib(dataFrame parent) {
		super();
		currentDataFrame = parent;
		thisCalib = this;

		SqData sqdata = currentDataFrame.getSqData();

		setFill(GridBagConstraints.HORIZONTAL);
		setWeight(1.0, 0.1);

		int componentY = 0;

		// *********************************************************
		// START THE CALIBRATION PROCEDURE
		// *********************************************************

		String calibrationwizard = "Calibration Wizard";

		methOnePanel = new GriddedPanel(1.0, 0.1, GridBagConstraints.BOTH, 10);
		methOnePopup = new SqPopup(methOnePanel, calibrationwizard,"cm_calibfit.html");

		methOneLabel = new SqLabel("Run Least-Squares " + calibrationwizard);
		methOnePanel.addComponentAtPositionAndWidth(methOneLabel, 0, 0, 4);
		methOneLabel.addMouseListener(methOnePopup);
		methOnePanel.setWeight(0.5, 0.1);
			startFitCal = new SqJButton("Start", "Click to open new window for the calibration wizard");
			methOnePanel.addComponentAtPositionAndWidth(startFitCal, 5, 0, 1);

			// Button listeners only raise flags; the work runs later in checkFlags, which polls
			// and clears them.
			startFitListener = new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						startFitFlag = true;
					}
				};
			startFitCal.addActionListener(startFitListener);
		addComponentAtPositionAndWidth(methOnePanel,0,componentY++, 4);

		addComponentAtPositionAndWidth(new SqDivider(), 0, componentY++, 4);

		// file-based Small Angle Calibration
		String showRings = "Show Bragg Ring Positions from File";
		methTwoPanel = new GriddedPanel(1.0, 0.1, GridBagConstraints.BOTH, 10);
		methTwoPopup = new SqPopup(methTwoPanel, showRings,"cm_calibrings.html");

		componentY++;
		methodTwoLabel = new SqLabel(showRings);
		methTwoPanel.addComponentAtPositionAndWidth(methodTwoLabel, 0, 0, 4);
		methodTwoLabel.addMouseListener(methTwoPopup);

		startFileCal = new SqJButton("Start","Click to read in calibration file");
		methTwoPanel.addComponentAtPositionAndWidth(getBlankLabel(), 0, 1, 1);
		methOnePanel.setWeight(0.5, 0.1);
		methTwoPanel.addComponentAtPositionAndWidth(startFileCal, 1, 1, 1);
		startFileCalAction = new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					startFileFlag = true;
				}
			};
		startFileCal.addActionListener(startFileCalAction);

		doneFileCal = new SqJButton("Done", "Click when calibration set");
		methTwoPanel.addComponentAtPosition(doneFileCal, 2, 1);
		doneFileAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// stop the calibration and remove any circles
				finishCalibration();
			}
		};
		doneFileCal.addActionListener(doneFileAction);
		addComponentAtPositionAndWidth(methTwoPanel, 0, componentY++, 4);


		setWeight(1.0, 0.0);
		addComponentAtPositionAndWidth(new SqDivider(), 0, componentY++, 4);

		// *************************************************************
		// allow you to save or retrieve parameters
		// *************************************************************

		setWeight(1.0, 0.5);
		saveParPanel = new GriddedPanel(1.0, 0.1, GridBagConstraints.BOTH, 10);
		if (	currentDataFrame.isMac()	) {
				saveParPanel.setInsets(smallInsets);
				saveParPanel.setInsets(smallInsets);
		} else {
				saveParPanel.setInsets(standardInsets);
				saveParPanel.setInsets(standardInsets);
		}
		String ipif = " instrument parameters in a file";
		saveRetrieveLabel = new SqLabel("Save or retrieve" + ipif);
		saveRetrievePopup = new SqPopup(saveParPanel,"Save or Retrieve Calibration", "cm_saveretrieve.html");

		saveRetrieveLabel.addMouseListener(saveRetrievePopup);
		saveParPanel.addComponentAtPositionAndWidth(saveRetrieveLabel, 0, 0, 4);

		saveParBut = new SqJButton("Save Parameters","Click to save" + ipif);
		saveParAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				saveParamFlag = true;
			}
		};
		saveParBut.addActionListener(saveParAction);
		saveParPanel.addComponentAtPositionAndWidth(getBlankLabel(), 0 , 1, 1);

		saveParPanel.addComponentAtPositionAndWidth(saveParBut, 1, 1, 1);

		retrieveParBut = new SqJButton("Retrieve Parameters","Click to retrieve" + ipif);
		retrieveParAction =  new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				retrieveParamFlag = true;
			}
		};
		retrieveParBut.addActionListener(retrieveParAction);
		saveParPanel.addComponentAtPositionAndWidth(retrieveParBut, 2, 1, 1);

		restoreDefaultBut = new SqJButton("Restore Defaults","Restore Calibration Parameters to Defaults");
		restoreDefaultAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				restoreDefaultFlag = true;
			}
		};
		restoreDefaultBut.addActionListener(restoreDefaultAction);
		saveParPanel.addComponentAtPositionAndWidth(restoreDefaultBut, 3, 1, 1);

		for (int j=4; j<6; j++) {
			saveParPanel.addComponentAtPositionAndWidth(getBlankLabel(), j, 1, 1);
		}
		addComponentAtPositionAndWidth(saveParPanel, 0, componentY++, 4);

		setWeight(1.0, 0.0);
		addComponentAtPositionAndWidth(new SqDivider(), 0, componentY++, 4);

		// *************************************************************
		// manual entry of instrument parameters, including determining
		// which parameters are fixed
		// *************************************************************

		setWeight(1.0, 0.5);
		manualPanel = new GriddedPanel(1.0,0.1, GridBagConstraints.BOTH,10);
		String manualEntryString = new String("Enter instrument parameters by hand");
		manualLabel = new SqLabel(manualEntryString);
		manualParameterPopup = new SqPopup(saveParPanel, manualEntryString,"cm_manualparmentry.html");
		manualLabel.addMouseListener(manualParameterPopup);
		manualPanel.addComponentAtPositionAndWidth(manualLabel,0,0,4);

		manualEntryBut = new SqJButton("Enter", "Click to open new window for parameter entry.");
		manualEntryAction = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				manualParamEntryFlag = true;
			}
		};
		manualEntryBut.addActionListener(manualEntryAction);
		manualPanel.addComponentAtPositionAndWidth(manualEntryBut, 2, 1, 1);
		for (int j=3; j<6; j++) {
			manualPanel.addComponentAtPositionAndWidth(getBlankLabel(), j, 1, 1);
		}
		addComponentAtPositionAndWidth(manualPanel, 0, componentY++, 4);





		// **********************************************************
		// collect the SAXS and the WAXS modes
		// **********************************************************

		setWeight(1.0, 0.0);
		addComponentAtPositionAndWidth(new SqDivider(), 0, componentY++, 4);
		setWeight(1.0, 0.5);
		GriddedPanel modePanel = new GriddedPanel(1.0, 0.1, GridBagConstraints.BOTH, 10);
		String modeString1 = new String("Set scattering mode:  small angle (SAXS), small angle with fiber,");
		SqLabel modeLabel1 = new SqLabel(modeString1);
		modePopup = new SqPopup(modePanel, "Set Scattering Mode","cm_saxswaxsmode.html");
		modeLabel1.addMouseListener(modePopup);
		modePanel.addComponentAtPositionAndWidth(modeLabel1, 0, 0, 4);

		String modeString2 = new String("or wide angle with rotated detector (WAXS):");
		SqLabel modeLabel2 = new SqLabel(modeString2);
		modePanel.addComponentAtPositionAndWidth(modeLabel2, 0, 1, 4);

		boolean isWaxsMode = sqdata.getWaxsMode();

		scatteringModeGroup = new ButtonGroup();

		String useStr = "Use ";
		String wa = "Wide-angle";
		String sa = "Small-angle";
		String fa = "Fiber";
		String mode = " mode";

		saxsModeBut = new SqRadioButton("SAXS Mode", useStr + sa + mode, false, scatteringModeGroup);
		modePanel.addComponentAtPositionAndWidth(saxsModeBut,0,2,1);

		fiberModeBut = new SqRadioButton("Fiber Mode", useStr + fa + mode, false, scatteringModeGroup);
		modePanel.addComponentAtPositionAndWidth(fiberModeBut,1,2,1);

		waxsModeBut = new SqRadioButton("WAXS Mode", useStr + wa + mode, false, scatteringModeGroup);
		modePanel.addComponentAtPositionAndWidth(waxsModeBut,2,2,1);

		if (isWaxsMode) {
			waxsModeBut.setSelected(true);
		} else {
			saxsModeBut.setSelected(true);
		}
		// Item listeners are added after the initial selection, so building the panel does not
		// raise modeChangedFlag. The fiber button is never selected at start.
		saxsModeBut.addItemListener(this);
		fiberModeBut.addItemListener(this);
		waxsModeBut.addItemListener(this);

		fraserLabel = new SqLabel("Calculate Fraser (Fiber) Correction");
		modePanel.addComponentAtPositionAndWidth(fraserLabel, 0, 3, 1);
		fraserPopup = new SqPopup(fraserLabel, "Fraser Correction", "cm_fraser.html");
		startFraserCalculation = new SqJButton("Start", StringRepository.startFraserString);
		modePanel.addComponentAtPositionAndWidth(startFraserCalculation, 1, 3, 1);
		startFraserListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				startFraserFlag = true;
			}
		};
		startFraserCalculation.addActionListener(startFraserListener);

		fraserBar = new SqProgress();
		setWeight(0.3, 1.0);
		modePanel.addComponentAtPositionAndWidth(fraserBar, 0, 4, 3);

		addComponentAtPositionAndWidth(modePanel, 0, componentY++, 4);

		// Everything starts disabled; sqReset enables the panel once a data file has been read in.
		enableComponents(false);
		addSpaceAtBottomRight();
	}

	/**
	 * Sets the goodness-of-fit parameter epsilon obtained for the Circular Diffraction Pattern calibration.
	 * @param fit The lowest value of epsilon found in a Least-Squares Fit to what the calibration parameters should be.
	 */
	public void setGoodnessOfFit(double fit) {
		goodnessOfFit = fit;
	}

	/**
	 * Gets the current goodness-of-fit parameter epsilon obtained for the Circular Diffraction Pattern calibration.
	 * @return The lowest determined level of epsilon found in the Circular Diffraction Pattern fitting.
	 */
	public double getGoodnessOfFit() {
		return goodnessOfFit;
	}

	/**
	 * Sets the goodness of fit parameter epsilon value to its invalid value of -1.0d.
	 */
	public void resetGoodnessOfFit() {
		setGoodnessOfFit(-1.0d);
	}

	/**
	 * Get a progress bar from the panel.
	 * @return A progress bar to display progress in a calculation done with the panel.
	 */
	public SqProgress getFraserBar() {
		return fraserBar;
	}

	/**
	 * Enable buttons to Save, Retrieve or Restore default calibration instument parameters.
	 * @param tf Buttons to Save, Retrieve or Restore default calibration instument parameters are enabled if true, and disabled if false.
	 */
	private void enableParameterButtons(boolean tf) {
		saveParBut.setEnabled(tf);
		retrieveParBut.setEnabled(tf);
		restoreDefaultBut.setEnabled(tf);
		manualEntryBut.setEnabled(tf);
	}

	/**
	 * Enable all the components of the small-angle calibration panel.
	 * @param tf All the components of the small-angle calibration panel are enabled if tf is true, and disabled  if tf is false.
	 */
	public void enableComponents(boolean tf) {
		// Parameter buttons stay off in fiber mode, the fiber button needs existing Fraser
		// parameters, and the Fraser start button needs SAXS mode.
		componentsEnabledYet = tf;
		startFitCal.setEnabled(tf);
		startFileCal.setEnabled(tf);
		doneFileCal.setEnabled(tf);
		enableParameterButtons(tf && !currentDataFrame.getSqData().getFiberMode());
		saxsModeBut.setEnabled(tf);
		fiberModeBut.setEnabled(tf && currentDataFrame.getSqData().doFraserParametersExist());
		waxsModeBut.setEnabled(tf);
		startFraserCalculation.setEnabled(tf && saxsModeBut.isSelected());
		return;
	}

	/**
	 * Enables the button to trigger the calibration wizard.
	 * @param tf The calibration wizard is launched with a push of the button it is true, and the button to trigger the calibration wizard is inactive when tf is false.
	 */
	public void enableCalibrationWizard(boolean tf) {
		startFitCal.setEnabled(tf);
	}

	/**
	 * Sets the next Bragg reflection to calculate in Small Angle Calibration.
	 * @param n The next Bragg reflection to calculate in Small Angle Calibration.
	 */
	public void setNextRingNumber(int n) {
		// Advances past disabled rings. If no enabled ring lies at or after n, the result is
		// braggRings.length, one past the last ring; without rings n is kept as given.
		nextRingNumber = n;
		if (braggRings != null) {
			while (nextRingNumber < braggRings.length) {
				if (braggRings[nextRingNumber].getIsEnabled()) {
					return;
				}
				nextRingNumber++;
			}
		}
		return;
	}

	/**
	 * Back up to the previous ring number.
	 */

	public void backupRingNumber() {
		// Steps back to the nearest enabled ring above index 0; index 0 is returned without
		// checking whether it is enabled, and results below 0 are raised to 0.
		nextRingNumber--;
		if (braggRings != null) {
			while (nextRingNumber > 0) {
				if (braggRings[nextRingNumber].getIsEnabled()) {
					return;
				}
				nextRingNumber--;
			}
		}
		// don't allow negative ring numbers
		if (nextRingNumber < 0) {
			nextRingNumber = 0;
		}
		return;
	}
	/**
	 * Gets the next Bragg reflection to use in Small Angle Calibration.
	 * @return The next Bragg reflection to use in Small Angle Calibration.
	 */
	public int getNextRingNumber() {
		return nextRingNumber;
	}

	/**
	 * Sets the total number of Bragg reflectons that might be involved in the Small Angle Calibration.
	 * @param n The total number of Bragg reflectons that might  be involved in the Small Angle Calibration.
	 */
	public void setNRing(int n) {
		// A negative count leaves no rings and a null array. Otherwise a fresh set of rings, all
		// enabled, replaces any previous ones.
		if (n >= 0) {
			nRing = n;
			braggRings = new SqBraggRings[nRing];
			for (int i = 0; i<n; i++) {
				braggRings[i] = new SqBraggRings();
				braggRings[i].setIsEnabled(true);
			}
		} else {
			nRing = 0;
			braggRings = null;
		}
		return;
	}

	/**
	 * Sets the control points for whcih Bragg reflections are involved in the Small Angle Calibration.
	 * @param points The control points for whcih Bragg reflections are involved in the Small Angle Calibration.
	 */
	public void setControlPoint(Point2D[] points) {
		controlPoint = points;
		return;
	}

	/**
	 * Gets the control points that define which Bragg reflections are involved in the Small Angle Calibration.
	 * @return The control points that define which Bragg reflections are involved in the Small Angle Calibration.
	 */
	public Point2D[] getControlPoint() {
		return controlPoint;
	}

	/**
	 * Gets the total number of reflections that might be used in a Small Angle Calibration.
	 * @return The total number of reflections that might be used in a Small Angle Calibration.
	 */
	public int getNRing() {
		return nRing;
	}

	/**
	 * Get the currently selected ring number, in the list of reflections, that is being used for the Small Angle Calibration.
	 * @return The currently selected ring number, in the list of reflections, that is being used for the Small Angle Calibration.
	 */
	public int getSelectedRing() {
		return selectedRingNumber;
	}

	/**
	 * Sets the currently selected ring number for use in the Small Angle Calibration.
	 * @param n The currently selected ring number for use in the Small Angle Calibration.
	 */
	public void setSelectedRing(int n) {
		selectedRingNumber = n;
	}

	/**
	 * Orders the control points for which Bragg reflections are involved in the Small Angle Calibration.
	 */
	public void orderControlPoints() {
		SqConversionCalculator cc = currentDataFrame.getConversionCalculator();
		if (controlPoint == null) {
			return;
		}
		if (controlPoint.length <= 0) {
			return;
		}
		// Collect the Q of each control point.
		int ringLength = controlPoint.length;
		List<Double> ringRadii = new ArrayList<Double>();
		Point2D beamCen = currentDataFrame.getSqData().getBeamCen();
		for (int i = 0; i < ringLength; i++) {
			// Each control point is converted to (Q, chi) and only its Q is kept, so the ring
			// order follows Q and not the order in which the points were given.
			ringRadii.add(cc.ijToQChi(controlPoint[i]).getX());
		}
		// This sorts the list from low to high Q.
		Collections.sort(ringRadii);

		// fill the array of wave-vectors, excluding those which are explicitly disabled
		usedEffectiveQ = new double[nRing];
		// Sorted Q values are handed out in increasing order to the enabled rings only, and
		// disabled rings get 0. For example, control-point Q values 0.3, 0.1, 0.2 with rings
		// enabled, disabled, enabled, enabled give 0.1, 0, 0.2, 0.3. There must be at least as
		// many control points as enabled rings, or ringRadii.get throws IndexOutOfBoundsException,
		// and braggRings must hold nRing entries.
		int ni = 0;
		// deltaQ is only cleared here; readinfile is what sets it.
		deltaQ = 0.0d;
		int size = currentDataFrame.getSqData().getSize();
		minDistToEdge = new double[nRing];
		for (int j = 0; j < nRing; j++) {
			// 1.0e6 marks that no edge limits the ring; it stays for disabled rings and for rings
			// whose points fall outside the image in all four directions.
			minDistToEdge[j] = 1.0e6d;
			if (braggRings[j].getIsEnabled()) {
				usedEffectiveQ[j] = ringRadii.get(ni++);
				// Chi 0 and 180 probe the ring along x toward x = size and x = 0; chi -90 and 90
				// probe along y toward y = size and y = 0. An edge only counts if the ring point
				// in that direction lies inside it, and the limit is the beam center's distance to
				// that edge.
				Point2D ringxy = cc.calcQChiPos(usedEffectiveQ[j], 0.0d);
				if (	(ringxy.getX() < size) && ((double) size - beamCen.getX() < minDistToEdge[j])	) {
					minDistToEdge[j] = (double) size - beamCen.getX();
				}
				ringxy = cc.calcQChiPos(usedEffectiveQ[j], 180.0d);
				if (	(ringxy.getX() >= 0.0d) && (beamCen.getX() < minDistToEdge[j])	) {
					minDistToEdge[j] = beamCen.getX();
				}
				ringxy = cc.calcQChiPos(usedEffectiveQ[j], -90.0d);
				if (	(ringxy.getY() < size) && ((double) size - beamCen.getY() < minDistToEdge[j])	) {
					minDistToEdge[j] = (double) size - beamCen.getY();
				}
				ringxy = cc.calcQChiPos(usedEffectiveQ[j], 90.0d);
				if (	(ringxy.getY() >= 0.0d) && (beamCen.getY() < minDistToEdge[j])	) {
					minDistToEdge[j] = beamCen.getY();
				}
			} else {
				usedEffectiveQ[j] = 0.0d;
			}
		}
		return;
	}

	/**
	 * Gets the effective Q of a ring found from the ordered control points; if auto zoom is enabled, the image is zoomed so that the ring fits.
	 * @param n The index of the reflection in the list of available reflections to the fit.
	 * @return The effective Q of the reflection, or 0 if there is none.
	 */
	public double getEffectiveQ(int n) {
		// Returns 0 when n is out of range or when no ordering has been done since the last fit
		// ended, because doneFitCalibration clears usedEffectiveQ.
		if ((usedEffectiveQ != null) && (n >= 0) && (n < nRing)) {
			if (autoZoomEnabled) {
				SqConversionCalculator cc = currentDataFrame.getConversionCalculator();
				Point2D beamCen = currentDataFrame.getSqData().getBeamCen();
				Point2D xyim = cc.calcQChiPos(usedEffectiveQ[n], 0.0d);
				Point2D xy = new Point2D.Double();
				xy = cc.imToDatConvert(xyim, xy);

				double dx = xy.getX() - beamCen.getX();
				double dy = xy.getY() - beamCen.getY();
				// The ring radius is padded by 20% and only 80% of the nearest edge distance is
				// used, leaving a margin. For a ring 100 pixels from the beam center and an edge
				// 300 pixels away, imageRadius is 120 and ratio is 0.8 * 300 / 120 = 2.0.
				double imageRadius = 1.2d * Math.sqrt(dx*dx + dy*dy);

				// A zero radius or missing edge distances give ratio 0, which leaves the first
				// zoom value in place.
				double ratio = 0.0d;
				if (imageRadius <= 0.0d) {
					ratio = 0.0d;
				} else {
					if (minDistToEdge == null) {
						ratio = 0.0d;
					} else {
						// use 80% of the distance to the edge
						ratio = 0.8d * minDistToEdge[n]/imageRadius;
					}
				}

				// get the largest zoom value that doesn't exceed the ratio
				int len = SqZoom.getIndexLength() - 1;
				// The scan stops one short of the last zoom index and keeps the last value not
				// above ratio; with zoom values in increasing order that is the largest fitting
				// zoom, and index 0 is the fallback when none fits.
				double maxZoomVal = SqZoom.getDoubleValue(0);
				for (int i = 0; i < len; i++) {
					if (ratio >= SqZoom.getDoubleValue(i)) {
						maxZoomVal = SqZoom.getDoubleValue(i);
					}
				}

				SqImage sqimage = currentDataFrame.getImagePanel();
				// Zoom mode is set to 0 before the zoom value is applied, and the call blocks
				// until the image is redrawn, so this getter changes the display as a side effect.
				currentDataFrame.getSqData().setZoomMode(0);
				currentDataFrame.getImagePanel().setZoom(maxZoomVal);
				sqimage.recalc();
				sqimage.waitForImage();
			}
			return usedEffectiveQ[n];
		} else {
			return 0.0d;
		}
	}

	/**
	 * Set the auto zoom when clicking on the ring list to be enabled if true, and disabled if false.
	 * @param tf The auto zoom when clicking on the ring list is enabled if true, and disabled if false.
	 */
	public void setAutoZoom(boolean tf) {
		autoZoomEnabled = tf;
		return;
	}

	/**
	 * Gets the Q width derived from the calibration file.
	 * @return The Q width derived from the calibration file.
	 */
	public double getDeltaQ() {
		return deltaQ;
	}

	/**
	 * Gets the specified ring that might be involved in the Small Angle Calibration.
	 * @param n The index of the ring, within a list of possible rings that might be involved in the Small Angle Calibration, to return.
	 * @return The specified ring that might be involved in the Small Angle Calibration.
	 */
	public SqBraggRings getBraggRing(int n) {
		// Returns null for an index outside 0 to nRing - 1.
		if ((n >= 0) && (n < nRing)) {
			return braggRings[n];
		} else {
			return null;
		}
	}

	/** Save parameters when an attempt is made to do a calibration. */
	private void backupParameters() {
		SqData sqdata = currentDataFrame.getSqData();
		if (sqdata.fileReadIn()) {
			sqdata.saveVals();
		}
		backupZoomMode = sqdata.getZoomMode();
		backupImageCenter = currentDataFrame.getImagePanel().getImageQCenter();
	}

	/** Restore all the calibration parameters to the way they were before a calibration, or calibration attempt, was started */
	private void restoreParameters() {
		SqData sqdata = currentDataFrame.getSqData();
		// Nothing is restored without a data file, matching backupParameters, which only saves
		// values when one is read in.
		if (!sqdata.fileReadIn()) {
			return;
		}
		// View center and zoom mode go back first, then the saved instrument values, and sqReset
		// brings the panel back in line.
		currentDataFrame.getImagePanel().setImageQCenter(backupImageCenter);
		sqdata.setZoomMode(backupZoomMode);
		sqdata.restoreVals();
		sqReset();
	}

	/** Restore the calibration parameters to their state before a small angle calibration was attempted, and finish the calibration task */
	public void restoreCalibratorParameters() {
		restoreParameters();
		doneFitCalibration();
	}

	/** After a circle fitting attempt, post-processes the information and turns off calibration */
	public void doneFitCalibration() {
		// Ends a fit. Batch writing, suspended when the fit started, is resumed before all
		// parameters are written to the batch. Control points and ordered Q values are cleared, so
		// getEffectiveQ returns 0 until the next ordering.
		sqFitCalibrator = null;
		currentDataFrame.resumeWritingToBatch();
		currentDataFrame.getImagePanel().regionDisable();
		notifyParent();
		currentDataFrame.getImagePanel().repaintLater();
		currentDataFrame.getSqData().writeAllParametersToBatch();
		setControlPoint(null);
		usedEffectiveQ = null;
		return;
	}

	/** applies to tab changed event due to a change in panel */
	public void tabChanged() {
		if (	sqManualCalib != null	) {
			sqManualCalib.tabChanged();
		}
		if (	fraserWizard != null	) {
			fraserWizard.tabChanged();
		}
		if (	sqFitCalibrator != null	) {
			sqFitCalibrator.reGainFocus();
		}
	}

	/** hides the panel for manual entry of instrument parameters */
	public void hideManualPanel() {
		if (sqManualCalib != null) {
			sqManualCalib.doCancelAction();
		}
		return;
	}

	/** hides the panel for the Fraser fiber correction */
	public void hideFraserPanel() {
		if (fraserWizard != null) {
			fraserWizard.doCancelAction();
		}
		return;
	}

	/** Checks all the flags to see if anything needs to be done. */
	public void checkFlags() {

		final String noDataYet = "No data loaded!";

		// After cleanup the fields used below are null, so polling stops here.
		if (cleandone) {
			return;
		}
		//check flags for any sub-panels
		if (sqManualCalib != null) {
			// Sub-panels are polled before this panel's own requests.
			sqManualCalib.checkFlags();
		}

		if (fraserWizard != null) {
			fraserWizard.checkFlags();
		}

		if (sqFitCalibrator != null) {
			sqFitCalibrator.checkFlags();
		}
		// reset the timer when any action is pending
		if (	startFitFlag
				|| startFileFlag
				|| saveParamFlag
				|| retrieveParamFlag
				|| restoreDefaultFlag
				|| manualParamEntryFlag
				|| modeChangedFlag
				|| startFraserFlag	) {
			currentDataFrame.resetTimer();
		}

		// Each request flag is cleared at the start of its block, so a press is acted on in one
		// checkFlags pass only.
		if (startFitFlag) {
			startFitFlag = false;
			if (!currentDataFrame.getSqData().fileReadIn()) {
				showRedLog(noDataYet);
			} else {
				// prepareToCalibrate saves the current parameters and zoom before the fitter is
				// built, so restoreCalibratorParameters can undo the fit; batch writing stays
				// suspended until doneFitCalibration resumes it.
				prepareToCalibrate();
				currentDataFrame.suspendWritingToBatch();
				sqFitCalibrator = new SqFitCalibrator(currentDataFrame, thisCalib);
			}
		}

		if (startFraserFlag) {
			resetGoodnessOfFit();
			currentDataFrame.getGridPanel().turnOffGrid();
			SqData sqdata = currentDataFrame.getSqData();
			startFraserFlag = false;
			if (!sqdata.fileReadIn()) {
				showRedLog(noDataYet);
			} else {
				// The Fraser correction starts from SAXS parameters; an existing wizard window is
				// shown again instead of being rebuilt.
				if (sqdata.getWaxsMode()) {
					showRedLog("You need to start with calibration parameters set in SAXS mode");
				}  else {
					if (fraserWizard != null) {
						fraserWizard.showThisWindow();
					} else {
						fraserWizard = new SqFraserWizard(currentDataFrame, fraserPopup);
					}
				}
			}
		}

		// The Small Angle Calibration button was used...
		if (startFileFlag) {
			startFileFlag = false;
			resetGoodnessOfFit();
			String mesg;

			if (currentDataFrame.getSqData().fileReadIn()) {
				// doingCalib is raised before the file is read because every failure inside
				// readinfile goes through finishCalibration, which clears both doingCalib and
				// ringCalibFileOpened; the check below then sends such failures to the red log
				// instead of drawing circles.
				doingCalib = true;
				mesg = openCalibFile();
				if (	doingCalib && ringCalibFileOpened	) {
					showLog(mesg);
					newCircles();
				} else {
					showRedLog(mesg);
				}
			} else {
				showRedLog(noDataYet);
				doingCalib = false;
				ringCalibFileOpened = false;
			}
		}

		// User asked for parameters to be saved
		if (saveParamFlag) {
			saveParamFlag = false;
			saveParameters();
		}

		// User asked for parameters to be retrieved
		if (retrieveParamFlag) {
			retrieveParamFlag = false;
			resetGoodnessOfFit();
			retrieveParameters();
			notifyParent();
		}

		if (	restoreDefaultFlag	) {
			restoreDefaultFlag = false;
			resetGoodnessOfFit();
			restoreDefaultParameters();
			notifyParent();
		}

		// User asked to enter parameters manually
		if (manualParamEntryFlag) {
			manualParamEntryFlag = false;
			resetGoodnessOfFit();
			// Opening manual entry cancels any running fit and closes the Fraser wizard first.
			if (sqFitCalibrator != null) {
				sqFitCalibrator.notifyCancelled();
			}
			if (fraserWizard != null) {
				fraserWizard.doCancelAction();
			}
			if (currentDataFrame.getSqData().fileReadIn()) {
				if (sqManualCalib != null) {
					sqManualCalib.showThisWindow();
				} else {
					sqManualCalib = new SqManualCalib(currentDataFrame);
				}
			} else {
				showRedLog(noDataYet);
			}
		}

		if (modeChangedFlag) {
			modeChangedFlag = false;
			currentDataFrame.getGridPanel().turnOffGrid();
			SqData sqdata = currentDataFrame.getSqData();
			// Fiber mode leaves the stored WAXS setting as it is and locks the parameter buttons;
			// leaving fiber mode writes the WAXS choice and unlocks them. The fiber button is only
			// offered when Fraser parameters exist.
			if (	fiberModeBut.isSelected()	) {
				hideManualPanel();
				enableParameterButtons(false);
				sqdata.setFiberMode(true);
			} else {
				boolean chooseWaxs = waxsModeBut.isSelected();
				sqdata.setFiberMode(false);
				sqdata.setWaxsMode(chooseWaxs);
				enableParameterButtons(true);
				fiberModeBut.setEnabled(currentDataFrame.getSqData().doFraserParametersExist());
			}
			// Listeners are told first, then the data and the image are recalculated for the new
			// mode.
			notifyParent();
			sqdata.recalc(true);
			currentDataFrame.getImagePanel().recalc();
		}

		if (imageRepaintFlag) {
			currentDataFrame.getImagePanel().repaintLater();
		}
		imageRepaintFlag = false;
	}

	/** Do everything necessary simply to prepare to do a new calibration */
	private void prepareToCalibrate() {

		initialZoomValue = currentDataFrame.getImagePanel().getZoom();
		// A negative zoom is replaced by 0.5, so restoreInitialZoom, which only applies positive
		// values, still has one to restore.
		if (initialZoomValue < 0.0d) {
			initialZoomValue = 0.5d;
		}
		initialZoomMode = currentDataFrame.getSqData().getZoomMode();

		hideManualPanel();
		hideFraserPanel();

		// The backup is taken before finishCalibration clears the rings, circles and any running
		// fit.
		backupParameters();
		resetGoodnessOfFit();
		finishCalibration();
	}

	/**Restore the initial zoom used for display purposes before a calibration was started is restored. */
	public void restoreInitialZoom() {
		SqImage sqimage = currentDataFrame.getImagePanel();
		// only restore the zoom value if it was positive
		if (initialZoomValue > 0.0d) {
			sqimage.setZoom(initialZoomValue);
		}
		// The zoom mode is restored even when no positive zoom was recorded; before any
		// calibration initialZoomValue is -100 and initialZoomMode is 0.
		currentDataFrame.getSqData().setZoomMode(initialZoomMode);
		currentDataFrame.getSqData().getBeamCen();
		currentDataFrame.getSqData().getDataCen();
		sqimage.recalc();
		sqimage.waitForImage();
	}

	/**
	 * Finishes the Small Angle calibration with a message.
	 * @param message Sends the message to the log after the calibration.
	 */
	private void finishCalibration(String message) {
		// The message goes to the red log before the calibration is ended.
		currentDataFrame.showRedLog(message);
		finishCalibration();
	}

	/**
	 * Finish the small-angle calibration task.
	 */
	private void finishCalibration() {
		stopAnyCalibrations();
		currentDataFrame.getPlotPanel().resetLimits();
		imageRepaintFlag = true;
		return;
	}

	/**
	 * Stops any calibrations in progress - this could be image-based or fitting for datasets from file.
	 */
	public void stopAnyCalibrations() {
		// Clears the file's Q values and both calibration flags and removes the circles; a running
		// fit is told it was cancelled.
		qValueList = null;
		doingCalib = false;
		ringCalibFileOpened = false;
		currentDataFrame.getImagePanel().addQCircles(null,0);
		if (sqFitCalibrator != null) {
			sqFitCalibrator.notifyCancelled();
		}
	}

	/**
	 * Gets whether a calibration is in progress.
	 * @return True, if the small angle calibration file has been opened, and false otherwise.
	 */
	public boolean isRingCalibFileOpen() {
		return (ringCalibFileOpened);
	}

	/**
	 * Deletes the list of q values used so far.
	 */
	public void deleteQValueList() {
		qValueList = null;
	}

	/**
	 * Get the list of q values in the calibration.
	 * @return An array list of q values in the calibration.
	 */
	public ArrayList<Double> getQValueList() {
		return qValueList;
	}

	/**
	 * Sets the array list of q values according to a calibration file.
	 * @param list A list of q values from a calibration file.
	 */
	public void setQValueList(ArrayList<Double> list) {
		qValueList = list;
		return;
	}

	/**
	 * Holds a list of which instrument parameters are considered to be fixed by other factors and should not be varied in a Small Angle
	 * Calibration.
	 * @param fixed A list of which instrument parameters are considered to be fixed by other factors and should not be varied in a Small Angle
	 *            Calibration.
	 */
	public void setHeldFixed(boolean[] fixed) {
		// The array itself is kept, so later changes by the caller show through.
		heldFixedParameters = fixed;
		return;
	}

	/**
	 * Gets a list of which instrument parameters are considered to be fixed by other factors and should not be varied in a Small Angle
	 * Calibration.
	 * @return list A list of which instrument parameters are considered to be fixed by other factors and should not be varied in a Small Angle
	 *         Calibration.
	 */
	public boolean[] getHeldFixed() {
		return heldFixedParameters;
	}

	// Ordinary Small Angle Calibration routines.

	/**
	 * Opens and reads in a file with information on the x positions of lines from a calibration source in a small-angle experiment.
	 * @return The first entry of the file, a warning, or an error message
	 * @see getQValueList
	 * @see readinfile
	 */
	public String openCalibFile() {

		SqFile sqfile = currentDataFrame.getSqFile();
		if (sqfile.openReadFile("Open standards file (*.std)", null)) {
			return readinfile(sqfile.getFileName());
		}
		return sqfile.errorMessage();
	}

	/**
	 * Reads in the calibration file.
	 * @param fname The name of the calibration file to read in.
	 * @see openCalibFile
	 */
	private String readinfile(String fname) {
		String errstring;
		char[] filebuffer = new char[FILESIZE];
		int charsread = 0;

		ringCalibFileOpened = false;
		try (FileReader in = new FileReader(fname)) {
			// At most FILESIZE (8192) characters are taken from this single read; anything beyond
			// is ignored.
			charsread = in.read(filebuffer);
			in.close();
		} catch (IOException e) {
			errstring = new StringBuilder().append("Could not read ").append(fname).toString();
			finishCalibration(errstring);
			return errstring;
		} catch (SecurityException s) {
			errstring = new StringBuilder().append("No permission to open ").append(fname).toString();
			finishCalibration(errstring);
			return errstring;
		}
		if (charsread <= 0) {
			errstring = new StringBuilder().append("no characters read in ").append(fname).toString();
			finishCalibration(errstring);
			return errstring;
		}

		// Entries are separated by ';' or newlines, and runs of separators produce no empty
		// tokens. The first token names the standard and becomes the returned message.
		StringTokenizer st = new StringTokenizer(new String(filebuffer, 0, charsread), ";\n");
		String standIdentify = null;
		if (st.hasMoreTokens()) {
			standIdentify = st.nextToken();
			qValueList = new ArrayList<Double>();

			NumberFormat nf = NumberFormat.getInstance(Locale.US);
			while (st.hasMoreTokens()) {
				String linebuf = st.nextToken();
				String fe = "formatting error";
				if (linebuf == null) {
					finishCalibration();
					return fe;
				}
				// Each entry must contain a space; the text before the first space is the d
				// spacing and anything after it is ignored. A single entry without a space aborts
				// the whole read.
				int spaceIndex = linebuf.indexOf(' ');
				if (spaceIndex < 0) {
					finishCalibration();
					return fe;
				}
				// get the first string before the space
				String dbuf = linebuf.substring(0,spaceIndex);
				try {
					// Numbers are parsed with US conventions, so the decimal separator is a point
					// whatever the default locale. Q = 2π/d; for example d = 10.0 gives Q ≈
					// 0.6283.
					double dval = nf.parse(dbuf.trim()).doubleValue();
					if (dval <= 0.0d) {
						finishCalibration();
						return "Bad data, d <= 0.";
					}
					qValueList.add(2.0d * Math.PI/dval);
				} catch (NumberFormatException nfee) {
					finishCalibration();
					return fe;
				} catch (ParseException pfee) {
					finishCalibration();
					return fe;
				} catch (ArithmeticException e) {
					finishCalibration();
					return "Bad data, d <= 0.";
				}
			}
			// A file holding only the name line has no Q values and is rejected.
			if (qValueList.size() <= 0) {
				errstring = new StringBuilder()
						.append("Bad file format?  No entries in ")
						.append(fname).toString();
				finishCalibration(errstring);
				return errstring;
			} else if (nRing != 0 && qValueList.size() < nRing) {
				// there are fewer entries in the calibration file than we were expecting
				standIdentify = "Warning:   fewer entries than rings";
			}
			// delta Q is a fraction of the Q of the first enabled ring
			deltaQ = 0.0d;
			// qValueList is indexed like braggRings here, so the first enabled ring j uses the
			// j-th file entry. For example, Q 0.6283 gives deltaQ 0.1257 in SAXS mode (20%) or
			// 0.0314 in WAXS mode (5%). With nRing 0, deltaQ stays 0.
			for (int j=0; j<nRing && j<qValueList.size(); j++) {
				if ((braggRings[j].getIsEnabled()) && (deltaQ == 0.0d)) {
					if (currentDataFrame.getSqData().getWaxsMode()) {
						deltaQ = qValueList.get(j) * WAXSDELTAQFRACT;
					} else {
						deltaQ = qValueList.get(j) * SAXSDELTAQFRACT;
					}
				}
			}
			// Set only after every entry has parsed.
			ringCalibFileOpened = true;
			return standIdentify;
		} else {
			errstring = new StringBuilder().append("Error reading file").append(fname).toString();
			finishCalibration(errstring);
			return errstring;
		}
	}

	/**
	 * Notify the data frame that new parameters are in effect.
	 */
	@Override
	public void notifyParent() {
		currentDataFrame.notifyParent();
	}

	/**
	 * Initialize flags and Small Angle Calibration variables
	 */
	@Override
	public void sqReset() {
		SqData sqdata = currentDataFrame.getSqData();
		// Components are enabled once, the first time data has been read in.
		if (sqdata.fileReadIn() && !componentsEnabledYet) {
			enableComponents(true);
			componentsEnabledYet = true;
		}
		// Without image data the radio buttons, sub-panels and circles are left as they are.
		if (!currentDataFrame.getImagePanel().gotData()) {
			return;
		}
		boolean isWaxs = sqdata.getWaxsMode();
		boolean isFiber = sqdata.getFiberMode();
		boolean oldIsFiber = fiberModeBut.isSelected();
		boolean oldIsWaxs = waxsModeBut.isSelected();
		// The radio buttons are brought into line with the stored fiber and WAXS modes, and the
		// grid is turned off whenever either changes.
		if (isFiber != oldIsFiber) {
			if (isFiber) {
				hideManualPanel();
				fiberModeBut.setSelected(true);
				enableParameterButtons(false);
			} else {
				fiberModeBut.setEnabled(currentDataFrame.getSqData().doFraserParametersExist());
				if (isWaxs) {
					waxsModeBut.setSelected(true);
				} else {
					saxsModeBut.setSelected(true);
				}
				enableParameterButtons(true);
			}
			currentDataFrame.getGridPanel().turnOffGrid();
		} else {
			if (isWaxs != oldIsWaxs) {
				saxsModeBut.setSelected(!isWaxs);
				waxsModeBut.setSelected(isWaxs);
				currentDataFrame.getGridPanel().turnOffGrid();
			}
		}
		startFraserCalculation.setEnabled((saxsModeBut.isSelected() && componentsEnabledYet));

		if (sqManualCalib != null) {
			sqManualCalib.sqReset();
		}
		if (fraserWizard != null) {
			fraserWizard.sqReset();
		}
		// Circles are redrawn only while a ring calibration is active, and the fitter is reset
		// after them.
		newCircles();
		if (sqFitCalibrator != null) {
			sqFitCalibrator.sqReset();
		}
		imageRepaintFlag = true;
		return;
	}

	/**
	 * If a calibration is being done, the rings to calibrate are sent to the image panel.
	 */
	protected void newCircles() {
		newCircles(doingCalib);
	}

	/**
	 * If enabled, the rings to calibrate are sent to the image panel.
	 * @param enabled True if the rings should be shown, indicating an active calibration is occuring.
	 */
	protected void newCircles(boolean enabled) {
		if (!enabled) {
			return;
		} else {
			boolean haveQValueList = false;
			int numberOfCircles = 0;

			// Q values read from a file take precedence over the rings' own reflection Q; with
			// neither, the calibration is ended and nothing is drawn.
			if (qValueList != null) {
				haveQValueList = true;
				numberOfCircles = qValueList.size();
			} else if (braggRings != null) {
				numberOfCircles = braggRings.length;
			} else {
				finishCalibration();
			}
			if (numberOfCircles > 0) {
				// The zoom recorded when calibration started is restored before the circles are
				// drawn.
				restoreInitialZoom();
				SqImage sqimage = currentDataFrame.getImagePanel();
				DashedCircle[] circleshapes = new DashedCircle[numberOfCircles];
				for (int i = 0; i < numberOfCircles; i++) {
					if (haveQValueList) {
						circleshapes[i] = new DashedCircle(qValueList.get(i).doubleValue(), true);
					} else {
						circleshapes[i] = new DashedCircle(Double.valueOf(braggRings[i].getReflectionQ()), true);
					}
					sqimage.addQCircles(circleshapes, numberOfCircles);
				}
				sqimage.repaintLater();
			}
		}
	}

	/**
	 * Removes the calibration circles from the image panel.
	 */
	protected void removeCircles() {
		currentDataFrame.getImagePanel().addQCircles(null,0);
	}

	/** Saves the current parameters to file, writing the filename event to the batch file */
	public void saveParameters() {
		// The suggested name is param_ followed by day, month and two-digit year, with a .txt
		// extension.
		SimpleDateFormat sdf = new SimpleDateFormat("ddMMyy");
		String todaysDate = "param_";
		todaysDate = todaysDate.concat(sdf.format(Calendar.getInstance().getTime()));
		SqFile sqfile = currentDataFrame.getSqFile();
		if (!sqfile.openWriteFile("Save Instrument Parameters",null,todaysDate,".txt")) {
			showRedLog("Save aborted");
			return;
		}
		saveParameters(sqfile.getFileName(), sqfile.getShortName());
	}

	/** Saves the current parameters to the file with the full path given, without a dialog box, and writes the event to the batch file.
	 * @param fullPathName the full path name as a string
	 * @param shortName the name shown in the log; taken from the full path if null
	 * @return whether you were able to save something to the file
	 */
	public boolean saveParameters(String fullPathName, String shortName) {

		// Returns false without writing when no path is given; shortName only affects the log
		// message.
		if (fullPathName == null) {
			showRedLog("Invalid file name ");
			return false;
		}

		if (shortName == null) {
			shortName = FileNamer.afterSlash(fullPathName);
		}

		Properties diffProperties = new Properties();

		SqNumberFormatter sqNumberFormat = new SqNumberFormatter(8);
		SqData sqdata = currentDataFrame.getSqData();

		// Every value is written as formatted text under the keys that retrieveParameters reads
		// back; goodness of fit is stored as -1 when no fit value is set.
		diffProperties.setProperty(lambdaString, sqNumberFormat.format(sqdata.getLambda()));
		diffProperties.setProperty(camerlenString, sqNumberFormat.format(sqdata.getLen()));
		diffProperties.setProperty(pixelSizeString, sqNumberFormat.format(sqdata.getDetPixel()));
		diffProperties.setProperty(detDiameterString, sqNumberFormat.format(sqdata.getDetDiameter()));
		diffProperties.setProperty(qrangeString, sqNumberFormat.format(sqdata.getQRange()));

		Point2D beamCenter = sqdata.getBeamCen();
		diffProperties.setProperty(xBeamCenString, sqNumberFormat.format(beamCenter.getX()));
		diffProperties.setProperty(yBeamCenString, sqNumberFormat.format(beamCenter.getY()));

		Point2D dataCenter = sqdata.getDataCen();
		diffProperties.setProperty(xDataCenString, sqNumberFormat.format(dataCenter.getX()));
		diffProperties.setProperty(yDataCenString, sqNumberFormat.format(dataCenter.getY()));

		Point2D zoomCenter = sqdata.getZoomCen();
		diffProperties.setProperty(xZoomCenString, sqNumberFormat.format(zoomCenter.getX()));
		diffProperties.setProperty(yZoomCenString, sqNumberFormat.format(zoomCenter.getY()));

		diffProperties.setProperty(azimuthString, sqNumberFormat.format(sqdata.getAzimuth()));
		diffProperties.setProperty(detectorAzimuthString, sqNumberFormat.format(sqdata.getDetectorAzimuth()));
		diffProperties.setProperty(tiltString, sqNumberFormat.format(sqdata.getTilt()));
		diffProperties.setProperty(chiOffsetString, sqNumberFormat.format(sqdata.getChiOffset()));

		diffProperties.setProperty(detectorTwoThetaString, sqNumberFormat.format(sqdata.getDetectorTwoTheta()));
		// save the scattering mode
		diffProperties.setProperty(waxsModeString, Boolean.valueOf(sqdata.getWaxsMode()).toString());

		// save the goodness-of-fit epsilon
		diffProperties.setProperty(	goodnessOfFitString,
		sqNumberFormat.format(getGoodnessOfFit()));

		String saveFailed = "Error writing data";
		String saveWorked = new StringBuilder().append("Parameters saved in ").append(shortName).toString();
		try (FileOutputStream outputStream = new FileOutputStream(fullPathName)) {
			diffProperties.store(outputStream,"Instrument Parameters");
			outputStream.flush();
			outputStream.close();
		} catch (IOException e) {
			showRedLog(saveFailed);
			return false;
		} catch (SecurityException s) {
			showRedLog(saveFailed);
			return	false;
		}
		// The batch line is written only after the file has been stored.
		currentDataFrame.writeToBatch(new StringBuilder().append("SAVEINSTRUMENTPARAMETERS \"").append(fullPathName).append("\" ").toString());
		showLog(saveWorked);
		return true;
	}

	/** Restores the default instrument parameters. */
	private void restoreDefaultParameters() {
		currentDataFrame.getSqData().setDefaults();
		sqReset();
	}

	/** Asks for a saved parameter file and imports it */
	private void retrieveParameters() {
		SqFile sqfile = currentDataFrame.getSqFile();
		boolean readOK = sqfile.openReadFile("Import Previously Saved Instrument Parameters", null);
		if (!readOK) {
			showRedLog("Import Parameters Aborted");
			return;
		}
		retrieveParameters(sqfile.getFileName());
	}

	/** Read the calibration parameters into the calibration class from file
	 * @param filename the string with the full path name
	 */

	public void retrieveParameters(String filename) {
		// Open manual-entry and Fraser windows are cancelled first.
		hideManualPanel();
		hideFraserPanel();
		String openFailed = "IO Error reading parameter file";

		Properties diffProperties = new Properties();

		try (FileInputStream inputStream = new FileInputStream(filename)) {
			diffProperties.load(inputStream);
		} catch (IOException e) {
			showRedLog(openFailed);
			return;
		} catch (SecurityException s) {
			showRedLog(openFailed);
			return;
		} catch (IllegalArgumentException i) {
			showRedLog(openFailed);
			return;
		}

        SqData sqdata = currentDataFrame.getSqData();

		// Lambda doubles as a file-type check: a missing, unparsable or negative value aborts
		// before any parameter is changed.
		double testLambda = getPropertyVal(diffProperties,lambdaString,-1.0d);
		if (testLambda < 0.0d) {
			// reading in failed - bail out 
			showRedLog(new StringBuilder().append("Read in failed--possibly ").append(filename).append(" is not a parameter file?").toString());
			return;
		}
        // Each key missing from the file, or not parseable as a number, keeps the current value.
        sqdata.setDetDiameter(getPropertyVal(diffProperties, detDiameterString, sqdata.getDetDiameter()));
        sqdata.setDetPixel(getPropertyVal(diffProperties, pixelSizeString, sqdata.getDetPixel()));
        sqdata.setLen(getPropertyVal(diffProperties, camerlenString, sqdata.getLen()));
        sqdata.setLambda(getPropertyVal(diffProperties, lambdaString, sqdata.getLambda()));
        sqdata.setQRange(getPropertyVal(diffProperties, qrangeString, sqdata.getQRange()));

        Point2D beamCenter = sqdata.getBeamCen();
		double xcen = getPropertyVal(diffProperties, xBeamCenString, beamCenter.getX());
		double ycen = getPropertyVal(diffProperties, yBeamCenString, beamCenter.getY());
		sqdata.setBeamCen(xcen, ycen);

        Point2D dataCenter = sqdata.getDataCen();
		xcen = getPropertyVal(diffProperties, xDataCenString, dataCenter.getX());
		ycen = getPropertyVal(diffProperties, yDataCenString, dataCenter.getY());
		sqdata.setDataCen(xcen, ycen);

        Point2D zoomCenter = sqdata.getZoomCen();
		xcen = getPropertyVal(diffProperties, xZoomCenString, zoomCenter.getX());
		ycen = getPropertyVal(diffProperties, yZoomCenString, zoomCenter.getY());
		sqdata.setZoomCen(xcen, ycen);

        sqdata.setAzimuth(getPropertyVal(diffProperties, azimuthString, sqdata.getAzimuth()));
        sqdata.setTilt(getPropertyVal(diffProperties, tiltString, sqdata.getTilt()));

        sqdata.setDetectorAzimuth(getPropertyVal(diffProperties, detectorAzimuthString, sqdata.getDetectorAzimuth()));
        sqdata.setChiOffset(getPropertyVal(diffProperties,chiOffsetString, sqdata.getChiOffset() ));

        sqdata.setDetectorTwoTheta(getPropertyVal(diffProperties, detectorTwoThetaString, sqdata.getDetectorTwoTheta()));
        sqdata.setWaxsMode(getBooleanPropertyVal(diffProperties, waxsModeString, sqdata.getWaxsMode()));

		// Goodness of fit is not kept from the current state; a file without it resets it to -1.
		setGoodnessOfFit(getPropertyVal(diffProperties,goodnessOfFitString,-1.0d));

		currentDataFrame.getFileDiag().setRestoreSelected(true);
		currentDataFrame.getImagePanel().recalculateWithNewData();

		showLog(new StringBuilder().append("Imported Parameters from ").append(filename).toString());
		currentDataFrame.writeToBatch(new StringBuilder().append("RETRIEVEINSTRUMENTPARAMETERS \"").append(filename).append("\" ").toString());
		// finishCalibration removes any ring circles, and sqReset then brings the mode buttons in
		// line with the loaded WAXS flag.
		finishCalibration();
		sqReset();

		return;
	}

	/**
	 * Get the property value in the Java properties class.
	 * @param properties The set of Java properties to query.
	 * @param keyString A string indicating the keyword of interest.
	 * @param defaultVal The default value to use if the string is not found.
	 * @return The deciphered or interpreted value.
	 */
	private double getPropertyVal(Properties properties, String keyString, double defaultVal) {
		// A stored value equal to the sentinel text is treated as missing.
		String s = properties.getProperty(keyString,notFound);
		if (s.equals(notFound)) {
			return defaultVal;
		}
		SqNumberFormatter sqNumberFormat = new SqNumberFormatter(6);
		double parmvalue = defaultVal;
		try {
			parmvalue = sqNumberFormat.parseDouble(s);
		} catch (NumberFormatException e) {
			parmvalue = defaultVal;
		}
		return parmvalue;
	}

	/** see if the parameters were WAXS mode based on a saved file of the specified keyword */
	private boolean getBooleanPropertyVal(Properties properties, String keyString, boolean defaultVal) {
		String s = properties.getProperty(keyString,notFound);
		if (s.equals(notFound)) {
			return defaultVal;
		}
		// Any text other than true, ignoring case, reads as false.
		return Boolean.valueOf(s);
	}

	@Override
	public void itemStateChanged(ItemEvent e) {
		// Switching within the button group deselects one button and selects another; only the
		// selection sets the flag, so one switch counts once.
		int state = e.getStateChange();
		if (state  == ItemEvent.DESELECTED) {
			return;
		}
		modeChangedFlag = true;
	}

	@Override
	public void cleanup() {
		if (	cleandone	) {
			return;
		}
		// Set first, so repeated calls and later checkFlags passes do nothing.
		cleandone = true;

		hideManualPanel();
		hideFraserPanel();

		// Listeners are detached before the references are dropped.
		startFitCal.removeActionListener(startFitListener);
		startFraserCalculation.removeActionListener(startFraserListener);
		startFileCal.removeActionListener(startFileCalAction);
		doneFileCal.removeActionListener(doneFileAction);
		saveParBut.removeActionListener(saveParAction);
		retrieveParBut.removeActionListener(retrieveParAction);
		restoreDefaultBut.removeActionListener(restoreDefaultAction);

		methOneLabel.removeMouseListener(methOnePopup);
		methOnePanel.removeMouseListener(methOnePopup);
		fraserLabel.removeMouseListener(fraserPopup);
		saxsModeBut.removeItemListener(this);
		waxsModeBut.removeItemListener(this);
		fiberModeBut.removeItemListener(this);
		methOneLabel = null;
		methOnePanel = null;


		methodTwoLabel.removeMouseListener(methTwoPopup);
		methTwoPanel.removeMouseListener(methTwoPopup);

		methodTwoLabel = null;
		methTwoPanel = null;

		saveParPanel.removeMouseListener(saveRetrievePopup);
		saveRetrieveLabel.removeMouseListener(saveRetrievePopup);

		if (	sqManualCalib != null	) {
			sqManualCalib.cleanup();
		}

		if (	fraserWizard != null	) {
			fraserWizard.cleanup();
		}


		saveParPanel = null;
		saveRetrieveLabel = null;

		qValueList = null;
		sqFitCalibrator = null;

		controlPoint = null;

		thisCalib = null;
		startFitCal = null;
		startFraserCalculation = null;
		startFileCal = null;
		doneFileCal = null;
		saveParBut = null;
		retrieveParBut = null;
		restoreDefaultBut = null;

		braggRings = null;

		methOnePopup = null;
		methTwoPopup = null;
		saveRetrievePopup = null;

		sqManualCalib = null;
		fraserWizard = null;

		currentDataFrame = null;
		heldFixedParameters = null;
		fraserPopup = null;
		fraserBar = null;

	}



}
