import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.SwingUtilities;

/**
 * SqPowderIndexer handles various functions of lattice handling for powder
 * diffraction plots.
 * 
 */
public class SqPowderIndexer implements ItemListener {
	// Identifies the current lattice choice
	private static final int NO_LATTICE = 0; // No lattice
	/**
	 * These indices must match the order of latticeNameString and the combo rows.
	 */
	private static final int LAMELLAR_LATTICE = 1; // LamellarLattice (1D)
	private static final int SQUARE_LATTICE = 2; // Lattice Parameters for
													// Square Lattice (2D)
	private static final int SIMPLE_RECTANGULAR_LATTICE = 3; // Lattice
																// Parameters
																// for Simple
																// Rectangular
																// Lattice (2D)
	private static final int CENTERED_RECTANGULAR_LATTICE = 4; // Lattice
																// Parameters
																// for Centered
																// Rectangular
																// Lattice (2D)
	private static final int HEXAGONAL_LATTICE_2D = 5; // Lattice Parameters for
														// Hexagonal Lattice
														// (2D)
	private static final int RHOMBOHEDRAL_LATTICE = 6; // Lattice Parameters for
														// Rhombohedral Lattice
	private static final int OBLIQUE_LATTICE = 7; // ObliqueLattice (2D)
	private static final int SIMPLE_CUBIC_LATTICE = 8; // CubicLattice
	private static final int FACE_CENTERED_CUBIC_LATTICE = 9; // Lattice
																// Parameters
																// for
																// Face-Centered-Cubic
																// Lattice (f)
	private static final int BODY_CENTERED_CUBIC_LATTICE = 10; // Lattice
																// Parameters
																// for
																// Body-Centered-Cubic
																// Lattice (i)
	private static final int SIMPLE_TETRAGONAL_LATTICE = 11; // TetragonalLattice
	private static final int CENTERED_TETRAGONAL_LATTICE = 12; // Lattice
																// Parameters for
																// Centered
																// Tetragonal
																// Lattice (i)
	private static final int SIMPLE_ORTHORHOMBIC_LATTICE = 13; // Lattice
																// Parameters
																// for Simple
																// Orthorhombic
																// Lattice (p)
	private static final int BASE_CENTERED_ORTHORHOMBIC_LATTICE = 14; // Lattice
																		// Parameters
																		// for
																		// Base-Centered
																		// Orthorhombic
																		// Lattice
																		// (c)
	private static final int FACE_CENTERED_ORTHORHOMBIC_LATTICE = 15; // Lattice
																		// Parameters
																		// for
																		// Face-Centered
																		// Orthorhombic
																		// Lattice
																		// (f)
	private static final int BODY_CENTERED_ORTHORHOMBIC_LATTICE = 16; // Lattice
																		// Parameters
																		// for
																		// Body-Centered
																		// Orthorhombic
																		// Lattice
																		// (i)
	private static final int SIMPLE_MONOCLINIC_LATTICE = 17; // Lattice
																// Parameters
																// for MonoClinic
																// Lattice (p)
	private static final int CENTERED_MONOCLINIC_LATTICE = 18; // Lattice
																// Parameters for
																// Centered
																// Monoclinic
																// Lattice (c)
	private static final int HEXAGONAL_LATTICE_3D = 19; // Lattice Parameters
														// for Hexagonal Lattice
														// (3D)
	private static final int TRIGONAL_LATTICE = 20; // Trigonal Lattice
	private static final int TRICLINIC_LATTICE = 21; // triclinic Lattice
	/**
	 * Must equal the length of latticeNameString.
	 */
	private static final int NUMBER_OF_LATTICES = 22; // total number of lattice
														// choices

	// the following string array defines the names in the choice box in the
	// same order as the index numbers above.
	private static final String[] latticeNameString = { "None", "Lamellar (1D)", "Square (2D)", "Simple Rectangular (2D)", "Centered Rectangular (2D)", "Hexagonal (2D)",
			"Rhombohedral (2D)", "Oblique (2D)", "Simple Cubic", "Face-Centered-Cubic", "Body-Centered-Cubic", "Simple Tetragonal", "Centered Tetragonal",
			"Simple Orthorhombic", "Base-Centered Orthorhombic", "Face-Centered Orthorhombic", "Body-Centered Orhothombic", "Simple Monoclinic", "Centered Monoclinic",
			"Hexagonal (3D)", "Trigonal", "Triclinic" };
	//
	private SqJCombo latticeCombo; // The combo box for this SqPowderIndexer
	/**
	 * Index of the lattice whose calculator is open. NO_LATTICE means none.
	 */
	private int currentComboIndex = 0;
	//
	private dataFrame currentDataFrame; // datafrae which owns this indexer.
	//
	private volatile LatticeCalculator currentCalculator = null;

