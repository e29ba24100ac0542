/*
 * Reads one detector image file into a pair of square arrays: pixel values in detData and
 * per-pixel variance in detStat. readFile runs the steps in a fixed order. It opens the stream,
 * then runs the subclass hooks quickFormatCheck, readHeader, checkFileParms, readBinary and
 * readOverflow, closes the stream, and finally calls resetMaxMin to apply a linear rescale and
 * gather statistics. Subclasses decode pixels through the shared helpers
 * readRaster/readSingleRaster (plain binary) or readPackedBinary (bit-packed differences). Both
 * helpers place each pixel through addNewPoint, which sums frames with outlier rejection. All
 * state lives in instance fields, and cancelOpenFlag is polled between steps and inside the decode
 * loops.
 */
import java.awt.Point;
import java.awt.geom.Point2D;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;

/**
 * One instance holds the whole state of one opened file; subclasses supply header parsing, size
 * checks and integer decoding through the abstract hooks.
 */
public abstract class SqFormat implements Timeable {

   /**
    * Stream opened by openInputStream and handed to each read hook; readFile sets it to null once
    * the stream is closed.
    */
   protected DataInputStream dataIn;

   /**
    * Message set by whichever failure path ran last; readFile does not clear it, only cleanup
    * does.
    */
   protected String readError = null;

   /**
    * Side length of the square arrays, the larger of nRows and nCols as chosen in checkFileParms.
    */
   protected int dataSize = 0;

   /**
    * dataSize squared; resetMaxMin and calculateAverageLogTen divide by it.
    */
   protected int totalArraySize = 0;

   /**
    * dataSize recorded when the arrays were first allocated; fileInfo reports padding when nRows
    * or nCols differs from it.
    */
   protected int originalDataSize = 0;

   /**
    * nColPad is the count of extra pixels stored after each file row and skipped on reading;
    * xpad/ypad offset the file image inside the square, and xend/yend are the exclusive ends of
    * the filled region.
    */
   protected int nRows = 0, nCols = 0, nColPad = 0, 
                 xpad = 0, ypad = 0, xend = 0, yend = 0;

   protected int packedBytes = 0;

   /**
    * Sentinel meaning no center was found in the header; checkFileParms replaces it with dataSize
    * / 2.
    */
   static final double UNPHYSICALCENTERVALUE = -100000.0;

   protected double fileXCenter = UNPHYSICALCENTERVALUE;

   protected double fileYCenter = UNPHYSICALCENTERVALUE;

   /**
    * True only when the header supplied both centers; addPadding then shifts them by the pad, and
    * fileInfo labels them as read from the file.
    */
   public boolean fileCenterReadIn = false;

   /**
    * Detector pixel size and camera length stay at -1 when unknown; fileInfo prints each only when
    * it is positive.
    */
   protected double detPixel = -1;

   protected double cameraLength = -1;

   /**
    * Sum over the rows and columns inside the pads, refreshed by resetMaxMin and shown as total
    * counts.
    */
   protected double sumValue = 0;

   /**
    * Any value below -100 means not yet computed, so averageLog10 computes it on first use.
    */
   private double averageLogTen = -1000;

   /**
    * Read cursor into a header buffer, advanced by intGrab and stringGrab so that consecutive
    * calls read consecutive fields.
    */
   protected int bufferIndex = 0;

   protected int fileSize = 0;

   protected int numOverflow = 0;

   /**
    * Progress percentages: opening ends at 5, binary decoding runs up to 80, and resetMaxMin fills
    * the range from 85 to 100.
    */
   protected static final int openProgressFraction = 5;

   protected int binaryProgressFraction = 80;

   protected int finalProgressFraction = 85;

   /**
    * When false, only the zero-based frame whichImageToRead is stored instead of the sum of all
    * frames.
    */
   protected boolean readAllImages = true;

   protected int whichImageToRead = 0;

   protected boolean floatingPointData = false;

   protected boolean binaryDouble = false;

   protected boolean binaryIEEE = false;

   protected boolean asciiData = false;

   /**
    * Upper bound for nRows and nCols accepted by checkRowCol.
    */
   static final int MAXROWCOLLENGTH = 50000;

   /**
    * Text built by fileInfo; setVariables copies it into a clone.
    */
   private String finfo;

   protected String shortFileType;

   protected TimingProfiler timingProfiler;

   private static final String possiblyCorrupted = ", possibly corrupted";

   public String getShortFileType() {
      return shortFileType;
   }

   public void setShortFileType(String ft) {
      shortFileType = ft;
   }

   /**
    * Makes an instance of the class named by mappedFt through its public no-argument constructor
    * and copies this object's data and header fields into it, with ft as the new short file type.
    * Any failure returns null: no class name, no data read yet, the class not found, or
    * construction failing.
    */
   public SqFormat clone(String ft, String mappedFt) {
      Class<?> cl = null;
      SqFormat clonedFormat = null;
      if (mappedFt == null)
         return null;
      if (dataExist == false)
         return null;
      try {
         cl = Class.forName(mappedFt);
      }
      catch (ClassNotFoundException e) {
         return null;
      }
      catch (NullPointerException e) {
         return null;
      }
      if (cl == null)
         return null;
      try {
         clonedFormat = (SqFormat) cl.getConstructor().newInstance();
      }
      catch (IllegalAccessException e) {
         return null;
      }
      catch (InstantiationException e) {
         return null;
      }
      catch (NoSuchMethodException e) {
         return null;
      }
      catch (InvocationTargetException e) {
         return null;
      }
      // setVariables copies the pixel arrays element by element, so the clone owns its own arrays.
      if (false == clonedFormat.setVariables(this, dataIn, dataSize, detData,
         detStat, nRows, nCols, xpad, ypad, packedBytes, originalDataSize,
         fileXCenter, fileYCenter, numFormat, numOverflow, binaryIEEE,
         binaryDouble, asciiData, finfo, compression, userNameString,
         sampleNameString, targetTypeString, voltageValueString,
         amperageValueString, filterString, overflowDescriptionString,
         saturationString, monochromatorString, progName, detDesc, filetype,
         origName, countingTime, remarks, binningDesc, openProgress, nFrames,
         ft, fileCenterReadIn))
         return null;
      return clonedFormat;
   }

