/*
 * Builds a panel of six linked number fields (wavelength, Q, S, D, theta and 2-theta) and keeps
 * them consistent. The constructor seeds them from the data frame's wavelength and Q = 1. Every
 * action event or focus loss on a field runs takeAction, which recomputes the other fields from
 * the one just changed through the private conversion helpers. A flag records which side was
 * edited last, and cleanup detaches listeners and drops references.
 */
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;

/**
 * Contains a panel to calculate Q, D, or Theta when one is known.
 */

public class QDCalculator extends SqPanel
		implements ActionListener, FocusListener {
	private static final long serialVersionUID = 57L;
	private SqGlassFrame thisFrame;
	private GriddedPanel contentPanel;

	private SqNumField lambdaField;
	private SqNumField qField;
	private SqNumField sField;
	private SqNumField dField;
	private SqNumField thetaField;
	private SqNumField tthetaField;
	private final static double TWOPI = 6.283185307179586D;
	private final static double FOURPI = 12.566370614359172D;

	/**
	 * True after theta or 2-theta was edited, false after Q, S or D. On a wavelength change,
	 * takeAction holds the last-edited side fixed and recomputes the other.
	 */
	private boolean thetaLastEdited = false;

	/**
	 * Creates a new Q/D/Theta calculator.
	 */
	public QDCalculator(dataFrame parent , SqGlassFrame tf) {
		currentDataFrame = parent;
		thisFrame = tf;
		thisFrame.addWindowClosingListener();
		int thisWidth = thisFrame.getBounds().width;
		int thisHeight = thisFrame.getBounds().height;
		setBounds(0 , 0 , thisWidth , thisHeight);
		setAnchor(GridBagConstraints.NORTHEAST);
		setWeight(0.3D , 0.3D);
		setInsets(FramePositionRepository.gridPanelSmallInsets);
		contentPanel = new GriddedPanel(1.0D , 0.1D ,
				1 , 10);
		int ypos = 1;
		newLabel("Q = (2 Pi S) = (2 Pi / D) = (4 Pi / lambda) sin(theta)" ,
				0 , ypos++ , 3);
		newLabel("Wavelength" , 0 , ypos , 1);
		double lambda = currentDataFrame.getSqData().getLambda();
		lambdaField = addField(lambda , "Wavelength" , 1 , ypos);
		newLabel("          " , 2 , ypos++ , 1);
		String qstr = "Q";
		newLabel(qstr , 0 , ypos , 1);
		// Q = 1 seeds the other fields: S = 1/2π ≈ 0.159 and D = 2π ≈ 6.283. With a wavelength of
		// 1.0, theta = asin(1/4π) ≈ asin(0.0796) ≈ 4.56 degrees and 2-theta ≈ 9.13.
		double initialQ = 1.0D;
		qField = addField(initialQ , qstr , 1 , ypos++);
		String sstr = "S";
		newLabel(sstr , 0 , ypos , 1);
		sField = addField(qToS(initialQ) , sstr , 1 , ypos++);
		String dstr = "D";
		newLabel(dstr , 0 , ypos , 1);
		dField = addField(qToD(initialQ) , dstr , 1 , ypos++);
		String thetastr = "Theta";
		newLabel(thetastr , 0 , ypos , 1);
		double theta = qToTheta(initialQ , lambda);
		thetaField = addField(theta , thetastr , 1 , ypos++);
		String tthetastr = "2-Theta";
		newLabel(tthetastr , 0 , ypos , 1);
		tthetaField = addField(2.0D * theta , tthetastr , 1 , ypos++);

		addComponentAtPositionAndWidth(contentPanel , 0 , 0 , 3);
		addSpaceAtBottomRight();
	}

	/**
	 * Returns theta in degrees from sin(theta) = |q| lambda / 4π. When that exceeds 1, no angle
	 * exists and -180 is returned; for example, q = 20 with lambda = 1 gives 1.59.
	 */
	private double qToTheta(double q , double lambda) {
		double arg = Math.abs(q * lambda / FOURPI);
		if (arg > 1.0D) {
			return -180.0D;
		}
		return Math.toDegrees(Math.asin(arg));
	}

	/**
	 * Inverts qToTheta on |theta| as q = (4π/lambda) sin(theta). It returns -1 for |theta| of 180
	 * or more, or for a wavelength of zero or below.
	 */
	private double thetaToQ(double theta , double lambda) {
		double atheta = Math.abs(theta);
		if (atheta >= 180.0D) {
			return -1.0D;
		}
		if (lambda <= 0.0D) {
			return -1.0D;
		}
		return FOURPI / lambda * (Math.sin(Math.toRadians(atheta)));
	}

	/**
	 * D = 2π/|Q|. For |Q| of 1e-20 or less it returns -1 rather than a huge or infinite D.
	 */
	private double qToD(double q) {
		double aq = Math.abs(q);
		if (aq > 1E-20D) {
			return TWOPI / aq;
		}
		return -1.0D;
	}

	/**
	 * D = 2π/Q and Q = 2π/D share one formula, so qToD is its own inverse; for example, D = 6.283
	 * gives Q = 1.
	 */
	private double dToQ(double d) {
		return qToD(d);
	}

	private double qToS(double q) {
		return q / TWOPI;
	}

	private double sToQ(double s) {
		return s * TWOPI;
	}

	/**
	 * Makes a new label in the big font and places it in the content panel.
	 */
	protected SqLabel newLabel(String text , int xpos , int ypos , int width) {
		SqLabel label = new SqLabel(text);
		label.setFont(SqFont.bigFont);
		contentPanel.addComponentAtPositionAndWidth(label , xpos , ypos , width);
		return label;
	}

	/**
	 * Makes a new field (in a helper function).
	 */
	protected SqNumField addField(double val , String text , int xpos , int ypos) {
		SqNumField field = new SqNumField(val , 5 , text , "1.5418e+00");
		field.setMaximumSize(field.getPreferredSize());
		// Both listeners route to takeAction, so a typed value is applied on an action event or
		// when the field loses focus.
		field.addActionListener(this);
		field.addFocusListener(this);
		contentPanel.addComponentAtPosition(field , xpos , ypos);
		return field;
	}

	@Override
	void notifyParent() {
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		takeAction(e.getSource());
	}

	@Override
	public void focusGained(FocusEvent e) {
	}

	@Override
	public void focusLost(FocusEvent e) {
		takeAction(e.getSource());
	}

	/**
	 * Reads all six fields, then treats the field that fired as the new input. The other fields
	 * are rewritten through Q: S = Q/2π, D = 2π/Q, and theta comes from Q and lambda. A source
	 * that is none of the six fields changes nothing.
	 */
	private void takeAction(Object actionSource) {
		double lambda = lambdaField.getDoubVal(1.0D);
		double q = qField.getDoubVal(1.0D);
		double s = sField.getDoubVal(1.0D);
		double d = dField.getDoubVal(1.0D);
		double theta = thetaField.getDoubVal(1.0D);
		double ttheta = tthetaField.getDoubVal(1.0D);
		if (actionSource == lambdaField) {
			// A new wavelength changes the link between Q and theta, so one side must move. If
			// theta was typed last, Q, S and D follow from it; otherwise Q is kept and theta and
			// 2-theta follow.
			if (thetaLastEdited) {
				q = thetaToQ(theta , lambda);
				qField.resetValue(q);
				sField.resetValue(qToS(q));
				dField.resetValue(qToD(q));
			} else {
				theta = qToTheta(q , lambda);
				thetaField.resetValue(theta);
				tthetaField.resetValue(2.0D * theta);
			}
		} else if (actionSource == qField) {
			sField.resetValue(qToS(q));
			dField.resetValue(qToD(q));
			theta = qToTheta(q , lambda);
			thetaField.resetValue(theta);
			tthetaField.resetValue(2.0D * theta);
			thetaLastEdited = false;
		} else if (actionSource == sField) {
			q = sToQ(s);
			qField.resetValue(q);
			dField.resetValue(qToD(q));
			theta = qToTheta(q , lambda);
			thetaField.resetValue(theta);
			tthetaField.resetValue(2.0D * theta);
			thetaLastEdited = false;
		} else if (actionSource == dField) {
			q = dToQ(d);
			qField.resetValue(q);
			sField.resetValue(qToS(q));
			theta = qToTheta(q , lambda);
			thetaField.resetValue(theta);
			tthetaField.resetValue(2.0D * theta);
			thetaLastEdited = false;
		} else if (actionSource == thetaField) {
			q = thetaToQ(theta , lambda);
			qField.resetValue(q);
			sField.resetValue(qToS(q));
			dField.resetValue(qToD(q));
			tthetaField.resetValue(2.0D * theta);
			thetaLastEdited = true;
		} else if (actionSource == tthetaField) {
			// The 2-theta input is halved first, so 30 gives theta 15, which then drives Q as a
			// theta edit would.
			theta = ttheta / 2.0D;
			q = thetaToQ(theta , lambda);
			qField.resetValue(q);
			sField.resetValue(qToS(q));
			dField.resetValue(qToD(q));
			thetaField.resetValue(theta);
			thetaLastEdited = true;
		}
	}

	/**
	 * Resets this Q/D/Theta calculator.
	 */
	@Override
	public void sqReset() {
	}

	/**
	 * Cleans up (removes unused references, allowing better Garbage
	 * Collection). As this class contains several components, it is very
	 * helpful to cleanup() when it is no longer in use.
	 */
	@Override
	public void cleanup() {
		// Repeat calls return at once, since the references below are already null.
		if (cleandone) {
			return;
		}
		cleandone = true;
		this.removeAll();
		qField.removeActionListener(this);
		qField.removeFocusListener(this);
		qField = null;
		sField.removeActionListener(this);
		sField.removeFocusListener(this);
		sField = null;
		dField.removeActionListener(this);
		dField.removeFocusListener(this);
		dField = null;
		tthetaField.removeActionListener(this);
		tthetaField.removeFocusListener(this);
		tthetaField = null;
		thetaField.removeActionListener(this);
		thetaField.removeFocusListener(this);
		thetaField = null;
		currentDataFrame = null;
		thisFrame = null;
		contentPanel = null;
	}
}
