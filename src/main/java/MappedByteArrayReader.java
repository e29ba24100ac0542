import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Random access to the rest of a stream without holding it on the Java heap: the bytes are
 * copied once to a temporary file that is then mapped into memory. Position 0 is the stream's
 * position when the reader was made.
 */
class MappedByteArrayReader extends BinaryFileReader {

	private File tempFile;
	private MappedByteBuffer mapped;
	private IOException failure;

	/** When the copy or the mapping fails, every read throws an IOException saying why. */
	public MappedByteArrayReader(DataInputStream in, int start) {
		position = start;
		try {
			tempFile = File.createTempFile("sqmapped", ".bin");
			tempFile.deleteOnExit();
			OutputStream out = new FileOutputStream(tempFile);
			try {
				byte[] chunk = new byte[65536];
				int n;
				while ((n = in.read(chunk)) > 0) {
					out.write(chunk, 0, n);
				}
			} finally {
				out.close();
			}
			RandomAccessFile raf = new RandomAccessFile(tempFile, "r");
			try {
				mapped = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, raf.length());
			} finally {
				raf.close();
			}
		} catch (IOException e) {
			failure = e;
			cleanup();
		}
	}

	private void check(int n) throws IOException {
		if (failure != null) {
			throw new IOException(failure.getMessage(), failure);
		}
		if (mapped == null || position < 0 || n < 0 || position + n > mapped.limit()) {
			throw new EOFException();
		}
	}

	@Override
	public byte getByte() throws IOException {
		check(1);
		return mapped.get(position++);
	}

	@Override
	public byte[] getBytes(int n) throws IOException {
		check(n);
		byte[] b = new byte[n];
		mapped.get(position, b, 0, n);
		position += n;
		return b;
	}

	@Override
	public void cleanup() {
		mapped = null;
		if (tempFile != null && !tempFile.delete()) {
			tempFile.deleteOnExit();
		}
		tempFile = null;
	}
}
