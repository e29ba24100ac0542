/*
 * Keeps the plot's appearance settings in Swing controls and passes them on to the plot image.
 * Every setter selects its control and then calls pushSettings, which sends every setting at once
 * but records and redraws nothing. Button presses only set flags; checkFlags later runs the
 * matching work and also writes edited axis fields into the plot. implementChangesAndGo compares
 * the batch strings of the current settings with those in recorded, writes the changed ones and
 * picks the cheapest redraw the change allows. After cleanup the plot references are null, so
 * checkFlags, notifyPlotChanged and implementChangesAndGo first check cleandone.
 */
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;

/**
 * The plot's advanced appearance window: font, markers, line width, grid, cursor, text, error
 * bars, intensity exponent, Lorentz-polarization factors, anti-aliasing and the axis ranges and
 * names. The controls hold the settings. Each setter also hands the settings to the plot window;
 * implementChangesAndGo does that too, records what changed in the batch file and redraws the
 * plot. The buttons only raise flags, acted on in checkFlags.
 */
public class AdvancedPlotFeatures extends SqGlassFrame implements ActionListener {

	private static final long serialVersionUID = 214L;

	/**
	 * Listed in the order setMarkerRadiusFromSize reads: index 0 gives no marker radius, and 1 to
	 * 3 give the small, medium and large radii. The batch file stores the index, not the name.
	 */
	public static final String[] markerSizes = {"None", "Small", "Medium", "Large"};

	/**
	 * The selected index is what setPlotGridType receives; the batch file stores the name, which
	 * getGridIndex maps back to an index.
	 */
	public static final String[] gridTypes = {"None", "Coarse", "Fine"};

	/**
	 * Supplies the log-axis and summing choices for a full redraw, and starts the plot thinking
	 * again after an anti-alias change; null after cleanup.
	 */
	private SqPlot sqPlot;

	/**
	 * The target of every pushed setting, taken from the data frame; null after cleanup.
	 */
	private SqPlotImage plotImage;

	private GriddedPanel panel;

	private SqJCombo fontCombo;
	private SqNumField fontSizeField;
	private SqJCombo markerSizeCombo;
	private SqJCombo markerTypeCombo;
	private SqNumField lineWidthField;
	private SqJCombo gridTypeCombo;
	private SqJCombo gridColorCombo;
	private JCheckBox cursorBox;
	private JCheckBox textBox;
	private JCheckBox ebBox;
	private JCheckBox aliasBox;
	private SqNumField exponentField;
	/**
	 * A and B of the polarization divisor; getDoubVal is always given 1.0 for A and 0.0 for B, the
	 * values the fields start with and restoreDefaults puts back.
	 */
	private SqNumField polAField;
	private SqNumField polBField;
	private JCheckBox sinThetaBox;
	private JCheckBox sinTThetaBox;
	private AxisInfo xAxisInfo;
	private AxisInfo yAxisInfo;
	private SqJButton applyButton;
	private SqJButton defaultsButton;
	private SqJButton closeButton;

	/**
	 * Set only by actionPerformed and cleared by checkFlags, so several presses of one button
	 * between two checkFlags calls are acted on once.
	 */
	private boolean applyFlag = false;
	private boolean defaultsFlag = false;
	private boolean closeFlag = false;

	// The batch commands last recorded, which start as the window's own settings. From REPLOT on
	// they change the plotted values or the layout, so the plot is made again.
	private String[] recorded;
	/**
	 * Index 7 is the font entry of batchCommands, so a font or error-bar change regenerates the
	 * plot, while a line-width change at index 2 only recalculates its path.
	 */
	private static final int REPLOT = 7;
	/**
	 * Index of the anti-alias entry; a change there also marks the plot for recalculation.
	 */
	private static final int ALIAS = 9;

