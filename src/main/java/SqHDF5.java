/*
 * Reads HDF5 image files for the SqFormat reader using the jhdf library. readHeader opens the file
 * and walks every node depth first through recursivePrintGroup, which turns each node's attributes
 * into text. Small string datasets are mapped by their name attribute onto header fields such as
 * beam centre, wavelength, pixel size and remarks. Large numeric datasets are held in one of the
 * array fields by their Java array class. readBinary must run after readHeader: it ignores its
 * stream, copies the held array onto the padded point grid through addNewPoint, then drops the
 * arrays.
 */
import io.jhdf.HdfFile;
import io.jhdf.api.Attribute;
import io.jhdf.api.Dataset;
import io.jhdf.api.Group;
import io.jhdf.api.Node;
import io.jhdf.exceptions.HdfException;
import io.jhdf.filter.PipelineFilterWithData;

import java.awt.Point;
import java.io.DataInputStream;
import java.io.File;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Both the header and the pixel data come from the HDF5 file itself, so the DataInputStream
 * arguments passed to readHeader and readBinary are never read.
 */
public class SqHDF5 extends SqFormat {

    /**
     * Name parameter
     */
    String nameEq = new String(" Name = ") ;
    /**
     * Set true if energy found
     */
    private boolean monoEnergyFound = false;

    /**
     * Int array values
     */
    private int[][] intValArray = null ;
    /**
     * int 3D array values
     */
    private int[][][] int3DValArray = null ;
    /**
     * array of double values
     */
    private double[][] doubValArray = null ;
    /**
     * 3D array of double values
     */
    private double[][][] doubVal3DArray = null ;
    /**
     * 3D array of errors on double
     */
    private double[][][] doubVal3DStatArray = null ;
    /**
     * array of long values
     */
    private long[][] longValArray = null ;

    /**
     * decides whether we will put in a lot of debugging printout
     */
    private boolean shallIPrint = false ;

    /**
     * For 32 bit integers, 2^32
     */
    private long TWOTHIRTYTWO = (long)Math.pow(2., 32.) ;
    /**
     * For 32 bit integers, 2^32 - 3
     */
    private long THIRTYTWOMTHREE = TWOTHIRTYTWO - 3L ;

