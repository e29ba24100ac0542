/*
 * Stores a grid of values either as floats, or as shorts with a map for values that don't fit.
 * putPoint writes a short when the value lies strictly between the two bounds. Otherwise it writes
 * a flag into the short slot and keeps the int value in the map, and getPoint reverses this.
 * convertToFloat copies everything into a float array and then drops the short storage. If
 * allocation throws OutOfMemoryError the storage stays null, which wasArrayCreated reports.
 */
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

class HashedData extends MappedData {

	private static final int LARGESTARRAYVAL = Short.MAX_VALUE - 1;
	private static final int SMALLESTARRAYVAL = (Short.MIN_VALUE + 1);
	/**
	 * Short.MAX_VALUE itself marks overflow, so stored shorts must stay below it.
	 */
	private static final short OVERFLOWFLAG = Short.MAX_VALUE;

	private short[] trueShortArray;
	private Map<Integer, Integer> overflowPoints;
	private float[] floatArray;

	public HashedData(int nr, int nc) {
		setUpArray(nr, nc);
		setUpShortData(nr, nc);
	}

	public HashedData(int nr, int nc, boolean useFloating) {
		useFloats = useFloating;
		setUpArray(nr, nc);
		if (!useFloating) {
			setUpShortData(nr, nc);
		} else {
			makeFloatingArray();
		}
	}

	@Override
	protected boolean wasArrayCreated() {
		if (!useFloats) {
			if (trueShortArray == null || overflowPoints == null) {
				return false;
			}
			return true;
		}
		if (floatArray != null) {
			return true;
		}
		return false;
	}

	private void setUpShortData(int nr, int nc) {
		try {
			trueShortArray = new short[arraysize];
			overflowPoints = Collections.synchronizedMap(new HashMap<Integer, Integer>());
		} catch (java.lang.OutOfMemoryError e) {
			trueShortArray = null;
			overflowPoints = null;
		}
		useFloats = false;
	}

	@Override
	protected void putPoint(int k, float val) {
		if (useFloats) {
			floatArray[k] = val;
		} else {
			// A value of 40000 fails this test, so its slot gets the flag and the map holds 40000.
			// A value of 12.7 passes and is truncated to 12 by the cast.
			if (val < LARGESTARRAYVAL && val > SMALLESTARRAYVAL) {
				trueShortArray[k] = (short) val;
				// Any earlier overflow entry for this index is dropped so the map never returns a
				// stale value.
				overflowPoints.remove(k);
			} else {
				Integer ik = k;
				trueShortArray[k] = OVERFLOWFLAG;
				overflowPoints.remove(ik);
				overflowPoints.put(ik, (int) val);
			}
		}
	}

	@Override
	protected float getPoint(int k) {
		if (useFloats) {
			return floatArray[k];
		} else {
			if (trueShortArray[k] != OVERFLOWFLAG) {
				return trueShortArray[k];
			} else {
				Integer iv = overflowPoints.get(k);
				// A flagged slot with no map entry reads as 0.
				if (iv == null) {
					return 0;
				} else {
					return iv;
				}
			}
		}
	}

	@Override
	public int nOverFlow() {
		if (useFloats) {
			return 0;
		} else {
			// The overflow count is the number of map entries, one per flagged index.
			return overflowPoints.size();
		}
	}

	private boolean makeFloatingArray() {
		try {
			floatArray = new float[arraysize];
		} catch (java.lang.OutOfMemoryError e) {
			floatArray = null;
			return false;
		}
		return true;
	}

	@Override
	public boolean convertToFloat() {
		if (useFloats) {
			return true;
		}
		if (!makeFloatingArray()) {
			return false;
		}
		for (int k = 0; k < arraysize; k++) {
			// Flagged slots are skipped here and filled from the map just below.
			if (trueShortArray[k] != OVERFLOWFLAG) {
				floatArray[k] = trueShortArray[k];
			}
			Integer iv = overflowPoints.get(k);
			if (iv != null) {
				floatArray[k] = iv.intValue();
			}
		}
		// The short storage is dropped only after the copy. If the float array cannot be made,
		// false is returned earlier and the data stay as shorts.
		trueShortArray = null;
		overflowPoints = null;
		useFloats = true;
		return true;
	}

	@Override
	public int getPatchSize() {
		return nRow;
	}

	@Override
	public void cleanup() {
		trueShortArray = null;
		overflowPoints = null;
		floatArray = null;
	}
}
