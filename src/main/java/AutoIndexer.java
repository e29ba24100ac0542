import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

/**
*  Class to do automatic indexing of peaks for powder x-ray Q-line patterns.
* This is done by setting "cursors" on the plot window at approximate Q positions
* of m peaks that we know.  The code then searches over the
* n variable lattice parameters (e.g., cubic:  a; tetragonal:  a, c; monoclinic:  a, b, gamma,
* etc. for a total of 6) for values that give reciprocal lattice spacings
* that match all of the selected peaks simultaneously.  Among the matches found, the one
* with the smallest sum of lattice lengths is taken and then refined by minimizing the
* squared differences from the selected peaks.
* The result is not guaranteed to be correct; a match may rely on a peak that is actually
* an impurity peak or some other wrong form of peak, so the plot should be checked by hand.
*<br><strong> Usage: </strong><br>
* <ul>
*   <li>Select the number of peaks to index.</li>
*   <li>Initially, the cursors are equally spaced along the x axis.  Drag each cursor to the position of a peak.</li>
*   <li>After cursors are placed over peaks you should select desired precision.</li>
*   <li>Click start button to begin the search.</li>
*</ul>
*
*@see dataFrame
*
*/
public class AutoIndexer implements ActionListener, ItemListener
{
//----- DATA MEMBERS

/**
*  Frame that holds the autoindexer controls.
*/
private SqGlassFrame autoIndexFrame;

/**
*  Reference to frame that shows plot that contains this autoIndexer.
*/
private dataFrame currentDataFrame;

/**
*  Reference to lattice calculator.
*/
private LatticeCalculator latticeCalculator;

/**
*  JPanel that holds components and centers them in frame.
*/
private GriddedPanel autoPanel;

/**
*  Combobox choice of number of peaks to index.
*/
private SqJCombo numPeakCombo;

/**
*  Combobox choice of precision with which peaks are known.
*/
private SqJCombo precisionCombo;

/**
*  Text area to write results and help.
*/
private SqTextArea resultArea;

/**
*  User clicks to begin calculation.
*/
private SqJButton startButton;

/**
*  User clicks to abort calculation.
*/
private SqJButton abortButton;

/**
*  True only if user closed this window.
*/
private boolean closedWindowFlag = false;

/**
*  True if user pressed start.
*/
private boolean startFlag = false;

/**
*  True if user pressed cancel.
*/
private boolean abortFlag = false;

/**
* Choices for precision with which peaks are known.
*/
private static final String[] precisionStrings =
                               { "10%", "3%", "1%", "0.3%", "0.1%", "0.03%" };

/**
* Values corresponding to precision strings.
*/
private static final double[] precisionValues =
                               { 0.10, 0.03, 0.01, 0.003, 0.001, 0.0003 };

/**
* Array of control points that we will use for peaks.
*/
PlotControlPoint[] indexControlPoints;

/**
* Array of peaks that this indexer will attempt to match.
*/
private PeakToMatch[] peaksToMatch;

/**
* Used to keep track of lattice reference.
*/
private LatticeParameter latticeA;

/**
* Used to keep track of lattice reference.
*/
private LatticeParameter latticeB;

/**
* Used to keep track of lattice reference.
*/
private LatticeParameter latticeC;

/**
* Used to keep track of lattice reference.
*/
private LatticeAngle latticeAlpha;

/**
* Used to keep track of lattice reference.
*/
private LatticeAngle latticeBeta;

/**
* Used to keep track of lattice reference.
*/
private LatticeAngle latticeGamma;

/**
* Final value indicating that we should minimize the lattice volume.
*/
private static final int VOLUMEMODE = 1;

/**
* Final value indicating that we should minimize the sum of the squares
*  of the difference between actual peaks and those we're trying to match.
*/
private static final int SUMSQMODE = 2;

/**
* Final value indicating that we should minimize the lengths of the a,b,c axes.
*/
private static final int SUMLENGTHS = 3;

/**
* Set true only when we have found an arrangement of parameters that matches the
*  peaks that we know about.
*/
private boolean foundMatch;

/**
* Value of lattice variable before indexing started.
*/
private double startinga;

/**
* Value of lattice variable before indexing started.
*/
private double startingb;

/**
* Value of lattice variable before indexing started.
*/
private double startingc;

/**
* Value of lattice variable before indexing started.
*/
private double startingalpha;

/**
* Value of lattice variable before indexing started.
*/
private double startingbeta;

/**
* Value of lattice variable before indexing started.
*/
private double startinggamma;

/**
* Maximum q of control points.
*/
private double maxControlQ;

/**
* Minimum q of control points.
*/
private double minControlQ;

/**
* Value appended to text area.
*/
private static final String CONTROLSTRINGWARNING =
            "Warning:  one or more control points out of of plot range";

/**
* Help popup for the autoindexer.
*/
private SqPopup autoIndexPopup;

//----- CODE

/**
*  Constructor with reference to current dataFrame and latticeCalculator.  Displays
*   data, tracks action events.
* @param cdf       frame that holds Q-plot.
* @param lc        reference to LatticeCalculator that does PlotControlPoint calculations.
*/
public AutoIndexer(dataFrame cdf, LatticeCalculator lc)
{
  currentDataFrame = cdf;
  latticeCalculator = lc;
  autoIndexFrame = currentDataFrame.getAutoIndexFrame();

  // make listener for window closing
  autoIndexFrame.addWindowListener(new WindowAdapter()
  {
    public void windowClosing(WindowEvent e)
    {
      closedWindowFlag = true;
      latticeCalculator.closeAutoIndexer();
    }
  });

  // make guiPanel
  int yPosition = 0;
  if (autoPanel != null)
  {
    autoIndexFrame.getContentPane().remove(autoPanel);
  }

  autoPanel = new GriddedPanel(1.0, 0.1, 1, 10);
  autoPanel.setBounds(FramePositionRepository.autoIndexPanelBounds);
  autoPanel.addComponentAtPositionAndWidth(autoPanel.getBlankLabel(),
                                            0, yPosition, 1);

  // make help popup menu
  autoIndexPopup = new SqPopup(autoPanel, "Autoindex", "cm_autoindex.html");
  autoIndexPopup.doNothing();

  // add text informing user what type of lattice he's using
  SqLabel typeLabel = new SqLabel("Attempt to Autoindex Peaks Using " +
                                   latticeCalculator.getLatticeTypeString(),
                       "Autoindexer not guaranteed to return correct value");
  autoPanel.addComponentAtPositionAndWidth(typeLabel, 1, yPosition++, 5);


  // make cursors and choice of number of peaks
  int numberOfCursors = 1 + getNumberOfVariables();
  makeCursors(numberOfCursors);
  SqLabel novLabel = new SqLabel("Peaks", "Number of peaks on the plot that we wish to index");
  autoPanel.addComponentAtPositionAndWidth(novLabel, 1, yPosition, 1);
  numPeakCombo = new SqJCombo(numberOfCursors, 10);
  numPeakCombo.addItemListener(this);
  autoPanel.addComponentAtPositionAndWidth(numPeakCombo, 2, yPosition, 1);
  autoPanel.addComponentAtPositionAndWidth(autoPanel.getBlankLabel(), 3, yPosition, 1);

  // choice of precision
  precisionCombo = new SqJCombo(precisionStrings, precisionStrings[2]);
  SqLabel precisionLabel = new SqLabel("Precision",
                                         "Desired precision with which we must match peaks");
  autoPanel.addComponentAtPositionAndWidth(precisionLabel, 4, yPosition, 1);
  autoPanel.addComponentAtPositionAndWidth(precisionCombo, 5, yPosition, 1);
  autoPanel.addComponentAtPositionAndWidth(autoPanel.getBlankLabel(), 6, yPosition++, 1);

  // start and stop buttons
  startButton = new SqJButton ("Start", "Initiate indexing calculation (may take some time)" );
  startButton.addActionListener(this);
  autoPanel.addComponentAtPositionAndWidth(startButton, 2, yPosition, 1);

  abortButton = new SqJButton ("Cancel", "Abort any ongoing calculation" );
  abortButton.addActionListener(this);
  autoPanel.addComponentAtPositionAndWidth(abortButton, 5, yPosition++, 1);

  // make area to write results
  resultArea = new SqTextArea("Instructions:\n  1) Select select number of peaks to index using drop-down box\n", 50, 130, SqFont.bigFont);
  resultArea.setEditable(false);
  resultArea.safelyAppend("  2) Set precision with which peaks are known\n");
  resultArea.safelyAppend("  3) Drag orange cursors on plot to positions of peaks\n");
  resultArea.safelyAppend("  4) Click \"Start\"");
  autoPanel.addComponentAtPositionAndWidth(resultArea, 1, yPosition++, 6);

  autoPanel.addSpaceAtBottomRight();
  autoIndexFrame.getContentPane().add(autoPanel);
  autoIndexFrame.setVisible(true);
  String thisTitle = autoIndexFrame.getTitle();
  currentDataFrame.implementNewWindow(thisTitle, autoIndexFrame);
  currentDataFrame.notifyFrameSelected(thisTitle);
  currentDataFrame.setAutoIndexer(this);
}


/**
* Create the desired number of cursors on the plot.
* @param numberOfCursors  number of cursors to place on the plot.
*/
private void makeCursors(int numberOfCursors)
{
  SqPlotImage sqpl = currentDataFrame.getPlotImagePanel();
  dataArray dA =  sqpl.getDataForFitting();
  // With no fitting data no cursors are made, and indexControlPoints keeps its earlier value.
  if (dA == null)
  {
    return;
  }
  // The cursors are spaced over only the left half of the x range. Example: an x range of 10 with
  // 3 cursors gives a spacing of 1.25, at 1.25, 2.5 and 3.75 from the origin.
  double spaceVal = (sqpl.getXRange()) / (2*(numberOfCursors+1));
  // The cursors sit at 75% of the plot height.
  double yToUse = sqpl.getYMainOrigin() + 0.75*sqpl.getYMainRange();
  indexControlPoints = new PlotControlPoint[numberOfCursors];
  List<PlotControlPoint> cursorList = Collections.synchronizedList(new LinkedList<PlotControlPoint>());
  for (int i=0; i<numberOfCursors; i++)
  {
    indexControlPoints[i] = new PlotControlPoint(sqpl.getXOrigin() + (i+1)*spaceVal, yToUse);
    indexControlPoints[i].nameString = "Peak "+i;
    indexControlPoints[i].isIndexPoint = true;
    sqpl.setPcValues(indexControlPoints[i]);
    cursorList.add(indexControlPoints[i]);
  }
  // The new list replaces the data array's previous index points, so old cursors disappear from
  // the plot.
  dA.indexPointList = cursorList;
  sqpl.repaintLater();
}



/**
* Returns number of variable lattice parameters.
* @return number of explicit or implicit "isVariable" lattice parameters
*     in current latticeCalculator.
*/
private int getNumberOfVariables()
{
  int nov = 0;
  if (latticeCalculator.getLatticeA().isVariable)
  {
    nov++;
  }
  if (latticeCalculator.getLatticeB().isVariable)
  {
    nov++;
  }
  if (latticeCalculator.getLatticeC().isVariable)
  {
    nov++;
  }
  if (latticeCalculator.getLatticeAlpha().isVariable)
  {
    nov++;
  }
  if (latticeCalculator.getLatticeBeta().isVariable)
  {
    nov++;
  }
  if (latticeCalculator.getLatticeGamma().isVariable)
  {
    nov++;
  }
  return nov;
}
/**
* Make indexer calculator go away.  Set this autoIndexer's references to null.
*/
public void hideWindow()
{
  // Setting this flag makes a running search return at its next check instead of writing to
  // components that are about to be set to null.
  closedWindowFlag = true;    // just in case user didn't initiate this by closing window
  autoIndexFrame.setVisible(false);
  autoIndexFrame.remove(autoPanel);
  autoPanel = null;
  currentDataFrame.setAutoIndexer(null);
  currentDataFrame.deleteWindow(autoIndexFrame.getTitle(), autoIndexFrame);

  // get rid of controlPoints and listeners - remove point list from dataarray
  dataArray dA = currentDataFrame.getPlotImagePanel().getDataForFitting();
  numPeakCombo.removeItemListener(this);
  startButton.removeActionListener(this);
  startButton = null;
  abortButton.removeActionListener(this);
  abortButton = null;
  numPeakCombo = null;
  indexControlPoints = null;
  startButton = null;
  abortButton = null;
  resultArea = null;
  autoIndexPopup = null;
  if (dA != null)
  {
    dA.indexPointList = null;
  }
  dA = null;
}
/**
* Read when user changes number of peaks to index.
* Adds cursor objects to plot image panel.
*/
public void itemStateChanged(ItemEvent e)
{
  // Combo index 0 means one more peak than there are variable parameters. For example, with a
  // single variable, index 0 gives 2 cursors and index 2 gives 4.
  int numberOfCursors = 1 + getNumberOfVariables() + numPeakCombo.getSelectedIndex();
  makeCursors(numberOfCursors);
}

/**
* Listens for start and abort buttons.
* @param e Event that triggered this method, should be one of the two JButtons.
*/
public void actionPerformed(ActionEvent e)
{
  // The listener only sets flags; the search itself runs from checkFlags.
  Object s = e.getSource();   // component that fired the event
  if (s == startButton)
  {
    startFlag = true;
  }
  else if (s == abortButton)
  {
    abortFlag = true;
  }
}


/**
* Check for user action (start or abort) from actionPerformed.
*/
public void checkFlags()
{
  if (startFlag)
  {
    currentDataFrame.resetTimer();
    // A Cancel pressed before Start is cleared here, so it does not stop the new run.
    abortFlag = false;
    startFlag = false;
    startCalculation();
  }
}


/**
* Start the optimization loop.
*/
private void startCalculation()
{
  initializeControlPoints();
  initializeLatticeVariables();
  foundMatch = false;
  resultArea.setText("Starting calculation");
  double deltaFraction = 0.05;
  long trueStartingTime = System.currentTimeMillis();
  long previousTime = trueStartingTime;
  long previousDelta = 0;
  double previousFraction = 0.0;
// for fractal dimension and prefactor
  double sumDimension = 0.0;
  double prodPrefactor = 1.0;
  double nDimension = 0.0;
  double logQmaxQmin = Math.log10(maxControlQ/minControlQ);
  // Worked example: if the largest control Q is ten times the smallest, logQmaxQmin = 1 and the
  // fraction is (0.176 + 1)/(0.778 + 1), about 0.66. It needs every control Q to be positive so
  // the ratio and its logarithm are finite.
  double estimatedFraction = (Math.log10(1.5) + logQmaxQmin)/(Math.log10(6.0) + logQmaxQmin);
// find minimum lattice arrangement that matches peaks
  // The small allowance keeps the last section, which repeated additions of 0.05 push just past 1.
  for (double fraction = 0.0; (fraction+deltaFraction) <= 1.0 + 1.0e-9;
                              fraction += deltaFraction)
  {
    loopOverVariables(SUMLENGTHS, fraction, fraction+deltaFraction);
    // Return without touching the GUI, because hideWindow sets resultArea and the other components
    // to null.
    if (closedWindowFlag)
    {
      return;
    }
    // Sections are searched in increasing fraction, and the first section with any match ends the
    // search; later sections are never tried.
    if (foundMatch || abortFlag)
    {
      break;
    }
// update elapsed time
    double currentFraction = fraction + deltaFraction;
    long currentTime = System.currentTimeMillis();
    long currentDelta = (currentTime - previousTime);
    // currentDelta is at least 1 ms so the logarithm of the time ratio stays finite. It also never
    // drops below previousDelta, so the fitted dimension is never negative.
    if (currentDelta < 1)
    {
      currentDelta = 1;
    }
    if (currentDelta < previousDelta)
    {
      currentDelta = previousDelta;
    }
    // On the first section previousDelta is 0 and previousFraction is 0.0, so no fit is made; a
    // fit needs two timed sections.
    if (previousDelta > 0)
    {
      // Time per section is fitted as a power law t = prefactor * fraction^dimension from two
      // consecutive sections. Example: 200 ms at 0.05 and then 800 ms at 0.10 give dimension
      // log10(4)/log10(2) = 2 and prefactor 800/0.01 = 80000.
      double dimension = Math.log10((double)currentDelta/(double)previousDelta)/
                            Math.log10(currentFraction/previousFraction);
      double prefactor = currentDelta/Math.pow(currentFraction, dimension);
      sumDimension += dimension;
      prodPrefactor *= prefactor;
      nDimension += 1.0;
      double averageDimension = sumDimension/nDimension;
      // The prefactors are combined as a geometric mean (the n-th root of their product), while
      // the dimensions use a plain average.
      double averagePrefactor = Math.pow(prodPrefactor, 1.0/nDimension);
      double estimatedRemainingTime = 0.0;
      // This empty loop only advances estimatedFraction in whole steps until it reaches at least
      // the start of the next section, so the estimate never ends before the next section.
      for (; estimatedFraction < currentFraction + deltaFraction;
             estimatedFraction += deltaFraction)
      {
        ;
      }
      if (estimatedFraction > 1.0)
      {
        estimatedFraction = 1.0;
      }
      double maximumRemainingTime = 0.0;
      // Both sums add the predicted milliseconds of each remaining section and divide by 1000,
      // giving seconds for myTimeFormat. The maximum runs to fraction 1.0, and the estimate stops
      // at estimatedFraction.
      for (double f = currentFraction + deltaFraction; f <= 1.0; f += deltaFraction)
      {
        maximumRemainingTime += averagePrefactor*Math.pow(f, averageDimension)/1000.;
      }
      for (double f = currentFraction + deltaFraction; f <= estimatedFraction; f += deltaFraction)
      {
        estimatedRemainingTime += averagePrefactor*Math.pow(f, averageDimension)/1000.;
      }
      if (!closedWindowFlag)
      {
        if (maximumRemainingTime > 1.0)
        {
          resultArea.setText("Searching...\nEstimated Remaining Time between " +
                             myTimeFormat(estimatedRemainingTime) +
                             " and " + myTimeFormat(maximumRemainingTime));
        }
        else
        {
          resultArea.setText("Almost done\n");
        }
      }
    }
    previousFraction = currentFraction;
    previousDelta = currentDelta;
    previousTime = currentTime;
  }
// check to see if any control points are out of range
  boolean someControlPointOutOfRange = false;
  for (int i=0; i<indexControlPoints.length; i++)
  {
    if (latticeCalculator.testQOutOfRange(indexControlPoints[i].getQValue()))
    {
      someControlPointOutOfRange = true;
    }
  }
  // On abort, the lattice goes back to the values it had before Start, and the flag is cleared for
  // the next run.
  if (abortFlag)
  {
    if (closedWindowFlag)
    {
      return;
    }
    resultArea.setText("Autoindexing Aborted");
    resetVariablesToStarting();
    abortFlag = false;
  }
  else if (foundMatch)
  {
    if (closedWindowFlag)
    {
      return;
    }
// first find acceptable range of lattice parameters
    resetLatticeVariableRanges();
    // foundMatch is cleared so it reports only whether the refinement pass matched.
    foundMatch = false;
    loopOverVariables(SUMSQMODE, 0.0, 1.0);
    if (closedWindowFlag)
    {
      return;
    }
    // If the refinement finds nothing, the best values saved from the first search are used
    // instead.
    if (!foundMatch)
    {
// really an error, but just in case, restore previous fit
      restoreBackupBest();
    }
    // Per the method's purpose, the variables are first set to a value no search produces, so that
    // setting the best values below is a real change. GUI updates are re-enabled before those
    // values are set.
    resetVariablesToImpossible();
    resetGuiAllowed();
    latticeA.setToBestValue();
    latticeB.setToBestValue();
    latticeC.setToBestValue();
    latticeAlpha.setToBestValue();
    latticeBeta.setToBestValue();
    latticeGamma.setToBestValue();
    latticeCalculator.calculatePeaks();
    resultArea.setText("Autoindexing Succeeded With " +
                           latticeCalculator.getLatticeTypeString() + "\n");
    if (latticeA.isVariable)
    {
      resultArea.safelyAppend("a = " + latticeA.getFormattedValue() + "\n");
    }
    if (latticeB.isVariable)
    {
      resultArea.safelyAppend("b = " + latticeB.getFormattedValue() + "\n");
    }
    if (latticeC.isVariable)
    {
      resultArea.safelyAppend("c = " + latticeC.getFormattedValue()+ "\n");
    }
    if (latticeAlpha.isVariable)
    {
      resultArea.safelyAppend("alpha = " + latticeAlpha.getFormattedValue() + "\n");
    }
    if (latticeBeta.isVariable)
    {
      resultArea.safelyAppend("beta = " + latticeBeta.getFormattedValue() + "\n");
    }
    if (latticeGamma.isVariable)
    {
      resultArea.safelyAppend("gamma = " + latticeGamma.getFormattedValue()+"\n");
    }
    if (someControlPointOutOfRange)
    {
      resultArea.safelyAppend(CONTROLSTRINGWARNING);
    }
  }
  else
  {
    if (closedWindowFlag)
    {
      return;
    }
    resultArea.setText("No Solution Found With " + latticeCalculator.getLatticeTypeString() +
          " using " + precisionStrings[precisionCombo.getSelectedIndex()] + " Precision\n");
    resultArea.safelyAppend("Possible Solutions:\n");
    resultArea.safelyAppend("   1) Use a lower symmetry lattice\n");
    resultArea.safelyAppend("   2) Allow larger uncertainty for peak matching\n");
    resultArea.safelyAppend("   3) Make better estimate of peak positions\n");
    resultArea.safelyAppend("   4) Set lower limit of plot to smaller q\n");
    if (someControlPointOutOfRange)
    {
      resultArea.safelyAppend(CONTROLSTRINGWARNING);
    }
    resetVariablesToStarting();
  }
  resetGuiAllowed();
  latticeCalculator.calculatePeaks();
}


/**
* Format the time in nice units.
* @param time elapsed time to format, in seconds.
* @return String formatted time units (e.g., " 123 min").
*/
private String myTimeFormat(double time)
{
  // The thresholds are 350 s, 4 hours (14400 s) and 2 days (172800 s). Example: 500 s shows " 9
  // min" and 20000 s shows " 6 hr", since values are rounded up.
  if (time < 350)
  {
    return " " + (int)Math.ceil(time) + " sec";
  }
  else if (time < 14400)
  {
    return " " + (int)Math.ceil(time/60) + " min";
  }
  else if (time < 172800)
  {
    return " " + (int)Math.ceil(time/3600) + " hr";
  }
  return " " + (int)Math.ceil(time/86400) + " days";
}

/**
* Resets variables to an impossible state so that we can be sure that the checkPeaks
*      method is re-calculating things when it's called.
*/
private void resetVariablesToImpossible()
{
  // The same value of 0.05 is applied to the angles as well as the lengths.
  double funnyValue = 0.05;
  if (latticeA.isVariable)
  {
    latticeA.setValue(funnyValue);
  }
  if (latticeB.isVariable)
  {
    latticeB.setValue(funnyValue);
  }
  if (latticeC.isVariable)
  {
    latticeC.setValue(funnyValue);
  }
  if (latticeAlpha.isVariable)
  {
    latticeAlpha.setValue(funnyValue);
  }
  if (latticeBeta.isVariable)
  {
    latticeBeta.setValue(funnyValue);
  }
  if (latticeGamma.isVariable)
  {
    latticeGamma.setValue(funnyValue);
  }
}

/**
* Resets variables to the original values so that the original value is used.
*/
private void resetVariablesToStarting()
{
  if (latticeA.isVariable)
  {
    latticeA.setValue(startinga);
  }
  if (latticeB.isVariable)
  {
    latticeB.setValue(startingb);
  }
  if (latticeC.isVariable)
  {
    latticeC.setValue(startingc);
  }
  if (latticeAlpha.isVariable)
  {
    latticeAlpha.setValue(startingalpha);
  }
  if (latticeBeta.isVariable)
  {
    latticeBeta.setValue(startingbeta);
  }
  if (latticeGamma.isVariable)
  {
    latticeGamma.setValue(startinggamma);
  }
  latticeCalculator.calculatePeaks();
}


/**
* Initializes the control points to the positions of the current cursors.
*/
private void initializeControlPoints()
{
  int length = indexControlPoints.length;
  // precisionStrings and precisionValues are indexed by the same combo index, so they must stay
  // the same length and order.
  double precisionValue = precisionValues[precisionCombo.getSelectedIndex()];
  peaksToMatch = new PeakToMatch[length];
  // These starting values are overwritten by the first control point. With no control points they
  // stay at -1.0 and 1.0e30.
  maxControlQ = -1.0;
  minControlQ = 1.0e30;
  for (int i=0; i<length; i++)
  {
    double q = indexControlPoints[i].getQValue();
    if (q > maxControlQ)
    {
      maxControlQ = q;
    }
    if (q < minControlQ)
    {
      minControlQ = q;
    }
    peaksToMatch[i] = new PeakToMatch(q, precisionValue);
  }
}

/**
* Set the range of the values for the lattice variables to be matched.
*  These are set around the "best" values from the first
* "SUMLENGTHS" search, which are then saved with the "backup" methods.
*/
private void resetLatticeVariableRanges()
{
  double precisionValue = precisionValues[precisionCombo.getSelectedIndex()];
  latticeA.setIndexRangesFromBest(precisionValue);
  latticeB.setIndexRangesFromBest(precisionValue);
  latticeC.setIndexRangesFromBest(precisionValue);
  latticeAlpha.setIndexRangesFromBest(precisionValue);
  latticeBeta.setIndexRangesFromBest(precisionValue);
  latticeGamma.setIndexRangesFromBest(precisionValue);
// save best values in case the refinement finds no match
  latticeA.backupBest();
  latticeB.backupBest();
  latticeC.backupBest();
  latticeAlpha.backupBest();
  latticeBeta.backupBest();
  latticeGamma.backupBest();
}
/**
* Used when some variables have been changed but we want to restore the
*   previous best values in the "best" values of the lattice variables.
*/
private void restoreBackupBest()
{
  latticeA.restoreBackupBest();
  latticeB.restoreBackupBest();
  latticeC.restoreBackupBest();
  latticeAlpha.restoreBackupBest();
  latticeBeta.restoreBackupBest();
  latticeGamma.restoreBackupBest();
}



/**
* Sets up the search ranges of the lattice variables, turns off their GUI updates
*   and remembers their starting values.
*/
private void initializeLatticeVariables()
{
  double precisionValue = precisionValues[precisionCombo.getSelectedIndex()];
  // a
  latticeA = latticeCalculator.getLatticeA();
  // The ranges for lengths depend on the span of control Q, while the ranges for angles depend
  // only on the precision.
  latticeA.setIndexRangesFromMaxQMinQ(precisionValue, maxControlQ, minControlQ);
  latticeA.setUpdateGuiAllowed(false);
  // The starting values are what Cancel and "no solution" restore.
  startinga = latticeA.getValue();
  // b
  latticeB = latticeCalculator.getLatticeB();
  latticeB.setIndexRangesFromMaxQMinQ(precisionValue, maxControlQ, minControlQ);
  startingb = latticeB.getValue();
  latticeB.setUpdateGuiAllowed(false);
  // c
  latticeC = latticeCalculator.getLatticeC();
  latticeC.setIndexRangesFromMaxQMinQ(precisionValue, maxControlQ, minControlQ);
  latticeC.setUpdateGuiAllowed(false);
  startingc = latticeC.getValue();
  // alpha
  latticeAlpha = latticeCalculator.getLatticeAlpha();
  latticeAlpha.setIndexRanges(precisionValue);
  latticeAlpha.setUpdateGuiAllowed(false);
  startingalpha = latticeAlpha.getValue();
  // beta
  latticeBeta = latticeCalculator.getLatticeBeta();
  latticeBeta.setIndexRanges(precisionValue);
  latticeBeta.setUpdateGuiAllowed(false);
  startingbeta = latticeBeta.getValue();
  // gamma
  latticeGamma = latticeCalculator.getLatticeGamma();
  latticeGamma.setIndexRanges(precisionValue);
  latticeGamma.setUpdateGuiAllowed(false);
  startinggamma = latticeGamma.getValue();
}


/**
* Reset the "updateGuiAllowed" of lattice variables to true.
*/
private void resetGuiAllowed()
{
  latticeA.setUpdateGuiAllowed(true);
  latticeB.setUpdateGuiAllowed(true);
  latticeC.setUpdateGuiAllowed(true);
  latticeAlpha.setUpdateGuiAllowed(true);
  latticeBeta.setUpdateGuiAllowed(true);
  latticeGamma.setUpdateGuiAllowed(true);
}

/**
* Search over all lattice variables within one section of the search range, keeping
*   the best match according to the given mode.
* @param mode one of SUMLENGTHS, SUMSQMODE, or VOLUMEMODE.
* @param startFraction fraction at which to start this section of the search.
* @param stopFraction fraction at which this section of the search ends.
*/
private void loopOverVariables(int mode, double startFraction, double stopFraction)
{
  double bestVolume = 1.0e30;
  double bestSumSq = 1.0e30;
  double bestLengths = 1.0e30;
  // clear best values
  latticeA.bestValue = -1.0;
  latticeB.bestValue = -1.0;
  latticeC.bestValue = -1.0;
  latticeAlpha.bestValue = -1.0;
  latticeBeta.bestValue = -1.0;
  latticeGamma.bestValue = -1.0;
  // Each inner parameter's index range is set from the fraction reached by the parameter outside
  // it, so the six nested loops together cover only the slice between startFraction and
  // stopFraction.
  latticeA.setIndexValues(startFraction, stopFraction, 0.0);
  // Length parameters step geometrically, value = indexMinValue * indexRatio^n. Example: a minimum
  // of 3.0 and a ratio of 1.01 give 3.0603 at n = 2. A parameter that is not variable keeps its
  // loop but is left unchanged, and 1.0 stands in for it in the length and volume scores.
  for (int na = latticeA.nStart; na < latticeA.nStop; na++)
  {
    double aL = 1.0;
    if (latticeA.isVariable)
    {
      aL = latticeA.indexMinValue*Math.pow(latticeA.indexRatio, na);
      latticeA.setValue(aL);
    }
    latticeB.setIndexValues(startFraction, stopFraction, latticeA.getFraction(na));
    for (int nb = latticeB.nStart; nb < latticeB.nStop; nb++)
    {
      double bL = 1.0;
      if (latticeB.isVariable)
      {
        bL = latticeB.indexMinValue*Math.pow(latticeB.indexRatio, nb);
        latticeB.setValue(bL);
      }
      latticeC.setIndexValues(startFraction, stopFraction, latticeB.getFraction(nb));
      for (int nc = latticeC.nStart; nc < latticeC.nStop; nc++)
      {
        double cL = 1.0;
        if (latticeC.isVariable)
        {
          cL = latticeC.indexMinValue*Math.pow(latticeC.indexRatio, nc);
          latticeC.setValue(cL);
        }
        latticeAlpha.setIndexValues(startFraction, stopFraction, latticeC.getFraction(nc));
        // Angles step linearly downward from indexMaxValue by indexDelta and use nEnd as their
        // bound, while lengths use nStop.
        for (int nalpha = latticeAlpha.nStart; nalpha < latticeAlpha.nEnd; nalpha++)
        {
          double alpha = 1.0;
          if (latticeAlpha.isVariable)
          {
            alpha = latticeAlpha.indexMaxValue - nalpha*latticeAlpha.indexDelta;
            latticeAlpha.setValue(alpha);
          }
          latticeBeta.setIndexValues(startFraction, stopFraction, latticeAlpha.getFraction(nalpha));
          for (int nbeta = latticeBeta.nStart; nbeta < latticeBeta.nEnd; nbeta++)
          {
            double beta = 1.0;
            if (latticeBeta.isVariable)
            {
              beta = latticeBeta.indexMaxValue - nbeta*latticeBeta.indexDelta;
              latticeBeta.setValue(beta);
            }
            latticeGamma.setIndexValues(startFraction, stopFraction, latticeBeta.getFraction(nbeta));
            for (int ngamma = latticeGamma.nStart; ngamma < latticeGamma.nEnd; ngamma++)
            {
              double gamma = 1.0;
              if (latticeGamma.isVariable)
              {
                gamma = latticeGamma.indexMaxValue - ngamma*latticeGamma.indexDelta;
                latticeGamma.setValue(gamma);
              }
              // The flags are checked once per candidate lattice, so Cancel or closing the window
              // ends even a long section promptly.
              if (abortFlag || closedWindowFlag)
              {
                return;
              }
              if (checkPeaks())
              {
                if (mode == VOLUMEMODE)
                {
                // minimize cell volume
                  double volume = aL*bL*cL*latticeAlpha.getSin()*latticeBeta.getSin()*
                                            latticeGamma.getSin();
                  if (volume < bestVolume)
                  {
                    saveValues(aL, bL, cL, alpha, beta, gamma);
                    bestVolume = volume;
                    foundMatch = true;
                  }
                }
                else if (mode == SUMLENGTHS)
                {
                // minimize length of lattice vectors
                  double length = aL + bL + cL;
                  // The strict comparison keeps the first candidate found when two candidates tie.
                  if (length < bestLengths)
                  {
                    saveValues(aL, bL, cL, alpha, beta, gamma);
                    bestLengths = length;
                    foundMatch = true;
                  }
                }
                else  // if mode == SUMSQMODE:
                {
// find minimum by summing squares of difference for each peak
                  double sumsq = 0;
                  for (int i=0; i<peaksToMatch.length; i++)
                  {
                    sumsq += peaksToMatch[i].getDifferenceSquared();
                  }
                  if (sumsq < bestSumSq)
                  {
                    saveValues(aL, bL, cL, alpha, beta, gamma);
                    bestSumSq = sumsq;
                    foundMatch = true;
                  }
                }
              }
            }
          }
        }
      }
    }
  }
}


/**
* Saves current lattice values as BEST values so that we can restore to this state if we
*  need to.
* @param aL   a lattice parameter to be saved as "best" parameter
* @param bL   b lattice parameter to be saved as "best" parameter
* @param cL   c lattice parameter to be saved as "best" parameter
* @param alpha   alpha angle to be saved as "best" parameter
* @param beta   beta angle to be saved as "best" parameter
* @param gamma   gamma angle to be saved as "best" parameter
*/
private void saveValues(double aL, double bL, double cL, double alpha, double beta, double gamma)
{
  latticeA.bestValue = aL;
  latticeB.bestValue = bL;
  latticeC.bestValue = cL;
  latticeAlpha.bestValue = alpha;
  latticeBeta.bestValue = beta;
  latticeGamma.bestValue = gamma;
}



/**
* Check to see if current values of the lattice parameters are able to match
*   all of the indexing peaks.
* @return true if all peaks in peakToMatch array lie within the range defined by
*            the h, k, l, and a, b, c, alpha, beta, and gamma variables.
*/
private boolean checkPeaks()
{
  // The first peak that cannot be matched rejects the candidate, so later peaks are not examined.
  for (int i=0; i<peaksToMatch.length; i++)
  {
    if (!loopOverIndices(peaksToMatch[i]))
    {
      return false;     // for speed
    }
  }
  return true;
}


/**
* For a particular PeakToMatch object, see if an allowed h, k, l peak of the current
*  lattice lies within its range.
* @param p   PeakToMatch object being checked
* @return true if a peak lies within the current window, false otherwise
*/
private boolean loopOverIndices(PeakToMatch p)
{
  // calculate the index ranges
  latticeCalculator.calculateIndexRanges();
  return loopOverH(p);
}

/**
* Loop over all non-negative values of h.
* @param p   PeakToMatch object being checked
* @return true if any h, k, l combo lies within the current window.
*/
private boolean loopOverH(PeakToMatch p)
{
  // h runs over non-negative values only, while k and l take both signs. (h,k,l) and (-h,-k,-l)
  // have the same |q|, so the other half adds no new peaks.
  latticeCalculator.h.value = 0;
  while ( latticeCalculator.h.value <= latticeCalculator.h.highvalue )
  {
    // The search returns at the first match, which leaves h, k and l in the calculator set to the
    // matching indices.
    if ( loopOverK(p) )
    {
      return true;
    }
    latticeCalculator.h.value++;
  }
  return false;
}


/**
* Loop over all possible values of k.
* @param p   PeakToMatch object being checked
* @return true if any h, k, l combo lies within the current window.
*/
private boolean loopOverK(PeakToMatch p)
{
  latticeCalculator.k.value = 0;
  while ( latticeCalculator.k.value <= latticeCalculator.k.highvalue )
  {
    if ( loopOverL(p) )
    {
      return true;
    }
    latticeCalculator.k.value++;
  }
  // The negative pass starts at -1 so that k = 0 is not checked twice; l is handled the same way.
  latticeCalculator.k.value = -1;
  while ( latticeCalculator.k.value >= -latticeCalculator.k.highvalue )
  {
    if ( loopOverL(p) )
    {
      return true;
    }
    latticeCalculator.k.value--;
  }
  return false;
}

/**
* Loop over all possible values of l.
* @param p   PeakToMatch object being checked
* @return true if any h, k, l combo lies within the current window.
*/
private boolean loopOverL(PeakToMatch p)
{
  latticeCalculator.l.value = 0;
  while ( latticeCalculator.l.value <= latticeCalculator.l.highvalue )
  {
    if ( checkHKL(p) )
    {
      return true;
    }
    latticeCalculator.l.value++;
  }
  latticeCalculator.l.value = -1;
  while ( latticeCalculator.l.value >= -latticeCalculator.l.highvalue )
  {
    if ( checkHKL(p) )
    {
      return true;
    }
    latticeCalculator.l.value--;
  }
  return false;
}


/**
* Check to see that the lattice planes defined by the current h,k,l index are allowed by the
*     defined symmetry.
* @param p   PeakToMatch object being checked
* @return true if the current h, k, l values satisfy the symmetry and the current values of
*    the lattice parameters lead to a q value that lies within the range of the PeakToMatch
*    object.
*/
private boolean checkHKL(PeakToMatch p)
{
  // Reflections forbidden by the symmetry rule are rejected before any Q magnitude is computed.
  if (!latticeCalculator.checkHKLRule())
  {
    return false;
  }
  return p.checkInRange(latticeCalculator.calculateQMagnitude());
}

}   // end class AutoIndexer