	/**
	 * Builds the controls row by row on a four-column grid, each label left of its control; the
	 * check boxes and number fields start at the values restoreDefaults puts back, with the font
	 * taken from the plot image.
	 */
	public AdvancedPlotFeatures(dataFrame cdf, SqPlot plot) {
		super("Advanced Plot Features", FramePositionRepository.advancedPlotFramePosition,
				FramePositionRepository.advancedPlotFrameSize, 0, false, "Advanced_Plot", cdf,
				true, true);
		sqPlot = plot;
		plotImage = cdf.getPlotImagePanel();
		String fontName = plotImage.getDefaultFontName();

		panel = new GriddedPanel(0.1, 0.1, GridBagConstraints.HORIZONTAL, GridBagConstraints.WEST);
		new SqPopup(panel, "Advanced Plot Features", "cm_plotadvanced.html");
		int row = 0;

		addLabel("Font", "Font of the plot's labels", 0, row);
		fontCombo = new SqJCombo(GraphicsEnvironment.getLocalGraphicsEnvironment()
				.getAvailableFontFamilyNames(), fontName);
		// Selects the plot's default font among the installed families, appending it first when it
		// is missing from the list.
		addFontName(fontName);
		panel.addComponentAtPositionAndWidth(fontCombo, 1, row, 1);
		addLabel("Size", "Font size in points", 2, row);
		fontSizeField = new SqNumField(plotImage.getDefaultFontSize(), 0, "Font size in points",
				"999");
		// The row index moves on only after the last control of a row, so each label and control
		// pair takes two of the four columns.
		panel.addComponentAtPositionAndWidth(fontSizeField, 3, row++, 1);

		addLabel("Marker size", "Size of the data point markers; None draws a line only", 0, row);
		markerSizeCombo = new SqJCombo(markerSizes, null);
		panel.addComponentAtPositionAndWidth(markerSizeCombo, 1, row, 1);
		addLabel("Marker type", "Shape of the data point markers", 2, row);
		markerTypeCombo = new SqJCombo(PlottingPoint.MARKERNAMES, null);
		panel.addComponentAtPositionAndWidth(markerTypeCombo, 3, row++, 1);

		addLabel("Line width", "Width of lines, 0.1 to 10", 0, row);
		lineWidthField = new SqNumField(1.0, 2, "Width of lines, 0.1 to 10", "99.99");
		panel.addComponentAtPositionAndWidth(lineWidthField, 1, row++, 1);

		addLabel("Grid", "Grid lines at the axis ticks", 0, row);
		gridTypeCombo = new SqJCombo(gridTypes, null);
		panel.addComponentAtPositionAndWidth(gridTypeCombo, 1, row, 1);
		addLabel("Grid color", "Color of the grid lines", 2, row);
		gridColorCombo = new SqJCombo(SqPlotImage.gridColors, null);
		panel.addComponentAtPositionAndWidth(gridColorCombo, 3, row++, 1);

		cursorBox = addBox("Show cursor", true, 0, row);
		textBox = addBox("Show text", true, 1, row);
		ebBox = addBox("Show error bars", false, 2, row);
		// Four check boxes share this row, one per column.
		aliasBox = addBox("Anti-alias", false, 3, row++);

		addLabel("Intensity exponent n", "Plot x^n times the intensity", 0, row);
		exponentField = new SqNumField(0, 0, "Plot x^n times the intensity", "99");
		panel.addComponentAtPositionAndWidth(exponentField, 1, row++, 1);

		addLabel("Polarization A", "Intensity is divided by A + B cos^2(2-theta)", 0, row);
		polAField = new SqNumField(1.0, 4, "Polarization term A", "99.9999");
		panel.addComponentAtPositionAndWidth(polAField, 1, row, 1);
		addLabel("Polarization B", "Intensity is divided by A + B cos^2(2-theta)", 2, row);
		polBField = new SqNumField(0.0, 4, "Polarization term B", "99.9999");
		panel.addComponentAtPositionAndWidth(polBField, 3, row++, 1);
		sinThetaBox = addBox("Multiply by sin(theta)", false, 0, row);
		sinTThetaBox = addBox("Multiply by sin(2-theta)", false, 1, row++);

		xAxisInfo = new AxisInfo("X-Axis");
		// Each axis panel spans all four columns on a row of its own.
		panel.addComponentAtPositionAndWidth(xAxisInfo, 0, row++, 4);
		yAxisInfo = new AxisInfo("Y-Axis");
		panel.addComponentAtPositionAndWidth(yAxisInfo, 0, row++, 4);

		applyButton = addButton("Apply", "Apply these settings to the plot", 0, row);
		defaultsButton = addButton("Restore Defaults", "Go back to the standard settings", 1, row);
		closeButton = addButton("Close", "Close this window", 2, row);
		panel.addSpaceAtBottomRight();
		getContentPane().add(panel);
		// Runs after every control exists, since batchCommands reads them all; the first
		// implementChangesAndGo then records only settings that differ from these starting ones.
		recorded = batchCommands();
	}

