/*
 * Renders the main image as a 3D line plot. Each group of three data rows is averaged into one
 * trace, raised in proportion to its values, and shifted right more the higher up it lies.
 * generatePlot copies color scale, limits, center and zoom from the frame's main image and
 * recalculates this image's data. It then draws into an offscreen indexed image and writes a batch
 * command. drawTheData copies that image, or paints white while no complete drawing exists.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import javax.swing.JFrame;

public class SqThreeDImage extends SqImage {
    private static final long serialVersionUID = 184L;

    public static final double LINESCALE = 2./3.; // height of peaks, relative to planview
    public static final double EXTRAHEIGHT = 0.25; // height of image-size above image due to LINESCALE
    private GeneralPath oneLine = new GeneralPath(GeneralPath.WIND_EVEN_ODD,1024);
    public static final double XMOVEOVER = 0.2; // move each line over by (XMOVEOVER * (imagesize - y))
    /**
     * The width must hold the largest shift plus the row itself. At size 512 it is 619 pixels, and
     * the row at iy 2 shifts by 0.2*510 = 102, so x reaches 613.
     */
    private static final double xyOffset = 1.21;
    private Image drawnImage;
    private boolean imageHasBeenDrawn = false;

    public SqThreeDImage(dataFrame parent, JFrame tf, int size) {
	super(parent, tf,size, false);

	imageWidth = (int)(xyOffset*size);
	// At size 512: (2/3 + 0.25)*512 gives a height of 469.
	imageHeight = (int)((LINESCALE + EXTRAHEIGHT)*size);
    }

    public void generatePlot(SqProgress progressBar) {
	SqImage sqimage = currentDataFrame.getImagePanel();
	// Converts the main image's center into this image's scale; with imagesize 512 and a 256
	// false-color image, the center coordinates double.
	double multScale = imagesize/(double)currentDataFrame.getFalseColorImageSize();

	autoRecalcEnabled = true;
	setColorScale(sqimage.getColorScale());
	setMaxValue(sqimage.getMaxValue());
	setMinValue(sqimage.getMinValue());
	setColorImage(sqimage.getColorImage());
	setContrastValue(sqimage.getContrastValue());

	Point2D iqc = sqimage.getImageQCenter();
	setImageQCenter(new Point2D.Double(iqc.getX()*multScale, iqc.getY()*multScale));
	setZoom(sqimage.zoomVal);

	allowThreadedCalculations = false;
	recalculateWithNewData();
	autoRecalcEnabled = false;
	
	// The main image's limits are set again after the recalculation, so the plot uses them.
	setMaxValue(sqimage.getMaxValue());
	setMinValue(sqimage.getMinValue());

	colorit();

	// Allocated once and reused, since its size is fixed when the object is built.
	if(drawnImage == null) drawnImage=new BufferedImage(imageWidth,imageHeight,BufferedImage.TYPE_BYTE_INDEXED);

	Graphics dg = drawnImage.getGraphics();
	createTheImage(dg, progressBar);
	dg.dispose();
	
	writeToBatch("MAKE3DIMAGE "+imagesize);
    }

    protected void drawTheData(Graphics g, boolean withOverlay) {
	try
	    {
		if(imageHasBeenDrawn) g.drawImage(drawnImage, 0, 0, this);
		else {
		    Graphics2D g2 = (Graphics2D)g;
		    g2.setPaint(Color.white);
		    g2.fill(new Rectangle(0,0, (int)(xyOffset*imagesize), imagesize+20));		    
		}

	    }
	catch(Exception e)
	    {
		return;
	    } 
    }

    /**
     * imageHasBeenDrawn becomes true only after the whole loop finishes. An exception leaves it
     * false, so drawTheData paints white instead.
     */
    private void createTheImage(Graphics g, SqProgress progressBar) {
	imageHasBeenDrawn = false;
	try 
	    {
		if(progressBar != null) progressBar.setValue(0);
		Graphics2D g2 = (Graphics2D)g;
		// Color schemes numbered 7 and above get a black background and white lines; the others
		// get the reverse.
		if(currentColor >=7) g2.setPaint(Color.black);
		else g2.setPaint(Color.white);
		g2.fill(new Rectangle(0,0, (int)(xyOffset*imagesize), imagesize+20*FramePositionRepository.sizeMultiplier));
		if(currentColor >= 7) g2.setPaint(Color.white);
		else g2.setPaint(Color.black);
		g2.setStroke(new BasicStroke(1.5f));
		// antialiasing
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,RenderingHints.VALUE_ANTIALIAS_ON);

		// resval rows are averaged per trace: iy 2 covers rows 0 to 2, iy 5 covers rows 3 to 5. At
		// size 512 the last trace is iy 509, and rows 510 and 511 are never drawn.
		int resval = 3;
		float val=0;
		float moveval = 0;
		int lastival = -1;
		int nmove = 0;

		int ival;
		int j,dj;
		
		float xval;
		float yoffset;
		float xoffset;
		float lastval;

		// valscale scales the peak heights with the image size
		double valscale = imagesize/512.;

		for(int iy = resval-1; iy < imagesize; iy+=resval)
		    {
			if(iy%10 == 0 && progressBar != null) progressBar.setValue(iy*100/imagesize);
			// Lower rows sit nearer the viewer and shift further right. At 512, iy 2 shifts by 102
			// and iy 509 by 0.6.
			xoffset = (float)(XMOVEOVER*((double)imagesize - (double)iy));
			yoffset = (float)(imageHeight*EXTRAHEIGHT + iy*LINESCALE);
			lastval = yoffset;
			oneLine.reset();
			for(int ix = 0; ix < imagesize; ix++)
			    {
				xval = ix + xoffset;
				val = 0.f;
				for(j=iy-resval+1; j <= iy; j++)
				    {
					// The average is clamped to 0 to 127 so it can index the false-color palette.
					val+= (float)byteBuffer[j*imagesize + ix];
				    }
				val /= (float)resval;
				ival = (int) val;
				if(ival <= 0) ival = 0;
				if(ival > 127) ival = 127;
				// A color change flushes the pending polyline, then draws vertical steps through
				// every palette index between the old and new color. For example, going from 10 to
				// 12 at val 12.4 with valscale 1 draws segments ending at yoffset-10, yoffset-11
				// and yoffset-12.4.
				if(ival != lastival) // ie, the color of the line changes
				    {
					if(nmove > 0) g2.draw(oneLine);
					if(ival > lastival) dj = 1;
					else  dj = -1;
					moveval = lastval;
					for(j=lastival; j != ival+dj; j+= dj) {
					    oneLine.reset();
					    g2.setPaint(new Color(icmFalseColor.getRGB(j)));
					    oneLine.moveTo(xval,moveval);
					    if(j==ival) moveval = (float)(yoffset - valscale*val);
					    else moveval = (float)(yoffset - valscale*j);
					    oneLine.lineTo(xval,moveval);
					    lastval = moveval;
					    g2.draw(oneLine);
					}
					lastival = ival;
					nmove = 0;
					oneLine.reset();
				    }
				// An unchanged color just extends the current polyline; it restarts with moveTo
				// after a color change.
				moveval = (float)(yoffset - valscale*val);
				if(nmove == 0) oneLine.moveTo(xval,moveval);
				else oneLine.lineTo(xval,moveval);
				lastval = moveval;
				nmove++;
			    } // next ix
			// Flushes the rest of the row's polyline before the next trace starts.
			g2.draw(oneLine);
			nmove = 0;
		    } //next iy
	    }
	catch(Exception e)
	    {
		return;
	    }
	if(progressBar != null) progressBar.setValue(100);
	imageHasBeenDrawn = true;	
    }

   /**
    * Both save paths pass this class's file suffix and batch command to the shared SqImage
    * routines.
    */
   public String saveImage(SqFile sqfile, String suggestedFileName) {
	return saveImage(sqfile, suggestedFileName, enableFciDisplay, "_3Dimage", "SAVE3DIMAGE");
    }

    public String saveGraphicImage(String fname, String imageFormat) {
	return saveGraphicImage(fname, imageFormat, enableFciDisplay, "SAVE3DIMAGE");
    }

    public void sqReset() { // doesn't do anything
    }

    public void localCleanup() { // perform cleanup for this class
	cleanup();
    }

    public void cleanup() { // called from localCleanup
        if(cleandone) return;
        cleandone = true;
	currentDataFrame = null;
    }
}
