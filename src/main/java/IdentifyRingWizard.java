/*
 * Guides the user through bracketing one Bragg ring at a time with two draggable circles on the
 * data image, as one step of a calibration wizard. addWizardContent gets the ring number from the
 * parent and builds the instructions, and initializeRing picks the starting inner and outer q from
 * a stored effective q, a stored q-value list, or a guess from image geometry. Mouse presses and
 * drags change the shape and raise a flag; checkLocalFlags then copies the dragged radii into the
 * SqLimit and redraws. On Next the chosen points go into the ring, and the wizard either chains a
 * new instance for the next ring or advances. enableShape attaches or detaches this wizard as the
 * image's mouse listener.
 */
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;
import java.util.ArrayList;

//======================================================================================== IdentifyRingWizard
class IdentifyRingWizard extends SqFitCalibWizard
       implements MouseMotionListener
  
{
  private static final long serialVersionUID = 102L;  // quiet compiler
  private SelectionShape twoCircleShape;
  private SqLimit qLimit;
  /**
   * Set by mouseDragged and cleared by checkLocalFlags once the drag has been copied into qLimit.
   */
  private boolean mouseDraggedFlag = false;
  private int currentRingNumber;
  private SqLabel topLabel;
  private SqLabel infoLabel;
  private SqTextArea ringArea;
  private SqPopup circlesPopup;
  /**
   * Width of the chi window: chiHigh is always chiLow plus this, so the circles cover a full turn.
   */
  private static final double THREESIXTY  = 360.;
  private double chiLow = 0.;
  private double chiHigh = THREESIXTY;
  private static final String IDENTIFYSTRING = " Identify approximate position of Bragg ring ";
  /**
   * Ensures checkLocalFlags enables the shape only the first time it runs.
   */
  private boolean shapeEnabledAlready = false;
  /**
   * q range that initializeRing last used; localNotifyReturned compares against it to decide
   * whether to recompute the circles.
   */
  private double lastQRange;
  
  /**
   * Ring record for currentRingNumber; initializeRing hands it the qLimit and circle shape.
   */
  private SqBraggRings br;  // pointer for current ring        
  
    //========================================================= constructor
  public IdentifyRingWizard()
  {
    // initialization in addWizardContent
  }
    //================================================ add Wizard content
  protected void addWizardContent()
  {
    int b;
    // Ring index is taken from the parent, so each chained instance of this wizard works on the
    // ring after the previous one.
    currentRingNumber = sqParent.getNextRingNumber();
    SqData sqdata = currentDataFrame.getSqData();
    twoCircleShape = SelectionShape.getTwoCircleSelectionShape();
    br = sqParent.getBraggRing( currentRingNumber );
    // Must run before the labels are built, since it sets up qLimit and the shape that the ring
    // record and later handlers use.
    initializeRing();
    b = 0;
    // Title shows the ring number counted from 1, e.g. ring index 0 is shown as 1.
    topLabel = newLabel( IDENTIFYSTRING + (currentRingNumber + 1),
                          1, b++, 4);
    infoLabel = newLabel( br.getQDTString( sqdata), 1, b++, 4);
    circlesPopup = new SqPopup( topLabel, "Enclose Bragg Ring", "cm_enclosecalibring.html");
    infoLabel.addMouseListener( circlesPopup);
    ringArea = new SqTextArea( " Drag circles so they are just inside and outside of chosen Bragg ring\n", 
                                FramePositionRepository.wizardMessageWidth, 
                                FramePositionRepository.wizardMessageHeight, SqFont.bigFont);
    ringArea.setEditable( false);
    contentPanel.addComponentAtPositionAndWidth( ringArea, 1, b++, 4);
    ringArea.safelyAppend( " (but not overlapping with any other ring).\n");
    ringArea.safelyAppend( " Make sure that the inner circle is well inside the ring, and the \n");
    ringArea.safelyAppend( " outer one well outside (neither touches).\n");
    ringArea.safelyAppend( " Make sure also that no other Bragg ring is included in the\n");
    ringArea.safelyAppend( " annulus between the circles.\n");
    // The extra hint is shown only in WAXS mode, where the starting circles come from the rings
    // identified in the previous step.
    if ( sqdata.getWaxsMode())
    {
      ringArea.safelyAppend(  " If the shape you get is very different from that of the ring\n");
      ringArea.safelyAppend(  " it is supposed to bracket, reverify that you properly identified\n");
      ringArea.safelyAppend(  " the INNERMOST and OUTERMOST rings in the previous step.");
    }
    currentDataFrame.getImagePanel().stopZoomScroll();
    ringArea.addMouseListener( circlesPopup);
  }
  
    //==============================================  initialize ring
  private void initializeRing()
  {
    SqData sqdata = currentDataFrame.getSqData();
    double qr = sqdata.getQRange();
		double qmin = 0.;                       
    // Fallback if no branch below sets qmax: with a q range of 0.5, the circles start at 0 and
    // 0.25.
    double qmax = 0.5 * qr;                  // decent default
    qLimit = SqLimit.getQLimit( currentDataFrame, this);    
		// With a q range of 0.5 the limit is told to expect 0.7, leaving room beyond the data
		// range.
		qLimit.setEstimatedTotalRange( 1.4 * qr);
    ArrayList<Double> qValueList;
    double qs;
    double dataSize;
    SqImage sqimage = currentDataFrame.getImagePanel();
    SqConversionCalculator cc = currentDataFrame.getConversionCalculator();
		if ( !sqdata.getWaxsMode()) 
    {
				// remember, radius denotes q value
			double eQ = sqParent.getEffectiveQ( currentRingNumber);
			// SAXS branch: a positive effective q means this ring was bracketed before, so the
			// window is centred on it.
			if ( eQ > 0.)
      { // effective q already known for this ring
				double deltaQ = sqParent.getDeltaQ();
				if ( deltaQ <= 0.)   // is stored deltaQ ok?
					deltaQ = 0.2 * eQ;
				qmax = eQ + deltaQ;
				qmin = eQ- deltaQ;
			}
      else   // rather dumb
      {
				Point2D beamCen = sqdata.getBeamCen();
				dataSize = sqdata.getSize();
				// q is read at the midpoint between the beam centre and the (size, size) corner;
				// qmin is then set to a quarter of that value.
				qmax = sqdata.getQ( new Point2D.Double( (beamCen.getX() + dataSize)/ 2., (beamCen.getY() + dataSize)/ 2.));
				qmin = 0.25 * qmax;   // assume one fourth the effective q
          // do zoom compensation
        int zoomval = currentDataFrame.getImagePanel().getZoom();
        // At zoom 2 both radii are halved, so the circles shrink with the zoom factor instead of
        // keeping unzoomed q values.
        if ( zoomval > 1)
        {
          qmax /= zoomval;
          qmin /= zoomval;
        }  
			}
		}
    else  // WAXS setup here
    {
      qValueList = sqParent.getQValueList( );
      if ( qValueList != null)
      {
        // Precondition: the list must hold an entry at currentRingNumber; the window is that q
        // plus or minus the stored deltaQ.
        qs = qValueList.get( currentRingNumber).doubleValue();
        double deltaQ = sqParent.getDeltaQ();
        qmin = qs-deltaQ;
        qmax = qs + deltaQ;
      }
      else                // oh, have to guess
      {
        double imageSize = sqimage.getImageSize();
        double oneThird = imageSize / 3;
        double twoThirds = 2 * oneThird;
        // With no list, q and chi are read at the points one third and two thirds along the image
        // diagonal.
        Point2D pointA = cc.ijToQChi( 
                new Point2D.Double( oneThird, oneThird));
        Point2D pointB =  cc.ijToQChi( 
                             new Point2D.Double(twoThirds , twoThirds));
        double qA = pointA.getX();
        double qB = pointB.getX();
        // The two q values may come out in either order, so they are sorted so that qmin never
        // exceeds qmax.
        if ( qA > qB)
        {
          qmax = qA;
          qmin = qB;
        }
        else
        {
          qmax = qB;
          qmin = qA;
        }
        // chiLow is the mean chi of the two probe points, and the window then runs a full 360
        // degrees from there.
        chiLow = (pointA.getY() + pointB.getY() ) / 2.;
        chiHigh = chiLow + THREESIXTY;
      }
    }
    br.setQLimit( qLimit);
    br.setTwoCircleShape(twoCircleShape);
    // Sets the values only after the ring record holds the limit and shape, so both see the same
    // range.
    qLimit.setVals( qmin, qmax);
    twoCircleShape.setLimits(
               qmin, qmax, chiLow, chiHigh, 0);
    lastQRange = qr;
  }
  
    //================================================================= get Wizard title
  protected String getWizardTitle()
  {
    return new String( calibrationString + "Bracket Bragg Ring");
  }
    //================================================================= local notify cancelled
  public void localNotifyCancelled()
  {
    enableShape( false);
  }
  
    //================================================================= local back button action
  public void localBackButtonAction()
  {
    // Ring 0 has no earlier ring to step back to, so the counter is decremented only for later
    // rings.
    if ( currentRingNumber > 0)
      sqParent.backupRingNumber();
    // Leaving the first ring in SAXS mode also restores the zoom, because initializeRing's
    // fallback scales the circles by zoom.
    if ( !currentDataFrame.getSqData().getWaxsMode() && currentRingNumber == 0)
      sqParent.restoreInitialZoom();
    enableShape( false);
  }
  
    //================================================================= local sq reset
  public void localSqReset()
  {
    // Detaches first so that re-enabling does not add this wizard a second time as a mouse
    // listener.
    enableShape( false);
    enableShape(true);
  }
  
    //================================================================= mouse moved
  public void mouseMoved( MouseEvent me)
  {    
  }
  
    //================================================================= mouse pressed
  public void mousePressed( MouseEvent me)
  {
    if ( !checkGoodMouse( me))
      return;
    // The shape handles the press first and is then handed to the image panel so the panel draws
    // its current state.
    twoCircleShape.mousePressed( me.getPoint(), true);
    currentDataFrame.getImagePanel().setShape( twoCircleShape);
      // what if not really in the shape?
    
  }
  
  
  
    //================================================================= mouse dragged
  public void mouseDragged( MouseEvent me)
  {
    if ( !checkGoodMouse( me))
      return;
    // Only records whether the drag changed the shape; the limit update and repaint happen later
    // in checkLocalFlags.
    mouseDraggedFlag = twoCircleShape.setMousePosition(me.getPoint(), true);
       // should check whether mouse was previously pressed?
  }
  
  
    //============================================================== local start next wizard
  protected void localStartNextWizard()
  {
    Point2D[] endPoints = twoCircleShape.getEndPoints();
    Point2D[] selectedPoints = new Point2D[ 2];      // second and fourth end points
    selectedPoints[0] = endPoints[1];
    selectedPoints[1] = endPoints[3];
    // Only the second and fourth end points of the two-circle shape are passed to the ring, with
    // the conversion calculator they need.
    sqParent.getBraggRing( currentRingNumber).setPoints( selectedPoints, 
                                  currentDataFrame.getConversionCalculator());
    enableShape( false);
    int nRing = sqParent.getNRing();
    // The parent's counter is advanced before it is read back: with 3 rings and current index 2,
    // the next index is 3, which is not below 3, so the wizard advances.
    sqParent.setNextRingNumber( currentRingNumber + 1);
    int nextRingNumber = sqParent.getNextRingNumber();
    if ( nextRingNumber >= nRing)
    {
      advanceToNextWizard();
    }
    else
    {
      // More rings remain, so a fresh instance of this wizard is created; its addWizardContent
      // picks up the counter just advanced.
      nextWizard = new IdentifyRingWizard();
      nextWizard.initialize( currentDataFrame, this, false, sqParent, calibrationLogic);
    }
  }
  
    //=========================================================== local execute finished action
  public void localExecuteFinishedAction()
  {
    enableShape( false);  // just in case
  }
  
    //============================================================= execute action or focus
  protected void executeActionOrFocus( Object s)
  {
  }
  
    //============================================================== check local flags
  protected void checkLocalFlags()
  {
    // After cleanup the shape and limit fields are null, so nothing below may run.
    if ( cleandone)
      return;
    if ( !shapeEnabledAlready)
    {
      shapeEnabledAlready = true;
      enableShape( true);
    }
    if ( mouseDraggedFlag)
    {
      // Resets the data frame's timer before the dragged limits are applied.
      currentDataFrame.resetTimer();
      qLimit.setLimitFromMouse( twoCircleShape);
      // Keeps the shape's selected index so the circle being dragged stays selected after its
      // limits are reset from qLimit.
      twoCircleShape.setLimits( qLimit.getMinVal(), qLimit.getMaxVal(), chiLow, chiHigh,
             twoCircleShape.getSelectedIndex());
      currentDataFrame.getImagePanel().setShape( twoCircleShape);
      mouseDraggedFlag = false;
      currentDataFrame.getImagePanel().repaint();
    }
  }
  
    //============================================================== local notify returned
  public void localNotifyReturned()
	{
    if ( currentDataFrame.getSqData().getQRange() != lastQRange)
      initializeRing();
    enableShape( true);
    
	}
  
    //==============================================================    local regain focus
  public void localReGainFocus()
  {
    enableShape( true);    
  }
  
    //============================================================== enable shape
  private void enableShape( boolean tf)
  {
    SqImage image = currentDataFrame.getImagePanel();
    if ( !tf)
    {
      image.regionDisable();
      image.removeMouseListener( this);
      image.removeMouseMotionListener( this);
    }
    else if ( thisFrame.isVisible())
    {
      image.setShape( twoCircleShape);
      image.addMouseListener( this);
      image.addMouseMotionListener( this);
    }
    // Repaint is requested in both cases so the circles appear or vanish at once.
    image.repaintLater();
  }
  
  
  
    //=============================================================== local cleanup
  protected void localCleanup()
  {
    // Popup and image listeners are removed before the fields are nulled, so no handler fires on a
    // cleared field.
    topLabel.removeMouseListener( circlesPopup);
    infoLabel.removeMouseListener( circlesPopup);
    ringArea.removeMouseListener( circlesPopup);
    currentDataFrame.getImagePanel().removeMouseListener( this);
    currentDataFrame.getImagePanel().removeMouseMotionListener( this);
    topLabel = null;
    infoLabel = null;
    ringArea = null;
    circlesPopup = null;
    // qLimit may be null here, so cleanup is called only when it exists; it is nulled either way.
    if ( qLimit != null)
      qLimit.cleanup();
    qLimit = null;
    twoCircleShape = null;
    br = null;

  }
 }