	/**
	 * SqPowderIndexer is a constructor for the indexer
	 * 
	 * @param cdf
	 *            the dataframe owning this indexer.
	 */
	public SqPowderIndexer(dataFrame cdf) {
		currentDataFrame = cdf;

		latticeCombo = new SqJCombo(latticeNameString, null);
		// Selected before the listener is added, so the initial selection does not raise the
		// change flag.
		latticeCombo.setSelectedIndex(currentComboIndex);
		latticeCombo.setToolTipText("Display calculated powder diffraction lines on plot image");
		latticeCombo.safelySetRowCount(NUMBER_OF_LATTICES);
		latticeCombo.addItemListener(this);
	}

	/**
	 * get a handle for the lattice combo box
	 * 
	 * @return the SqJCombo belonging to this SqPowerIndexer
	 */
	public SqJCombo getLatticeCombo() {
		return latticeCombo;
	}

	private boolean latticeComboChangedFlag = false;

	/**
	 * Only records the change. checkFlags acts on it, and ItemEvents for both deselect and select
	 * just set the same flag.
	 */
	public void itemStateChanged(ItemEvent e) {
		latticeComboChangedFlag = true;
	}

	// called later on the event dispatch thread.
	private void getNewLattice(int index)
	{
		// Re-selecting the open lattice keeps its calculator.
		if (index == currentComboIndex) {
			return;
		}
		if (currentCalculator != null) {
			closeCurrentCalculator();
		}
		// Updated before the switch. An index outside the cases leaves no calculator open.
		currentComboIndex = index;

		if (index == 0) {
			removePeaks();
			return;
		}

		switch (index) {
		case LAMELLAR_LATTICE:
			currentCalculator = LatticeCalculator.getLamellar();
			break;
		case SQUARE_LATTICE:
			currentCalculator = LatticeCalculator.getSquare();
			break;
		case SIMPLE_RECTANGULAR_LATTICE:
			currentCalculator = LatticeCalculator.getSimpleRectangular();
			break;
		case CENTERED_RECTANGULAR_LATTICE:
			currentCalculator = LatticeCalculator.getCenteredRectangular();
			break;
		case HEXAGONAL_LATTICE_2D:
			currentCalculator = LatticeCalculator.getHexagonal2D();
			break;
		case RHOMBOHEDRAL_LATTICE:
			currentCalculator = LatticeCalculator.getRhombohedral();
			break;
		case OBLIQUE_LATTICE:
			currentCalculator = LatticeCalculator.getOblique();
			break;
		case SIMPLE_CUBIC_LATTICE:
			currentCalculator = LatticeCalculator.getSimpleCubic();
			break;
		case FACE_CENTERED_CUBIC_LATTICE:
			currentCalculator = LatticeCalculator.getFaceCenteredCubic();
			break;
		case BODY_CENTERED_CUBIC_LATTICE:
			currentCalculator = LatticeCalculator.getBodyCenteredCubic();
			break;
		case SIMPLE_TETRAGONAL_LATTICE:
			currentCalculator = LatticeCalculator.getSimpleTetragonal();
			break;
		case CENTERED_TETRAGONAL_LATTICE:
			currentCalculator = LatticeCalculator.getCenteredTetragonal();
			break;
		case SIMPLE_ORTHORHOMBIC_LATTICE:
			currentCalculator = LatticeCalculator.getSimpleOrthorhombic();
			break;
		case BASE_CENTERED_ORTHORHOMBIC_LATTICE:
			currentCalculator = LatticeCalculator.getBaseCenteredOrthorhombic();
			break;
		case FACE_CENTERED_ORTHORHOMBIC_LATTICE:
			currentCalculator = LatticeCalculator.getFaceCenteredOrthorhombic();
			break;
		case BODY_CENTERED_ORTHORHOMBIC_LATTICE:
			currentCalculator = LatticeCalculator.getBodyCenteredOrthorhombic();
			break;
		case SIMPLE_MONOCLINIC_LATTICE:
			currentCalculator = LatticeCalculator.getSimpleMonoclinic();
			break;
		case CENTERED_MONOCLINIC_LATTICE:
			currentCalculator = LatticeCalculator.getCenteredMonoclinic();
			break;
		case HEXAGONAL_LATTICE_3D:
			currentCalculator = LatticeCalculator.getHexagonal3D();
			break;
		case TRIGONAL_LATTICE:
			currentCalculator = LatticeCalculator.getTrigonal();
			break;
		case TRICLINIC_LATTICE:
			currentCalculator = LatticeCalculator.getTriclinic();
			break;
		default:
			return;
		}

		// The polling thread uses currentCalculator, so it is handed over only once initialized.
		LatticeCalculator calculator = currentCalculator;
		currentCalculator = null;
		calculator.initialize(currentDataFrame, this);
		currentCalculator = calculator;
		currentCalculator.setVisible(true);
		currentCalculator.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Set before the combo reset, so the resulting getNewLattice(NO_LATTICE) returns
				// early instead of closing twice.
				currentComboIndex = NO_LATTICE;
				closeCurrentCalculator();
				latticeCombo.setSelectedIndex(currentComboIndex);
			}
		});

		// Requests a refresh so the next checkFlags pass enables and runs peak calculation for the
		// new lattice.
		setRefreshButton();
		currentDataFrame.updateWindowMenus();
	}

	private void closeCurrentCalculator() {
		if (currentCalculator != null) {
			currentCalculator.closeWindow();
		}
		currentCalculator = null;
		if (currentDataFrame != null) {
			removePeaks();
		}
	}

	/**
	 * The removePeaks method removes the calculated peaks from the plotImage and
	 * updates the image.
	 * 
	 */
	public void removePeaks() {
		SqPlotImage plotimage = currentDataFrame.getPlotImagePanel();
		if (plotimage != null) {
			// Null peaks and zero circles clear what was drawn before.
			plotimage.addPeaks(null, null);
		}

		SqImage sqimage = currentDataFrame.getImagePanel();
		if (sqimage != null) {
			sqimage.addQCircles(null, 0);
			sqimage.repaintLater();
		}

		// notifyParent the changed plotimage
		if (currentDataFrame != null) {
			currentDataFrame.notifyParent();
		}
		// redo the plot - not ideal in terms of efficiency in cases in which
		// this is not necssary.
		currentDataFrame.getPlotPanel().doThePlotNow();
	}

	private boolean latticeParameterChangedFlag = false;

	/**
	 * notifies the indexer that a recalculation of the powder plot peaks is
	 * needed.
	 * 
	 */
	public void notifyLatticeParameterValueChanged() {
		latticeParameterChangedFlag = true;
	}

	private boolean plotChangedFlag = false;

	/**
	 * Notifies the indexer that the underlying plot has changed in some way,
	 * possibly requiring a recalculation of the peaks, or deletion of the peaks.
	 * 
	 */
	public void notifyPlotChanged() {
		plotChangedFlag = true;
	}

	private boolean refreshButtonFlag = false;

	// notifies the indexer that the refresh button has been pressed.
	public void setRefreshButton() {
		refreshButtonFlag = true;
	}

	private boolean resetButtonFlag = false;

	/**
	 * notifies the indexer that the reset plot limit button has been pressed.
	 * 
	 */
	public void setResestButton() {
		resetButtonFlag = true;
	}

	private boolean nowAllowedToCalculate = false;

	private boolean clearLinesNow = false;

	/**
	 * set the clearlines flag to true
	 * 
	 */
	public void setClearButton() {
		clearLinesNow = true;
		// Automatic recalculation stays off until the next refresh.
		nowAllowedToCalculate = false; // prevents calculator from automatically
										// replotting when data is replotted.
	}

	/**
	 * handles actions associated with the lattice indexing - called from the
	 * control thread.
	 * 
	 */
	public void checkFlags() {
		// Requires a plot image. Flags set from other threads are consumed here.
		SqPlotImage plotimage = currentDataFrame.getPlotImagePanel();
		boolean isRadial = plotimage.getIsRadial();

		String cantindexthistype = "Cannot index this type of plot";
		String notenoughpoints = "Not enough points in plot";

		// Any pending request restarts the timer.
		if (latticeComboChangedFlag || refreshButtonFlag || plotChangedFlag || resetButtonFlag || latticeParameterChangedFlag || clearLinesNow) {
			currentDataFrame.resetTimer(); // starts a timer to update the
											// totalTimer.
		}

		if (latticeComboChangedFlag) {
			latticeComboChangedFlag = false;
			// An invalid selection is reverted to none. That fires itemStateChanged again, and the
			// deferred getNewLattice reads the reverted index.
			if (latticeCombo.getSelectedIndex() != NO_LATTICE) {
				if (plotimage.getPointsToPlot() <= 2) {
					currentDataFrame.showRedLog(notenoughpoints);
					latticeCombo.setSelectedIndex(NO_LATTICE);
				}
			
				else if (!isRadial) {
					currentDataFrame.showRedLog(cantindexthistype);
					latticeCombo.setSelectedIndex(NO_LATTICE);
				}
			}
			getNewLatticeLater();
			// Other pending flags are left for a later pass.
			return;
		}

		// With no calculator open, pending requests are discarded.
		LatticeCalculator calculator = currentCalculator;
		if (calculator == null) {
			nowAllowedToCalculate = false; // prevents calculator from
											// automatically replotting when
											// data is replotted.
			latticeParameterChangedFlag = false;
			plotChangedFlag = false;
			refreshButtonFlag = false;
			resetButtonFlag = false;
			clearLinesNow = false;
			return;
		}

		// A switch to a non-radial plot closes the calculator through the combo reset.
		if (!isRadial) {
			latticeCombo.setSelectedIndex(NO_LATTICE);
			getNewLatticeLater();
			return;
		}

		// at this point we know we're in a calculation mode.
		if (!refreshButtonFlag && !plotChangedFlag && !resetButtonFlag && !latticeParameterChangedFlag && !clearLinesNow) {
			return;
		}

		// have passed calculation protocol at this point.
		if (refreshButtonFlag) {
			// Only a refresh enables automatic recalculation.
			nowAllowedToCalculate = true;
		}

		boolean updatePlot = (latticeParameterChangedFlag || plotChangedFlag || refreshButtonFlag) && nowAllowedToCalculate && isRadial;
		boolean clearPlot = clearLinesNow || !isRadial;
		boolean setPlotLimits = plotChangedFlag || resetButtonFlag;

		// If a calculation is pending on a plot not yet drawn, the plot is drawn first and its
		// limits reset.
		if (!plotimage.isOKToPlot()) // our correction depends upon the plot
										// having been created.
		{
			if (updatePlot) {
				currentDataFrame.getPlotPanel().doThePlotNow(); // do the first
																// plot if not
																// already done.
				updatePlot = true;
				setPlotLimits = true;
			}
		}

		dataArray dA = plotimage.getDataForFitting(); // automatically corrected
														// in log-plots
		boolean noData = false;

		// Null or empty data clears the peaks instead of calculating.
		if (dA == null) {
			noData = true;
		} else {
			if (dA.getNData() <= 0) {
				noData = true;
			}
		}

		if (noData || !isRadial) // can't fit to something that isn't there or
									// isn't isRadial
		{
			updatePlot = false;
			setPlotLimits = false;
			clearPlot = true;
		}

		// Limits are reset before peaks are calculated. Removal runs last, so a pending clear wins
		// over a calculation in the same pass.
		if (setPlotLimits) {
			calculator.resetPlotLimits();
		}
		if (updatePlot) {
			calculator.calculatePeaks();
		}

		if (clearPlot) {
			removePeaks();
		}

		latticeParameterChangedFlag = false;
		// Plot-change and refresh requests are consumed by this pass.
		plotChangedFlag = false;
		refreshButtonFlag = false;
		resetButtonFlag = false;
		clearLinesNow = false;
	}

	/**
	 * Runs on the event dispatch thread and reads the selection when it runs, not when it was
	 * queued.
	 */
	private void getNewLatticeLater() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				getNewLattice(latticeCombo.getSelectedIndex());
			}
		});
	}

	private boolean cleandone = false;

	/**
	 * Releases the listener and references held by this indexer; only the
	 * first call has any effect.
	 */
	public void cleanup() {
		// Only the first call has any effect.
		if (cleandone) {
			return;
		}
		cleandone = true;
		if (latticeCombo != null) {
			latticeCombo.removeItemListener(this);
		}
		currentCalculator = null;
		currentDataFrame = null;
	}
}
