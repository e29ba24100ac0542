/**
 * WAXS counterpart of SaxsRingFit: slots 3 and 4 hold the detector two-theta and its azimuth
 * (the slot order WAXSParameterOptimizer uses) in place of the tilt and tilt azimuth.
 */
class WaxsRingFit extends SaxsRingFit {

public WaxsRingFit(int nr, SqData sqd) {
super(nr, sqd);
}

protected void initializeParameters() {
super.initializeParameters();
fpar[3].initialize(this, "TT", "Detector 2Theta", false);
fpar[4].initialize(this, "DA", "2Theta Azimuth", false);
shortModelName = "WAXS Fit";
modelName = "Fit Rings to WAXS Diffraction Parameters";
}

/**
 * Pushes the current fitted values back into sqdata, in slot order XC, YC, QR, TT, DA.
 */
protected void setParameterValues() {
sqdata.setBeamCen(fpar[0].pb,fpar[1].pb);
sqdata.setQRange(fpar[2].pb);
sqdata.setDetectorTwoTheta(fpar[3].pb);
sqdata.setDetectorAzimuth(fpar[4].pb);
}

}
