import java.awt.geom.Point2D;

/**Adjusts the ChiOffset of the image. It is a ChiWidget using the
 * Crosshair version of the SelectionShape.
 */
public class SqChiOffset extends ChiWidget
{
    private static final long serialVersionUID = 733L;


    protected String getExplanString(){
        return new String("Adjust the crosshairs or text box so the vertical " +
                "and/or horizontal lines are aligned with interesting features in " +
                " your data");        
    }

    protected SqPopup getPopup() {
        return new SqPopup(chiStart, setChiOffset, "cm_chioffset.html");
    }

    protected SelectionShape getSelectionShape() {
        return SelectionShape.getCrosshairSelectionShape();
    }

    /**The SqDatum key value for the chiOffset.
     * @return its String.
     */
    protected String getChiOffsetString()
    {return "Chi Offset";}



    public SqChiOffset(dataFrame cdf, SqPanel parent)
    {
        super(cdf, parent);
    }

    /**The radius always changes with the cursor position; we use it for
     * calculating the chi.*/
    protected double currentRadius = 1.0;

    protected void  doMouseDraggedAction() {
        //  Cursor is in the cross-hair. Rotate.

        Point2D selectedPoint = selectionShape.getSelectedEndPoint();
        int endSelectedIndex = selectionShape.getSelectedIndex();
        SqData sqdata = currentDataFrame.getSqData();
        SqImage sqimage  = currentDataFrame.getImagePanel();
        if (selectedPoint != null && endSelectedIndex >= 0)
        {
            // here we're calculating the new chi offset
            Point2D qChiPoint = currentDataFrame.getConversionCalculator().ijToQChi(selectedPoint);
            // The radius follows the cursor, so the crosshair length tracks the drag.
            currentRadius = qChiPoint.getX();
            double chiValue = qChiPoint.getY();
            double officialOffset = sqdata.getChiOffset();
            // Handles sit 45 degrees apart, so the handle's offset is subtracted to make any
            // handle give the same result. For example, chi 100, official offset 10 and index 2
            // give 100 + 10 - 90 = 20. The loops bring the result into [-180, 180], so 200 becomes
            // -160.
            double cho = chiValue+officialOffset-(endSelectedIndex*45);
            while(cho>180.) cho-=360.;
            while(cho<-180.) cho+=360.;
            // The offset is committed only on mouse release. During the drag, the crosshair is
            // drawn relative to the committed offset.
            if(mouseReleaseFlag) {
                officiallySetChi(cho);
                // Once committed, the relative angle passed below becomes zero.
                officialOffset = cho;
            }
            setCrossHairLimits(cho-officialOffset,0.0,endSelectedIndex);
            sqimage.setShape(selectionShape);
            chiPropBox.setVal(cho);
            sqimage.repaintLater();
        }
        mouseDraggedFlag = false;
        mouseReleaseFlag = false;
    }

    /** Set the limits of the CrossHair.
     * @param chi
     * @param beta ignored.
     * @param index usually the endSelected index of the handle, or -1.
     */
    protected void setCrossHairLimits(double chi, double beta, int index)
    {
        selectionShape.setLimits(chi, 0.0, currentRadius, 0., index);
    }
    
    /** Reset the radius and the crosshair limits to their starting values.*/
    @Override
    protected void setDefaultStartingValues() {
        currentRadius = getSensibleRadius();
        setCrossHairLimits(0., 0., -1);
    }

    /**
     * Enable chi changes in the offset selection box.
     */
    protected void localChiChangeActions()
    {
        allowChiChange=true;
        chiPropBox.setVal(currentDataFrame.getSqData().getChiOffset());
        chiPropBox.editEnable();        
    }

    /**Handle chi prop box value changes
     * @param pName name of the event cause.
     */
    public void propval(String pName, double pnum)
    {
        if((allowChiChange)&&(pName.equals(getChiOffsetString())))
        {
            officiallySetChi(pnum);
            // A typed offset is official at once, so the crosshair has no relative angle left.
            setCrossHairLimits(0.0,0.0,selectionShape.getSelectedIndex());
            // Timer will catch up
            chiChangeFlag = true;            
        }
    }
}
