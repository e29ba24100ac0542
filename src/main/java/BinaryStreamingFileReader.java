import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Reads a stream in order through a buffer of its own. Once it has been used, the stream's later
 * bytes belong to this reader.
 */
class BinaryStreamingFileReader extends BinaryFileReader {

	private static final int BUFFERSIZE = 65536;

	private DataInputStream in;
	private byte[] buffer = new byte[BUFFERSIZE];
	/** Stream position of buffer[0], number of valid bytes in buffer, index of the next byte. */
	private long bufferStart = 0;
	private int bufferLength = 0;
	private int index = 0;

	public BinaryStreamingFileReader(DataInputStream din) {
		in = din;
	}

	/** Refills the buffer; false at the end of the stream. */
	private boolean fill() throws IOException {
		if (in == null) {
			return false;
		}
		bufferStart += bufferLength;
		bufferLength = 0;
		index = 0;
		int n = in.read(buffer, 0, buffer.length);
		if (n <= 0) {
			return false;
		}
		bufferLength = n;
		return true;
	}

	@Override
	public byte getByte() throws IOException {
		while (index >= bufferLength) {
			if (!fill()) {
				throw new EOFException();
			}
		}
		return buffer[index++];
	}

	@Override
	public byte[] getBytes(int n) throws IOException {
		byte[] b = new byte[n];
		int done = 0;
		while (done < n) {
			if (index >= bufferLength && !fill()) {
				throw new EOFException();
			}
			int k = Math.min(n - done, bufferLength - index);
			System.arraycopy(buffer, index, b, done, k);
			index += k;
			done += k;
		}
		return b;
	}

	@Override
	public void advanceBy(int n) throws IOException {
		long left = n;
		while (left > 0) {
			if (index >= bufferLength && !fill()) {
				throw new EOFException();
			}
			int k = (int) Math.min(left, bufferLength - index);
			index += k;
			left -= k;
		}
	}

	/** Moves forward only: a stream cannot go back. */
	@Override
	public void setCurrentPosition(int p) throws IOException {
		long current = bufferStart + index;
		if (p < current) {
			throw new IOException("Cannot move back to " + p + " in a stream");
		}
		advanceBy((int) (p - current));
	}

	/** Drops the buffer; the stream itself is closed by its owner. */
	@Override
	public void cleanup() {
		buffer = new byte[0];
		bufferLength = 0;
		index = 0;
		in = null;
	}
}
