import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Panel that makes the polar false color image: the radial variable (q or 2 theta), its low and
 * high values and the chi at the left edge. A press only sets a flag; checkFlags makes the image.
 */
class PolarTransform extends SqPanel implements ActionListener {
	private static final long serialVersionUID = 147L;

	/**
	 * The radial names SqData.getPolarData understands.
	 */
	static final String[] radialStrings = { "q", "2 theta" };

	private SqJCombo radialCombo;
	private SqNumField lowRadField, highRadField, lChiField;
	private SqJButton polarBut;
	private boolean polarFlag = false;
	/**
	 * Radial variable and data range the range fields were last filled for; sqReset refills them
	 * only when these change, so typed values survive other resets.
	 */
	private String rangeRadial = null;
	private double rangeHigh = Double.NaN;

	public PolarTransform(dataFrame df, SqPopup popup) {
		currentDataFrame = df;
		setFill(13);
		setWeight(0.3, 1.0);

		SqLabel radialLabel = new SqLabel("Radial Variable", "Variable plotted along the vertical axis");
		radialLabel.addMouseListener(popup);
		addComponentAtPositionAndWidth(radialLabel, 0, 0, 1);
		radialCombo = new SqJCombo(radialStrings, null);
		radialCombo.setToolTipText("q in inverse Angstroms or 2 theta in degrees");
		addComponentAtPositionAndWidth(radialCombo, 1, 0, 1);

		SqLabel leftChiLabel = new SqLabel("Left Chi", "Chi (degrees) at the left edge of the polar image");
		leftChiLabel.addMouseListener(popup);
		addComponentAtPositionAndWidth(leftChiLabel, 2, 0, 1);
		lChiField = new SqNumField(0.0, 3, "Chi at the left edge", "-360.000");
		addComponentAtPositionAndWidth(lChiField, 3, 0, 1);

		SqLabel lowLabel = new SqLabel("Low", "Radial value at the bottom of the polar image");
		lowLabel.addMouseListener(popup);
		addComponentAtPositionAndWidth(lowLabel, 0, 1, 1);
		lowRadField = new SqNumField(0.0, 4, "Lowest radial value", "10.234E-99");
		addComponentAtPositionAndWidth(lowRadField, 1, 1, 1);
		SqLabel highLabel = new SqLabel("High", "Radial value at the top of the polar image");
		highLabel.addMouseListener(popup);
		addComponentAtPositionAndWidth(highLabel, 2, 1, 1);
		highRadField = new SqNumField(1.0, 4, "Highest radial value", "10.234E-99");
		addComponentAtPositionAndWidth(highRadField, 3, 1, 1);

		polarBut = new SqJButton("Make Polar Image", "Make a false color image of intensity versus chi and the radial variable");
		polarBut.addActionListener(this);
		addComponentAtPositionAndWidth(polarBut, 0, 2, 2);

		enableComponents(false);
	}

	public void enableComponents(boolean tf) {
		radialCombo.setEnabled(tf);
		lChiField.setEnabled(tf);
		lowRadField.setEnabled(tf);
		highRadField.setEnabled(tf);
		polarBut.setEnabled(tf);
	}

	public String getRadialComboItem() {
		return (String) radialCombo.getSelectedItem();
	}

	/**
	 * Unknown names leave the selection as it is.
	 */
	public void setRadialComboItem(String radial) {
		if (radial == null) return;
		for (int i = 0; i < radialStrings.length; i++)
			if (radialStrings[i].equalsIgnoreCase(radial.trim())) radialCombo.setSelectedIndex(i);
	}

	public void setDefaults() {
		radialCombo.setSelectedIndex(0);
		lChiField.resetValue(0.0);
		setDefaultRange();
	}

	/**
	 * Fills the range from the data: the radial values met on the image boundary (from 0 when the
	 * beam is on the image).
	 */
	private void setDefaultRange() {
		SqData sqdata = currentDataFrame.getSqData();
		if (!sqdata.fileReadIn()) return;
		String radial = getRadialComboItem();
		double[] maxmin = radial.equals(radialStrings[0]) ? sqdata.getMaxMinQOnBoundary() : sqdata.getMaxMinTthOnBoundary();
		lowRadField.resetValue(maxmin[0]);
		highRadField.resetValue(maxmin[1]);
		rangeRadial = radial;
		rangeHigh = maxmin[1];
	}

	public void sqReset() {
		SqData sqdata = currentDataFrame.getSqData();
		if (!sqdata.fileReadIn()) return;
		String radial = getRadialComboItem();
		double high = radial.equals(radialStrings[0]) ? sqdata.getMaxMinQOnBoundary()[1] : sqdata.getMaxMinTthOnBoundary()[1];
		if (!radial.equals(rangeRadial) || (high != rangeHigh)) setDefaultRange();
	}

	public void makePolarImage() {
		doPolarImage();
	}

	public void makePolarImage(String radial) {
		setRadialComboItem(radial);
		setDefaultRange();
		doPolarImage();
	}

	public void makePolarImage(String radial, double lchi) {
		setRadialComboItem(radial);
		setDefaultRange();
		lChiField.resetValue(lchi);
		doPolarImage();
	}

	public void makePolarImage(String radial, double lchi, double lrad, double hrad) {
		setRadialComboItem(radial);
		lChiField.resetValue(lchi);
		lowRadField.resetValue(lrad);
		highRadField.resetValue(hrad);
		rangeRadial = getRadialComboItem();
		doPolarImage();
	}

	/**
	 * Makes the image in the main window's polar image and records MAKEPOLARIMAGE with every
	 * value, so a batch replays the same image.
	 */
	private void doPolarImage() {
		if (!currentDataFrame.getSqData().fileReadIn()) {
			showRedLog("No data loaded!");
			return;
		}
		String radial = getRadialComboItem();
		double lchi = lChiField.getDoubVal(0.0);
		double lrad = lowRadField.getDoubVal(0.0);
		double hrad = highRadField.getDoubVal(1.0);
		SqPolarImage polarImage = currentDataFrame.getPolarImage();
		if (polarImage == null || !polarImage.createImage(lrad, hrad, lchi, radial))
			return;
		currentDataFrame.showPolarImage();
		currentDataFrame.writeToBatch("MAKEPOLARIMAGE \"" + radial + "\" " + lchi + " " + lrad + " " + hrad);
		showLog("Polar image of " + radial + " from " + lrad + " to " + hrad);
	}

	/**
	 * Both change the polar image's color scale; with no polar image they do nothing.
	 */
	public void setPolarMax(double val) {
		if (!currentDataFrame.polarImageExists()) return;
		SqPolarImage polarImage = currentDataFrame.getPolarImage();
		polarImage.setMinMax(polarImage.getMinValue(), val);
	}

	public void setPolarMin(double val) {
		if (!currentDataFrame.polarImageExists()) return;
		SqPolarImage polarImage = currentDataFrame.getPolarImage();
		polarImage.setMinMax(val, polarImage.getMaxValue());
	}

	public void checkFlags() {
		if (cleandone) return;
		if (polarFlag) {
			polarFlag = false;
			currentDataFrame.resetTimer();
			doPolarImage();
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (!currentDataFrame.getImagePanel().gotData()) {
			currentDataFrame.showLog("No data loaded!");
			return;
		}
		if (e.getSource() == polarBut) polarFlag = true;
	}

	public void notifyParent() {
		currentDataFrame.notifyParent();
	}

	public void cleanup() {
		if (cleandone) return;
		cleandone = true;
		polarBut.removeActionListener(this);
		removeAll();
		currentDataFrame = null;
	}
}
