/**
 * Records the sizes of a data array and their product. Only the two-argument constructor fills
 * everything at once; with the empty constructor, numberOfDimensions must be set, then
 * newDimensionArray allocates the sizes and setArraySize multiplies the first two.
 */
class DimensionField {

    public int []dimensionArray;
    public int totalArraySize;
    public int numberOfDimensions;

    public DimensionField(int nx, int ny) {
        this();
        numberOfDimensions = 2;
        dimensionArray = new int[2];
        dimensionArray[0]=nx;
        dimensionArray[1]=ny;
        totalArraySize = nx*ny;
    }

    public DimensionField() {
        dimensionArray = null;
        totalArraySize = 0;
        numberOfDimensions = 0;
    }
    public boolean isGoodDimensionSize() {
        if (numberOfDimensions == 2) return true;
        else return false;
    }

    public void newDimensionArray() {
        if (numberOfDimensions <= 0) return;
        dimensionArray = new int[numberOfDimensions];
     }

    public void setArraySize() {
        if (dimensionArray == null) return;
        //FIX THIS FOR GENERAL METHOD:
        if (dimensionArray.length < 2) return;
        totalArraySize = dimensionArray[0]*dimensionArray[1];
    }
}
