/*
 * Keeps the program's user settings in a Java Preferences node and runs the start-up gates built
 * around them: an access-key loop, a license agreement and a periodic check for newer releases.
 * Most state is static, so every instance shares the loaded values, the stored key and the access
 * mode. The constructor opens the node and, once per run, decides from the stored key whether to
 * fall back to defaults. getVals copies stored values into the data object, the image panel and
 * this class's cached fields, and setVals writes the current panel state back and flushes.
 * restartWithDefaults marks the store so the next getVals runs the start-up wizard instead, and
 * windows registered through addFrame get saved positions applied and can later have positions
 * written back.
 */
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Point2D;
import java.io.IOException;
import java.net.URL;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.PatternSyntaxException;

import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

//  For reading and writing preferences file

public class SqPrefs implements ActionListener {

  //  preference identifiers
  private static final String USEDEFAULTS = "Use_Defaults";
  /**
   * Keys under the preferences node; each string is the stored name, so renaming one orphans the
   * value saved under the old name and its read falls back to the default.
   */
  private static final String XCENTER = "XCenter";
  private static final String YCENTER = "YCenter";
  private static final String ZOOMMODE = "Zoom_Mode";
  private static final String TILT = "Tilt";
  private static final String AZIMUTH = "Azimuth";
  private static final String DETECTORTWOTHETA = "Detector_Two_Theta";
  private static final String DETECTORAZIMUTH = "Detector_Azimuth";
  private static final String QRANGE = "Qrange";
  private static final String CHIOFFSET = "Chi_Offset";
  private static final String FRASERBETA = "Fraser_Beta";
  private static final String LAMBDA = "Lambda";
  private static final String DIAMETER = "Diameter";
  private static final String PIXEL = "Pixel";
  private static final String PIXELSETLAST = "Pixel_Set_Last";
  private static final String DATASIZE = "Datasize";
  private static final String DETECTORTYPE = "Detector_Type";
  private static final String MARKERSIZE = "Marker_Size";
  private static final String MARKERTYPE = "Marker_Type";
  private static final String LINEWIDTH = "Linewidth";
  private static final String PLOTFONT = "Plot_Font";
  private static final String PLOTFONTSIZE = "Plot_Font_Size";
  private static final String PREFERREDCOLOR = "Preferred_Color";
  private static final String PREFERREDRESOLUTION = "Preferred_Resolution";
  private static final String PREFERREDPLOTTYPE = "Preferred_Plot_Type";
  private static final String PLOTSUMMATION = "Plot_Summation";
  private static final String CUSTOM = "Custom";
  private static final String USERPLOTTEXT = "UserPlot";
  private static final String SAVESEPSTRING = "Separator_String";
  private static final String EXPORTPLOTTYPE = "Export_Type";
  private static final String ANODETYPE = "Anode_Type";
  private static final String PROGRAMVERSIONCODE = "Program_Version";
  private static final String VERSIONCHECK = "Version_Check";
  private static final String GRAPHICSFORMAT = "Graphics_Format";
  private static final String SAVEOVERLAY = "Save_Overlay";
  private static final String WRITENAME = "Write_Name";
  private static final String SCALEBARSTRING = "Scale_Bar";
  private static final String CURRENTDIRECTORY = "Current_Directory";
  private static final String RECENTFILE = "Recent_File";
  private static final String ACCESSKEY = "Access_Key";
  private static final String AGREEMENTREAD = "Agreement_Read";
  private static final String LOCALE = "Locale";
  //
  //  other identifiers
  private static final String NOPREFSSTRING =
      "No preferences file, use defaults";
  /**
   * Default for string reads when a key is absent, so after getVals the getters such as
   * getFontName or getSepString return "none" rather than null for missing entries.
   */
  private static final String NONESTRING = "none";
  private static final String WAXSMODESTRING = "Waxs_Mode";
  private static final String FITVERSUSQ = "Fit_Q";
  private static final String FALSECOLORIMAGESIZE = "False_Color_Size";
  private static final String POLARRADIALVARIABLE = "Polar_Radial_Variable";

  //  static variables
  private static boolean programVersionChanged = false;
  /**
   * Guards the constructor's one-time setup across all instances; it is set after the first
   * construction whether or not that setup succeeded.
   */
  private static boolean alreadyStarted = false;
  private static boolean agreementRead = false;
  /**
   * True sends getVals to setDefaults; the constructor sets it first, and getVals may then
   * override it with the stored Use_Defaults flag.
   */
  private static boolean useDefaults = false;
  /**
   * Values assigned in this class are 2, 3 and 4 (and -1 again from the Enter button);
   * checkIsVersionRegistered and unlockKey keep looping while it is negative.
   */
  private static int accessMode = -1;    //access mode is not set yet
  /**
   * Key last entered, read from the store or generated for a trial; setVals writes it only when it
   * is non-null.
   */
  private static String accessKey = null;
  /**
   * Number locale; null means none chosen yet, which makes checkLocale prompt and makes setVals
   * skip writing the Locale key.
   */
  private static Locale numLoc = null;
  private GridJDialog agreementDialog;
  private GridJDialog currentVersionDialog;
  private GridJDialog goodByeDialog;

  //  dialog for requesting key
  private GridJDialog keyDialog;

  //  things that are not set by SqData
  private static ProgramVersion currentProgramVersion;
  private static int markerIndex = 0;
  private static int markerType = 0;
  private static double lineWidth = 1.0;
  private static String plotFont = null;
  private static boolean forceFitQ = false;
  private static String polarRadialComboString = "q";

  private static String sepString = null, exportType = null, anodeType = null;
  private static long nextVersionCheckDate = 0L;
  private static int plotFontSize = 12;
  private static int preferredColor = 0;
  private static int preferredResolution = -1;
  private static int preferredPlotType = 0;
  private static boolean preferredSummation = false;

  /**
   * Count of custom and user plot strings; it must match the ten-element arrays below, since the
   * loops index them from 0 to NCUSTOM-1.
   */
  private int NCUSTOM = 10;
  private static String[] customStrings = { "", "", "", "", "", "", "", "", "",
      "" };
  private static String[] userPlotStrings = { "", "", "", "", "", "", "", "",
      "", "" };
  /**
   * Five slots, refilled with "-" at the start of getVals; the loops in getVals hard-code 5.
   */
  private static String[] recentFileNames = new String[5];  //private fields initialized to null
  // buttons used in access dialogs
  private SqJButton enterBut, trialBut, quitBut;
  private static SqTextField accessField;

