import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.ButtonGroup;

/**
 * The startup wizard, run by SqPrefs.setDefaults the first time the program starts and after the
 * settings were restored to their defaults. After the number format, a short series of modal
 * dialogs asks for the settings most users keep from file to file: wavelength, small- or
 * wide-angle mode and pixel size. Next (or Finish) stores the step's values in SqData; SqPrefs
 * saves them once executeWizard returns. Closing a dialog keeps the defaults for the steps left.
 */
public class SqStartup implements ActionListener {

	/** Size of the startup dialogs, also used by SqPrefs for its version dialog. */
	public static Dimension dialogDimension = FramePositionRepository.startupDialogdimension;

	/** Wavelengths, in Angstroms, of the usual laboratory anodes (K-alpha, weighted mean). */
	private static final String[][] WAVELENGTHS = {
		{"Cu", "1.5418"}, {"Mo", "0.7107"}, {"Co", "1.7903"},
		{"Cr", "2.2910"}, {"Fe", "1.9374"}, {"Ag", "0.5609"}};

	private static final String[] TITLES = {
		"Startup: Wavelength", "Startup: Instrument Mode", "Startup: Detector"};

	private dataFrame sqParent;
	private SqPrefs sqPrefs;
	private GridJDialog dialog;
	private SqJButton backBut, nextBut;
	/** +1 for Next or Finish, -1 for Back, 0 when the dialog was closed. */
	private int move;
	private SqNumField lambdaField, pixelField;
	private SqRadioButton waxsBut;

	public SqStartup(dataFrame frame, SqPrefs prefs) {
		sqParent = frame;
		sqPrefs = prefs;
		dialogDimension = FramePositionRepository.startupDialogdimension;
	}

	/** Shows the steps in turn and returns when the last one is finished or a dialog is closed. */
	public void executeWizard() {
		// The number format comes first, so the fields below read numbers the chosen way.
		sqPrefs.checkLocale(sqParent);
		int step = 0;
		while (step >= 0 && step < TITLES.length) {
			move = 0;
			showStep(step);
			if (move == 0) break;
			if (move > 0) applyStep(step);
			step += move;
		}
		dialog = null;
		backBut = null;
		nextBut = null;
	}

	private void showStep(int step) {
		SqData sqdata = sqParent.getSqData();
		dialog = new GridJDialog(sqParent, TITLES[step], true);
		dialog.setInsets(GridJDialog.standardInsets);
		dialog.setWeight(1.0, 0.1);
		dialog.setFill(GridBagConstraints.HORIZONTAL);
		dialog.setAnchor(GridBagConstraints.WEST);
		int y = 0;
		dialog.addComponentAtPositionAndWidth(new SqLabel(
			"These settings are used for every file until changed (Calib panel)."), 0, y++, 3);
		if (step == 0) {
			dialog.addComponentAtPositionAndWidth(
				new SqLabel("Wavelength you use most often, in Angstroms:"), 0, y, 2);
			lambdaField = new SqNumField(sqdata.getLambda(), 5, "Wavelength, in Angstroms",
				"1.5418e+00");
			dialog.addComponentAtPositionAndWidth(lambdaField, 2, y++, 1);
			dialog.addComponentAtPositionAndWidth(getWavelengthPanel(), 0, y++, 3);
		} else if (step == 1) {
			dialog.addComponentAtPositionAndWidth(
				new SqLabel("Which best describes your instrument?"), 0, y++, 3);
			ButtonGroup group = new ButtonGroup();
			boolean isWaxs = sqdata.getWaxsMode();
			dialog.addComponentAtPositionAndWidth(new SqRadioButton("Small-angle mode",
				"Beam zero is on detector, detector face approximately normal to beam",
				!isWaxs, group), 0, y++, 3);
			waxsBut = new SqRadioButton("Wide-angle (rotated detector) mode",
				"Detector rotated away from beam zero direction", isWaxs, group);
			dialog.addComponentAtPositionAndWidth(waxsBut, 0, y++, 3);
			dialog.addComponentAtPositionAndWidth(getWaxsModePanel(), 0, y++, 3);
		} else {
			dialog.addComponentAtPositionAndWidth(
				new SqLabel("Detector pixel size, in microns:"), 0, y, 2);
			pixelField = new SqNumField(sqdata.getDetPixel(), 5,
				"Width of one pixel, assumed square", "1.5418e+00");
			dialog.addComponentAtPositionAndWidth(pixelField, 2, y++, 1);
			dialog.addComponentAtPositionAndWidth(
				new SqLabel("(If you do not know it, keep the value shown.)"), 0, y++, 3);
		}
		dialog.setFill(GridBagConstraints.NONE);
		backBut = new SqJButton("Back", "Return to previous item");
		backBut.setEnabled(step > 0);
		backBut.addActionListener(this);
		dialog.addComponentAtPositionAndWidth(backBut, 0, y, 1);
		boolean last = step == TITLES.length - 1;
		nextBut = last ? new SqJButton("Finish", "Keep these settings")
			: new SqJButton("Next", "Next item");
		nextBut.addActionListener(this);
		dialog.addComponentAtPositionAndWidth(nextBut, 2, y, 1);
		dialog.addSpaceAtBottom();
		dialog.setSize(dialogDimension);
		dialog.setLocationRelativeTo(sqParent);
		// Modal: returns once actionPerformed or the window's close box disposes the dialog.
		dialog.setVisible(true);
		backBut.removeActionListener(this);
		nextBut.removeActionListener(this);
	}

