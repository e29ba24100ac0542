import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JCheckBox;

/**
 * The Fit tab. The user picks how many sub-functions to add up and which model each one is
 * (metaModel), then constructs the model; that opens the least-squares fit window
 * (SqFitInterface) with the model's parameters and the Apply, Fit, Abort and Reset buttons made
 * here. Fits and applies act on the data of the current plot and put the model back into it.
 * Buttons only set flags; the work is done in checkFlags, off the event thread, except Abort,
 * which must reach a fit that is running there.
 */
public class SqFitPanel extends SqPanel implements ActionListener {
	private static final long serialVersionUID = 301L;

	private metaModel model;
	private SqFitInterface fitInterface;

	private SqJButton constructButton;
	private SqJButton applyButton;
	private SqJButton fitButton;
	private SqJButton cancelButton;
	private SqJButton resetButton;
	private JCheckBox forceQBox;
	private SqLabel[] functionLabel;

	private boolean constructFlag = false;
	private boolean fitFlag = false;
	private boolean applyFlag = false;
	private boolean resetFlag = false;
	private boolean forceQFlag = false;

	/** True once a fit or apply has put this model's values on the current model. */
	private boolean parametersApplied = false;
	private boolean appendingNow = false;
	private boolean prefsApplied = false;
	private boolean mpebChecked = false;
	private boolean submodelChecked = false;

	private static final String FITPARMSUFFIX = "_fitp.txt";
	private static final String NEWLINE = "\n";
	private static final String TAB = "\t";
	private SqNumberFormatter numberFormat = new SqNumberFormatter(5);
	/** More digits for the environment file, which must give the values back. */
	private SqNumberFormatter environmentFormat = new SqNumberFormatter(9);

	public SqFitPanel(dataFrame parent) {
		currentDataFrame = parent;
		model = new metaModel(currentDataFrame);

		setFill(GridBagConstraints.HORIZONTAL);
		setWeight(0.5, 0.1);
		setAnchor(GridBagConstraints.NORTHWEST);
		int ypos = 0;

		SqLabel countLabel = new SqLabel("Number of Sub-Functions",
				"The model is the sum of this many sub-functions");
		addComponentAtPositionAndWidth(countLabel, 0, ypos, 1);
		new SqPopup(countLabel, "Least Squares Fits", "ds_fit.html");
		SqJCombo countCombo = model.getModelCountCombo();
		countCombo.setToolTipText("Choose how many sub-functions are added up");
		countCombo.addActionListener(this);
		addComponentAtPosition(countCombo, 1, ypos++);

		functionLabel = new SqLabel[metaModel.NMODEL];
		SqPopup functionPopup = null;
		for (int i = 0; i < metaModel.NMODEL; i++) {
			functionLabel[i] = new SqLabel("Sub-Function " + (i + 1), "Model used for sub-function " + (i + 1));
			if (functionPopup == null) functionPopup = new SqPopup(functionLabel[i], "Sub-Functions", "cm_submodel.html");
			else functionLabel[i].addMouseListener(functionPopup);
			addComponentAtPosition(functionLabel[i], 0, ypos);
			SqJCombo jc = model.getModelSelectionCombo(i);
			jc.safelySetRowCount(SqJCombo.LARGESTSAFEROWCOUNT);
			addComponentAtPosition(jc, 1, ypos++);
		}

		constructButton = new SqJButton("Construct Model",
				"Build the sum of the chosen sub-functions and open the fit window");
		constructButton.addActionListener(this);
		constructButton.setEnabled(false);
		addComponentAtPosition(constructButton, 0, ypos);

		forceQBox = new JCheckBox("Fit versus Q");
		forceQBox.setToolTipText("Check to use Q as the independent variable of the model, whatever the plot's x axis");
		forceQBox.addActionListener(this);
		addComponentAtPosition(forceQBox, 1, ypos++);

		// These go into the fit window each time the model is constructed.
		applyButton = new SqJButton("Apply", "Show the model with the current parameters, without fitting");
		fitButton = new SqJButton("Fit", "Least-squares fit of the varied parameters to the plotted data");
		cancelButton = new SqJButton("Abort", "Abort the fit that is running");
		resetButton = new SqJButton("Reset", "Reset the parameters to default values for the current plot");
		applyButton.addActionListener(this);
		fitButton.addActionListener(this);
		cancelButton.addActionListener(this);
		resetButton.addActionListener(this);

		showFunctionRows();
		addSpaceAtBottomRight();
	}

