import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

import javax.swing.JFrame;

/**
 * Shows an NPIX by NPIX grid of enlarged data pixels around a center point, each cell labelled
 * with its value.
 */
public class SqBlownUpImage extends SqRealImage {

  private static final long serialVersionUID = 67L;

  /** The number of pixels on a side. */
  public static final int NPIX = 11;

  /** The floating point data for the background black image. */
  private float[ ] floatBlackBuffer;

  // * The zoom to be used on the data for the next recalc (base).
  private static final double DEFAULTZOOM = 64.;

  // * The data coordinates of the center of this blown-up image.
  private Point2D dataCenterPoint = new Point2D.Double (-1, -1);

  // * Whether this image is active.
  boolean amIExamining = false;

  // * The screen location of the current selection point.
  private Point2D curPos;

  // * One half the image width.
  private int halfwid = 0;

  // * The box surrounding the center pixel.
  private GeneralPath centerBox = new GeneralPath (GeneralPath.WIND_EVEN_ODD, 10);

  // * The font metrics of the small font.
  private FontMetrics fontMetrics;

  // * Color for a string when the underlying background is light.
  private Color darkColor;

  // * Color for a string when the underlying background is dark.
  private Color lightColor;

  // * The preset pixel width of each pixel.
  private int pixwid;

  public SqBlownUpImage (dataFrame parent, JFrame tf) {
    // The side in screen pixels is blownUpPixWid times NPIX; for example, a width of 40 gives 440.
    super (parent, tf, FramePositionRepository.blownUpPixWid * NPIX);
    setZoom (DEFAULTZOOM);
    floatBlackBuffer = new float[buffersize];
    for (int i = 0; i < buffersize; i++) {
      // * All are black to start with.
      floatBlackBuffer[i] = 0;
    } 
    double halfSize = ((double)imagesize) / 2.;
    imageBeamCenter.setLocation (halfSize, halfSize);

    setBounds (FramePositionRepository.blownUpXPos, FramePositionRepository.blownUpYPos,
               imagesize, imagesize);
    setLayout (null);
    curPos = new Point2D.Double (-1, -1);

    pixwid = FramePositionRepository.blownUpPixWid;
    // Cell centers lie at halfwid, halfwid + pixwid, and so on; for example, pixwid 40 gives 20,
    // 60, 100 and onward.
    halfwid = pixwid / 2;

    //** Create the GeneralPath to be used.
    float lowV = (float)(halfSize - halfwid);
    float highV = (float)(halfSize + halfwid);
    centerBox.moveTo (lowV, lowV);
    centerBox.lineTo (lowV, highV);
    centerBox.lineTo (highV, highV);
    centerBox.lineTo (highV, lowV);
    centerBox.lineTo (lowV, lowV);

    fontMetrics = getFontMetrics (SqFont.smallFont);
  }  // end constructor

  public void setActive (boolean active) {
    amIExamining = active;
  }  // end setActive

  /** Set the screen position to be highlighted. */
  public void setPos (Point2D p) {
    curPos.setLocation (p);
  }  // end setPos

