/*
 * Builds a vertical panel of image manipulation tools: smoothing, reorientation, symmetrizing, an
 * image Fourier transform and a polar image. Each tool sits under a label whose popup opens a help
 * page, and a shared progress bar and abort button follow the tools. The polar-image methods pass
 * straight through to the PolarTransform child. sqReset enables the tools the first time a file
 * has been read in. cleanup releases every child once and sets cleandone, after which checkFlags
 * does nothing.
 */
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Uses currentDataFrame, cleandone, componentsEnabledYet and the grid placement helpers, which it
 * inherits from SqPanel because it does not declare them.
 */
public class SqManip extends SqPanel {
  private static final long serialVersionUID=       142L;
  // Components that must be cleaned
  private SqSmooth sqSmooth;
  private SqOrientation sqOrientation;
  private SqSymmetrize sqSymmetrize;
  private SqImageFourierTransform sqImageFourierTransform;
  private PolarTransform polarTransform;
  private ActionListener abortListener;
  private SqJButton abortButton;
  private GriddedPanel abortPanel;

  /**
   * ypos is the grid row counter and goes up by one after each placement, so every label, tool and
   * divider gets a row of its own.
   */
  public SqManip(dataFrame parent) {
    currentDataFrame=parent;

    int ypos=0;

    // Fill horizontally and anchor components at the top
    setFill(GridBagConstraints.HORIZONTAL);
    setWeight(1.0,0.1);
    setAnchor(GridBagConstraints.NORTH);

    // Add a first warning label:
    String explanation="Most features in this window modify calibration parameters.  "+
                       "Changed parameters will NOT be saved for future usage.";
    SqLabel warningLabelOne=new SqLabel("It is strongly recommended that you calibrate "+
		"the pattern (set center, etc.)",explanation);
    addComponentAtPositionAndWidth(warningLabelOne,0,ypos++,2);

    // Add a second warning label:
    SqLabel warningLabelTwo=new SqLabel("BEFORE using any of the features in this window.",
                                     explanation);
    addComponentAtPositionAndWidth(warningLabelTwo,0,ypos++,2);


    // Data modification items
    SqLabel modifyLabel=new SqLabel("Modify Data",
                                    "These features modify data in memory (but not the original file)");
    addComponentAtPositionAndWidth(modifyLabel,0,ypos++,2);
    SqPopup modifyPopup=new SqPopup(modifyLabel,"Smooth Data","cm_modify.html");
    // The two warning labels share the Modify Data popup, so mouse events on them bring up the
    // same help page as the smoothing tool.
    warningLabelOne.addMouseListener(modifyPopup);
    warningLabelTwo.addMouseListener(modifyPopup);
    sqSmooth=new SqSmooth(currentDataFrame);
    addComponentAtPosition(sqSmooth,0,ypos++);
    sqSmooth.addMouseListener(modifyPopup);

    addComponentAtPosition(new SqDivider(), 0, ypos++);


    // Reorientation items: rotation and reflection
    String imageString=" Image";
    String reorientString="Reorient";
    SqLabel reorientLabel=new SqLabel(reorientString+imageString,"Rotate or flip image");
    addComponentAtPositionAndWidth(reorientLabel,0,ypos++,2);
    SqPopup reorientPopup=new SqPopup(reorientLabel,reorientString,"cm_reorient.html");
    sqOrientation=new SqOrientation(currentDataFrame);
    addComponentAtPosition(sqOrientation,0,ypos++);
    sqOrientation.addMouseListener(reorientPopup);

    addComponentAtPosition(new SqDivider(), 0, ypos++);


    // Symmetrize
    SqLabel symmetryLabel=new SqLabel("Average to Symmetrize.","Rotate or flip image. (All "+
                                      "reflections or inversions are done about the beam center)");
    addComponentAtPositionAndWidth(symmetryLabel,0,ypos++,2);
    SqPopup symmetrizePopup=new SqPopup(symmetryLabel,"Symmetrize","cm_symmetrize.html");
    // The symmetrize, Fourier transform and polar tools get their popup in the constructor and
    // also register it as a mouse listener on themselves.
    sqSymmetrize=new SqSymmetrize(currentDataFrame,symmetrizePopup);
    addComponentAtPosition(sqSymmetrize,0,ypos++);
    sqSymmetrize.addMouseListener(symmetrizePopup);

    addComponentAtPosition(new SqDivider(), 0, ypos++);


    // Image Fourier transform
    String ftString="Fourier Transform";
    SqLabel ftLabel=new SqLabel(ftString,ftString+" "+"False Color Image");
    addComponentAtPositionAndWidth(ftLabel,0,ypos++,2);
    SqPopup ftPopup=new SqPopup(ftLabel,ftString,"cm_imageft.html");
    sqImageFourierTransform=new SqImageFourierTransform(currentDataFrame,ftPopup);
    addComponentAtPosition(sqImageFourierTransform,0,ypos++);
    sqImageFourierTransform.addMouseListener(ftPopup);

    addComponentAtPosition(new SqDivider(), 0, ypos++);


    // Polar coordinate transform 
    String polarString="Polar Image";
    SqLabel polarLabel=new SqLabel(polarString,"Make polar false color image");
    SqPopup polarImagePopup=new SqPopup(polarLabel,polarString,"cm_polarimage.html");
    // Unlike the other section labels, this one spans one column instead of two.
    addComponentAtPositionAndWidth(polarLabel,0,ypos++,1);
    polarTransform=new PolarTransform(currentDataFrame,polarImagePopup);
    addComponentAtPosition(polarTransform,0,ypos++);
    polarTransform.addMouseListener(polarImagePopup);

    addComponentAtPosition(new SqDivider(), 0, ypos++);


    // Progress bar and abort button
    SqProgress appearanceBar=new SqProgress();
    // The progress bar gets its own weight (0.3, 1.0) and spans three columns; the weight is set
    // back to (1.0, 0.1) before the abort panel, so the button row uses the same settings as the
    // tool rows.
    setWeight(0.3,1.0);
    addComponentAtPositionAndWidth(appearanceBar,0,ypos++,3);
    // Registers the bar with the data object so that manipulation work can report its progress to
    // this bar.
    currentDataFrame.getSqData().setManipProgress(appearanceBar);

    setWeight(1.0,0.1);
    abortPanel=new GriddedPanel(0.1,0.1,1,17);;
    abortButton=new SqJButton("Abort","Abort Current Action");
    // First aborts any image Fourier transform or polar work on the data frame, then aborts the
    // data manipulation and shows the text it returns in the log.
    abortListener=new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Signal the interrupt to any currently running analysis thread
        currentDataFrame.abortImageFtPol();
        currentDataFrame.showLog(currentDataFrame.getSqData().abortManip());
      }
    };
    // Starts disabled and is only turned on through enableComponents, together with the tools.
    abortButton.setEnabled(false);
    abortButton.addActionListener(abortListener);
    abortPanel.addComponentAtPositionAndWidth(abortButton,0,0,1);
    abortPanel.addSpaceAtBottomRight();
    // ypos is not incremented here because this is the last row.
    addComponentAtPositionAndWidth(abortPanel,0,ypos,1); // add button so that it doesn't scale

    // Add glue to bottom right to push components to top-left
    addSpaceAtBottomRight();
  }

  /**
   * Returns null instead of asking the child when there is no polar transform, for example after
   * cleanup.
   */
  public String getRadialComboItem() {
    if (polarTransform==null) return null;
    return polarTransform.getRadialComboItem();
  }
  public void setRadialComboItem(String radial) {
    if (polarTransform!=null) polarTransform.setRadialComboItem(radial);
  }
  public void setDefaults() {
    if (polarTransform!=null) polarTransform.setDefaults();
  }

  public void setPolarMax(double val) {
    polarTransform.setPolarMax(val);
  }

  public void setPolarMin(double val) {
    polarTransform.setPolarMin(val);
  }
  /**
   * These overloads forward to the polar transform; the longer forms also pass the lchi value and
   * then the lrad and hrad values.
   */
  public void makePolarImage() {
    polarTransform.makePolarImage();
  }

  // Make a polar image, directly performing the calculation and displaying the result.
  public void makePolarImage(String radial) {
    polarTransform.makePolarImage(radial);
  }
  // Make a polar image, directly performing the calculation and displaying result.
  public void makePolarImage(String radial, double lchi) {
    polarTransform.makePolarImage(radial, lchi);
  }
  public void makePolarImage(String radial, double lchi, double lrad, double hrad) {
    polarTransform.makePolarImage(radial, lchi, lrad, hrad);
  }

  /**
   * Does nothing when the tab changes.
   */
  public void tabChanged() {}

  /**
   * Returns at once after cleanup; otherwise it asks each child that is still present to update
   * its flags.
   */
  public void checkFlags() {
    if (cleandone) return;
    if (sqSmooth!=null) sqSmooth.checkFlags();
    if (sqOrientation!=null) sqOrientation.checkFlags();
    if (sqSymmetrize!=null) sqSymmetrize.checkFlags();
    if (sqImageFourierTransform!=null) sqImageFourierTransform.checkFlags();
    if (polarTransform!=null) polarTransform.checkFlags();
  }

  public void notifyParent() {
    currentDataFrame.notifyParent();
  }
  /**
   * The tools are enabled only the first time a reset finds that a file has been read in, and
   * componentsEnabledYet stops this from repeating. The polar transform is reset on every call.
   */
  public void sqReset() {
    if (!componentsEnabledYet && currentDataFrame.getSqData().fileReadIn()) {
      enableComponents(true);
      componentsEnabledYet=true;
    }
    polarTransform.sqReset();
  }

  /**
   * Switches all five tools and the abort button together.
   */
  public void enableComponents(boolean tf) {
    sqSmooth.enableComponents(tf);
    sqOrientation.enableComponents(tf);
    sqSymmetrize.enableComponents(tf);
    sqImageFourierTransform.enableComponents(tf);
    polarTransform.enableComponents(tf);
    abortButton.setEnabled(tf);
  }

  /**
   * The cleandone guard makes a second call return at once. Each child is cleaned up before its
   * reference is dropped, and the abort panel is emptied before it is released.
   */
  public void cleanup() {
    if (cleandone) return;
    cleandone=true;
    if (sqSmooth!=null) sqSmooth.cleanup();
    if (sqOrientation!=null) sqOrientation.cleanup();
    if (sqSymmetrize!=null) sqSymmetrize.cleanup();
    if (sqImageFourierTransform!=null) sqImageFourierTransform.cleanup();
    if (polarTransform!=null) polarTransform.cleanup();
    abortButton=null;
    sqSmooth=null;
    sqOrientation=null;
    sqSymmetrize=null;
    sqImageFourierTransform=null;
    polarTransform=null;
    currentDataFrame=null;
    abortPanel.removeAll();
    abortPanel=null;
  }

}
