/*
 * A panel laid out by one GridBagLayout with one shared GridBagConstraints. The setters change
 * that constraint, and each addComponentAtPosition applies its current state to the component, so
 * weight, fill, anchor, width and insets carry over until changed. Positions feed the static
 * biggestX and biggestY. The space methods use these to put an empty, full-weight filler label
 * past the last used row or column.
 */
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

public class GriddedPanel extends JPanel {

	private static final long serialVersionUID = 16L;

	private GridBagLayout gridbag = new GridBagLayout();
	private GridBagConstraints constraint = new GridBagConstraints();
	/**
	 * These static insets are refreshed from FramePositionRepository whenever any panel is
	 * constructed.
	 */
	public static Insets standardInsets;
	public static Insets noInsets = new Insets(0, 0, 0, 0);
	public static Insets smallInsets;

	/**
	 * Static, so every panel shares these extents and they only grow.
	 */
	private static int biggestY = 0;
	private static int biggestX = 0;

	public GriddedPanel() {
		getInsetSizes();
		setLayout(gridbag);
	}

	/**
	 * Presets the shared constraint, so later adds use these weights, fill, anchor and the
	 * standard insets until changed.
	 */
	public GriddedPanel(double xweight, double yweight, int fill, int anchor) {
		getInsetSizes();
		setLayout(gridbag);
		setWeight(xweight, yweight);
		setFill(fill);
		setAnchor(anchor);
		setInsets(standardInsets);
	}

	private void getInsetSizes() {
		standardInsets = FramePositionRepository.gridPanelStandardInsets;
		smallInsets = FramePositionRepository.gridPanelSmallInsets;
	}

	public void setInsets(Insets in) {
		constraint.insets = in;
	}

	public void setWeight(double weightx, double weighty) {
		constraint.weightx = weightx;
		constraint.weighty = weighty;
	}

	public void addComponentAtPosition(Component c, int x, int y) {
		constraint.gridx = x;
		// The next free column follows this component's span; x 1 with width 2 gives 3.
		int xnext = x + constraint.gridwidth;
		if (xnext > biggestX) {
			biggestX = xnext;
		}
		constraint.gridy = y;
		if (y > biggestY) {
			biggestY = y;
		}
		gridbag.setConstraints(c, constraint);
		add(c);
	}

	public void addComponentAtPositionAndWidth(Component c, int x, int y, int w) {
		setGridWidth(w);
		addComponentAtPosition(c, x, y);
	}

	public void setGridWidth(int w) {
		constraint.gridwidth = w;
	}

	public void setGridHeight(int h) {
		constraint.gridheight = h;
	}

	public void setFill(int fill) {
		constraint.fill = fill;
	}

	public void setAnchor(int a) {
		constraint.anchor = a;
	}

	public void addSpaceAtBottom() {
		setEndParameters();
		addComponentAtPosition(new JLabel(""), 0, biggestY + 1);
	}

	public void addSpaceAtBottomRight() {
		setEndParameters();
		addComponentAtPosition(new JLabel(""), biggestX + 1, biggestY + 1);
	}

	/**
	 * Width and height 0 equal GridBagConstraints.REMAINDER, so the filler takes the rest of its
	 * row and column. These settings remain for later adds.
	 */
	private void setEndParameters() {
		setWeight(1, 1);
		setGridHeight(0);
		setGridWidth(0);
	}

	/**
	 * A four-space label, used as horizontal spacing.
	 */
	protected SqLabel getBlankLabel() {
		return new SqLabel("    ", "");
	}

}
