import java.io.EOFException;
import java.io.IOException;

/**
 * Reads bytes already held in memory, with free movement back and forth.
 */
class BufferedByteArrayReader extends BinaryFileReader {

	private byte[] buffer;
	private int position;

	/** Reads buf, starting at position start. */
	public BufferedByteArrayReader(byte[] buf, int start) {
		buffer = buf;
		position = start;
	}

	@Override
	public byte getByte() throws IOException {
		if (buffer == null || position < 0 || position >= buffer.length) {
			throw new EOFException();
		}
		return buffer[position++];
	}

	@Override
	public byte[] getBytes(int n) throws IOException {
		if (buffer == null || position < 0 || n < 0 || position + n > buffer.length) {
			throw new EOFException();
		}
		byte[] b = new byte[n];
		System.arraycopy(buffer, position, b, 0, n);
		position += n;
		return b;
	}

	@Override
	public void advanceBy(int n) throws IOException {
		setCurrentPosition(position + n);
	}

	@Override
	public void setCurrentPosition(int p) throws IOException {
		if (p < 0) {
			throw new IOException("Negative position " + p);
		}
		position = p;
	}

	@Override
	public void cleanup() {
		buffer = null;
	}
}
