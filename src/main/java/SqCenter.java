import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

/**
 * Panel controls for setting the center of the image.
 */
public abstract class SqCenter extends SqPropContainer implements ActionListener, MouseListener, MouseMotionListener
{
    /**
     * Subclasses must fill xCenterString, xCenterDesc, yCenterString and yCenterDesc in setLabels,
     * because the constructor builds the labels from them right after calling it.
     */
    private static final long serialVersionUID = 71L;
    /**Start center adjustment button*/
    private SqJButton cenStart;
    /**End center adjustment button*/
    private SqJButton cenDone;
    /**box for entering new center X*/
    private PropBox xCenProp;
    /**box for entering new center Y*/
    private PropBox yCenProp;
    /**Turns on center adjusting*/
    protected boolean allowCenChange = false;
    /**Link to parent*/
    private SqPanel panelparent;
    /**True if user wants to turn off center adjusting*/
    private boolean centerDoneFlag = false;
    /**True if user wants to turn on center adjusting*/
    private boolean centerStartFlag = false;
    /**Tells if center has changed since last timer call*/
    private boolean centerChangeFlag = false;

    private SqLabel xCenLabel;
    private SqLabel yCenLabel;

    private SqPopup centeringPopup;
    /**print messages on button press */
    private boolean verbose = true;
    /**dimension for fields in dialog box*/
    private static final String sampleText="99999.999";
    /**label for dialog box*/
    protected String xCenterString;
    /**longer description for dialog box*/
    protected String xCenterDesc;
    /**analagous to xcenter, for Y*/
    protected String yCenterString;
    /**analagous to xcenterDesc, for Y*/
    protected String yCenterDesc;
    /**True if cursor is inside the center cross hairs*/
    private boolean inTheCursor=false;
    /**The rectangle of the image area. If cursor goes out of it, it freezes.*/
    private Rectangle imageRect;
    /** The cursorPoint marks the location of the center cursor on the image.
     * doCenStartAction initializes the cursor.
     */
    protected Point2D cursorPoint = new Point2D.Double(0.,0.);
  
    /**
     * Runs inside this constructor, before any subclass field initializers have run, so it can
     * only rely on what it assigns itself.
     */
    abstract void setLabels();

    /**
     * These are the PropBox names; propval compares the event name against them to tell an X edit
     * from a Y edit.
     */
    private static final String shortXCenterString="XCenter";
    private static final String shortYCenterString="YCenter";
    protected static final String defaultXCenterDesc = "Set Horizontal Center of Image";
    protected static final String defaultYCenterDesc = "Set Vertical Center of Image";
    /**
     * Holds the image's recalc setting from when centering started, so doCenStopAction can put it
     * back.
     */
    private boolean isAutoRecalcEnabled = true;

    /**Constructor
     * @param cdf The data frame serving this panel.
     * @param parent The parent SqPanel of this object.
     */
    public SqCenter(dataFrame cdf,SqPanel parent)
    {
        currentDataFrame = cdf;
        panelparent = parent;
        // Must come before the SqLabel constructions below, which read the strings set here.
        setLabels();
        String centerchange = " Center Change";
        String enablecenterchange = "Enable"+centerchange;
        String disablecenterchange = "Disable"+centerchange;        
        cenStart = new SqJButton(enablecenterchange,
                "Click to change center using mouse or type in");
        cenStart.addActionListener(this);
        xCenLabel = new SqLabel(xCenterString, xCenterDesc);

        centeringPopup = new SqPopup(xCenLabel, "Center", "cm_center.html");

        String setText = "Set ";
        String centerSuffix = " Center (or click mouse)";
        // Only the starting field value; sqReset replaces it with the real center once centering
        // starts on loaded data.
        double defaultCenterPosition = 512.;
        xCenProp = new PropBox(shortXCenterString,setText+"X"+centerSuffix,
                defaultCenterPosition,sampleText, this, false);

        xCenProp.addMouseListener(centeringPopup);
        
        yCenLabel = new SqLabel(yCenterString,yCenterDesc);
        yCenLabel.addMouseListener(centeringPopup);
        yCenProp = new PropBox(shortYCenterString,setText+"Y"+centerSuffix,
                defaultCenterPosition,sampleText,this, false);
        yCenProp.addMouseListener(centeringPopup);


        cenDone = new SqJButton(disablecenterchange, "Click when done centering");
        cenDone.addActionListener(this);
    }
    
