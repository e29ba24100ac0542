import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

/**
 * A Q-Chi wedge: lowa and higha are the low and high Q, lowb and highb the low and high Chi in
 * degrees. End points: 0 low Q/low Chi, 1 low Q/high Chi, 2 high Q/low Chi, 3 high Q/high Chi,
 * the order QLimit and ChiLimit read them in.
 */
class WedgeSelectionShape extends SelectionShape {
	private static final double DCHI = 1.0;

	public WedgeSelectionShape() {
		endPoints = new SelectableEndPoint[4];
		initializeEndPoints();
		path = new GeneralPath(GeneralPath.WIND_EVEN_ODD, 1000);
	}

	/**
	 * Arc at low Q from low to high Chi, out along high Chi, back along the arc at high Q, and in
	 * along low Chi.
	 */
	protected void calculatePath(SqImage im) {
		SqConversionCalculator cc = im.getConversionCalculator();
		path.reset();
		Point2D nextPos = cc.calcQChiPos(lowa, lowb);
		path.moveTo((float) nextPos.getX(), (float) nextPos.getY());
		for (double chi = lowb + DCHI; chi < highb; chi += DCHI)
			pathQcMove(im, lowa, chi);
		pathQcMove(im, lowa, highb);
		pathQcMove(im, higha, highb);
		for (double chi = highb - DCHI; chi > lowb; chi -= DCHI)
			pathQcMove(im, higha, chi);
		pathQcMove(im, higha, lowb);
		pathQcMove(im, lowa, lowb);
		endPoints[0].setLocation(cc.calcQChiPos(lowa, lowb));
		endPoints[1].setLocation(cc.calcQChiPos(lowa, highb));
		endPoints[2].setLocation(cc.calcQChiPos(higha, lowb));
		endPoints[3].setLocation(cc.calcQChiPos(higha, highb));
	}
}
