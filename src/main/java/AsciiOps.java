import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.geom.Point2D;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JPanel;

class AsciiOps {
    private SqFormat sqformat;
    private SqData sqdata;
    private int size;
    private String fname;
    /**
     * Static, so the format and separator from the most recent dialog are what every instance's
     * getters return.
     */
    private static String sepString;
    private static String formatString;
    public static final String ASCIISTRING = "Ascii";
    public static final String ASCIISPACE = "Space-separated Ascii";
    public static final String ASCIITAB = "Tab-separated Ascii";
    public static final String ASCIICOMMA = "Comma-separated Ascii";
    private static final String TIFF = "Tiff";
    private static final String MATLAB = "Matlab";
    /**
     * Parallel to exportFormatSuffix, and the order must match the index mapping in
     * dialogSaveDataAs (0 space, 1 tab, 2 comma, 3 Tiff, 4 Matlab).
     */
    private static final String[] exportFormats =
        {
            ASCIISPACE, ASCIITAB, ASCIICOMMA,
            TIFF, MATLAB
        };
    private static final String txtString = ".txt";
    private static final String dataString = "_data";
    private static final String dataPlusTxt = dataString + txtString;
    private static final String[] exportFormatSuffix =
        {
            dataPlusTxt, dataPlusTxt, dataPlusTxt,
            dataString + ".tif", dataString + ".mat"
        };
    /**
     * Built once and shared by all instances, so the last selection carries over to the next
     * dialog.
     */
    private static SqJCombo exportCombo;
    private static String preferredExportFormat;
    private ItemListener exportComboItemListener;

    public AsciiOps(final SqFormat sqfm, final SqData sqd) {
        sqformat = sqfm;
        sqdata = sqd;
        if (exportCombo == null) {
            exportCombo = new SqJCombo();
            for (int i = 0; i < exportFormats.length; i++) {
                exportCombo.addItem(exportFormats[i]);
            }
        }
        // On first use preferredExportFormat is null, so nothing is selected here and the combo
        // keeps its first entry.
        setExportType(preferredExportFormat);
    }

