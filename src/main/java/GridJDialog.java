/*
 * A dialog whose content pane uses one GridBagLayout and one shared GridBagConstraints. The
 * setters change that constraint, and each add applies its current state to the component, so
 * settings carry over until changed. Each add updates the static biggestX and biggestY.
 * addSpaceAtBottom and addSpaceAtBottomRight use them to place an empty, full-weight filler label
 * beyond the last used row or column.
 */
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JDialog;
import javax.swing.JLabel;

public class GridJDialog extends JDialog {

	private static final long serialVersionUID = 17L;

	GridBagLayout gridbag = new GridBagLayout();

	GridBagConstraints constraint = new GridBagConstraints();

	/**
	 * Static, so each new dialog overwrites it with the value from FramePositionRepository.
	 */
	public static Insets standardInsets;

	/**
	 * Static, so these extents are shared by every dialog and only ever grow.
	 */
	private static int biggestY = 0;
	private static int biggestX = 0;
	Container contentPane;

	public GridJDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		standardInsets = FramePositionRepository.gridPanelStandardInsets;
		contentPane = getContentPane();
		contentPane.setLayout(gridbag);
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
		constraint.gridy = y;
		gridbag.setConstraints(c, constraint);
		contentPane.add(c);
		// Records the column after this component's span; x 2 with width 3 gives 5.
		int xnext = x + constraint.gridwidth;
		if (xnext > biggestX) {
			biggestX = xnext;
		}
		if (y > biggestY) {
			biggestY = y;
		}
		gridbag.setConstraints(c, constraint);
	}

	public void addComponentAtPositionAndWidth(Component c, int x, int y, int w) {
		setGridWidth(w);
		addComponentAtPosition(c, x, y);
	}

	public void setGridWidth(int w) {
		constraint.gridwidth = w;
	}

	public void setFill(int fill) {
		constraint.fill = fill;
	}

	public void setAnchor(int a) {
		constraint.anchor = a;
	}

	public void setGridHeight(int h) {
		constraint.gridheight = h;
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
	 * row and column. These settings stay set for later adds.
	 */
	private void setEndParameters() {
		setWeight(1, 1);
		setGridHeight(0);
		setGridWidth(0);
	}

}
