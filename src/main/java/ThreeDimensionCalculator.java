/*
 * Computes Bragg peak positions for a three-dimensional lattice from the cell lengths and angles.
 * calculatePeaks first gets the reciprocal lattice through calculateIndexRanges, then walks h, k
 * and l over their ranges. Each hkl that passes checkHKLRule and the q range test becomes an
 * IndexedPeak, and the list goes to sendToPlotImage. The loop counters h, k and l, the starred
 * values and peakCount are fields shared by all these steps.
 */
import java.util.ArrayList;

abstract class ThreeDimensionCalculator extends LatticeCalculator {

    private static final long serialVersionUID = 31L;
	private int peakCount;

    /**
     * Subclasses supply the lattice name for the window title, which the constructor reads.
     */
    protected abstract String getLatticeName();
    protected abstract String getSymmetryString();
	public ThreeDimensionCalculator() {
        super();
        setTitle("Calculate Peak Positions For " + getLatticeName() + "  Lattice");
        setVisible(true);
    }

    protected void calculateReciprocalLattice() {
        if (!areVariablesGood()) return;
        try {
            // This is the squared volume factor 1 - cos²α - cos²β - cos²γ + 2cosαcosβcosγ. For a
            // cubic cell with a = 4 and all angles 90°, arg = 1, the volume is 64, a* = 2π·16/64 ≈
            // 1.571 and every cosine of a starred angle is 0.
            double arg = 1.0 - latticeAlpha.getCos() * latticeAlpha.getCos() - latticeBeta.getCos() * latticeBeta.getCos() - latticeGamma.getCos() * latticeGamma.getCos() + 2.0 * latticeAlpha.getCos() * latticeBeta.getCos() * latticeGamma.getCos();
            double volume = latticeA.getValue() * latticeB.getValue() * latticeC.getValue() * Math.sqrt(arg);
            aStar = 2.0 * Math.PI * latticeB.getValue() * latticeC.getValue() * latticeAlpha.getSin() / volume;
            bStar = 2.0 * Math.PI * latticeA.getValue() * latticeC.getValue() * latticeBeta.getSin() / volume;
            cStar = 2.0 * Math.PI * latticeA.getValue() * latticeB.getValue() * latticeGamma.getSin() / volume;
            cosAlphaStar = (latticeBeta.getCos() * latticeGamma.getCos() - latticeAlpha.getCos()) / latticeBeta.getSin() / latticeGamma.getSin();
            cosBetaStar = (latticeAlpha.getCos() * latticeGamma.getCos() - latticeBeta.getCos()) / latticeAlpha.getSin() / latticeGamma.getSin();
            cosGammaStar = (latticeAlpha.getCos() * latticeBeta.getCos() - latticeGamma.getCos()) / latticeAlpha.getSin() / latticeBeta.getSin();            
        } catch (ArithmeticException e) {
            aStar = 0.0;
            bStar = 0.0;
            cStar = 0.0;
            cosAlphaStar = 1.0;
            cosBetaStar = 1.0;
            cosGammaStar = 1.0;
        }
    }

    protected double calculateQMagnitude() {
        return lengthOfThreeVectors(h.value, aStar, k.value, bStar, l.value, cStar, cosGammaStar, cosAlphaStar, cosBetaStar);
    }
    
    public void calculateIndexRanges() {
		// This must run first, since getMaxIndex reads the starred lengths and cosines set here.
		calculateReciprocalLattice();
    	h.highvalue = getMaxIndex(aStar, bStar, cosGammaStar, cStar, cosBetaStar, cosAlphaStar);
    	k.highvalue = getMaxIndex(bStar, aStar, cosGammaStar, cStar, cosAlphaStar, cosBetaStar);
    	l.highvalue = getMaxIndex(cStar, bStar, cosAlphaStar, aStar, cosBetaStar, cosGammaStar);
    }

    public void calculatePeaks() {
        calculateIndexRanges();
        ArrayList<IndexedPeak> peaklist = new ArrayList<>();
        // peakCount is reset so each call starts a fresh cap.
        peakCount = 0;
        h.value = 0;
        // h runs only over non-negative values, while k and l take both signs. Once more than 5000
        // peaks are stored, the outer loop stops, so at most 5001 peaks are kept.
        while (h.value <= h.highvalue && peakCount <= 5000) {
            k.value = 0;
            while (k.value <= k.highvalue) {
                doLSum(peaklist);
                ++k.value;
            }
            // k = 0 is visited once; with a high value of 2, k goes 0, 1, 2, -1, -2.
            k.value = -1;
            while (k.value >= -k.highvalue) {
                doLSum(peaklist);
                --k.value;
            }
            ++h.value;
        }
        sendToPlotImage(peaklist);
    }
    


    private void doLSum(ArrayList<IndexedPeak> peaklist) {
        if (peakCount > 5000) return;
        l.value = 0;
        while (l.value <= l.highvalue) {
            checkThisPeak(peaklist);
            ++l.value;
        }
        l.value = -1;
        while (l.value >= -l.highvalue) {
            checkThisPeak(peaklist);
            --l.value;
        }
    }

	private void checkThisPeak(ArrayList<IndexedPeak> peaklist) {
		// Each candidate is dropped if the cap is passed, the reflection rule fails, or its q
		// magnitude falls outside the range.
		if (peakCount > 5000) return;
		if (!checkHKLRule()) return;
		double val = calculateQMagnitude();
		if (testQOutOfRange(val)) return;
		peaklist.add(new IndexedPeak(h.value,k.value,l.value,val));
		peakCount++;
	}
}
