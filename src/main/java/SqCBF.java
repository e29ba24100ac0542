/*
 * Reads CBF image files, which hold text header lines followed by byte-offset packed pixel data,
 * possibly with several frames in one file. quickFormatCheck looks for a magic string in the first
 * BUFSIZE bytes. readHeader loads the whole file into a reader and scans it once for MIME end
 * markers to find where each frame's header begins. It then runs readHeaderPart and readBinaryPart
 * for each frame in order. readHeaderPart fills the inherited image fields and sets packingType,
 * binarySize and binaryStartPointer, which readBinaryPart then uses. The startLine and endLine
 * fields are a shared line cursor that every getNextLine call moves.
 */
import java.awt.Point;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;

/*   SqCBF reads Crystallographic Binary Format(CBF)-CIF files.

 */
public class SqCBF extends SqFormat {
    /**
     * Byte offset of the line cursor. After getNextLine succeeds it is the byte after the
     * terminator, and the next scan starts one byte beyond it.
     */
    private int startLine = 0; // Beginning of current line
    private int endLine = 0; // End of current line

    /**
     * Packing codes for packingType; only BYTEOFFSETPACKING can be decoded.
     */
    private static final int NOPACKING = 0;
    private static final String fileSmall = "File smaller than expected";
    private static final int BYTEOFFSETPACKING = 1;
    /**
     * Set to BYTEOFFSETPACKING when a conversions line is parsed. It is never reset, so a later
     * frame keeps the value set by an earlier one.
     */
    private int packingType = NOPACKING;
    /**
     * Set by readHeaderPart to the byte after the 0xD5 marker, and used by readBinaryPart for the
     * current frame.
     */
    private int binaryStartPointer = 0; // position of first byte in
    // binary data.
    private int binarySize = -1; // Size of binary data in bytes

    private static final String pixelSizeString = "# Pixel_size";
    private static final String dateStringBegin = "# 20";
    private static final String exposureTimeString = "# Exposure_time";
    private static final String nExcludedPixelsString = "# N_excluded_pixels";
    private static final String programIdentifier = "# CBF file";
    private static final String waveLengthString = "# Wavelength";
    private static final String detectorDistString = "# Detector_distance";
    private static final String nColString = "X-Binary-Size-Fastest-Dimension:";
    private static final String packedByteString =
        "conversions=\"x-CBF_BYTE_OFFSET\"";
    private static final String nRowString = "X-Binary-Size-Second-Dimension:";
    private static final String thirdSizeString =
        "X-Binary-Size-Third-Dimension:";
    private static final String binarySizeString = "X-Binary-Size:";
    private static final String elementType = "X-Binary-Element-Type:";
    private static final String beamXYString = "# Beam_xy";
    private static final String detectorString = "# Detector:";
    private static final String detectorVOffsetString = "# Detector_Voffset";
    private static final String fluxString = "# Flux";
    private static final String signedThirtyTwo =
        "\"signed 32-bit integer\"";

    private static final String unSignedThirtyTwo =
        "\"unsigned 32-bit integer\"";

    private static final String signedSixteen = "\"signed 16-bit integer\"";

    private static final String unSignedSixteen =
        "\"unsigned 16-bit integer\"";

    private static final String badfile = "Could not open file";

    // These are both sometimes used as the first line of the file
    private static final String firstMagicIdentifierString = "#####CBF";

    private static final String secondMagicIdentifierString = "###CBF";

    // The next string marks the end of binary data in a multi-frame
    // file.
    private static final String mimeEndString =
        "--CIF-BINARY-FORMAT-SECTION----";

    // Longest line, in bytes, that getNextLine will read
    private static final int BUFSIZE = 512;

    // Binary data is read together with the header in readHeader,
    // so there is nothing left to do here.
    public boolean readBinary (DataInputStream unusedDataIn) {
        // Returns true without reading, as the header pass has already consumed the stream.
        return true;
    }

