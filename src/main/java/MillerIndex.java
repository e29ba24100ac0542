/**
 * One Miller index (h, k or l) of a lattice calculator: its current value, the range the
 * calculators and the AutoIndexer loop it over, whether the lattice uses it and whether it is
 * also looped over negative values.
 */
public class MillerIndex {
	public int value = 0;
	public int lowvalue = 0;
	public int highvalue = 0;
	public boolean isUsed = true;
	public boolean canBeNegative = true;
}
