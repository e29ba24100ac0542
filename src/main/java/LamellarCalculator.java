/*
 * Computes peak positions for a lamellar lattice, where only the c spacing matters: peaks lie at q
 * = l × 2π / c for integer l. calculatePeaks derives c* and the l range, steps l through that
 * range, and sends in-range peaks to the plot. The h and k indices are switched off and pinned to
 * 0.
 */
import java.util.ArrayList;

/**
 * Calculate peaks for lamellar lattice class. Includes the methods for
 * initializing everything for this lattice.
 * 
 */
class LamellarCalculator extends LatticeCalculator {
	private static final long serialVersionUID = 24L;
	private double cstar;
	public String getLatticeTypeString () {
		return LAMELLAR+"  Lattice";
	}

	public LamellarCalculator() {
		setTitle("Calculate Peak Positions For "+LAMELLAR+"  Lattice");
		setVisible(true);
	}

	public void symmetryInitialize() {
		latticeA = createALatticeParameter(false, false);
		latticeB = createBLatticeParameter(false, false);
		// c is the only parameter created with both flags true, and the three angles are fixed at
		// 90 degrees.
		latticeC = createCLatticeParameter(true, true);
		latticeAlpha = createAlphaLatticeAngle(90.0, false, false);
		latticeBeta = createBetaLatticeAngle(90.0, false, false);
		latticeGamma = createGammaLatticeAngle(90.0, false, false);
		h.isUsed = false;
		k.isUsed = false;
	}

	public String getParameterValueDescription() {
		return "Lattice = " + LAMELLAR+"\r\n" + latticeC.getName() + " = " + latticeC.getFormattedValue()+"\r\n";
	}

	public void descriptionInitialize() {
		descriptionArea.safelySetText(LAMELLAR + "  Lattice.\n"
				+ "A single distance parameter c.\n" + " C* = 2 pi/ c\n"
				+ "No Selection rules.\n");
	}

	protected String getPictureName() {
		return "lamellar_lat.jpg";
	}

	public void updateVariables() {
	}

	public void calculateIndexRanges() {
		calculateReciprocalLattice();
		try {
			// Example: c = 50 gives c* ≈ 0.1257. With qMin 0.05 and qMax 0.4, the low bound is
			// floor(0.398) = 0, raised to 1, and the high bound is ceil(3.18) = 4.
			l.lowvalue = (int) Math.floor(qMin / cstar);
			if (l.lowvalue < 1)
				l.lowvalue = 1;
			l.highvalue = (int) Math.ceil(qMax / cstar);
			// A zero, negative or NaN c* sets the high bound to 0. That is below the low bound of
			// at least 1, so no peaks result.
			if (!(cstar > 0))
				l.highvalue = 0;
		} catch (ArithmeticException e) {
			l.lowvalue = 0;
			l.highvalue = 1;
		}
		h.lowvalue = 0;
		h.highvalue = 0;
		k.lowvalue = 0;
		k.highvalue = 0;
	}

	public void calculatePeaks() {
		calculateIndexRanges();
		double val;
		ArrayList<IndexedPeak> peaklist = new ArrayList<IndexedPeak>();
		// grind out the peaks by simply stepping up the l index
		// from its minimum until it exceeds its maximum.
		// aborts after a very large number of steps
		int peakCount = 0;
		l.value = l.lowvalue;
		// The counter stops the loop after 5001 steps, however wide the range is.
		while (l.value <= l.highvalue && peakCount++ <= 5000) {
			val = calculateQMagnitude();
			if (!testQOutOfRange(val)) {
				peaklist.add(new IndexedPeak(0, 0, l.value, val));
			}
			l.value = l.value + 1;
		}
		sendToPlotImage(peaklist);
	}

	protected void calculateReciprocalLattice() {
		// When the variables fail the check, cstar keeps its previous value, which is 0 before the
		// first success.
		if (!areVariablesGood())
			return;
		try {
			cstar = 2 * Math.PI / latticeC.getValue();
		} catch (ArithmeticException e) {
			;
		}
	}

	protected double calculateQMagnitude() {
		return cstar * l.value;
	}

	// no selection rule for this lattice
	protected boolean checkHKLRule() {
		return (noHKLRule());
	}
}