  /**
   * Counts key dialogs requested over the whole run; once it reaches MAXNTRIES, the next request
   * ends the program.
   */
  private static int ntries = 0;                      //number of tries for key
  private static final int MAXNTRIES = 5;
  private static Preferences prefs;          //registry stuff
  /**
   * Milliseconds in a day, 1000*60*60*24 = 86,400,000, used to turn clock time into whole day
   * numbers for the version-check schedule.
   */
  private static final long DAY = 1000L * 60L * 60L * 24L;
  /**
   * Days added to today's day number after a newer-version notice; for example, day 100 gives a
   * next check on day 130.
   */
  private static final long WAITONEMONTH = 30L;
  private GridJDialog newVersionDialog;

  /**
   * Base false-color image size; when nothing is stored, getFalseColorImageSize doubles it to 1024
   * on screens above 120 dpi.
   */
  private static final int DEFAULTFALSECOLORIMAGESIZE = 512;

  /**
   * Registered windows, filled from index 0 with no gaps; saveSomeFramePositions stops at the
   * first null, so this contiguous fill matters, and a 26th distinct title is not stored.
   */
  private static SqGlassFrame[] frames = new SqGlassFrame[25];



  /**
   * Opens the shared preferences node if no earlier instance did. On the first construction only,
   * it then creates the program-version object and sets useDefaults from the stored access key. A
   * SecurityException is swallowed, which leaves any flag not yet assigned at its earlier value.
   */
  public SqPrefs() {

    String dataSqueezeString = "dataSqueeze";
    if (prefs == null)
      prefs = Preferences.userRoot().node(dataSqueezeString);

    if (!alreadyStarted) {

      try {
        prefs = Preferences.userRoot().node(dataSqueezeString);

        //  condition of software check here
        currentProgramVersion = new ProgramVersion();

        //  set useDefaults flag
        //      false only if the registry AccessKey entry exists and is not "0"
        //      true if the registry AccessKey entry does not exist or if the entry is "0"

        useDefaults = true;
        if (!prefs.get(ACCESSKEY, "0").equals("0"))
          useDefaults = false;

      } catch (SecurityException e) {
      }

    }  //end if statment for initializing "once only" variables
    // Set outside the try, so a failed first attempt is not repeated by later constructions.
    alreadyStarted = true;

  }



  //  loop until an access mode is set, then check for a newer version
  public void checkIsVersionRegistered(JFrame f) {

    // unlockKey returns only once accessMode is non-negative, so this loop normally runs a single
    // pass; the month-gated newer-version check follows.
    while (accessMode < 0)
      unlockKey(f);
    testNewerVersionExists(f, false);

  }



  /**
   * Tests the current key against a fresh version object and settles the access mode. Results 3
   * and 5 set modes 3 and 2 at once, with no dialog. Otherwise it loops: each pass retests the key
   * on a working copy and treats result 1 as a running trial (mode 4). It then shows the key
   * dialog through obtainKey, whose buttons decide whether the loop repeats.
   */
  private void unlockKey(JFrame frame) {

    ProgramVersion startingProgramVersion = new ProgramVersion();
    int keyTest = startingProgramVersion.keyTest(accessKey);
    // The save comes before makeCopy, so the working copy starts from the state left by the save.
    startingProgramVersion.saveExpirationDate();
    currentProgramVersion = startingProgramVersion.makeCopy();

    // Kept so that obtainKey can tell the situation at the first test apart from later passes that
    // test a newly entered key.
    int startingKeyTest = keyTest;

    switch (keyTest) {
      case 3:
        accessMode = 3;
        return;
      case 5:
        accessMode = 2;
        return;
      case 7:
        //  cannot anticipate the user key, so reset the dates in the trial ProgramVersions &
        //    request a new key
        startingProgramVersion.setSavedExpirationDate(-1L);
      currentProgramVersion.setSavedExpirationDate(-1L);
      break;
      default:
        break;
    }

    // Counts dialog passes. When result 1 comes up on a later pass, the method returns at once; on
    // the first pass it still shows the dialog, so the user can enter a permanent key instead of
    // continuing the trial.
    int ntrial = 0;
    while (accessMode < 0) {

      keyTest = currentProgramVersion.keyTest(accessKey);

      switch (keyTest) {
        case 1:
          accessMode = 4;
          // Trial mode adopts a generated timed key, and that key is the one setVals later stores.
          accessKey = currentProgramVersion.getTimedAccessKey();
          currentProgramVersion.saveExpirationDate();
          if (ntrial > 0)
            return;
          break;
        case 3:
          accessMode = 3;
          return;
        case 5:
          accessMode = 2;
          return;
      }

      //  make a fresh instance of the trial program version, for use if needed
      currentProgramVersion = startingProgramVersion.makeCopy();

      //  with no key or expired key, more drastic measures may be necessary
      keyTest = currentProgramVersion.keyTest(accessKey);

      // Trace: on a first pass with a running trial, mode is already 4. Pressing Trial keeps mode
      // 4, so the loop ends. Pressing Enter resets mode to -1, so the next pass tests the typed
      // key. Quit ends the program.
      obtainKey(keyTest, startingKeyTest, frame);

      ntrial++;

    }

  }