    /**Whether to let the user move the center beyond the boundaries of the image*/
    protected boolean canCenterBeOutsideImage = false;

    /**
     * Enable or disable moving the center outside of the image.
     * It has to set the center within the image or not.
     * @param tf if the center is allowed to be outside of the image
     * */
    public void setCenterCanBeOutsideImage(boolean tf) {
        canCenterBeOutsideImage = tf;
        // However, if the center went out of the image, it might
        // trap us. So if we are now disabling movement outside
        // the image, we are going to make sure it isn't outside now.
        if(!canCenterBeOutsideImage) {
            // Clamps X and Y separately into 0..dataSize-1. For example, with a data size of 1024,
            // -5 becomes 0 and 1030 becomes 1023.
            setCenter(
                    checkpos(getCenter().getX()), 
                    checkpos(getCenter().getY()));
        }
        // Now make sure if they're in the mode of center changing, they can't change the center
        // outside of the image, if they shouldn't be able to.
         doCenStartAction();
         // Start then stop always leaves centering mode off. The start pass re-reads the fields
         // and the cursor, and the stop pass restores recalc and the color scale.
         doCenStopAction();
    }
    /**@return true if the beam center can be outside the image.*/
    public boolean getCenterCanBeOutsideImage() {
        return canCenterBeOutsideImage;
    }
    /**When the image tab is chosen, need to stop center changes*/
    public void tabChanged()
    {
        // Only raises the flag; the stop happens on the next checkFlags tick.
        if(allowCenChange)
            centerDoneFlag=true;
    }
    /**Changes in center use the propbox mechanism,
     * so we aren't reliant here on the actionEvent
     * @param e not used*/
    public void PropertyChange(ActionEvent e)
    {

    }
    /**
     * Process action events
     * @param e the event; its source tells which button was pressed */
    public void actionPerformed(ActionEvent e)
    {
        Object s = e.getSource();
        // The buttons only raise flags; checkFlags does the work on the timer tick.
        if (s == cenStart)
        {

            centerStartFlag=true;

        }
        else if (s == cenDone)
        {
            centerDoneFlag=true;
        }
    }
    /**Turn on center change mode*/
    private void doCenStartAction()
    {
        // This could be called twice if the user clicks multiple times right-away, i.e. in the time delay of recalc
        // Or to change the center after we've started
        SqImage sqimage = currentDataFrame.getImagePanel();
        // Don't let them edit the mask while centering
        sqimage.turnOffMaskEditor();
        sqimage.setDefaultQCenter();
        //save the current color scale
        saveColorScale();
        if(!allowCenChange)
            isAutoRecalcEnabled = sqimage.getRecalcEnabled();
        // The color scale must be saved first: stopping restores it, and it has to restore the
        // values just saved. Stopping also removes this object's listeners, so adding them again
        // below leaves one registration even if start runs twice.
        doCenStopAction();
        // Read after the stop has restored the user's recalc setting. A repeated start therefore
        // saves that setting, not the false set below.
        isAutoRecalcEnabled = sqimage.getRecalcEnabled();
        sqimage.setRecalcEnabled(false);
        // Batch writing stays off while the center moves, and doCenStopAction turns it back on.
        currentDataFrame.getSqData().disableCenterBatchWriting();
        sqimage.recalc();
        // Set before sqReset, which does nothing unless this is true.
        allowCenChange = true;
        xCenProp.editEnable();
        yCenProp.editEnable();
        sqimage.addMouseListener(this);
        sqimage.addMouseMotionListener(this);
        resetData();
        addCursorPoint();
        int sz = currentDataFrame.getImagePanel().getImageSize();
        // Image-pixel square anchored at 0,0; mouseDragged drops drag points outside it.
        imageRect = new Rectangle(sz, sz);
        sqimage.repaintLater();
        if(verbose)showLog("Drag cursor to center--click DONE when set");
        notifyParent();
        sqReset();
    }
    /**
     * The point returned by addCursor becomes cursorPoint, which mouseDragged then moves in place.
     */
    private void addCursorPoint() {
        cursorPoint = currentDataFrame.
        getImagePanel().addCursor(currentDataFrame.
                getConversionCalculator().datToImConvert(getCenterFromData()));             
    }

