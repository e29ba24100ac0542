/**
 * The data type codes of MAT-file (level 5) data elements and what they hold.
 */
final class MatDataTypes {

	/**
	 * The codes are not contiguous, so the checks below list each type rather than testing a
	 * range.
	 */
	static final int miINT8 = 1;
	static final int miUINT8 = 2;
	static final int miINT16 = 3;
	static final int miUINT16 = 4;
	static final int miINT32 = 5;
	static final int miUINT32 = 6;
	static final int miSINGLE = 7;
	static final int miDOUBLE = 9;
	static final int miINT64 = 12;
	static final int miUINT64 = 13;
	static final int miMATRIX = 14;
	static final int miCOMPRESSED = 15;
	static final int miUTF8 = 16;
	static final int miUTF16 = 17;
	static final int miUTF32 = 18;

	private MatDataTypes() {
	}

	/** Bytes in one value of the type; 0 for types that are not arrays of values. */
	static int sizeOf(int type) {
		// The UTF types give the size of one code unit, not of a character. miMATRIX, miCOMPRESSED
		// and any unknown code fall through to 0.
		switch (type) {
			case miINT8:
			case miUINT8:
			case miUTF8:
				return 1;
			case miINT16:
			case miUINT16:
			case miUTF16:
				return 2;
			case miINT32:
			case miUINT32:
			case miSINGLE:
			case miUTF32:
				return 4;
			case miDOUBLE:
			case miINT64:
			case miUINT64:
				return 8;
			default:
				return 0;
		}
	}

	/**
	 * The text types and miMATRIX and miCOMPRESSED are not numeric, even though the text types
	 * have a non-zero size.
	 */
	static boolean isNumeric(int type) {
		switch (type) {
			case miINT8:
			case miUINT8:
			case miINT16:
			case miUINT16:
			case miINT32:
			case miUINT32:
			case miSINGLE:
			case miDOUBLE:
			case miINT64:
			case miUINT64:
				return true;
			default:
				return false;
		}
	}

	/**
	 * Unsigned integer types of 8, 16, 32 and 64 bits.
	 */
	static boolean isUnsigned(int type) {
		return type == miUINT8 || type == miUINT16 || type == miUINT32 || type == miUINT64;
	}

	/**
	 * Only single and double are floating point.
	 */
	static boolean isFloating(int type) {
		return type == miSINGLE || type == miDOUBLE;
	}
}
