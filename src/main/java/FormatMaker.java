/**
* This is a class for creating supplementary format of the same
* style as the current file format.
* For example, raw data for averaging.
 */

 class FormatMaker {

     /**
      * New format size.
      */
    private int newsize;

    /**
     * Supplementary format is floating point or not
     */
    private boolean isFloating;

    /**
     * Constructor.
     */
    public FormatMaker(int ns,boolean isf) {
        newsize=ns;
        isFloating=isf;
    }

    /**
     * Construct a new format for data.
     */
    public MappedData getNewData() {
        // Always a square newsize by newsize map.
        return MappedData.getFileSwappedData(newsize,newsize,isFloating);
    }

    /**
     * Construct a new format for statistics.
     */
    public MappedData getNewStatData() {
        // Statistics maps share the data map's size and type.
        return getNewData();
    }

 }
