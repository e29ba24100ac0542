import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * One row of the user-defined plots window: a name box, a Set button that stores the current Plot
 * panel settings here, and a Plot button that makes the stored plot. The buttons only raise flags;
 * SqPlot reads them through SqUserPlot on its next poll. The settings are kept between runs as the
 * custom string and the name as the title string of the preferences.
 */
public class PlotWidget extends GriddedPanel implements ActionListener {

	private static final long serialVersionUID = 211L;

	private static final String NONESTRING = "none";

	private int index;

	private PlotVariables plotVariables;

	private SqTextField titleField;

	private SqJButton setButton;

	private SqJButton plotButton;

	private boolean setFlag = false;

	private boolean plotFlag = false;

	public PlotWidget(int n) {
		super(1.0, 0.1, 2, 17);
		index = n;
		SqPrefs sqp = new SqPrefs();
		plotVariables = decode(sqp.getCustomString(index));

		addComponentAtPositionAndWidth(new SqLabel("Plot " + (index + 1)), 0, 0, 1);
		String title = sqp.getUserPlotString(index);
		if (title == null || title.equals(NONESTRING))
			title = defaultTitle();
		titleField = new SqTextField(title, "Type a name for this plot",
				"Azimuthal average of the outer ring", null, true);
		addComponentAtPositionAndWidth(titleField, 1, 0, 1);

		setButton = new SqJButton("Set", "Store the current Plot panel settings in this plot");
		setButton.addActionListener(this);
		addComponentAtPositionAndWidth(setButton, 2, 0, 1);

		plotButton = new SqJButton("Plot", "Make the plot stored here");
		plotButton.addActionListener(this);
		addComponentAtPositionAndWidth(plotButton, 3, 0, 1);
	}

	private String defaultTitle() {
		return "User plot " + (index + 1);
	}

	/**
	 * An azimuthal average over Q, the same as the Powder preset.
	 */
	private static PlotVariables defaultPlotVariables() {
		return new PlotVariables(false, false, false,
				SqLimit.QString, 0.0, 1.0, 0.01,
				SqLimit.ChiString, 0.0, 360.0, 1.0, 0);
	}

	/**
	 * Reads the form written by encode. Anything else, "none" included, gives the default plot.
	 */
	private static PlotVariables decode(String s) {
		if (s == null)
			return defaultPlotVariables();
		String[] w = s.trim().split("\\s+");
		if (w.length != 12)
			return defaultPlotVariables();
		try {
			return new PlotVariables(Boolean.parseBoolean(w[0]), Boolean.parseBoolean(w[1]),
					Boolean.parseBoolean(w[2]),
					w[3], Double.parseDouble(w[4]), Double.parseDouble(w[5]), Double.parseDouble(w[6]),
					w[7], Double.parseDouble(w[8]), Double.parseDouble(w[9]), Double.parseDouble(w[10]),
					Integer.parseInt(w[11]));
		} catch (NumberFormatException e) {
			return defaultPlotVariables();
		}
	}

	/**
	 * Words in the order of the PLOT batch command, numbers in Java's own (locale-free) form.
	 */
	private static String encode(PlotVariables pv) {
		String sp = " ";
		return pv.xlog + sp + pv.ylog + sp + pv.sumup + sp
				+ pv.indname + sp + pv.indMinVal + sp + pv.indMaxVal + sp + pv.indDeltVal + sp
				+ pv.depname + sp + pv.depMinVal + sp + pv.depMaxVal + sp + pv.depDeltVal + sp
				+ pv.intenExpon;
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == setButton)
			setFlag = true;
		else if (e.getSource() == plotButton)
			plotFlag = true;
	}

	/**
	 * Reads and clears the flag.
	 */
	public boolean checkSetFlag() {
		boolean f = setFlag;
		setFlag = false;
		return f;
	}

	public boolean checkPlotFlag() {
		boolean f = plotFlag;
		plotFlag = false;
		return f;
	}

	/**
	 * The stored object itself: the caller may fill it in place and hand it back.
	 */
	public PlotVariables getPlotVariables() {
		return plotVariables;
	}

	public void setPlotVariables(PlotVariables pv) {
		if (pv != null)
			plotVariables = pv;
	}

	public String getCustomString() {
		return encode(plotVariables);
	}

	public String getTitleString() {
		return titleField.getText();
	}

	public void setDefaults() {
		plotVariables = defaultPlotVariables();
		titleField.setText(defaultTitle());
	}
}