   /**
    * Fills a freshly made instance from another one: it allocates size x size float arrays, copies
    * every pixel of dat and stat, and then takes the header values from the arguments and from
    * prev's getters. dat and stat must cover at least size x size points. It only returns false if
    * allocation reports failure.
    */
   public boolean setVariables(SqFormat prev, DataInputStream din, int size,
      MappedData dat, MappedData stat, int nr, int nc, int xp, int yp, int pb,
      int ods, double fxs, double fys, SqNumFormat nf, int nov, boolean bie,
      boolean bdo, boolean ascd, String fif, String compr, String uns,
      String sns, String tts, String vvs, String avs, String fils, String ovds,
      String sats, String mons, String progn, String dde, String fty,
      String ogn, String ctime, String rem, String bdesc, SqProgress opb,
      int nfra, String sft, boolean fcri) {
      dataIn = din;
      dataSize = size;
      totalArraySize = dataSize * dataSize;
      // Set before newDataArray so that the new arrays are allocated as floating point.
      floatingPointData = true;
      if (false == newDataArray())
         return false;
      dataExist = true;
      Point p = new Point();
      for (p.y = 0; p.y < dataSize; p.y++)
         for (p.x = 0; p.x < dataSize; p.x++) {
            detData.putPoint(p, dat.getPoint(p));
            detStat.putPoint(p, stat.getPoint(p));
         }
      // Marks the data as condensed, which fileInfo reports along with the new size.
      isCondensed = true;
      nRows = nr;
      nCols = nc;
      // Pads must be set before resetMaxMin, which only visits the region inside them.
      xpad = xp;
      ypad = yp;
      resetMaxMin();
      packedBytes = pb;
      fname = prev.fileName();

      lambda = prev.getLambda();
      detPixel = prev.getDetPixel();
      cameraLength = prev.getCameraLength();
      creationDate = prev.getCreationDate();

      originalDataSize = ods;
      fileXCenter = fxs;
      fileYCenter = fys;

      numFormat = nf;

      numOverflow = nov;
      binaryIEEE = bie;
      binaryDouble = bdo;
      asciiData = ascd;
      finfo = fif;
      compression = compr;
      userNameString = uns;
      sampleNameString = sns;
      targetTypeString = tts;
      voltageValueString = vvs;
      amperageValueString = avs;
      filterString = fils;
      overflowDescriptionString = ovds;
      saturationString = sats;
      monochromatorString = mons;
      progName = progn;
      detDesc = dde;
      filetype = fty;
      origName = ogn;
      countingTime = ctime;
      remarks = rem;
      binningDesc = bdesc;
      setProgressBar(opb);
      nFrames = nfra;
      setShortFileType(sft);
      fileCenterReadIn = fcri;
      return true;
   }

   @Override
public void addTimingProfiler(TimingProfiler t) {
      timingProfiler = t;
   }

   /**
    * Set by cancelOpening, reset at the start of readFile, and polled between readFile steps and
    * inside the decode and statistics loops.
    */
   protected boolean cancelOpenFlag = false;

   protected void cancelOpening() {
      cancelOpenFlag = true;
   }

   /**
    * Becomes true only after a successful readFile or setVariables; until then every point
    * accessor returns 0 or false.
    */
   protected boolean dataExist = false;

   protected String fname = null;

   /**
    * Wavelength from the header; -1 means not found, and fileInfo then reports the user-set value
    * instead.
    */
   protected double lambda = -1;

   public double getLambda() {
      return lambda;
   }

   public double getDetPixel() {
      return detPixel;
   }

   public double getCameraLength() {
      return cameraLength;
   }

   /**
    * The five hooks below are called by readFile in declaration order; a false return stops the
    * remaining steps, and readError should explain why.
    */
   abstract boolean quickFormatCheck();

   abstract boolean readHeader(DataInputStream inputStream);

   abstract boolean checkFileSize();

   abstract boolean readBinary(DataInputStream inputStream);

   abstract boolean readOverflow(DataInputStream inputStream);

   protected String compression = null;

   protected String userNameString = null;

   protected String sampleNameString = null;

   protected String targetTypeString = null;

   protected String voltageValueString = null;

   protected String amperageValueString = null;

   protected String filterString = null;

   protected String overflowDescriptionString = null;

   protected String saturationString = null;

   protected String monochromatorString = null;

   protected String creationDate = null;

   protected String progName = null;

   protected String detDesc = null;

   protected String filetype = null;

   protected String origName = null;

   protected String countingTime = null;

   protected String remarks = null;

   protected boolean isCondensed = false;

   protected String binningDesc = null;

   private SqProgress openProgress;

   /**
    * Frame count from the header; readRaster and readPackedBinary loop over it.
    */
   protected int nFrames = 1;

   public String getCreationDate() {
      return creationDate;
   }

   /**
    * Swaps in arrays of a new size and recomputes statistics. The pads are kept, so resetMaxMin
    * still skips xpad/ypad around the new data. When deleteOldData is false, the caller stays
    * responsible for releasing the old arrays.
    */
   public void replaceData(MappedData newdata, MappedData newstat,
      int newsize, boolean deleteOldData) {
      if (deleteOldData) cleanUpData();
      detData = newdata;
      detStat = newstat;
      dataSize = newsize;
      totalArraySize = dataSize * dataSize;
      isCondensed = true;
      resetMaxMin();
   }

   /**
    * A negative index keeps the default of summing all frames; otherwise frame imageval
    * (zero-based) is the only one stored.
    */
   public void setImageNumber(int imageval) {
      if (imageval >= 0) {
         readAllImages = false;
         whichImageToRead = imageval;
      }
   }

   /**
    * Checks the range first, so an out-of-range index sets readError; if there is no data yet it
    * returns false without a message.
    */
   private boolean checkPointGood(Point p) {
      if (false == checkPointIndex(p.x) || false == checkPointIndex(p.y)) {
        readError= "indices outside range";
        return false;
      }
      if (!dataExist)
         return false;
      return true;
   }

   /**
    * False when no array exists, or when the index is outside 0..dataSize-1.
    */
   private boolean checkPointIndex(int ij) {
      if (detData == null)
         return false;
      else if (ij < 0 || ij >= dataSize)
         return false;
      return true;
   }

   /**
    * Scratch point shared by all the Point2D overloads, so those calls overwrite each other's
    * indices if run at the same time.
    */
   Point integerPoint = new Point();

   /**
    * Rounds by adding 0.5 and truncating toward zero: (2.4, 2.6) reads pixel (2,3), and -1.2
    * becomes -0.7 and then 0, so any coordinate above -1.5 maps onto the first row or column.
    */
   public float getPoint(Point2D p) {
      integerPoint.setLocation((int) (p.getX() + 0.5), (int) (p.getY() + 0.5));
      return getPoint(integerPoint);
   }

   /**
    * Out-of-range points and missing data both yield 0, which cannot be told apart from a stored
    * zero.
    */
   public float getPoint(Point p) {
      if (false == checkPointGood(p))
         return 0;
      return detData.getPoint(p);
   }

   public float getStatPoint(Point2D p) {
      integerPoint.setLocation((int) (p.getX() + 0.5), (int) (p.getY() + 0.5));
      return getStatPoint(integerPoint);
   }

   public float getStatPoint(Point p) {
      if (false == checkPointGood(p))
         return 0;
      return detStat.getPoint(p);
   }

   /**
    * The square root of the stored variance; a stat of 16 gives 4, and a stat at or below zero
    * gives 0.
    */
   public float getPoissonError(Point p) {
      if (false == checkPointGood(p))
         return 0F;
      double val = detStat.getPoint(p);
      if (val <= 0)
         return 0F;
      return (float) (Math.sqrt(val));
   }

   /**
    * Point.setLocation(double, double) rounds with floor(x + 0.5), so -0.7 becomes -1 and is
    * rejected, unlike the truncation in getPoint.
    */
   public boolean putPoint(Point2D p, int k) {
      integerPoint.setLocation(p.getX(), p.getY());
      return putPoint(integerPoint, k);
   }

   public boolean putPoint(Point2D p, float v) {
      integerPoint.setLocation(p.getX(), p.getY());
      return putPoint(integerPoint, v);
   }

   public boolean putPoint(Point p, int k) {
      if (false == checkPointGood(p))
         return false;
      detData.putPoint(p, k);
      return true;
   }

