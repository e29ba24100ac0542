class ArrayField {
    /**
     * Only bits 0x8, 0x4 and 0x2 are tested below. The zero default makes all three tests return
     * false.
     */
    public int matrixFlags;
    public int matrixClass;
    public int secondHalf;

    public ArrayField() {
        matrixFlags = 0;
        matrixClass = 0;
        secondHalf = 0;
    }

    public boolean isComplex() {
        if ((matrixFlags & 0x8) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isGlobal() {
        if ((matrixFlags & 0x4) != 0) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isLogical() {
        if ((matrixFlags & 0x2) != 0) {
            return true;
        } else {
            return false;
        }
    }
}
