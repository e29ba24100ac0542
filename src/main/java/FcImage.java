import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 *
 * Abstract class for various false color image drawing and writing classes.
 */

public abstract class FcImage extends imageJpanel
{
	private static final long serialVersionUID = 15L;
	
	// Used here and in subclasses a lot.
	protected static final int NOSCALE = -1;
	public static final int LINEARSCALE = 0;
	public static final int LOGSCALE = 1;

	// maximum and minimum values for the image color scale, as set from the incoming data
	protected double fileMaxValue = 0.0;
	protected double fileMinValue = 0.0;
	protected double fileAverageValue = 0.0;
	
	// maximum and minimum values for the image color scale, as used in the current display
	protected double maxValue = 0.0;
	protected double minValue = 0.0;
	protected double averageValue = 0.0;
	
	// Stores the high/low values for freezing a particular image on screen, or reinterpreting it.
	protected double scaleMaxValue = 0.0;
	protected double scaleMinValue = 0.0;

	// contrast factor applied around the middle of the color map
	protected double contrastValue = 1.0;

	// float array, ints as casted to floats for display 
	// NOTE: Generally, the easiest way to set a new value to be imaged ends up being:
	//  floatImageBuffer[datum index] = new value of datum
	//  colorit()
	//  imageEnabledPanel.repaint();
	//  possibly threaded versions as well
	protected float[] floatImageBuffer;

	// Byte array of mixed sign data in 0 to 255, the form finally colorized by Java
	protected byte[] byteBuffer;

	// this is the same data as byte_buffer, but scaled to image size
	protected Image scaledImage;

	// main data raster
	protected WritableRaster mainRaster;

	// Standard false color image conversion color model.
	// Second is to handle contoured images.
	protected IndexColorModel icmFalseColor;
	protected IndexColorModel icmContour;

	// the color combination currently in use to display the spiral and image.
	protected int currentColor = 0;

	// Shared with subclasses:
	// dataSize is number of pixels on side of image
	// zoomVal handles the zooming of the image
	protected int dataSize = 0;
	protected double zoomVal = 1.0;

	// true if data has been loaded and a colorit() call made
	// does not guarantee image if enableFciDisplay is turned off
	protected boolean dataExist = false;

	// Scale is 0 for linear color scale and 1 for logarithmic
	// -1 value to force repaint for zooming purposes.
	protected int colorScale = LINEARSCALE;
	protected int oldColorScale = -1;

	//  ----- thread management ---
	protected SwingWorker imageWorker;  // see sqreimage in each of the subclasses.
	protected boolean beQuietImZooming = false;// when set, the running worker is waited for instead of interrupted
	protected boolean contourMode = false;// go to contoured version
	protected SqContour sqcontour; //initialized when needed only
	protected ZoomChooser zoomChooser; // Same story: created when needed
	protected SqMath sqmath = new SqMath();

	// --- end thread management ---

	// used to turn off threaded things temporarily as needed in calculations and command operations
	protected boolean allowThreadedCalculations = true;  

	// The false color image calculation uses these.  Everybody else should use their more symbolic names
	protected static final int TWOFIFTYSIX = 256;
	protected static final int TWOFIFTYFIVE= 255;
	protected static final int ONETWENTYEIGHT = 128;
	// default color arrays
	protected byte[] r = new byte[TWOFIFTYSIX]; // Temporary storage for color triples in
	protected byte[] g = new byte[TWOFIFTYSIX]; // color map creation
	protected byte[] b = new byte[TWOFIFTYSIX];

	
	// and this is used in setting linear image scales.
	protected double defaultSmallestDelta = 0.1;

	// used to decide whether to skip image painting on a pass (to save time while threading)
	protected boolean enableFciDisplay = true;

	// size of displayed image.
	// Also used by subclasses in figuring data arrays. 
	protected int imagesize = 0;

	// size of array to hold all pixels.
	// used by anything with data sets.
	protected int buffersize = 0;
	protected boolean[] maskImageBuffer; // false for ok pixel, true for masked pixel.

