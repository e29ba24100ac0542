/*
 * Builds a statistics window for the current data frame's image: a grid of up to NBIN value
 * ranges, each with pixel counts and percentages for the whole image and for the plot region, plus
 * minimum, maximum, average and a dispersion value. Button presses and edits to range fields only
 * set flags. checkFlags or batchCalcStatistics later run reBin, which either keeps the typed
 * ranges (recording them as batch commands) or spreads new ranges over the data. reBin then counts
 * pixels in one pass over the unmasked interior and has the plot image panel fill in the region
 * figures. saveStatistics writes the shown values as a tab-separated text file; after cleanup
 * drops the widgets, checkFlags does nothing.
 */
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class SqDataBinner extends SqGlassFrame
    implements ItemListener, ActionListener, FocusListener
{

    private static final long serialVersionUID = 80L;

    private SqJCombo binCombo;
    private static final int NBIN = 20;
    /**
     * Number of active bins, from 1 to NBIN; only the first currentBinNumber rows of the range
     * arrays take part in counting, batch recording and saving.
     */
    private int currentBinNumber = NBIN;
    private GriddedPanel binnerPanel;

    private SqJButton reCalcButton;
    private SqJButton autoCalcButton;
    private SqJButton closeButton;
    private SqProgress calcProgress;

    /**
     * Set by Recalculate, Autocalc or setRebinFlag and consumed by checkFlags, so several presses
     * between two checks cause a single recalculation.
     */
    private boolean reBinFlag = false;
    /**
     * Chooses the range source in reBin: true keeps the values typed in the range fields, false
     * recomputes ranges from the data.
     */
    private boolean binBoxesWereEdited = false;

    private SqNumField maxGlobField;
    private SqNumField averageGlobField;
    private SqNumField minGlobField;
    private SqNumField sigmaField;

    private SqNumField maxSelField;
    private SqNumField averageSelField;
    private SqNumField minSelField;

    private static String percent = "Percent";

    private SqNumField[] lowRangeField = new SqNumField[NBIN];
    private SqNumField[] highRangeField = new SqNumField[NBIN];
    private SqNumField[] entireBinField = new SqNumField[NBIN];
    private SqNumField[] plotBinField = new SqNumField[NBIN];
    private SqNumField[] entirePercentageField = new SqNumField[NBIN];
    private SqNumField[] plotPercentageField = new SqNumField[NBIN];

    /**
     * Both a pixel and the mean of its diagonal neighbours must reach this value before the pair
     * adds to the dispersion estimate in reBin.
     */
    private static final int ERRORLOWCUTOFF = 50;
    /**
     * The three data summaries start at -1 and are overwritten only by resetBinRanges, so with
     * user ranges reBin shows whatever the last automatic pass left here.
     */
    private double dataMaxVal = -1.0;
    private double dataMinVal = -1.0;
    private double dataAverageVal = -1.0;

    public SqDataBinner(dataFrame cdf)
    {
        super("Statistics", FramePositionRepository.statisticsOffset, new Dimension(
                FramePositionRepository.statisticsXWidth, FramePositionRepository.statisticsHeight), 0, true, "Data_Statistics", cdf, true, true);
        binnerPanel = new GriddedPanel();
        new SqPopup(binnerPanel, "Statistics", "cm_statistics.html");
        int panelHeight = FramePositionRepository.statisticsHeight;
        // The usable panel height is the frame height minus a platform-specific allowance for the
        // bottom tab space.
        if (!cdf.isMac())
            panelHeight -= FramePositionRepository.pcTabbedPaneSpaceBottom;
        else
            panelHeight -= FramePositionRepository.macTabbedPaneSpaceBottom;
        binnerPanel.setBounds(0, 0, FramePositionRepository.statisticsXWidth, panelHeight);
        binnerPanel.setFill(13);
        binnerPanel.setWeight(0.3, 0.3);
        binnerPanel.setInsets(new Insets(1, 1, 1, 1));
        addLabel("# Bins =", 0, 0, 1);
        binCombo = new SqJCombo(1, NBIN);
        // The combo lists bin counts starting at one, so index = count - 1; the default of NBIN
        // selects the last entry.
        binCombo.setSelectedIndex(currentBinNumber - 1);
        binCombo.setToolTipText("Change number of bins to calculate");
        binCombo.addItemListener(this);
        binnerPanel.addComponentAtPosition(binCombo, 1, 0);
        calcProgress = new SqProgress();
        binnerPanel.addComponentAtPositionAndWidth(calcProgress, 2, 0, 4);

        addLabel("Low", 0, 1, 1);
        addLabel("High", 1, 1, 1);
        addLabel("Total # Pixels", 2, 1, 1);
        addLabel(percent, 3, 1, 1);
        addLabel("In Plot Region", 4, 1, 1);
        addLabel(percent, 5, 1, 1);
        int gridy = 2;
        String hundredThousand = "100000";
        String tenMillion = "10000000";
        String reallyTiny = "9.9999e-99";
        // Rows 2 to NBIN+1 each hold one bin; only the low and high columns are editable, and
        // their defaults give bin i the values 1+10i to 10(i+1), e.g. bin 0 is 1 to 10 and bin 1
        // is 11 to 20.
        for (int i = 0; i < NBIN; i++)
        {
            String valueForBin = " value for this bin";
            String totalnumberin = "Total number in ";
            lowRangeField[i] = addField(1 + (10 * i), 0, "Enter low " + valueForBin,
                    hundredThousand, true, 0, gridy);
            highRangeField[i] = addField(10 * (i + 1), 0, "Enter high " + valueForBin,
                    hundredThousand, true, 1, gridy);
            entireBinField[i] = addField(0, 0, totalnumberin + "this bin", tenMillion,
                    false, 2, gridy);
            entirePercentageField[i] = addField(0., 3, percent, reallyTiny, false, 3,
                    gridy);
            plotBinField[i] = addField(0, 0, totalnumberin + "plot region", tenMillion,
                    false, 4, gridy);
            plotPercentageField[i] = addField(0., 3, percent, reallyTiny, false, 5,
                    gridy);
            gridy++;
        }

        addLabel("Minimum", 0, gridy);
        addLabel("Maximum", 1, gridy);
        addLabel("Minimum", 4, gridy);
        addLabel("Maximum", 5, gridy);
        String fourNines = new String("9999");
        String fiveNines = new String("99999");
        String entireFile = " (entire file)";
        String selectedRegion = " (selected region)";
        gridy++;
        minGlobField = new SqNumField(0., 0, "Minimum" + entireFile, fourNines);
        binnerPanel.addComponentAtPosition(minGlobField, 0, gridy);
        maxGlobField = new SqNumField(0., 0, "Maximum" + entireFile, fiveNines);
        binnerPanel.addComponentAtPosition(maxGlobField, 1, gridy);
        minSelField = new SqNumField(0., 0, "Minimum" + selectedRegion, fourNines);
        binnerPanel.addComponentAtPosition(minSelField, 4, gridy);
        maxSelField = new SqNumField(0., 0, "Maximum" + selectedRegion, fiveNines);
        binnerPanel.addComponentAtPosition(maxSelField, 5, gridy);

        gridy++;
        String averageString = "Average";
        addLabel(averageString, 0, gridy);
        addLabel("Dispersion", 1, gridy);
        addLabel(averageString, 4, gridy);
        gridy++;
        String oneTwoThreeFour = "1.1234e+00";
        String acp = "Average counts/pixel";
        averageGlobField = addField(0., 4, acp + entireFile, oneTwoThreeFour, false,
                0, gridy);
        sigmaField = addField(0., 3, "Dispersion parameter (see help menu for details)",
                oneTwoThreeFour, false, 1, gridy);
        averageSelField = addField(0., 3, acp + selectedRegion, oneTwoThreeFour, false,
                4, gridy);
        gridy++;
        String clickhere = "Click here ";
        reCalcButton = new SqJButton("Recalculate", clickhere
                + "to recalculate with edited bin ranges");
        reCalcButton.addActionListener(this);
        binnerPanel.addComponentAtPosition(reCalcButton, 0, gridy);
        autoCalcButton = new SqJButton("Autocalc", clickhere
                + "if you want the program to set reset bins and recalculate");
        autoCalcButton.addActionListener(this);
        binnerPanel.addComponentAtPosition(autoCalcButton, 1, gridy);
        closeButton = new SqJButton("Close", "Close this window");
        closeButton.addActionListener(this);
        binnerPanel.addComponentAtPosition(closeButton, 2, gridy);
        binnerPanel.addSpaceAtBottomRight();
        getContentPane().add(binnerPanel);
    } // END CONSTRUCTOR

    public void enableWindow()
    {
        hideWindow();
        implementThisWindow(true);
        setVisible(true);
    }

    /**
     * Creates a numeric field in the small font and places it at the given grid cell. Editable
     * fields report Enter and focus loss to this window, which marks the ranges as user-edited;
     * all others are made read-only.
     */
    private SqNumField addField(double numVal, int nDigit, String toolText,
            String sample, boolean editable, int xpos, int ypos)
    {
        SqNumField field = new SqNumField(numVal, nDigit, toolText, sample);
        field.setFont(SqFont.smallFont);

        if (editable)
        {
            field.addActionListener(this);
            field.addFocusListener(this);
        }  else
            field.setEditable(false);

        binnerPanel.addComponentAtPosition(field, xpos, ypos);

        return field;
    }

    private void addLabel(String s, int xpos, int ypos, int width)
    {
        binnerPanel.addComponentAtPositionAndWidth(new SqLabel(s,SqFont.medFont), xpos, ypos, width);
    }

    private void addLabel(String s, int xpos, int ypos)
    {
        binnerPanel.addComponentAtPosition(new SqLabel(s,SqFont.medFont), xpos, ypos);
    }

    public void setRebinFlag()
    {
        reBinFlag = true;
    }

    /**
     * Converts the zero-based combo index back to a bin count and reacts only when it differs from
     * the current count.
     */
    public void itemStateChanged(ItemEvent e)
    {
        int i = 1 + binCombo.getSelectedIndex();
        if (i != currentBinNumber)
            setBinNumber(i, false);
    }

    /**
     * Shows active range rows in roman and inactive rows in italic. In batch mode the combo is
     * moved to match without this window hearing its item event.
     */
    public void setBinNumber(int n, boolean batchmode)
    {
        // Counts above NBIN or below one are ignored.
        if (n < 1 || n > NBIN)
            return;

        currentBinNumber = n;
        int j = 0;
        for (j = 0; j < currentBinNumber; j++)
        {
            highRangeField[j].setRoman();
            lowRangeField[j].setRoman();
        }

        for (; j < NBIN; j++)
        {
            highRangeField[j].setItalic();
            lowRangeField[j].setItalic();
        }

        if (batchmode)
        {
            binCombo.removeItemListener(this);
            binCombo.setSelectedIndex(currentBinNumber - 1);
            binCombo.addItemListener(this);
        }

        binnerPanel.updateUI();
    }

    /**
     * Work is deferred: each button only sets flags for checkFlags, except Close, which hides the
     * window. Any other source is an editable range field, since only those and the buttons
     * register this listener, so pressing Enter in one marks the ranges as user-edited.
     */
    public void actionPerformed(ActionEvent e)
    {
        Object s = e.getSource();
        if (s == closeButton)
        {
            hideWindow();
            return;
        } else if (s == reCalcButton)
            reBinFlag = true;
        else if (s == autoCalcButton)
        {
            // Autocalc discards any typed ranges so that the next reBin recomputes them from the
            // data.
            binBoxesWereEdited = false;
            reBinFlag = true;
        } else
            binBoxesWereEdited = true;
    }

    public void focusGained(FocusEvent e)
    {
    }

    /**
     * Leaving a range field counts as an edit even if its value did not change.
     */
    public void focusLost(FocusEvent e)
    {
        binBoxesWereEdited = true;
    }

    /**
     * Records the active bin count and each active range as batch commands, with bins numbered
     * from one, e.g. "SETSTATBIN 1 low high". A NullPointerException during recording ends it
     * without a message.
     */
    private void writeRangesToBatch()
    {
        SqNumberFormatter nf = new SqNumberFormatter(5);
        try
        {
            writeToBatch("NUMSTATBINS " + nf.format(currentBinNumber));
            for (int i = 0; i < currentBinNumber; i++)
            {
                writeToBatch("SETSTATBIN " + (i + 1) + " "
                        + nf.format(lowRangeField[i].getIntVal(0)) + " "
                        + nf.format(highRangeField[i].getIntVal(0)));
            }
        } catch (NullPointerException e)
        {
        }
    }

    /**
     * Scans the interior of the image (size minus the pad on each side, in both directions),
     * skipping masked points, to find the minimum, maximum and average. It then lays out
     * currentBinNumber contiguous ranges and marks unused rows with -999.
     */
    private void resetBinRanges()
    {
        SqData sqdata = currentDataFrame.getSqData();

        if (sqdata.fileReadIn() == false)
            return; // no data in memory

        dataMaxVal = -1E30;
        dataMinVal = 1E30;
        dataAverageVal = 0.;
        double sumPoints = 0.;
        Point p = new Point();
        int size = sqdata.getSize();
        int xpad = sqdata.getXPad();
        int ypad = sqdata.getYPad();
        for (p.y = ypad; p.y < size - ypad; p.y++)
            for (p.x = xpad; p.x < size - xpad; p.x++)
            {
                // If every point is masked, min and max keep their starting extremes and the
                // average stays 0.
                if (!sqdata.isAllowedByMask(p))
                    continue;
                double val = sqdata.getPoint(p);
                if (val > dataMaxVal)
                    dataMaxVal = val;
                if (val < dataMinVal)
                    dataMinVal = val;
                dataAverageVal += val;
                sumPoints += 1;
            }
        // Counting in reBin uses the half-open test low <= value < high, so raising the maximum by
        // one lets the largest value fall inside the last bin.
        dataMaxVal += 1;

        if (sumPoints > 0.)
            dataAverageVal /= sumPoints;

        double range = dataMaxVal - dataMinVal;
        int i = 0;

        double lastHighVal = dataMinVal;
        double curLowVal = 0.;
        double curHighVal = 0.;

        // Each bin starts where the previous one ended, giving no gaps, and is at least one unit
        // wide. With min 0 and raised max 100 in four bins, the ranges are 0-25, 25-50, 50-75 and
        // 75-100.
        for (i = 0; i < currentBinNumber; i++)
        {
            curLowVal = dataMinVal + (range * i) / currentBinNumber;
            curHighVal = dataMinVal + (range * (i + 1)) / currentBinNumber;

            curLowVal = lastHighVal;
            if (curHighVal < curLowVal + 1)
                curHighVal = curLowVal + 1;

            lowRangeField[i].resetValue(dataMinVal + (range * i) / currentBinNumber);
            highRangeField[i].resetValue(dataMinVal + (range * (i + 1)) / currentBinNumber - 1);
            lowRangeField[i].resetValue(curLowVal);
            highRangeField[i].resetValue(curHighVal);
            lastHighVal = curHighVal;
        }
        // The last bin always ends at the raised maximum, whatever the width rule produced.
        highRangeField[currentBinNumber - 1].resetValue(dataMaxVal);
        for (; i < NBIN; i++)
        {
            lowRangeField[i].resetValue(-999.);
            highRangeField[i].resetValue(-999.);
        }
    } // END resetBinRanges

    /**
     * binno is zero-based; values outside 0 to NBIN-1 are ignored, and bins at or above
     * currentBinNumber are stored but not counted.
     */
    public void setOneRange(int binno, int lowrange, int highrange)
    {
        if (binno < 0 || binno >= NBIN)
            return;
        lowRangeField[binno].resetValue(lowrange);
        highRangeField[binno].resetValue(highrange);
        binnerPanel.updateUI();
    }

    private boolean statsHaveBeenCalculated = false;

    /**
     * userVals true keeps the current field ranges, false recomputes them, the same choice
     * Recalculate and Autocalc make.
     */
    public void batchCalcStatistics(boolean userVals)
    {
        binBoxesWereEdited = userVals;
        setVisible(true); // temporarily visible during the calculation
        reBin();
        setVisible(false);
    } // END batchCalcStatistics

    /**
     * Sets the ranges, counts whole-image pixels per bin together with the dispersion estimate,
     * then has the plot image panel count the region. This fills both column groups and records a
     * CALCSTATISTICS command. It returns early if no file is loaded or the image size is not
     * positive.
     */
    private void reBin()
    {
        SqData sqdata = currentDataFrame.getSqData();

        if (sqdata.fileReadIn() == false)
            return; // no data in memory
        int size = sqdata.getSize();
        if (size <= 0)
            return;

        if (binBoxesWereEdited)
            writeRangesToBatch();
        else
            resetBinRanges();

        averageGlobField.resetValue(dataAverageVal);
        maxGlobField.resetValue(dataMaxVal);
        minGlobField.resetValue(dataMinVal);

        // STATISTICS COMPUTATION
        int[] lowval = new int[NBIN];
        int[] highval = new int[NBIN];
        double[] binvals = new double[NBIN];

        // Range fields are read as integers, so counting uses whole-number limits whatever the
        // fields display.
        for (int i = 0; i < currentBinNumber; i++)
        {
            lowval[i] = lowRangeField[i].getIntVal(0);
            highval[i] = highRangeField[i].getIntVal(0);
            binvals[i] = 0.;
        }
        double dval;

        long errorEstimateNumber = 0;
        double errorEstimateSum = 0.;
        Point p = new Point();
        Point pprime = new Point();

        // Progress is updated about 25 times across the rows and fills only 0 to 50; e.g. with
        // size 500 it updates every 20 rows and shows 25 at row 250.
        int progressIncrement = Math.max(1, size / 25);
        int xpad = sqdata.getXPad();
        int ypad = sqdata.getYPad();
        for (p.y = ypad; p.y < size - ypad; p.y++)
        {
            if (p.y % progressIncrement == 0)
                calcProgress.setValue((p.y * 50) / size); // done in first half of calc
            for (p.x = xpad; p.x < size - xpad; p.x++)
            {
                if (!sqdata.isAllowedByMask(p))
                    continue;
                dval = sqdata.getPoint(p);

                // A value is counted in every bin whose half-open range holds it, so overlapping
                // user ranges count it more than once and values outside all ranges are not
                // counted.
                for (int i = 0; i < currentBinNumber; i++)
                    if (dval >= lowval[i] && dval < highval[i])
                        binvals[i]++;
                if (dval >= ERRORLOWCUTOFF)
                {
                    double surroundingSum = 0;
                    double surroundingCount = 0;
                    // Only the four diagonal neighbours, (x±1, y±1), are sampled, and only those
                    // the mask allows.
                    for (pprime.x = p.x - 1; pprime.x <= p.x + 1; pprime.x += 2)
                        for (pprime.y = p.y - 1; pprime.y <= p.y + 1; pprime.y += 2)
                            if (sqdata.isAllowedByMask(pprime))
                            {
                                surroundingSum += sqdata.getPoint(pprime);
                                surroundingCount += 1;
                            }
                    // If no diagonal neighbour is allowed this is 0/0, giving NaN, and the
                    // comparison below is then false, so the pixel is skipped.
                    surroundingSum /= surroundingCount;

                    if (surroundingSum >= ERRORLOWCUTOFF)
                    {
                        double difference = dval - surroundingSum;
                        // Adds the squared difference scaled by the neighbour mean; e.g. a pixel
                        // of 60 with a neighbour mean of 50 adds 100/50 = 2. The final value is
                        // the mean over all pixels that passed both cutoffs.
                        errorEstimateSum += (difference * difference) / (surroundingSum);
                        errorEstimateNumber++;
                    }
                }
            }
        }

        if (errorEstimateNumber > 0)
            errorEstimateSum /= errorEstimateNumber;

        // Percentages are taken over the full size-by-size grid, padding and masked points
        // included; e.g. size 100 gives a factor of 0.01, so 500 pixels show as 5 percent. This
        // call also zeroes binvals before the region pass.
        setFractionFields(binvals, entireBinField, entirePercentageField, 100.
                / (double) size / (double) size);
        sigmaField.resetValue(errorEstimateSum);

        // NOW COMPUTE FOR SELECTED REGION
        double[] binMinMax = new double[3];

        // binMinMax comes back holding the region minimum, maximum and average at indexes 0, 1 and
        // 2, and binvals is read afterwards as region counts per bin.
        currentDataFrame.getPlotImagePanel().setUpBinning(lowval, highval, binvals, binMinMax, currentBinNumber,
                calcProgress);

        currentDataFrame.getPlotPanel().startPlotThinking();
        currentDataFrame.getPlotImagePanel().stopTheBinning();
        averageSelField.resetValue(binMinMax[2]);
        maxSelField.resetValue(binMinMax[1]);
        minSelField.resetValue(binMinMax[0]);

        double plotsize = 0;
        // total number of pixels in the region
        for (int i = 0; i < currentBinNumber; i++)
            plotsize += binvals[i];

        // An empty region would divide by zero, so a total of 1 is used, which makes every region
        // percentage 0.
        if (plotsize <= 0)
            plotsize = 1;

        setFractionFields(binvals, plotBinField, plotPercentageField, 100. / plotsize);
        statsHaveBeenCalculated = true;

        String batchString = "CALCSTATISTICS " + binBoxesWereEdited;
        writeToBatch(batchString);
    }

    /**
     * Writes each count and count times factor into the two columns for all NBIN rows, then clears
     * the count array so the next pass starts from zero.
     */
    private void setFractionFields(double[] bv, SqNumField[] ef, SqNumField[] pf,
            double factor)
    {
        for (int i = 0; i < NBIN; i++)
        {
            ef[i].resetValue(bv[i]);
            pf[i].resetValue(bv[i] * factor);
            bv[i] = 0.;
        }
    } // END setFractionFields

    /**
     * Asks for an output file, suggesting the data file name with the "_stat.txt" suffix, and
     * returns either the chooser's error text or the result of the name-based save.
     */
    public String saveStatistics(SqFile sqfile)
    {
        if (sqfile.openWriteFile("Saving Statistics", null,
                currentDataFrame.getSqData().fileName(), "_stat.txt") == false)
            return sqfile.errorMessage();

        return saveStatistics(sqfile.getFileName());
    }

    /**
     * Returns a status message rather than throwing. It computes the statistics first if none
     * exist yet, then writes the shown field texts as CRLF-terminated lines: the file and region
     * summaries, a header, and one tab-separated row per active bin.
     */
    public String saveStatistics(String fname)
    {
        SqData sqdata = currentDataFrame.getSqData();

        if (sqdata.fileReadIn() == false)
            return "No data loaded!";

        if (statsHaveBeenCalculated == false)
            reBin();
        FileOutputStream fileStream = null;
        try
        {
            fileStream = new FileOutputStream(fname);
            BufferedOutputStream outputStream = new BufferedOutputStream(fileStream);
            // The save is recorded as a batch command before any content is written, so it is
            // recorded even if writing fails.
            writeToBatch("SAVESTATISTICS \"" + fname + "\" ");

            streamWriteWithEndline("Statistics for " + sqdata.fileName(), outputStream);
            String filespace = "File ";
            String equals = " = ";
            streamWriteWithEndline(filespace + "Average" + equals
                    + averageGlobField.getText(), outputStream);
            streamWriteWithEndline(filespace + "Maximum" + equals + maxGlobField.getText(),
                    outputStream);
            streamWriteWithEndline(filespace + "Minimum" + equals + minGlobField.getText(),
                    outputStream);
            streamWriteWithEndline(filespace + "Sigma" + equals + sigmaField.getText(),
                    outputStream);
            String region = "Region ";
            streamWriteWithEndline(region + "Average" + equals + averageSelField.getText(),
                    outputStream);
            streamWriteWithEndline(region + "Maximum" + equals + maxSelField.getText(),
                    outputStream);
            streamWriteWithEndline(region + "Minimum" + equals + minSelField.getText(),
                    outputStream);
            streamWriteWithEndline("Low\tHigh\tFile-Pixels\tFile-Percent\tRegion-Pixels"
                    + "\tRegion-Percent", outputStream);
            for (int i = 0; i < currentBinNumber; i++)
            {
                streamWriteWithTab(lowRangeField[i].getText(), outputStream);
                streamWriteWithTab(highRangeField[i].getText(), outputStream);
                streamWriteWithTab(entireBinField[i].getText(), outputStream);
                streamWriteWithTab(entirePercentageField[i].getText(), outputStream);
                streamWriteWithTab(plotBinField[i].getText(), outputStream);
                streamWriteWithEndline(plotPercentageField[i].getText(), outputStream);
            } // for
            outputStream.flush();
            outputStream.close();
            fileStream.close();
        } catch (IOException e)
        {
            // Only the underlying file stream is closed here; the error text is returned whether
            // or not that close succeeds.
            if (fileStream != null)
            {
                try
                {
                    fileStream.close();
                } catch (IOException c)
                {
                }
            }
            return "Error writing data to " + fname;
        } catch (SecurityException s)
        {
            return "No permission to open " + fname;
        }
        return "Statistics saved in file " + fname;
    }

    private void streamWriteWithEndline(String s, BufferedOutputStream outputStream)
            throws IOException
    {
        try
        {
            generalStreamWRite(s + "\r\n", outputStream);
        } catch (IOException e)
        {
            throw e;
        }
    }

    private void streamWriteWithTab(String s, BufferedOutputStream outputStream)
            throws IOException
    {
        try
        {
            generalStreamWRite(s + "\t", outputStream);
        } catch (IOException e)
        {
            throw e;
        }
    }

    /**
     * String.getBytes uses the platform default charset, so non-ASCII text such as a file name may
     * encode differently on other systems.
     */
    private void generalStreamWRite(String s, BufferedOutputStream outputStream)
            throws IOException
    {
        try
        {
            outputStream.write(s.getBytes());
        } catch (IOException e)
        {
            throw e;
        }
    }

    private void writeToBatch(String s)
    {
        currentDataFrame.writeToBatch(s);
    }

    /**
     * Set once by cleanup; checkFlags and cleanup test it because the widgets they use are gone
     * afterwards.
     */
    private boolean cleandone = false;

    /**
     * Runs at most one recalculation per call, resetting the data frame's timer first, and always
     * clears the flag so a press is handled only once.
     */
    public void checkFlags()
    {
        if (cleandone == true)
            return;

        if (reBinFlag)
        {
            currentDataFrame.resetTimer();
            reBin();
        }
        reBinFlag = false;
    }

    /**
     * Returns on a null field, so cleanup can pass every field, including read-only ones that
     * never registered listeners.
     */
    private void removeFieldListeners(SqNumField field)
    {
        if (field == null)
            return;

        field.removeActionListener(this);
        field.removeFocusListener(this);
    }

    /**
     * Runs once: it detaches this window from every component it listens to, then drops the field
     * arrays, the panel and the data frame so that later checkFlags calls return without touching
     * them.
     */
    public void cleanup()
    {
        if (cleandone == true)
            return;

        cleandone = true;
        binCombo.removeItemListener(this);
        reCalcButton.removeActionListener(this);
        autoCalcButton.removeActionListener(this);
        closeButton.removeActionListener(this);

        for (int i = 0; i < NBIN; i++)
        {
            removeFieldListeners(lowRangeField[i]);
            removeFieldListeners(highRangeField[i]);
            removeFieldListeners(entireBinField[i]);
            removeFieldListeners(entirePercentageField[i]);
            removeFieldListeners(plotBinField[i]);
            removeFieldListeners(plotPercentageField[i]);
            lowRangeField[i] = null;
            highRangeField[i] = null;
            entireBinField[i] = null;
            entirePercentageField[i] = null;
            plotBinField[i] = null;
            plotPercentageField[i] = null;
        } // for
        lowRangeField = null;
        highRangeField = null;
        entireBinField = null;
        entirePercentageField = null;
        plotBinField = null;
        plotPercentageField = null;
        removeFieldListeners(averageGlobField);
        averageGlobField = null;

        removeFieldListeners(averageSelField);
        averageSelField = null;

        removeFieldListeners(sigmaField);
        sigmaField = null;
        currentDataFrame = null;
        binnerPanel.removeAll();
        binnerPanel = null;
    } // END cleanup
} // END Class SqDataBinner
