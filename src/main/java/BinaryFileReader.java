import java.io.IOException;

/**
 * Reads the bytes of a file one at a time or a few at a time, with a current position counted
 * from where the reader started. Reading past the end throws EOFException.
 */
abstract class BinaryFileReader {

	protected int position;

	/** The byte at the current position; the position moves on by one. */
	public abstract byte getByte() throws IOException;

	/** The next n bytes in file order, in a new array; the position moves on by n. */
	public byte[] getBytes(int n) throws IOException {
		byte[] b = new byte[n];
		for (int i = 0; i < n; i++) {
			b[i] = getByte();
		}
		return b;
	}

	/** Skips n bytes. */
	public void advanceBy(int n) throws IOException {
		setCurrentPosition(position + n);
	}

	/** Moves to the given position. */
	public void setCurrentPosition(int p) throws IOException {
		if (p < 0) {
			throw new IOException("Negative position " + p);
		}
		position = p;
	}

	/** Releases what the reader holds. */
	public abstract void cleanup();
}