	private void addLabel(String text, String tip, int x, int y) {
		panel.addComponentAtPositionAndWidth(new SqLabel(text, tip), x, y, 1);
	}

	/**
	 * No listener is added, so ticking a box has no effect until Apply or a setter pushes the
	 * settings.
	 */
	private JCheckBox addBox(String text, boolean selected, int x, int y) {
		JCheckBox box = new JCheckBox(text, selected);
		box.setFont(SqFont.medFont);
		panel.addComponentAtPositionAndWidth(box, x, y, 1);
		return box;
	}

	/**
	 * Registers this window, so actionPerformed sees the press.
	 */
	private SqJButton addButton(String text, String tip, int x, int y) {
		SqJButton b = new SqJButton(text, tip);
		b.addActionListener(this);
		panel.addComponentAtPositionAndWidth(b, x, y, 1);
		return b;
	}

	/**
	 * Looks for an exact, case-sensitive match and selects it; otherwise appends the name and
	 * selects it. A second call with the same missing name finds the appended item, so the list
	 * gets no duplicates.
	 */
	private void addFontName(String name) {
		for (int i = 0; i < fontCombo.getItemCount(); i++) {
			if (fontCombo.getItemAt(i).equals(name)) {
				fontCombo.setSelectedIndex(i);
				return;
			}
		}
		fontCombo.addItem(name);
		fontCombo.setSelectedItem(name);
	}

	public void enableWindow() {
		hideWindow();
		implementThisWindow(true);
		setVisible(true);
	}

	/**
	 * Only notes which button fired; any other source is ignored.
	 */
	public void actionPerformed(ActionEvent e) {
		Object s = e.getSource();
		if (s == applyButton)
			applyFlag = true;
		else if (s == defaultsButton)
			defaultsFlag = true;
		else if (s == closeButton)
			closeFlag = true;
	}

	public void checkFlags() {
		if (cleandone)
			return;
		// Only Apply and Restore Defaults reset the data frame's timer; Close does not.
		if (applyFlag || defaultsFlag)
			currentDataFrame.resetTimer();
		if (applyFlag) {
			applyFlag = false;
			implementChangesAndGo();
		}
		// Runs after Apply, so when both were pressed the applied settings are recorded first and
		// then the defaults, each as its own set of batch lines.
		if (defaultsFlag) {
			defaultsFlag = false;
			restoreDefaults();
			implementChangesAndGo();
		}
		// Close comes last, so Apply and Close in one pass still apply before hiding.
		if (closeFlag) {
			closeFlag = false;
			hideWindow();
		}
		// Axis fields are written into the plot only when a plot exists; checkAxis returns at once
		// unless its fields were edited.
		if (plotImage.plotExists()) {
			checkAxis(xAxisInfo, plotImage.getXTickVal(), "X");
			checkAxis(yAxisInfo, plotImage.getYTickVal(), "Y");
		}
	}

	/**
	 * Edited axis fields rescale that axis; an edited name renames it.
	 */
	private void checkAxis(AxisInfo info, TickVal tv, String axis) {
		if (tv == null || !info.getFieldsChanged())
			return;
		// The old range is kept because updateTickVal writes the fields into tv itself; comparing
		// afterwards shows whether anything moved.
		double min = tv.getMinVal();
		double max = tv.getMaxVal();
		double delta = tv.getDeltaVal();
		info.updateTickVal(tv);
		// Rescales only if min, max or step changed, so editing just the name leaves the range
		// alone.
		if (min != tv.getMinVal() || max != tv.getMaxVal() || delta != tv.getDeltaVal())
			plotImage.applyRescaleAxes(tv, axis);
		String name = info.getAxisName().trim();
		boolean isX = axis.equals("X");
		String oldName = isX ? plotImage.getXAxisName() : plotImage.getYAxisName();
		// A blank name keeps the old one; only a new, non-blank name is set and repainted.
		if (name.length() > 0 && !name.equals(oldName)) {
			if (isX)
				plotImage.setXAxisName(name);
			else
				plotImage.setYAxisName(name);
			plotImage.repaintLater();
		}
	}