	public void actionPerformed(ActionEvent e) {
		Object s = e.getSource();
		if (s == model.getModelCountCombo()) showFunctionRows();
		else if (s == constructButton) constructFlag = true;
		else if (s == fitButton) fitFlag = true;
		else if (s == applyButton) applyFlag = true;
		else if (s == resetButton) resetFlag = true;
		else if (s == forceQBox) forceQFlag = true;
		// The polling thread may be busy with the fit, so Abort acts at once.
		else if (s == cancelButton) abort();
	}

	/** Only the rows of the sub-functions in use are shown. */
	private void showFunctionRows() {
		int n = model.getModelCountCombo().getSelectedIndex() + 1;
		for (int i = 0; i < metaModel.NMODEL; i++) {
			functionLabel[i].setVisible(i < n);
			model.getModelSelectionCombo(i).setVisible(i < n);
		}
		revalidate();
	}

	public void checkFlags() {
		if (cleandone) return;
		if (constructFlag) {
			constructFlag = false;
			currentDataFrame.resetTimer();
			constructModel();
			writeModelToBatch();
			showLog("Constructed fit model: " + getModelNames());
		}
		if (forceQFlag) {
			forceQFlag = false;
			setUseQ(forceQBox.isSelected());
			writeToBatch(BatchNames.Fitversusq + BatchNames.Space + forceQBox.isSelected());
		}
		if (resetFlag) {
			resetFlag = false;
			currentDataFrame.resetTimer();
			model.setDefaultValue(0, 0, currentDataFrame.getPlotImagePanel());
			applyFit();
		}
		if (applyFlag) {
			applyFlag = false;
			currentDataFrame.resetTimer();
			writeParametersToBatch();
			writeToBatch(BatchNames.Applyfit + BatchNames.Space + getSubmodelChecked());
			generateFit(false, true);
		}
		if (fitFlag) {
			fitFlag = false;
			currentDataFrame.resetTimer();
			writeParametersToBatch();
			writeToBatch(BatchNames.Dofit + BatchNames.Space + getMPEBChecked() + BatchNames.Space
					+ getSubmodelChecked());
			generateFit(true, true);
		}
	}

	/** A plot now exists, so defaults can be taken from it. */
	public void enableConstruction() {
		if (constructButton != null) constructButton.setEnabled(true);
	}

	// ---------------------------------------------------------------- model

	/**
	 * Builds the model from the chosen sub-functions and (re)opens the fit window for its
	 * parameters.
	 */
	public void constructModel() {
		model.setUseQ(forceQBox.isSelected());
		boolean firstConstruction = (fitInterface == null);
		model.constructModel(currentDataFrame);
		// The model built at start-up had no plot to take values from; the first one built for use does.
		if (firstConstruction) model.setDefaultValue(0, 0, currentDataFrame.getPlotImagePanel());
		parametersApplied = false;
		currentDataFrame.runOnEventThread(new Runnable() {
			public void run() {
				if (fitInterface != null) {
					// The new window keeps the check box choices of the old one.
					mpebChecked = fitInterface.getMPEBChecked();
					submodelChecked = fitInterface.getShowFitChecked();
					fitInterface.cleanup();
				}
				fitInterface = new SqFitInterface(model, applyButton, fitButton, cancelButton, resetButton,
						currentDataFrame);
				fitInterface.setMPEBChecked(mpebChecked);
				fitInterface.setShowFitChecked(submodelChecked);
			}
		});
	}