  /** This redraws the image. It can be called as a result of a paint() or from other classes. */
  protected void drawTheData (Graphics g, boolean withOverlay) {
    Graphics2D g2 = (Graphics2D)g;
    // When inactive, only a black backdrop is drawn.
    if (!amIExamining) {
      // * We don't even show stuff; just paint the backdrop black.
      g2.drawImage (getBlackImage(), 0, 0, null);
      return;
    }
    g2.setRenderingHint (RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    // * Draw the unselected pixels.
    g2.drawImage (getScaledImage(), 0, 0, null);

    // * Pick the string colors.
    setDrawColor();
    g2.setFont (SqFont.smallFont);
    SqData sqdata = currentDataFrame.getSqData();
    boolean isFloating = sqdata.isFloating();
    SqNumberFormatter pNumFormat;
    // Floating data shows three decimals and integer data none.
    if (isFloating) {
      pNumFormat = new SqNumberFormatter (3);
    } else {
      pNumFormat = new SqNumberFormatter (0);
    }
    // * For larger number strings
    SqNumberFormatter bigNumFormat = new SqNumberFormatter (2);
    Point2D datPoint = new Point2D.Double();
    Point2D imPoint = new Point2D.Double();
    double mx = maxValue;
    double mn = minValue;
    // Keeps the divisor at least 1 when the range is flat or inverted.
    if (mx <= mn) mx = mn + 1;
    double dm = mx - mn;
    // We work with the image that we were called with because we know that image is
    // what we have pixel values for. But to get those pixel values, we need to go to the
    // current "live" image values.
    for (int j = halfwid; j < imagesize; j += pixwid) {
      for (int i = halfwid; i < imagesize; i += pixwid) {
        imPoint.setLocation (i, j);
        double val = sqdata.getPoint (conversionCalculator.imToDatConvert (imPoint, datPoint));
        double scaledval = (val - mn) / dm;
        // Cells in the upper half of the range get darkColor text, the rest lightColor.
        if (scaledval > 0.5) {
          g2.setColor (darkColor);
        } else {
          g2.setColor (lightColor);
        }
        String numberString = null;
        // Values outside -10 to 100 use two decimals.
        if (val > -10 && val < 100) {
          numberString = pNumFormat.format (val);
        } else {
          numberString = bigNumFormat.format (val);
        }
        // Text is centered horizontally on the cell center, with its baseline at the cell center.
        g.drawString (numberString, i - fontMetrics.stringWidth (numberString)/2, j);
      }  // end for i
    }  // end for j
    g2.draw (centerBox);
  }  // end drawTheData


  /* We don't allow contrast or maximum settings from this image. */

  public void writeMaxToBatch () {
  }  // end writeMaxToBatch

  public void writeMinToBatch () {
  }  // end writeMinToBatch

  public void writeContrastToBatch () {
  }  // end writeContrastToBatch

  // * We set the string colors. They alternate between
  // * black and white depending on the current color palette.
  private void setDrawColor() {
    // Palettes 0 through 6 get black text on high values and white on low; all other palettes get
    // the reverse.
    if (currentColor < 7 && currentColor >= 0) {
      darkColor = Color.black;
      lightColor = Color.white;
    } else {
      darkColor = Color.white;
      lightColor = Color.black;
    }
  }  // end setDrawColor

  public void setCenterPoint (Point2D p) {
    dataCenterPoint.setLocation (p);
  }  // end setCenterPoint

  @Override
  /** Read in and calculate the data appropriately. It first calculates the
   *  new data from the old data, then recolors the image.
   */
  public void recalc () {
    SqData sqdata = currentDataFrame.getSqData();
    dataExist = false;
    if (sqdata == null) return;
    if (!sqdata.fileReadIn()) return;
    dataSize = sqdata.getSize();
    if (dataSize <= 0) return;
    dataExist = true;
    // * Set the zoom to the more appropriate value and set up the data.
    zoomVal = DEFAULTZOOM;
    // For example, a data size of 1100 gives a zoom of 100. Below pixwid, DEFAULTZOOM is kept.
    if (dataSize >= pixwid) {
      zoomVal = (double)dataSize/NPIX;
    }
    fileMaxValue = sqdata.maxVal();
    fileAverageValue = sqdata.averageVal();
    fileMinValue = sqdata.minVal();
    oldColorScale = -1;

    // * Set our zoom and convert old density into new density.
    conversionCalculator.setZoom (zoomVal);
    conversionCalculator.recalculateWithNewData();

    // Rounded so that the center falls on a whole data pixel.
    dataCenterPoint.setLocation (Math.round (dataCenterPoint.getX()),
                                 Math.round (dataCenterPoint.getY()));
    zoompack (imagesize, imageBeamCenter, dataCenterPoint, false, false);
    // * Do a run through to calculate the maximum and minimum again.
    Point2D datPoint = new Point2D.Double();
    Point2D imPoint = new Point2D.Double();
    int pointCount = 0;
    fileAverageValue = 0;
    for (int j = halfwid; j < imagesize; j += pixwid)
      for (int i = halfwid; i < imagesize; i += pixwid) {
        imPoint.setLocation (i, j);
        double val = sqdata.getPoint (conversionCalculator.imToDatConvert (imPoint, datPoint));
        if (val > fileMaxValue) fileMaxValue = val;
        if (val < fileMinValue) fileMinValue = val;
        fileAverageValue += val;
        pointCount++;
      }  // end for i
    // With imagesize equal to NPIX * pixwid, pointCount is 121, so it is never zero.
    fileAverageValue /= (double)pointCount;

    // We work with the internal values, not the actual image.
    colorrescale (floatImageBuffer, imagesize);
    sqrecolor (floatImageBuffer, false, true);

    scaledImage = setBuffer (byteBuffer, imagesize, imagesize, false);
  }  // end recalc

  /** Return an image with all black in it. */
  public Image getBlackImage() {
    // Replaces scaledImage with the recolored all-zero buffer, so scaledImage stays black until
    // the next recalc.
    sqrecolor (floatBlackBuffer, false, false);
    scaledImage = setBuffer (byteBuffer, imagesize, imagesize, false);
    return scaledImage;
  }  // end getBlackImage

  /** We can't do any resetting. */
  public void sqReset() {
  }

  public void localCleanup() {
    centerBox = null;
  }  // end localCleanup

}  // end class SqBlownUpImage