    private double oldMaxValue=1.0;
    private double oldMinValue=0.0;
    /**
     * Save the current max and min values.
     */
    public void saveColorScale() {
        SqImage sqimage = currentDataFrame.getImagePanel();
        // remember how we started so we can reset to it later.
        oldMaxValue = sqimage.getMaxValue();
        oldMinValue = sqimage.getMinValue();        
    }
    /** if we have changed the color scale in this mode, reset it.*/
    public void resetColorScale() {
        SqImage sqimage = currentDataFrame.getImagePanel();
        sqimage.setMaxValue(oldMaxValue);
        sqimage.setMinValue(oldMinValue);
        sqimage.waitForImage();
        sqimage.threadedRecolor();
    }

    /** The public way to get the center, as shown in the fields.
     * @return the center in data coordinates*/
    public Point2D getCenter() {
        // Reads the fields, not the data, with 0.0 as the fallback value.
        return new Point2D.Double(xCenProp.getDoubVal(0.0), yCenProp.getDoubVal(0.0));
    }

    /**
     * Only raises flags for checkFlags. Deactivating also cancels a start that has not run yet.
     */
    public void setActive(boolean iA) {
        if(iA) {
            if(!allowCenChange)
                centerStartFlag=true;
        } else {
            if(allowCenChange)
                centerDoneFlag=true;
            centerStartFlag=false;
        }
    }

    public boolean isActive() {
        return allowCenChange;
    }

    /**Turn off center change mode*/
    private void doCenStopAction()
    {
        currentDataFrame.getSqData().enableCenterBatchWriting();
        allowCenChange = false;
        SqImage sqimage = currentDataFrame.getImagePanel();
        // in case we were in regions; otherwise cleanup won't be called, since it won't go away!
        sqimage.regionDisable();
        xCenProp.editDisable();
        yCenProp.editDisable();
        sqimage.removeMouseListener(this);
        sqimage.removeMouseMotionListener(this);
        // Restores the setting captured in doCenStartAction.
        sqimage.setRecalcEnabled(isAutoRecalcEnabled);
        resetColorScale();
    }

    /** Reset the data used by the subclass when center changes start.*/
    abstract void resetData();

    /**See that pos is within the image, or make it so
     * @param pos coordinate
     * @return pos if its in image, the closest coordinate in the image otherwise*/
    private double checkpos(double pos)
    {
        // In case we can't go outside the image for some reason...
        if (canCenterBeOutsideImage || isPosInImage(pos))
            return pos;
        else return posInImage(pos);        
    }
    
    /**See that pos is within the image, or make it so
     * @param pos coordinate
     * @return pos, moved into the image (if it was already in the image, unchanged).*/
    private double posInImage(double pos)
    {
        if(pos<0.0) pos=0.0;
        int dataSize=currentDataFrame.getImagePanel().getDataSize();
        // pos is a double, so even if it un-rounds toward dataSize, we
        // should still be inbounds.
        if(pos>=dataSize)pos=dataSize-1.0;
        return pos;
    }

    /**See that pos is within the image
     * @param pos coordinate
     * @return true if pos is within the image region.*/
    private boolean isPosInImage(double pos)
    {
        // Valid range is 0 <= pos < dataSize. The same bound applies to X and Y.
        if (pos<0.0 ||  pos>=currentDataFrame.getImagePanel().getDataSize())
            return false;
        else return true;
    }
    /**@return the X label*/
    public SqLabel getXCenLabel() {
        return xCenLabel;
    }
    /**@return the Y label*/
    public SqLabel getYCenLabel() {
        return yCenLabel;
    }