	/** The sub-functions in use: constructModel empties the slots after them. */
	private int getNSubModels() {
		DraggableFitModel[] sub = model.getSubModels();
		int n = 0;
		while (n < sub.length && sub[n] != null) n++;
		return n;
	}

	private String getModelNames() {
		StringBuilder sb = new StringBuilder();
		int n = getNSubModels();
		for (int i = 0; i < n; i++) {
			if (i > 0) sb.append(", ");
			sb.append(model.getNthModelName(i));
		}
		return sb.toString();
	}

	/** Number of sub-functions, counted from 1; false if out of range. */
	public boolean setNModel(final int n) {
		if (n < 1 || n > metaModel.NMODEL) return false;
		currentDataFrame.runOnEventThread(new Runnable() {
			public void run() {
				model.getModelCountCombo().setSelectedIndex(n - 1);
			}
		});
		return true;
	}

	/** Sub-function n, counted from 1, becomes the model with this display name. */
	public boolean setNthModel(final int n, final String name) {
		final boolean[] done = new boolean[1];
		currentDataFrame.runOnEventThread(new Runnable() {
			public void run() {
				done[0] = model.setNthModelName(n, name);
			}
		});
		return done[0];
	}

	/**
	 * Parameter nparameter of sub-function nmodel, both counted from 1 as in the fit window,
	 * is varied or held. Not on the event thread.
	 */
	public void setFitParameter(int nmodel, int nparameter, boolean vary) {
		model.setFitParameter(nmodel - 1, nparameter - 1, vary);
	}

	public void setFitParameter(int nmodel, int nparameter, boolean vary, double value) {
		model.setFitParameter(nmodel - 1, nparameter - 1, vary, value);
	}

	public boolean getForceQCheckBox() {
		return forceQBox.isSelected();
	}

	public void setForceQCheckBox(final boolean tf) {
		currentDataFrame.runOnEventThread(new Runnable() {
			public void run() {
				forceQBox.setSelected(tf);
			}
		});
		setUseQ(tf);
	}

	/** The model and every sub-function and control point take Q, or the plot's x, as variable. */
	private void setUseQ(boolean tf) {
		model.setUseQ(tf);
		int n = getNSubModels();
		for (int i = 0; i < n; i++) model.getSubModels()[i].setUseQ(tf);
	}

	public void setMPEBChecked(final boolean tf) {
		mpebChecked = tf;
		currentDataFrame.runOnEventThread(new Runnable() {
			public void run() {
				if (fitInterface != null) fitInterface.setMPEBChecked(tf);
			}
		});
	}

	public void setSubmodelChecked(final boolean tf) {
		submodelChecked = tf;
		currentDataFrame.runOnEventThread(new Runnable() {
			public void run() {
				if (fitInterface != null) fitInterface.setShowFitChecked(tf);
			}
		});
	}

	private boolean getMPEBChecked() {
		if (fitInterface != null) return fitInterface.getMPEBChecked();
		return mpebChecked;
	}

	private boolean getSubmodelChecked() {
		if (fitInterface != null) return fitInterface.getShowFitChecked();
		return submodelChecked;
	}

	/** On the event thread: showing a window from the polling thread can deadlock with Swing. */
	public void setInterfaceVisible(final boolean tf) {
		currentDataFrame.runOnEventThread(new Runnable() {
			public void run() {
				if (fitInterface != null) fitInterface.setVisible(tf);
			}
		});
	}

	// ---------------------------------------------------------------- fitting

