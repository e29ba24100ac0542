import java.awt.geom.GeneralPath;

/**
 * A grid line of constant chi (degrees) from one q to another, drawn on the image through the
 * detector geometry so it bends the way the data do.
 */
class PolarRadius extends PolarShape {
	private static final int NSTEP = 100;
	private double chi;
	private double startQ;
	private double stopQ;

	public PolarRadius(double chiVal, double startq, double stopq) {
		super();
		chi = chiVal;
		startQ = startq;
		stopQ = stopq;
	}

	public void calculatePath(SqImage im) {
		paths[0] = new GeneralPath(GeneralPath.WIND_EVEN_ODD, NSTEP + 2);
		SqConversionCalculator cc = im.getConversionCalculator();
		nextPos = cc.calcQChiPos(startQ, chi);
		paths[0].moveTo((float) nextPos.getX(), (float) nextPos.getY());
		lastPos.setLocation(nextPos);
		double dq = (stopQ - startQ) / NSTEP;
		for (int i = 1; i <= NSTEP; i++) {
			nextPos = cc.calcQChiPos(startQ + i * dq, chi);
			// The last point is always added so the line reaches stopQ.
			if (!isDifferent() && (i < NSTEP)) continue;
			paths[0].lineTo((float) nextPos.getX(), (float) nextPos.getY());
			lastPos.setLocation(nextPos);
		}
	}
}