    /**
     * Needs readHeader to have filled an array field and set nRows, nCols and nFrames; the stream
     * is unused because the data is already in memory.
     */
    @Override
    public boolean readBinary(DataInputStream dataIn) {

        if (!newDataArray())
            return false;
        addPadding();
        Point p = new Point();
        float newDat = 0 ;
        float newStatDat = 0 ;
        long lval = 0 ;
        int iVal = 0 ;
        // Loops over the padded region, and subtracting xpad and ypad maps each point back to the
        // array; every array is indexed with x first and y second.
        for (p.y=ypad; p.y<yend; ++p.y) {
            for (p.x=xpad; p.x<xend; ++p.x) {
                // Progress and cancellation are checked once every 100 rows, and a cancel returns
                // false before deleteArrays runs.
                if (p.y % 100 == 0) {
                    setProgressVal((int)(5+ (long)p.y/nRows));
                    if (cancelOpenFlag)
                        return false;
                }

                if (intValArray != null) {
                    newDat = (float)intValArray[p.x-xpad][p.y-ypad] ;
                } else {
                    if (int3DValArray != null) {
                        double t = 0. ;
                        if (readAllImages) {
                            // With readAllImages set, each pixel is the sum of its values over all
                            // nFrames frames, each folded first; for example, frame values 3,
                            // 65535 and 10 give 12.
                            for (int k=0 ; k < nFrames ; k++) {
                                iVal = int3DValArray[k][p.x-xpad][p.y-ypad] ;
                                // Values above 65520 are treated as wrapped 16-bit counts: 65535
                                // becomes -1 and 65521 becomes -15, while 65520 is kept.
                                if (iVal > 65520)
                                    iVal = iVal - 65536 ;
                                t += (double)iVal ;
                            }
                        } else {
                            // The frame index is checked inside the pixel loop, so a bad index
                            // fails on the first pixel with the not-enough-images error.
                            if (whichImageToRead < 0 || whichImageToRead >= nFrames) {
                                readError = notEnoughImagesError() ;
                                return false ;
                            }
                            iVal = int3DValArray[whichImageToRead][p.x-xpad][p.y-ypad] ;
                            if (iVal > 65520)
                                iVal = iVal - 65536 ;
                            t = (double)iVal ;
                        }
                        newDat = (float)t ;
                    } else {
                        if (doubValArray != null)
                            newDat = (float)doubValArray[p.x-xpad][p.y-ypad] ;
                        else {
                            if (longValArray == null) {
                                if (doubVal3DArray == null) {
                                    // Reached when no array field is set, including when
                                    // readBinary runs a second time without a new readHeader,
                                    // since deleteArrays clears them all.
                                    readError = "not a data type we know about" ;
                                    return false ;
                                } else {

                                    // Sums every frame of the 3D double array for this pixel; the
                                    // error sum is accumulated only when an error array was found,
                                    // and otherwise stays 0.
                                    newDat = 0 ;
                                    newStatDat = 0 ;
                                    for (int nA = 0 ; nA < doubVal3DArray.length ; nA++) {
                                        newDat += (float)doubVal3DArray[nA][p.x-xpad][p.y-ypad] ;
                                        if (doubVal3DStatArray != null)
                                            newStatDat += (float)doubVal3DStatArray[nA][p.x-xpad][p.y-ypad] ;
                                    }
                                }
                            } else {
                                lval = longValArray[p.x-xpad][p.y-ypad];
                                if (lval > THIRTYTWOMTHREE)
                                    lval = lval - TWOTHIRTYTWO ;
                                newDat = lval ;
                            }
                        }
                    }
                }
                // The overload is chosen by whether an error array exists, so plain 2D data never
                // carries an error value.
                if (doubVal3DStatArray != null)
                    addNewPoint(p, newDat, newStatDat) ;
                else
                    addNewPoint(p, newDat);
            }
        }
        // The arrays are released once copied, so the decoded file is not kept in memory twice.
        deleteArrays() ;
        return true;
    }

    /**
     *  delete various arrays
     */
    private void deleteArrays() {
        // Also called at the start of readHeader, so arrays from a previously read file cannot be
        // taken as the new file's data.
        int3DValArray = null ;
        intValArray = null ;
        doubVal3DArray = null ;
        longValArray = null ;
        doubValArray = null ;
        doubVal3DStatArray = null ;
    }
    @Override
    public boolean readOverflow(DataInputStream in) {
        // No separate overflow section is read; overflow values are already folded back in
        // readBinary.
        return true; }

    @Override
    protected boolean quickFormatCheck() {

        // Treats the file as HDF5 when jhdf can open it; only HdfException is caught and turned
        // into false.
        if (!shallIPrint)
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "off");

