/**
 * A growing list of bytes, used to collect decompressed TIFF data.
 */
class ByteVector {

	private byte[] data;
	private int size = 0;

	/** An empty list with room for capacity bytes before it grows. */
	public ByteVector(int capacity) {
		data = new byte[capacity];
	}

	/** An empty list that starts out in the given array, so short lists need no allocation. */
	public ByteVector(byte[] buffer) {
		data = buffer;
	}

	private void ensure(int extra) {
		if (size + extra > data.length) {
			byte[] bigger = new byte[Math.max(2 * data.length, size + extra)];
			System.arraycopy(data, 0, bigger, 0, size);
			data = bigger;
		}
	}

	public void add(byte b) {
		ensure(1);
		data[size++] = b;
	}

	public void add(byte[] b) {
		ensure(b.length);
		System.arraycopy(b, 0, data, size, b.length);
		size += b.length;
	}

	public int size() {
		return size;
	}

	/** A new array holding the bytes added so far. */
	public byte[] toByteArray() {
		byte[] out = new byte[size];
		System.arraycopy(data, 0, out, 0, size);
		return out;
	}
}