  /**
   * Builds and shows the modal activation dialog, with wording chosen by keyTest. actionPerformed
   * handles the buttons and sets accessKey and accessMode, and control returns here only after the
   * dialog closes. Results 3 and 5 return without a dialog. Results 2, -1, 4 and 6 clear
   * allowTrial, so they offer only Enter and Quit.
   */
  private void obtainKey(int keyTest, int startingKeyTest, JFrame frame) {

    //  put up a dialog to obtain an acceptable key
    if (ntries >= MAXNTRIES)
      showGoodbyeBox(frame);

    // The cap is checked before this increment: the first five calls show the key dialog, and the
    // sixth reaches showGoodbyeBox, which exits the program.
    ntries++;
    // Cleared on each key request, so a later setVals stores the agreement as unread unless
    // readAgreement succeeds again.
    agreementRead = false;
    String messageOne = "";
    String messageTwo = "";
    String pleaseEnter = "Enter access key*", notBogusOne = "*Please confirm that the registration key entered is provided by the University ",
        notBogusTwo = "    of Pennsylvania or Datasqueeze Software. Use of any other key is illegal.",
        notBogusThree = "If you have any doubt, contact us at support@contact.example",
        tenDays = "You may run this trial version for up to 10 days before obtaining a permanent key.",
        validKeyNeeded = "Valid key needed to run this program.",
        invalidKey = "Invalid key",
        freeTrialExpired = "Your free trial has expired.",
        enterAccessOr = "Enter access key* or ",
        trialVersion = " Trial version",
        newOrContinueTrial = enterAccessOr + "continue" + trialVersion,
        newOrActivateTrial = enterAccessOr + "activate" + trialVersion,
        blankString = " ";
    boolean allowTrial = true;    //true unless key is expired or invalid

    switch (keyTest) {
      case 7:
        messageOne = "Your key no longer valid; you may run this trial version for only 10 days.";
        messageTwo = newOrActivateTrial;
        break;

      // Result 0 keeps the trial offer. On the first pass the text describes the ten-day trial;
      // when the starting result was not 0, both lines are replaced by a plain request for a valid
      // key, though the Trial button still appears.
      case 0:

        //  if this the first pass through, allow 'continue free trial' option
        if (startingKeyTest == 0)
          messageOne = tenDays;
        messageTwo = newOrContinueTrial;
        //  if not the first message, invalid key was entered and user needs to try again
        if (startingKeyTest != 0) {
          messageOne = validKeyNeeded;
          messageTwo = pleaseEnter;
        }
        break;

      // A running trial shows its expiry date from the working copy and still offers the trial
      // option.
      case 1:
        messageOne = new StringBuilder(
            "Your free trial will expire on ")
            .append(currentProgramVersion.getExpirationDate()).toString();
        messageTwo = newOrContinueTrial;
        break;

      case 2:
        messageOne = freeTrialExpired;
        messageTwo = pleaseEnter;
        allowTrial = false;
        break;

      case -1:
      case 4:
      case 6:
        messageOne = invalidKey;
        messageTwo = pleaseEnter;
        allowTrial = false;
        break;

      // These results already set an access mode in unlockKey, so no dialog is built.
      case 3:
      case 5:
        return;

    }

    //  build dialog box
    keyDialog = new GridJDialog(frame, "Activation", true);
    keyDialog.setWeight(0.0, 0.1);
    keyDialog.setFill(GridBagConstraints.HORIZONTAL);
    keyDialog.setInsets(new Insets(4, 2, 4, 2));
    // Row counter for the grid; each added row takes the next value, so inserting a row here
    // shifts every later one down.
    int keyY = 0;
    keyDialog.addComponentAtPositionAndWidth(new SqLabel(blankString), 0, keyY++, 4);
    keyDialog.addComponentAtPositionAndWidth(new SqLabel(messageOne, ""), 0, keyY++, 3);
    keyDialog.addComponentAtPositionAndWidth(new SqLabel(messageTwo, "This step is necessary before you can proceed"), 0, keyY++, 3);

    String xes = new String("xxxxxxxx-xxxxxxxx");
    // Held in a static field so actionPerformed can read the typed text while the dialog is open.
    accessField = new SqTextField("Enter access code here", xes, SqFont.bigFont, true);
    keyDialog.addComponentAtPositionAndWidth(accessField, 0, keyY++, GridBagConstraints.REMAINDER);

    keyDialog.setFill(GridBagConstraints.NONE);
    enterBut = new SqJButton("Enter", "Enter access code, then click here");
    enterBut.addActionListener(this);
    keyDialog.addComponentAtPositionAndWidth(enterBut, 0, keyY, 1);

    trialBut = new SqJButton("Trial", "Run for limited time");
    if (allowTrial) {
      trialBut.addActionListener(this);
      keyDialog.addComponentAtPositionAndWidth(trialBut, 1, keyY, 2);
    }

    quitBut = new SqJButton("Quit", "I don't want to deal with this");
    quitBut.addActionListener(this);
    // Quit sits in column 3 whether or not Trial is present, so columns 1 and 2 stay empty when
    // trials are not allowed.
    keyDialog.addComponentAtPositionAndWidth(quitBut, 3, keyY++, 1);

    keyDialog.setAnchor(GridBagConstraints.WEST);
    String itsEasy = "It's easy!";
    keyDialog.addComponentAtPositionAndWidth(new SqLabel("To obtain a key, go to ", itsEasy), 0, keyY++, 4);
    keyDialog.addComponentAtPositionAndWidth(new SqLabel("    https://keys.example/getkey.html", itsEasy), 0, keyY++, 4);
    keyDialog.addComponentAtPositionAndWidth(new SqLabel(blankString), 0, keyY++, 4);
    keyDialog.addComponentAtPositionAndWidth(new SqLabel(notBogusOne), 0, keyY++, 4);
    keyDialog.addComponentAtPositionAndWidth(new SqLabel(notBogusTwo), 0, keyY++, 4);
    keyDialog.addComponentAtPositionAndWidth(new SqLabel(notBogusThree), 0, keyY++, 4);
    // Up to three extra lines supplied by the version object, each shown only when it is non-null.
    String messageThreeText = currentProgramVersion.messageThree;
    if (messageThreeText != null)
      keyDialog.addComponentAtPositionAndWidth(new SqLabel(messageThreeText), 0, keyY++, 4);
    String messageFourText = currentProgramVersion.messageFour;
    if (messageFourText != null)
      keyDialog.addComponentAtPositionAndWidth(new SqLabel(messageFourText), 0, keyY++, 4);
    String messageFiveText = currentProgramVersion.messageFive;
    if (messageFiveText != null)
      keyDialog.addComponentAtPositionAndWidth(new SqLabel(messageFiveText), 0, keyY++, 4);
    keyDialog.addComponentAtPositionAndWidth(new SqLabel(blankString), 0, keyY++, 4);

    keyDialog.setSize(FramePositionRepository.prefsKeyDialogSize);

    keyDialog.setLocationRelativeTo(frame);

    // The dialog is built modal, so the lines after this run once a button handler disposes of it
    // or the user closes the window.
    keyDialog.setVisible(true);

    // Listeners are detached so the buttons no longer call into this instance after the dialog is
    // gone.
    enterBut.removeActionListener(this);
    trialBut.removeActionListener(this);
    quitBut.removeActionListener(this);

    // Nulled so that no stale dialog remains for actionPerformed to dispose of outside an active
    // prompt.
    keyDialog = null;

  }



  //  button push action
  public void actionPerformed(ActionEvent e) {

    // The three key-dialog buttons are told apart by comparing the event source with the fields
    // set in obtainKey.
    Object source = e.getSource();

    //  enter key and process
    if (source == enterBut) { //read input from text field
      // Trimmed so a key with surrounding spaces still tests correctly. Setting mode to -1 makes
      // unlockKey's loop test this key on its next pass.
      accessKey = accessField.getText().trim();
      accessMode = -1;      //allow request for another key on return
      keyDialog.removeAll();
      keyDialog.dispose();
      return;
    }

    //  use free trial and process
    if (source == trialBut) {
      // Generates a timed trial key; the dialog closes only when that key tests as 1, and
      // otherwise it stays open for another choice. After it closes, unlockKey's next pass sees
      // result 1, sets mode 4 and returns.
      accessKey = currentProgramVersion.getTimedAccessKey();

      if (currentProgramVersion.keyTest(accessKey) == 1) {
        keyDialog.removeAll();
        keyDialog.dispose();
      }

      return;
    }

    if (source == quitBut)
      System.exit(0); //system exit

  }



  //  check for agreement
  public boolean agreementRead() {
    return agreementRead;
  }