    /**the X field*/
    public PropBox getXCenField() {
        return xCenProp;
    }
    /**the Y field*/
    public PropBox getYCenField() {
        return yCenProp;
    }
    /**the cen start button*/
    public SqJButton getCenStart() {
        return cenStart;
    }
    /**the cen done button*/
    public SqJButton getCenDone() {
        return cenDone;
    }
    /** Set the fields in the panel to the values in the data*/
    public void sqReset() {
        if(!currentDataFrame.getImagePanel().gotData()) return;
        if(!allowCenChange) return;
        Point2D cen = getCenterFromData();
        // Cleared while the fields are written, so propval ignores the echoed changes and does not
        // set the center again.
        allowCenChange = false;
        xCenProp.setVal(cen.getX());
        yCenProp.setVal(cen.getY());
        allowCenChange = true;
    }
    
    /** It is the real center (beam center, stretch center)
     * as opposed to getCursorCenterFromData, which is cursor.
     * @return the center from sqdata, in data coordinates.*/
    abstract Point2D getCenterFromData();

    /** It is cursor.
     * @return cursorPoint, in image coordinates.*/
    protected Point2D getImageCenterFromCursor() {
        return cursorPoint;
    }

    /**Called every timer interrupt. Check the state the flags.*/
    public void checkFlags()
    {
        // After cleanup the timer calls do nothing, since the references are null.
        if(cleandone) return;

        // This needs to happen if and only
        // if regions are not turned on as well, but the cost of a parse
        // is too high to make that matter. 
        // At the same time, we are not guaranteed to be called 
        // after aborted regions, so we can't just say "do this if aborted region"
        if(allowCenChange && !currentDataFrame.getImagePanel().doRegionWidgetsExist())
            addCursorPoint();

        // if the user ever uses this routine, that will reset the timer
        if(centerDoneFlag||centerChangeFlag||centerStartFlag)
            currentDataFrame.resetTimer();

        // One flag is handled per tick, in this order: done wins, and a pending start waits for a
        // later tick.
        if (centerDoneFlag)
        {
            centerDoneFlag=false;
            currentDataFrame.getImagePanel().setDefaultQCenter();
            enactCenterChanged();
            doCenStopAction();
            if(verbose)showLog("Done Centering");
        }
        else
            if (centerChangeFlag)
            {
                centerChangeFlag=false;
                currentDataFrame.getImagePanel().repaintLater();
            }
            else
                if (centerStartFlag)
                {
                    centerStartFlag=false;
                    doCenStartAction();
                }
    }
    /** Use the current center values to recenter the image*/
    private void enactCenterChanged()
    {
        // It doesn't matter if the image is currently showing regions - the outlines will still be there
        currentDataFrame.getImagePanel().recalc();
        currentDataFrame.getImagePanel().waitForImage();
        notifyParent();
    }

    /**Clicks are ignored; the center is moved by dragging.*/
    public void mouseClicked(MouseEvent me) {        
    }
    /**A click in the center cursor starts the drag*/
    public void mousePressed(MouseEvent me) {
        if(cleandone) return;
        if(me==null) return;
        Point mousePoint = me.getPoint();
        // Occasionally, we get a mouse press with no coordinates.
        if(mousePoint==null) return;
        // Only a press inside the cursor's control point arms the drag; any other press disarms
        // it.
        SqControlPoint ctrlPt=new SqControlPoint(cursorPoint);
        if (ctrlPt.contains(mousePoint)) {
            inTheCursor=true;
        } else {
            inTheCursor=false;
        }
        currentDataFrame.getImagePanel().setFoundCursor(inTheCursor,0);
        currentDataFrame.getImagePanel().repaintLater();        
    }
    public void mouseEntered(MouseEvent me) {
    }
    public void mouseExited(MouseEvent me) {
    }
    public void mouseReleased(MouseEvent me) {
    }
    public void mouseMoved(MouseEvent me) {
    }
    
