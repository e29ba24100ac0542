/*
 * Wizard step for the WAXS scale. It places a two-handle line on the image, horizontal or vertical
 * depending on the detector azimuth, and asks the user to drag the handles onto the smallest- and
 * largest-angle enabled Bragg rings. Presses and drags go to segmentShape, and checkLocalFlags
 * copies the dragged end into mousePoints. On moving on, localStartNextWizard rescales SqData's q
 * range until the q gap between the two points matches the gap between the two rings' reflection q
 * values. Image listeners are added or removed as the step gains or loses focus.
 */
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.geom.Point2D;

class SetWaxsScaleWizard extends SqFitCalibWizard implements MouseMotionListener{

	private static final long serialVersionUID = 100L;
	private SelectionShape segmentShape;
	private boolean shapeEnabledAlready=false;
	private double qLow;
	private double qHigh;
	/**
	 * Image-coordinate positions of the two handles; the indexes match segmentShape's selected
	 * index.
	 */
	Point2D[] mousePoints = new Point2D.Double[2];
	/**
	 * Set by mouseDragged, then consumed and cleared in checkLocalFlags.
	 */
	private boolean mouseDraggedFlag = false;
	private boolean isHorizontal=true;

	private SqLabel topLabel;
	private SqPopup scalePopup;

	
	public SetWaxsScaleWizard(){
		super();
	}
	
    protected void addWizardContent(){
    	
    	SqData sqdata = currentDataFrame.getSqData();

    	int size=currentDataFrame.getImagePanel().getImageSize();
    	int sizeOverThree=size/3;
    	int twoSizeOverThree=2*sizeOverThree;
    	int sizeOverTwo=size/2;

		// see if this is horizontal or vertical
    	double azimuth=sqdata.getDetectorAzimuth();
		// Makes the azimuth non-negative so the ranges below apply; values above 360 are not
		// reduced.
		while(azimuth<0){
			azimuth+=360;
		}
		// allow for a degree of tilt
		if(((azimuth>220.0)&&(azimuth<310.0))||((azimuth<130.0)&&(azimuth>40.0))){
			isHorizontal=false;
		}
		
		if(isHorizontal){	
			segmentShape = SelectionShape.getHorizontalPairSelectionShape();
			segmentShape.setLimits(sizeOverThree,twoSizeOverThree,sizeOverTwo,sizeOverTwo,-1);
			mousePoints[0]=new Point2D.Double(sizeOverThree,sizeOverTwo);
			mousePoints[1]=new Point2D.Double(twoSizeOverThree,sizeOverTwo);
		}else{
			segmentShape = SelectionShape.getVerticalPairSelectionShape();
			segmentShape.setLimits(sizeOverTwo,sizeOverTwo,sizeOverThree,twoSizeOverThree,-1);
			mousePoints[0]=new Point2D.Double(sizeOverTwo,sizeOverThree);
			mousePoints[1]=new Point2D.Double(sizeOverTwo,twoSizeOverThree);
		}
		
		// Now find the biggest and smallest enabled rings
		int nRing = sqParent.getNRing();

		// Scans up for the first enabled ring; if none is enabled, lowestIndex ends at nRing.
		int lowestIndex=0;
		while((lowestIndex<nRing)&&(!sqParent.getBraggRing(lowestIndex).getIsEnabled())){
			lowestIndex++;
		}
		
		int highestIndex = nRing-1;
		// Scans down for the last enabled ring, stopping at index 0.
		while((highestIndex>0)&&(!sqParent.getBraggRing(highestIndex).getIsEnabled())){
			highestIndex--;
		}
		
		// Fewer than two distinct enabled rings found (the indexes met or crossed), so fall back
		// to the first and last of all nRing rings; with only ring 2 enabled, both scans stop at
		// 2.
		if(lowestIndex>=highestIndex){
			lowestIndex=0;
			highestIndex=nRing-1;
		}
		
		qLow = sqParent.getBraggRing(lowestIndex).getReflectionQ();
		qHigh = sqParent.getBraggRing(highestIndex).getReflectionQ();

    	int yPosition=0;
    	
    	final String space="     ";

    	
    	topLabel = newLabel(" In this step we use two Bragg rings to set the approximate angular range",0,yPosition++,1);
     	scalePopup = new SqPopup(topLabel,"Set Detector Scale","cm_setwaxsscale.html");
		
    	newLabel(" Drag one cursor to lie on your smallest-angle ring, at ",0,yPosition++,1);
    	newLabel(space+sqParent.getBraggRing(lowestIndex).getQDTString(sqdata),0,yPosition++,1);
    	
    	newLabel(" Drag the other to lie of your largest-angle ring, at",0,yPosition++,1);
    	newLabel(space+sqParent.getBraggRing(highestIndex).getQDTString(sqdata),0,yPosition++,1);
      	
    }
    
	protected String getWizardTitle(){
    	return new String(calibrationString+"Set Approximate Scale");
	}

	public void localNotifyCancelled(){
		enableShape(false);
	}
	
	public void localBackButtonAction(){		
		enableShape(false);
	}
	
	/**
	 * Disabling first removes the listeners, so re-enabling does not register them twice.
	 */
	public void localSqReset(){
		enableShape(false);
		enableShape(true);
	}
	
