import java.awt.geom.Point2D;

public class CircleOptimizer {
	private static final int NITER = 50;

	/**
	 * Holds the target q from OptimizeQCircle for optimizeCircle; it is static, so it is shared by
	 * every caller.
	 */
	private static double qValue = 0.0;

	public static void OptimizeImageCircle(dataFrame currentDataFrame,
			Point2D[] controlPoint) {
		optimizeCircle(currentDataFrame, controlPoint, false);
	} // end OptimizeImageCircle

	public static void OptimizeQCircle(dataFrame currentDataFrame,
			Point2D[] controlPoint, double qv) {
		qValue = qv;
		optimizeCircle(currentDataFrame, controlPoint, true);
	} // end OptimizeQCircle

	/**
	 * Coordinate-wise pattern search: each of NITER passes steps each free coordinate toward lower
	 * circfunction until it stops improving. Image mode fits x, y and r (jmax 3); q mode fits only
	 * the centre, with the radius held at the target q (jmax 2).
	 */
	public static void optimizeCircle(dataFrame currentDataFrame,
			Point2D[] controlPoint, boolean calculateTrueQ) {
		if (controlPoint == null) {
			return;
		}
		SqData sqdata = currentDataFrame.getSqData();
		int imagesize = currentDataFrame.getImagePanel().getImageSize();
		int len = controlPoint.length;
		double[] xyr = { 0.0, 0.0, 0.0 };
		int jmax = 0;
		// set xyr to the starting position and radius of the ring
		if (!calculateTrueQ) {
			for (int i = 0; i < len; ++i) {
				xyr[0] += controlPoint[i].getX() / len;
				xyr[1] += controlPoint[i].getY() / len;
			}
			// xyr is just the average of the points
			// old radius could be 0, so we set it to size/4 always
			xyr[2] = imagesize / 4;
			jmax = 3;
		} else {
			xyr[0] = sqdata.getBeamCen().getX();
			xyr[1] = sqdata.getBeamCen().getY();
			xyr[2] = qValue;
			jmax = 2;
		}

		double[] increment = new double[3];

		// we start with in 1 pixe steps
		increment[0] = 1.0;
		increment[1] = 1.0;
		// as to radius
		increment[2] = xyr[2] / 100.0;
		double direction = 1.0;

		// now we run the routine
		for (int i = 0; i < NITER; ++i) {
			double f = circfunction(xyr, currentDataFrame, calculateTrueQ, controlPoint);
			double fp = f;
			for (int j = 0; j < jmax; ++j) {
				xyr[j] = xyr[j] + increment[j];
				fp = circfunction(xyr, currentDataFrame, calculateTrueQ, controlPoint);
				xyr[j] -= increment[j];
				// A tie counts as no improvement, so the search then steps in the negative
				// direction.
				if (fp < f) {
					direction = 1.0;
				} else {
					direction = -1.0;
				}
				xyr[j] = xyr[j] + direction * increment[j];
				// we look in the direction of smaller value until the
				// function stops improving
				fp = circfunction(xyr, currentDataFrame, calculateTrueQ, controlPoint);
				while (fp < f) {
					f = fp;
					// keep looking in same direction
					xyr[j] = xyr[j] + direction * increment[j];
					fp = circfunction(xyr, currentDataFrame, calculateTrueQ,
							controlPoint);
					// fp is the new f value
				}
				// The last step did not improve, so step back and re-evaluate, which in q mode
				// also restores the beam centre.
				xyr[j] -= direction * increment[j];
				// now f gives the current function value
				f = circfunction(xyr, currentDataFrame, calculateTrueQ, controlPoint);
			}
		}
		setTheCenter(xyr, currentDataFrame, calculateTrueQ);
		currentDataFrame.getImagePanel().repaintLater();
	} // end Optimize_Circle

	// returns a number that is 0 when the centers are right
	private static double circfunction(double[] xyr, dataFrame currentDataFrame,
			boolean calculateTrueQ, Point2D[] controlPoint) {
		SqData sqdata = currentDataFrame.getSqData();
		SqConversionCalculator cc = currentDataFrame.getConversionCalculator();
		int len = controlPoint.length;
		double r = 0;
		double dq;
		if (calculateTrueQ) {
			// In q mode every evaluation writes the trial centre into sqdata and recalculates, so
			// sqdata always ends at the last point tried; the final setTheCenter after the loop
			// puts back the accepted centre.
			setTheCenter(xyr, currentDataFrame, calculateTrueQ);
			for (int i = 0; i < len; ++i) {
				dq = sqdata.getQ(cc.imToDatConvert(controlPoint[i]))
						- xyr[2];
				r += dq * dq;
			}
		} else {
			for (int i = 0; i < len; ++i) {
				double dx = xyr[0] - controlPoint[i].getX();
				double dy = xyr[1] - controlPoint[i].getY();
				// Compares squared distance with squared radius, so no square root is needed; zero
				// when the point is on the ring.
				double diff = dx * dx + dy * dy - xyr[2] * xyr[2];
				r += diff * diff;
			}
		}
		return r;
	} // end Circ_function()

	private static void setTheCenter(double[] xyr, dataFrame currentDataFrame,
			boolean calculateTrueQ) {
		SqData sqdata = currentDataFrame.getSqData();
		SqConversionCalculator cc = currentDataFrame.getConversionCalculator();
		if (calculateTrueQ) {
			// xyr refers to true pixels in this case
			sqdata.setBeamCen(new Point2D.Double(xyr[0], xyr[1]));
		} else {
			// will change xyr to true pixels
			sqdata.setBeamCen(cc.imToDatConvert(new Point2D.Double(xyr[0], xyr[1])));
		}
		sqdata.recalc();
	} // end setTheCenter
} // end class CircleOptimizer