  /**
   * Shows the license text from a bundled HTML resource in a modal dialog and ends the program
   * unless Agree was pressed. Disagree and closing the window both leave agreementRead false, so
   * both lead to exit(0); an IOException while loading the page exits with status -1.
   */
  public void readAgreement(JFrame frame) {

    JEditorPane agreementPane = new JEditorPane();
    agreementPane.setEditable(false);
    agreementPane.setVisible(true);
    agreementPane.setLayout(null);

    try {
      String agreelocation = "/resources/html/licenseagree.html";
      URL licenceResource = getClass().getResource(agreelocation);
      agreementPane.setPage(licenceResource);
    } catch (IOException e) {
      System.err
          .println("An important file was not found, contact support");
      System.exit(-1);
    }

    JScrollPane editorScrollPane = new JScrollPane(agreementPane);

    editorScrollPane
        .setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
    editorScrollPane.setBounds(0, 0, FramePositionRepository.prefsAgreementX,
        FramePositionRepository.prefsAgreementY);

    agreementDialog = new GridJDialog(frame, "User Agreement", true);
    agreementDialog.setFill(GridBagConstraints.BOTH);
    agreementDialog.setWeight(1.0, 1.0);
    agreementDialog.setInsets(GridJDialog.standardInsets);
    agreementDialog.addComponentAtPositionAndWidth(editorScrollPane, 0, 0,
        GridBagConstraints.REMAINDER);
    agreementDialog.setWeight(1.0, 0.05);    //allocate most space to first coponent
    SqJButton agreeBut = new SqJButton("Agree",
        "I agree to be legally bound by these conditions");
    agreementDialog.addComponentAtPositionAndWidth(agreeBut, 0, 1, 1);
    ActionListener agreeAction = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        // Only the Agree handler sets the flag; the check after the dialog closes depends on it.
        agreementRead = true;
        agreementDialog.removeAll();
        agreementDialog.dispose();
      }
    };
    agreeBut.addActionListener(agreeAction);

    SqJButton disagreeBut = new SqJButton("Disagree",
        "I do not agree, quit now.");
    agreementDialog.addComponentAtPositionAndWidth(disagreeBut, 1, 1, 1);
    ActionListener disagreeAction = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        agreementDialog.removeAll();
        agreementDialog.dispose();
      }
    };
    disagreeBut.addActionListener(disagreeAction);

    agreementDialog.setSize(FramePositionRepository.prefsAgreementDialogSize);
    agreementDialog.setLocationRelativeTo(frame);
    agreementDialog.setVisible(true);

    agreeBut.removeActionListener(agreeAction);
    disagreeBut.removeActionListener(disagreeAction);

    // Runs after the modal dialog returns; any way of closing it other than Agree ends the program
    // here.
    if (!agreementRead)
      System.exit(0);

  }



  //  key information for dialog on Start menu
  public String[] getKeyMessages() {

    // Returns four lines for the key dialog on the Start menu: a status line, a label, the key
    // (null if none is set) and a spacer. Mode 0 replaces the key lines with where to obtain one,
    // and mode 4 shows the trial's expiry. Any mode not listed, including 3 and -1, reads as paid
    // mode.
    String[] messages = new String[4];
    messages[0] = "";
    messages[1] = "Access key is:";
    messages[2] = accessKey;
    messages[3] = "      ";
    String runningIn = "Running in ";
    switch (accessMode) {

      case 1:
        messages[0] = new StringBuilder(runningIn)
            .append("free Registered mode").toString();
        break;

      case 0:
        messages[0] = new StringBuilder(runningIn)
            .append("Demo Mode, no key set").toString();
        messages[1] = "To get an access key, go to";
        messages[2] = "https://keys.example/getkey.html";
        break;

      case 2:
        messages[0] = new StringBuilder(runningIn)
            .append("free U. Penn mode").toString();
        break;

      case 4:
        messages[0] = new StringBuilder(
            "Free trial will expire ").append(
                currentProgramVersion.getExpirationDate()).toString();
        break;

      default:
        messages[0] = new StringBuilder(runningIn)
            .append("paid mode").toString();
        break;

    }
    return messages;
  }



  public String getAccessKey() {
    return accessKey;
  }



  //  general method to test whether an new version exists
  //  alwaysCheck==true    -->  give report, even if no new version exists
  //  alwaysCheck==false   -->  check to see if it has been a month since last checking
  public void testNewerVersionExists( JFrame frame, boolean alwaysCheck) {

    // The online lookup runs on every call; alwaysCheck decides only whether a result is shown.
    // With alwaysCheck, exactly one of three dialogs appears: newer version, lookup failed, or
    // already current.
    ProgramVersion pv = new ProgramVersion();
    boolean newerVersionExists = pv.testNewerVersionExists();

    if (alwaysCheck) {
      if (newerVersionExists)
        displayNewerVersion(frame, pv, false);
      else if ( ! pv.getIsNewestVersionAccessible() )
          displayNoInternet(frame);
      else
          displayCurrentVersion(frame);
      return;
    }

    // Whole days since the epoch, computed as the millisecond clock divided by DAY. With
    // nextVersionCheckDate at 0, as in a fresh store, any newer version is reported at once; after
    // a report, the next one waits 30 days.
    long currentLongTime = Calendar.getInstance().getTime().getTime() / DAY;
    if (newerVersionExists && currentLongTime > nextVersionCheckDate)
      displayNewerVersion( frame, pv, true);

  }



  /**
   * Modal notice naming the newest and the running versions, with a comment row added when the
   * lookup supplied one. After it closes, nextVersionCheckDate becomes today's day number plus 30
   * (day 100 becomes 130), which setVals later persists.
   */
  private void displayNewerVersion(JFrame frame, ProgramVersion pv, boolean dontAsk) {

    newVersionDialog = new GridJDialog(frame, "New Version Available", true);
    newVersionDialog.setWeight(1.0, 0.1);
    newVersionDialog.setInsets(GridJDialog.standardInsets);

    String nv = new StringBuilder("Datasqueeze ").
            append( ProgramVersion.getNewestVersionName() ).append(" is now available").toString();
    SqLabel nvLabel = new SqLabel(nv, nv);
    // Rows 0 to 5 are fixed positions; the comment row 1 is simply left empty when there is no
    // comment.
    newVersionDialog.addComponentAtPositionAndWidth(nvLabel, 0, 0, 1);

    String comment = pv.getNewestComment();
    if( comment != null){
        SqLabel commentLabel = new SqLabel( comment, comment);
        newVersionDialog.addComponentAtPositionAndWidth( commentLabel, 0,1, 1);
    }

    String current = new StringBuilder("You are running Datasqueeze ")
            .append(ProgramVersion.getVersionName()).toString();
    SqLabel currentLabel = new SqLabel(current, current);
    newVersionDialog.addComponentAtPositionAndWidth(currentLabel, 0, 2, 1);

    newVersionDialog.setWeight(1.0, 0.05);
    String itsEasy = "It's easy!";
    current = "To download the latest version, go to https://downloads.example/download.html";
    newVersionDialog.addComponentAtPositionAndWidth(new SqLabel("To download the latest version, go to ", itsEasy), 0, 3, 1);
    newVersionDialog.addComponentAtPositionAndWidth(new SqLabel("    https://downloads.example/download.html", itsEasy), 0, 4, 1);
    newVersionDialog.addComponentAtPosition(new JLabel(""), 0, 5);
    newVersionDialog.setSize(SqStartup.dialogDimension);
    newVersionDialog.setLocationRelativeTo(frame);
    newVersionDialog.setVisible(true);

    nextVersionCheckDate = Calendar.getInstance().getTime().getTime() / DAY
        + WAITONEMONTH;

  }



  /**
   * Modal notice for a failed version lookup; OK disposes of it, which returns control to
   * testNewerVersionExists.
   */
  private void displayNoInternet(JFrame frame) {

    currentVersionDialog = new GridJDialog(frame, "Check Failed", true);
    currentVersionDialog.setWeight(1.0, 1.0);
    currentVersionDialog.setInsets(GridJDialog.standardInsets);

    String cv1 = "Unable to check latest version online.";
    currentVersionDialog.addComponentAtPositionAndWidth(new SqLabel(cv1, cv1), 0, 0,1);
    String cv2 = "Check your internet connection, restart application, and try again.";
    currentVersionDialog.addComponentAtPositionAndWidth(new SqLabel(cv2, cv2), 0,1,1);
    SqJButton okBut = new SqJButton("OK", "Acknowledged");
    currentVersionDialog.addComponentAtPositionAndWidth(okBut, 0,2, 1);
    ActionListener okAction = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        currentVersionDialog.dispose();
      }
    };
    okBut.addActionListener(okAction);

    currentVersionDialog.addSpaceAtBottom();

    currentVersionDialog.setSize(FramePositionRepository.prefsCurrentVersionDialogSize);
    currentVersionDialog.setLocationRelativeTo(frame);
    currentVersionDialog.setVisible(true);

  }



  /**
   * Modal notice that no newer version was found; it appears only on a check with alwaysCheck set.
   */
  private void displayCurrentVersion(JFrame frame) {

    currentVersionDialog = new GridJDialog(frame, "Version Check", true);
    currentVersionDialog.setWeight(1.0, 1.0);
    currentVersionDialog.setInsets(GridJDialog.standardInsets);

    String cv = "You are running the most current version of Datasqueeze.";
    currentVersionDialog.addComponentAtPositionAndWidth(new SqLabel(cv, cv),
        0, 0, 1);

    SqJButton okBut = new SqJButton("OK", "Acknowledged");
    currentVersionDialog.addComponentAtPositionAndWidth(okBut, 0, 1, 1);
    ActionListener okAction = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        currentVersionDialog.dispose();
      }
    };
    okBut.addActionListener(okAction);

    currentVersionDialog.addSpaceAtBottom();

    currentVersionDialog
        .setSize(FramePositionRepository.prefsCurrentVersionDialogSize);
    currentVersionDialog.setLocationRelativeTo(frame);
    currentVersionDialog.setVisible(true);

  }



  //  read parameters and make choice of settings - defaults or from previous setup
  public boolean getUseDefaults() {
    return useDefaults;
  }



  /**
   * Loads stored settings into the program. Recent-file slots are reset to "-" first, so they are
   * defined even when defaults are used. When useDefaults is false, the access key, agreement
   * flag, check date and Use_Defaults flag are read. A missing Use_Defaults reads as true, so a
   * store without it, or one marked by restartWithDefaults, goes to setDefaults, which runs the
   * wizard and then saves.
   */
  public void getVals(dataFrame sqParent) {

    //  initialize recent file names
    for (int i = 0; i < 5; i++)
      recentFileNames[i] = new String("-");

    //  unlock history -- test prefs.get since it may not work at all
    if (!useDefaults) {
      accessKey = prefs.get(ACCESSKEY, NONESTRING);
      agreementRead = prefs.getBoolean(AGREEMENTREAD, false);
      nextVersionCheckDate = prefs.getLong(VERSIONCHECK, 0L);
      useDefaults = prefs.getBoolean(USEDEFAULTS, true);
    }

    if (useDefaults) {
      setDefaults(sqParent, NOPREFSSTRING);
      return;
    }

    SqData sqdata = sqParent.getSqData();
    // The current beam center supplies the fallback for each stored coordinate, so a store missing
    // one of them keeps that value.
    Point2D cen = sqdata.getPermanentParameters().getBeamCen();

    LocalNumber ln = new LocalNumber();
    // Stored as language_country by setVals; when present it fixes numLoc, so checkLocale does not
    // prompt.
    String foundCountry = prefs.get(LOCALE, NONESTRING);
    if (!foundCountry.equals(NONESTRING)) {
      ln.setLocale(foundCountry);
      numLoc = ln.getLocale();
    }

    cen.setLocation(prefs.getDouble(XCENTER, cen.getX()), prefs.getDouble(YCENTER, cen
        .getY()));
    sqdata.setBeamCen(cen.getX(), cen.getY());

    sqdata.setTilt(prefs.getDouble(TILT, 0.0));
    sqdata.setAzimuth(prefs.getDouble(AZIMUTH, 0.0));
    sqdata.setDetectorAzimuth(prefs.getDouble(DETECTORAZIMUTH, 0.0));
    sqdata.setDetectorTwoTheta(prefs.getDouble(DETECTORTWOTHETA, 0.0));

    sqdata.setWaxsMode(prefs.getBoolean(WAXSMODESTRING, sqdata.getWaxsMode()));
    // The default is applied first, so a missing Zoom_Mode key leaves the default mode rather than
    // whatever mode was set earlier.
    sqdata.setDefaultZoomMode();  //set to default zoom mode
    sqdata.setZoomMode(prefs.getInt(ZOOMMODE, sqdata.getZoomMode()));  //override default with registry choice

    // The wavelength comes first, so the q range is turned into a distance with the stored one.
    sqdata.setLambda(prefs.getDouble(LAMBDA, 1.0));
    sqdata.setQRange(prefs.getDouble(QRANGE, 0.0));
    // Pixel size and detector diameter are applied in the order they were entered: whichever was
    // flagged as set last is applied second. The detector size is set just before them.
    boolean wasPixelSetLast = prefs.getBoolean(PIXELSETLAST, sqdata
        .getWasPixelSetLast());
    sqdata.setWasPixelSetLast(wasPixelSetLast);
    sqdata.setSizeForDp(prefs.getInt(DATASIZE, 1024));
    if (wasPixelSetLast) {
      sqdata.setDetDiameter(prefs.getDouble(DIAMETER, sqdata
          .getDetDiameter()));
      sqdata.setDetPixel(prefs.getDouble(PIXEL, sqdata.getDetPixel()));
    }
    else {
      sqdata.setDetPixel(prefs.getDouble(PIXEL, sqdata.getDetPixel()));
      sqdata.setDetDiameter(prefs.getDouble(DIAMETER, sqdata
          .getDetDiameter()));
    }

    sqdata.setChiOffset(prefs.getDouble(CHIOFFSET, 0.0));
    sqdata.setBeta(prefs.getDouble(FRASERBETA, 0.0));
    lineWidth = prefs.getDouble(LINEWIDTH, 1.0);

    sqdata.setDetectorType(prefs.get(DETECTORTYPE, NONESTRING));

    //  integrate with graphic subsystem
    sqParent.getImagePanel().setPreferredFormat(
        prefs.get(GRAPHICSFORMAT, NONESTRING));
    // Keys are numbered from 1: Custom1 and UserPlot1 fill index 0, up to Custom10 at index 9;
    // absent keys give "none".
    for (int i = 1; i <= NCUSTOM; i++) {
      customStrings[i - 1] = prefs.get(new StringBuilder(CUSTOM).append(i)
          .toString(), NONESTRING);
      userPlotStrings[i - 1] = prefs.get(new StringBuilder(USERPLOTTEXT).append(
          i).toString(), NONESTRING);
    }
    SqImage sqimage = sqParent.getImagePanel();
    sqimage.setSaveOverlay(prefs.getBoolean(SAVEOVERLAY, false));
    sqimage.setWriteName(prefs.getBoolean(WRITENAME, false));
    sqimage.setScaleBarEnabled(prefs.getBoolean(SCALEBARSTRING, false));

    //
    //   Export preferences to others
    preferredColor = prefs.getInt(PREFERREDCOLOR, 0);
    preferredResolution = prefs.getInt(PREFERREDRESOLUTION, -1);
    markerIndex = prefs.getInt(MARKERSIZE, 0);
    markerType = prefs.getInt(MARKERTYPE, 0);
    plotFont = prefs.get(PLOTFONT, NONESTRING);
    plotFontSize = prefs.getInt(PLOTFONTSIZE, 0);
    preferredPlotType = prefs.getInt(PREFERREDPLOTTYPE, 0);
    preferredSummation = prefs.getBoolean(PLOTSUMMATION, false);
    sepString = prefs.get(SAVESEPSTRING, NONESTRING);
    exportType = prefs.get(EXPORTPLOTTYPE, NONESTRING);
    anodeType = prefs.get(ANODETYPE, NONESTRING);
    // Any stored name that differs from the running version flags a version change, including a
    // missing key, which reads as "none"; the flag stays set until resetVersionChanged clears it.
    String oldProgramVersion = prefs.get(PROGRAMVERSIONCODE, NONESTRING);
    if (!oldProgramVersion.equals(ProgramVersion.getVersionName()))
      programVersionChanged = true;

    // The directory defaults to "/"; recent files use the keys Recent_File0 to Recent_File4, each
    // defaulting to "-".
    sqParent.getSqFile().setDirectory(prefs.get(CURRENTDIRECTORY, "/"));
    String currentRecentFile = null;
    for (int i = 0; i < 5; i++) {
      currentRecentFile = prefs.get(new StringBuilder(RECENTFILE).append(i).toString(), "-");
      recentFileNames[i] = new String(currentRecentFile);
    }
    forceFitQ = prefs.getBoolean(FITVERSUSQ, false);
    SqManip man = sqParent.getManip();
    // The manipulation panel may not exist yet, so the cached string lets it be applied later
    // through getPolarRadial.
    polarRadialComboString = prefs.get(POLARRADIALVARIABLE,"q" );
    if (man != null)
        man.setRadialComboItem( prefs.get( POLARRADIALVARIABLE,"q" ) );

  }





  //================================================================================


  public void addFrame( SqGlassFrame newFrame ){
    //  frames are matched by newFrame.getTitle()
    //
    //  This method does two things:
    //   null entries in frames[i] are filled in on arrival
    //   when a frame with the same title arrives again, it replaces the old entry

    for ( int i=0; i<frames.length; i++){
      // Frames are matched by title. Because slots fill from the front, the first null means no
      // later entry exists, and the new frame takes that slot. If the scan passes all 25 slots
      // with neither a match nor a gap, the frame is not stored.
      if( frames[i] != null && frames[i].getTitle().equals(newFrame.getTitle()) ) {
          addThisFrame( newFrame, i);
          return;
      }
      if( frames[i] == null){
          addThisFrame( newFrame, i);
          return;
      }
    }

  }



  /**
   * Applies a saved position to a frame before storing it. Both coordinate keys must be present; a
   * missing stored value reads as -1, which checkPosition rejects, so the frame keeps its own
   * location.
   */
  private void addThisFrame( SqGlassFrame newFrame, int index ) {
    //
    //  read in registry value and set location if good,
    //  then store the frame in frames[]

      if( newFrame == null ) return;
      String[] positionPrefsKeys = newFrame.getPositionPrefsKeys();
      Point framePosition = new Point( -1, -1);
      if( positionPrefsKeys != null && positionPrefsKeys[0] != null && positionPrefsKeys[1] != null){
          //  try reading from registry
          framePosition.x = prefs.getInt(positionPrefsKeys[0], -1);
          framePosition.y = prefs.getInt(positionPrefsKeys[1], -1);
          if( checkPosition( framePosition) ) newFrame.setLocation( framePosition.x, framePosition.y);
      }

      frames[index] = newFrame;

  }



  public void saveDefaultFramePositions(){
      saveSomeFramePositions( false);
  }
  public void saveCurrentFramePositions(){
      saveSomeFramePositions( true);
  }
  /**
   * Walks the frames up to the first null slot and stores x and y under each frame's own two keys.
   * Frames without keys, or with a location off the screen, are skipped. There is no flush here;
   * restartWithDefaults flushes after calling this.
   */
  private void saveSomeFramePositions( boolean current ){

    for( int i=0; i<frames.length; i++){
      if( frames[i] == null) break;
      String[] positionPrefsKeys = frames[i].getPositionPrefsKeys();
      if( positionPrefsKeys != null && positionPrefsKeys[0] != null && positionPrefsKeys[1] != null ){
          Point savePosition = new Point(-1,-1);
          if( current) savePosition = frames[i].getLocation();
          else savePosition = frames[i].getDefaultLocation();
          if( checkPosition( savePosition) ){
              prefs.putInt(positionPrefsKeys[0], savePosition.x);
              prefs.putInt(positionPrefsKeys[1], savePosition.y);
          }
      }
    }

  }







    /**
     * A stored size wins; otherwise the size is 512, doubled to 1024 when the screen reports more
     * than 120 dots per inch.
     */
    public int getFalseColorImageSize(){
        int defaultSize = DEFAULTFALSECOLORIMAGESIZE;
        if( Toolkit.getDefaultToolkit().getScreenResolution() > 120) defaultSize *= 2;
        return prefs.getInt(FALSECOLORIMAGESIZE, defaultSize);

    }






  public boolean getVersionChanged() {

      // Set by getVals when the stored program version differs from the running one; it stays true
      // until resetVersionChanged.
      return programVersionChanged;
  }



  public void resetVersionChanged() {
      programVersionChanged = false;
  }



  public String[] getRecentFileNames() {

       // Returns the shared array itself, so changes made by the caller also change this class's
       // copy.
       return recentFileNames;
   }



  public int getPreferredPlotType() {

       return preferredPlotType;
   }



  public boolean getPreferredSummation() {

       return preferredSummation;
   }



  public int getMarkerIndex(){
      return markerIndex;
  }

  public int getMarkerTypeIndex(){
      return markerType;
  }

  public double getLineWidth(){
      return lineWidth;
  }

  public String getFontName(){
      return plotFont;
  }

  public boolean getFitQ(){
      return forceFitQ;
  }

  public String getPolarRadial(){
      return polarRadialComboString;
  }

  public int getFontSize() {
    return plotFontSize;
  }



  public String getSepString() {
    return sepString;
  }



  public String getExportType() {
    return exportType;
  }



  public String getAnodeType() {
    return anodeType;
  }


  public int getPreferredColor() {
    return preferredColor;
  }



  public int getImageResolutionIndex(){
      return preferredResolution;
  }


  public String getCustomString(int n) {
    // Valid n runs from 0 to NCUSTOM-1, that is 0 to 9; anything else gives null. Before getVals
    // or setVals fills the array, each entry is an empty string.
    if (n < 0 || n >= NCUSTOM)
      return null;
    return customStrings[n];
  }



  public String getUserPlotString(int n) {
    //  called for assignment on plot
    if (n < 0 || n >= NCUSTOM)
      return null;
    return userPlotStrings[n];
  }



  //  reset to defaults, run the startup wizard, then store the values
  public void setDefaults(dataFrame sqParent) {

    // Order matters. Panel defaults are reset and the locale is cleared before the wizard runs, so
    // the wizard starts from defaults. setVals runs last to store the wizard's choices, which also
    // writes Use_Defaults as false.
    sqParent.setDefaults();
    numLoc = null;
    new SqStartup(sqParent, this).executeWizard();
    // Zero makes the next month-gated check report any newer version immediately.
    nextVersionCheckDate = 0L;
    setVals(sqParent);

  }



  private void setDefaults(dataFrame sqParent, String s) {

    // Same as the public setDefaults, then logs the given message.
    setDefaults(sqParent);
    sqParent.showLog(s);

  }



  /**
   * Marks the store so the next getVals skips the stored values and runs the wizard. It also
   * resets the false-color size and the frame positions to defaults, then flushes. A
   * BackingStoreException is ignored, so a failed flush goes unreported.
   */
  public void restartWithDefaults(){
      try {
          prefs.putBoolean(USEDEFAULTS, true);
          prefs.putInt( FALSECOLORIMAGESIZE, FramePositionRepository.machineDependentDefaultFalseColorImageSize);
          saveDefaultFramePositions();
          prefs.flush();
      } catch (BackingStoreException e) {
      }
  }




  /**
   * Accepts points inside the full screen rectangle, edges included; on a 1920x1080 screen,
   * (1920,0) passes while (-1,0) and (2000,500) fail. Only the given point is tested, so a window
   * placed there can still extend past the edge.
   */
  private boolean checkPosition( Point p){
      //  make sure Point is on the screen
      //  return true if position is on the screen
      Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
      double screenWidth = screenSize.getWidth();
      double screenHeight = screenSize.getHeight();
      if( p.x >= 0 && p.x <= screenWidth && p.y >= 0 && p.y <= screenHeight) return true;
      return false;
  }




  //  store current values in a preferences file
  public void setVals(dataFrame sqParent) {

    NumberFormat nf = LocalNumber.getNumberFormat();
    nf.setGroupingUsed(false);
    nf.setMaximumFractionDigits(8);
    NumberFormat nfi = LocalNumber.getNumberFormat();
    nfi.setGroupingUsed(false);
    nfi.setMaximumFractionDigits(0);

    // Writes the current state of the data object and each panel; a panel that is null is skipped,
    // and its keys keep the values from earlier saves.
    SqData sqdata = sqParent.getSqData();
    SqImage im = sqParent.getImagePanel();
    SqPlot plt = sqParent.getPlotPanel();
    SqPlotImage pip = sqParent.getPlotImagePanel();
    SqManip man = sqParent.getManip();

    DiffractionParameters dp = sqdata.getPermanentParameters();
    Point2D cen = dp.getBeamCen();

    // Written as language_country, for example en_US, which getVals passes back to
    // LocalNumber.setLocale.
    if (numLoc != null){
      prefs.put(LOCALE, new StringBuilder(numLoc.getLanguage()).append("_")
          .append(numLoc.getCountry()).toString());
    }

    try {
      prefs.putDouble(XCENTER, cen.getX());
      prefs.putDouble(YCENTER, cen.getY());
      prefs.putInt(ZOOMMODE, sqdata.getZoomMode());

      prefs.putDouble(TILT, dp.getTilt());
      prefs.putDouble(AZIMUTH, dp.getAzimuth());
      prefs.putDouble(DETECTORAZIMUTH, dp.getDetectorAzimuth());
      prefs.putDouble(DETECTORTWOTHETA, dp.getDetectorTwoTheta());

      prefs.putDouble(QRANGE, dp.getQRange());
      prefs.putDouble(CHIOFFSET, dp.getChiOffset());
      prefs.putDouble(FRASERBETA, dp.getBeta());
      prefs.putDouble(LAMBDA, dp.getLambda());
      prefs.putDouble(DIAMETER, dp.getDetDiameter());
      prefs.putDouble(PIXEL, dp.getDetPixel());
      prefs.putBoolean(PIXELSETLAST, dp.getWasPixelSetLast());
      prefs.putInt(DATASIZE, dp.getDetSize());

      prefs.put(DETECTORTYPE, sqdata.getDetectorType());
      prefs.putBoolean(WAXSMODESTRING, sqdata.getWaxsMode());

      if (plt != null) {
        prefs.putInt(MARKERSIZE, plt.getMarkerIndex());
        prefs.putInt(MARKERTYPE, plt.getMarkerTypeIndex());
        prefs.putDouble(LINEWIDTH, plt.getLineWidth());
        prefs.put(PLOTFONT, plt.getFontName());
        prefs.putInt(PLOTFONTSIZE, plt.getFontSize());
        prefs.putInt(PREFERREDPLOTTYPE, plt.getPreferredPlotType());
        prefs.putBoolean(PLOTSUMMATION, plt.getSummingPreference());
        //  only non-null strings are stored
        for (int i = 1; i <= NCUSTOM; i++) {
          // Index i-1 pairs with key number i. Titles go through sanitize before storing, while
          // the in-memory copy keeps the original text.
          String s = plt.getCustomString(i - 1);
          if (s != null){
              prefs.put((new StringBuilder(CUSTOM)).append(i).toString(), s);
              customStrings[i-1] = s;
          }
          s = plt.getTitleString(i-1);
          if( s != null ){
              prefs.put(new StringBuilder(USERPLOTTEXT).append(i).toString(),
                  sanitize(s));
              userPlotStrings[i-1] = s;
          }
        }
      }

      if (pip != null) {
        // Each export string is written only when non-null; otherwise the earlier stored value
        // remains.
        String s = pip.getSeparatorString();
        if (s != null)
          prefs.put(SAVESEPSTRING, s);
          s = pip.getExportType();
          if( s != null )
          prefs.put(EXPORTPLOTTYPE, s);
          s = pip.getAnodeType();
          if( s != null )
          prefs.put(ANODETYPE, s);
      }

        if( man != null ) prefs.put( POLARRADIALVARIABLE, man.getRadialComboItem());

      // Recording the running version means the next getVals finds no change unless a different
      // version starts.
      prefs.put(PROGRAMVERSIONCODE, ProgramVersion.getVersionName());

      SqAppear app = sqParent.getAppearancePanel();
      if (app != null) {
        prefs.putInt(PREFERREDCOLOR, app.getPreferredColor());
        prefs.putInt(PREFERREDRESOLUTION, app.getImageResoutionIndex() );
      }

      if (im != null) {
        if (im.getPreferredFormat() != null)
          prefs.put(GRAPHICSFORMAT, im.getPreferredFormat());
        prefs.putBoolean(SAVEOVERLAY, im.getSaveOverlay());
        prefs.putBoolean(WRITENAME, im.getWriteName());
        prefs.putBoolean(SCALEBARSTRING, im.getScaleBarEnabled());
      }

      prefs.put(CURRENTDIRECTORY, sqParent.getSqFile().getDirectory());

      SqFitPanel sfp = sqParent.getFitPanel();
      if( sfp != null ) prefs.putBoolean(FITVERSUSQ, sfp.getForceQCheckBox() );

      String[] nameArray = sqParent.getRecentFileNameArray();
      // Names are keyed by array index, Recent_File0 upward; null slots keep whatever was stored
      // before.
      if (nameArray != null) {
        for (int i = 0; i < nameArray.length; i++) {
          if (nameArray[i] != null)
            prefs.put(new StringBuilder(RECENTFILE).append(i).toString(),
                nameArray[i]);
        }
      }

      prefs.putLong(VERSIONCHECK, nextVersionCheckDate);
      // A null key is not written, leaving any earlier stored key in place.
      if( accessKey != null ) prefs.put(ACCESSKEY, accessKey);
      prefs.putBoolean(AGREEMENTREAD, agreementRead);

      // Clearing Use_Defaults is what lets the next start load these values instead of running the
      // wizard.
      prefs.putBoolean(USEDEFAULTS, false);
      int falseColorImageSize = sqParent.getFalseColorImageSize();
      // Only positive sizes are stored, so zero or a negative size keeps the previous or default
      // size.
      if( falseColorImageSize > 0) prefs.putInt( FALSECOLORIMAGESIZE, falseColorImageSize);      
      // If a write or the flush throws BackingStoreException, the catch logs a failure and skips
      // the success message.
      prefs.flush();
    } catch (BackingStoreException e) {
      sqParent.showLog("Unable to save preferences");
      return;
    }

    sqParent.showLog("Current settings saved");

  }



  //  house other routines ==========================================

  private String sanitize(String s) {

    //  Since dialog text is not checked, we must check it here: since it is
    //    stored in a prefs file, it must not contain illegal characters
    if (s == null)
      return s;
    // Replaces each double and single quote with a space, then trims. For example, say "hi"
    // becomes say  hi with two spaces and no trailing space. Null input returns null.
    try {
      s = s.replaceAll("\"", " ");
      s = s.replaceAll("'", " ");
      return s.trim();
    } catch (PatternSyntaxException e) {
    }
    return null;
  }





  /**
   * Prompts only when no number locale is known; getVals sets it from the store, and setDefaults
   * clears it before the wizard.
   */
  public void checkLocale(dataFrame frame) {
    //
    //  if locale has not not yet been set, put up a dialog
    if (numLoc == null) {
      LocalNumber ln = new LocalNumber();
      ln.chooseLocale(frame);
      numLoc = ln.getLocale();
    }

  }



  //  call end goobye dialog, wait for return, then exit program
  private void showGoodbyeBox(JFrame frame) {

    // Modal exit notice after too many key attempts. Pressing OK and closing the window both end
    // the program, so callers never continue past this method.
    goodByeDialog = new GridJDialog(frame, "Exiting", true);
    goodByeDialog.setWeight(1.0, 1.0);
    goodByeDialog.setInsets(GridJDialog.standardInsets);
    String again = "You can always try running the program again.";
    SqLabel goodbyeLabel = new SqLabel(
        "Maximum number of tries exceeded.  Goodbye!", again);
    goodByeDialog.addComponentAtPositionAndWidth(goodbyeLabel, 0, 0,
        GridBagConstraints.REMAINDER);
    goodByeDialog.setWeight(1.0, 0.05);    //allocate most space to first coponent
    SqJButton okBut = new SqJButton("OK", again);
    goodByeDialog.addComponentAtPositionAndWidth(okBut, 0, 1, 1);
    ActionListener okAction = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        agreementRead = true;
        System.exit(0);
      }
    };
    okBut.addActionListener(okAction);

    goodByeDialog.setSize(FramePositionRepository.prefsGoodbyeDialogSize);
    goodByeDialog.setLocationRelativeTo(frame);
    goodByeDialog.setVisible(true);
    System.exit(0);

  }



  /**
   * Makes cleanup run only once; later calls return immediately.
   */
  private boolean cleandone = false;

  /**
   * Drops references to the dialogs and the key-dialog buttons; the shared static state is left
   * untouched.
   */
  public void cleanup() {
    if (cleandone)
      return;
    cleandone = true;
    if (newVersionDialog != null)
      newVersionDialog.removeAll();
    newVersionDialog = null;

    agreementDialog = null;
    keyDialog = null;
    enterBut = null;
    trialBut = null;
    quitBut = null;
  }



  /**
   * Runs cleanup if the object is finalized when it is collected.
   */
  protected void finalize() {
    cleanup();
  }

}
