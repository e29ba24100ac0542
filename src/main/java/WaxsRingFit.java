/**
 * WAXS counterpart of SaxsRingFit: the rings seen on a detector rotated away from the beam.
 */
class WaxsRingFit extends RingFit {

public WaxsRingFit(int nr, SqData sqd) {
super(nr, sqd);
}

protected void initializeParameters() {
// XC, YC, QR, TT and DA: 5 detector parameters plus one q per ring, in the slot order
// WAXSParameterOptimizer uses.
fpar[0].initialize(this, "XC", "X-Center", false);
fpar[1].initialize(this, "YC", "Y-Center", false);
fpar[2].initialize(this, "QR", "Q-Range", false);
fpar[3].initialize(this, "TT", "Detector 2Theta", false);
fpar[4].initialize(this, "DA", "2Theta Azimuth", false);

for (int j = 5; j < nmax; j++) fpar[j].initialize(this, "q" + (j - 5), "q" + (j - 5), false);
shortModelName = "WAXS Fit";
modelName = "Fit Rings to WAXS Diffraction Parameters";
}

public boolean badSimultaneousVariedParameters() {return false;}

public String getSimultaneousParameterExplanation() {return null;}

/**
 * Pushes the current fitted values back into sqdata, in slot order XC, YC, QR, TT, DA.
 */
protected void setParameterValues() {
sqdata.setBeamCen(fpar[0].pb,fpar[1].pb);
sqdata.setQRange(fpar[2].pb);
sqdata.setDetectorTwoTheta(fpar[3].pb);
sqdata.setDetectorAzimuth(fpar[4].pb);
}

public boolean getRequiresRadial() { return false;}

}