	/**
	 * Called whenever the plot gets new axes: the axis fields show the new ranges and names.
	 */
	public void notifyPlotChanged() {
		// Needed because plotImage is null after cleanup.
		if (cleandone)
			return;
		xAxisInfo.notifyPlotChanged(plotImage.getXTickVal(), plotImage.getXAxisName());
		yAxisInfo.notifyPlotChanged(plotImage.getYTickVal(), plotImage.getYAxisName());
	}

	/**
	 * Hands every setting to the plot window, records the changed ones in the batch file and
	 * redraws an existing plot, keeping its axis ranges unless the plotted values or the layout
	 * changed. A change of anti-aliasing needs the region to be selected again.
	 */
	public void implementChangesAndGo() {
		if (cleandone)
			return;
		String[] commands = batchCommands();
		boolean replot = false;
		// Each entry that differs from the last recorded one is written, in index order. Example:
		// only line width moves from 1 to 2, so entry 2 is written and replot stays false; a font
		// size change at entry 7 sets it.
		for (int i = 0; i < commands.length; i++) {
			if (!commands[i].equals(recorded[i])) {
				writeToBatch(commands[i]);
				replot |= i >= REPLOT;
			}
		}
		// Judged from the same comparison, before recorded is replaced.
		boolean reselect = !commands[ALIAS].equals(recorded[ALIAS]);
		// Replaced before pushing, so the next call compares with what was just written even when
		// no plot exists.
		recorded = commands;
		// Settings reach the plot image even without a plot, so the next plot made uses them.
		pushSettings();
		if (!plotImage.plotExists())
			return;
		if (reselect) {
			plotImage.setNeedToRecalculate();
			sqPlot.startPlotThinking();
		}
		// When the plot is waiting for a new region, the plot about to be made shows the settings.
		if (!plotImage.isOKToPlot()) {
			plotImage.repaintLater();
		} else if (replot) {
			// A full regeneration, with the log axes and summing choice from SqPlot and the fit
			// flag the image already holds.
			plotImage.generatePlot(sqPlot.isXAxisLog(), sqPlot.isYAxisLog(),
					sqPlot.getSummingPreference(), plotImage.getWithFit(), false);
		} else {
			// Same axis ranges: only the drawn path is recomputed before the repaint.
			plotImage.calculatePlotPath(false);
			plotImage.repaintLater();
		}
	}

	/**
	 * Sends every setting on each call, changed or not, and records nothing; the marker size index
	 * goes through setMarkerRadiusFromSize to become a radius.
	 */
	private void pushSettings() {
		plotImage.setFontNameAndSize(getFontName(), getFontSize());
		plotImage.setMarkerTypeIndex(getMarkerTypeIndex());
		setMarkerRadiusFromSize(getMarkerIndex());
		plotImage.setLineWidth(getLineWidth());
		plotImage.setPlotGridType(getGridType());
		plotImage.setPlotGridColor(getGridColor());
		plotImage.setShowCursor(getShowCursor());
		plotImage.setShowText(getShowText());
		plotImage.setShowErrorBars(getShowEb());
		plotImage.setAliasing(getAntiAlias());
		plotImage.setIntensityExponent(getIntensityExponent());
		plotImage.setPolarizationTerms(polAField.getDoubVal(1.0), polBField.getDoubVal(0.0));
		plotImage.setLorUseSinTheta(getLorsinTheta());
		plotImage.setLorUseSinTTheta(getLorsinTTheta());
	}

