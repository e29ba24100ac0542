import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 *  GUI window for flat field correction calculations
 *
 */

public class FlatFieldCalculator extends SqGlassFrame {
    
    /**
     * Serial version UID.
     */
    private static final long serialVersionUID = 80L;

    /**
     * Panel to collect controls.
     */
    private GriddedPanel fieldPanel;
    
    /**
     * Progress bar for calculations.
     */
    private SqProgress calcProgress;
    
    /**
     * flag that new data should be opened.
     */
    private boolean browseFlag = false;

    /**
     * flag that correction calculation be added from existing file and this set of parameters.
     */
    private boolean calculateFlag = false;

    /**
     * flag that current correction calculation be saved.
     */
    private boolean saveFlag = false;
    
    /**
     * flag that calculation and current average be reset.
     */
    private boolean resetFlag = false;
    
    /**
     * flag that current correction calculation be applied to currently loaded file and displayed.
     */
    private boolean applyFlag = false;
    
    /**
     * Field with current x-center.
     */
    private SqNumField xCenField;
    
    /**
     * Field with current y-center.
     */
    private SqNumField yCenField;
    
    /**
     * Minimum radius for consideration in the calculation.
     */
    private SqNumField minRadiusField;
    
    /**
     * Minimum value of a point on the ring.
     */
    private SqNumField minRingValField;
    
    /**
     * Maximum value of a point to be correted.
     */
    private SqNumField maxValField;
    
    /**
     * Thickness of the ring (plus and minus that is
     * included in the average
     */
    private SqNumField ringThickField;
    
    /**
     * The raw summed values in each pixel position.
     */
    private MappedData pixelData;
    
    /**
     * The average of the pixels around the ring.
     */
    private MappedData ringData;
    
    /**
     * The number of points with correction values in the cumulative data.
     */
    private int nCorrectionPoints=0;
    
    /**
     * The sum of all the correction in the points.
     */
    private double sumVals=0.0;
    
    /**
     * The sum of the squares of the correction in the points.
     */
    private double sumSquaredVals=0.0;
    
    /**
     * The maximum correction value: used for statistics.
     */
    private double maxCorrectionVal;
    
    /**
     * The minimum correction value: used for statistics.
     */
    private double minCorrectionVal;
    
    /**
     * Text area for text messages: statistics, warnings, etc.
     */
    private SqTextArea statisticsArea;
    
    /**
     * Handle on the sqformat for using it.
     */
    SqFormat sqformat;
    
