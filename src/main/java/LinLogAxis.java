/*
 * A panel holding a label and two radio buttons, Linear and Log, that share one button group, so
 * selecting one clears the other; Linear starts selected. Instances come only from the two factory
 * methods, which put the axis name into the label and tooltips, and isLog reports the Log button's
 * state.
 */
import javax.swing.ButtonGroup;

/**
 * Linear or logarithmic choice for one plot axis. The plot reads isLog when it is made.
 */
public class LinLogAxis extends GriddedPanel {

	private static final long serialVersionUID = 212L;

	private SqLabel axisLabel;

	private SqRadioButton linearButton;

	private SqRadioButton logButton;

	private LinLogAxis(String axisName) {
		super(0.1, 0.1, 1, 17);
		axisLabel = new SqLabel(axisName, "Choose a linear or logarithmic " + axisName);
		addComponentAtPositionAndWidth(axisLabel, 0, 0, 1);
		ButtonGroup group = new ButtonGroup();
		linearButton = new SqRadioButton("Linear", "Linear " + axisName, true, group);
		addComponentAtPositionAndWidth(linearButton, 1, 0, 1);
		logButton = new SqRadioButton("Log", "Logarithmic " + axisName, false, group);
		addComponentAtPositionAndWidth(logButton, 2, 0, 1);
	}

	public static LinLogAxis getXLinLog() {
		return new LinLogAxis("X-Axis");
	}

	public static LinLogAxis getYLinLog() {
		return new LinLogAxis("Y-Axis");
	}

	public boolean isLog() {
		return logButton.isSelected();
	}

	public void setLog() {
		// The button group deselects Linear here, so isLog then returns true.
		logButton.setSelected(true);
	}

	public void setLinear() {
		// The button group deselects Log here, so isLog then returns false.
		linearButton.setSelected(true);
	}

	public void enableComponents(boolean tf) {
		axisLabel.setEnabled(tf);
		linearButton.setEnabled(tf);
		logButton.setEnabled(tf);
	}
}
