/*
 * Mask that rejects pixels lying strictly inside a circle. The rotated, flipped and copied
 * variants are new masks built from the same centre, radius, removable flag and image size.
 */
import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * 
 * used to mask pixels inside a circle.
 * 
 */
class InsideCircleMask extends GenericCircleMask {
	public String getMaskName() {
		return "INSIDECIRCLEMASK";
	}

	public boolean endPointNumberingChanged() {
		// dummy for this mask
		return false;
	}

	public void setData(SqData sqdata) {
	}

	public SqMask getRotatedMask() {
		SqMask newMask;
		newMask = getInsideCircleMask();
		Point2D[] newPoints = new Point2D[2];
		// Quarter turn mapping (x, y) to (y, maxPixel - x - 1). With maxPixel 100, a centre at
		// (10, 20) becomes (20, 89).
		newPoints[0] =
				new Point2D.Double(centerPoint.getY(), maxPixel - centerPoint.getX() - 1);
		newPoints[1] = new Point2D.Double(radius, radius);
		newMask.setMask(newPoints, isRemovable, maxPixel);
		return newMask;
	}

	public SqMask getFlippedMask(boolean isHorizontal) {
		SqMask newMask;
		newMask = getInsideCircleMask();
		Point2D[] newPoints = new Point2D[2];
		// A horizontal flip mirrors x and a vertical flip mirrors y, both across maxPixel - 1.
		if (isHorizontal) {
			newPoints[0] =
					new Point2D.Double(maxPixel - centerPoint.getX() - 1,
							centerPoint.getY());
		} else {
			newPoints[0] =
					new Point2D.Double(centerPoint.getX(),
							maxPixel - centerPoint.getY() - 1);
		}
		newPoints[1] = new Point2D.Double(radius, radius);
		newMask.setMask(newPoints, isRemovable, maxPixel);
		return newMask;
	}

	public boolean isAllowed(Point p) {
		// The comparison is strict, so a pixel whose squared distance equals radiusSquared is
		// still allowed.
		if (getRadiusSquared(p) < radiusSquared) {
			return false;
		}
		return true;
	}

	public void setMask(Point2D[] p, boolean ir, int maxpixel) {
		directionString = "Inside ";
		super.setMask(p, ir, maxpixel);
	}

	public SqMask getCopy() {
		InsideCircleMask mask = new InsideCircleMask();
		mask.setMask(centerPoint, new Point2D.Double(radius, radius), isRemovable,
				maxPixel);
		return mask;
	}
}
