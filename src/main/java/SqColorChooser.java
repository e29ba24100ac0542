/*
 * Builds the image color controls: three slider changers for the brightest value, the darkest
 * value and contrast, plus a scale section with linear, logarithmic and contour radio buttons, a
 * color combo, and buttons that open the level and zoom dialogs. Item events only raise
 * buttonClickFlag. checkFlags, called by the owner, applies the selected scale and color to both
 * the main and blown-up images, recalculates them and calls notifyParent. notifyParent reads the
 * changers, pushes max, min and contrast to both images and redraws them on a worker thread.
 * setValuesFromImage goes the other way, loading ranges, values and button states from the image
 * back into the controls.
 */
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;

class SqColorChooser extends SqPanel
							implements ItemListener, ActionListener {

	private static final long serialVersionUID = 61L;

	/**
	 * Built by setupChanger on grid rows 0, 1 and 2 of this panel, in the order max, min,
	 * contrast.
	 */
	SqColorChanger maxChanger; // controls maxValue
	SqColorChanger minChanger; // controls minValue
	SqColorChanger contrastChanger; // controls contrastValue

	// for internal use only
	private double startMaxValue = 1.0; // starting maximum value
	/**
	 * Last scale maximum seen on the image. checkFlags compares it with the image's current scale
	 * maximum to notice a new data range and reload the changers.
	 */
	private double oldStartMaxValue = 1.0;
	private double startMinValue = 0; // starting minimum value

	// for internal use only
	private double contrastValue = 1; // contrast starting point 
	/**
	 * Contrast slider bounds stay fixed at 0 to 4, and setValuesFromImage always reapplies them.
	 */
	private double minContrastValue = 0; // near-equipoise point
	private double maxContrastValue = 4; // seems to be plenty

	private double maxValue = startMaxValue;
	private double minValue = startMinValue;

	private SqRadioButton scaleLinBut;
	private SqRadioButton scaleLogBut;
	private SqRadioButton scaleContBut;
	private ButtonGroup scaleGroup;

	private SqJCombo colorCombo; // combo box to choose colors

	private SqJButton levelBut, zoomBut; // for bringing up contour and zoom windows

	private static final int LINFLAG = 0;
	private static final int LOGFLAG = 1;
	/**
	 * LOGFLAG makes decideIsItInteger return false, so the changers switch to decimal fields.
	 */
	private int scaleflag = LINFLAG;

	private SqPanel parentPanel;
	/**
	 * Set by itemStateChanged and consumed and cleared by checkFlags.
	 */
	private boolean buttonClickFlag = false;
	/**
	 * While false, itemStateChanged drops every event, so programmatic selections do not trigger a
	 * redraw.
	 */
	boolean allowInterrupt = true;

	private SqPopup changePop;
	private SqLabel colorScaleLabel;

	private SqPopup colorScalePopup;

	private GriddedPanel scalePanel;

	/**
	 * When true, setValuesFromImage returns at once and leaves the controls as they are.
	 */
	private boolean imageRecalcDisabled;

	/**
	 * Changers start on a 0 to 1 range. Real bounds arrive later through setValuesFromImage, once
	 * an image has data.
	 */
	public SqColorChooser(dataFrame cd, SqPanel parent) {
		parentPanel = parent;
		currentDataFrame = cd;
		setFill(2);

		setWeight(1.0, 0.3);

		// scaleflag is still LINFLAG here, so the fields are integer exactly when the loaded data
		// is not floating point.
		boolean isItInteger = decideIsItInteger();

		changePop = new SqPopup(new SqLabel(""), "Color Intensity Mapping", "cm_colorchanger.html");

		String setValueFor = "Set Value for ";
		String color = " Color";

		// The max slider starts at the top position (100) and the min slider at 0.
		maxChanger = setupChanger("Max", setValueFor+"Brightest"+color,
			startMaxValue, startMinValue, startMaxValue, 100, 
			isItInteger, 0, changePop);

		minChanger = setupChanger("Min", setValueFor+"Darkest"+color,
			startMaxValue, startMinValue, startMinValue, 0, 
			isItInteger, 1, changePop);

		// Contrast always uses a decimal field, whatever the data type.
		contrastChanger = setupChanger("Contrast", "Set Color Contras",
			maxContrastValue, minContrastValue, contrastValue, 0, 
			false, 2, changePop);


		scalePanel = new GriddedPanel();
		scalePanel.setFill(1);
		scalePanel.setInsets(smallInsets);

		String colorString = "Color ";

		String colorScale = colorString+" Scale";
		colorScalePopup = new SqPopup(scalePanel, colorScale, "cm_colorscale.html");

		scalePanel.setWeight(1.0, 0.3);
		colorScaleLabel = new SqLabel(colorScale,
							"Choose Color Coding");
		colorScaleLabel.addMouseListener(colorScalePopup);
		scalePanel.addComponentAtPositionAndWidth(colorScaleLabel,
			0, 3, 1);

		// label all my choices with the same tail
		String propString = " Proportional to Pixel Value";

		scalePanel.setWeight(0.5, 0.3);
		scaleGroup = new ButtonGroup();

		scaleLinBut = new SqRadioButton("Linear", 
			colorString+"Linearly"+propString, true, scaleGroup);
		scalePanel.addComponentAtPositionAndWidth(scaleLinBut,
			1, 3, 3);
		scaleLinBut.addItemListener(this);
		scaleLogBut = new SqRadioButton("Logarithmic", 
			colorString+"Logarithmically"+propString, false, scaleGroup);
		scalePanel.addComponentAtPositionAndWidth(scaleLogBut,
			4, 3, 3);
		scaleLogBut.addItemListener(this);

		scaleLinBut.addMouseListener(changePop);
		scaleLogBut.addMouseListener(changePop);

		/* Make a combobox with a list of the possible colors */
		String[] colors = {"Reddish", "Violet",
				"Green", "Yellow/Green",  
				"Bluish", "Hot Pink",
				"White/Black", "Black/White"};
		colorCombo = new SqJCombo(colors, null);

		// A negative preferred color leaves the combo at its initial selection.
		SqPrefs sqp = new SqPrefs();
		int preferredColor = sqp.getPreferredColor();
		if (preferredColor >= 0) {
			colorCombo.setSelectedIndex(preferredColor);
		}

		colorCombo.addItemListener(this);
		// Pushes the starting color to the image right away, so the image matches the combo before
		// any event fires.
		currentDataFrame.getImagePanel().setColorImage(colorCombo.getSelectedIndex());

		scalePanel.setWeight(0.5, 0.0);

		scalePanel.addComponentAtPositionAndWidth(colorCombo, 7, 3, 1);

		scaleContBut = new SqRadioButton("Contour", 
			"Show constant-intensity contours", false, scaleGroup);
		scalePanel.addComponentAtPositionAndWidth(scaleContBut, 0, 4, 2);
		scaleContBut.addItemListener(this);

		levelBut = new SqJButton("Levels", 
			"Bring up level and color-setting dialog");
		levelBut.addActionListener(this);
		scalePanel.addComponentAtPositionAndWidth(levelBut, 2, 4, 2);

		SqLabel zoomLabel = new SqLabel("Image Zoom",
			"Set magnification of image");
		scalePanel.addComponentAtPositionAndWidth(zoomLabel, 6, 4, 1);
		String zoomString = "Zoom";
		zoomBut = new SqJButton(zoomString,
			"Zoom in or out of image");
		zoomBut.addActionListener(this);

		scalePanel.addComponentAtPositionAndWidth(zoomBut, 7, 4, 2);

		// add popup for zoom button to zoom label
		new SqPopup(zoomLabel, zoomString, "cm_zoom.html");

		addComponentAtPositionAndWidth(scalePanel, 0, 3, 10);
		// All controls start disabled until enableComponents(true) is called.
		enableComponents(false);
	}
	public void enableComponents(boolean tf) {
		maxChanger.setEnabled(tf);
		minChanger.setEnabled(tf);
		contrastChanger.setEnabled(tf);
		scaleLinBut.setEnabled(tf);
		scaleLogBut.setEnabled(tf);
		colorCombo.setEnabled(tf);
		scaleContBut.setEnabled(tf);
		levelBut.setEnabled(tf);
		zoomBut.setEnabled(tf);
	}
	public void setDefaults() {
		colorCombo.setSelectedIndex(0);
	}
	public void setImageRecalcDisabled(boolean ird) {
		imageRecalcDisabled = ird;
	}

	/**
	 * Copies the current button and color state onto the given image without recalculating it; an
	 * image with no data is left untouched. Contour mode leaves the image's linear or log scale as
	 * it was.
	 */
	public void implementAllSettings(SqImage sqimage) {
		if (sqimage.gotData() == false) {
			return;
		}

		if (scaleLinBut.isSelected() == true) {
			sqimage.setLinearScale();
			sqimage.setContourMode(false);
		} else if (scaleLogBut.isSelected() == true) {
			sqimage.setLogScale();
			sqimage.setContourMode(false);
		} else if (scaleContBut.isSelected() == true) {
			sqimage.setContourMode(true);
		}
		sqimage.setColorImage(colorCombo.getSelectedIndex());
	}

	public int getPreferredColor() {
		return colorCombo.getSelectedIndex();
	}

	/**
	 * Integer fields only for non-floating data under linear scale. Log scale forces decimal
	 * fields even for integer data.
	 */
	private boolean decideIsItInteger() {
		// determine if colorchangers should be integers or doubles
		boolean isint = !currentDataFrame.getSqData().isFloating();
		if (scaleflag == LOGFLAG) {
			isint = false;
		}
		return isint;
	}
	/**
	 * Lays out one changer row at gridy: label, value field and a spacer at weight 0.3, then the
	 * slider at weight 1.0 so it takes the extra width.
	 */
	private SqColorChanger setupChanger(String pName,
		String tipText, double maxVal, double minVal, 
		double setVal, int startpos, 
		boolean intfield, int gridy, SqPopup popup) {

		SqColorChanger changer = new SqColorChanger(currentDataFrame, this, pName, 
							tipText, maxVal, minVal, 
							setVal, startpos, intfield,
							popup);
		setWeight(0.3, 0.3);
		addComponentAtPositionAndWidth(changer.getLabelField(), 0, gridy, 1);
		addComponentAtPositionAndWidth(changer.getValField(), 1, gridy, 1);
		addComponentAtPositionAndWidth(new SqLabel(" ",""), 2, gridy, 1);
		setWeight(1.0, 0.3);
		addComponentAtPositionAndWidth(changer.getSlider(), 3, gridy, 0);
		return changer;
	}

	/**
	 * The cleandone guard makes repeated calls return immediately. After this runs, the changers,
	 * label, popup and scale panel fields are null.
	 */
	public void cleanup() {
		if (cleandone) {
			return;
		}
		cleandone = true;

		scaleLinBut.removeItemListener(this);
		scaleLogBut.removeItemListener(this);
		colorCombo.removeItemListener(this);
		scaleContBut.removeItemListener(this);
		zoomBut.removeActionListener(this);
		levelBut.removeActionListener(this);
		colorScaleLabel.removeMouseListener(colorScalePopup);
		colorScaleLabel = null;
		colorScalePopup = null;
		if (maxChanger != null) {
			maxChanger.cleanup();
		}
		maxChanger = null;
		if (minChanger != null) {
			minChanger.cleanup();
		}
		minChanger = null;
		if (contrastChanger != null) {
			contrastChanger.cleanup();
		}
		contrastChanger = null;
		parentPanel = null;
		scalePanel.removeAll();
		scalePanel = null;
	}

	/**
	 * Delegates to cleanup; the guard makes it harmless if cleanup already ran.
	 */
	protected void finalize() {
		cleanup();
	}

	public void checkFlags() {
		SqImage sqimage = currentDataFrame.getImagePanel();
		SqBlownUpImage blownupimage = currentDataFrame.getBlownUpImage();
	
		// The timer is reset once per batch of clicks, not once per loop pass.
		if (buttonClickFlag == true) {
			currentDataFrame.resetTimer();
		}
		// The flag is cleared at the top of each pass, so a selection that arrives while a pass is
		// running causes one more pass.
		while (buttonClickFlag == true) {
			buttonClickFlag = false;
			// The flag is already cleared here, so a click made with no data loaded is dropped,
			// not retried.
			if (sqimage.gotData() == false) {
				showRedLog("No data loaded!");
				return;
			}
			if (scaleLinBut.isSelected() == true) {
				// set sqimage linear
				sqimage.setLinearScale();
				// set blownupimage linear
				blownupimage.setLinearScale();
				// set changers integer
				scaleflag = LINFLAG;
				showLog("Use Linear Scale");
				// get out of contour mode
				sqimage.setContourMode(false);
			} else if (scaleLogBut.isSelected() == true) {
				// set sqimage log
				sqimage.setLogScale();
				// set blownupimage log
				blownupimage.setLogScale();
				// set changers decimal
				scaleflag = LOGFLAG;
				showLog("Use Logarithmic Scale");
				// get out of contour mode
				sqimage.setContourMode(false);
			} else if (scaleContBut.isSelected() == true) {
				// set contour mode on
				sqimage.setContourMode(true);
				showLog("Display Contours");
			}
			// set sqimage color
			sqimage.setColorImage(colorCombo.getSelectedIndex());
			// set blownupimage color
			blownupimage.setColorImage(colorCombo.getSelectedIndex());

			// The blown-up image is only recalculated while the examine panel is active.
			if (currentDataFrame.getExaminePanel().getCurrentlyExamining()
				== true) {
				blownupimage.recalc();
			}
			sqimage.recalc();
			notifyParent();
		}
		// A changed scale maximum means a new data range. The changers are reloaded, and
		// oldStartMaxValue is updated so this runs once per change.
		if (sqimage.getScaleMaxValue() != oldStartMaxValue) {
			setValuesFromImage();
			oldStartMaxValue = sqimage.getScaleMaxValue();
		}
	}
	/**
	 * Switching a radio button or combo entry fires a deselection and a selection; only the
	 * selection sets the flag, so one switch counts once.
	 */
	public void itemStateChanged(ItemEvent e) {
		if (allowInterrupt == false) {
			return;
		}
		// only react to selections
		if (e.getStateChange() == ItemEvent.DESELECTED) {
			return;
		}
		buttonClickFlag = true;
	}
	/**
	 * Only the Levels and Zoom buttons are registered here; each opens its dialog on the image
	 * panel.
	 */
	public void actionPerformed (ActionEvent e) {
		Object s = e.getSource();
		if (s == levelBut) {
			currentDataFrame.getImagePanel().showContourDialog();
		} else if (s == zoomBut) {
			currentDataFrame.getImagePanel().showZoomDialog();
		}
	}
	/**
	 * setValuesFromImage selects radio buttons and the combo entry, which fire item events.
	 * Turning allowInterrupt off stops those from queuing a redraw.
	 */
	public void sqReset() {
		allowInterrupt = false;
		setValuesFromImage();
		allowInterrupt = true;
	}
	/**
	 * Slider bounds come from the image's scale min and max, and the slider positions from its
	 * current min and max.
	 */
	private void setValuesFromImage() {
		if (imageRecalcDisabled == true) {
			return;
		}

		SqImage sqimage = currentDataFrame.getImagePanel();
		if (sqimage.gotData() == false) {
			return;
		}
	
		startMaxValue = sqimage.getScaleMaxValue();
		oldStartMaxValue = startMaxValue;
		maxValue = sqimage.getMaxValue();
		startMinValue = sqimage.getScaleMinValue();
		minValue = sqimage.getMinValue();
		contrastValue = sqimage.getContrastValue();

		// In contour mode scaleflag keeps its previous value, so the fields keep the type of the
		// last linear or log scale.
		if (sqimage.getContourMode() == false) {
			scaleflag = (sqimage.getColorScale() == 1) ? LOGFLAG : LINFLAG;
		}
		boolean isItInteger = decideIsItInteger();
		// now set the sliders to these values.
		maxChanger.setMaxMinCurIsfl(startMaxValue, startMinValue, 
			maxValue, isItInteger);

		minChanger.setMaxMinCurIsfl(startMaxValue, startMinValue, 
			minValue, isItInteger);

		contrastChanger.setMaxMinCurIsfl(maxContrastValue, 
			minContrastValue, contrastValue, false);
			
		colorCombo.setSelectedIndex(currentDataFrame.getImagePanel().getColorImage());
		// Contour mode takes precedence over the color scale; a color scale of 1 is handled as
		// logarithmic.
		if (sqimage.getContourMode() == true) {
			scaleContBut.setSelected(true);
		} else if (sqimage.getColorScale() == 1) {
			scaleflag = LOGFLAG;
			scaleLogBut.setSelected(true);
		} else {
			scaleflag = LINFLAG;
			scaleLinBut.setSelected(true);
		}
	}
	// Reads the slider values, pushes them to both images and redraws
	// them in a worker thread: reimaged if max and min are unchanged,
	// recolored otherwise.
	public void notifyParent() {
		double dValue;
		double omaxValue = maxValue; // old
		double ominValue = minValue;
		maxValue = maxChanger.getValue();
		minValue = minChanger.getValue();
		contrastValue = contrastChanger.getValue();
		// Keep the chosen max at least dValue above the chosen min,
		// where dValue is a fiftieth of the full range, capped at 1.
		dValue = (startMaxValue - startMinValue)/50;
		if (dValue > 1) {
			dValue = 1;
		}
		// The gap is only enforced when max dropped or min rose. Example: full range 0 to 10 gives
		// dValue 0.2; if min is 5 and max is lowered to 5.1, max becomes 5.2 and the max changer
		// is moved to match. A range of 0 to 1000 gives 20, capped to 1.
		if (maxValue < omaxValue || minValue > ominValue){
			// we specifically do not want dValue to be an integer
			// if it might be a fraction.
			if (maxValue - minValue < dValue) {
				maxValue = minValue + dValue;
				maxChanger.setValue(maxValue, false);
			}
		}
		final SqImage sqimage = currentDataFrame.getImagePanel();
		final SqBlownUpImage blownupimage = currentDataFrame.getBlownUpImage();

		if (sqimage.gotData() == true) {
			sqimage.setMaxValue(maxValue);
			sqimage.setMinValue(minValue);
			sqimage.setContrastValue(contrastValue);
			// setting on BLOWNUPIMAGE:
			blownupimage.setMaxValue(maxValue);
			blownupimage.setMinValue(minValue);
			blownupimage.setContrastValue(contrastValue);
			// draw the new image in a worker thread
			final double finOmaxValue = omaxValue;
			final double finOminValue = ominValue;
			final double finMaxValue = maxValue;
			final double finMinValue = minValue;
			SwingWorker imageWorker = new SwingWorker() {

				public Object construct() {
					try {
						// Unchanged max and min lead to a reimage; any change to max or min leads
						// to a recolor.
						if (finMaxValue == finOmaxValue 
							&& finMinValue == finOminValue) {
							// max and min unchanged: reimage
							blownupimage.threadedReimage();
							sqimage.threadedReimage();
						} else {
							// max or min changed: recolor
							blownupimage.threadedRecolor();
							sqimage.threadedRecolor();
						}
						return "done";
					} catch (Exception e) {
						return "";
					}
				}
			};
			imageWorker.start();
		}
		// Runs even when no image data is loaded.
		parentPanel.notifyParent();
	}
}
