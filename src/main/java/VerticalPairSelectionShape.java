///////////////////////////////////////////////////////////////////////////////////////////////////
class VerticalPairSelectionShape extends GeneralPair {
	public VerticalPairSelectionShape() { ; }
	
	protected void calculatePath(SqImage im) {
		// Reset first so the segments from earlier calls do not stay in the path.
		path.reset();
		// Two horizontal segments, each 2·HALFLENGTH long, are centred on (lowa, lowb) and (higha,
		// highb).
		path.moveTo((float)(lowa-HALFLENGTH), (float)lowb);
		path.lineTo((float)(lowa+HALFLENGTH), (float)lowb);
		path.moveTo((float)(higha-HALFLENGTH), (float)highb);
		path.lineTo((float)(higha+HALFLENGTH), (float)highb);
		
		// The end points sit at the centres of the two segments.
		endPoints[0].setLocation(lowa, lowb);
		endPoints[1].setLocation(higha, highb);
	}
}
