//////////////////////////////////////////////////////////////////////////////
class TwoCircleSelectionShape extends WedgeSelectionShape {
	/**
	 * Disables inherited wedge end points 0 and 2; the rest keep their state.
	 */
	public TwoCircleSelectionShape() {
		endPoints[0].setIsEnabled(false);
		endPoints[2].setIsEnabled(false);
	}
}