	/**
	 * The batch command of each setting, in the order REPLOT and ALIAS count.
	 */
	private String[] batchCommands() {
		// The order of entries is fixed: REPLOT and ALIAS index into it and recorded is compared
		// entry by entry, so inserting an entry shifts both. Marker size is written as its index;
		// marker type, grid and grid color by name; the font name sits between Startescape and
		// Endescape with the size right after.
		SqNumberFormatter nf = new SqNumberFormatter(4);
		String sp = BatchNames.Space;
		return new String[] {
			BatchNames.Setmarkerindex + sp + getMarkerIndex(),
			BatchNames.Setmarkertype + sp + PlottingPoint.MARKERNAMES[getMarkerTypeIndex()],
			BatchNames.Setlinewidth + sp + nf.format(getLineWidth()),
			BatchNames.Setplotgrid + sp + gridTypes[getGridType()],
			BatchNames.Setplotgridcolor + sp + SqPlotImage.gridColors[getGridColor()],
			BatchNames.Showcursor + sp + getShowCursor(),
			BatchNames.Showtext + sp + getShowText(),
			BatchNames.Setplotfont + BatchNames.Startescape + getFontName() + BatchNames.Endescape
					+ getFontSize(),
			BatchNames.Showeb + sp + getShowEb(),
			BatchNames.Setantialias + sp + getAntiAlias(),
			BatchNames.Setintensityexponent + sp + getIntensityExponent(),
			BatchNames.SetCosineAB + sp + nf.format(polAField.getDoubVal(1.0)) + sp
					+ nf.format(polBField.getDoubVal(0.0)),
			BatchNames.MultiplySinTheta + sp + getLorsinTheta(),
			BatchNames.MultiplySinTTheta + sp + getLorsinTTheta()};
	}

	private void writeToBatch(String s) {
		currentDataFrame.writeToBatch(s);
	}

	/**
	 * Puts the controls back to their starting values and pushes them, but neither records nor
	 * redraws; checkFlags follows it with implementChangesAndGo for that.
	 */
	public void restoreDefaults() {
		addFontName(plotImage.getDefaultFontName());
		fontSizeField.resetValue(plotImage.getDefaultFontSize());
		markerSizeCombo.setSelectedIndex(0);
		markerTypeCombo.setSelectedIndex(0);
		lineWidthField.resetValue(1.0);
		gridTypeCombo.setSelectedIndex(0);
		gridColorCombo.setSelectedIndex(0);
		cursorBox.setSelected(true);
		textBox.setSelected(true);
		ebBox.setSelected(false);
		aliasBox.setSelected(false);
		exponentField.resetValue(0);
		polAField.resetValue(1.0);
		polBField.resetValue(0.0);
		sinThetaBox.setSelected(false);
		sinTThetaBox.setSelected(false);
		pushSettings();
	}

	// ------------------------------------------------------------ the settings

	/**
	 * Index 0 draws no markers, only the line through the points.
	 */
	public void setMarkerRadiusFromSize(int index) {
		// Indexes 1 to 3 pick the repository's small, medium and large radius; 0, -1 when nothing
		// is selected, or any other value give -1.0.
		double radius;
		switch (index) {
			case 1:
				radius = FramePositionRepository.smallPlotRadius;
				break;
			case 2:
				radius = FramePositionRepository.mediumPlotRadius;
				break;
			case 3:
				radius = FramePositionRepository.largePlotRadius;
				break;
			default:
				radius = -1.0;
		}
		plotImage.setMarkerRadius(radius);
	}

	/**
	 * Indexes past the list give the largest marker, negative ones none.
	 */
	public void setMarkerSizeIndex(int index) {
		markerSizeCombo.setSelectedIndex(clamp(index, markerSizes.length));
		// Like every setter here, this pushes all settings to the plot image but writes no batch
		// line and does not redraw.
		pushSettings();
	}

	public int getMarkerIndex() {
		return markerSizeCombo.getSelectedIndex();
	}

	/**
	 * An index outside the list gives the filled circle.
	 */
	public void setMarkerTypeIndex(int index) {
		// Out-of-range indexes fall back to 0 here, unlike the clamping used for marker size and
		// grid type.
		if (index < 0 || index >= PlottingPoint.MARKERNAMES.length)
			index = 0;
		markerTypeCombo.setSelectedIndex(index);
		pushSettings();
	}

	public int getMarkerTypeIndex() {
		return markerTypeCombo.getSelectedIndex();
	}

	public void setLineWidth(double lw) {
		lineWidthField.resetValue(lw);
		pushSettings();
	}

	public double getLineWidth() {
		return lineWidthField.getDoubVal(1.0);
	}

	public void setFontNameAndSize(String name, int size) {
		// A font missing from the installed list is added, so a batch file can name any font.
		addFontName(name);
		fontSizeField.resetValue(size);
		pushSettings();
	}

	public String getFontName() {
		return (String) fontCombo.getSelectedItem();
	}