	/**
	 * Fits (fitIt) or just applies the model to the data of the current plot, then plots the
	 * model, its sub-functions and its control points with the data.
	 */
	public void generateFit(boolean fitIt, boolean verbose) {
		SqPlotImage spi = currentDataFrame.getPlotImagePanel();
		dataArray data = null;
		if (spi != null) data = spi.getDataForFitting();
		if (data == null) {
			showRedLog("Make a plot first: there are no plotted data to fit");
			return;
		}
		if (fitInterface == null) constructModel();
		prepareData(spi, data);
		warnIfNotRadial(spi);
		fitInterface.setData(data);
		if (fitIt) {
			spi.setFitStatusString("Doing Fit, Please Be Patient");
			fitInterface.doFit(verbose);
			spi.setFitStatusString(fitInterface.getFitStatusString());
		} else {
			fitInterface.applyFit();
		}
		parametersApplied = true;
		showModel(spi, data, true);
		if (data.fitErrorMesg != null) showRedLog(data.fitErrorMesg);
		else if (fitIt) showLog("Least-squares fit done");
		// The fit parameters can now be copied and saved.
		notifyParent();
	}

	/** After a drag, or the Reset button: the model as it now is, with its control points. */
	public void applyFit() {
		if (fitInterface == null) return;
		generateFit(false, true);
	}

	/**
	 * While a control point is dragged: the model values are recomputed and plotted, without
	 * the fit window's bookkeeping and without moving the control points.
	 */
	public void applyFitSilently() {
		if (fitInterface == null) return;
		SqPlotImage spi = currentDataFrame.getPlotImagePanel();
		dataArray data = spi.getDataForFitting();
		if (data == null) return;
		prepareData(spi, data);
		model.calcIntIntensity();
		showModel(spi, data, false);
	}

	public void abort() {
		if (fitInterface != null) fitInterface.abort();
	}

	public void revertParameters() {
		if (fitInterface != null) fitInterface.revertParameters();
	}

	/** Q for every point, and no weight for empty bins, which carry no data. */
	private void prepareData(SqPlotImage spi, dataArray data) {
		spi.setQData(data);
		for (int i = 0; i < data.getNData(); i++) {
			if (data.dp[i].count <= 0) data.dp[i].w = 0.0;
		}
	}

	/** Shape models need a radial variable; other plots get a warning. */
	private void warnIfNotRadial(SqPlotImage spi) {
		if (!spi.getPlotVariables().getRadial()) {
			int n = getNSubModels();
			for (int i = 0; i < n; i++) {
				if (model.getSubModels()[i].getRequiresRadial())
					showRedLog(model.getNthModelName(i) + " is meant for radial plots (q, 2Theta, d), not this one");
			}
		}
	}

	private void showModel(SqPlotImage spi, dataArray data, boolean placeControlPoints) {
		DraggableFitModel[] sub = model.getSubModels();
		int n = getNSubModels();
		for (int k = 0; k < data.getNData(); k++) {
			dataPoint dp = data.dp[k];
			double sum = 0.0;
			for (int i = 0; i < n; i++) {
				dp.submodel[i] = sub[i].model(dp, false);
				sum += dp.submodel[i];
			}
			dp.m = sum;
		}
		if (placeControlPoints) {
			for (int i = 0; i < n; i++) {
				// The control points of some models are placed from the plot range.
				sub[i].setPlotRange(spi);
				if (sub[i].plotRange != null && sub[i].getControlPoints() != null)
					sub[i].setControlPointsFromParameters();
			}
		}
		data.nSubModel = n;
		data.fitSubModels = sub;
		data.showSubModels = getSubmodelChecked();
		data.showFitCursors = fitInterface.getShowCursorsChecked();
		data.controlPointList = model.getControlPointList();
		spi.insertDataFromFit(data);
	}

	/** For the batch confirmation: what each fit will be. */
	public String describeFit() {
		if (fitInterface == null) return "No fit model constructed yet: construct one in the Fit tab\n";
		int varied = 0;
		fitParameter[] fpar = model.getFpArray();
		for (int i = 0; i < model.getNmax(); i++) {
			if (fpar[i].getVarySelected()) varied++;
		}
		String s = "Fit the sum of " + getModelNames() + ", varying " + varied + " of " + model.getNmax()
				+ " parameters";
		if (forceQBox.isSelected()) s += ", versus Q";
		return s + "\n";
	}