   public boolean putPoint(Point p, float v) {
      if (false == checkPointGood(p))
         return false;
      detData.putPoint(p, v);
      return true;
   }

   public boolean putStatPoint(Point2D p, int k) {
      integerPoint.setLocation(p.getX(), p.getY());
      return putStatPoint(integerPoint, k);
   }

   public boolean putStatPoint(Point2D p, float v) {
      integerPoint.setLocation(p.getX(), p.getY());
      return putStatPoint(integerPoint, v);
   }

   public boolean putStatPoint(Point p, int k) {
      if (false == checkPointGood(p))
         return false;
      detStat.putPoint(p, k);
      return true;
   }

   public boolean putStatPoint(Point p, float v) {
      if (false == checkPointGood(p))
         return false;
      detStat.putPoint(p, v);
      return true;
   }

   /**
    * Returns true when nothing is open; raf is cleared only after a successful close, so a failed
    * close leaves it set.
    */
   protected boolean closeRandomAccess() {
      if (raf == null) return true;
      try {
         randomAccessFileLength = 0;
         raf.close();
      }
      catch (IOException e) {
        readError= "Could not close " + fname;
        return false;
      }
      raf = null;
      return true;
   }

   protected boolean closeInputStream() {
      return closeInputStream(dataIn, fname);
   }

   /**
    * Positions a fresh stream at byte offset by closing and reopening the file from its start;
    * dataIn and fileSize are replaced.
    */
   protected boolean resetInputStreamPosition(int offset) {
      try {
         if (false == closeInputStream()) return false;
         if (false == openInputStream()) return false;
         if (0 != offset) dataIn.skipBytes(offset);
         return true;
      }
      catch (IOException e) {
         return false;
      }
   }

   protected boolean closeInputStream(DataInputStream di, String fileToClose) {
      try {
         di.close();
         return true;
      }
      catch (IOException e) {
        readError = "Could not close " + fileToClose;
        return false;
      }
   }

   protected boolean openInputStream() {
      return openInputStream(fname);
   }

   /**
    * fileSize comes from available() called right after opening, before any byte is read; both
    * failure kinds record the same message.
    */
   protected boolean openInputStream(String fileNameToOpen) {
      try {

         InputStream in = new FileInputStream(fileNameToOpen);

         fileSize = in.available();
         dataIn = new DataInputStream(in);
         return true;

      }
      catch (IOException e) {
         return badOpenInputStream("Could not open " + fileNameToOpen);
      }
      catch (SecurityException s) {
         return badOpenInputStream("Could not open " + fileNameToOpen);
      }
   }

   /**
    * Opens a second stream on fname without storing it; the caller must close it, and failure
    * gives null with no readError.
    */
   protected DataInputStream openNewInputStream() {
      try {

         InputStream in = new FileInputStream(fname);
         DataInputStream dis = new DataInputStream(in);
         return dis;

      }
      catch (IOException e) {
         return null;
      }
      catch (SecurityException s) {
         return null;
      }
   }

   private boolean badOpenInputStream(String s) {
      readError = s;
      return false;
   }

   protected RandomAccessFile raf;

   protected long randomAccessFileLength = 0;

   /**
    * Opens at most once; a later call reuses the open file until closeRandomAccess runs.
    */
   protected boolean openRandomAccess() {
      if (raf != null)
         return true;
      try {
         raf = new RandomAccessFile(fname, "r");
         randomAccessFileLength = raf.length();
         return true;
      }
      catch (FileNotFoundException e) {
        readError = "Cannot open " + fname + " for random access";
        return false;
      }
      catch (IOException e) {
        readError = "Cannot open " + fname + " for random access";
        return false;
      }
   }

   protected int headBufferSeek = 0;

   protected int frameSeek = 0;

   protected boolean allowedToSeek = false;

   public int getSize() {
      return dataSize;
   }

   public double maxVal() {
      return maximumValue;
   }

   public double thirdMax() {
      return thirdMaximum;
   }

   public double minVal() {
      return minimumValue;
   }

   public double averageVal() {
      return averageValue;
   }

   /**
    * Computed lazily on the first call, then cached.
    */
   public double averageLog10() {
      if (averageLogTen < -100)
         calculateAverageLogTen();
      return averageLogTen;
   }

   protected double maximumValue = 0, thirdMaximum = 0, minimumValue = 0,
      averageValue = 0;

   public void resetMaxMin() {
      resetMaxMin(false, 0, 0, 0, 1);
   }

   /**
    * Walks the rows and columns inside the pads, optionally replacing each value v with multVal*v
    * + addVal, and tracks the largest three values, the minimum and the sum. Example: with multVal
    * 2 and addVal 10, a value of 5 becomes 20 and its variance 5 becomes 20, because variance
    * scales with multVal squared and is unchanged by the offset. If dataSize is zero it returns at
    * once, keeping the previous statistics.
    */
   public void resetMaxMin(boolean progupdate, int lowprog, int highprog,
      double addVal, double multVal) {
      // Starting extremes of plus or minus ten million; values beyond them leave these sentinels
      // in place.
      double max = -10000000, secondMax = -10000000, thirdMax = -10000000,
         min = 10000000;
      if (dataSize <= 0)
         return;
      sumValue = 0;
      Point p = new Point();
      boolean willChangeTheData = (addVal != 0 || multVal != 1);
      for (p.y = ypad; p.y < dataSize - ypad; p.y++)
         for (p.x = xpad; p.x < dataSize - xpad; p.x++) {
            float val = getPoint(p);
            if (willChangeTheData) {
               val = (float) (multVal * val + addVal);
               putPoint(p, val);
               putStatPoint(p, (float) (multVal * multVal * getStatPoint(p)));
            }
            sumValue += val;
            // A new maximum shifts the old first and second down: for values 7, 9, 3, 8 the result
            // is max 9, second 8, third 7.
            if (val > max) {
               thirdMax = secondMax;
               secondMax = max;
               max = val;
            }
            else if (val > secondMax) {
               thirdMax = secondMax;
               secondMax = val;
            }
            else if (val > thirdMax)
               thirdMax = val;
            if (val < min)
               min = val;
            // A cancel here returns before the statistics are stored, and the rows already visited
            // stay rescaled.
            if (progupdate && p.y % 200 == 0) {
               setProgressVal(lowprog + (highprog - lowprog) * p.y / dataSize);
               if (cancelOpenFlag) return;
            }
         }
      maximumValue = max;
      thirdMaximum = thirdMax;
      minimumValue = min;
      // Divided by the full square, padding included, not by the count of pixels visited.
      averageValue = sumValue;
      averageValue /= totalArraySize;
   }

   /**
    * Sums the logs of |value| over every pixel whose magnitude exceeds 1 and divides by
    * totalArraySize; pixels at or below 1 contribute nothing. For example, the values 1000 and 10
    * leave a reduced product of 100 with pTenCount 2.
    */
   public void calculateAverageLogTen() {
      if (dataSize <= 0)
         return;
      double val = 0;
      // running product of the values, kept small by factoring out powers of 100
      averageLogTen = 1;
      double pTenCount = 0;
      Point p = new Point();
      for (p.y = 0; p.y < dataSize; p.y++)
         for (p.x = 0; p.x < dataSize; p.x++) {
            val = Math.abs(getPoint(p));
            if (val > 1) averageLogTen *= val;
            while (averageLogTen > 100) {
               averageLogTen /= 100;
               pTenCount += 2;
            }
         }
      // The log of the reduced product plus the powers of ten factored out, averaged over all
      // pixels.
      averageLogTen = (sqmath.log10(averageLogTen) + pTenCount) / totalArraySize;
   }