	public int getFontSize() {
		int size = fontSizeField.getIntVal(plotImage.getDefaultFontSize());
		// A size of 0 or below is replaced by the plot image's default, the same value handed to
		// getIntVal.
		return size > 0 ? size : plotImage.getDefaultFontSize();
	}

	public void setGridType(int gt) {
		// Clamped like marker size: 5 gives 2, Fine, and -1 gives 0, None.
		gridTypeCombo.setSelectedIndex(clamp(gt, gridTypes.length));
		pushSettings();
	}

	public int getGridType() {
		return gridTypeCombo.getSelectedIndex();
	}

	/**
	 * The name's place in gridTypes, ignoring case; an unknown name gives 0, no grid.
	 */
	public int getGridIndex(String name) {
		return indexOf(gridTypes, name);
	}

	public void setGridColor(int gc) {
		// Out-of-range colors fall back to 0 rather than being clamped.
		if (gc < 0 || gc >= SqPlotImage.gridColors.length)
			gc = 0;
		gridColorCombo.setSelectedIndex(gc);
		pushSettings();
	}

	public int getGridColor() {
		return gridColorCombo.getSelectedIndex();
	}

	/**
	 * The name's place in SqPlotImage.gridColors, ignoring case; an unknown name gives 0, gray.
	 */
	public int getGridColorIndex(String name) {
		return indexOf(SqPlotImage.gridColors, name);
	}

	public void setShowCursor(boolean sc) {
		cursorBox.setSelected(sc);
		pushSettings();
	}

	public boolean getShowCursor() {
		return cursorBox.isSelected();
	}

	public void setShowText(boolean st) {
		textBox.setSelected(st);
		pushSettings();
	}

	public boolean getShowText() {
		return textBox.isSelected();
	}

	public void setShowEb(boolean eb) {
		ebBox.setSelected(eb);
		pushSettings();
	}

	public boolean getShowEb() {
		return ebBox.isSelected();
	}

	public void setAntiAlias(boolean ai) {
		aliasBox.setSelected(ai);
		pushSettings();
	}

	public boolean getAntiAlias() {
		return aliasBox.isSelected();
	}

	public void setIntensityExponent(int n) {
		exponentField.resetValue(n);
		pushSettings();
	}

	public int getIntensityExponent() {
		return exponentField.getIntVal(0);
	}

	/**
	 * Both terms are set before the single push, so the plot image receives the new A and B
	 * together.
	 */
	public void setABValues(double a, double b) {
		polAField.resetValue(a);
		polBField.resetValue(b);
		pushSettings();
	}

	public void setLorSinTheta(boolean st) {
		sinThetaBox.setSelected(st);
		pushSettings();
	}

	public boolean getLorsinTheta() {
		return sinThetaBox.isSelected();
	}

	public void setLorSinTTheta(boolean stt) {
		sinTThetaBox.setSelected(stt);
		pushSettings();
	}

	public boolean getLorsinTTheta() {
		return sinTThetaBox.isSelected();
	}

	/**
	 * Example with n = 4: -2 gives 0, 7 gives 3, and 2 stays 2.
	 */
	private static int clamp(int index, int n) {
		if (index < 0)
			return 0;
		if (index >= n)
			return n - 1;
		return index;
	}

	/**
	 * A null or unknown name gives 0, the same as the first entry, so callers cannot tell them
	 * apart. The name is trimmed and compared ignoring case: " fine " gives 2 in gridTypes.
	 */
	private static int indexOf(String[] names, String name) {
		if (name == null)
			return 0;
		for (int i = 0; i < names.length; i++) {
			if (names[i].equalsIgnoreCase(name.trim()))
				return i;
		}
		return 0;
	}

	/**
	 * Set once by cleanup; checkFlags, notifyPlotChanged and implementChangesAndGo return at once
	 * when it is true.
	 */
	private boolean cleandone = false;

	/**
	 * A second call returns at once. Listeners go before the panel and frame are disposed, and the
	 * plot references are nulled last, which is why the guarded methods check cleandone.
	 */
	public void cleanup() {
		if (cleandone)
			return;
		cleandone = true;
		applyButton.removeActionListener(this);
		defaultsButton.removeActionListener(this);
		closeButton.removeActionListener(this);
		xAxisInfo.cleanup();
		yAxisInfo.cleanup();
		panel.removeAll();
		dispose();
		sqPlot = null;
		plotImage = null;
	}
}