    private boolean readBinaryPart (BinaryFileReader bfr) {
        // Any frame that has not declared byte-offset conversion is rejected here, before decoding
        // starts.
        if (packingType != BYTEOFFSETPACKING) {
            readError = "Error reading file header, possibly corrupted";
            return false;
        }
        compression = "Byte offset packing";
        return readByteOffsetPackedData (bfr, binaryStartPointer);
    }
    // Read byte-offset packed binary data. Each value is stored as the
    // difference from the previous one; a byte of -128 escapes to a
    // 16-bit difference, and a 16-bit value of -32768 escapes to a
    // 32-bit difference.

    protected boolean
    readByteOffsetPackedData (BinaryFileReader bfr, int startPosition) {
        // Stop if the pixel array could not be allocated; otherwise pixels are written starting at
        // the padding offset.
        if (!newDataArray ())
            return false;

        addPadding ();
        Point p = new Point ();
        p.x = xpad;
        p.y = ypad;

        // binarySize stays at -1 when the header had no X-Binary-Size line, so such a frame fails
        // here.
        if (binarySize <= 0) return false;

        int remainingBinary = binarySize;

        int currentPosition = 0;
        int lastValue = 0;

        int val = 0;

        int addedValue = 0;

        byte[] nextBytes ;

        try {
            bfr.setCurrentPosition (startPosition);
        }

        catch (IOException e) {
            return false;
        }

        // Maps bytes consumed onto progress values from 5 up to binaryProgressFraction. With
        // 1,000,000 bytes and a fraction of 105, fractionSize is 10,000, so byte 500,000 reports
        // 55.
        int fractionSize = binarySize /
            (binaryProgressFraction - 5);

        try {
            while (remainingBinary > 0) {
                // Progress is updated only when the byte count is an exact multiple of 10000.
                if (currentPosition % 10000 == 0)
                    setProgressVal (5 + currentPosition / fractionSize);
                // The raster is filled row by row, from xpad to xend. Running past the last row
                // while packed bytes remain means the data holds more pixels than the header
                // declared.
                if (p.x >= xend) {
                    p.y++;
                    p.x = xpad;
                    if (p.y >= yend) {
                        return badReadSingleRaster (bfr, fileSmall);
                    }
                }

                nextBytes = bfr.getBytes (1);
                // The byte is read as a signed difference in the range -128 to 127.
                addedValue = nextBytes[0];
                currentPosition++;
                remainingBinary--;

                if (addedValue == -128) {
                    nextBytes = bfr.getBytes (2);
                    // Builds a little-endian 16-bit value. A negative high byte sign-extends, so
                    // bit 8 is set and the upper half is filled with ones. For example, bytes 0x00
                    // 0x80 become 0xffff8000, which is -32768, the 32-bit escape.
                    int twoAddedValue = nextBytes[0] & 0xff;
                    twoAddedValue |= (nextBytes[1] & 0xff) << 8;
                    if ((nextBytes[1] & 0x100) != 0)
                        twoAddedValue |= 0xffff0000;
                    currentPosition += 2;
                    remainingBinary -= 2;

                    if (twoAddedValue == -32768) {
                        nextBytes = bfr.getBytes (4);
                        // Little-endian 32-bit difference: bytes 01 00 01 00 give 65537.
                        int fourAddedValue = nextBytes[0] & 0xff;
                        fourAddedValue |=
                            ((nextBytes[1] & 0xff) << 8) |
                            ((nextBytes[2] & 0xff) << 16) |
                            ((nextBytes[3] & 0xff) << 24);
                        currentPosition += 4;
                        remainingBinary -= 4;
                        // Each pixel is the previous pixel plus the decoded difference. For
                        // example, with lastValue 100 and a one-byte difference of -3, the pixel
                        // is 97, and the next pixel's difference is added to 97.
                        val = lastValue + fourAddedValue;
                    } else
                        val = lastValue + twoAddedValue;

                } else val = lastValue + addedValue;
                // For unsigned element types a negative running value is stored as its magnitude,
                // and that magnitude becomes the base for the next difference.
                if (val < 0 && numFormat.getIsUnsigned ())
                    val = -val;
                lastValue = val;
                addNewPoint (p, (float)val);
                p.x++;
            }
        } catch (EOFException f) {
            // Packed data that ends before binarySize bytes have been read is reported as a short
            // file.
            return badReadSingleRaster (bfr, fileSmall);
        } catch (IOException e) {
            return
                badReadSingleRaster (bfr,
                    "Cannot read binary data, possibly corrupted");
        } catch (ArrayIndexOutOfBoundsException e) {
            return
                badReadSingleRaster (bfr,
                    "Cannot read binary data, possibly corrupted");
        }

        // The reader is released only on success; the failure paths go through badReadSingleRaster
        // instead.
        bfr.cleanup ();
        return true;
    }