   public Point2D getCen() {
      return new Point2D.Double(fileXCenter, fileYCenter);
   }

   /**
    * Geometric middle of the square array, independent of any center read from the file.
    */
   public Point2D getDataCen() {
      return new Point2D.Double(dataSize / 2.0, dataSize / 2.0);
   }

   public int getXPad() {
      return xpad;
   }

   public int getYPad() {
      return ypad;
   }

   public void replacePads(int xp, int yp) {
      xpad = xp;
      ypad = yp;
   }

   /**
    * Centers the shorter file dimension inside the dataSize square and zeroes the border in both
    * arrays. Example: nRows 100 and nCols 60 give dataSize 100, xpad 20 and xend 80, so columns
    * 0-19 and 80-99 are cleared. One of nRows and nCols equals dataSize, so at most one pad is
    * nonzero.
    */
   protected void addPadding() {
      xpad = 0;
      ypad = 0;
      xend = dataSize;
      yend = dataSize;
      if (nRows > nCols) {
         xpad = (dataSize - nCols) / 2;
         xend = nCols + xpad;
      }
      else if (nCols > nRows) {
         ypad = (dataSize - nRows) / 2;
         yend = nRows + ypad;
      }
      // Centers read from the file refer to unpadded columns and rows, so they move by the pad to
      // stay on the same pixel.
      if (fileCenterReadIn) {
         if (fileXCenter > UNPHYSICALCENTERVALUE)
            fileXCenter += xpad;
         if (fileYCenter > UNPHYSICALCENTERVALUE)
            fileYCenter += ypad;
      }
      Point p = new Point();
      for (p.y = 0; p.y < dataSize; p.y++) {
         for (p.x = 0; p.x < xpad; p.x++) {
            detStat.putPoint(p, 0);
            detData.putPoint(p, 0);
         }
      }
      for (p.y = 0; p.y < dataSize; p.y++) {
         for (p.x = xend; p.x < dataSize; p.x++) {
            detStat.putPoint(p, 0);
            detData.putPoint(p, 0);
         }
      }
      for (p.y = 0; p.y < ypad; p.y++) {
         for (p.x = 0; p.x < dataSize; p.x++) {
            detStat.putPoint(p, 0);
            detData.putPoint(p, 0);
         }
      }
      for (p.y = yend; p.y < dataSize; p.y++) {
         for (p.x = 0; p.x < dataSize; p.x++) {
            detStat.putPoint(p, 0);
            detData.putPoint(p, 0);
         }
      }
   }

   protected void addNewPoint(Point p, int value) {
      addNewPoint(p, (float) value);
   }

   /**
    * Integer and float values both arrive here with the variance taken equal to the value, as for
    * counted data.
    */
   protected void addNewPoint(Point p, float value) {
      if (detData == null) return;
      addNewPoint(p, value, value);
   }

   /**
    * Adds one frame's value to the running sum at p, where framesAlreadyRead is the number of
    * frames already summed. With none, the value is stored as is. With one earlier frame, a value
    * more than fiveSigma away from the earlier one is dropped and the other frame is doubled
    * (variance times 4).
    */
   protected void addNewPoint(Point p, float value, float statvalue) {
      if (detData == null) return;
      if (framesAlreadyRead > 0) {
         float oldDat = detData.getPoint(p);
         float oldStat = detStat.getPoint(p);
         if (framesAlreadyRead > 1) {
            float dividedOld = oldDat / framesAlreadyRead;
            // Example: two frames summed to 200 (mean 100) and a new value of 180 differ by 80,
            // above fiveSigma(180) = 67.1, so the sum becomes 200 * 1.5 = 300. Values below the
            // mean are always added.
            if (value > dividedOld && value - dividedOld > fiveSigma(value)) {
               // if the new value deviates by more than five sigma, discard
               // it and rescale the values accumulated so far instead.
               float multvalue = (float) (framesAlreadyRead + 1)
                  / framesAlreadyRead;
               value = oldDat * multvalue;
               statvalue = oldStat * multvalue * multvalue;
            }
            else {
               value += oldDat;
               statvalue += oldStat;
            }
         }
         else if (value > oldDat && value - oldDat > fiveSigma(oldDat)) {
            value = oldDat * 2;
            statvalue = oldStat * 4;
         }
         else if (oldDat > value && oldDat - value > fiveSigma(value)) {
            value *= 2;
            statvalue *= 4;
         }
         else {
            value += oldDat;
            statvalue += oldStat;
         }
      }
      detData.putPoint(p, value);
      detStat.putPoint(p, statvalue);
   }

   /**
    * The threshold is 25 up to x = 25 and 5*sqrt(x) above, so it is continuous at 25 and gives 50
    * at x = 100.
    */
   public double fiveSigma(float x) {
      return (x <= 25.0F) ? 25.0 : (5.0 * Math.sqrt(x));
   }

   /**
    * For example, image 3 from a file of 2 frames reads "Cannot read in image # 3; file only has 2
    * images".
    */
   protected String notEnoughImagesError() {
      String r = "Cannot read in image # " + whichImageToRead
         + "; file only has " + nFrames;
      if (nFrames > 1)
         r = r + " images";
      else
         r = r + " image";
      return r;
   }

   /**
    * In summing mode every frame is read and stored, with framesAlreadyRead set to the frame index
    * so that addNewPoint accumulates. Otherwise the earlier frames are read without storing them,
    * which moves the reader past them, and only the chosen frame is stored; framesAlreadyRead is
    * left unchanged on that path.
    */
   protected boolean readRaster(DataInputStream in) {
      BinaryFileReader bfr = new BinaryStreamingFileReader(in);
      if (readAllImages) {
         for (currentFrame = 0; currentFrame < nFrames; currentFrame++) {
            framesAlreadyRead = currentFrame;
            if (cancelOpenFlag) {
               bfr.cleanup();
               bfr = null;
               return false;
            }
            if (false == readSingleRaster(bfr, true))
               return false;
         }
      }
      else {
         if (whichImageToRead >= nFrames) {
           readError = notEnoughImagesError();
           return false;
         }
         for (currentFrame = 0; currentFrame < whichImageToRead; currentFrame++) {
            if (cancelOpenFlag) {
               bfr.cleanup();
               bfr = null;
               return false;
            }
            if (false == readSingleRaster(bfr, false)) return false;
         }
         if (cancelOpenFlag) return false;
         if (false == readSingleRaster(bfr, true)) return false;
      }
      bfr.cleanup();
      bfr = null;
      return true;
   }

   protected int currentFrame = 0, framesAlreadyRead = 0;

   /**
    * Allocates both arrays once per instance at dataSize x dataSize; later calls return true
    * without reallocating, even if dataSize has changed. Allocation failure frees whichever array
    * was made and throws, so it never returns false.
    */
   protected boolean newDataArray() {

      if (dataInitialized) return true;

      originalDataSize = dataSize;

      detData = MappedData.getFileSwappedData(dataSize, dataSize,
         floatingPointData);
      detStat = MappedData.getFileSwappedData(dataSize, dataSize,
         floatingPointData);

      if (detData == null || detStat == null) {
         cleanUpData();
        readError = "Could not allocate space for data";
         throw new OutOfMemoryError(readError);
      }
      dataInitialized = true;
      return true;
   }