	/** Stores what the step asked for; values that are not positive keep the earlier setting. */
	private void applyStep(int step) {
		SqData sqdata = sqParent.getSqData();
		if (step == 0) {
			double lambda = lambdaField.getDoubVal(sqdata.getLambda());
			if (lambda > 0) sqdata.setLambda(lambda);
		} else if (step == 1) {
			sqdata.setWaxsMode(waxsBut.isSelected());
			sqdata.setDefaultZoomMode();
		} else {
			double pixel = pixelField.getDoubVal(sqdata.getDetPixel());
			if (pixel > 0) {
				sqdata.setWasPixelSetLast(true);
				sqdata.setDetPixel(pixel);
			}
		}
	}

	public void actionPerformed(ActionEvent e) {
		move = (e.getSource() == backBut) ? -1 : 1;
		dialog.dispose();
	}

	/** A table of the usual anode wavelengths, shown next to a wavelength field. */
	public static GriddedPanel getWavelengthPanel() {
		GriddedPanel panel = new GriddedPanel(0.1, 0.1, GridBagConstraints.NONE,
			GridBagConstraints.WEST);
		panel.addComponentAtPositionAndWidth(
			new SqLabel(" Common wavelengths (K-alpha, Angstroms):"), 0, 0, 6);
		for (int i = 0; i < WAVELENGTHS.length; i++) {
			panel.addComponentAtPositionAndWidth(new SqLabel(" " + WAVELENGTHS[i][0] + " = "
				+ WAVELENGTHS[i][1] + "  "), i % 3, 1 + i / 3, 1);
		}
		return panel;
	}

	/** What the small-angle and the wide-angle modes mean, shown next to the mode choice. */
	public static GriddedPanel getWaxsModePanel() {
		GriddedPanel panel = new GriddedPanel(0.1, 0.1, GridBagConstraints.NONE,
			GridBagConstraints.WEST);
		String[] lines = {
			" Small-angle: the direct beam hits the detector (or its beam stop) and the",
			"   Bragg rings are close to circles about the beam center.",
			" Wide-angle: the detector is swung out to high angles, the beam center is",
			"   usually off the detector and the rings are arcs of conic sections."};
		for (int i = 0; i < lines.length; i++) {
			panel.addComponentAtPositionAndWidth(new SqLabel(lines[i]), 0, i, 1);
		}
		return panel;
	}
}
