/*
 * Runs a contour settings window with NCONTOUR rows, each holding a color swatch, a value field
 * and a color-choosing button, plus a count combo and Apply and Close buttons. Only the first
 * curNContour value fields are editable; the rest are shown in italics and read-only. Callers load
 * settings through setContourFields, setValueFields and setColorValues, and read them through
 * getContourValueArray and getColor. The Close button and the window's close box only set
 * closeFlag, and checkFlags, called by the owner, does the hiding. Apply has no listener here;
 * getApplyButton hands it to callers.
 */
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JColorChooser;

public class SqContour implements ItemListener, ActionListener {

	/**
	 * Fixed capacity that sizes all the per-row arrays and the two ten-row layout columns.
	 */
	private static final int NCONTOUR = 20;
	private int curNContour = 10; // number of contours when constructed.

	private SqGlassFrame contourFrame;
	private GriddedPanel contourPanel;
	private SqJCombo numberCombo;
	private SqJButton applyButton;
	private SqJButton closeButton;

	private ColorSwatch[] swatch = new ColorSwatch[NCONTOUR];
	private JButton[] colorButton = new JButton[NCONTOUR];
	private	SqNumField[] valueField = new SqNumField[NCONTOUR];

	// default color values
	private Color[] colorValue = {
		new Color(  0, 0, 0),
		new Color(175, 0, 0),
		new Color(  0, 0, 175),
		new Color(  0, 175,   0),
		new Color(175,   0, 175),
		new Color(255,  51,   0),
		new Color(120, 80,   0),
		new Color(  0, 150, 150),
		new Color( 80,  80,  80),
		new Color(200, 140, 140),
		new Color(150, 150, 255),
		new Color(170, 200,  0),
		new Color(100,   0, 100),
		new Color(200,  70,  30),
		new Color(  0, 110, 140),
		new Color(100, 60,   0),
		new Color(200,  0,   0),
		new Color(0,0,0),
		new Color(175,0,0),
		new Color(0,0,175),
		new Color(0,175,0)
		};

	private SqPopup contourPopup;

	/**
	 * Set by the window close box or the Close button, then handled and cleared in checkFlags.
	 */
	private boolean closeFlag = false;

	dataFrame currentDataFrame;