	public void mouseMoved(MouseEvent me){
		return;
	}

    public void mousePressed(MouseEvent me){
		if(!checkGoodMouse(me)){
			return;
		}
		segmentShape.mousePressed(me.getPoint(),true);
		currentDataFrame.getImagePanel().setShape(segmentShape);
    }
    
    public void mouseDragged(MouseEvent me){
		if(!checkGoodMouse(me))
			return;
		mouseDraggedFlag=segmentShape.setMousePosition(me.getPoint(),true);
    }
     
	protected void localStartNextWizard(){
		enableShape(false);
	    SqConversionCalculator cc = currentDataFrame.getConversionCalculator();
		SqData sqdata = currentDataFrame.getSqData();
		
		// Starts from a tenth of getTki as the q range; maxQ caps later estimates at getTki/2.2.
		double oldQrange=sqdata.getTki()/10.0;
	    sqdata.setQRange(oldQrange);
	    double maxQ=sqdata.getTki()/2.2;


	    double ringUsedQ=sqParent.getBraggRing(sqParent.getSelectedRing()).getReflectionQ();
	    double verySmall=0.000000000000001;
		double dataDeltaQ=Math.abs(qHigh-qLow);
		// Converted once before the loop, so every pass measures the same two data points while
		// the geometry changes.
		Point2D dataMouseA = cc.imToDatConvert(mousePoints[0]); 
		Point2D dataMouseB = cc.imToDatConvert(mousePoints[1]);

		double newQrange=1.0;

		// Ten damped passes: each measures the q gap between the points, scales the range by ring
		// gap over measured gap, and then keeps 75% of that and 25% of the old range. For example,
		// old 10, ring gap 1.0 and measured 0.5 give 20, blended to 17.5. From the second pass
		// onward, the circle is reoptimised first.
		for(int i=0;i<10;i++){
			if(i>0){
				CircleOptimizer.OptimizeQCircle(currentDataFrame,sqParent.getControlPoint(),ringUsedQ);
			}
			double deltaQ=Math.abs(sqdata.getQ(dataMouseA)-sqdata.getQ(dataMouseB));
			// Floors the measured gap so the division cannot be by zero, and the range floor keeps
			// it positive.
			if(deltaQ<verySmall){
				deltaQ=verySmall;
			}	
			newQrange=oldQrange*dataDeltaQ/deltaQ;
			newQrange=0.75*newQrange+0.25*oldQrange;
			if(newQrange>maxQ){
				newQrange=maxQ;
			}
			if(newQrange<verySmall){
				newQrange=verySmall;
			}
		    sqdata.setQRange(newQrange);
			sqdata.recalc();
			oldQrange=newQrange;
		}
		notifyParent();	
		advanceToNextWizard();		
	}
	
	public void localExecuteFinishedAction(){
		enableShape(false);
	}
	
	protected void executeActionOrFocus(Object s){
	}

	protected void checkLocalFlags(){
		if(cleandone)
			return;
		
		// Enables the shape only on the first call; later re-enabling goes through
		// localNotifyReturned and localReGainFocus.
		if(!shapeEnabledAlready){
			shapeEnabledAlready=true;
			enableShape(true);
		}
		// Copies the selected end into mousePoints, resets the limits from both points and
		// redraws. If no end is selected, the flag stays set and the next call retries.
		if (mouseDraggedFlag){
			currentDataFrame.resetTimer();
			
			Point2D selectedPoint= segmentShape.getSelectedEndPoint();
			if(selectedPoint==null)
				return;
			int endSelectedIndex = segmentShape.getSelectedIndex();
			mousePoints[endSelectedIndex].setLocation(selectedPoint);
			segmentShape.setLimits(mousePoints[0].getX(),mousePoints[1].getX(),mousePoints[0].getY(),mousePoints[1].getY(),segmentShape.getSelectedIndex());
			currentDataFrame.getImagePanel().setShape(segmentShape);	
			mouseDraggedFlag = false;
		}
	}
	
	public void localNotifyReturned(){
		enableShape(true);
	}

	public void localReGainFocus(){
		enableShape(true);
	}
	
	/**
	 * False clears the region and detaches the listeners. True attaches them only while the frame
	 * is visible, so a hidden step receives no image mouse events. The image is repainted in
	 * either case.
	 */
	private void enableShape(boolean tf){
		SqImage image=currentDataFrame.getImagePanel();
		if(!tf){
			image.regionDisable();
			image.removeMouseListener(this);
			image.removeMouseMotionListener(this);
		}else if (thisFrame.isVisible()) {    	    
			image.setShape(segmentShape);
			image.addMouseListener(this);
			image.addMouseMotionListener(this);
		}
		image.repaintLater();
	}
	
	protected void localCleanup(){
		if(topLabel!=null){
			topLabel.removeMouseListener(scalePopup);
		}
		currentDataFrame.getImagePanel().removeMouseListener(this);
		currentDataFrame.getImagePanel().removeMouseMotionListener(this);
		topLabel=null;
		scalePopup=null;
		segmentShape=null;
		scalePopup=null;
	}
	
}
