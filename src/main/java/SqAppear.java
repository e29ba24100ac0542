/*
 * Builds the appearance panel for one data frame and relays its settings to the frame's image.
 * Rows are stacked top to bottom: color chooser, grid panel, movie button, 3D display controls,
 * display and powder-ring check boxes, automatic-rescale check box with a restore button, and
 * saved-image resolution buttons. Listeners do no real work; they only set boolean flags.
 * checkFlags, called from outside, acts on each set flag, clears it, and then forwards to the
 * color and grid subpanels. Most controls start disabled until sqReset sees that a file has been
 * read in. cleanup drops all references, after which checkFlags returns at once.
 */
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;

/**
 * Appearance panel.
 * This panel contains the color chooser, which allows for changes of color,
 * the grid panel, a movie control button, the 3D display controls, the
 * display, powder ring and automatic rescale options, and a subpanel with
 * the low, medium, and high resolution radio buttons for saved images.
 */

public class SqAppear extends SqPanel
    implements ActionListener, ItemListener
{

  /**
   * Serialization version id for this Swing component class.
   */
  private static final long serialVersionUID = 60L;

  private SqColorChooser sqColor;
  private SqJButton movieButton, threeDButton;
  private SqGrid sqGrid;
  private GriddedPanel moviePanel, threeDPanel, resolutionPanel,
      displayDisPanel, displayPowderRingsPanel;
  private JCheckBox displayDisabled;
  /**
   * changesDisabled is set by disableChanges and cleared by implementAllSettings; while true,
   * checkFlags and sqReset return without doing anything. The other two flags are set by
   * itemStateChanged and consumed by checkFlags.
   */
  private boolean changesDisabled = false, displayCheckBoxChanged = false,
      displayPowderRingsChanged = false;
  private JCheckBox powderRingsEnabled;
  /**
   * Set by actionPerformed and consumed by checkFlags, so the 3D build and the restore run outside
   * the button event.
   */
  private boolean threeDSelectedFlag = false, restoreDefaultsFlag = false;
  private GriddedPanel recalcDisPanel;
  private SqJButton restoreDefaultsButton;
  private JCheckBox recalcDisabled;
  /**
   * Set by itemStateChanged, and also set directly by temporarySetDisplayDisabled and
   * restoreSetDisplayDisabled, so the rescale setting is reapplied even when the check box did not
   * change state.
   */
  private boolean recalcCheckBoxChanged = false;

  /**
   * Each size constant pairs with a string of the same number, used in labels and tooltips, so a
   * change to one must be matched in the other.
   */
  public final static int LOWRESOLUTIONSIZE = 512;

  public final static String LOWRESOLUTIONSTRING = "512";

  public final static String TIMESSTRING = " x ";

  public final static String MEDIUMRESOLUTIONSTRING = "768";

  public final static String HIGHRESOLUTIONSTRING = "1024";

  public final static int MEDIUMRESOLUTIONSIZE = 768;

  public final static int HIGHRESOLUTIONSIZE = 1024;

  /**
   * Saved-image resolution choices; High means the width of the loaded data rather than a fixed
   * size.
   */
  private SqRadioButton lowResBut, medResBut, highResBut;

  private SqPopup threeDPopup, moviePopup, resolutionPopup,
      displayDisPopup, displayPowderRingsPopup, recalcDisPopup;

  private SqLabel movieLabel, threeDLabel, displayLabel, ringsLabel,
      recalcLabel, resolutionLabel;

  private ButtonGroup threeDGroup;

  /**
   * Size choices for the 3D display, held in their own button group so they are independent of the
   * saved-image resolution buttons.
   */
  private SqRadioButton fiveOneTwoBut, sevenSixEightBut, oneOhTwoFourBut;

  private SqProgress threeDProgress;

  /**
   * Rescale check box state saved by temporarySetDisplayDisabled and put back by
   * restoreSetDisplayDisabled; it only holds a real value after the temporary call has run.
   */
  private boolean wasRescaleDisabled;

  /**
   * 
   * Create a sqAppear panel
   * 
   * @param parent -- reference to the owning dataFrame
   */
  public SqAppear(dataFrame parent)
  {

    // currentDataFrame is a protected member in SqPanel.
    currentDataFrame = parent;
    // Row counter for the main grid; each add uses yposition++ so rows stack in the order they are
    // added.
    int yposition = 0;
    setFill(GridBagConstraints.HORIZONTAL);
    setWeight(1.0, .1);
    setAnchor(GridBagConstraints.NORTH);
    setInsets(smallInsets);

    // Add the title at the top of the panel
    SqLabel hueLabel = new SqLabel("Hue, Value, and Zoom",
        "Manipulate image appearance");
    addComponentAtPositionAndWidth(hueLabel, 0, yposition++, 2);
    new SqPopup(hueLabel, "Color Scale",
        "cm_colorscale.html");

    sqColor = new SqColorChooser(currentDataFrame, this);
    addComponentAtPosition(sqColor, 0, yposition++);

    addComponentAtPosition(new SqDivider(), 0, yposition++);

    sqGrid = new SqGrid(currentDataFrame);
    addComponentAtPositionAndWidth(sqGrid, 0, yposition++, 3);

    addComponentAtPositionAndWidth(new SqDivider(), 0, yposition++, 3);

    // END THE LAYOUT OF THE MAIN FRAME. NOW START INSTALLING
    // LAYOUT FOR DIFFERENT SUBPANELS

    // LAYOUT FOR MOVIE PANEL
    int buttonWidth = 3;
    String movie = "Movie";
    moviePanel = new GriddedPanel(.1, .1, 17, 17);
    moviePopup = new SqPopup(moviePanel, movie, "cm_movie.html");

    // The same text serves as the tooltip for both the label and the button.
    String clickB = new String("Click button to bring up movie interface.");
    movieLabel = new SqLabel(movie, clickB);
    moviePanel.addComponentAtPositionAndWidth(movieLabel, 0, 0, 1);
    movieLabel.addMouseListener(moviePopup);

    movieButton = new SqJButton("Show Movie Controls", clickB);
    movieButton.addActionListener(this);
    moviePanel.addComponentAtPosition(movieButton, 1, 0);

    // Blank labels fill columns 2 to 4 so the movie row lines up with the wider 3D row below it.
    for (int i = 2; i < 5; i++)
      moviePanel.addComponentAtPosition(moviePanel.getBlankLabel(), i, 0);

    addComponentAtPositionAndWidth(moviePanel, 0, yposition++, 3);

    addComponentAtPositionAndWidth(new SqDivider(), 0, yposition++, 3);

    threeDPanel = new GriddedPanel(.1, .1, 17, 17);

    String threeDDisplay = new String("3D Display");
    String threeDString = "Click Button for 3D display of data.";
    threeDPopup = new SqPopup(threeDPanel, threeDDisplay, "cm_3dplot.html");

    threeDLabel = new SqLabel(threeDDisplay, threeDString);
    threeDPanel.addComponentAtPositionAndWidth(threeDLabel, 0, 0, 1);
    threeDLabel.addMouseListener(threeDPopup);

    threeDButton = new SqJButton("Make/Refresh Display", threeDString);
    threeDButton.addActionListener(this);
    threeDPanel.addComponentAtPositionAndWidth(threeDButton, 1, 0, 2);

    String threedeeimage = "3D Image";

    SqLabel sizeLabel = new SqLabel(threedeeimage + " Size", "Choose Size of " + threedeeimage);
    sizeLabel.addMouseListener(threeDPopup);
    threeDPanel.addComponentAtPositionAndWidth(sizeLabel, 0, 2, 1);

    threeDGroup = new ButtonGroup();

    fiveOneTwoBut = new SqRadioButton(LOWRESOLUTIONSTRING, "Small", false, threeDGroup);

    // Medium is the starting 3D size, the same one setValuesToDefaults selects again.
    sevenSixEightBut = new SqRadioButton(MEDIUMRESOLUTIONSTRING, "Medium", true, threeDGroup);

    oneOhTwoFourBut = new SqRadioButton(HIGHRESOLUTIONSTRING, "Large", false, threeDGroup);

    threeDPanel.addComponentAtPositionAndWidth(fiveOneTwoBut, 1, 2,
        3);
    threeDPanel.addComponentAtPositionAndWidth(sevenSixEightBut, 4, 2,
        3);
    threeDPanel.addComponentAtPositionAndWidth(oneOhTwoFourBut, 7, 2,
        3);
    threeDProgress = new SqProgress(FramePositionRepository.threeDProgressX,
        FramePositionRepository.threeDProgressY);

    // The progress bar spans 10 columns, covering the label column and the three radio buttons at
    // columns 1, 4 and 7, each 3 wide.
    threeDPanel.addComponentAtPositionAndWidth(threeDProgress, 0, 3, 10);

    addComponentAtPositionAndWidth(threeDPanel, 0, yposition++, 3);

    addComponentAtPositionAndWidth(new SqDivider(), 0, yposition++, 3);

    // LAYOUT FOR DISPLAY AND POWDER RINGS
    GriddedPanel displayAndRecalcPanel = new GriddedPanel(.1, .1, 17, 17);
    displayDisPanel = new GriddedPanel(.1, .1, 17, 17);
    String disableimagedisplay = "Disable Image Display";

    displayDisPopup = new SqPopup(displayDisPanel, disableimagedisplay,
        "cm_displaydis.html");
    // The check box text is a blank; the caption is a separate SqLabel so that the label can carry
    // the help popup mouse listener.
    displayDisabled = new JCheckBox(" ", false);
    displayDisabled.setFont(SqFont.medFont);

    String displayText = "If checked, false color image not displayed (also cannot cut/paste or save)";

    displayDisabled.setToolTipText(displayText);
    displayDisabled.addItemListener(this);

    displayDisPanel.addComponentAtPositionAndWidth(displayDisabled, 0, 0, 1);

    displayLabel = new SqLabel(disableimagedisplay, displayText);
    displayLabel.addMouseListener(displayDisPopup);

    displayDisPanel.addComponentAtPositionAndWidth(displayLabel, 1, 0, 1);

    displayAndRecalcPanel.addComponentAtPositionAndWidth(displayDisPanel, 0, 0, 1);

    displayPowderRingsPanel = new GriddedPanel(.1, .1, 17, 17);

    String showPowderRingString = "Show Powder Rings";
    displayPowderRingsPopup = new SqPopup(displayPowderRingsPanel, showPowderRingString,
        "cm_powderring.html");
    // Unchecked by default, matching setValuesToDefaults and the image's
    // setPowderRingsEnabled(false) reset.
    powderRingsEnabled = new JCheckBox(" ", false);
    powderRingsEnabled.setFont(SqFont.medFont);

    String powderRingsText = "If checked, indexed powder rings (from Plot panel) displayed";

    powderRingsEnabled.setToolTipText(powderRingsText);
    powderRingsEnabled.addItemListener(this);

    displayPowderRingsPanel.addComponentAtPositionAndWidth(powderRingsEnabled, 0, 0, 1);

    ringsLabel = new SqLabel(showPowderRingString, powderRingsText);
    ringsLabel.addMouseListener(displayPowderRingsPopup);

    displayPowderRingsPanel.addComponentAtPositionAndWidth(ringsLabel, 1, 0, 1);

    displayAndRecalcPanel.addComponentAtPositionAndWidth(displayPowderRingsPanel, 1, 0, 1);

    addComponentAtPositionAndWidth(displayAndRecalcPanel, 0, yposition++, 3);

    recalcDisPanel = new GriddedPanel(.1, .1, 17, 17);
    String disablerescale = "Disable Automatic Image Rescale";

    recalcDisPopup = new SqPopup(recalcDisPanel, disablerescale,
        "cm_recalcdis.html");
    // Checked means automatic rescale is off, so the value is inverted wherever it is sent to the
    // image.
    recalcDisabled = new JCheckBox(" ", false);

    String recalcText = "If checked, false color image is not automatically rescaled when new image is opened";

    recalcDisabled.setFont(SqFont.medFont);
    recalcDisabled.setToolTipText(recalcText);
    recalcDisabled.addItemListener(this);

    recalcDisPanel.addComponentAtPositionAndWidth(recalcDisabled, 0, 0, 1);

    recalcLabel = new SqLabel(disablerescale, recalcText);
    recalcLabel.addMouseListener(recalcDisPopup);

    recalcDisPanel.addComponentAtPositionAndWidth(recalcLabel, 1, 0, 1);

    // Pressing this only sets restoreDefaultsFlag; checkFlags does the restore.
    restoreDefaultsButton = new SqJButton("Restore Defaults", "Restore all defaults to image");
    restoreDefaultsButton.addActionListener(this);
    recalcDisPanel.addComponentAtPositionAndWidth(restoreDefaultsButton, 2, 0, 1);

    addComponentAtPositionAndWidth(recalcDisPanel, 0, yposition++, 3);

    // END LAYOUT OF DISPLAY, POWDER RING AND RESCALE PANELS

    // THIS IS THE LAYOUT FOR THE RESOLUTION PANEL

    resolutionPanel = new GriddedPanel();
    String savedImageResolution = "Saved Image Resolution";
    resolutionPopup = new SqPopup(resolutionPanel, savedImageResolution,
        "cm_imageresolution.html");

    // The resolution panel uses its own fill, insets and weights, set before its components are
    // added, because GriddedPanel applies the current settings at each add.
    resolutionPanel.setFill(GridBagConstraints.BOTH);
    resolutionPanel.setInsets(smallInsets);
    resolutionPanel.setWeight(1, .3);

    resolutionLabel = new SqLabel(savedImageResolution,
        "Resolution of saved false color image");
    resolutionLabel.addMouseListener(resolutionPopup);

    // buttonWidth (3) is used here as the row index, so all resolution controls sit in row 3 of
    // resolutionPanel.
    resolutionPanel.addComponentAtPositionAndWidth(resolutionLabel, 0, buttonWidth, 1);

    resolutionPanel.setWeight(.5, .3);

    ButtonGroup resolutionGroup = new ButtonGroup();
    String saveas = "Save as ";
    String image = " image";
    lowResBut = new SqRadioButton("Low", saveas + LOWRESOLUTIONSTRING + TIMESSTRING
        + LOWRESOLUTIONSTRING + image, true, resolutionGroup);
    resolutionPanel.addComponentAtPositionAndWidth(lowResBut, 1, buttonWidth,
        3);

    medResBut = new SqRadioButton("Medium", saveas + MEDIUMRESOLUTIONSTRING + TIMESSTRING
        + MEDIUMRESOLUTIONSTRING + image, false, resolutionGroup);
    resolutionPanel.addComponentAtPositionAndWidth(medResBut, 4, buttonWidth,
        3);

    // High has no size in its tooltip because getImageResoution returns the data size for it.
    highResBut = new SqRadioButton("High", "Save with same width as original data", false,
        resolutionGroup);
    resolutionPanel.addComponentAtPositionAndWidth(highResBut, 7, buttonWidth,
        3);

    addComponentAtPositionAndWidth(resolutionPanel, 0, yposition++, buttonWidth);

    // Set the default choice -- use preferences
    SqPrefs prefs = new SqPrefs();
    // Index 0, 1 and 2 map to Low, Medium and High, the same mapping getImageResoutionIndex
    // returns; any other value keeps Low, which was created selected.
    int resolutionIndex = prefs.getImageResolutionIndex();
    if (resolutionIndex == 0)
      lowResBut.setSelected(true);
    else if (resolutionIndex == 1)
      medResBut.setSelected(true);
    else if (resolutionIndex == 2)
      highResBut.setSelected(true);

    // Components stay disabled until a file has been read in
    enableComponents(false);

    // Weights are reset before the filler so it, not the rows above, takes up spare space.
    setWeight(0.1, 0.1);
    addSpaceAtBottomRight();
  }

  /**
   * Stops checkFlags and sqReset from acting until implementAllSettings runs.
   */
  public void disableChanges()
  {
    changesDisabled = true;
  }

  /**
   * implementAllSettings -- forces all the appearance settings to be
   * implemented at once.
   * */
  public void implementAllSettings(SqImage sqimage)
  {
    // Clearing changesDisabled first lets checkFlags and sqReset resume after this call; the check
    // box values are then pushed straight to the image instead of waiting for flags.
    changesDisabled = false;
    sqColor.implementAllSettings(sqimage);
    sqGrid.implementAllSettings(sqimage);

    // Both check boxes are "disabled" options, so their states are inverted, while the powder-ring
    // box is passed as is.
    sqimage.setImageEnabled(!displayDisabled.isSelected());
    sqimage.setPowderRingsEnabled(powderRingsEnabled.isSelected());
    sqimage.setRecalcEnabled(!recalcDisabled.isSelected());
    // The parent is notified before the recalculation, so the frame sees the new settings first.
    notifyParent();

    // Force a full recalculation so the settings take effect
    sqimage.recalculateWithNewData();
  }

  /**
   * Accepts only the three 3D sizes; for example 768 gives true and 600 gives false.
   */
  public boolean isGoodImageSize(int imageSize)
  {
    if (imageSize != 512 && imageSize != 768 && imageSize != 1024)
      return false;
    return true;
  }

  /**
   * getImageResolution -- return the image resolution in pixels from the
   * buttons: low, medium, or the data size for high
   */
  public int getImageResoution()
  {
    // Before a file has been read, the result is the low size no matter which button is chosen,
    // since there is no data size for High.
    if (!currentDataFrame.getSqData().fileReadIn())
      return LOWRESOLUTIONSIZE;
    // With High selected and data of size 2048, the result is 2048; with Medium it is 768.
    if (lowResBut.isSelected())
      return LOWRESOLUTIONSIZE;
    else if (medResBut.isSelected())
      return MEDIUMRESOLUTIONSIZE;
    // didn't select one of first two buttons, so must be high
    else return currentDataFrame.getSqData().getSize();
  }

  /** getImageResolutionIndex -- return an int corresponding to the three choices */
  public int getImageResoutionIndex()
  {
    // Falls through to 2 whenever neither Low nor Medium is selected.
    if (lowResBut.isSelected())
      return 0;
    else if (medResBut.isSelected())
      return 1;
    else // didn't select one of first two buttons, so must be high
      return 2;
  }

  /**
   * setAutoCheckBox -- set the automatic image recalculation option...
   */
  public void setAutoCheckBox(boolean tf)
  {
    // true checks the box, which means automatic rescale is disabled; a change of state fires
    // itemStateChanged, which sets recalcCheckBoxChanged.
    recalcDisabled.setSelected(tf);
  }

  public void temporarySetDisplayDisabled()
  {
    // Saves the current rescale choice, forces rescale off, and sets the flag directly, because
    // setSelected only fires an item event when the state actually changes.
    wasRescaleDisabled = recalcDisabled.isSelected();
    setAutoCheckBox(true);
    recalcCheckBoxChanged = true;
    sqColor.setImageRecalcDisabled(true);
  }

  /**
   * Must follow temporarySetDisplayDisabled; otherwise wasRescaleDisabled still holds its initial
   * false and rescale is turned back on.
   */
  public void restoreSetDisplayDisabled()
  {
    // restore the previous state...
    setAutoCheckBox(wasRescaleDisabled);
    recalcCheckBoxChanged = true;
    sqColor.setImageRecalcDisabled(wasRescaleDisabled);
  }

  public void setDisplayDisableCheckBox(boolean tf)
  {
    // A change of state fires itemStateChanged, so the next checkFlags applies the new display
    // setting to the image.
    displayDisabled.setSelected(tf);
  }

  /**
   * Item events are fired for both checking and unchecking, so each flag only means "changed";
   * checkFlags reads the current box state itself.
   */
  public void itemStateChanged(ItemEvent e)
  {
    Object source = e.getItemSelectable();
    if (source == displayDisabled)
    {
      displayCheckBoxChanged = true;
    }
    else if (source == powderRingsEnabled)
      displayPowderRingsChanged = true;
    else if (source == recalcDisabled)
      recalcCheckBoxChanged = true;
  }

  /**
   * Only the color chooser is reset here; setValuesToDefaults handles the rest.
   */
  public void setDefaults()
  {
    sqColor.setDefaults();
  }

  /**
   * actionPerformed
   */
  public void actionPerformed(ActionEvent e)
  {
    // The movie window opens at once, while the 3D display and the restore are deferred to
    // checkFlags.
    Object s = e.getSource();
    if (s == movieButton)
    {
      currentDataFrame.getMovieController().enableWindow();
      currentDataFrame.showLog("Display movie controller");
    }
    else if (s == threeDButton)
    {
      currentDataFrame.showLog("Display 3D Image");
      threeDSelectedFlag = true;
    }
    else if (s == restoreDefaultsButton)
    {
      currentDataFrame.showLog("Restore Image Defaults");
      restoreDefaultsFlag = true;
    }

  }

  public int getPreferredColor()
  {
    return sqColor.getPreferredColor();
  }

  public SqGrid getGridPanel()
  {
    return sqGrid;
  }

  /**
   * Intentionally empty; this panel does nothing when the tab changes.
   */
  public void tabChanged()
  {
    // do nothing...
  }

  /**
   * checkFlags -- checks the flags set by the listeners and, for each one
   * that is set, performs the corresponding work.
   */
  public void checkFlags()
  {
    // After cleanup the fields are null, so nothing below may run.
    if (cleandone)
      return;

    if (changesDisabled)
      return;

    // Color chooser flags are handled before this panel's own flags, and grid flags last.
    if (sqColor != null)
    {
      sqColor.checkFlags();
    }

    // Each flag is cleared before its work is done, so a change made during that work sets it
    // again for the next pass.
    if (displayCheckBoxChanged)
    {
      currentDataFrame.resetTimer();
      displayCheckBoxChanged = false;
      boolean enableDisplay = !displayDisabled.isSelected();
      currentDataFrame.getImagePanel().setImageEnabled(enableDisplay);

      // Records the setting as a batch command, for example "IMAGEDISPLAYENABLE false" when the
      // box is checked.
      currentDataFrame.writeToBatch("IMAGEDISPLAYENABLE "
          + enableDisplay);

      if (enableDisplay)
      {
        currentDataFrame.showLog("Re-Enable False Color Image Display");
        // Turning the display back on forces a full recalculation from the data.
        currentDataFrame.getImagePanel().recalculateWithNewData();
      }
      else
        currentDataFrame.showLog("Disable False Color Image Display");
    }

    // Unlike the other two check boxes, the powder-ring change writes no batch command.
    if (displayPowderRingsChanged)
    {
      currentDataFrame.resetTimer();
      displayPowderRingsChanged = false;
      boolean enableRings = powderRingsEnabled.isSelected();
      currentDataFrame.getImagePanel().setPowderRingsEnabled(enableRings);
      String showing = " showing powder diffraction rings";
      if (enableRings)
      {
        currentDataFrame.showLog("Enable" + showing);
      }
      else
        currentDataFrame.showLog("Disable" + showing);
    }

    if (recalcCheckBoxChanged)
    {
      currentDataFrame.resetTimer();
      recalcCheckBoxChanged = false;
      // Inverted: a checked box gives enableRecalc false and the batch line "IMAGEAUTORECALCENABLE
      // false".
      boolean enableRecalc = !recalcDisabled.isSelected();
      currentDataFrame.getImagePanel().setRecalcEnabled(enableRecalc);

      currentDataFrame.writeToBatch("IMAGEAUTORECALCENABLE "
          + enableRecalc);

      String automaticcolor = " Automatic Color Scale Calculation";

      if (enableRecalc)
        currentDataFrame.showLog("Re-Enable" + automaticcolor);
      else
        currentDataFrame.showLog("Disable" + automaticcolor);
    }

    if (threeDSelectedFlag)
    {
      // stop the timer and restart...
      currentDataFrame.resetTimer();
      threeDSelectedFlag = false;
      // Stays 1 only if none of the three size buttons is selected; otherwise it is 512, 768 or
      // 1024.
      int imageSize = 1;
      if (fiveOneTwoBut.isSelected())
        imageSize = LOWRESOLUTIONSIZE;
      else if (sevenSixEightBut.isSelected())
        imageSize = MEDIUMRESOLUTIONSIZE;
      else if (oneOhTwoFourBut.isSelected())
        imageSize = HIGHRESOLUTIONSIZE;
      currentDataFrame.doThreeDImage(imageSize);
    }

    // The restore runs here, after the check box flags above, so the item events it fires are
    // handled on the next pass.
    if (restoreDefaultsFlag)
    {
      currentDataFrame.resetTimer();
      restoreDefaultsFlag = false;
      // also turns off the movie if playing...
      setValuesToDefaults();
    }

    if (sqGrid != null)
      sqGrid.checkFlags();

  }

  /**
   * Resets the subpanels and controls, stops the movie, closes any 3D display, and then sets the
   * image to default scale, zoom, color, contrast and flags before one recalculation.
   */
  public void setValuesToDefaults()
  {
    setDefaults();
    currentDataFrame.getMovieController().stopMovie();
    sevenSixEightBut.setSelected(true);
    currentDataFrame.closeThreeDImage();
    // These setSelected calls fire item events when the state changes, so the next checkFlags also
    // reapplies the same values set directly on the image below.
    displayDisabled.setSelected(false);
    powderRingsEnabled.setSelected(false);
    recalcDisabled.setSelected(false);
    if (sqColor != null)
      sqColor.sqReset();
    if (sqGrid != null)
    {
      sqGrid.setDefaults();
      sqGrid.sqReset();
    }

    SqImage sqimage = currentDataFrame.getImagePanel();
    SqBlownUpImage blownupimage = currentDataFrame.getBlownUpImage();
    // The blown-up image gets the same linear scale and color index so the two views match.
    sqimage.setLinearScale();
    sqimage.setZoom(1.0);
    sqimage.setZoomDefaults();
    sqimage.setColorImage(0);
    sqimage.setContourMode(false);
    sqimage.setContrastValue(1.0);

    sqimage.setImageEnabled(true);
    sqimage.setPowderRingsEnabled(false);
    sqimage.setRecalcEnabled(true);

    sqimage.setSaveOverlay(false); // save no grid...

    blownupimage.setLinearScale();
    blownupimage.setColorImage(0);

    // sqReset does nothing while changesDisabled is set.
    sqReset();

    // Recalculation comes after every setting so it is done only once, with the final values.
    sqimage.recalculateWithNewData();

    // The whole reset is recorded as a single batch command.
    currentDataFrame.writeToBatch("RESTOREDEFAULTIMAGEVALUES");
    this.showLog("Set default image values");

  }

  /*
   * return the threed progress bar.
   */
  public SqProgress getThreeDProgress()
  {
    // The progress bar is created here but driven by whoever builds the 3D display.
    return threeDProgress;
  }

  /**
   * Notify the parent. This is called if there is a change on one of the
   * subpanels that must be passed on to the data frame.
   */
  public void notifyParent()
  {
    // Lets subpanels that hold this panel report a change up to the data frame.
    currentDataFrame.notifyParent();
  }

  /**
   * sqReset() Called to notify this panel that a new image has been chosen.
   * Enables the components once a file has been read in and resets the
   * color and grid subpanels.
   */
  public void sqReset()
  {
    // Returns early between disableChanges and implementAllSettings.
    if (changesDisabled)
      return;
    // Components are enabled once, the first time a file is found read in; componentsEnabledYet
    // stops this from repeating on later resets.
    if (!componentsEnabledYet && currentDataFrame.getSqData().fileReadIn())
    {
      sqColor.enableComponents(true);
      sqGrid.enableComponents(true);
      enableComponents(true);
      componentsEnabledYet = true;
    }

    if (sqColor != null)
      sqColor.sqReset();
    if (sqGrid != null)
      sqGrid.sqReset();

  }

  /**
   * Covers the movie, 3D and restore buttons and the display and rescale check boxes.
   */
  private void enableComponents(boolean tf)
  {
    movieButton.setEnabled(tf);
    threeDButton.setEnabled(tf);
    displayDisabled.setEnabled(tf);
    recalcDisabled.setEnabled(tf);
    restoreDefaultsButton.setEnabled(tf);
  }

  /**
   * Clean up this panel and its subpanels, removing listeners and dropping
   * references so the garbage collector can reclaim these objects.
   */
  public void cleanup()
  {
    // cleandone is set first so repeat calls and later checkFlags calls return early; other
    // methods are not guarded and would hit the nulled fields.
    if (cleandone)
      return;
    cleandone = true;
    // Components are removed and listeners detached before references are dropped, so the panels
    // and popups can be reclaimed.
    removeAll();
    if (sqColor != null)
      sqColor.cleanup();
    sqColor = null;
    if (sqGrid != null)
      sqGrid.cleanup();
    sqGrid = null;

    moviePanel.removeAll();
    moviePanel = null;
    threeDPanel.removeAll();
    threeDPanel = null;

    if (movieButton != null)
      movieButton.removeActionListener(this);
    if (threeDButton != null)
      threeDButton.removeActionListener(this);
    movieLabel.removeMouseListener(moviePopup);
    threeDLabel.removeMouseListener(threeDPopup);
    movieLabel = null;
    moviePopup = null;
    movieButton = null;
    threeDLabel = null;
    threeDPopup = null;
    threeDButton = null;

    resolutionPanel.removeAll();
    resolutionPanel = null;

    displayDisPanel.removeAll();
    displayDisPanel = null;
    displayLabel.removeMouseListener(displayDisPopup);
    displayLabel = null;

    displayDisPopup = null;
    displayPowderRingsPanel.removeAll();
    displayPowderRingsPanel.removeMouseListener(displayPowderRingsPopup);
    displayPowderRingsPanel = null;
    ringsLabel.removeMouseListener(displayPowderRingsPopup);
    ringsLabel = null;

    displayPowderRingsPopup = null;
    recalcLabel.removeMouseListener(recalcDisPopup);
    recalcLabel = null;
    recalcDisPopup = null;

    resolutionLabel.removeMouseListener(resolutionPopup);
    resolutionLabel = null;
    resolutionPopup = null;
    displayDisabled = null;
    recalcDisabled = null;
    currentDataFrame = null;
    lowResBut = null;
    medResBut = null;
    highResBut = null;
    fiveOneTwoBut = null;
    sevenSixEightBut = null;
    oneOhTwoFourBut = null;
    threeDProgress = null;
    recalcDisPanel.removeAll();
    recalcDisPanel = null;

  }

}