    public boolean setExportType(final String exportThis) {
        //Set the pop up window item to the one we prefer, the past
        // preference.  Return true if it worked, false if it's not
        // in the list of choices.
        if (exportThis == null) {
            return false;
        }
        final String iff = exportThis;
        for (int i = 0; i < exportFormats.length; i++) {
            if (iff.equals(exportFormats[i])) {
                exportCombo.setSelectedIndex(i);
                preferredExportFormat = exportThis;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false when there is no readable data, the size is not positive, or openWriteFile
     * fails. Otherwise it stores the name, format and separator for a later save.
     */
    public boolean dialogSaveDataAs(final SqFile sqfile) {
        //Show a file output dialog for saving the 2D image
        // data in the specified file type.
        //Check to insure that there's data to export
        if (!sqdata.testFileReadable()) {
            return false;
        }
        //Check to make sure we have a reasonable data size
        if (!checkSize()) {
            return false;
        }
        final JPanel typeSelectionPanel = new JPanel();
        typeSelectionPanel.setLayout(new GridLayout(10, 1));
        final String chooseFormat = "Choose export format";
        typeSelectionPanel
            .add(new SqLabel("   " + chooseFormat, chooseFormat));
        typeSelectionPanel.add(exportCombo);
        final String sfn = sqdata.fileName();
        final SqFile sqf = sqfile;
        //Now, if the user changes the combo menu, we reset the suffix
        // to match
        exportComboItemListener = new ItemListener() {
            @Override
            public void itemStateChanged(final ItemEvent e) {
                sqf.resetName(sfn, exportFormatSuffix
                              [exportCombo.getSelectedIndex()], null);
            }
        };
        exportCombo.addItemListener(exportComboItemListener);
        final boolean opened = sqfile.openWriteFile(
                "Export Data", typeSelectionPanel, sqdata.fileName(),
                exportFormatSuffix[exportCombo.getSelectedIndex()]);
        exportCombo.removeItemListener(exportComboItemListener);
        if (!opened) {
            return false;
        }
        //Store the chosen file name, format and separator for the
        // later save.
        fname = new String(sqfile.getFileName());
        //Okay, we have a string.  Now, determine the type:
        // 0=SPACE, 1=TAB, 2=COMMA ... 3=TIFF, 4=MATLAB
        final int index = exportCombo.getSelectedIndex();
        // The first three combo entries are the Ascii variants and differ only in separator; the
        // others use their own names as the format.
        if (index <= 2) {
            formatString = ASCIISTRING;
            if (index == 0) {
                sepString = "SPACE";
            } else if (index == 1) {
                sepString = "TAB";
            } else {
                sepString = "COMMA";
            }
        } else {
            formatString = exportFormats[exportCombo.getSelectedIndex()];
        }
        //Save this as the preferred export format
        setExportType(exportFormats[exportCombo.getSelectedIndex()]);
        return true;
    }

    public String getFileToSaveAs() {
        return fname;
    }

    public String getSepStringForSaveData() {
        return sepString;
    }

    public String getFormatStringForSaveData() {
        return formatString;
    }

    /**
     * Error strings other than "No data to save" start with "]]]". The success message names the
     * file.
     */
    public String saveDataAsAscii(final String fname, final String sepString,
                                  final SqProgress imageProgress) {
        //Do the actual saving of the data, as indicated by
        // inputs.  This can be called by batch calls.
        //Check to insure that there's data to export
        if (!sqdata.testFileReadable()) {
            return "No data to save";
        }
        //Check to make sure that we have a reasonable data size
        if (!checkSize()) {
            return "]]]Invalid file size";
        }
        //Make sure the file name is sensible
        if (fname == null) {
            return "]]]Bad output file name";
        }
        if (sepString == null) {
            return "]]]Bad separator character";
        }
        //Open a file output stream
        try (FileOutputStream outputStream =
                 new FileOutputStream(fname);
             BufferedOutputStream bStream =
                 new BufferedOutputStream(outputStream, 8192)) {
            //To re-save this, write into the log file the
            // appropriate line, which can be used by the
            // batch processor to redo this function.
            final String batchString = "SAVEDATA \"" + fname + "\" " +
                                       sepString;
            final String separator =
                new ColumnSeparator().sepStringToSeparator(sepString);
            sqdata.writeToBatch(batchString);
            //Do the actual writing of the data
            final SqNumberFormatter floatFormat =
                new SqNumberFormatter(5);
            final boolean isFloating = sqformat.isFloating();
            final Point ip = new Point();
            String thisLine = new String();
            // One line per pixel, giving x, y and value separated by the chosen separator and
            // ended with CRLF. A size of 512 gives 262144 lines.
            for (ip.y = 0; ip.y < size; ip.y++) {
                // Updated every 50 rows as the percentage of rows done. It reaches 100 only after
                // the loop finishes.
                if ((ip.y % 50 == 0) && (imageProgress != null)) {
                    imageProgress.setValue((100 * ip.y) / size);
                }
                for (ip.x = 0; ip.x < size; ip.x++) {
                    thisLine = ip.x + separator + ip.y + separator;
                    if (!isFloating) {
                        // Non-floating data is written as an int cast, which truncates any
                        // fraction.
                        thisLine += (int) sqdata.getPoint(ip) + "\r\n";
                    } else {
                        thisLine += floatFormat.format(sqdata.getPoint(ip))
                                    + "\r\n";
                    }
                    // getBytes uses the platform default charset.
                    bStream.write(thisLine.getBytes());
                }
            }
            bStream.flush();
            outputStream.flush();
            bStream.close();
            outputStream.close();
        } catch (SecurityException s) {
            return "]]]No permission to open " + fname;
        } catch (IOException e) {
            return "]]]Error writing data to " + fname;
        }
        if (imageProgress != null) {
            imageProgress.setValue(100);
        }
        return "Data saved in file " + fname;
    }

    private boolean checkSize() {
        size = sqdata.getSize();
        if (size <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Returns an empty string when there is no readable data.
     */
    public String filePrintInfo() {
        //Return a string with all of the pertinent information
        // for printing
        if (!sqdata.testFileReadable()) {
            return "";
        }
        final SqNumberFormatter fiveNumberFormat = new SqNumberFormatter(5);
        final String newline = "\n";
        //Get the information that's true for all types of
        // SQ2D files (e.g., not azimuthally averaged
        // or anything like that)
        String finfo = sqformat.fileInfo(sqdata, false);
        //Now, add on information about the two centers, Qr,
        // lambda, detector tilt, azimuth
        final Point2D dataCenter = sqdata.getDataCen();
        final Point2D beamCenter = sqdata.getBeamCen();
        finfo = finfo.concat("Data center = (" +
                             fiveNumberFormat.format(dataCenter.getX())
                             + "," +
                             fiveNumberFormat.format(dataCenter.getY())
                             + ")" + newline);
        finfo = finfo.concat("Beam center = (" +
                             fiveNumberFormat.format(beamCenter.getX())
                             + "," +
                             fiveNumberFormat.format(beamCenter.getY())
                             + ")" + newline);
        finfo = finfo.concat("Qr = " +
                             fiveNumberFormat.format(sqdata.getQRange())
                             +
                             "     Lambda = " +
                             fiveNumberFormat.format(sqdata.getLambda())
                             + newline);
        final boolean waxsMode = sqdata.getWaxsMode();
        final String azeq = " Azimuth = ";
        // WAXS mode reports the detector 2theta and azimuth instead of tilt and azimuth.
        if (!waxsMode) {
            finfo = finfo.concat("Detector tilt = " +
                                 fiveNumberFormat.format(sqdata.getTilt())
                                 + "     " + azeq +
                                 fiveNumberFormat.format(sqdata.getAzimuth())
                                 + newline);
        } else {
            finfo = finfo.concat("Detector 2theta = " +
                                 fiveNumberFormat.format(sqdata.getDetectorTwoTheta())
                                 + newline +
                                 azeq +
                                 fiveNumberFormat.format(sqdata.getDetectorAzimuth())
                                 + newline);
        }
        return new String(finfo);
    }

    public void cleanup() {
        sqformat = null;
        sqdata = null;
    }
}
