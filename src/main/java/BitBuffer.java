/**
 * Reads codes of a given number of bits from a byte array, most significant bit first, as TIFF
 * LZW data are packed.
 */
class BitBuffer {

	private final byte[] bytes;
	/** Index of the next bit to read, counted from the first bit of bytes[0]. */
	private long bitPosition = 0;

	public BitBuffer(byte[] b) {
		bytes = b;
	}

	/** The next nbits bits (at most 31) as an unsigned value, or -1 when fewer are left. */
	public int getBits(int nbits) {
		if (bitPosition + nbits > 8L * bytes.length) {
			return -1;
		}
		int value = 0;
		for (int i = 0; i < nbits; i++) {
			int byteIndex = (int) (bitPosition >> 3);
			int bit = 7 - (int) (bitPosition & 7);
			value = (value << 1) | ((bytes[byteIndex] >> bit) & 1);
			bitPosition++;
		}
		return value;
	}
}