        HdfFile hdfFile = null ;
        try {
            hdfFile = new HdfFile(new File(fileName()));
        } catch (HdfException e) {
            return false ;
        }
        // Opened just to test the format, then closed at once; readHeader opens the file again.
        hdfFile.close();
        return true ;
    }

    /**
     *  Read HDF5 file groups
     *
     * @param group    HDF5 group
     * @param level   level in nested group hierarchy 
     */
    private void recursivePrintGroup(Group group, int level) {
        // Incremented first, so the children of the root get one four-space indent and each deeper
        // group adds four more.
        level++;
        String indent = StringUtils.repeat("    ", level);

        // For each child, the attributes are turned into text, a dataset may be stored, the name
        // is mapped onto header fields, and groups are then walked recursively.
        for (Node node : group) {
            if (shallIPrint)
                System.err.println(indent + " Node Name = " + node.getName() + "   level = " + level);
            Map<String, Attribute> attributes = node.getAttributes();
            // These holders are reset for every node, so values never carry over between siblings.
            String name = null ;
            String source = null ;
            String description = null ;
            String sourcetype = null ;       
            String othertype = " " ;
            String timestamp = null ;
            String title = null ;  
            // After the attribute loop this holds the Java type of the last attribute visited, and
            // the dataset branch below tests this value instead of the dataset's own type.
            String typeName = " " ;
            String target = null ;
            String units = null ;
            for (Map.Entry<String, Attribute> entry : attributes.entrySet()) {
                // Scalars have zero dimensions and vectors have one; attributes with more
                // dimensions leave valueString null.
                int[] dim = entry.getValue().getDimensions() ;
                typeName = entry.getValue().getJavaType().getName() ;
                String key = entry.getKey() ;
                int dimlength = dim.length ;
                String valueString = null ;
                // A scalar Integer 5 gives "Integer = 5"; a String is used as it is, and an
                // unknown type only reports its type name.
                if (dimlength == 0 ) {
                    if (typeName.equals("java.lang.String")) {
                        valueString = (String)entry.getValue().getData() ;
                    } else if (typeName.equals("java.lang.Integer")) {	
                        valueString = "Integer = "+entry.getValue().getData().toString() ;   
                    } else if (typeName.equals("java.lang.Long")) {	
                        valueString = "Long = "+entry.getValue().getData() ;
                    } else if (typeName.equals("int")) {	
                        valueString = "int = "+entry.getValue().getData() ;
                    } else {
                        valueString = "type  " + typeName ;
                    }
                } else if (dimlength == 1) {
                    // Vector elements are joined with " \ " after each item, so strings a and b
                    // give "strings = a \ b \ ".
                    if (typeName.equals("java.lang.String")) {
                        String [] ss = (String[])entry.getValue().getData() ;
                        valueString = "strings = " ;
                        for (int i=0 ; i < ss.length ; i++) {
                            valueString += ss[i] +  " \\ " ;     
                        }
                    } else if (typeName.equals("java.lang.Integer")) {	
                        Integer[] ii = (Integer[])entry.getValue().getData() ;
                        valueString = "Integers = " ;
                        for (int i=0 ; i < ii.length ; i++ ) {
                            valueString += ii[i].toString() +  " \\ " ;     
                        }
                    } else if (typeName.equals("int")) {	
                        int[] ii =(int[]) entry.getValue().getData() ;
                        valueString = "integers = " ;
                        for (int i=0 ; i < ii.length ; i++) {
                            valueString += ii[i] +  " \\ " ;     
                        }
                    } else if (typeName.equals("java.lang.Long")) {	
                        Long[] ll = (Long[]) entry.getValue().getData();
                        valueString = "Longs = " ;
                        for (int i=0 ; i < ll.length ; i++ ) {
                            valueString += ll[i].toString() +  " \\ " ;     
                        }
                    } else {
                        valueString = "unknown type  " + typeName ;
                    }
                } 
                if (shallIPrint)
                    System.err.println(indent + "key = " + key + " string = " + valueString +" ") ;
                // NDAttrName and long_name both set name, so when a node has both, the later one
                // in map order wins; unknown keys are appended to othertype.
                if (key.equals("NDAttrName") || key.equals("long_name")) {
                    name = nameEq + valueString ;
                } else if (key.equals("NDAttrSource")) {
                    source = " Source = "+valueString ;
                } else if (key.equals("NDAttrDescription")) {
                    description = " Desc = "+valueString;
                } else if (key.equals("NDAttrSourceType")) {
                    sourcetype = " Src Type = "+valueString;  
                } else if (key.equals("units")) {
                    units = " units = "+valueString;
                } else if (key.equals("target")) {
                    target = " target = "+valueString;                  
                } else if (key.equals("timestamp")) {
                    timestamp = " timestamp = "+valueString;
                } else if (key.equals("title")) {
                    title = valueString ;
                } else {
                    othertype = othertype + " " + key + " "+ valueString ;
                    if (shallIPrint)
                        System.err.println(indent + "OTHERTYPE " + key + " " + valueString) ;
                }
            }
            String printString = indent + "   " ;
            if (name != null)
                printString = printString.concat(name) ; 
            if (source != null)
                printString = printString.concat(source) ; 
            if (description != null)
                printString = printString.concat(description) ; 
            if (sourcetype != null)
                printString = printString.concat(sourcetype); 
            if (units != null)
                printString = printString.concat(units) ; 
            if (timestamp != null)
                printString = printString.concat(timestamp) ;
            if (title != null)
                printString = printString.concat(title);
            if (target != null)
                printString = printString.concat(target);
            printString = printString.concat(othertype);
            Dataset dataset = null ;
            Object data = null ; 
            String dataSetString = "" ;
            if (node instanceof Dataset) {
                boolean doread = false ;
                dataset = (Dataset) node;
                data = dataset.getData();
                if (shallIPrint)
                    System.err.println("\n" + indent + "read dataset, type = " + typeName + " size = " + dataset.getSize() + " data = " + data) ;
                if (data != null && shallIPrint)
                    System.err.print(indent + " classname = " + data.getClass().getName() + " " + " typeName = " + typeName + " node.getName() = " + node.getName());
                // Only datasets of fewer than 30 elements are read as text; for an array,
                // ArrayUtils wraps the elements in braces, e.g. {0.154}, and the substring strips
                // them to 0.154.
                if (typeName.equals("java.lang.String") && dataset.getSize() < 30L) {
                    dataSetString = ArrayUtils.toString(data) ;
                    int len = dataSetString.length() ;

                    if (len > 2)
                        dataSetString = dataSetString.substring(1, len - 1) ;
                    if (shallIPrint)
                        System.err.println(" Value = " + dataSetString);
                } else { 
                    // Only datasets with more than 10000 elements are treated as image data;
                    // mid-sized non-string datasets are neither read as text nor stored.
                    if (dataset.getSize() > 10000L)
                        doread = true ; 
                }
                // A dataset named pixel_mask is never stored, even when it is large.
                if (node.getName().equals("pixel_mask"))
                    doread = false ; 
                String className = "" ;
                if (doread) {
                    // Describes the first filter only. For bitshuffle, filter data item 4 selects
                    // the suffix: 2 gives LZ4, 4 gives ZSTD, and anything else gives none. Any
                    // other filter reports its first data value as the level, so data {6} gives
                    // "at compression level 6".
                    compression = "None\n" ;
                    if (dataset.getFilters() != null && !dataset.getFilters().isEmpty()) {
                        compression = dataset.getFilters().get(0).getName() ;
                        int comprval = 0 ;
                        int[] filters = dataset.getFilters().get(0).getFilterData() ;
                        if ("bitshuffle".equals(compression)) {
                            if (filters != null && filters.length > 4) {
                                comprval = filters[4] ;
                            }
                            switch (comprval) {
                                case 2:
                                    compression = compression.concat(" with LZ4 compression\n");
                                    break ;
                                case 4:
                                    compression = compression.concat(" with ZSTD compression\n");
                                    break ;
                                default:
                                    compression = compression.concat(" with no other compression\n");
                                    break ;
                            }
                        } else {
                            if (filters != null && filters.length > 0) {
                                comprval = filters[0] ;
                            }
                            compression = compression.concat(" at compression level "+comprval + "\n");
                        }
                    }

                    className = data.getClass().getName() ;
                    if (shallIPrint)
                        System.err.println(" Value? it's a big one, size " + dataset.getSize() + " typeName = " + typeName + " class " + className);
                    if (!className.equals("[D")) {
                        if (className.equals("[[D")) {
                            doubValArray = (double[][]) data ;
                            numFormat.setBytesPerPixel(4);
                            binaryDouble = true ;
                            binaryIEEE = true ;
                            // nCols comes from the first index and nRows from the second, matching
                            // the x-first indexing in readBinary; a later dataset of the same
                            // class replaces an earlier one.
                            nCols = doubValArray.length ;
                            nRows = doubValArray[0].length ;
                            if (shallIPrint)
                                System.err.println(indent + "array of doubles") ;
                        } else if (className.equals("[[[D")) {
                            // The error dataset sets no dimensions or pixel format, so the 3D
                            // count dataset must supply them.
                            if (" Name = Counts error".equals(name)) {
                                doubVal3DStatArray = (double[][][]) data ;
                                if (shallIPrint)
                                    System.err.println(indent + "3D array of doubles for error");
                            } else {
                                doubVal3DArray = (double[][][]) data ;
                                numFormat.setBytesPerPixel(8);
                                binaryDouble = true ;
                                binaryIEEE = true ;
                                nCols = doubVal3DArray[0].length ;
                                nRows = doubVal3DArray[0][0].length ;
                                if (shallIPrint)
                                    System.err.println(indent + "3D array of doubles") ;
                            }
                        } else if (className.equals("[[I")) {
                            numFormat.setBytesPerPixel(4);
                            intValArray = (int[][]) data ;
                            nCols = intValArray.length ;
                            nRows = intValArray[0].length ;
                            if (shallIPrint)
                                System.err.println(indent + "array of integers") ; 
                        } else if (className.equals("[[[I")) {
                            numFormat.setBytesPerPixel(8);
                            int3DValArray = (int[][][]) data ;
                            nCols = int3DValArray[0].length ;
                            nRows = int3DValArray[0][0].length ;
                            // The first index counts frames; readBinary either sums them all or
                            // picks whichImageToRead.
                            nFrames = int3DValArray.length ;
                            if (shallIPrint)
                                System.err.println(indent + "3D array of integers") ; 
                        } else if (className.equals("[[J")) {
                            numFormat.setBytesPerPixel(8);
                            longValArray = (long[][]) data ;
                            nCols = longValArray.length ;
                            nRows = longValArray[0].length ;
                        } else
                            if (shallIPrint)
                                System.err.println(indent + "array type not found") ;                  
                    }
                }
            } else {
                if (shallIPrint)
                    System.err.println(indent + "  it isn't a dataset");
            }

            // name is not null unless it doesn't find one
            if (name != null) {
                try {
                    if (name.equals(nameEq + "APSBSS_ESAF_title") ||
                            name.equals(nameEq + "PSBSS_Proposal_title")) {
                        remarks = remarks.concat("Experiment title = " + dataSetString + "\n");
                    } else if (name.equals(nameEq + "MaxSizeX")) {
                        nCols = Integer.parseInt(dataSetString);  
                    } else if (name.equals(nameEq + "MaxSizeY")) {
                        nRows = Integer.parseInt(dataSetString);            
                    } else if (name.equals(nameEq + "Model")) {
                        detDesc = new String(dataSetString);
                    } else if (name.equals(nameEq + "SampleTitle")) {
                        sampleNameString = new String(dataSetString);
                    } else if (name.equals(nameEq + "StartTime") || name.equals(nameEq + "Sample_Time")) {
                        creationDate = new String(dataSetString);
                    } else if (name.equals(nameEq + "monoE")) {
                        String monoString = dataSetString ;

                        // Keeps at most six characters, so 8.04781234 is reported as 8.0478.
                        if (monoString.length() > 6)
                            monoString = monoString.substring(0, 6);
                        if (!monoEnergyFound)
                            remarks = remarks.concat("Monochromator energy = " + monoString + " eV\n");
                        monoEnergyFound = true ;
                    } else if (name.equals(nameEq + "wavelength") || name.equals(nameEq + "Wavelength")) {
                        lambda = Float.parseFloat(dataSetString.trim()) ;
                    } else if (name.equals(nameEq + "waxs_ccd_center_x_pixel") ||
                            name.equals(nameEq + "saxs_ccd_center_x_pixel") ||
                            name.equals(nameEq + "Beam_x_pixel")) {
                        fileXCenter = Float.parseFloat(dataSetString.trim()) ;
                    } else if (name.equals(nameEq + "waxs_ccd_center_y_pixel") ||
                            name.equals(nameEq + "saxs_ccd_center_y_pixel") ||
                            name.equals(nameEq + "Beam_y_pixel")) {
                        fileYCenter = Float.parseFloat(dataSetString.trim()) ;
                    } else if (name.equals(nameEq + "waxs_ccd_pixel_size_x") ||
                            name.equals(nameEq + "waxs_ccd_pixel_size_y") ||
                            name.equals(nameEq + "pixel_size")) {
                        // The parsed value is multiplied by 1000, so 0.000172 becomes 0.172.
                        detPixel = 1000.0 * Float.parseFloat(dataSetString.trim()) ;
                    } else if (name.equals(nameEq + "SDD")) {
                        // The parsed value is multiplied by 0.1, so 2500 becomes 250.
                        cameraLength = 0.1 * Float.parseFloat(dataSetString.trim());  
                    } else if (name.equals(nameEq + "Exp_time_gated") || name.equals(nameEq + "ExposureTime")) {
                        countingTime = dataSetString ;
                    } else if (name.equals(nameEq + "APSBSS_user1_last_name") ||
                            name.equals(nameEq + "UserName")) {
                        userNameString = dataSetString ;
                    } else if (name.equals(nameEq + "Sample_DataName")) {
                        origName = dataSetString ;
                    } else if (name.equals(nameEq + "time")) {
                        origName = dataSetString ;
                    }
                } catch (NumberFormatException nfee) {
                    // A parse failure stops only the current group's loop; the caller's loop
                    // carries on, and readHeader then fails because readError is set.
                    readError = "Error reading file header, possibly corrupted";          
                    return;
                }
            }
            // Recursion happens after the group's own attributes are handled, giving a
            // depth-first, parent-first walk.
            if (node instanceof Group) {
                recursivePrintGroup((Group) node, level);
            } 
        }
    }


    @Override
    protected boolean readHeader(DataInputStream in) {
            // Remarks are rebuilt on every header read, because the walk only appends to them.
            remarks = new String("") ;
        HdfFile hdfFile = null ;
        if (!shallIPrint)
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "off");
        deleteArrays();
        try {
            hdfFile = new HdfFile(new File(fileName()));
        } catch (HdfException e) {
            return false ;
        }
        // nFrames defaults to 1 and is raised only when a 3D int dataset is stored; compression is
        // replaced only when a large dataset is stored.
        nFrames = 1 ;
        compression = "none" ;
        // The root group starts at level 0, so its children are printed at level 1.
        recursivePrintGroup(hdfFile,0);
        hdfFile.close() ;
        // it's set here if errors found which ought to make return false
        if(readError != null)
            return false ;
        if (shallIPrint)
            System.err.println("readHeader read in nRows = "+nRows+" nCols = "+nCols+
                    "filexCenter = "+fileXCenter+" fileYCenter = "+fileYCenter) ;
        filetype = "HDF5 file" ;
        return true ;
    }

    @Override  
    int mapInt(byte[] buffer, int position) {
        // Uses the shared standard integer mapping from SqFormat.
        return standardMapInt(buffer, position);
    }

    @Override
    public boolean checkFileSize() {return true ;}

    @Override
    public String formatInfoFile() {
        // The name of the help page that describes this format.
        return "ds_fm_hdf5.html"; 
    }

    @Override
    protected void finalize() {cleanup();}
}
