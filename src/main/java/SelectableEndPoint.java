import java.awt.geom.Point2D;

class SelectableEndPoint extends Point2D.Double {
	// class to hold the endpoints of selectable shapes and record whether
	// they
	// are disabled or not
	private static final long serialVersionUID = 58;
	/**
	 * Endpoints start enabled. Disabled ones are skipped when SelectionShape.mousePressed looks
	 * for a hit.
	 */
	private boolean isEnabled = true;

	public SelectableEndPoint(double x, double y) {
		super(x, y);
	}

	public boolean getIsEnabled() {
		return isEnabled;
	}

	public void setIsEnabled(boolean tf) {
		isEnabled = tf;
	}

}
