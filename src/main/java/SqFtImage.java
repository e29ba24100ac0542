import java.awt.Graphics;
import java.awt.Point;
import java.awt.geom.Point2D;

import javax.swing.JFrame;

/**
* 	SqFtImage -- an extension of FcImage to include options to
*	pick up real, imaginary, etc. components of FT image, and to do complete FT
*/
public class SqFtImage extends FcImage
{	private static final long serialVersionUID = 130L;
	/**
	 * Pixels within this many of the image center are left out of the min/max, so the central term
	 * does not set the display range.
	 */
	private static final int CLOSETOCENTER = 10;
	private boolean abortFtFlag		= false;
	
	public SqFtImage(dataFrame parent, JFrame frame, int size) 
		{super(parent, frame, size);
		defaultSmallestDelta = .0001;// set this to the smallest reasonable delta for data (not for image)		
		}	
			
	/**
	 * Static: the last successful zoom and filter are shared by all instances. savedFilterType
	 * stays null until a transform succeeds.
	 */
	private static double savedZv = 0;
    private static String savedFilterType;
    
	/**
	 * The size argument is not used; the image is rebuilt at the current imagesize with the last
	 * zoom and filter.
	 */
	public boolean recreateImage(int size)
		{setUpParameters(currentDataFrame, thisFrame, imagesize);
		return doft(savedZv, savedFilterType);
		}
		
	public boolean doft(double zoom, String filterType)
    	{abortFtFlag = false;
    	zoomVal = zoom;
		SqData sqdata = currentDataFrame.getSqData();
		if (sqdata == null) return false;
		if (!sqdata.fileReadIn()) return false;
		dataSize = sqdata.getSize();
		if (dataSize<=0) return false;
					
		MappedData ftData = sqdata.getFtData(filterType);
	    if (ftData == null)
    		{if (!abortFtFlag) currentDataFrame.showRedLog("Fourier Transform Failed, Sorry");
    		return false;
    		}	 										
	    //process depends on zoom			
		dataSize = ftData.getNRow();
		Point dap = new Point();
	    // Data pixels per image pixel, e.g. 1024 data rows on a 512 image give 2.
	    double scalePrefactor = (double)dataSize/imagesize;
	    SqImageRemap dattoim = new SqImageRemap(1, scalePrefactor, true);
	    SqImageRemap imtodat = new SqImageRemap(1, scalePrefactor, false);
	    dattoim.setScaleFactor(scalePrefactor);
		//define equivalent points
		Point2D imageCenter = new Point2D.Double(imagesize/2., imagesize/2.);
		Point2D cenPoint = new Point2D.Double(dataSize/2., dataSize/2.);
		// Two image points one pixel apart are mapped into data space. Half their separation gives
		// the averaging box half-width. E.g. a 4-pixel separation gives idelta 2 and a 5×5 box, so
		// nval is 25.
		int itypical = imagesize/4;
		Point2D imPoint = new Point2D.Double(itypical,itypical);
		Point2D secondPoint = new Point2D.Double(itypical-1, itypical-1);		
		//set remapper
		imtodat.setInCenter(imageCenter);
		imtodat.setOutCenter(cenPoint);
		imtodat.setZoomVal(zoomVal);
		//got image to data -- compute difference in offsets
		Point2D datPoint = imtodat.convert(imPoint);
		Point2D secondDatPoint = imtodat.convert(secondPoint);
		int idelta = (int)((datPoint.getX() - secondDatPoint.getX())/2.);
		if (idelta<0) idelta = -idelta;
		int jdelta = (int)((datPoint.getY() - secondDatPoint.getY())/2.);
		if (jdelta<0) jdelta = -jdelta;
		double nval = (2*idelta + 1)*(2*jdelta + 1);
						
		fileMaxValue = -1.e6;
		fileAverageValue = 0.0;
		fileMinValue = 1.e6;
		int center = imagesize/2;
		for (int imj=0; imj<imagesize; imj++)
			{for (int imi=0; imi<imagesize; imi++)
				{if (abortFtFlag) return false;
				imPoint.setLocation(imi, imj);
				datPoint = imtodat.convert(imPoint);
				// Rounds to the nearest data pixel.
				int ix = (int)(datPoint.getX() + .5);
				int iy = (int)(datPoint.getY() + .5);
				
				int iilow = ix-idelta;				
				int iihigh = ix+idelta;
				int jjlow = iy-jdelta;
				int jjhigh = iy+jdelta;
				double sum = 0.;
				for (dap.y = jjlow; dap.y<=jjhigh; dap.y++)
					for (dap.x = iilow; dap.x<=iihigh; dap.x++)
						sum += ftData.getPoint(dap);
				sum = sum/nval; //non-integer; won't show very well
										
				floatImageBuffer[imj*imagesize + imi] = (float)sum;
				// Every pixel feeds the average, but only pixels outside the central square feed
				// the min/max.
				if (Math.abs(imi-center)>CLOSETOCENTER || Math.abs(imj-center)>CLOSETOCENTER)
					{if (fileMaxValue<sum) fileMaxValue = sum;
					if (fileMinValue > sum) fileMinValue = sum;
					}
				fileAverageValue += sum;
				}//end for imi
			}//end for imj
		fileAverageValue /= (double)(imagesize*imagesize);
		setSensibleScale(fileMinValue, fileAverageValue, fileMaxValue, defaultSmallestDelta);
		// The abort flag can be raised while the loop runs, so it is checked again before
		// coloring.
		if (abortFtFlag) return false;
		colorit();
		// Saved only after success, so recreateImage repeats the last transform that completed.
		savedZv = zoom;
		savedFilterType = new String(filterType);
		dataExist = true;
		return true;
		}//end doft
		
