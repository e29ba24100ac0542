/**
 * The array class codes of MAT-file (level 5) matrices and what they hold.
 */
final class MatArrayTypes {

	/**
	 * Class codes run from 1 to 15 without gaps, and the numeric classes fill 6 through 15.
	 */
	static final int mxCELL_CLASS = 1;
	static final int mxSTRUCT_CLASS = 2;
	static final int mxOBJECT_CLASS = 3;
	static final int mxCHAR_CLASS = 4;
	static final int mxSPARSE_CLASS = 5;
	static final int mxDOUBLE_CLASS = 6;
	static final int mxSINGLE_CLASS = 7;
	static final int mxINT8_CLASS = 8;
	static final int mxUINT8_CLASS = 9;
	static final int mxINT16_CLASS = 10;
	static final int mxUINT16_CLASS = 11;
	static final int mxINT32_CLASS = 12;
	static final int mxUINT32_CLASS = 13;
	static final int mxINT64_CLASS = 14;
	static final int mxUINT64_CLASS = 15;

	/**
	 * Private constructor, so the class is never instantiated and only its static members are
	 * used.
	 */
	private MatArrayTypes() {
	}

	/** True for the numeric classes, double through uint64. */
	static boolean isNumeric(int matrixClass) {
		// A single range test works here because the numeric codes are contiguous.
		return matrixClass >= mxDOUBLE_CLASS && matrixClass <= mxUINT64_CLASS;
	}

	/**
	 * Unsigned integer classes of 8, 16, 32 and 64 bits.
	 */
	static boolean isUnsigned(int matrixClass) {
		return matrixClass == mxUINT8_CLASS || matrixClass == mxUINT16_CLASS
				|| matrixClass == mxUINT32_CLASS || matrixClass == mxUINT64_CLASS;
	}

	/**
	 * Only double and single count as floating point; every integer class returns false.
	 */
	static boolean isFloating(int matrixClass) {
		return matrixClass == mxDOUBLE_CLASS || matrixClass == mxSINGLE_CLASS;
	}
}