	// ---------------------------------------------------------------- parameters as text

	public boolean okToGetParametersAsString() {
		return fitInterface != null && parametersApplied;
	}

	/**
	 * The parameters, one per line with value, one-parameter error and multi-parameter limits
	 * (inRow false), or as one tab-separated row per data file under a header line (inRow true;
	 * withoutHeader leaves the header out, for appending to a file that has it).
	 */
	public String getParametersAsString(boolean inRow, String dataName, boolean withoutHeader) {
		if (fitInterface == null) return "No fit model constructed" + NEWLINE;
		fitParameter[] fpar = model.getFpArray();
		int nmax = model.getNmax();
		StringBuilder sb = new StringBuilder();
		if (inRow) {
			if (!withoutHeader) {
				sb.append("File");
				for (int i = 0; i < nmax; i++) {
					if (fpar[i].isSharpnessParameter) continue;
					sb.append(TAB).append(fpar[i].parmName).append(TAB).append(fpar[i].parmName).append(" Error");
				}
				sb.append(NEWLINE);
			}
			sb.append(dataName);
			for (int i = 0; i < nmax; i++) {
				if (fpar[i].isSharpnessParameter) continue;
				sb.append(TAB).append(numberFormat.format(fpar[i].pb));
				sb.append(TAB).append(fpar[i].singleUncertaintyField.getText());
			}
			sb.append(NEWLINE);
			return sb.toString();
		}
		sb.append("Fit parameters for ").append(dataName).append(NEWLINE);
		sb.append("Model: sum of ").append(getModelNames());
		if (forceQBox.isSelected()) sb.append(", versus Q");
		sb.append(NEWLINE);
		sb.append("Parameter" + TAB + "Value" + TAB + "Varied" + TAB + "One-Parm Error" + TAB + "MPEB Low" + TAB
				+ "MPEB High" + NEWLINE);
		for (int i = 0; i < nmax; i++) {
			if (fpar[i].isSharpnessParameter) continue;
			sb.append(fpar[i].parmName).append(TAB).append(numberFormat.format(fpar[i].pb)).append(TAB);
			sb.append(fpar[i].getVarySelected() ? "yes" : "no").append(TAB);
			sb.append(fpar[i].singleUncertaintyField.getText()).append(TAB);
			sb.append(fpar[i].lowerUncertaintyField.getText()).append(TAB);
			sb.append(fpar[i].upperUncertaintyField.getText()).append(NEWLINE);
		}
		return sb.toString();
	}

	/** File > Save Fitting Parameters: asks for the file. */
	public String saveParameters(SqFile sqfile, String dataName) {
		if (!okToGetParametersAsString()) return "No fit parameters to save";
		if (!sqfile.openWriteFile("Saving Fit Parameters", null, dataName, FITPARMSUFFIX))
			return sqfile.errorMessage();
		String fname = sqfile.getFileName();
		writeToBatch(BatchNames.Savefitparameters + BatchNames.Startescape + fname + BatchNames.Endescape + false);
		return saveParameters(fname, false, dataName);
	}

	/** Batch processing: rows appended to one file while appending, else one file each. */
	public String saveParameters(String fileName, String dataName) {
		return saveParameters(fileName, appendingNow, dataName);
	}

	public String saveParameters(String fileName, boolean inRow, String dataName) {
		boolean append = appendingNow && new File(fileName).exists();
		String text = getParametersAsString(inRow, dataName, append);
		if (!writeFile(fileName, text, append)) return "Could not write fit parameters to " + fileName;
		return "Saved fit parameters in " + fileName;
	}

