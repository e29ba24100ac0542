import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

import javax.swing.JSlider;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * One lattice variable (a length or an angle) of a LatticeCalculator: its name, value, a number
 * field and a slider to change it, and fields for the lower and upper limits of the slider. It
 * also holds the search state the AutoIndexer steps it through: the index range nStart up to the
 * stop index for one section of the search, and the best value found.
 * A value set by the user or by the program tells the calculator, which ties the dependent
 * variables (e.g. b = a) and asks for the lines to be calculated again.
 */
abstract class LatticeVariable implements ChangeListener, ActionListener, FocusListener {

	/**
	 * The slider runs over this many steps between the lower and the upper limit.
	 */
	private static final int SLIDERSTEPS = 1000;

	/**
	 * The refinement search around a best value takes this many steps across the precision
	 * window.
	 */
	protected static final int REFINESTEPS = 8;

	protected LatticeCalculator calculator;
	private String name;
	protected double value;
	protected double upperLimit;
	protected double lowerLimit;

	/**
	 * An unused variable gets no row in the calculator; a used one that is not variable is shown
	 * but follows the others.
	 */
	public boolean isUsed;
	public boolean isVariable;

	public double bestValue = -1.0;
	private double backupBestValue = -1.0;

	/**
	 * First index of the current section of the search. nTotal is the number of steps over the
	 * whole search range, so index n stands for the fraction n/nTotal of it.
	 */
	public int nStart = 0;
	protected int nTotal = 1;
	private double outerFraction = 0.0;

	private SqNumField numField;
	private SqNumField lowerLimitField;
	private SqNumField upperLimitField;
	private JSlider slider;
	private SqNumberFormatter formatter;

	private boolean updateGuiAllowed = true;
	/**
	 * False while the program itself moves the slider, so that move is not taken as the user's.
	 */
	private boolean allowInterrupt = false;

	protected LatticeVariable(LatticeCalculator lc, String varName, double val, double upper, double lower,
			boolean used, boolean variable, int nDigit) {
		calculator = lc;
		name = varName;
		value = val;
		upperLimit = upper;
		lowerLimit = lower;
		isUsed = used;
		isVariable = variable;
		formatter = new SqNumberFormatter(nDigit);

		numField = new SqNumField(val, nDigit, "Value of " + name, "1.000E+99", isVariable);
		numField.addActionListener(this);
		numField.addFocusListener(this);
		lowerLimitField = new SqNumField(lower, nDigit, "Lowest value of " + name + " on the slider", "1.000E+99");
		upperLimitField = new SqNumField(upper, nDigit, "Highest value of " + name + " on the slider", "1.000E+99");

		slider = new JSlider(0, SLIDERSTEPS, sliderFromValue(val));
		slider.setMinimumSize(FramePositionRepository.latticeSliderSize);
		slider.setPreferredSize(FramePositionRepository.latticeSliderSize);
		slider.setToolTipText("Slide to change " + name);
		slider.addChangeListener(this);
		allowInterrupt = true;
	}

	public String getName() {
		return name;
	}

	public SqNumField getNumField() {
		return numField;
	}

	public JSlider getSlider() {
		return slider;
	}

	/**
	 * The limit fields are handed to the limit dialog showing the current limits.
	 */
	public SqNumField getLowerLimitField() {
		lowerLimitField.resetValue(lowerLimit);
		return lowerLimitField;
	}

	public SqNumField getUpperLimitField() {
		upperLimitField.resetValue(upperLimit);
		return upperLimitField;
	}

	public double getValue() {
		return value;
	}

	public String getFormattedValue() {
		return formatter.format(value);
	}

	/**
	 * A new value is shown (unless the AutoIndexer has turned showing off) and passed on to the
	 * calculator. Setting the value it already has does nothing, which also ends the round trip
	 * through the calculator's updateVariables.
	 */
	public void setValue(double val) {
		if (val == value)
			return;
		value = val;
		if (updateGuiAllowed)
			showValue();
		if (calculator != null)
			calculator.notifyValueChanged();
	}

	public void setUpdateGuiAllowed(boolean tf) {
		updateGuiAllowed = tf;
	}

	/**
	 * New slider limits (the larger first); the value stays and the slider is placed on it.
	 */
	public void resetSliderMaxMin(double max, double min) {
		upperLimit = max;
		lowerLimit = min;
		showValue();
	}