   /**
    * Reads one frame of nRows file rows, each nCols pixels followed by nColPad pixels that are
    * skipped, placing file pixel (c, r) at (xpad + c, ypad + r). When actuallyReadIt is false the
    * bytes are consumed but nothing is stored. Padding is applied once, on frame 0.
    */
   protected boolean readSingleRaster(BinaryFileReader bfr, boolean actuallyReadIt) {
      float newDat;
      if (false == newDataArray()) return false;
      if (bfr == null) return false;
      if (currentFrame == 0) addPadding();
      Point p = new Point();
      final int bytesPerPixel = numFormat.getBytesPerPixel();
      final int lineLength = (nCols + nColPad) * bytesPerPixel;
      final int totalDataSize = nRows * lineLength;
      // Bytes per progress percent across all frames. Example: one 1000x1000 frame of 2-byte
      // pixels gives 2,000,000 / 75 = 26666, so progress climbs from 5 to about 80.
      int fractionSize = totalDataSize * nFrames / (binaryProgressFraction - openProgressFraction);
      // divide by zero protection
      if (fractionSize <= 0) fractionSize = 1;
      final int endPad = nColPad * bytesPerPixel;
      p.x = xpad;
      p.y = ypad;
      int remainingSize = totalDataSize;
      // Offset of this frame within all frames, used only for the progress value.
      int currentOffset = currentFrame * totalDataSize;
      int filePosition = 0;
      int maximumYToRead = ypad + nRows;
      try {
         while (remainingSize > 0) {
            if (filePosition % 20000 == 0) {
               setProgressVal(openProgressFraction
                  + (currentOffset + filePosition) / fractionSize);
               if (cancelOpenFlag) return false;
            }
            // At the end of a row it moves to the next row, counts the row's trailing pad bytes
            // and skips them in the reader; it stops after nRows rows or once the frame's bytes
            // are used up.
            if (p.x >= xend) {
               p.y++;
               filePosition += endPad;
               if (p.y >= maximumYToRead
                  || filePosition >= totalDataSize)
                  return true;
               bfr.advanceBy(endPad);
               p.x = xpad;
            }
            if (p.y >= maximumYToRead
               || filePosition >= totalDataSize) return true;
            // read after the row's padding has been stepped over
            byte[] nextBytes = bfr.getBytes(bytesPerPixel);
            if (binaryDouble) newDat = (float) numFormat.ieeeToDouble(
               nextBytes, 0);
            else if (binaryIEEE) newDat = numFormat.ieeeToFloat(
               nextBytes, 0);
            else newDat = mapInt(nextBytes, 0);
            // For unsigned formats a negative decoded value has its sign flipped; for signed ones,
            // a value below -32000 is taken as corruption unless disableNegativeDataCheck is set.
            if (newDat < 0 && numFormat.getIsUnsigned()) newDat = -1 * newDat;
            else if (newDat < -32000 && !disableNegativeDataCheck) {
              readError = "Cannot read binary data"
                    + ", possibly corrupted";
               cleanUpData();
               return false;
            }
            if (actuallyReadIt) addNewPoint(p, newDat);
            filePosition += bytesPerPixel;
            remainingSize = totalDataSize - filePosition;
            p.x++;
         }
         return true;

      }
      catch (EOFException f) {
         // Every exception path releases the reader and the arrays and records a message.
         return badReadSingleRaster(bfr, "File smaller than expected");
      }
      catch (IOException e) {
         return badReadSingleRaster(bfr, "Cannot read binary data"
            + possiblyCorrupted);
      }
      catch (ArrayIndexOutOfBoundsException e) {
         return badReadSingleRaster(bfr, "Cannot read binary data"
            + possiblyCorrupted);
      }
   }

   /**
    * Frees the reader and both arrays, records s, and returns false so that callers can return its
    * result directly.
    */
   protected boolean badReadSingleRaster(BinaryFileReader bfr, String s) {
      bfr.cleanup();
      cleanUpData();
      return readingException(s);
   }

   /**
    * Records em and drops the array references without calling cleanup on them.
    */
   protected boolean readingException(String em) {
      readError = em;
      detData = null;
      detStat = null;
      return false;
   }

   /**
    * Decodes the bit-packed format. Each frame starts with two text lines, each ending with byte
    * 10 within 50 bytes. Then come blocks whose 6-bit header gives a pixel count and a bit width,
    * followed by signed differences from a predicted value. Frames after the chosen one are not
    * read; frames before it are decoded but not stored.
    */
   protected boolean readPackedBinary(DataInputStream din) {
      if (!readAllImages && whichImageToRead >= nFrames) {
        readError = notEnoughImagesError();
        return false;
      }
      BinaryFileReader bfr = new BinaryStreamingFileReader(din);
      // The result is not checked because newDataArray either returns true or throws.
      newDataArray();
      addPadding();
      for (currentFrame = 0; currentFrame < nFrames; currentFrame++) {
         try {
            if (cancelOpenFlag) return false;
            ShortLineBuffer slb = new ShortLineBuffer(nCols);
            if (readAllImages)
               framesAlreadyRead = currentFrame;
            else if (currentFrame > whichImageToRead)
               break;
            boolean saveThisFrame = (readAllImages || (currentFrame == whichImageToRead));
            byte b = 32;
            for (int ii = 0; ii < 2; ii++) {
               int jj = 0;
               for (jj = 0; jj < 50; jj++) {
                  b = bfr.getByte();
                  if (b == 10) break;
               }
               if (jj >= 50) {
                 readError = "not a properly packed file";
                  return false;
               }
            }
            // window holds valids unread bits, taken from its low end; spill holds up to 8 fetched
            // bits not yet moved into window; pixel is the row-major index in the file image.
            int valids = 0, spillbits = 0, usedbits, total = (nRows
               * nCols), window = 0, spill = 0, pixel = 0, nextint = 0, bitnum = 0, pixnum = 0;
            while (pixel < total) {
               // At least six bits are needed for a block header; a new byte goes to spill first
               // and then moves above the current valid bits.
               if (valids < 6) {
                  if (spillbits > 0) {
                     window |= shiftLeft(spill, valids);
                     valids += spillbits;
                     spillbits = 0;
                  }
                  else {
                     spill = bfr.getByte() & 0xFF;
                     spillbits = 8;
                  }
               }
               else {
                  // The low 3 bits give the pixel count as a power of two (1 to 128), and the next
                  // 3 bits index bitdecode: for example, codes 2 and 3 mean 4 pixels of 6 bits
                  // each.
                  pixnum = (1) << (window & setbits[3]);
                  window = shiftRight(window, 3);
                  bitnum = bitdecode[(window & setbits[3])];
                  window = shiftRight(window, 3);
                  valids -= 6;
                  while (pixnum > 0 && pixel < total) {
                     if (valids < bitnum) {
                        if (spillbits > 0) {
                           window |= shiftLeft(spill, valids);
                           // If the whole spill byte fits in the 32-bit window it is used up;
                           // otherwise only the bits that fit move over, and the rest stays in
                           // spill.
                           if (32 - valids > spillbits) {
                              valids += spillbits;
                              spillbits = 0;
                           }
                           else {
                              usedbits = 32 - valids;
                              spill = shiftRight(spill, usedbits);
                              spillbits -= usedbits;
                              valids = 32;
                           }
                        }
                        else {
                           spill = bfr.getByte() & 0xFF;
                           spillbits = 8;
                        }
                     }
                     else {
                        pixnum--;
                        if (bitnum == 0) nextint = 0;
                        else {
                           nextint = window & setbits[bitnum];
                           valids -= bitnum;
                           window = shiftRight(window, bitnum);
                           // Sign-extends the bitnum-bit difference: with 4 bits, 0b1110 = 14 has
                           // bit 3 set and becomes -2.
                           if ((nextint & (1 << (bitnum - 1))) != 0) nextint = nextint
                              | ~setbits[bitnum];
                        }

                        // Past the first row and one pixel, the prediction is the rounded mean
                        // (sum + 2) / 4 of the left, upper-right, upper and upper-left neighbors.
                        if (pixel > nCols) {
                           incorporatedPackedPoint(saveThisFrame, pixel, slb,
                              (short) (nextint + (slb.getValue(pixel - 1) + slb
                                 .getValue(pixel - nCols + 1)
                                 + slb.getValue(pixel - nCols) + slb
                                    .getValue(pixel - nCols - 1) + 2) / 4));
                           pixel++;
                        }
                        else if (pixel != 0) {
                           incorporatedPackedPoint(saveThisFrame, pixel, slb,
                              (short) (nextint + slb.getValue(pixel - 1)));
                           pixel++;
                        }
                        else {
                           incorporatedPackedPoint(saveThisFrame, pixel, slb,
                              (short) nextint);
                           pixel++;
                        }
                        // Progress advances once every 200 completed rows.
                        if (pixel % nCols == 0) if ((pixel / nCols) % 200 == 0) setProgressVal(5
                           + binaryProgressFraction
                           * (currentFrame * totalArraySize + pixel)
                           / (totalArraySize * nFrames));
                     }
                  }
               }
            }
         }
         catch (IndexOutOfBoundsException iobe) {
            return badReadPackedBinary(bfr);
         }
         catch (IOException e) {
            return badReadPackedBinary(bfr);
         }
      }
      bfr.cleanup();
      bfr = null;

      return true;
   }

