import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Point checker that counts four sub-points, each a quarter pixel from the pixel centre, so edge
 * pixels report a partial fraction inside the limits.
 */
class AliasPointChecker extends PointChecker {
    //To allow for aliasing, we ask what fraction of a data point
    // lies inside our limits.  To do this, we determine how many
    // points of an array of four sub-points around the pixel lie
    // within the limits.
    private Point2D.Double[] offsetpt =
        {
            new Point2D.Double(-0.25, 0.25),
            new Point2D.Double(0.25, 0.25),
            new Point2D.Double(-0.25, -0.25),
            new Point2D.Double(0.25, -0.25)
        };
    private int nPointInRange;
    private Point2D.Double[] pointArray =
        {
            new Point2D.Double(0, 0),
            new Point2D.Double(0, 0),
            new Point2D.Double(0, 0),
            new Point2D.Double(0, 0)
        };
    private boolean pointInRangeArray[] = {true, true, true, true};

    public AliasPointChecker(final SqLimit lima, final SqLimit limb) {
        super(lima, limb);
    }

    @Override
    public boolean checkInRange(final Point p) {
        //This checks the four sub-points around the provided pixel point
        // against the first and second limits, and keeps track of how
        // many of them are in range.  It returns true if any of the
        // sub-points are within range.
        //Move the pointArray.
        for (int i = 0; i < 4; i++) {
            // The arrays are reused from call to call, so positions and flags are reset on every
            // call.
            pointArray[i].setLocation(offsetpt[i].x + p.x, offsetpt[i].y + p.y);
            pointInRangeArray[i] = true;
        }
        nPointInRange = 4;
        //Check limits of the point array.
        for (int i = 0; i < 4; i++) {
            // Testing the flag first keeps a sub-point that fails both ranges from being counted
            // out twice.
            if (pointInRangeArray[i] &&
                outsideFirstRange(firstLimit.getValue(pointArray[i]))) {
                nPointInRange--;
                pointInRangeArray[i] = false;
            }
            if (pointInRangeArray[i] &&
                outsideSecondRange(secondLimit.getValue(pointArray[i]))) {
                nPointInRange--;
                pointInRangeArray[i] = false;
            }
        }
        // The limit values handed back are taken at the pixel centre, not at any sub-point.
        if (nPointInRange > 0) {
            //On input: first limit, second limit
            //On output: firstLimitValue, secondLimitValue
            firstLimitValue = firstLimit.getValue(p);
            secondLimitValue = secondLimit.getValue(p);
            return true;
        }
        return false;
    }

    @Override
    public double getFraction() {
        // Reflects the last checkInRange call: 0, 0.25, 0.5, 0.75 or 1. For example, three
        // sub-points inside give 0.75.
        return (double) nPointInRange / (double) 4;
    }
}
