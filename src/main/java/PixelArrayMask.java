/*
 * Masks pixels from a square boolean grid stored row by row at index y*width + x, where true means
 * allowed. Rotation and flips build a new grid and hand it to a fresh mask. The mask holds no
 * points, so the point, listener and value methods do nothing.
 */
import java.awt.Component;
import java.awt.Point;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

//this subclass of SqMask handles masks given as an array of allowed pixels.
class PixelArrayMask extends SqMask {

	
	private boolean [] pixelMask = null;
	private int pixelMaskWidth;
	
	/**
	 * The array is kept by reference, not copied; slot 2 of the display components stays empty and
	 * is recorded as deleteBoxIndex.
	 */
	public void setPixelMask (boolean [] pm, int width) {		
		pixelMask = pm;
		pixelMaskWidth = width;
		displayComponents = new Component[3];
		displayComponents[0] = new SqLabel("Pixel Array From File");
		displayComponents[1] = new SqLabel(" ");
		deleteBoxIndex = 2;
		makeRemovable();
		return;
	}
	
	public SqMask getCopy() {
		PixelArrayMask mask = new PixelArrayMask();
		// The copy holds the same array object, not a new one.
		mask.setPixelMask(pixelMask,pixelMaskWidth);
		return mask;
	}
	
	public void setData(SqData sqdata) {
	}

	public SqMask getRotatedMask() {
		
		SqMask newMask = getPixelArrayMask();
		// Sizing by width times width takes the grid as square.
		boolean [] newPixelMask = new boolean [pixelMaskWidth*pixelMaskWidth];
		
		for (int i=0; i<pixelMaskWidth; i++) {
			for (int j=0; j<pixelMaskWidth; j++) {
				int ii = pixelMaskWidth - j - 1;
				int jj = i;
				// New (x=i, y=j) takes old (x=width-1-j, y=i), the turn DataMassager.rotate gives
				// the data. With width 3, new (0,0) reads old (2,0).
				newPixelMask[j*pixelMaskWidth+i] = pixelMask[jj*pixelMaskWidth+ii];
			}
		}

		newMask.setPixelMask(newPixelMask,pixelMaskWidth);
		
		return newMask;
	}

	public SqMask getFlippedMask(boolean isHorizontal) {
		
		SqMask newMask = getPixelArrayMask();

		boolean [] newPixelMask = new boolean [pixelMaskWidth*pixelMaskWidth];
		
		int ii=0;
		int jj=0;
		for (int i=0; i<pixelMaskWidth; i++) {
			for (int j=0; j<pixelMaskWidth; j++) {
				// Horizontal reads old x = width-1-i, so with width 4 new x 0 takes old x 3;
				// vertical mirrors y the same way.
				if (isHorizontal) {
					ii = pixelMaskWidth - i - 1;
					jj = j;
				}
				else {
					ii = i;
					jj = pixelMaskWidth - j - 1;
				}
				
				newPixelMask[j*pixelMaskWidth+i] = pixelMask[jj*pixelMaskWidth+ii];
			}
		}

		newMask.setPixelMask(newPixelMask,pixelMaskWidth);
		
		return newMask;
	}


	
	public String getMaskName() { return "PIXELARRAYMASK"; }
	
	public boolean endPointNumberingChanged() { return false; }
	
	public boolean isAllowed(Point p) { 
		// With no grid, or with an index outside the array, the pixel is allowed.
		if (pixelMask == null) return true;
		else {
			int position = p.y*pixelMaskWidth+p.x;
			if ((position < 0) || (position >= pixelMask.length))
				return true;
			else
				return pixelMask[position];
		}
	}
		
	protected void addListeners() { return; }
	
	protected void removeListeners () { return; }
	
	public void notifyChanged() { return; }
	
	public void setMask(Point2D[] p, boolean ir, int maxpixel) { return; }
	
	public void fixLimits (SqData sqd) { return; }
	
	public void cleanup () {
		// The guard makes repeat calls harmless; only this mask's reference to the grid is
		// dropped.
		if (alreadyCleaned) return;
		alreadyCleaned = true;
		pixelMask = null;
		return;
	}
	
	public boolean setValues (double[] values) { return true; }
	
	public void updatePoint(int index, SqConversionCalculator cc, Point2D mousePoint) { return; }
	
	public double[] getValues () { return null; }
	
	public Point2D getDataEndPoints(int n) { return null; }
	
	public void addToPath(GeneralPath path, SqConversionCalculator cc) { return; }
}