   private boolean badReadPackedBinary(BinaryFileReader bfr) {
      readError = "Cannot read binary data, possibly corrupted";
      cleanUpData();
      bfr.cleanup();
      return false;
   }

   private Point packingPoint = new Point();

   /**
    * Every decoded value goes into the line buffer so that later predictions can use it, even when
    * the frame is not stored.
    */
   private void incorporatedPackedPoint(boolean saveIt, int pixelNumber,
      ShortLineBuffer slb, short nextval) {
      slb.putValue(nextval, pixelNumber);
      if (saveIt) addNewPoint(pixelToPoint(pixelNumber, packingPoint),
         shorttoIntDat(nextval));
   }

   /**
    * Returns the 16-bit pattern as an unsigned int: -2 gives 65534.
    */
   private int shorttoIntDat(short s) {
      if (s < 0) s += 65536;
      return (s & 0xFFFF);
   }

   /**
    * Maps the 3-bit width code to the bits per pixel difference; code 0 means every difference in
    * the block is 0.
    */
   private static final int[] bitdecode = {0, 4, 5, 6, 7, 8, 16, 32};

   /**
    * setbits[n] has the low n bits set, for n from 0 to 32.
    */
   private static final int setbits[] = {0, 0x1, 0x3, 0x7, 0xF, 0x1F, 0x3F,
      0x7F, 0xFF, 0x1FF, 0x3FF, 0x7FF, 0xFFF, 0x1FFF, 0x3FFF, 0x7FFF, 0xFFFF,
      0x1FFFF, 0x3FFFF, 0x7FFFF, 0xFFFFF, 0x1FFFFF, 0x3FFFFF, 0x7FFFFF,
      0xFFFFFF, 0x1FFFFFF, 0x3FFFFFF, 0x7FFFFFF, 0xFFFFFFF, 0x1FFFFFFF,
      0x3FFFFFFF, 0x7FFFFFFF, 0xFFFFFFFF};

   private Point ijToPoint(int i, int j, Point p) {
      p.x = xpad + i;
      p.y = ypad + j;
      return p;
   }

   /**
    * Row-major pixel index to padded array point: with nCols 60, pixel 125 is row 2, column 5,
    * stored at (xpad + 5, ypad + 2).
    */
   private Point pixelToPoint(int pixel, Point p) {
      int j = pixel / nCols;
      int i = pixel - j * nCols;
      return ijToPoint(i, j, p);
   }

   /**
    * The mask drops bits that would overflow past bit 31, so n = 32 yields 0, whereas Java's <<
    * with a count of 32 would not shift at all.
    */
   private int shiftLeft(int x, int n) {
      return (x & setbits[32 - n]) << n;
   }

   /**
    * The mask clears the sign-extended bits, so the shift acts as a logical shift.
    */
   private int shiftRight(int x, int n) {
      return (x >> n) & setbits[32 - n];
   }

   /**
    * Accepts each dimension only in the range 0 to 50000.
    */
   protected boolean checkRowCol() {
      if (nCols <= MAXROWCOLLENGTH && nCols >= 0 && nRows <= MAXROWCOLLENGTH
         && nRows >= 0) return true;
      else return false;
   }

   /**
    * Runs after readHeader: the subclass size check, the dimension bounds, dataSize as the larger
    * dimension, default centers and the supported pixel widths, in that order. Example: nRows 100
    * and nCols 60 with no center in the header give dataSize 100 and centers 50.0, 50.0. A single
    * center from the header is kept, but fileCenterReadIn stays false.
    */
   protected boolean checkFileParms() {
      if (false == checkFileSize()) {
        readError = "Wrong file size";
         return false;
      }
      if (false == checkRowCol()) {
        readError = "Bad array size";
         return false;
      }
      if (nRows >= nCols) dataSize = nRows;
      else
         dataSize = nCols;
      if (dataSize <= 0) {
        readError = "Zero data length";
         return false;
      }
      totalArraySize = dataSize * dataSize;
      double defaultCenter = dataSize / 2.0;
      if (fileXCenter != UNPHYSICALCENTERVALUE
         && fileYCenter != UNPHYSICALCENTERVALUE) fileCenterReadIn = true;
      if (fileXCenter == UNPHYSICALCENTERVALUE) fileXCenter = defaultCenter;
      if (fileYCenter == UNPHYSICALCENTERVALUE) fileYCenter = defaultCenter;
      switch (numFormat.getBytesPerPixel()) {
         case 1:
         case 2:
         case 3:
         case 4:
         case 8:
            return true;
         default:
        readError = "Cannot handle " + numFormat.getBytesPerPixel()
               + " bytes/pixel";
      }
      return false;
   }