	// lets colorrescale pick a new display range automatically
	protected boolean autoRecalcEnabled = true;

	// used in colorrescale to know whether or not to bother redoing stuff
	protected boolean zoomHasBeenRedone = true;

	// don't draw twice.
	// Makes no sense to repaint before this is true
	private boolean alreadyDrawn = false;

	// geometrical center of the image.
	protected Point2D trueImageCenter = new Point2D.Double();

	/**
	 * setUpParameters sees alreadyDrawn as false here, so the spiral and the Ctrl-C setup run only
	 * during this first setup. Later calls skip them.
	 */
	public FcImage(dataFrame parent, JFrame frame, int size)
	{
		setUpParameters(parent, frame, size);
		alreadyDrawn = true;
	} 

	protected void setUpParameters(dataFrame parent, JFrame frame, int size)
	{
		currentDataFrame = parent;
		thisFrame = frame;
		imagesize = size;
		buffersize = imagesize*imagesize;

		maskImageBuffer = new boolean[buffersize];
		floatImageBuffer = new float[buffersize];
		byteBuffer = new byte[buffersize];
		// assume new images are square for the time being
		imageWidth = imagesize;
		imageHeight = imagesize;
		
		// For example, a 512 pixel image has its center at (256.0, 256.0).
		trueImageCenter = new Point2D.Double(imageWidth/2.0,imageHeight/2.0);
		// put up the default color image
		setColorImage(0); // default, red.
		if(alreadyDrawn==false)
		{
			drawSpiral();
			setUpCtrlC();
		}
		alreadyDrawn = true;
	}

	public byte[] getByteBufferCopy()
	{
		// Copies the first buffersize bytes, so later writes to byteBuffer do not reach the copy.
		byte[] bufferCopy = new byte[buffersize];
		for (int i=0; i<buffersize; i++)
			bufferCopy[i] = byteBuffer[i];
		return bufferCopy;
	}
	
	// This is the main thing that distinguishes the imageJpanel subclasses
	abstract void drawTheData(Graphics g, boolean withOverlay);

	@Override
	public void drawOnGraphicsImage(Graphics g, boolean withOverlay)
	{
		drawTheData(g, withOverlay);
	}

	// spiral is generic enough to belong here
	protected void drawSpiral()
	{
		byte[] tempData = new byte[buffersize];
		int val;
		double dx,dy,r, x;
		double p;
		int halfsize = imagesize/2;
		for(int i=0;i<imagesize*imagesize;i++)
		{
			// These are pixel offsets from the center. r reaches 256 at halfsize and x runs from 0
			// to 2 around the angle, so p grows both outward and around, which gives the spiral.
			dx = (i%imagesize)-halfsize; dy = (i/imagesize)-halfsize;
			r = 256.0*Math.sqrt(dx*dx+dy*dy)/halfsize;
			x = (1+Math.atan2(-dy, dx)/Math.PI);
			p = r+256.0*x;
			val = (int)p/4;
			// Don't be surprised if this sets dc pixel to nonzero intensity.
			val = Math.abs(127 - Math.abs(2*val - 127));
			val = 4*val/5;
			tempData[i] = (byte) contrastedValue(val);
		}

		// This should be fine, since colors are preset by constructor asking to setColorImage earlier
		scaledImage = setBuffer(tempData, imagesize, imagesize, false);
		repaintLater();
	}

	// Used to turn off all the work in here when the image is not shown
	public void setImageEnabled(boolean enabled) 
	{
		// The spiral is drawn before disabling, so the hidden panel holds the spiral rather than
		// old data.
		if(!enabled) drawSpiral();
        enableFciDisplay = enabled;
		setVisible(enabled);
		
		// The main image sits in the main window, which stays on screen with its tabs.
		if (thisFrame != currentDataFrame) thisFrame.setVisible(enabled);
	}

	public boolean getImageEnabled() {return enableFciDisplay;}

	public int getImageSize() {return imagesize;}
	
	private void setColorImage() {setColorImage(currentColor);}
	
