/*
 * Builds a larger copy of the data frame's image panel by copying its display settings and scaling
 * the geometric ones. The factor is the requested image size over the frame's false-colour image
 * size, never below 1, and it scales the grid path, vector overlays, fonts and the image centre.
 * The image is then recalculated once, after which automatic recalculation is switched off. Fonts
 * and the contour are rebuilt only on the first call or after the image size changes.
 */
import java.awt.Font;
import java.awt.geom.AffineTransform;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import javax.swing.JFrame;

public class SqFullSizeImage extends SqImage {

	private static final long serialVersionUID = 131L;

	public SqFullSizeImage(dataFrame parent, JFrame tf, int imageSize) {

		super(parent, tf, imageSize, false);

	}
	
	private boolean isFirstTime = true;
	private int lastImageSize = -1;

	/**
	 * Example: imagesize 1024 against a false-colour size of 512 gives multScale 2.0, so fonts
	 * become 24, 24 and 20 points and every copied coordinate doubles.
	 */
	public void calculateFullImage() {
		// A new size invalidates the fonts and metrics from the last call, so the first-time
		// branch must run again.
		if (lastImageSize != imagesize) {
			isFirstTime = true;
		}
		lastImageSize = imagesize;
		
		SqImage sqimage = currentDataFrame.getImagePanel();
		
		double multScale = 0.0;
		multScale = ((double) imagesize)/((double) currentDataFrame.getFalseColorImageSize());
		// Clamping to 1 means a smaller requested size never shrinks the copied geometry.
		if (multScale < 1.0) {
			multScale = 1.0;
		}
		
		widgetScaleFactor = (float)multScale;
		
		setWriteName(sqimage.getWriteName());
		setForceDelta(sqimage.getForceDelta());

		gridPath = sqimage.getGridPath();
		if (gridPath != null) {
			// The path is cloned before transforming so the scale is not applied to the source
			// panel's grid.
			gridPath = (GeneralPath) gridPath.clone();
			gridPath.transform(AffineTransform.getScaleInstance(multScale,
					multScale));
		}
		
		setSaveOverlay(sqimage.getSaveOverlay());
		setScaleBarEnabled(sqimage.getScaleBarEnabled());

		
		vectorString = sqimage.getVectorString();

		if(vectorString != null) {
			
			for(int i=0; i<vectorString.length; i++) {
				
				// Null slots are left as they are.
				if(vectorString[i] == null) continue;
				
				// Each overlay is copied before rescaling so the source panel's vectors keep their
				// own scale.
				vectorString[i] = vectorString[i].makeCopy();
				vectorString[i].rescale(multScale);
			}
		}
		
		
		if (isFirstTime) {

			labelFont = SqFont.getAFont(Font.PLAIN, (int)(multScale*12), false);
			titleFont = SqFont.getAFont(Font.BOLD, (int)(multScale*12), false);
			superScriptFont = SqFont.getAFont(Font.PLAIN, (int)(multScale*10), false);

			labelFontMetrics = getFontMetrics(labelFont);
			titleFontMetrics = getFontMetrics(titleFont);
			superscriptFontMetrics = getFontMetrics(superScriptFont);

			fileNameYPosition = DEFAULTYFILENAMEFRACTION*imagesize;

			if (sqcontour == null) {
				// The contour is fetched only while none is set, so a contour already held is
				// kept.
				sqcontour = currentDataFrame.getSqContour();
			}

		}
		
	

		selectionShape = sqimage.getSelectionShape();
		
		setMaxValue(sqimage.getMaxValue());
		setMinValue(sqimage.getMinValue());
		setColorImage(sqimage.getColorImage());
		setContrastValue(sqimage.getContrastValue());
		setColorScale(sqimage.getColorScale());
		setContourMode(sqimage.getContourMode());

		Point2D iqc  = sqimage.getImageQCenter();
		setImageQCenter(new Point2D.Double(iqc.getX()*multScale, iqc.getY()*multScale));
		setZoom(sqimage.getZoom());
		
		// MAY WANT TO ALWAYS DISABLE THIS
		allowThreadedCalculations = false;
		
		setColorScale(sqimage.getColorScale());
		setColorImage(sqimage.getColorImage());
		setContrastValue(sqimage.getContrastValue());
		setContourMode(sqimage.getContourMode());
		
		// recalculate image, contour and scale bars
		
		recalculateWithNewData();
		// Later setters in this method therefore do not trigger another full recalculation.
		autoRecalcEnabled = false; // don't call recalcWith New Data anymore!
		
		// Min and max are set again after the recalculation so the source panel's range is the one
		// in effect for the scale bars and colouring that follow.
		setMaxValue(sqimage.getMaxValue());
		setMinValue(sqimage.getMinValue());
		
		if (scaleBarEnabled) figureOutScaleBars();
		
		colorit();

		isFirstTime = false;
		
	}
	

	

}