	public void writeMaxToBatch() {;}
	public void writeMinToBatch() {;}
	public void writeContrastToBatch() {;}
	
	/**
	 * The min and max passed in are overwritten by fileMinValue and fileMaxValue, and contrast is
	 * reset to 0.
	 */
	protected void setSensibleScale(double minToUse, double averageToUse, 
					double maxToUse, double smallestDelta)
		{scaleMaxValue = maxToUse;
		scaleMinValue = minToUse;	
    	minValue = minToUse;
    	averageValue = averageToUse;
	    maxValue = fileMaxValue;
	    minValue = fileMinValue;
        scaleMinValue = minValue;
		scaleMaxValue = maxValue;
		colorScale = 0;
		averageValue = fileAverageValue;	
		}//end setSensibleScale
		
	protected void drawTheData(Graphics g, boolean withOverlay)
		//just grabs image already set in image, ignores withOverlay
 		//treat as protected, called from parent's paintComponent only
		{try {g.drawImage(scaledImage, 0, 0, this);}
		catch (Exception e) {return;} //geometry may not be set yet
		}//end drawTheData
		
	protected void sqrecolor() //byte transfer version
		//implements color table
    	{int size = imagesize*imagesize;
		// Forces max above min. E.g. min -100 gives max -99, min 0 gives 1, min 50 gives 50.5.
		if (maxValue - minValue <= 0) //avoid zero denom, gets both real and int, in right order
			{if (minValue < 0) setMaxValue(0.99*minValue);
			else if (minValue == 0.) setMaxValue(1.);
			else setMaxValue(1.01*minValue);
			}
        // The top is 127 so that every scaled value fits a signed byte. E.g. with min 0 and max
        // 254, the value 127 maps to byte 63.
        double onetwentyseven = 127;
    	double scaleRange = onetwentyseven/(maxValue-minValue);    
		double valx;
        for (int i=0; i<size; i++)
        	{valx = scaleRange*(floatImageBuffer[i] - minValue);
        	if (valx>onetwentyseven) valx = onetwentyseven;
        	if (valx<0) valx = 0;
            byteBuffer[i] = (byte)valx;
        	}//end for i
      	mainRaster = getRaster(byteBuffer, imagesize, imagesize);
       	sqreimage();    
	}//end sqrecolor()
	
	/**
	 * Checked on every pixel of doft(), which then returns false.
	 */
	public void abortImageFt() {abortFtFlag = true;}
	
	public void sqReset()//provided for interface
		{
		}//end sqReset()
		
	public void cleanup()
		{if (cleandone) return;
		cleandone = true;
		currentDataFrame = null;
		currentDataFrame = null;
		floatImageBuffer = null;
		byteBuffer = null;
		scaledImage = null;
		mainRaster = null;	
		icmFalseColor = null;
		icmContour = null;
		sqcontour = null;
		zoomChooser = null;
		
		sqmath = null;
		r = null;
		g = null;
		b = null;
		maskImageBuffer = null;		
		
		cAction = null;
		thisFrame = null;
		}//end cleanup 
}