	public int getColorImage() {return currentColor;}

	/**
	 * Builds the false color map.
	 * @param ncolor 0 to 5 pick a three-step color ramp with the channels permuted, 6 gives a grey ramp
	 * with a blue-tinted upper half, anything else an inverted grey ramp.
	 */
	public void setColorImage(int ncolor) 
	{
		// The batch line is written before the map is built, including for values that fall
		// through to the inverted grey branch.
		writeToBatch("SETCOLOR "+ncolor);
		currentColor = ncolor;
		byte bsat = (byte) contrastedValue(TWOFIFTYFIVE);		
		byte[] major,minor,blank;
		if(ncolor==6) 
		{
			// grey ramp in the lower half
			int i = 0;
			for (i=0;i<ONETWENTYEIGHT;i++)
			{
				r[i] = (byte) contrastedValue(2*i);
				g[i]=r[i];
				b[i]=r[i];
			}      			
			// push up into light blue
			for (i=ONETWENTYEIGHT;i<TWOFIFTYSIX;i++)
			{
				r[i]=(byte) ((r[i/2]&0xff)/2); //divide by 2
				g[i]=(byte) ((g[i/2]&0xff)/2);
				b[i]=(byte) (contrastedValue(64)+(b[i/2]&0xff)/2);
			}
			minor = r; major = g; blank = b;
		}
		else if (ncolor<7 && ncolor>=0)
		{
			// use RGB arrays with 0 = red, 1 = green, 2 = blue
			switch(ncolor%3)
			{
				case 0:
					minor = r; major = g; blank = b;
					break;
				case 1:
					minor = g; major = b; blank = r;
					break;
				default:
					minor = b; major = r; blank = g;
					break;
			}
			// Colors 3 to 5 reuse the channel set of colors 0 to 2 with the first two channels
			// swapped.
			if(ncolor>=3) 
			{
				byte[] mt = minor;
				minor = major;
				major = mt;
			}
			
			int i = 0;

			// Three ramps of 43, 42 and 43 entries, in steps of 6 (0 to 252), fill entries 0..127
			// one channel after another.
			for (i=0;i<43;i++)
			{
				r[i] = (byte) contrastedValue(6*i);
				g[i]=0;
				b[i]=0;
			}			
			for (i=43;i<85;i++)
			{
				r[i]=bsat; // saturate quick!
				g[i]=(byte)contrastedValue(6*(i-43));
				b[i]=0; 
			}			
			for (i=85;i<ONETWENTYEIGHT;i++)
			{
				r[i]=bsat;
				g[i]=bsat;
				b[i]=(byte)contrastedValue(6*(i-85));
			} 			
			// push up into light blue
			for (i=ONETWENTYEIGHT;i<TWOFIFTYSIX;i++)
			{
				r[i]=(byte) ((r[i/2]&0xff)/2); //divide by 2
				g[i]=(byte) ((g[i/2]&0xff)/2);
				b[i]=(byte) (contrastedValue(ONETWENTYEIGHT)+(b[i/2]&0xff)/2);
			}
			
		}
		else
		{
			int i = 0;
			for (i=0;i<ONETWENTYEIGHT;i++)
			{
				r[i] = (byte) contrastedValue(2*(ONETWENTYEIGHT-i));
				g[i]=r[i];
				b[i]=r[i];
			}      			
			// push up into light blue
			for (i=ONETWENTYEIGHT;i<TWOFIFTYSIX;i++)
			{
				r[i]=(byte) ((r[i/2]&0xff)/2); //divide by 2
				g[i]=(byte) ((g[i/2]&0xff)/2);
				b[i]=(byte) (contrastedValue(64)+(b[i/2]&0xff)/2);
			}
			minor = r; major = g; blank = b;
		}
		// Red, green and blue come from minor, major and blank in that order. The role assignment
		// above, not the array names, decides which channel each ramp lands in.
		icmFalseColor = new IndexColorModel(8, TWOFIFTYSIX, minor, major, blank);
		// The setBuffer call for actual images is handled by subclasses.
	}

