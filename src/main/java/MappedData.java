import java.awt.Point;

/**
 * The pixel store of an image: an nRow by nCol array addressed by Point (x the column, y the row),
 * held as floats or as integers. Subclasses decide how the values are kept; HashedData keeps
 * integers as shorts with a map of the values that do not fit.
 */
abstract class MappedData {

	/** Number of rows and columns, and their product. */
	protected int nRow = 0;
	protected int nCol = 0;
	protected int arraysize = 0;

	/** True when the values are kept as floats, false when they are kept as integers. */
	protected boolean useFloats = false;

	/**
	 * A new store of nr rows by nc columns, floating point or integer, or null when there is not
	 * enough memory for it.
	 */
	public static MappedData getFileSwappedData(int nr, int nc, boolean useFloating) {
		MappedData md = new HashedData(nr, nc, useFloating);
		return md.wasArrayCreated() ? md : null;
	}

	protected void setUpArray(int nr, int nc) {
		nRow = nr;
		nCol = nc;
		arraysize = nr * nc;
	}

	/** Whether the storage was allocated. */
	protected abstract boolean wasArrayCreated();

	protected abstract void putPoint(int k, float val);

	protected abstract float getPoint(int k);

	/** Number of values that did not fit the compact integer storage. */
	public abstract int nOverFlow();

	/** Moves integer storage to floats; false when there is no memory for it. */
	public abstract boolean convertToFloat();

	/** Side of the square blocks in which whole-array passes should visit the points. */
	public abstract int getPatchSize();

	public abstract void cleanup();

	private boolean inside(Point p) {
		return p.x >= 0 && p.x < nCol && p.y >= 0 && p.y < nRow;
	}

	/** Points outside the array read as 0, as SqFormat's do. */
	public float getPoint(Point p) {
		return inside(p) ? getPoint(p.y * nCol + p.x) : 0f;
	}

	/** Points outside the array are not stored. */
	public void putPoint(Point p, float val) {
		if (inside(p))
			putPoint(p.y * nCol + p.x, val);
	}

	public int getNRow() {
		return nRow;
	}

	public boolean isFloating() {
		return useFloats;
	}
}
