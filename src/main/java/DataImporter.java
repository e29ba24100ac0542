import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.JCheckBox;
import javax.swing.JScrollPane;

/**
 * Reads a one-dimensional data file (columns x, intensity and optionally its error) into the plot.
 * Lines that do not start with two numbers, such as headers and comments, are passed over.
 * Numbers are read in the given language's form, so with a decimal comma the columns must be
 * separated by spaces, tabs or semicolons rather than commas.
 *
 * Made from File > Import 1D Data with a file chooser and a window for the settings, or from the
 * IMPORT1D batch command, which imports at once.
 */
public class DataImporter implements ActionListener {

	private dataFrame currentDataFrame;

	private String fileName;

	private SqGlassFrame importFrame;

	private SqJCombo varCombo;

	private JCheckBox xLogBox;

	private JCheckBox yLogBox;

	private SqNumField skipField;

	private SqNumField readField;

	private SqNumField lambdaField;

	private SqTextField languageField;

	private SqJButton importButton;

	private SqJButton closeButton;

	private boolean importFlag = false;

	private boolean closeFlag = false;

	private boolean closed = false;

	private static final int PREVIEWLINES = 15;

	/**
	 * The names offered for the independent variable; any other may be typed in.
	 */
	private static final String[] varNames = {SqLimit.QNameString, SqLimit.TthNameString,
		SqLimit.QSquareNameString, SqLimit.ChiNameString};

	/**
	 * Asks for the file, then shows the settings window. Nothing is shown if no file is chosen.
	 */
	public DataImporter(dataFrame cdf, SqFile sqfile) {
		currentDataFrame = cdf;
		if (!sqfile.openReadFile("Import 1D Data", null)) {
			String why = sqfile.errorMessage();
			currentDataFrame.showLog(why == null ? "Import canceled" : why);
			closed = true;
			return;
		}
		fileName = sqfile.getFileName();
		if (fileName == null) {
			closed = true;
			return;
		}
		makeWindow();
	}

	/**
	 * Imports at once, without a window. lambda, when wanted, is set on the data beforehand.
	 */
	public DataImporter(dataFrame cdf, String fname, String varName, boolean xlog, boolean ylog,
			int skiplines, int readlines, String language) {
		currentDataFrame = cdf;
		fileName = fname;
		doImport(varName, xlog, ylog, skiplines, readlines, language);
	}