	public IndexColorModel geticm() {return icmFalseColor;}

	// Applies contrastValue around the middle of the range, clamped to 0..255.
	// Not quite workable as a static method, as it needs the contrastValue
	private int contrastedValue(int i)
	{
		// Stretches values around 128 and clamps them to 0..255. With contrastValue 2, 200 maps to
		// 272 and clamps to 255, while 64 maps to 0. A contrastValue of 1.0 leaves values below
		// 255 unchanged.
		int j = (int) (contrastValue*(i-ONETWENTYEIGHT)+ONETWENTYEIGHT);
        if(j<0) return 0; if(j>=TWOFIFTYFIVE) return TWOFIFTYFIVE;
		return j;
	}

	// Can't be static (since it needs an icm).
	protected Image setBuffer(byte[] data, int width, int height, boolean doWithContour)
	{
		WritableRaster raster = getRaster(data, width, height);
		Image scaledInstance = getImage(raster, width, height, doWithContour);
		raster = null;
		return scaledInstance;
	}	

	protected WritableRaster getRaster(byte[] data, int width, int height)
	{
		// NOTE:  width & height might not match current data size
		DataBuffer db = new DataBufferByte(data, width*height);
		// DataBufferByte wraps the given array without copying, so the raster shows later writes
		// to that array. The array must hold at least width*height bytes.
		final WritableRaster raster = Raster.createWritableRaster(icmFalseColor.createCompatibleSampleModel(width, height),
			db, new Point(0, 0));
		db = null;
		return raster;
	}
	
	// doWithContour is used to tell which ICM to use.
	protected Image getImage(WritableRaster raster, int width, int height, boolean doWithContour)
	{
		BufferedImage image;
		if(doWithContour) image = new BufferedImage(icmContour, raster, false,  null);
		else image = new BufferedImage(icmFalseColor, raster, false,  null);
		// Hint 0 selects the default scaling algorithm. The size is unchanged, so this only wraps
		// the image as an Image.
		Image newScaledImage = image.getScaledInstance(width, height, 0);
		image = null;
		return newScaledImage;
	}
		
	/**
	*  Puts a copy of the currently displayed false-color image on the system clipboard.
	*  Returns a status message.
	*/
	@Override
	public String pasteToSystemClipboard()
	{
		if  (!enableFciDisplay) return "Image display disabled--nothing to copy";
		if(currentDataFrame.getSqData() == null)
			return "No data in buffer yet--nothing copied.";
		initiateThePaste(); 
		return "False color image copied to clipboard."; 
	}
		
	
	// see drawTheData() for how this gets used.
	@Override
	public Image getCurrentImage()
	{
		// in case mainRaster changed earlier.  Will only do when actually needed.
		mainRaster = getRaster(byteBuffer, imagesize, imagesize);
		Image im = new BufferedImage(imagesize, imagesize, BufferedImage.TYPE_BYTE_INDEXED);
		Graphics g = im.getGraphics();
		drawTheData(g, saveOverlay); 
		g.dispose();
		return im;		
	}

	@Override
	public void paint(Graphics g) {paintComponent(g);}
	
	public void repaintLater()
	{
		// On the event dispatch thread repaint runs directly; from any other thread it is queued
		// there.
		if (EventQueue.isDispatchThread()) // Called from the event dispatch thread.
			repaint();
		else
		{
			SwingUtilities.invokeLater
			(
			new Runnable ()
			{
				@Override
				public void run()
				{
					repaint();
				}
			}
			);
		}
	}

