/*
 * Fills five SAXS calibration fields from the frame's SqData and writes edited values back: 0 X
 * center, 1 Y center, 2 Q-range, 3 tilt, 4 tilt azimuth. refreshFields first seeds the Q-range
 * from the enabled Bragg rings if no seed is stored yet, and uploadFields passes each current
 * value as the fallback to getDoubVal.
 */
import java.awt.geom.Point2D;

class SaxsHeldFixed extends SetFixedChooser {
    private static final long serialVersionUID = 104L;

/**
 * A value of zero or less means no seed yet; a positive seed is never recomputed.
 */
private double startingQRange = 0.0;

protected void setDefaultHeldFixed() {
	// nothing special to do here.
}

private static final String[] tipTextNames = {
    xbcpString, ybcpString, qscString,
    "Amount detector is tilted relative to beam",
    "Orientation of detector tilt"};

private static final String[] variableNames = {
    "X-Center", "Y-Center", "Q-Range", "Tilt", "Tilt Azimuth"};

public SaxsHeldFixed() {
}

protected int getNumberOfFields() {
    // Must match the lengths of both name arrays; lookups outside them return null.
    return 5;
}

protected String getFieldName(int n) {
    if (n >= 0 && n < variableNames.length) return variableNames[n];
    else return null;
}
protected String getToolTipText(int n) {
    if (n >= 0 && n < tipTextNames.length) return tipTextNames[n];
    else return null;
}

protected void refreshFields() {
    SqData sqdata = currentDataFrame.getSqData();
    Point2D cen = sqdata.getBeamCen();
    fields[0].resetValue(cen.getX());
    fields[1].resetValue(cen.getY());
    // The seed is the mean of the enabled rings' starting Q-ranges, so 0.2 and 0.4 give 0.3. With
    // no enabled ring it stays unset and is retried on the next refresh.
    if (startingQRange <= 0.0) {
	int nRing = sqParent.getNRing();
	int numberUsedRings = 0;
	for (int i = 0; i < nRing; i++) {
	    SqBraggRings br = sqParent.getBraggRing(i);
	    if (br.getIsEnabled()) {
		br.setUpParametersForFitting(sqdata, cen.getX(), cen.getY());
		startingQRange += br.getStartingQRange();
		numberUsedRings++;
	    }
	}
	if (numberUsedRings > 0) {
	    startingQRange /= (double) numberUsedRings;
	    sqdata.setQRange(startingQRange);
	}
    }
    fields[2].resetValue(sqdata.getQRange());
    fields[3].resetValue(sqdata.getTilt());
    fields[4].resetValue(sqdata.getAzimuth());
}

protected void uploadFields() {
    SqData sqdata = currentDataFrame.getSqData();
    Point2D cen = sqdata.getBeamCen();
    sqdata.setBeamCen(fields[0].getDoubVal(cen.getX()), fields[1].getDoubVal(cen.getY()));
    sqdata.setQRange(fields[2].getDoubVal(sqdata.getQRange()));
    sqdata.setTilt(fields[3].getDoubVal(sqdata.getTilt()));
    sqdata.setAzimuth(fields[4].getDoubVal(sqdata.getAzimuth()));
}

protected void addPopups() {
    fieldPopups[0] = new SqPopup(fields[0], "Beam Center", "cm_fixedxycenter.html");
    // X and Y share one popup, so field 1 gets its mouse listener added here.
    fieldPopups[1] = fieldPopups[0];
    fields[1].addMouseListener(fieldPopups[1]);
    fieldPopups[2] = new SqPopup(fields[2], variableNames[2], "cm_qrange.html");
    fieldPopups[3] = new SqPopup(fields[3], variableNames[3], "cm_tilt.html");
    fieldPopups[4] = new SqPopup(fields[4], variableNames[4], "cm_tilt.html");
    for (int i = 0; i < getNumberOfFields(); i++) {
	fieldLabels[i].addMouseListener(fieldPopups[i]);
    }
}

}