	private void makeWindow() {
		importFrame = new SqGlassFrame("Import 1D Data", FramePositionRepository.importFramePosition,
				FramePositionRepository.importFrameSize, 0, false, "Import_Data", currentDataFrame,
				true, true);
		GriddedPanel panel = new GriddedPanel(0.1, 0.1, GridBagConstraints.HORIZONTAL,
				GridBagConstraints.WEST);
		int row = 0;
		panel.addComponentAtPositionAndWidth(new SqLabel("File: " + new File(fileName).getName(),
				fileName), 0, row++, 4);
		SqTextArea preview = new SqTextArea(readPreview());
		preview.setEditable(false);
		preview.setFont(SqFont.smallFont);
		JScrollPane scroll = new JScrollPane(preview);
		scroll.setPreferredSize(new Dimension(FramePositionRepository.importFrameSize.width * 9 / 10,
				FramePositionRepository.importFrameSize.height / 3));
		panel.addComponentAtPositionAndWidth(scroll, 0, row++, 4);

		panel.addComponentAtPositionAndWidth(new SqLabel("Independent variable",
				"Name of the first column's variable"), 0, row, 1);
		varCombo = new SqJCombo(varNames, SqLimit.QNameString);
		varCombo.setEditable(true);
		panel.addComponentAtPositionAndWidth(varCombo, 1, row++, 1);

		xLogBox = new JCheckBox("Logarithmic x-axis", false);
		xLogBox.setFont(SqFont.medFont);
		panel.addComponentAtPositionAndWidth(xLogBox, 0, row, 1);
		yLogBox = new JCheckBox("Logarithmic y-axis", false);
		yLogBox.setFont(SqFont.medFont);
		panel.addComponentAtPositionAndWidth(yLogBox, 1, row++, 1);

		panel.addComponentAtPositionAndWidth(new SqLabel("Lines to skip",
				"Number of lines at the top of the file to pass over"), 0, row, 1);
		skipField = new SqNumField(0, 0, "Lines to skip", "99999");
		panel.addComponentAtPositionAndWidth(skipField, 1, row++, 1);
		panel.addComponentAtPositionAndWidth(new SqLabel("Points to read",
				"Number of data lines to read; -1 reads them all"), 0, row, 1);
		readField = new SqNumField(-1, 0, "Points to read, -1 for all", "99999");
		panel.addComponentAtPositionAndWidth(readField, 1, row++, 1);
		panel.addComponentAtPositionAndWidth(new SqLabel("Wavelength",
				"Wavelength used to convert between 2-Theta and Q"), 0, row, 1);
		lambdaField = new SqNumField(currentDataFrame.getSqData().getLambda(), 4, "Wavelength",
				"99.9999");
		panel.addComponentAtPositionAndWidth(lambdaField, 1, row++, 1);
		panel.addComponentAtPositionAndWidth(new SqLabel("Number language",
				"Language tag of the number form in the file, e.g. en-US or de-DE"), 0, row, 1);
		languageField = new SqTextField(Locale.getDefault().toLanguageTag(), "Language tag",
				"en-US-xx", null, true);
		panel.addComponentAtPositionAndWidth(languageField, 1, row++, 1);

		importButton = new SqJButton("Import", "Read the file into the plot");
		importButton.addActionListener(this);
		panel.addComponentAtPositionAndWidth(importButton, 0, row, 1);
		closeButton = new SqJButton("Close", "Close this window");
		closeButton.addActionListener(this);
		panel.addComponentAtPositionAndWidth(closeButton, 1, row, 1);
		panel.addSpaceAtBottomRight();
		new SqPopup(panel, "Import 1D Data", "cm_openfile.html");

		importFrame.getContentPane().add(panel);
		importFrame.implementThisWindow(true);
		importFrame.setVisible(true);
	}