    // There is no overflow section in this format.
    public boolean readOverflow (DataInputStream in) {
        return true;
    }

    // Get the next line, and set startLine and endLine to beginning
    // and ending of the line in the file.

    private String getNextLine (BinaryFileReader bfr) {
        // endLine is reset first, so on failure it equals startLine, and startLine itself is left
        // unchanged.
        endLine = startLine;
        try {
            // The scan for a terminator starts one byte past startLine, while the copy below
            // starts at startLine itself. For "AB\nCD\n" with startLine 0, the scan finds '\n' at
            // 2 and the copy takes bytes 0 and 1 ("AB"). startLine then becomes 3, and the next
            // call copies bytes 3 and 4 ("CD").
            bfr.setCurrentPosition (startLine + 1);

            int bytePos = startLine + 1;

            while (true) {
                if (bytePos >= fileSize) {
                    return null;
                }
                // A line longer than BUFSIZE, or one that reaches end of file without a
                // terminator, yields null. Callers treat null as the end of the lines, except the
                // first pass in readHeader, which steps over an overlong stretch.
                if (bytePos > startLine + BUFSIZE) {
                    return null;
                }
                byte b = bfr.getByte ();
                if (b == '\r' || b == '\n') break;
                bytePos++;
            }

            // endLine is the position of the '\r' or '\n' that ended the line.
            endLine = bytePos;

            int bufLen = endLine - startLine;

            if (bufLen < 0) return null;
            
            if (bufLen > BUFSIZE) bufLen = BUFSIZE;

            startLine = endLine - bufLen;

            byte [] tmpBuf = new byte[bufLen];

            bfr.setCurrentPosition (startLine);

            for (int i = 0; i < bufLen; i++)
                tmpBuf[i] = bfr.getByte ();

            // Move past the terminator. For CRLF endings the following '\n' becomes the first
            // copied byte of the next line, and trim removes it.
            startLine = endLine + 1;

            try {
                String readString = new String (tmpBuf, "UTF8");
                // trim also strips any leading terminator byte included by the copy.
                return readString.trim ();
            } catch (UnsupportedEncodingException uee) {
                readError = badfile;
                return null;
            }
        } catch (IOException e) {
            readError = badfile;
            return null;
        }
    }