    /**
     * Builds the control panel, logs STARTFLATFIELD to the batch file and then allocates the
     * summing maps through resetData. If no readable file is loaded yet, pixelData and ringData
     * stay null until a later reset.
     */
    public FlatFieldCalculator(dataFrame cdf) {
        super("Flat Field Calculation",FramePositionRepository.flatFieldOffset,
        		new Dimension(FramePositionRepository.flatFieldWidth,FramePositionRepository.flatFieldHeight),
        		0,   //resizeable or not
        		true,  //iconifiable
                "Flat Field Calculation",  //name for help menu
                cdf,  //data frame containing
                true,   //to be set in the menu list
                true); // show close button
        fieldPanel=new GriddedPanel();

        // size down for sub panes from bottom of the window
		int panelHeight=FramePositionRepository.flatFieldHeight;
		if (!cdf.isMac()) {
			panelHeight -= FramePositionRepository.pcTabbedPaneSpaceBottom;
		} else {
			panelHeight -= FramePositionRepository.macTabbedPaneSpaceBottom;
		}
        fieldPanel.setBounds(0,0,
        		FramePositionRepository.flatFieldWidth,panelHeight);
        fieldPanel.setFill(17);
        fieldPanel.setWeight(0.3,0.3);
        fieldPanel.setInsets(new Insets(1,1,1,1));
        int ypos=0;
        
        SqJButton browseButton=new SqJButton("New File","Open New File to Analyze");
        ActionListener browseButtonListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            browseFlag=true;
            }
        };
        browseButton.addActionListener(browseButtonListener);
        fieldPanel.addComponentAtPositionAndWidth(browseButton,0,ypos++,1);
        
        String beamCen="Position of Beam Center";
        fieldPanel.addComponentAtPositionAndWidth(new SqLabel("X-cen",beamCen),0,ypos,1);
        xCenField=new SqNumField(512.0,2,"X-center","512.0000",true);
        fieldPanel.addComponentAtPositionAndWidth(xCenField,1,ypos,1);
        fieldPanel.addComponentAtPositionAndWidth(new SqLabel("Y-cen",beamCen),2,ypos,1);
        yCenField=new SqNumField(512.0,2,"Y-center","512.0000",true);
        fieldPanel.addComponentAtPositionAndWidth(yCenField,3,ypos++,1);
        
        fieldPanel.addComponentAtPositionAndWidth(new SqLabel("Minimum radius","Minimum minimum radius to evaluate around beam center"),0,ypos,1);
        minRadiusField=new SqNumField(20.0,2,"Radius","0.0000",true);
        fieldPanel.addComponentAtPositionAndWidth(minRadiusField,1,ypos,1);
        fieldPanel.addComponentAtPositionAndWidth(new SqLabel("Minimum ring value","Minimum value for a point on the ring"),2,ypos,1);
        minRingValField=new SqNumField(5.0,2,"Minimum","0.0000",true);
        fieldPanel.addComponentAtPositionAndWidth(minRingValField,3,ypos++,1);

        fieldPanel.addComponentAtPositionAndWidth(new SqLabel("Maximum calibration value","Maximum value for the point being calibrated"),0,ypos,1);
        maxValField=new SqNumField(999.0,2,"Maximum","99999.0",true);
        fieldPanel.addComponentAtPositionAndWidth(maxValField,1,ypos++,1);

        fieldPanel.addComponentAtPositionAndWidth(new SqLabel("Ring thickness","+/- ring thickness ini pixels"),0,ypos,1);
        ringThickField=new SqNumField(1.0,2,"Thickness","99999.0",true);
        fieldPanel.addComponentAtPositionAndWidth(ringThickField,1,ypos++,1);
        

        SqJButton calculateButton=new SqJButton("Calculate",
            "Calculate flat field for this file and add to previous");
        ActionListener calculateButtonListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            calculateFlag=true;
            }
        };
        calculateButton.addActionListener(calculateButtonListener);
        fieldPanel.addComponentAtPositionAndWidth(calculateButton,0,ypos,1);
        
        SqJButton saveButton=new SqJButton("Save","Save calculated flatfield");
        ActionListener saveButtonListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            saveFlag=true;
            }
        };
        saveButton.addActionListener(saveButtonListener);
        fieldPanel.addComponentAtPositionAndWidth(saveButton,2,ypos++,1);
        
        SqJButton resetButton=new SqJButton("Reset",
            "Start over with new flatfield");
        ActionListener resetButtonListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
            resetFlag=true;
            }
        };
        resetButton.addActionListener(resetButtonListener);
        fieldPanel.addComponentAtPositionAndWidth(resetButton,0,ypos,1);
        
        SqJButton applyButton=new SqJButton("Apply","Apply calculation to currenht file");
        ActionListener applyButtonListener = new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                applyFlag=true;
            }
        };
        applyButton.addActionListener(applyButtonListener);
        fieldPanel.addComponentAtPositionAndWidth(applyButton,2,ypos++,1);
        
        calcProgress=new SqProgress();
        fieldPanel.addComponentAtPositionAndWidth(calcProgress,0,ypos++,6);
        statisticsArea=new SqTextArea();
        statisticsArea.setEditable(true);
        statisticsArea.setFont(SqFont.medFont);
        Dimension mh=FramePositionRepository.flatFieldMessageSize;
        statisticsArea.setPreferredSize(mh);
        statisticsArea.setMinimumSize(mh);
        fieldPanel.addComponentAtPositionAndWidth(statisticsArea,0,ypos++,5);
        fieldPanel.addComponentAtPositionAndWidth(new SqLabel("     ","     "),0,ypos++,1);
        fieldPanel.addSpaceAtBottomRight();
        getContentPane().add(fieldPanel);
        writeToBatch("STARTFLATFIELD");
        resetData();
    }
    
    /** 
    * Enable this window for data to be added.
    *    Enable everything and set this window to the front of the 
    *    focus order.
    */
    public void enableWindow() 
    {
        hideWindow();
        implementThisWindow(true);
        setVisible(true);
    }

    /** 
     * write command to the batch file.
     */
    private void writeToBatch(String s) 
    {
        currentDataFrame.writeToBatch(s);
    }
    
    private boolean cleandone=false;
    
    /** 
     * Check all the flags that show if a button was pressed
     * and carry out the requested action.
     */
    public void checkFlags() 
    {
        // After cleanup no action runs, and any pending flags stay set.
        if (cleandone) return;
    	if (browseFlag || calculateFlag || 
    			saveFlag || resetFlag || applyFlag) {
    		currentDataFrame.resetTimer();
    	}
        // When several buttons were pressed since the last poll, the actions run in this order:
        // open, calculate, save, reset, apply. A newly opened file is therefore the one the
        // calculation uses.
        if (browseFlag) {
            currentDataFrame.getFileDiag().openSingleFile();
            browseFlag=false;
        }
        if (calculateFlag) {
            doCalculation();
            // Each flag is cleared only after its action returns. A press of the same button
            // during the action is dropped.
            calculateFlag=false;
        }
        if (saveFlag) {
            saveFlatField();
            saveFlag=false;
        }
        if (resetFlag) {
            resetData();
            resetFlag=false;
        }
        if (applyFlag) {
            applyCorrection();
            applyFlag=false;
        }
    }
    
    /**
     * Show a red log and pase for a few seconds.
     */
    public void showRedLogSlowly(String mesg) {
    	currentDataFrame.showRedLog(mesg);
    	try {
    		// Blocks the calling thread for 4 s so the red message can be read. An interrupt ends
    		// the wait early.
    		Thread.sleep(4000);
    	} catch (InterruptedException ie) {
    		//nothing to do
    	}
    }
    
    /**
     * Apply the existing correction to the current file.
     */
    public void applyCorrection() 
    {
        // Statistics are cleared so the displayed numbers cover only this pass over the image.
        resetStatistics();
        SqData sqdata=currentDataFrame.getSqData();
        if (!sqdata.testFileReadable()) {
            showRedLogSlowly("no file");
            return;
        }
        sqformat=sqdata.getFormat();
        int size=sqformat.getSize();
        Point pcalc=new Point();
        double correction=1.0;
        // The loaded image is changed in place. Each pixel is multiplied by its factor: points
        // never accumulated keep factor 1.0, and points stored as masked get 0. The maps must be
        // at least size by size.
        for (pcalc.y=0;pcalc.y<size;pcalc.y++)
        for (pcalc.x=0;pcalc.x<size;pcalc.x++) {
            correction=getCorrection(pcalc);
            sqformat.putPoint(pcalc,(float) (sqformat.getPoint(pcalc)*correction));
        }
        // Derived data of the file is rebuilt after its pixels change.
        sqdata.recalc(true);
        currentDataFrame.sqReset();
        displayStatistics();
        writeToBatch("APPLYFLATFIELDCORRECTION");
    }
    
    /**
     * Reset the statistics.
     */
    private void resetStatistics() {
        nCorrectionPoints=0;
        sumVals=0.0;
        sumSquaredVals=0.0;
        // Sentinels chosen so the first real value replaces both the maximum and the minimum.
        maxCorrectionVal=-1.0e20;
        minCorrectionVal=1.0e20;
    }
    
    /**
     * Display the current statistics
     */
    private void displayStatistics() {
        if (nCorrectionPoints<=0) {
            showRedLogSlowly("no points in data base");
            return;
        }
        double averageVals=sumVals/nCorrectionPoints;
        double averageSquared=sumSquaredVals/nCorrectionPoints;
        // Population standard deviation as sqrt(mean of squares minus square of mean). Correction
        // values 1 and 3 give a mean of 2, a mean square of 5 and a stdev of 1.
        double stdev=Math.sqrt(averageSquared-averageVals*averageVals);
        SqNumberFormatter sqf=new SqNumberFormatter(4);
        statisticsArea.setText("Average = "+sqf.format(averageVals)+" stdev = "+
            sqf.format(stdev)+" \nmax = "+sqf.format(maxCorrectionVal)+" min = "+
                sqf.format(minCorrectionVal));
    }
    
    /**
     * Get the correction factor for a certain point.
     */
    private double getCorrection(Point pt) {
        double ringVal=ringData.getPoint(pt);
        double pointVal=pixelData.getPoint(pt);
        // A negative accumulated value is a mask mark written by doCalculation, so the pixel is
        // zeroed.
        if (pointVal<0) return 0.0;
        // With no accumulated data or no ring average there is no ratio, so the pixel is left
        // unchanged and kept out of the statistics.
        if (pointVal==0 || ringVal<=0.0) return 1.0;
        // Ratio of summed ring averages to summed pixel values over all calculated files. For
        // example, pixel sums of 200 and ring sums of 220 give 1.1.
        double val=ringVal/pointVal;
        sumVals+=val;
        sumSquaredVals+=val*val;
        ++nCorrectionPoints;
        if (val<minCorrectionVal) minCorrectionVal=val;
        if (val>maxCorrectionVal) maxCorrectionVal=val;
        return val;
    }
    
    /**
     * Save the flat field calculation.
     */
    public void saveFlatField() 
    {
        SqFile sqfile=currentDataFrame.getSqFile();
        // A false return means no file was chosen or it could not be opened.
        if (sqfile.openWriteFile("Saving FlatField...",null,"flatfield",".tif")) {
            saveFlatField(sqfile.getFileName());
            return;
        }
        showRedLogSlowly("Save failed");

    }
    
    /**
     * Save the current calculated flat field correction to a certain file.
     */
    public void saveFlatField(String name) {
        resetStatistics();
        SqData sqdata=currentDataFrame.getSqData();
        if (!sqdata.testFileReadable()) {
            showRedLogSlowly("no file");
            return;
        }
        sqformat=sqdata.getFormat();
        int size=sqformat.getSize();
        // Square floating-point map the size of the current image, holding one correction factor
        // per pixel.
        FormatMaker fma=new FormatMaker(size,true);
        MappedData correctionData=fma.getNewData();
        Point pcalc=new Point();
        for (pcalc.y=0;pcalc.y<size;pcalc.y++)
        for (pcalc.x=0;pcalc.x<size;pcalc.x++) {
            correctionData.putPoint(pcalc,(float) getCorrection(pcalc));
        }
        displayStatistics();
        TiffSaverUtility tsu=new TiffSaverUtility();
        // The image padding is passed along with the correction map.
        tsu.saveFlatField(name,correctionData,size,sqformat.getXPad(),sqformat.getYPad());
        // The name is quoted so a path with spaces stays one batch argument.
        writeToBatch("SAVEFLATFIELD  \""+name+"\" ");
    }
    
    /**
     * Reset the stored data.
     */
    public void resetData() {
        SqData sqdata=currentDataFrame.getSqData();
        // Without a readable file the old maps are kept and nothing is logged.
        if (!sqdata.testFileReadable()) {
            showRedLogSlowly("no file");
            return;
        }
        sqformat=sqdata.getFormat();
        int size=sqformat.getSize();
        // Old maps are released before new, zero-filled ones take their place.
        if (pixelData!=null) {
            pixelData.cleanup();
        }
        if (ringData!=null) {
            ringData.cleanup();
        }
        FormatMaker fma=new FormatMaker(size,true);
        pixelData=fma.getNewData();
        ringData=fma.getNewData();
        writeToBatch("RESETFLATFIELD");
    }
    
    /**
     * For this one, do the calculation using the parameters in the fields.
     */
    public void doCalculation() {
        double xcen=xCenField.getDoubVal(512.0);
        double ycen=yCenField.getDoubVal(512.0);
        double minRadius=minRadiusField.getDoubVal(0.0);
        double minForRing=minRingValField.getDoubVal(0.0);
        double maxVal=maxValField.getDoubVal(1000.0);
        double ringThick=ringThickField.getDoubVal(1000.0);
        
        doCalculation(xcen,ycen,minRadius,minForRing,maxVal,ringThick);
    }
    
    private double radiusIncrement=1.0;
    int xPosition=230;
    int yPosition=930;
    
    /**
     * Do a flat field calculation for the currently selected file at this position and ring thickness.
     *
     *@param xcen the center of the beam in x, may be fractional.
     *@param ycen the center of the beam in y, may be fractional.
     *@param minRadius the minimum radius from the center to count in ring.
     *@param minForRing the minimum value for a point on the ring to stay in the average.
     *@param maxVal the maximum value for a point to stay in the average, default=1000.
     *@param ringThick the total thickness of the ring in pixels.
     */
    public void doCalculation(double xcen,double ycen,double minRadius,double minForRing,double maxVal,double ringThick) 
    {
        // Half the thickness goes on each side of the radius. A thickness of 2 samples radii r-1
        // to r+1.
        radiusIncrement=ringThick/2.0;
        SqData sqdata=currentDataFrame.getSqData();
        if (!sqdata.testFileReadable()) {
            showRedLogSlowly("no file");
            return;
        }
        // The fields are rewritten so a call from a batch file shows the values actually used.
        xCenField.resetValue(xcen);
        yCenField.resetValue(ycen);
        minRadiusField.resetValue(minRadius);
        minRingValField.resetValue(minForRing);
        maxValField.resetValue(maxVal);
        ringThickField.resetValue(ringThick);
        sqformat=sqdata.getFormat();
        int size=sqformat.getSize();
        if (pixelData==null || ringData==null) {
            FormatMaker fma=new FormatMaker(size,true);
            pixelData=fma.getNewData();
            ringData=fma.getNewData();
        }
        Point pcalc=new Point();
        Point pring=new Point();
        calcProgress.setValue(0);
        int dxplus,dxminus;
        double radius,pointVal,dy,dx,dyy,sumRing,radiusSquared,radiusMinus,radiusMinusSquared,radiusPlus,radiusPlusSquared;
        int nRing;
        pointVal=0.0;
        int ringYMin,ringYMax;
        for (pcalc.y=0;pcalc.y<size;pcalc.y++)
        {
            // Progress is refreshed every 25 rows as an integer percent. For size 1024 and row 500
            // this gives 48.
            if (pcalc.y%25==0) calcProgress.setValue(100*pcalc.y/size);
            for (pcalc.x=0;pcalc.x<size;pcalc.x++) {
                dx=pcalc.x-xcen;
                dy=pcalc.y-ycen;
                radiusSquared=dx*dx+dy*dy;
                radius=Math.sqrt(radiusSquared);
                // inner and outer radius to calculate average over the ring
                // note that r_plus^2=radius^2+2*radius*delta+delta^2
                //           r_minus^2=radius^2-2*radius*delta+delta^2
                radiusPlus=radius+radiusIncrement;
                radiusPlusSquared=radiusPlus*radiusPlus;
                radiusMinus=radius-radiusIncrement;
                if (radiusMinus<=0.0) radiusMinus=0.0;
                radiusMinusSquared=radiusMinus*radiusMinus;
                boolean findRingPoint=true;
                pointVal=sqformat.getPoint(pcalc);
                // Values below -0.5 mark masked pixels. The mark overwrites the summed value,
                // which makes getCorrection return 0 for this pixel.
                if (pointVal<-0.5) { // masked point
                    pixelData.putPoint(pcalc,(float) (pointVal));
                    findRingPoint=false;
                }
                else if (pointVal>maxVal) {
                    findRingPoint=false;
                }
                // Points at or inside minRadius are never calibrated.
                if (radius<=minRadius) {
                    findRingPoint=false;
                }
                if (findRingPoint) {
                     // Rows that can hold ring points, limited to the image. ringYMax is
                     // exclusive.
                     ringYMin=(int) Math.floor(ycen-radiusPlus);
                     if (ringYMin<=0) ringYMin=0;
                     ringYMax=(int) Math.ceil(ycen+radiusPlus);
                     if (ringYMax>size) ringYMax=size;
                     sumRing=0.0;
                     nRing=0;
                     dxplus=0;
                     dxminus=0;
                     for (pring.y=ringYMin;pring.y<ringYMax;pring.y++) {
                         dyy=pring.y-ycen;
                         dyy=dyy*dyy;
                         // Rows beyond the outer radius hold no ring points.
                         if (dyy>radiusPlusSquared) continue;
                         // Half-widths of the annulus on this row. At the centre row with radii
                         // 10.5 and 9.5, the offsets run from 10 to 11 on each side. Rows outside
                         // the inner circle use the full chord from offset 0.
                         dxplus=(int)Math.round(Math.sqrt(radiusPlusSquared-dyy));
                         if (dyy>radiusMinusSquared) dxminus=0;
                         else dxminus=(int)Math.round(Math.sqrt(radiusMinusSquared-dyy));
                         // Each offset samples one point left and one point right of the centre
                         // column.
                         for (int xring=dxminus;xring<=dxplus;xring++) {
                            pring.x=(int)(xcen-xring);
                            // Leaves the point being calibrated out of the left-hand ring sample.
                            if (!(pring.x==pcalc.x && pring.y==pcalc.y) &&
                                pring.x>=0 && isGoodPoint(pring,minForRing,maxVal)) {
                                sumRing+=sqformat.getPoint(pring);
                                ++nRing;
                            }
                            pring.x=(int)(xcen+xring);
                            if (pring.x<size && isGoodPoint(pring,minForRing,maxVal)) {
                                sumRing+=sqformat.getPoint(pring);
                                ++nRing;
                            }
                        }
                     }
                     // With no ring points, sumRing stays 0 and is then tested against minForRing.
                     if (nRing>0) sumRing/=(nRing);
                     if (sumRing<minForRing) continue;
                     if (pointVal<=0.0) continue;
                     // The pixel must exceed the ring mean less two square roots of it. A ring
                     // mean of 100 needs a pixel above 80.
                     if (pointVal>getMinForPoint(sumRing)) {
                         // Sums build up across calculations until reset, so several files can be
                         // combined.
                         pixelData.putPoint(pcalc,(float) (pixelData.getPoint(pcalc)+pointVal));
                         ringData.putPoint(pcalc,(float) (ringData.getPoint(pcalc)+sumRing));
                     }
                }
            }
        }
        calcProgress.setValue(100);
        // Records the parameters actually used so the batch file can repeat the calculation.
        writeToBatch("CALCULATEFLATFIELD "+xcen+" "+ycen+" "+minRadius+" "+minForRing+" "+maxVal+" "+ringThick);
    }
    
    /**
     * Check whether this point is within the value limits and that
     * neither it nor its neighbours are masked.
     */
    private boolean isGoodPoint(Point pring,double minForRing,double maxVal) {
        double centerVal=sqformat.getPoint(pring);
        // A ring point must lie within [minForRing, maxVal].
        if (centerVal<minForRing) return false;
        if (centerVal>maxVal) return false;
        int size=sqformat.getSize();
        // The 3x3 neighbourhood is limited to the image edges. Any masked pixel in it rejects the
        // ring point.
        int xlow=pring.x-1;
        if (xlow<0) xlow=0;
        int xhigh=pring.x+1;
        if (xhigh>=size) xhigh=size-1;
        int ylow=pring.y-1;
        if (ylow<0) ylow=0;
        int yhigh=pring.y+1;
        if (yhigh>=size) yhigh=size-1;
        Point testPoint=new Point(0,0);
        for (testPoint.x=xlow;testPoint.x<=xhigh;++testPoint.x)
        for (testPoint.y=ylow;testPoint.y<=yhigh;++testPoint.y) {
            if (sqformat.getPoint(testPoint) < -0.5) return false;
        }
        return true;
    }
    
    /**
     * get the minimum value of a point needed for the input avergae ring value to be
     * used in the calibration.
     */
    private double getMinForPoint(double ringaverage) {
        // For ring averages of 4 or less, any positive pixel qualifies.
        if (ringaverage<=4.0) return 0.0;
        return ringaverage-2.0*Math.sqrt(ringaverage);
    }

    /**
     * Clean up so that this can be destroyed.
     */
    public void cleanup()
    {
        // Repeated calls do nothing after the first.
        if (cleandone) return;
        cleandone=true;
        currentDataFrame=null;
        fieldPanel.removeAll();
        fieldPanel=null;
    }

}