	public SqContour(dataFrame cdf) {

		int i;

		currentDataFrame = cdf;

		for (i=0; i < NCONTOUR; i++) {
			swatch[i] = new ColorSwatch();
			swatch[i].setColor(colorValue[i]);
			colorButton[i] = new JButton();
			colorButton[i].setText("Choose Color " + (i+1));
			colorButton[i].setFont(SqFont.smallFont);
			colorButton[i].addActionListener(this);
			/* Default contour values are spaced a quarter
			  decade apart, rounded to integers.
			*/
			int iv = (int)Math.round(Math.pow(
				Math.pow(10, 0.25), (double)(i+1)));
			// Default value for row i is round(10^(0.25*(i+1))): row 0 gives 2, row 3 gives 10,
			// row 7 gives 100 and row 19 gives 100000.
			valueField[i] = new SqNumField(iv,
							0, "Enter contour value", "100000");
		}

		contourFrame = currentDataFrame.getContourFrame();
		// closing the window only sets the close flag;
		// checkFlags does the actual hiding.
		contourFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeFlag = true;
			}
		});
		contourPanel = new GriddedPanel();
		int width = FramePositionRepository.contourFrameWidth;
		int height = FramePositionRepository.contourFrameHeight;

		contourPanel.setBounds(0, 0, width, height);

		contourPanel.setWeight(0.2, 1.0);
		contourPanel.setInsets(FramePositionRepository.gridPanelSmallInsets);
		contourPanel.setFill(13);

		SqLabel numLabel = new SqLabel("Number of Contours = ",
							SqFont.medFont);
		contourPanel.addComponentAtPositionAndWidth(numLabel,0,0,2);
		numberCombo = new SqJCombo(1, NCONTOUR);

		// The combo index is the contour count minus one, so the default count of 10 selects index
		// 9.
		if (curNContour <= NCONTOUR && curNContour >= 1) {
			numberCombo.setSelectedIndex(curNContour - 1);
		}
		numberCombo.addItemListener(this);
		// The combo already matches curNContour here, so setNContour only sets the field fonts and
		// editability.
		setNContour(curNContour);
		contourPanel.addComponentAtPositionAndWidth(numberCombo,2,0,1);
		contourPanel.setWeight(0.2, 0.3);

		contourPopup = new SqPopup(numLabel,
			"Contours", "cm_contour.html");
		numLabel.addMouseListener(contourPopup);
		contourPanel.addMouseListener(contourPopup);

		// Constant sets the number of rows
		int gridy = 0;
		// Row i holds contour i in columns 0 to 2 and contour i + NCONTOUR/2 in columns 3 to 5.
		for (i=0; i < NCONTOUR/2; i++) {
			gridy++;
			contourPanel.addComponentAtPosition(swatch[i],0,gridy);
			contourPanel.addComponentAtPosition(valueField[i],1,gridy);
			contourPanel.addComponentAtPosition(colorButton[i],2,gridy);
			int twiceVal = i + NCONTOUR/2;
			contourPanel.addComponentAtPosition(swatch[twiceVal],3,gridy);
			contourPanel.addComponentAtPosition(valueField[twiceVal],4,gridy);
			contourPanel.addComponentAtPosition(colorButton[twiceVal],5,gridy);
		}
		applyButton = new SqJButton("Apply","Redraw image with contours (if Contour Enabled)");

		gridy++;
		contourPanel.setWeight(0.2, 1.0);
		contourPanel.addComponentAtPositionAndWidth(applyButton,0,gridy,2);
		closeButton = new SqJButton("Close","Close this window");
		closeButton.addActionListener(this);

		contourPanel.addComponentAtPositionAndWidth(closeButton,2,gridy,2);
		contourFrame.add(contourPanel);

		contourPanel.addSpaceAtBottomRight();
	}
	/**
	 * vf must hold at least NCONTOUR fields; each value is read as an int.
	 */
	public void setValueFields(SqNumField vf[]) {
		for (int i=0; i < NCONTOUR; i++) {
			valueField[i].resetValue(vf[i].getIntVal(1));
		}
	}
	/**
	 * cv must hold at least as many entries as colorValue, which has 21. Each stored color is a
	 * new Color built from cv's RGB value.
	 */
	public void setColorValues(Color cv[]) {
		int i;
		for (i=0; i < swatch.length;i++) {
			swatch[i].setColor(cv[i]);
		}
		if (colorValue != null)
		for (i=0; i< colorValue.length;i++) {
			colorValue[i] = new Color(cv[i].getRGB());
		}
	}
	/**
	 * Showing resets each field's number format and registers the frame with the data frame;
	 * hiding deregisters it.
	 */
	public void setVisible(boolean visible) {
		if (visible) {

			for (int i=0; i < NCONTOUR; i++) {
				valueField[i].resetNumberFormat(0);
			}
			currentDataFrame.implementNewWindow(contourFrame.getTitle(), contourFrame);
			currentDataFrame.notifyFrameSelected(contourFrame.getTitle());
		} else {
			currentDataFrame.deleteWindow(contourFrame.getTitle(), contourFrame);
		}
		contourFrame.setVisible(visible);
	}
	public boolean getVisible() {
		return contourFrame.isVisible();
	}

	public JButton getApplyButton() {
		return applyButton;
	}
	public int getMaxContours() {
		return NCONTOUR;
	}
	public int getNumContours() {
		return curNContour;
	}
	public void setNumContour(int nc) {
		curNContour = nc;
		if (curNContour <= NCONTOUR && curNContour >= 1) {
			numberCombo.setSelectedIndex(curNContour - 1);
		}
	}
	/**
	 * Counts the leading fields whose value is at most maxvalue, stopping at the first one above
	 * it. With the default values and maxvalue 50, fields 2, 3, 6, 10, 18 and 32 pass and 56 stops
	 * the scan, giving 6 contours.
	 */
	public void setMax(double maxvalue) {
		int i = 0;
		for (i=0; i < NCONTOUR; i++) {
			if (valueField[i].getIntVal(1) > maxvalue) {
				break;
			}
		}
		setNContour(i);
	}
		
	public int[] getContourValueArray() {
		int i;
		int[] valueArray = new int[NCONTOUR];
		for (i=0; i < NCONTOUR; i++) {
			valueArray[i] = valueField[i].getIntVal(1);
		}
		return valueArray;
	}
	/**
	 * An index outside 0 to NCONTOUR-1 yields black.
	 */
	public Color getColor(int n) {
		if (n >= 0 && n < NCONTOUR) {
			return swatch[n].getColor();
		} else {
			return new Color(0,0,0);
		}
	}
	/**
	 * An n outside 0 to NCONTOUR keeps the old count but still refreshes the fields. The combo is
	 * only reset when it differs, which ends the loop between this method and itemStateChanged.
	 */
	public void setNContour(int n) {
		int oncn;
		if (n <= NCONTOUR && n >= 0) {
			curNContour = n;
		}
		oncn = numberCombo.getSelectedIndex() + 1;
		if (oncn != curNContour) {
			numberCombo.setSelectedIndex(curNContour - 1);
		}
		int i;
		for (i=0; i < curNContour; i++) {
			valueField[i].setFont(SqFont.smallFont);
			valueField[i].setEditable(true);
		}
		for ( ; i < NCONTOUR; i++) {
			valueField[i].setFont(SqFont.italicSmallFont);
			valueField[i].setEditable(false);
		}
		contourPanel.updateUI();
	}
	/**
	 * val becomes the contour value, and the RGB triple sets both the stored color and the swatch.
	 */
	public void setContourFields(int n, int val,
		int redValue, int greenValue, int blueValue) {
		/* Color numbers begin with 1 -- not zero! */
		int	nc = n - 1;
		if (nc < 0 || nc >= NCONTOUR) {
			return;
		}
		valueField[nc].resetValue(val);
		colorValue[nc] = new Color(redValue, greenValue, blueValue);
		swatch[nc].setColor(colorValue[nc]);
		contourPanel.updateUI();
	}
	public void itemStateChanged(ItemEvent e) {
		int i = 1 + numberCombo.getSelectedIndex();
		setNContour(i);
	}
	public void actionPerformed (ActionEvent e) {
		int i;
		Object s = e.getSource();

		if (s == closeButton) {
			closeFlag = true;
			return;
		}
		// Only buttons of active rows respond. A null result means the dialog was cancelled, and
		// the color is kept.
		for (i=0; i < curNContour ; i++) {
			if (s == colorButton[i]) {
				Color c = JColorChooser.showDialog(contourFrame, "Choose a color", 
					swatch[i].getColor());
				if (c != null) {
					swatch[i].setColor(c);
					colorValue[i] = c;
					contourPanel.updateUI();
				}
			}
		}
	}
	/**
	 * The flag is cleared on every call, whether or not it was set.
	 */
	public void checkFlags() {
		if (closeFlag == true) {
			setVisible(false);
			contourFrame.hideWindow();
			currentDataFrame.resetTimer();
		}
		closeFlag = false;
	}

	private boolean cleandone = false;

	/**
	 * Guarded by cleandone, so only the first call does work; the listeners are removed and every
	 * array and component reference is set to null.
	 */
	public void cleanup() {
		if (cleandone) {
			return;
		}
		cleandone = true;

		contourFrame = null;

		contourPanel.removeAll();
		contourPanel = null;

		for (int i = 0; i < NCONTOUR; i++) {
			swatch[i].removeAll();
			swatch[i] = null;
			if (colorButton[i] != null) {
				colorButton[i].removeActionListener(this);
				colorButton[i] = null;
			}
			valueField[i] = null;
		}
		if (colorValue != null) {
			for (int i = 0; i < colorValue.length; i++) {
				colorValue[i] = null;
			}
		}
		colorValue = null;

		swatch = null;
		colorButton = null;
		valueField = null;

		if (numberCombo != null) {
			numberCombo.removeItemListener(this);
		}

		numberCombo = null;

		if (closeButton != null) {
			closeButton.removeActionListener(this);
		}

		closeButton = null;
		applyButton = null;
	}
}