    // A quick check to see whether this might be a CBF format file,
    // by looking for one of the magic strings #####CBF or ###CBF in
    // the first line of the file.
    protected boolean quickFormatCheck () {
        // False is the default; it is returned whenever the file is too short, cannot be read, or
        // lacks a magic line.
        boolean couldBeGood = false;
        InputStream in = null;
        DataInputStream d = null;
        BinaryFileReader bfr = null;

        try {
            in = new FileInputStream (fname);

            // Files with fewer than BUFSIZE bytes available are never accepted.
            if (in.available () >= BUFSIZE) {
                d = new DataInputStream (in);
                byte [] tmpBuffer = new byte[BUFSIZE];
                d.readFully (tmpBuffer);
                bfr = new BufferedByteArrayReader (tmpBuffer, 0);
                // If no terminator appears within the buffer, linebuf is null and compareString
                // returns false for both checks.
                String linebuf = getNextLine (bfr);
                if (compareString (linebuf, firstMagicIdentifierString)) {
                    couldBeGood = true;
                }
                if (compareString (linebuf, secondMagicIdentifierString)) {
                    couldBeGood = true;
                }
            }
        } catch (IOException |
                 SecurityException |
                 StringIndexOutOfBoundsException |
                 ArrayIndexOutOfBoundsException e) {
        }
        // Closed after both success and failure, since the catch above swallows the errors.
        try {
            if (in != null) in.close ();
            if (d != null) d.close ();
            if (bfr != null) bfr.cleanup ();
        } catch (IOException e) {
        }
        return couldBeGood;
    }
    protected boolean readHeader (DataInputStream in) {
        BinaryFileReader bfr;

        // When free heap exceeds the file size, the whole file is read into memory and the stream
        // is closed. Otherwise a reader over the stream is used. Every later return goes through
        // cleanBuffer to release the reader.
        if (Runtime.getRuntime ().freeMemory () > fileSize) {
            byte[] readbuffer = new byte[fileSize];
            try {
                in.readFully (readbuffer);
            } catch (IOException e) {
                readError = badfile;
                return false;
            }
            closeInputStream ();

            bfr = new BufferedByteArrayReader (readbuffer, 0);
        } else bfr = new MappedByteArrayReader (in, 0);

        remarks = "";

        String linebuf;

        // The cursor starts at byte 0, so the first line includes the file's first byte.
        startLine = 0;

        try {
            linebuf = getNextLine (bfr);
            boolean goodMagic = compareString (linebuf, firstMagicIdentifierString) ||
                compareString (linebuf, secondMagicIdentifierString);

            if (!goodMagic) {
                readError = "Not a CBF file";
                return cleanBuffer (bfr, false);
            }

            // Drops the first three characters. For "###CBF: VERSION" this gives "File format CBF:
            // VERSION".
            filetype = new String ("File format " + linebuf.substring (3));

            // Entry k holds the byte where frame k's header starts; frame 0 starts at byte 0. The
            // array doubles when more markers appear.
            int [] endBinaryList = new int[50];

            nFrames = 0;

            endBinaryList [0] = 0;

            // First pass over the whole file, counting frames. A null line means a run with no
            // terminator within BUFSIZE bytes, such as binary data. The cursor jumps BUFSIZE bytes
            // forward and the pass ends once that reaches the end of the file.
            while (true) {
                linebuf = getNextLine (bfr);
                if (linebuf == null) {
                    if (startLine + BUFSIZE >= fileSize) break;
                    startLine += BUFSIZE;
                    continue;
                }
                if (compareString (linebuf, mimeEndString)) {
                    if (nFrames + 1 >= endBinaryList.length)
                        endBinaryList = Arrays.copyOf (endBinaryList,
                            endBinaryList.length * 2);
                    // startLine now points just past the marker line, which is where the next
                    // frame's header begins.
                    endBinaryList [++nFrames] = startLine;
                }
            }

            // A file with no end marker is treated as a single frame.
            if (nFrames == 0) nFrames++;

            int lastNCols = -1;
            int lastRows = -1;

            if (whichImageToRead >= nFrames) {
                readError = "Image " + whichImageToRead + " not present";
                return
                    cleanBuffer (bfr, false);
            }

            for (int i = 0; i < nFrames; i++) {
                // Headers of every frame are parsed so the cursor and fields follow the file, but
                // pixels are decoded only for the selected frame, or for all frames when
                // readAllImages is set.
                boolean readThisImage = readAllImages || (i == whichImageToRead);

                try {
                    if (!readHeaderPart (bfr, endBinaryList[i],
                            readThisImage))
                        return cleanBuffer (bfr, false);
                } catch (IOException e) {
                    return cleanBuffer (bfr, false);
                }

                if (!checkFileParms ()) {
                    return cleanBuffer (bfr, false);
                }

                // When all frames are read, each frame must have the same columns and rows as the
                // previous one.
                if (i != 0 && readAllImages &&
                    ((lastNCols != nCols) || (lastRows != nRows))) {
                    return cleanBuffer (bfr, false);
                }

                lastNCols = nCols;
                lastRows = nRows;

                if (readThisImage && !readBinaryPart (bfr)) {
                    return cleanBuffer (bfr, false);
                }

                if (readAllImages) framesAlreadyRead = i;
            }
        } catch (NullPointerException e) {
            readError = badfile;
            return cleanBuffer (bfr, false);
        } catch (NumberFormatException nfee) {
            readError = badfile;
            return cleanBuffer (bfr, false);
        } catch (StringIndexOutOfBoundsException e) {
            readError = badfile;
            return cleanBuffer (bfr, false);
        }
        return cleanBuffer (bfr, true);
    }

