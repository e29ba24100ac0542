/**
 * Holds the program's fixed text as package-private static final String constants: labels for
 * buttons, menus and modes, fragments of error and warning messages, separators, file name
 * prefixes and suffixes, and names of data formats. Nothing is computed and no state changes, so
 * callers read the constants directly. Each is a compile-time constant, so the compiler copies its
 * value into every class that uses it, and those classes must be recompiled after a value changes.
 */
public class StringRepository {
	/**
	 * Plain labels with no padding, meant to be shown as they stand; any spacing around them must
	 * come from the caller.
	 */
	static final String abortString = "Abort";
	static final String appendQuestionString = "Append?";
	static final String applyString = "Apply";
	static final String createString = "Create";
	static final String refreshString = "Refresh";
	static final String cancelString = "Cancel";
	static final String closeString = "Close";
	static final String closethiswindowString = "Close this window";
	/**
	 * These prefixes end in a space so that a file name can be appended directly, as in
	 * couldnotopenString + name; dropping the space would run the words together.
	 */
	static final String couldnotcloseString = "Could not close ";
	static final String couldnotopenString = "Could not open ";
	static final String couldnotreadString = "Could not read ";
	/**
	 * Windows-style carriage return plus line feed, while newlineString below is the bare line
	 * feed; the two differ, so choose according to the output expected.
	 */
	static final String crlfString = "\r\n";
	static final String doneString = "Done";
	static final String detector2thetaString = "Detector 2Theta";
	static final String enterString = "Enter";
	static final String errorwritingdataString = "Error writing data";
	static final String errorwritingparameterstoString = "Error writing parameters to";
	static final String invalidfilenameString = "Invalid file name ";
	/**
	 * Matches the value the JVM reports for the os.name system property on macOS; os_nameString
	 * below is that property's key for System.getProperty.
	 */
	static final String mac_osString = "Mac OS X";
	static final String newlineString = "\n";
	static final String noString = "No";
	static final String nodataloadedString = "No data loaded!";
	static final String nofileopenString = "No file open";
	static final String noneString = "None";
	/**
	 * String.equals is case-sensitive, so this lowercase form and noneString do not match each
	 * other.
	 */
	static final String none_lowercaseString = "none";
	static final String nopermissiontoopenString = "No permission to open ";
	/**
	 * Starts with a space, so it is meant to follow a name, as in a format name plus this suffix.
	 */
	static final String notcurrentlysupportedString = " not currently supported";	
	static final String os_nameString = "os.name";
	static final String qrangeString = "Q-Range";
	static final String revertString = "Revert";
	static final String reverttopreviousvaluesString = "Revert to previous values";
	static final String startString = "Start";
	static final String sumString = "Sum";
	static final String tiltString = "Tilt";
	static final String tiltazimuthString = "Tilt Azimuth";
	static final String unabletoopenfileString = "Unable to open file";
	/**
	 * Java accepts UTF8 as an alias of the UTF-8 charset name.
	 */
	static final String utf8String = "UTF8";
	static final String xcenterString = "X-Center";
	static final String ycenterString = "Y-Center";
	static final String yesString = "Yes";
	static final String wavelengthString = "Wavelength";
	static final String wavelengthinangstromsString = "Wavelength, in Angstroms";
	static final String windowsString = "Windows";
	static final String qString = "q";
	static final String tthetaString = "2Theta";
	static final String tthetaazimuthString = "2Theta Azimuth";
	static final String mainString = "Main";
	static final String copyrightString = "Copyright 2004-2023 Jane Example";
	/**
	 * File.createTempFile needs a prefix of at least three characters; this one has exactly three,
	 * so shortening it would make such a call throw IllegalArgumentException.
	 */
	static final String temporaryFileHeader = "ds_";
	static final String temporaryFileSuffix = ".tmp";
	static final String temporaryMovieHeader = "dsmovie_";
	static final String temporaryMovieSuffix = ".jpg";
	static final String antiAliasString = "Antialias";
	static final String xAxisString = "X-Axis";
	static final String yAxisString = "Y-Axis";
	static final String minimumString = "Minimum";
	static final String maximumString = "Maximum";
	static final String minString = "Min";
	static final String maxString = "Max";
	static final String linearString = "Linear";
	static final String logarithmicString = "Logarithmic";
	static final String logString = "Log";
	static final String unknownString = "Unknown";
	static final String statisticsString = "Statistics";
	static final String lowString = "Low";
	static final String highString = "High";
	static final String agreeString = "Agree";
	/**
	 * Begins with a comma and a space so it can be added to the end of a message.
	 */
	static final String contactsupportString = ", contact support";
	static final String endOfDataString = "Reached end of data";
	static final String redLogFlagString = "]]]";
	static final String enableString = "Enable";
	static final String reenableString = "Re-Enable";
	static final String disableString = "Disable";

	static final String advancedplotfeatures = "Advanced Plot Features";
	static final String image = "Image";
	static final String falsecolorimage = "False Color Image";
	static final String falsecolorimagedisplay = "False Color Image Display";
	static final String reenablefalsecolorimagedisplay = "Re-Enable False Color Image Display";
	static final String disablefalsecolorimagedisplay = "Disable False Color Image Display";
	static final String fouriertransform = "Fourier Transform";
	static final String polar = "Polar";
	static final String polarimage = "Polar Image";
	static final String file = "File";
	static final String average = "Average";
	static final String sigma = "Sigma";
	static final String datasqueezeString = "Datasqueeze";
	static final String saxsmodeString = "SAXS Mode";
	static final String waxsmodeString = "WAXS Mode";
	static final String import1DString = "Import 1D Data";
	static final String plotString = "Plot";
	static final String fitString = "Fit";
	static final String advancedFeaturesString = "Advanced Features";
	static final String advancedFeaturesExplanationString = "Click button to open advanced plot features window.";


	/**
	 * Message starters ending in a space, to be followed by the thing that failed.
	 */
	static final String warningString = "Warning: ";
	static final String cannotString = "Cannot ";
	static final String cannotOpenString = "Cannot open ";
	static final String cannotSetString = "Cannot set ";
	static final String cannotReadString = "Cannot read ";
	static final String cannotSimultaneouslyFitString = "Cannot simultaneously fit ";
	
	static final String restoreDefaultsString = "Restore Defaults";
	static final String restoreDefaultSettingsString = "Restore Default Settings";
	static final String spaceString = " ";
	static final String commaString = ",";

	static final String sietronicsString = "SIETRONICS";
	static final String scandataString = "SCANDATA";
	static final String xpowderString = "XPowder";
	static final String kalpha1String = "K-Alpha 1";
	static final String kalpha2String = "K-Alpha 2";
	static final String kakaratioString = "Ka2/Ka1 Ratio";
	
	static final String plvdataString = "Data";
	static final String autoIndexString = "Autoindex";
	
	/**
	 * A run of blank spaces, usable as padding.
	 */
	static final String longBlankSpaces = "                                     ";
	
	static final String startFraserString = "Calculate Fraser (Fiber) Correction";
	/**
	 * Ends with an equals sign and a space so a number can be appended.
	 */
	static final String goodnessOfFitEq = "Goodness of fit = ";
	static final String fitResults = "Fit results: ";
	static final String notEnoughArguments = "Not enough arguments";


}
