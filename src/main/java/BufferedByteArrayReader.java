import java.io.EOFException;
import java.io.IOException;

/**
 * Reads bytes already held in memory, with free movement back and forth.
 */
class BufferedByteArrayReader extends BinaryFileReader {

	private byte[] buffer;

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
	public void cleanup() {
		buffer = null;
	}
}