    /** After a drag, move the center.
     */   
    public void mouseDragged(MouseEvent me) {
        if(me==null) return;
        if(!allowCenChange) return;
        boolean escapeBox=false;
        if(currentDataFrame==null) return;
        if (inTheCursor) {
            Point mousePoint = me.getPoint();
            // Occasionally, we get a mouse press with no coordinates.
            if(mousePoint==null) return;

            // Find the image coordinates, and compare to the rectangle
            if (!imageRect.contains(mousePoint)) {
                showRedLog("Cursor out of box!");
                escapeBox = true;
                return;
            } else if(escapeBox) {
                escapeBox = false;
                showLog("That's better, cursor back in box");
            }
            // get a copy of what the user did
            Point2D mouseDoublePoint = new Point2D.Double(me.getPoint().getX(),me.getPoint().getY());
            Point2D dataPoint =     
                currentDataFrame.getConversionCalculator().
                imToDatConvert(mouseDoublePoint);
            cursorPoint.setLocation(me.getPoint().getX(),me.getPoint().getY());
            // Don't listen for events:
            allowCenChange=false;            
            setCenters(dataPoint, mouseDoublePoint);
            currentDataFrame.getImagePanel().addCursor(mouseDoublePoint);
            centerChangeFlag = true;
            // Turn the prop box listeners/enablers back on.
            allowCenChange=true;
            notifyParent();
            if (verbose)showLog("Center Moved");
        }
    }

    /**@return the cursor point*/
    protected Point2D getCursorCenterFromData() {
        return cursorPoint;
    }

    /**Handle center prop box value changes.
     * @param pName name of the event cause.
     */
    public void propval(String pName, double pnum)
    {
        // Starts from the stored center, so editing one coordinate keeps the other.
        Point2D dataCen = getCenterFromData();
        double locXCen = dataCen.getX();
        double locYCen = dataCen.getY();
        if(pName.equals(shortXCenterString)) 
        {
            if(allowCenChange)
            {
                // In case propval generates more events - extremely odd to me, but that seems
                // to be the case.
                allowCenChange=false;
                // Clamped unless the center may leave the image. Writing it back shows the clamped
                // value in the field.
                locXCen=checkpos(pnum);
                setCenter(locXCen, locYCen);
                xCenProp.setVal(locXCen);
                allowCenChange=true;
            }
        }
        else
            if(pName.equals(shortYCenterString))
            {
                if (allowCenChange)
                {
                    allowCenChange=false;
                    locYCen=checkpos(pnum);
                    setCenter(locXCen, locYCen);
                    yCenProp.setVal(locYCen);
                    allowCenChange=true;
                }
            }
        // Runs whether or not the edit was accepted, so the cursor always matches the values used
        // here.
        currentDataFrame.getImagePanel().addCursor(currentDataFrame.
                getConversionCalculator().datToImConvert(new Point2D.Double(locXCen,locYCen)));
    }
    /**
     * @param cen in data coordinates
     */
    public void setCenter(Point2D cen) {
        // The fields are updated first, then the centralized setter stores the center.
        xCenProp.setVal(cen.getX());
        yCenProp.setVal(cen.getY());
        setCenter(cen.getX(),cen.getY());
    }
    /** Centralized routine for setting center
     * @param locx
     * @param locy
     */
    protected void setCenter(double locx, double locy) {
        boolean wasAllowed = allowCenChange;
        allowCenChange=false;
        Point2D cen = new Point2D.Double();
        cen.setLocation(locx,locy);
        Point2D imcen = currentDataFrame.getConversionCalculator().
        datToImConvert(cen);
        setCenters(cen,imcen);
        allowCenChange=wasAllowed;
        if(allowCenChange)
            currentDataFrame.getImagePanel().addCursor(imcen);
        centerChangeFlag = true;
        if (verbose)showLog("Center Moved");
    }

    /**
     * Receives the same point in data and in image coordinates.
     */
    abstract void setCenters(Point2D dataPoint, Point2D imPoint);

    public void setVerbose(boolean tf)
    {verbose = tf;}    

    public void notifyParent() {
        panelparent.notifyParent();
    }
    public void cleanup() {
        if(cleandone) return;
        cleandone = true;
        if (cenStart != null) cenStart.removeActionListener(this);
        if (cenDone != null)  cenDone.removeActionListener(this);
        if (xCenProp != null) xCenProp.cleanup();
        if (yCenProp != null)  yCenProp.cleanup();
        // insures we can't run if we're still vestigially listening
        currentDataFrame.getImagePanel().removeMouseListener(this);
        currentDataFrame.getImagePanel().removeMouseMotionListener(this);
        cenStart = null;
        cenDone = null;
        xCenProp = null;
        yCenProp = null;
        // checkFlags and mousePressed test cleandone first, because these references are null from
        // here on.
        currentDataFrame = null;
        panelparent = null;
    }
}