	@Override
	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		// Thread.interrupted also clears the flag, so an interrupted paint is skipped once and the
		// next paint draws.
		if(Thread.interrupted()) return;			
		drawTheData(g, true);
	}

	
	// Subclasses of FcImage pick the display range here.
	abstract void setSensibleScale(double minval,double midval,double maxval,double smallestDelta);

	// Subclasses that do lots of color picking threaded will want to ask about this.
	// It is initially enabled.
	public void enableThreadedCalculations(boolean flag)
	{
        if(flag==allowThreadedCalculations) return; // no change
		// Turning threading off interrupts the running worker and drops it without waiting for it
		// to end.
		if((flag==false)&&(imageWorker!=null)) // stop the running worker
		{
			imageWorker.interrupt();
			imageWorker=null;
		}
		allowThreadedCalculations=flag;
	}
	
	public boolean getThreadedCalculationsAllowed() {return allowThreadedCalculations;}

	protected void colorit()
	{
		// Each check also clears the interrupt flag, so an interrupted call returns at the next
		// check without recoloring.
		if(Thread.interrupted()) return;
		if(!enableFciDisplay) return;
		colorrescale(floatImageBuffer, imagesize);
		if(Thread.interrupted()) return;			
		sqrecolor();
	}

	protected void colorrescale(float[] floatBuffer, int size)
	{
		if(Thread.interrupted()) return;
		// oldColorScale starts at -1, so the first call always rescales. Later calls skip unless
		// the scale changed or zoomHasBeenRedone was set.
		if(colorScale == oldColorScale && !zoomHasBeenRedone) return;
		
		zoomHasBeenRedone = false; // reset right away
        double foundmax = 0.0;
        double foundmin = 0.0;
		if(colorScale==LOGSCALE)
		{
			// Log mode overwrites floatBuffer in place with log10 values. Non-positive entries
			// become 0, and since foundmin and foundmax start at 0, the found range always
			// includes 0.
			int count = size*size;
			double scratch;
			for (int i=0; i<count; i++)
			{
				// take the log of values that are positive.  the others become zero
				// also, fix the min and max values.
				if (floatBuffer[i] > 0.0) scratch = sqmath.log10(floatBuffer[i]);
				else scratch = 0.0;
				floatBuffer[i] = (float)scratch;
				if(scratch<foundmin) foundmin = scratch;
				if(scratch>foundmax) foundmax = scratch;
			}
			// Returning here still records the scale, so the next call takes the early exit
			// and does not take the log of the buffer again.
			if(autoRecalcEnabled == false) {oldColorScale = colorScale; return;}
			// Force an rational looking scale:
			foundmax = Math.ceil(foundmax);
			foundmin = Math.floor(foundmin);
			// and display a sensible value
			setSensibleScale(foundmin, 0.9*foundmax+0.1*foundmin, foundmax, 2);	
		}
		else
		{
			if(autoRecalcEnabled == false) return;
			// Linear mode passes 1.5 times the file maximum as the top of the range, so the
			// largest value sits below the top color.
			setSensibleScale(fileMinValue, fileAverageValue, 1.5*fileMaxValue, defaultSmallestDelta);
		}
		oldColorScale = colorScale;
		return;
	}	

	/** 
	 * Used to thread re-imaging, or just do it if threading is not allowed.
	 * Use it instead of sqreimage if you are expecting a lot of rapid calls
	**/
	public void threadedReimage()
	{
		if (allowThreadedCalculations == false) 
		{
			sqreimage();
			return;
		}
		if(imageWorker != null) {
			// With beQuietImZooming set, the running worker finishes its pass. Either way join
			// blocks until it exits, so a new worker starts only after the old one is gone.
			if(!beQuietImZooming) imageWorker.interrupt();
			imageWorker.join();
		}

		imageWorker = new SwingWorker()
		{
			@Override
			public Object construct()
			{
				try
				{
					sqreimage();
				}
				catch(Exception e)
				{
					// Any exception from sqreimage ends the worker quietly with an empty result.
					return "";
				}
				return "done";
			}
		};
		imageWorker.start();
	}

	// Recolors on a worker thread, or directly if threading is not allowed.
	// Waits for the previous worker to exit first.
	public void threadedRecolor()
	{
		if (allowThreadedCalculations == false) 
		{
			sqrecolor();
			return;
		}
		if(imageWorker != null) {
			if(!beQuietImZooming) imageWorker.interrupt();
			imageWorker.join();
		}

		imageWorker = new SwingWorker()
		{
			@Override
			public Object construct()
			{
				try
				{
					sqrecolor();
				}
				catch(Exception e)
				{
					return "";
				}
				return "done";
			}
		};
		imageWorker.start();
	}
	
	// Needed by subclasses etc.	
	public Image getScaledImage() {return scaledImage;}

	/**
	 * Rebuilds the scaled image from the main raster and schedules a repaint,
	 * unless the thread was interrupted.
	 */
	protected void sqreimage() 
	{
		scaledImage = getImage(mainRaster, imagesize, imagesize, contourMode); 
		// An interrupt arriving after the image is built skips the repaint, but the new
		// scaledImage is kept.
		if(Thread.interrupted()) return;
		repaintLater(); 
	}

	/**
	 * see the remark on sqreimage for the interrupt
	*/
	protected abstract void sqrecolor();		

	// current image parameters
	public double getMaxValue() { return maxValue; }
	public double getMinValue() { return minValue; }
	public double getAvgValue() { return averageValue; }
	public double getContrastValue() { return contrastValue; }

	public double getScaleMaxValue() { return scaleMaxValue; }
	public double getScaleMinValue() { return scaleMinValue; }
	
	public void setMaxValue(double val) 
	{	
		maxValue=val; 
		writeMaxToBatch(); 
	}
	
	abstract void writeMaxToBatch();
	
	public void setMinValue(double val) 
	{
		minValue=val; 
		writeMinToBatch(); 
	}
	
	abstract void writeMinToBatch();

	public void setContrastValue(double val) 
	{
		// Only values from 0 to 4 inclusive are accepted. Anything else is dropped with no batch
		// line and no new color map.
		if((val<0)||(val>4.0)) return; // ignore out of range values
		contrastValue=val; 
		// The color map must be rebuilt because every entry passes through contrastedValue.
		setColorImage(); // rebuilds the color model
		writeContrastToBatch(); 
	}
	
	abstract void writeContrastToBatch();
	
	// Turn linear scale to true.
	public void setLinearScale() 
	{ 
		// No rescale happens here. The next colorit rescales because colorScale then differs from
		// oldColorScale.
		colorScale = LINEARSCALE;
		writeToBatch("LINEARSCALE");
	}

	// Turn logarithmic scale to true.
	public void setLogScale() 
	{
		colorScale = LOGSCALE; 
		writeToBatch("LOGSCALE"); 
	}

	public int getColorScale() {return colorScale;}
	/**
	 * Unlike setLinearScale and setLogScale, this writes no batch line.
	 */
	public void setColorScale(int scale) {colorScale = scale;}

	public void setContourMode(boolean mode)
	{
		contourMode = mode;
		// Only switching contour mode on is written to the batch.
		if(mode==true)
			writeToBatch("CONTOURSCALE");
	}

	public boolean getContourMode() {return contourMode;}

	public int getDataSize() {
		return dataSize;
	}

	/**
	 * Waits for any running image worker, then draws the given image directly on this component.
	 */
	public void displayImage(BufferedImage image)
	{
		if(imageWorker != null) imageWorker.join();
		if (image!= null) getGraphics().drawImage(image, 0, 0, this);
	}
	
	/**
	 *  Waits for any running image worker to finish.
	*/
	public void waitForImage() 
	{
		if(imageWorker != null) imageWorker.join();
	}
	
	// in case something is waiting around a bit
	public boolean gotData() {return dataExist;}

	
	// the image is meaningful when it has data, is not busy, and is enabled
	public boolean isImageMeaningful()
	{
		if(dataExist == false) return false;
		if (beQuietImZooming == true) return false; // a good indication that we're busy.
		if (enableFciDisplay == false) return false; 
		return true;
	}

	abstract void sqReset();

	public abstract void cleanup();
	protected boolean cleandone = false; // use as needed

	/**
	 * Releases resources through cleanup() when collected.
	 */
	@Override
	protected void finalize()
	{
		cleanup();
	}

}
