import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * Fiber-pattern shape for SqFraserOffset: lowa is the equator's Chi (degrees), lowb and highb the
 * Q of the upper and lower layer lines. The meridian runs at lowa + 90 (end point 0, at Q lowb)
 * and lowa + 270 (end point 1, at Q highb); each layer line crosses it there, parallel to the
 * equator on the image.
 */
class LayerLineSelectionShape extends SelectionShape {
	private static final double DQ = 0.02;

	public LayerLineSelectionShape() {
		endPoints = new SelectableEndPoint[2];
		initializeEndPoints();
		path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 400);
	}

	protected void calculatePath(SqImage im) {
		SqConversionCalculator cc = im.getConversionCalculator();
		path.reset();
		double qmax = 1.5 * Math.max(Math.abs(lowb), Math.abs(highb));
		// Equator and meridian, each traced through the center so detector geometry bends them
		// as it bends the rings.
		radialLine(im, qmax, lowa, qmax, lowa + ONEEIGHTY);
		radialLine(im, Math.abs(lowb), lowa + NINETY, Math.abs(highb), lowa + NINETY + ONEEIGHTY);
		Point2D center = cc.calcQChiPos(0.0, 0.0);
		Point2D equatorEnd = cc.calcQChiPos(qmax, lowa);
		double ux = equatorEnd.getX() - center.getX();
		double uy = equatorEnd.getY() - center.getY();
		double norm = Math.hypot(ux, uy);
		endPoints[0].setLocation(cc.calcQChiPos(lowb, lowa + NINETY));
		endPoints[1].setLocation(cc.calcQChiPos(highb, lowa + NINETY + ONEEIGHTY));
		if (norm <= 0.0) return;
		ux /= norm;
		uy /= norm;
		for (int i = 0; i < 2; i++) {
			double half = endPoints[i].distance(center);
			path.moveTo((float) (endPoints[i].getX() - half * ux), (float) (endPoints[i].getY() - half * uy));
			path.lineTo((float) (endPoints[i].getX() + half * ux), (float) (endPoints[i].getY() + half * uy));
		}
	}

	/**
	 * From qFrom at chiFrom in to the center, then out to qTo at chiTo.
	 */
	private void radialLine(SqImage im, double qFrom, double chiFrom, double qTo, double chiTo) {
		Point2D p = im.getConversionCalculator().calcQChiPos(qFrom, chiFrom);
		path.moveTo((float) p.getX(), (float) p.getY());
		double dq = Math.max(Math.max(qFrom, qTo) * DQ, 1.0e-6);
		for (double qq = qFrom - dq; qq > 0.0; qq -= dq)
			pathQcMove(im, qq, chiFrom);
		pathQcMove(im, 0.0, chiFrom);
		for (double qq = dq; qq < qTo; qq += dq)
			pathQcMove(im, qq, chiTo);
		pathQcMove(im, qTo, chiTo);
	}
}