   /**
    * Drives a full read. Opening failure returns at once; after that each step runs only while the
    * earlier ones succeeded, but closing always runs. addVal and multVal are applied by
    * resetMaxMin only after a successful read. formatProbablyCorrect skips quickFormatCheck.
    */
   public boolean readFile(String fn, double addVal, double multVal,
      boolean formatProbablyCorrect) {
      cancelOpenFlag = false;
      boolean okSoFar = true;
      setProgressVal(0);
      if (numFormat == null) numFormat = new SqNumFormat();
      fname = fn;
      if (false == openInputStream()) return false;
      if (cancelOpenFlag) okSoFar = false;
      if (okSoFar && !formatProbablyCorrect && false == quickFormatCheck()) {
        okSoFar = false;
      }
      setProgressVal(openProgressFraction);
      if (okSoFar && false == readHeader(dataIn)) {
        okSoFar = false;
      }
      if (cancelOpenFlag) okSoFar = false;
      if (okSoFar && false == checkFileParms()) {
        okSoFar = false;
      }
      if (okSoFar && false == readBinary(dataIn)) {
        okSoFar = false;
      }
      if (cancelOpenFlag) okSoFar = false;
      if (okSoFar && false == readOverflow(dataIn)) {
        okSoFar = false;
      }
      if (false == closeInputStream()) okSoFar = false;
      if (false == closeRandomAccess()) okSoFar = false;
      setProgressVal(finalProgressFraction);
      dataIn = null;
      // dataExist is set before the cancel check, so data read just before a cancel stays readable
      // even though false is returned.
      if (okSoFar) dataExist = true;
      if (cancelOpenFlag) return false;
      if (okSoFar) resetMaxMin(true, finalProgressFraction, 100, addVal,
         multVal);
      setProgressVal(100);
      return okSoFar;
   }

   protected int intGrab(byte[] buf, int nbyte) {
      return intGrab(buf, nbyte, bufferIndex);
   }

   /**
    * Reads nbyte bytes at bi through numFormat and leaves the cursor after them: intGrab(buf, 4,
    * 10) reads bytes 10-13, so a following intGrab(buf, 2) reads 14-15.
    */
   protected int intGrab(byte[] buf, int nbyte, int bi) {
      bufferIndex = bi;
      int retval = numFormat.byteToInt(buf, bi, nbyte);
      bufferIndex += nbyte;
      return retval;
   }

   protected String stringGrab(byte[] buf, int nbyte, int bind) {
      bufferIndex = bind;
      return stringGrab(buf, nbyte);
   }

   /**
    * Decodes nbyte bytes at the cursor as UTF-8; the cursor advances even when decoding fails and
    * null is returned.
    */
   protected String stringGrab(byte[] buf, int nbyte) {
      String retstr = null;
      try {
         retstr = new String(buf, bufferIndex, nbyte, "UTF8");
      }
      catch (UnsupportedEncodingException uee) {
        readError = "Error reading file header" + possiblyCorrupted;
         retstr = null;
      }
      bufferIndex += nbyte;
      return retstr;
   }

   static final String badHeader = "Error reading file header"
      + possiblyCorrupted;

   static final String badBinary = "Cannot read binary data" + possiblyCorrupted;

   static final String badOverflow = "Cannot read overflow data"
      + possiblyCorrupted;

   static final String badHeaderIndicates = " Bad header indicates ";

   static final String negativeData = badHeaderIndicates
      + "negative number of data points";

   static final String hugeData = badHeaderIndicates
      + "impossibly large number of data points";

   static final int hugestLine = 7000;

   static final int hugestLineInMemory = 4000;

   /**
    * Accepts a row or column length from 0 to hugestLine (7000); otherwise readError names the
    * problem.
    */
   protected boolean checkLen(int rowColSize) {
      if (rowColSize < 0) {
        readError = negativeData;
         return false;
      }
      else if (rowColSize > hugestLine) {
        readError = hugeData;
         return false;
      }
      else return true;
   }

   /** Why the last read failed, or null. */
   public String errorMsg() {
      return readError;
   }

   /**
    * Returns a copy of the name, or null before any readFile.
    */
   public String fileName() {
      if (fname == null) return null;
      else return new String(fname);
   }

   /**
    * appendIfPossible calls concat on the existing text, so remarks must be non-null before
    * appending.
    */
   public void appendOrCreateRemarks(String prefix, String fromString) {
      if (remarks == null) remarks = "";
      appendToRemarks(prefix, fromString);
   }

   protected void appendToRemarks(String prefix, String fromString) {
      remarks = appendIfPossible(remarks, prefix, fromString, "\n");
   }

   /**
    * Appends prefix, the trimmed text and suffix only when fromString has non-blank content;
    * otherwise toString comes back unchanged.
    */
   protected String appendIfPossible(String toString, String prefix,
      String fromString, String suffix) {
      String result = toString;
      if (stringHasContents(fromString)) result = result.concat(prefix
         + fromString.trim() + suffix);
      return result;
   }

   protected void appendToFinfo(String prefix, String fromString) {
      finfo = appendIfPossible(finfo, prefix, removeMultiplewhite(fromString),
         "\n");
   }

   /**
    * Collapses runs of spaces, then runs of tabs, to single spaces: "  a   b\t\tc " becomes "a b
    * c".
    */
   protected String removeMultiplewhite(String s) {
      String ss = s.trim().replaceAll(" +", " ");
      return ss.replaceAll("\t+", " ");
   }

   protected boolean stringHasContents(String s) {
      if (s == null) return false;
      if (s.trim().length() > 0)
         return true;
      else
         return false;
   }