    /**
     * Releases the reader if one exists and passes through the given result, so each exit of
     * readHeader is a single return.
     */
    private boolean cleanBuffer (BinaryFileReader bfr, boolean retOK) {
        if (bfr != null) bfr.cleanup ();
        return retOK;
    }
    /**
     * Parses header lines from bytePor until the X-Binary-Size-Padding line, then finds the binary
     * start and returns true. Each recognised line prefix sets an inherited field or adds to
     * remarks. Unknown lines are skipped. Running out of lines, a bad dimension or an unsupported
     * element type returns false.
     */
    private boolean
    readHeaderPart (BinaryFileReader bfr, int bytePor, boolean readThisImage) throws IOException {

        bfr.setCurrentPosition (bytePor);

        startLine = bytePor;

        String linebuf ;

        for (;;) {
            linebuf = getNextLine (bfr);

            if (linebuf == null) {
                readError = "Error parsing file";
                return false;
            }

            linebuf = linebuf.trim ();

            if (compareString (linebuf, pixelSizeString)) {
                // Takes the text between the label and the first 'm', the unit. For example, "#
                // Pixel_size 172e-6 m x 172e-6 m" gives 172e-6, stored as 172 micrometres.
                int mIndex = linebuf.indexOf ("m");
                if (mIndex > 0) {
                    String pixelString = linebuf.substring
                        (pixelSizeString.length (), mIndex).trim ();
                    detPixel = 1e6 * Double.parseDouble (pixelString);
                }
                continue;
            }

            if (compareString (linebuf, detectorString)) {
                detDesc = linebuf.substring
                    (detectorString.length ()).trim ();
                continue;
            }

            if (compareString (linebuf, detectorVOffsetString)) {
                remarks = remarks.concat
                    (linebuf.substring (1).trim () + "\n");
                continue;
            }

            if (compareString (linebuf, fluxString)) {
                remarks = remarks.concat
                    (linebuf.substring (1).trim () + "\n");
                continue;
            }

            // Any comment line beginning "# 20" is taken as the date, minus its '#'.
            if (compareString (linebuf, dateStringBegin)) {
                creationDate = linebuf.substring
                    (1).trim ();
            continue;
            }

            if (compareString (linebuf, exposureTimeString)) {
                countingTime = linebuf.substring
                    (exposureTimeString.length ()).trim ();
                continue;
            }

            if (compareString (linebuf, nExcludedPixelsString)) {
                // Skips two characters after the label. For example, "# N_excluded_pixels = 5"
                // yields "5".
                remarks = remarks.concat
                    ("The " +
                        linebuf.substring
                        (nExcludedPixelsString.length () + 2).trim () +
                        " bad pixels were NOT excluded" + "\n");
                continue;
            }

            if (compareString (linebuf, waveLengthString)) {
                // The number runs up to the first 'A', the unit. For example, "# Wavelength 1.0332
                // A" gives 1.0332.
                int aIndex = linebuf.indexOf ("A");
                if (aIndex > 0) {
                    String waveLen = linebuf.substring
                        (waveLengthString.length (), aIndex).trim ();
                    lambda = Double.parseDouble (waveLen);
                }
                continue;
            }

            if (compareString (linebuf, detectorDistString)) {
                int mIndex = linebuf.indexOf ("m");
                if (mIndex > 0) {
                    String detDist = linebuf.substring
                        (detectorDistString.length (), mIndex).trim ();
                    // For example, "# Detector_distance 0.25 m" gives 25.
                    cameraLength = 100 * Double.parseDouble (detDist); // metres to cm
                }
                continue;
            }

            if (compareString (linebuf, beamXYString)) {
                // For example, "# Beam_xy (1231.50, 1263.50) pixels" gives 1231.50 and 1263.50.
                // Without a comma, begIndex becomes 0 and the y value is skipped.
                int begIndex = 1 + linebuf.indexOf ("(");
                int endIndex = linebuf.indexOf (",");

                if ((begIndex > 0) && (endIndex > 0)) {
                    String xStr = linebuf.substring (begIndex, endIndex).trim ();
                    fileXCenter = Double.parseDouble (xStr);
                }

                begIndex = endIndex + 1;
                endIndex = linebuf.indexOf (")");

                if ((begIndex > 0) && (endIndex > 0)) {
                    String yStr = linebuf.substring (begIndex, endIndex).trim ();
                    fileYCenter = Double.parseDouble (yStr);
                }
            continue;
            }

            if (compareString (linebuf, nColString)) {
                nCols = Integer.parseInt (linebuf.substring
                        (nColString.length ()).trim ());
                // checkLen decides whether the dimension is acceptable; a failure ends this
                // frame's header.
                if (!checkLen (nCols)) return false;
                continue;
            }

            if (compareString (linebuf, nRowString)) {
                nRows = Integer.parseInt (linebuf.substring
                        (nRowString.length ()).trim ());
                if (!checkLen (nRows)) return false;
                continue;
            }

            if (compareString (linebuf, thirdSizeString)) {
                int nThird = Integer.parseInt (linebuf.substring
                        (thirdSizeString.length ()).trim ());
                // A third dimension other than 1 fails only for a frame whose pixels will be
                // decoded.
                if (readThisImage && nThird != 1) {
                    readError = "3D arrays not currently supported";
                    return false;
                }
                continue;
            }

            if (compareString (linebuf, packedByteString)) {
                packingType = BYTEOFFSETPACKING;
                continue;
            }

            // Sets the pixel byte width and signedness; the signedness later decides how decoding
            // treats negative running values. Any other type string stops parsing.
            if (compareString (linebuf, elementType)) {
                String restString = linebuf.substring
                    (elementType.length ()).trim ();

                if (compareString (restString, signedThirtyTwo)) {
                    numFormat.setUnsigned (false);
                    numFormat.setBytesPerPixel (4);
                continue;
                }

                if (compareString (restString, unSignedThirtyTwo)) {
                    numFormat.setBytesPerPixel (4);
                    numFormat.setUnsigned (true);
                    continue;
                }

                if (compareString (restString, signedSixteen)) {
                    numFormat.setUnsigned (false);
                    numFormat.setBytesPerPixel (2);
                continue;
                }

                if (compareString (restString, unSignedSixteen)) {
                    numFormat.setBytesPerPixel (2);
                    numFormat.setUnsigned (true);
                continue;
                }

                readError = "Unsupported element type " + restString;
                return false;
            }

            if (compareString (linebuf, binarySizeString)) {
                binarySize = Integer.parseInt (linebuf.substring
                        (binarySizeString.length ()).trim ());
                continue;
            }

            if (compareString (linebuf, "X-Binary-Size-Padding")) {
                // The binary data starts right after a marker byte
                // of value 213 (0xD5).
                bfr.setCurrentPosition (startLine);

                // Searches at most 30 bytes after the padding line. If no 0xD5 byte is found,
                // parsing continues with the following lines.
                for (int i = startLine; i < startLine + 30; i++)
                    if ((bfr.getByte () & 255) == 213) {
                        binaryStartPointer = i + 1;
                        return true;
                    }
                continue;
            }

            if (compareString (linebuf, programIdentifier)) {
                progName = new String (linebuf.substring (1).trim ());
                continue;
            }
        }
    }

    /**
     * Prefix test: true only when str1 begins with a non-empty str2. Null arguments give false,
     * which lets callers pass a failed getNextLine result directly.
     */
    private boolean
    compareString (String str1, String str2) {
        if (str1 == null) return false ;
        if (str2 == null) return false ;

        int len = str2.length ();

        if (len <=0) return false ;

        if (str1.length () < len) return false ;

        if (str1.substring (0,len).equals (str2)) return true;
        return false;
    }

    public boolean checkFileSize () {
        return true;
    }

    int mapInt (byte [] buffer, int position) {
        // Integer decoding is left to the shared standard mapping.
        return standardMapInt (buffer, position);
    }

    public String formatInfoFile () {
        // Name of the help page describing this format.
        return "ds_fm_cbf.html";
    }

    protected void finalize () {
        // Releases held resources if the object is collected without an explicit cleanup.
        cleanup ();
    }
}