	/**
	 * Takes the limits typed in the limit fields; the value stays and the slider is placed on it.
	 */
	public void setRangeFromFieldsWithCurrentVal() {
		lowerLimit = lowerLimitField.getDoubVal(lowerLimit);
		upperLimit = upperLimitField.getDoubVal(upperLimit);
		showValue();
	}

	//////////////////// search state used by the AutoIndexer

	/**
	 * Sets the indices of one section of the search, from startFraction up to stopFraction of the
	 * whole range. outer is the fraction reached by the variables looped outside this one: when
	 * it is below startFraction and no variable inside is varied, this one must itself lie in the
	 * section, so every lattice is tried in one section only. A variable that is not varied makes
	 * one pass.
	 */
	public void setIndexValues(double startFraction, double stopFraction, double outer) {
		outerFraction = outer;
		nStart = 0;
		int stop = 1;
		if (isVariable) {
			stop = (int) Math.ceil(stopFraction * nTotal);
			if (outer < startFraction && isLastVariable())
				nStart = (int) Math.ceil(startFraction * nTotal);
		}
		setStopIndex(stop);
	}

	/**
	 * The larger of the fraction of the search range that index n stands for and the fraction
	 * reached outside this variable.
	 */
	public double getFraction(int n) {
		if (!isVariable)
			return outerFraction;
		return Math.max(outerFraction, (double) n / nTotal);
	}

	public void backupBest() {
		backupBestValue = bestValue;
	}

	public void restoreBackupBest() {
		bestValue = backupBestValue;
	}

	/**
	 * Only varied variables take the best value; the others follow through the calculator.
	 */
	public void setToBestValue() {
		if (isVariable)
			setValue(bestValue);
	}

	protected abstract void setStopIndex(int n);

	/**
	 * True when no variable after this one (in the order a, b, c, alpha, beta, gamma that the
	 * AutoIndexer loops in) is varied.
	 */
	private boolean isLastVariable() {
		// the calculator may be closed while a search still runs
		if (calculator == null)
			return true;
		LatticeVariable[] all = { calculator.getLatticeA(), calculator.getLatticeB(), calculator.getLatticeC(),
				calculator.getLatticeAlpha(), calculator.getLatticeBeta(), calculator.getLatticeGamma() };
		boolean after = false;
		for (LatticeVariable v : all) {
			if (after && v.isVariable)
				return false;
			if (v == this)
				after = true;
		}
		return true;
	}

	//////////////////// display and user input

	private int sliderFromValue(double val) {
		double pos = SLIDERSTEPS * (val - lowerLimit) / (upperLimit - lowerLimit);
		if (Double.isNaN(pos) || pos < 0)
			return 0;
		if (pos > SLIDERSTEPS)
			return SLIDERSTEPS;
		return (int) Math.round(pos);
	}

	private double valueFromSlider(int pos) {
		return lowerLimit + pos * (upperLimit - lowerLimit) / SLIDERSTEPS;
	}

	private void showValue() {
		if (SwingUtilities.isEventDispatchThread()) {
			safelyShowValue();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					safelyShowValue();
				}
			});
		}
	}

	private void safelyShowValue() {
		if (slider == null)
			return;
		allowInterrupt = false;
		slider.setValue(sliderFromValue(value));
		numField.resetValue(value);
		allowInterrupt = true;
	}

	public void stateChanged(ChangeEvent e) {
		if (allowInterrupt && e.getSource() == slider)
			setValue(valueFromSlider(slider.getValue()));
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == numField)
			takeFieldValue();
	}

	public void focusGained(FocusEvent e) {
	}

	public void focusLost(FocusEvent e) {
		if (e.getSource() == numField)
			takeFieldValue();
	}

	/**
	 * Text still showing the current value is left alone, so the rounding of the field does not
	 * change the value.
	 */
	private void takeFieldValue() {
		if (allowInterrupt && !numField.getText().equals(formatter.format(value)))
			setValue(numField.getDoubVal(value));
	}

	private boolean cleandone = false;

	public void cleanup() {
		if (cleandone)
			return;
		cleandone = true;
		slider.removeChangeListener(this);
		numField.removeActionListener(this);
		numField.removeFocusListener(this);
		slider = null;
		numField = null;
		lowerLimitField = null;
		upperLimitField = null;
		calculator = null;
	}
}
