/*
 * Computes the peaks of a two-dimensional reciprocal lattice. calculatePeaks first fixes the index
 * ranges. It then walks h upward from zero and k over zero and up, plus negative values when k
 * allows them. Every peak that passes the q-range test and the HKL rule is handed to the plot.
 * calculateReciprocalLattice fills aStar, bStar and cosGammaStar, which both calculateIndexRanges
 * and calculateQMagnitude read, so it must run first. The third index l is pinned to zero.
 */
import java.util.ArrayList;

abstract class TwoDimensionCalculator extends LatticeCalculator {
////////////////////////////////////////////////////////////////////////////
//    Special methods for two dimensional calculation
//////////////////////////////////////////////////////////////////////////////
	private static final long serialVersionUID = 0x19;
	private final static double HUGENUMBER = 1.0e+20;
	/**
	 * Incremented once per h row by the outer loop test and once per accepted peak; after it
	 * passes 5000 at the start of a row, no further h rows are scanned.
	 */
	private int peakCount;
//////////////////////////////////////////////////////////////////////////////
	public void calculateIndexRanges() {
		calculateReciprocalLattice();
		h.highvalue = getMaxIndex(aStar, bStar, cosGammaStar);
		k.highvalue = getMaxIndex(bStar, aStar, cosGammaStar);
		// l is fixed at zero because only the a-b plane exists in two dimensions.
		l.lowvalue = 0;
		l.highvalue = 0;
	}
//////////////////////////////////////////////////////////////////////////////
	public void calculatePeaks() {
		calculateIndexRanges();
		ArrayList<IndexedPeak> peaklist = new ArrayList<IndexedPeak>();
		peakCount = 0;
		// h takes only non-negative values, while k may also run negative.
		for(h.value = 0; h.value <= h.highvalue && peakCount++ <= 5000; h.value++) {
			for(k.value = 0; k.value <= k.highvalue; k.value++) {
				checkThisPeak(peaklist);
			}
			if(k.canBeNegative) { 
				// k = 0 was already checked by the positive loop, so the negative pass starts at
				// -1.
				for(k.value = -1; k.value >= -k.highvalue; k.value--) {
					checkThisPeak(peaklist);
				}
			}
		}
		sendToPlotImage(peaklist);
	}
////////////////////////////////////////////////////////////////////
private void checkThisPeak(ArrayList<IndexedPeak> peaklist) {
	double val = calculateQMagnitude();
	// The q-range test runs before the HKL rule, so out-of-range peaks never reach the rule check.
	if(testQOutOfRange(val)) { return; }
	if(!checkHKLRule()) { return; }
	peaklist.add(new IndexedPeak(h.value, k.value, 0, val));
	peakCount++;
}
////////////////////////////////////////////////////////////////////////////
	protected void calculateReciprocalLattice() {
		if(!areVariablesGood()) { return; }
		double singam = latticeGamma.getSin();
		double cosgam = latticeGamma.getCos();
		// For example, gamma = 90 gives cosGammaStar = 0, and gamma = 120 gives +0.5.
		cosGammaStar = -cosgam;
		///////////////////////////////////////////////////////////
		//  Take care of division by zero (in weird checkups)
		///////////////////////////////////////////////////////////
		try {
			// a* = 2π/(a·sin γ); for example, a = 1 and γ = 90 give about 6.283.
			aStar = Math.PI*2.0/latticeA.getValue()/singam;
			bStar = Math.PI*2.0/latticeB.getValue()/singam;
		} catch (ArithmeticException ae) {
			aStar = HUGENUMBER;
			bStar = HUGENUMBER;
		}
	}
	protected double calculateQMagnitude() {
		// Combines h·a* and k·b* with the angle term cosGammaStar, using the current h.value and
		// k.value.
		return lengthOfTwoVectors(h.value, aStar, k.value, bStar, cosGammaStar);
	}
}