	private String readPreview() {
		StringBuilder sb = new StringBuilder();
		try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
			String line;
			for (int i = 0; i < PREVIEWLINES && (line = br.readLine()) != null; i++)
				sb.append(line).append('\n');
		} catch (IOException e) {
			sb.append("Cannot read ").append(fileName);
		}
		return sb.toString();
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == importButton)
			importFlag = true;
		else if (e.getSource() == closeButton)
			closeFlag = true;
	}

	/**
	 * The window's buttons only raise flags; the work is done here on the plot panel's poll.
	 */
	public void checkFlags() {
		if (importFlag && !closed) {
			importFlag = false;
			currentDataFrame.resetTimer();
			SqData sqdata = currentDataFrame.getSqData();
			double lambda = lambdaField.getDoubVal(sqdata.getLambda());
			if (lambda > 0 && lambda != sqdata.getLambda())
				sqdata.setLambda(lambda);
			String varName = ((String) varCombo.getSelectedItem()).trim();
			boolean xlog = xLogBox.isSelected();
			boolean ylog = yLogBox.isSelected();
			int skip = skipField.getIntVal(0);
			int nread = readField.getIntVal(-1);
			String language = languageField.getText().trim();
			if (doImport(varName, xlog, ylog, skip, nread, language)) {
				currentDataFrame.writeToBatch(BatchNames.Import1d + BatchNames.Startescape + fileName
						+ BatchNames.Endescape + varName + " " + xlog + " " + ylog + " "
						+ new SqNumberFormatter(6).format(sqdata.getLambda()) + " " + skip + " " + nread
						+ " " + language);
			}
		}
		if (closeFlag) {
			closeFlag = false;
			close();
		}
	}

	/**
	 * Reads the file and hands the points, sorted by x, to the plot.
	 */
	private boolean doImport(String varName, boolean xlog, boolean ylog, int skip, int nread,
			String language) {
		Locale loc = Locale.getDefault();
		if (language != null && language.length() > 0)
			loc = Locale.forLanguageTag(language.replace('_', '-'));
		NumberFormat nf = NumberFormat.getNumberInstance(loc);
		nf.setGroupingUsed(false);
		String splitter = "[\\s,;]+";
		if (DecimalFormatSymbols.getInstance(loc).getDecimalSeparator() == ',')
			splitter = "[\\s;]+";

		List<PlotPoint> points = new ArrayList<PlotPoint>();
		try (BufferedReader br = new BufferedReader(new FileReader(fileName))) {
			String line;
			int lineNumber = 0;
			while ((line = br.readLine()) != null) {
				if (lineNumber++ < skip)
					continue;
				if (nread >= 0 && points.size() >= nread)
					break;
				String[] words = line.trim().split(splitter);
				if (words.length < 2)
					continue;
				double x = parseNumber(nf, words[0]);
				double y = parseNumber(nf, words[1]);
				if (Double.isNaN(x) || Double.isNaN(y))
					continue;
				PlotPoint pp = new PlotPoint();
				pp.var = x;
				pp.val = y;
				pp.unc = words.length > 2 ? parseNumber(nf, words[2]) : Double.NaN;
				points.add(pp);
			}
		} catch (IOException e) {
			currentDataFrame.showRedLog("Cannot read " + fileName);
			return false;
		}
		if (points.size() < 2) {
			currentDataFrame.showRedLog("Fewer than two data points in " + fileName);
			return false;
		}
		Collections.sort(points);

		dataArray da = new dataArray(points.size());
		for (int i = 0; i < points.size(); i++) {
			PlotPoint pp = points.get(i);
			dataPoint dp = da.dp[i];
			dp.setXY(pp.var, pp.val);
			dp.yoriginal = pp.val;
			dp.count = 1;
			if (pp.unc > 0)
				dp.setW(1.0 / pp.unc);
			dp.err = 1.0 / dp.w;
		}
		da.xLinLog = xlog;
		da.yLinLog = ylog;
		da.sumUp = false;
		boolean isRadial = varName.equals(SqLimit.QNameString) || varName.equals(SqLimit.TthNameString)
				|| varName.equals(SqLimit.QSquareNameString);
		currentDataFrame.getPlotPanel().setLinLog(xlog, ylog);
		currentDataFrame.getPlotImagePanel().insertExternalData(da, varName, isRadial,
				new File(fileName).getName());
		currentDataFrame.showLog("Imported " + points.size() + " points from " + fileName);
		return true;
	}

	/**
	 * The whole word must be a number; otherwise NaN. NumberFormat reads no plus sign, so signs
	 * such as those of 1.5E+02 are dropped first.
	 */
	private double parseNumber(NumberFormat nf, String word) {
		String w = word.toUpperCase().replace("E+", "E");
		if (w.startsWith("+"))
			w = w.substring(1);
		ParsePosition pos = new ParsePosition(0);
		Number n = nf.parse(w, pos);
		if (n == null || pos.getIndex() != w.length())
			return Double.NaN;
		return n.doubleValue();
	}

	/**
	 * A new image keeps the wavelength shown here current.
	 */
	public void sqReset() {
		if (lambdaField != null && !closed)
			lambdaField.resetValue(currentDataFrame.getSqData().getLambda());
	}

	/**
	 * Safe to call more than once. Tells the plot panel it no longer has an importer.
	 */
	public void close() {
		if (closed)
			return;
		closed = true;
		if (importFrame != null) {
			importButton.removeActionListener(this);
			closeButton.removeActionListener(this);
			importFrame.hideWindow();
			importFrame.dispose();
			importFrame = null;
		}
		SqPlot plot = currentDataFrame.getPlotPanel();
		if (plot != null)
			plot.notifyImporterGone();
	}
}
