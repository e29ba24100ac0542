import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * A Qx-Qy grid line: constant qx (mode SqGrid.QXMODE) or constant qy (SqGrid.QYMODE) running
 * over the other from altLow to altHigh, drawn through the detector geometry.
 */
class XYSeg extends PolarShape {
	private static final int NSTEP = 100;
	private double value;
	private double altLow;
	private double altHigh;
	private int xyMode;

	public XYSeg(double val, double altlow, double althigh, int mode) {
		super();
		value = val;
		altLow = altlow;
		altHigh = althigh;
		xyMode = mode;
	}

	public void calculatePath(SqImage im) {
		paths[0] = new GeneralPath(GeneralPath.WIND_EVEN_ODD, NSTEP + 2);
		nextPos = position(im.getConversionCalculator(), altLow);
		paths[0].moveTo((float) nextPos.getX(), (float) nextPos.getY());
		lastPos.setLocation(nextPos);
		double dalt = (altHigh - altLow) / NSTEP;
		for (int i = 1; i <= NSTEP; i++) {
			nextPos = position(im.getConversionCalculator(), altLow + i * dalt);
			if (!isDifferent() && (i < NSTEP)) continue;
			paths[0].lineTo((float) nextPos.getX(), (float) nextPos.getY());
			lastPos.setLocation(nextPos);
		}
	}

	private Point2D position(SqConversionCalculator cc, double alt) {
		if (xyMode == SqGrid.QXMODE) return cc.calcQxQyPos(value, alt);
		return cc.calcQxQyPos(alt, value);
	}
}