	public void setAppendingNow(boolean tf) {
		appendingNow = tf;
	}

	private boolean writeFile(String fileName, String text, boolean append) {
		try (FileWriter w = new FileWriter(fileName, append)) {
			w.write(text);
		} catch (IOException e) {
			showRedLog("Could not write " + fileName + ": " + e.getMessage());
			return false;
		}
		return true;
	}

	// ---------------------------------------------------------------- fit environment

	/**
	 * Writes the model and its parameters as the batch commands that RESTOREFITENVIRONMENT runs
	 * again (FITVSQ, NMODELS, SETMODEL, CONSTRUCTMODEL, SETFITPARAMETER).
	 */
	public String saveFitEnvironment(String fileName) {
		if (fitInterface == null) return "No fit model constructed, so no fit environment saved";
		StringBuilder sb = new StringBuilder();
		sb.append(BatchNames.Fitversusq + BatchNames.Space + forceQBox.isSelected());
		for (String command : getModelCommands()) sb.append(">" + NEWLINE).append(command);
		for (String command : getParameterCommands()) sb.append(">" + NEWLINE).append(command);
		sb.append(NEWLINE);
		if (!writeFile(fileName, sb.toString(), false)) return "Could not save fit environment in " + fileName;
		return "Saved fit environment in " + fileName;
	}

	private String[] getModelCommands() {
		int n = getNSubModels();
		String[] commands = new String[n + 2];
		commands[0] = BatchNames.NModels + BatchNames.Space + n;
		for (int i = 0; i < n; i++) {
			commands[i + 1] = BatchNames.Setmodel + BatchNames.Space + (i + 1) + BatchNames.Startescape
					+ model.getNthModelName(i) + BatchNames.Endescape;
		}
		commands[n + 1] = BatchNames.Constructmodel;
		return commands;
	}

	/** One SETFITPARAMETER per parameter that can vary; the derived area and sharpness are left out. */
	private java.util.List<String> getParameterCommands() {
		java.util.List<String> commands = new java.util.ArrayList<String>();
		int n = getNSubModels();
		for (int i = 0; i < n; i++) {
			DraggableFitModel sub = model.getSubModels()[i];
			for (int j = 0; j < sub.getNmax(); j++) {
				fitParameter fp = sub.getFpN(j);
				if (fp.isIntensityParameter || fp.isSharpnessParameter) continue;
				commands.add(BatchNames.SetFitParameter + BatchNames.Space + (i + 1) + BatchNames.Space + (j + 1)
						+ BatchNames.Space + fp.getVarySelected() + BatchNames.Space
						+ environmentFormat.format(fp.pb));
			}
		}
		return commands;
	}

	private void writeModelToBatch() {
		for (String command : getModelCommands()) writeToBatch(command);
	}

	private void writeParametersToBatch() {
		if (fitInterface == null) return;
		for (String command : getParameterCommands()) writeToBatch(command);
	}

	private void writeToBatch(String s) {
		currentDataFrame.writeToBatch(s);
	}

	// ---------------------------------------------------------------- panel

	public void notifyParent() {
		currentDataFrame.notifyParent();
	}

	/** The first reset comes after the settings are read: the Force-Q choice is taken from them. */
	public void sqReset() {
		if (prefsApplied) return;
		prefsApplied = true;
		setForceQCheckBox(new SqPrefs().getFitQ());
	}

	public void cleanup() {
		if (cleandone) return;
		cleandone = true;
		if (fitInterface != null) fitInterface.cleanup();
		fitInterface = null;
		model.getModelCountCombo().removeActionListener(this);
		constructButton.removeActionListener(this);
		forceQBox.removeActionListener(this);
		applyButton.removeActionListener(this);
		fitButton.removeActionListener(this);
		cancelButton.removeActionListener(this);
		resetButton.removeActionListener(this);
		removeAll();
		model = null;
		currentDataFrame = null;
	}
}