   /**
    * Rebuilds finfo from scratch on each call, using the statistics from the last resetMaxMin;
    * verbose adds the file name, origin, wavelength, geometry and sample details. sqdata is
    * queried for the wavelength whether or not verbose is set. A copy is returned.
    */
   public String fileInfo(SqData sqdata, boolean verbose) {
      if (!dataExist) return new String("No data file is currently open");
      finfo = "";
      if (verbose) finfo = finfo.concat("File name: " + fname + "\n");
      if (stringHasContents(origName)) appendToFinfo("Original name was ",
         origName);
      if (stringHasContents(creationDate)) appendToFinfo("Created on: ",
         creationDate);
      if (verbose) {
         if (stringHasContents(progName)) appendToFinfo("Created by: ", progName);
         if (stringHasContents(detDesc))
            appendToFinfo("Detector Type: ", detDesc);
         if (stringHasContents(filetype)) appendToFinfo("File type: ", filetype);
         if (stringHasContents(compression)) appendToFinfo("Compression: ",
            compression);
      }
      // colPart is only used for ascii data; binary data rebuilds the same prefix together with
      // the word type.
      String wordtype = " ", colPart = "Data consist of a "
         + integerFormat(nCols) + " X " + integerFormat(nRows) + " array of ";
      if (asciiData)
         finfo = finfo.concat(colPart + " ascii data" + "\n");
      else {
         if (binaryDouble) wordtype = "double";
         else if (binaryIEEE)
            wordtype = "floating point ";
         else if (numFormat.getIsUnsigned())
            wordtype = "unsigned integer ";
         else
            wordtype = "signed integer ";
         finfo = finfo.concat("Data consist of a " + integerFormat(nCols)
            + " X " + integerFormat(nRows) + " array of " + wordtype
            + integerFormat(numFormat.getBitsPerPixel()) + "-bit points" + "\n");
         if (false == binaryIEEE) finfo = finfo
            .concat("   (Converted internally to floating point)\n");
      }
      String originalSizeString = integerFormat(originalDataSize);
      // Reported when either file dimension differs from the allocated square size.
      if (nRows != originalDataSize || nCols != originalDataSize) {
         finfo = finfo.concat("    Padded to " + originalSizeString + " X "
            + originalSizeString + "\n");
      }
      if (numOverflow != 0) {
         finfo = finfo.concat("   plus " + integerFormat(numOverflow)
            + " overflow/underflow points ");
         if (stringHasContents(overflowDescriptionString))
            finfo = finfo.concat("   (" + overflowDescriptionString + ")\n");
         else
            finfo = finfo.concat("\n");
      }
      String dataSizeString = integerFormat(dataSize);
      if (isCondensed) finfo = finfo.concat("Data have been condensed"
         + " by user to " + dataSizeString + " X " + dataSizeString + "\n");
      if (stringHasContents(countingTime)) appendToFinfo("Counting Time = ",
         countingTime + " sec");
      finfo = finfo.concat("Maximum value = " + doubleFormat(maximumValue, 3)
         + ", minimum value = " + doubleFormat(minimumValue, 3) + "\n"
         + "Total counts = " + doubleFormat(sumValue, 3) + " Average Value = "
         + doubleFormat(averageValue, 3) + "\n");
      if (nFrames == 1) finfo = finfo.concat("File contains one image.\n");
      else {
         finfo = finfo.concat("File contains " + integerFormat(nFrames)
            + " images ");
         if (readAllImages) finfo = finfo.concat("which were summed.\n");
         else
            finfo = finfo.concat("of which only frame "
               + integerFormat(whichImageToRead) + " was read in.\n");
      }
      double ll = sqdata.getLambda();
      String angstrom = " Angstrom ";
      if (verbose) {
         if (lambda > 0) {
            finfo = finfo.concat("Wavelength = " + doubleFormat(lambda, 5)
               + angstrom);
            // A wavelength in sqdata that differs from the header value is reported as reset by
            // the user.
            if (ll != lambda)
               finfo = finfo.concat(" reset by user to " + doubleFormat(ll, 5)
                  + angstrom + "\n");
            else
               finfo = finfo.concat("\n");
         }
         else
            finfo = finfo.concat("Wavelength not found in file,"
               + " set by user to " + doubleFormat(ll, 5) + angstrom + "\n");
         if (cameraLength > 0)
            finfo = finfo.concat("Camera Length = "
               + doubleFormat(cameraLength, 3) + " cm\n");
         if (detPixel > 0)
            finfo = finfo.concat("Pixel Size = " + doubleFormat(detPixel, 3)
               + " um\n");
         if (stringHasContents(userNameString))
            appendToFinfo("User Name: ", userNameString);
         if (stringHasContents(sampleNameString))
            appendToFinfo("Sample: ", sampleNameString);
         if (stringHasContents(targetTypeString))
            appendToFinfo("Target: ", targetTypeString);
         if (stringHasContents(voltageValueString))
            appendToFinfo("Voltage: ", voltageValueString);
         if (stringHasContents(amperageValueString))
            appendToFinfo("Amps: ", amperageValueString);
         if (stringHasContents(monochromatorString))
            appendToFinfo("Monochromator: ", monochromatorString);
         if (stringHasContents(filterString))
            appendToFinfo("Filter: ", filterString);
         if (stringHasContents(saturationString))
            appendToFinfo("Saturation: ", saturationString);
         if (stringHasContents(binningDesc))
            appendToFinfo("Data Binning = ", binningDesc);
         String icb = " including padding by ";
         String defaultCenter = "(default) = ";
         if (fileCenterReadIn) defaultCenter = " (from file header) = ";
         // Centers are printed only when non-negative; a center from the header also shows the pad
         // added to it.
         if (fileXCenter >= 0) {
            String xc = doubleFormat(fileXCenter, 3);
            if (xpad != 0 && fileCenterReadIn) xc = xc.concat(icb + xpad);
            appendToFinfo("Xcenter " + defaultCenter, xc);
         }
         if (fileYCenter >= 0) {
            String yc = doubleFormat(fileYCenter, 3);
            if (ypad != 0 && fileCenterReadIn) yc = yc.concat(icb + ypad);
            appendToFinfo("Ycenter " + defaultCenter, yc);
         }
         if (stringHasContents(remarks)) finfo = finfo.concat(remarks);
      }
      return new String(finfo);
   }

   public String getAmps() {
      return amperageValueString;
   }

   public String getVoltage() {
      return voltageValueString;
   }

   public String getCountingTime() {
      return countingTime;
   }

   public String getUserName() {
      return userNameString;
   }

   public String getSampleName() {
      return sampleNameString;
   }

   public String getMonochromator() {
      return monochromatorString;
   }

   public String getFilter() {
      return filterString;
   }

   protected String integerFormat(int i) {
      return longFormat(i);
   }

   protected String longFormat(long i) {
      return new SqNumberFormatter(0).format(i);
   }

   protected String doubleFormat(double f, int n) {
      return new SqNumberFormatter(n).format(f);
   }

   /**
    * Created by readFile if still null; it supplies bytes per pixel, signedness and the IEEE
    * decoding used by readSingleRaster.
    */
   protected SqNumFormat numFormat = null;

   /**
    * Guards newDataArray so that the arrays are allocated only once per instance.
    */
   private boolean dataInitialized = false;

   /**
    * Pixel values, and below them the per-pixel variance used for Poisson errors; both cover
    * dataSize x dataSize.
    */
   protected MappedData detData;

   protected MappedData detStat;

   private SqMath sqmath = new SqMath();

   /**
    * Subclass decoding of one integer pixel, used by readSingleRaster when the data are not IEEE.
    */
   abstract int mapInt(byte[] buffer, int position);

   protected int standardMapInt(byte[] buffer, int position) {
      return numFormat.byteToInt(buffer, position);
   }

   public void setProgressBar(SqProgress pb) {
      openProgress = pb;
   }

   /**
    * Does nothing when no progress bar has been set.
    */
   protected void setProgressVal(int v) {
      if (openProgress != null) {
         openProgress.setValue(v);
      }

   }

   /**
    * Converts both arrays; the flag is set only when both succeed, so a failure on detStat returns
    * false with detData already converted.
    */
   public boolean convertToFloat() {
      if (floatingPointData) return true;
      if (detData == null) return false;
      if (false == detData.convertToFloat()) return false;
      if (false == detStat.convertToFloat()) return false;
      floatingPointData = true;
      return true;
   }

   abstract String formatInfoFile();

   /**
    * Refreshes the flag from the data array itself.
    */
   public boolean isFloating() {
      if (detData == null) return false;
      floatingPointData = detData.isFloating();
      return floatingPointData;
   }

   protected void cleanUpData() {
      if (detData != null) detData.cleanup();
      if (detStat != null) detStat.cleanup();
      detData = null;
      detStat = null;
   }

   /**
    * Final release: after it, there is no data, so the point accessors return 0 or false.
    */
   public void cleanup() {
      cleanUpData();
      openProgress = null;
      dataIn = null;
      readError = null;
      sqmath = null;
      numFormat = null;
      raf = null;

   }

   /**
    * When true, readSingleRaster accepts signed values below -32000 instead of treating the file
    * as corrupted.
    */
   protected boolean disableNegativeDataCheck = false;
}
