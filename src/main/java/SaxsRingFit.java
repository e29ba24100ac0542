class SaxsRingFit extends RingFit {


public SaxsRingFit(int nr, SqData sqd) {
super(nr, sqd);
}

protected void initializeParameters() {
// XC, YC, QR, TI and AZ: 5 detector parameters plus one q per ring.
fpar[0].initialize(this, "XC", "X-Center", false);
fpar[1].initialize(this, "YC", "Y-Center", false);
fpar[2].initialize(this, "QR", "Q-Range", false);
fpar[3].initialize(this, "TI", "Tilt", false);
fpar[4].initialize(this, "AZ", "Tilt Azimuth", false);

// Ring q parameters are named q0, q1 and so on from slot 5. They follow the order of enabled rings
// set by the optimizer.
for (int j = NBASE; j < nmax; j++) fpar[j].initialize(this, "q" + (j - NBASE), "q" + (j - NBASE), false);
shortModelName = "Center Fit";
modelName = "Fit Rings to Diffraction Parameters";
}

public boolean badSimultaneousVariedParameters() {return false;} // We can always change the XC and YC.

public String getSimultaneousParameterExplanation() {return null;}

/**
 * Pushes the current fitted values back into sqdata, in slot order XC, YC, QR, TI, AZ.
 */
protected void setParameterValues() {
sqdata.setBeamCen(fpar[0].pb,fpar[1].pb);
sqdata.setQRange(fpar[2].pb);
sqdata.setTilt(fpar[3].pb);
sqdata.setAzimuth(fpar[4].pb);
}

public boolean getRequiresRadial() { return false;}

}
