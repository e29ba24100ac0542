/*
 * Runs batch command files. A file is read whole, decoded as UTF-8 and split into commands at each
 * '>', and each command is split into space-separated arguments held in shared fields. The first
 * argument is looked up in a keyword-to-method-name map, and the named public handler is invoked
 * by reflection. Each handler takes an ignored int, reads argList and nargs, sets usage and
 * resultString, drives the data frame's panels and returns whether it succeeded. A false return,
 * an unknown keyword, an overlong command or an exception stops the sequence, and a progress
 * window lets the user abort between commands; RESTOREFITENVIRONMENT runs the same loop nested,
 * with a smaller fit-only map.
 */
import java.awt.geom.Point2D;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.StringTokenizer;

/* Class to implement batch command mode */
public class SqBatchReader extends SqBatch {


    // Format string
    private SqNumberFormatter sqNumberFormat = new SqNumberFormatter(5);

    // argument list
    private String[] argList = new String[15];
    /**
     * Count of tokens that stringSplit stored in argList for the current command, keyword
     * included, so a command with two values has nargs 3. argList's 15 slots cap this count, and
     * entries at or past nargs may still hold tokens from an earlier command, so handlers read
     * only below nargs.
     */
    private int nargs = 0;
    
    /**
     * Maps keywords to handler method names for ordinary batch files and is built once by
     * createMethodMap. Lookups are case-sensitive, so keywords in a file must match the stored
     * upper-case keys exactly.
     */
    private Map<String,String> batchMethodMap;
    /**
     * Smaller map used when a fit environment is restored. A restore file may use only its six fit
     * keywords, so any other keyword, COMMENT included, stops the restore.
     */
    private Map<String,String> fitMethodMap;

    // current line
    private String currentLine = "";
    /**
     * Usage text of the handler now running. The dispatch loop prints it after "Usage: " when a
     * handler returns false, and checkEnoughArguments uses it too, so each handler sets it before
     * any early false return.
     */
    private String usage = "";
    
    // the result
    private String resultString = "";

    /**
     * Command file path chosen through openInputFile or given to setFileName; null means no file,
     * which executeFromInput reports as cancelled.
     */
    private String fileName = null;
    
    /**
     * Upper bound in bytes for a command file; a file reporting zero bytes or more than this is
     * rejected before any read.
     */
    private static final int FILEWAYTOOLONG=1000000;
    /**
     * Any command of this many characters or more, measured before trimming, stops the sequence.
     */
    private static final int STRINGWAYTOOLONG = 1024;
    /**
     * Shared fragment for result messages of the form "Name Set to value".
     */
    private String setToString = " Set to ";
    
    /**
     * Appended to the usage text of commands that take a single true/false argument, which
     * booleanParse reads.
     */
    private final static String tfString = " tf";

    /**
     * Keeps the frame whose data and panels every handler drives; the keyword maps are not built
     * here but on the first execution.
     */
    public SqBatchReader(dataFrame parent) {
	currentDataFrame = parent;
    }


    /* Parse command list */
    private int stringSplit(String s) {
	// Splits a command into argList and returns the token count. Only the space character
	// separates tokens, and a token that starts with a double quote runs to the next quote, so it
	// can contain spaces; an unclosed quote takes the rest of the line. Example: READFILE 1 "my
	// data.tif" stores READFILE, 1 and my data.tif, and the fourth pass nulls argList[3] and stops
	// on the empty remainder, returning 3. At most 15 tokens are kept.
	int k,l1,posn;
	String ss = s.trim();
	for (k=0;k<argList.length;k++){
	    argList[k]=null;
	    l1=ss.length();
	    if(l1<=0)
		return k;
	    // The opening quote is dropped and the token ends at the closing quote instead of at a
	    // space; a bare quote with nothing after it ends the split with k tokens.
	    if (ss.charAt(0)=='\"') {
		ss=ss.substring(1);
		l1=ss.length();
		if(l1<=0)
		    return k;
		posn=ss.indexOf('\"');

	    } else {
		posn=ss.indexOf(' ');
	    }
	    if (posn>=0) {
		argList[k]=ss.substring(0,posn).trim();
	    } else {
		argList[k]=ss.trim();
	    }
	    // No separator left means this token is the last one, so it is counted and the split
	    // stops.
	    if(posn<0)
		return k+1;
	    // Skips the separator, a space or closing quote, plus surrounding blanks before the next
	    // token.
	    ss=ss.substring(posn+1).trim();
	}
	// All 15 slots are filled; any further text on the command is ignored.
	return argList.length;
    }



    // --- command file handling
    public void openInputFile() {
      	// Cleared first so a cancelled or failed dialog leaves no earlier path for
      	// executeFromInput to run.
      	fileName=null;
	SqFile sqfile=currentDataFrame.getSqFile();
	boolean worked=sqfile.openReadFile("Choose command file",null);
	if(worked){
	    fileName=sqfile.getFileName();
	    reportActionWorked(" opened command file "+fileName);
	} else {
	    reportActionFailed("Could not open file, "+sqfile.errorMessage());
	    showRedLog(sqfile.errorMessage());
	}
    }


    public String getFileName() { return fileName; }

    public void setFileName(String fname) {
	fileName = fname;
    }
    

    /**
     * Runs the file held in fileName as the main sequence, with the full batch map or, when
     * restoring a fit, with the fit-only map. The batch map is built on both paths; both maps are
     * created lazily and kept for later runs.
     */
    public void executeFromInput(boolean isFitRestore) {

	createMethodMap();
	if(isFitRestore) createFitMethodMap();

	if(isFitRestore) {
	    executeFromInput(fileName,true,fitMethodMap);
	} else {
	    executeFromInput(fileName,true,batchMethodMap);
	}
    }
    

    /**
     * Runs every command in file fn, using methodmap to turn keywords into handlers. When
     * isMainSequence is true, a new progress window is created and sized to the command count.
     * When it is false, the current window is reused, as in the nested RESTOREFITENVIRONMENT run.
     * Every failure path reports the problem and returns without running further commands.
     */
    public void executeFromInput(String fn,boolean isMainSequence,Map<String,String> methodmap) {
		
	if(fn==null) {
	    showRedLogSlowly("Command Canceled");
	    return;
	}

	showLog("Running from command file "+fn);

	DataInputStream commandInput = null;
	InputStream in;
	int fileSize=0;
      	String errorclosing="Error closing"+fn;
      	String notCommand=fn+" does not appear to be valid command file";
	try {
	    in=new FileInputStream(fn);
	    // available() on the freshly opened stream is taken as the file size, and the whole file
	    // is then read in one readFully call, so the size check below bounds the buffer.
	    fileSize=in.available();
	    commandInput = new DataInputStream(in); 
	} catch (IOException e) {
	    String res = "Could not open "+fn;
	    showRedLogSlowly(res);
	    reportActionFailed(res);
	    return;
	} catch (SecurityException s) {
	    String res = "No permission to open "+fn;
	    reportActionFailed(res);
	    showRedLogSlowly(res);
	    return;
	}
	// Empty files and files over FILEWAYTOOLONG bytes are refused, and both streams are closed
	// before returning.
	if(fileSize<=0 || fileSize>FILEWAYTOOLONG) {
	    String res = "File "+fn+notCommand+" wrong size";
	    showRedLogSlowly(res);
	    reportActionFailed(res);
	    try {
    		commandInput.close();
    		in.close();
	    } catch (IOException e) {
		showRedLogSlowly(errorclosing);
		return;
	    }
	    return;
	}
	// The buffer holds the whole file; readFully throws if fewer bytes arrive, which ends the run
	// as a read error.
	byte[] commandBuffer = new byte[fileSize];
	try {
	    commandInput.readFully(commandBuffer);
	} catch (IOException e) {
	    showRedLogSlowly("read error for "+fn);
	    reportActionFailed("Error reading in commands from "+fn);
	    return;
	}
	String commandString=null;
	try {
	    commandInput.close();
	    in.close();
	} catch (IOException e) {
	    showRedLogSlowly(errorclosing);
	    reportActionFailed(errorclosing);
	    return;
	}
	try {
	    // The text is decoded as UTF-8 before splitting, so non-ASCII characters in quoted file
	    // names are kept.
	    commandString=new String(commandBuffer,"UTF8");
	} catch (UnsupportedEncodingException uee) {
	    String res = "Encoding error";
	    showRedLogSlowly(res);
	    reportActionFailed(res);
	    return;
	}
	// look up command handlers by reflection
	Class[] partypes = new Class[1];
	// Every handler is looked up with the single parameter type int, matching the public boolean
	// commandX(int) methods; getMethod finds only public methods, so a handler must stay public to
	// be reachable.
	partypes[0] = int.class;
	Class<?> cls = null;
	try {
	    // The class is found by its plain name, so it is expected in the default package under
	    // this name; if the lookup fails, the run returns without any message.
	    cls = Class.forName("SqBatchReader");
	}  catch (ClassNotFoundException e) {
	    return;
	}
	Object[] dummyarg = new Object[1];
	// The int argument that every handler ignores; it is boxed here and unboxed by Method.invoke.
	dummyarg[0] = 0;

	// Commands are separated only by '>', so each command in the file ends with that character;
	// newlines are not separators and are removed by trim only at the ends of a command.
	// StringTokenizer skips empty text between two adjacent '>' characters.
	StringTokenizer st = new StringTokenizer(commandString,">");
	int nTokens = st.countTokens();
	// Whitespace alone still counts as a token, so this branch is taken only for text made up
	// entirely of '>' characters or for an empty file text.
	if(nTokens<=0) {
	    showRedLogSlowly(notCommand);	
	    reportActionFailed(notCommand);
	    return;
	}
	// Only the outermost run creates the progress window; a nested run relies on the inherited
	// abortWindow that is already open.
	if(isMainSequence)
	    abortWindow = new AbortWindow(currentDataFrame,"Executing Batch File",nTokens);
	startSequenceMode();
	while(st.hasMoreTokens()) {
	    // Abort is checked before each command, so a running handler always finishes before an
	    // abort request takes effect.
	    if(abortWindow.haveWeAborted()) {
		cleanUpAfterSequence(true,"Sequence Aborted",isMainSequence);
		return;
	    }
	    abortWindow.incrementPosition();
	    currentLine = st.nextToken();
	    // Length is checked before trimming, so leading and trailing blanks such as newlines count
	    // toward the limit.
	    if (currentLine.length()>=STRINGWAYTOOLONG) {
		reportActionFailed("Line is far too long");
		cleanUpAfterSequence(true,notCommand,isMainSequence);
		return;
	    }
	    currentLine = currentLine.trim();
	    abortWindow.setText(currentLine);
	    // Refills the shared argList and nargs that the chosen handler reads.
	    nargs = stringSplit(currentLine);
	    String firstArgument="";
	    // A blank token, such as whitespace after the last '>', gives nargs 0 and the empty
	    // keyword, which has no map entry and so ends the sequence as not a command.
	    if(nargs>=1) firstArgument = argList[0];
	    boolean triedit=false;
	    Object retobj;
	    String errorImplementing = "Error implementing command: ";
	    try {
		// The keyword is looked up exactly as written, so lower-case or unknown keywords fall
		// through to the not-a-command branch.
		String methodName=methodmap.get(firstArgument);
		if(methodName!=null && methodName.length()>0) {
		    // A map entry naming a method that does not exist makes getMethod throw, and the catch
		    // below turns that into an "Error implementing command" stop.
		    Method meth = cls.getMethod(methodName,partypes);
		    if(meth!=null) {
			// Handlers return a primitive boolean, which invoke boxes, so the cast to Boolean
			// holds; an exception thrown inside a handler arrives wrapped, which is why the report
			// prints getCause.
			retobj = meth.invoke(this,dummyarg);
			triedit = ((Boolean) retobj).booleanValue();
		    } else {
			cleanUpAfterSequence(true,errorImplementing+methodName+" null method",isMainSequence);
			return;
		    }
		} else {
		    cleanUpAfterSequence(true,notCommand,isMainSequence);
		    return;
		}
	    } catch (Exception e) {
		cleanUpAfterSequence(true,errorImplementing+firstArgument+" cause= "+e.getCause(),isMainSequence);
		return;
	    } 
	    // On success the parsed arguments and the handler's resultString are logged; on failure
	    // the sequence stops and shows the handler's usage text.
	    if(triedit) {
		reportActionWorked(argList,nargs);
		showLog(resultString);
	    } else {
		cleanUpAfterSequence(true,"Usage: "+usage,isMainSequence);
		return;
	    }
	}
	// Normal end after all commands have run, reported without an error message.
	cleanUpAfterSequence(false,null,isMainSequence);
    }

    /* create the map once */
    private void createFitMethodMap() {
	// Built on first use and then kept; restore files can use only these six keywords.
	if(fitMethodMap==null) {
	    fitMethodMap = new HashMap<String,String>(6);
	    fitMethodMap.put("SETFITPARAMETER","commandSetFitParameter");
	    fitMethodMap.put("FITVSQ","commandFitVersusQ");
	    fitMethodMap.put("CONSTRUCTMODEL","commandConstructModel");
	    fitMethodMap.put("NMODELS","commandNModels");
	    fitMethodMap.put("SETMODEL","commandSetModel");
	    fitMethodMap.put("APPLYFIT","commandApplyFit");
	}
    }

    private void createMethodMap() {
	// Keys are the keywords as they must appear in files, and values are names of public handlers
	// in this class; a few keywords differ from their handler names. A new handler is reachable
	// only once it has an entry here, and also in fitMethodMap if restore files may use it.
	if(batchMethodMap==null) {
	    batchMethodMap = new HashMap<String,String>(120);
	    batchMethodMap.put("COMMENT","commandComment");
	    batchMethodMap.put("SETFITPARAMETER","commandSetFitParameter");
	    batchMethodMap.put("BEAMCEN","commandBeamCen");
	    batchMethodMap.put("ZOOMCEN","commandZoomCen");
	    batchMethodMap.put("TWOTHETARANGE","commandTwoThetaRange");
	    batchMethodMap.put("PRINT","commandPrint");
	    batchMethodMap.put("SAVEDATA","commandSaveData");
	    batchMethodMap.put("SAVEDATAASTIFF","commandSaveDataAsTiff");
	    batchMethodMap.put("SAVEDATAASMATLAB","commandSaveDataAsMatlab");
	    batchMethodMap.put("SAVEPLOT","commandSavePlot");
	    batchMethodMap.put("EXPORTPLOT","commandExportPlot");
	    batchMethodMap.put("SELECTREGION","commandSelectRegion");
	    batchMethodMap.put("PLOT","commandPlot");
	    batchMethodMap.put("AXISRANGE","commandAxisRange");
	    batchMethodMap.put("DEZING","commandDezing");
	    batchMethodMap.put("LAMBDA","commandLambda");
	    batchMethodMap.put("LENGTH","commandLength");
	    batchMethodMap.put("CHIOFFSET","commandChiOffset");
	    batchMethodMap.put("SETFIBEREQUATOR","commandFraserChiOffset");
	    batchMethodMap.put("CALCSTATISTICS","commandCalcStatistics");
	    batchMethodMap.put("SAVESTATISTICS","commandSaveStatistics");
	    batchMethodMap.put("SAVEFITPARAMETERS","commandSaveFitParameters");
	    batchMethodMap.put("NUMSTATBINS","commandNumStatBins");
	    batchMethodMap.put("SETSTATBIN","commandSetStatBin");
	    batchMethodMap.put("QRANGE","commandQrange");
	    batchMethodMap.put("DIAMETER","commandDiameter");	    
	    batchMethodMap.put("PIXELSIZE","commandPixel");
	    batchMethodMap.put("READIN","commandReadin");
	    batchMethodMap.put("READFILE","commandReadfile");
	    batchMethodMap.put("ROTATE","commandRotate");
	    batchMethodMap.put("FLIPHORIZONTAL","commandFlipHorizontal");
	    batchMethodMap.put("FLIPVERTICAL","commandFlipVertical");
	    batchMethodMap.put("SMOOTH","commandSmooth");
	    batchMethodMap.put("HORIZSYM","commandHorizSym");
	    batchMethodMap.put("VERTSYM","commandVertSym");
	    batchMethodMap.put("INVERTSYM","commandInvertSym");
	    batchMethodMap.put("TILT","commandTilt");
	    batchMethodMap.put("SAVEIMAGE","commandSaveImage");
	    batchMethodMap.put("SAVEPLOTIMAGE","commandSavePlotImage");
	    batchMethodMap.put("SETCOLOR","commandSetColor");
	    batchMethodMap.put("RECALCIMAGE","commandRecalcImage");
	    batchMethodMap.put("MAXVALUE","commandMaxValue");
	    batchMethodMap.put("MINVALUE","commandMinValue");
	    batchMethodMap.put("CONTRAST","commandContrast");
	    batchMethodMap.put("POLARMAXVALUE","commandPolarMaxValue");
	    batchMethodMap.put("POLARMINVALUE","commandPolarMinValue");
	    batchMethodMap.put("LINEARSCALE","commandLinearScale");
	    batchMethodMap.put("LOGSCALE","commandLogScale");
	    batchMethodMap.put("CONTOURSCALE","commandContourScale");
	    batchMethodMap.put("CONDENSE","commandCondense");
	    batchMethodMap.put("NCONTOUR","commandNContour");
	    batchMethodMap.put("NMODELS","commandNModels");
	    batchMethodMap.put("SETMODEL","commandSetModel");
	    batchMethodMap.put("CONSTRUCTMODEL","commandConstructModel");
	    batchMethodMap.put("DOFIT","commandDoFit");
	    batchMethodMap.put("APPLYFIT","commandApplyFit");
	    batchMethodMap.put("FITVSQ","commandFitVersusQ");
	    batchMethodMap.put("SETCONTOUR","commandSetContour");
	    batchMethodMap.put("ZOOM","commandZoom");
	    batchMethodMap.put("DETECTORAZIMUTH","commandDetectorAzimuth");
	    batchMethodMap.put("AZIMUTH","commandAzimuth");
	    batchMethodMap.put("DETECTORTWOTHETA","commandDetectorTwoTheta");
	    batchMethodMap.put("SETMARKERINDEX","commandMarkerSize");
	    batchMethodMap.put("SETMARKERTYPE","commandMarkerType");
	    batchMethodMap.put("SETINTENSITYEXPONENT","commandExponent");
	    batchMethodMap.put("SETANTIALIAS","commandSetAntiAlias");
	    batchMethodMap.put("FILESWAP","commandFSwap");
	    batchMethodMap.put("SETGRID","commandSetGrid");	
	    batchMethodMap.put("SAVEOVERLAY","commandSaveOverlay");	
	    batchMethodMap.put("WRITEFILENAME","commandWriteName");	
	    batchMethodMap.put("SHOWSCALEBAR","commandShowScaleBar");	
	    batchMethodMap.put("GRIDINCREMENTS","commandGridIncrement");	
	    batchMethodMap.put("FORCEGRID","commandForceGrid");	
	    batchMethodMap.put("IMPORT1D","commandImportOneD");
	    batchMethodMap.put("INITIALIZEMOVIE","commandInitializeMovie");
	    batchMethodMap.put("ADDMOVIEFRAME","commandAddMovieFrame");
	    batchMethodMap.put("PLAYMOVIE","commandPlayMovie");
	    batchMethodMap.put("SAVEMOVIE","commandSaveMovie");
	    batchMethodMap.put("NMASK","commandNMask");
	    batchMethodMap.put("IMPORTMASK","commandImportMask");
	    batchMethodMap.put("SETSHOWMASK","commandShowMask");
	    batchMethodMap.put("MASK","commandMask");
	    batchMethodMap.put("APPLYMASK","commandApplyMask");
	    batchMethodMap.put("2DFFT","command2DFft");	
	    batchMethodMap.put("IMAGEDISPLAYENABLE","commandImageDisplayEnable");
	    batchMethodMap.put("IMAGEAUTORECALCENABLE","commandSetImageRecalculable");
	    batchMethodMap.put("SETLINEWIDTH","comandLineWidth");
	    batchMethodMap.put("SETPLOTFONT","commandPlotfont");
	    batchMethodMap.put("SHOWCURSOR","commandShowCursor");
	    batchMethodMap.put("SHOWTEXT","commandShowText");
	    batchMethodMap.put("SHOWEB","commandShowEb");
	    batchMethodMap.put("SETPLOTGRID","commmandSetPlotGrid");
	    batchMethodMap.put("SETPLOTGRIDCOLOR","commandSetPlotGridColor");
	    batchMethodMap.put("RETRIEVEINSTRUMENTPARAMETERS","commandRetrieveInstrumentParameters");
	    batchMethodMap.put("SAVEINSTRUMENTPARAMETERS","commandSaveInstrumentParameters");
	    batchMethodMap.put("WAXSMODE","commandSetWaxsMode");
	    batchMethodMap.put("MAKE3DIMAGE","commandMakeThreeDPlot");
	    batchMethodMap.put("SAVE3DIMAGE","commandSaveThreeDImage");
	    batchMethodMap.put("SAVEPOLARIMAGE","commandSavePolarImage");
	    batchMethodMap.put("SETCOSINEAB","commandSetCosineAB");
	    batchMethodMap.put("MULTIPLYSINTHETA","commandMultiplySinTheta");
	    batchMethodMap.put("MULTIPLYSINTTHETA","commandMultiplySinTTheta");
	    batchMethodMap.put("APPENDTOFILE","commandAppendToFile");
	    batchMethodMap.put("SETXAXISNAME","commandSetXAxisName");
	    batchMethodMap.put("SETYAXISNAME","commandSetYAxisName");
	    batchMethodMap.put("RESTOREDEFAULTIMAGEVALUES","commandRestoreDefaultImageValues");
	    batchMethodMap.put("SAVEFITENVIRONMENT","commandSaveFitEnvironment");
	    batchMethodMap.put("RESTOREFITENVIRONMENT","commandRestoreFitEnvironment");
	    batchMethodMap.put("MAKEPOLARIMAGE","commandMakePolarImage");
	    batchMethodMap.put("SETFIBERBETA","commandSetFiberBeta");
	    batchMethodMap.put("ENABLEFIBERMODE","commandEnableFiberMode");
	    batchMethodMap.put("APPLYFRASERCORRECTION","commandConvertToFraser");
	    batchMethodMap.put("QUIT","commandQuit");
	}
    }


    // -- show windows in correct order
    private void abortWindowToFront() {
	// Raises the progress window, if one exists; each make...Visible helper below calls it last,
	// so the window ends up above the panel just shown.
	if(abortWindow!=null) abortWindow.toFront();
    }

    /**
     * Shows the fit interface, then raises the progress window over it.
     */
    private void makeFitInterfaceVisible() {
	currentDataFrame.getFitPanel().setInterfaceVisible(true);
	abortWindowToFront();
    }

    private void makeAppearanceAndImageVisible() {
	currentDataFrame.setAppearanceVisible(true);
	currentDataFrame.setImageVisible(true);
	abortWindowToFront();    
    }

    private void makeImageAndPlotVisible() {
	currentDataFrame.setImageVisible(true);
	currentDataFrame.setPlotPanelVisible(true);	
	abortWindowToFront();
    }

    private void makeImagePanelVisible() {
	currentDataFrame.setImageVisible(true);
	abortWindowToFront();
    }

    private void makePlotPanelVisible() {
	currentDataFrame.setPlotPanelVisible(true);
	abortWindowToFront();
    }

    private void makePlotImageVisible() {
	currentDataFrame.setPlotImageVisible(true);
	abortWindowToFront();
    }

    private void makeStatPanelVisible() {
	currentDataFrame.getDataBinner().setVisible(true);
	abortWindowToFront();
    }
    
    /* --- command handlers --- */
    
    // comment
    public boolean commandComment(int ignored) {
	
	// Succeeds and logs the whole trimmed command as its result; usage is left as the previous
	// handler set it.
	resultString=currentLine;
	return true;
    }
    

    /**
     * Counts tokens including the keyword, so na 2 means one value: "LAMBDA 1.54" (nargs 2) passes
     * and "LAMBDA" (nargs 1) fails. The failure message embeds usage, so callers set usage before
     * calling.
     */
    private boolean checkEnoughArguments(int na) {
	if(nargs>=na) return true;
	reportActionFailed(argList,nargs,"Not enough arguments\nUsage: "+usage);
	return false;
    }

    public boolean commandAppendToFile(int ignored) {
	usage = "APPENDTOFILE"+tfString;
	if(!checkEnoughArguments(2))
	    return false;
	boolean tf = booleanParse(argList[1]);
	currentDataFrame.setFileAppend(tf);
	resultString="Set file appending to "+tf;
	return true;	
    }




    public boolean commandMultiplySinTheta(int ignored) {
	usage = "MULTIPLYSINTHETA"+tfString;
	if(!checkEnoughArguments(2))
	    return false;
	boolean tf = booleanParse(argList[1]);
	currentDataFrame.getPlotPanel().setSinTheta(tf);
	resultString="Multiply by sin theta "+tf;
	return true;	
    }

    public boolean commandMultiplySinTTheta(int ignored) {
	usage = "MULTIPLYSINTTHETA"+tfString;
	if(!checkEnoughArguments(2))
	    return false;
	boolean tf = booleanParse(argList[1]);
	currentDataFrame.getPlotPanel().setSinTTheta(tf);
	resultString="Multiply by sin 2theta "+tf;
	return true;	
    }


    /**
     * Shared report for any numeric argument that does not parse; the caller then returns false,
     * which stops the sequence.
     */
    private void reportParseFailure()  {
	reportActionFailed(argList,nargs,"Error parsing numerical argument(s)");
    }

    public boolean commandSetFitParameter(int ignored) {
	int nmodel,nparameter;
	double parmvalue;
	boolean truefalse;
	resultString="Set fit parameters";
	// Needs model number, parameter number and the allow-fit flag. A fifth token selects the
	// overload that also sets the value, so "SETFITPARAMETER 1 2 true 0.5" calls
	// setFitParameter(1, 2, true, 0.5).
	usage = "SETFITPARAMETER model_number parameter_number allow_fit [value]";
	if(!checkEnoughArguments(4))
	    return false;
	try {
	    	nmodel=sqNumberFormat.parseInt(argList[1]);
	    	nparameter=sqNumberFormat.parseInt(argList[2]);
		truefalse=booleanParse(argList[3]);
	    	if(nargs<5) {
		    currentDataFrame.getFitPanel().setFitParameter(nmodel,nparameter,truefalse);
		} else {
	    	    parmvalue=sqNumberFormat.parseDouble(argList[4]);
	    	    currentDataFrame.getFitPanel().setFitParameter(nmodel,nparameter,
			truefalse,parmvalue);
		}
		makeFitInterfaceVisible();
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
		    return false;
	       }
	    return true;
    }

    public boolean comandLineWidth(int ignored) {
	double linewidth;
	resultString="Set line width";
	usage = "SETLINEWIDTH lw";
	if(!checkEnoughArguments(2))
	    return false;
	try {
	    	linewidth=sqNumberFormat.parseDouble(argList[1]);
	    	currentDataFrame.getPlotPanel().setLineWidth(linewidth);   	    		
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
		    return false;
	    	  }
	    return true;
    }



    public boolean commandImageDisplayEnable(int ignored) {
	usage = "IMAGEDISPLAYENABLE truefalse";
	if(!checkEnoughArguments(2))
	    return false;
	boolean truefalse = booleanParse(argList[1]);
	currentDataFrame.getImagePanel().setImageEnabled(truefalse);
	// Re-enabling also recomputes the image from current data. The appearance checkbox records the
	// disabled state, hence the negated flag below.
	if(truefalse) {
	    resultString="Re-Enable False Color Image Display";
	    currentDataFrame.getImagePanel().recalculateWithNewData();
	} else {
	    resultString="Disable False Color Image Display";		
	}	    
	currentDataFrame.getAppearancePanel().setDisplayDisableCheckBox(!truefalse);
	return true;
    }


    public boolean commandRestoreDefaultImageValues(int ignored) {
	currentDataFrame.getAppearancePanel().setValuesToDefaults();
	return true;
    }


    public boolean commandSaveFitEnvironment(int ignored) {
	usage="SAVEFITENVIRONMENT filename ";
	if(!checkEnoughArguments(2))
	    return false;
	if(argList[1]==null) return false; // shouldn't happen, but...
	resultString=currentDataFrame.getFitPanel().saveFitEnvironment(argList[1]);
	return true;
    }

    public boolean commandRestoreFitEnvironment(int ignored) {
	usage="RESTOREFITENVIRONMENT filename ";
	if(!checkEnoughArguments(2))
	    return false;
	if(argList[1]==null) return false; // shouldn't happen, but...
	// The fit map is built here because this handler may run from an ordinary batch file, where
	// only the batch map exists so far.
	createFitMethodMap();
	resultString="Restore fit environment from file "+argList[1];
	// Runs the restore file as a nested sequence that reuses the progress window. It shares
	// currentLine, argList, nargs, usage and resultString with the outer loop, so after it returns
	// those fields hold the restore file's last command.
	executeFromInput(argList[1],false,fitMethodMap);
	return true;
    }

    public boolean commandSetImageRecalculable(int ignored) {
	usage = "IMAGEAUTORECALCENABLE truefalse";
	if(!checkEnoughArguments(2))
	    return false;
	boolean truefalse = booleanParse(argList[1]);
	currentDataFrame.getImagePanel().setRecalcEnabled(truefalse);
	if(truefalse) {
	    resultString="Re-enable Automatic Color Scale Calculation";
	} else {
	    resultString="Disable Automatic Color Scale Calculation";
	}
	currentDataFrame.getAppearancePanel().setAutoCheckBox(!truefalse);	
	return true;
    }


    public boolean commandSetWaxsMode(int ignored) {
	usage = "WAXSMODE"+tfString;
 	if(!checkEnoughArguments(2))
	    return false;
	boolean truefalse = booleanParse(argList[1]);
	currentDataFrame.getSqData().setWaxsMode(truefalse);
	String switchto = "Switch to ";
	if(truefalse) {
	    resultString=switchto+"WAXS Mode";
	} else {
	    resultString=switchto+"SAXS Mode";
	}
	// After the mode change the frame is reset, then the data and the image panel are recalculated
	// in that order; ENABLEFIBERMODE and APPLYFRASERCORRECTION follow the same sequence.
	currentDataFrame.sqReset();
	currentDataFrame.getSqData().recalc(true); // recalculate both images		
	currentDataFrame.getImagePanel().recalc(); // set new values	
	return true;	
    }

    public boolean commandEnableFiberMode(int ignored) {
	usage = "ENABLEFIBERMODE"+tfString;
 	if(!checkEnoughArguments(2))
	    return false;
	boolean truefalse = booleanParse(argList[1]);
	currentDataFrame.getSqData().setFiberMode(truefalse);
	resultString="Set fiber mode "+truefalse;
	currentDataFrame.sqReset();
	currentDataFrame.getSqData().recalc(true); // recalculate both images		
	currentDataFrame.getImagePanel().recalc(); // set new values		
	return true;
    }

    public boolean commandConvertToFraser(int ignored) {
	usage = "APPLYFRASERCORRECTION";
	// Takes no parameters and calls convertToFraser with false; usage is set only for messages.
	currentDataFrame.getSqData().convertToFraser(false);
	resultString="Convert data set to Fraser fiber mode";
	currentDataFrame.sqReset();
	currentDataFrame.getSqData().recalc(true); // recalculate both images		
	currentDataFrame.getImagePanel().recalc(); // set new values			
	return true;
    }

    
    public boolean commandQuit(int ignored) {
	usage = "QUIT"+tfString;
 	if(!checkEnoughArguments(2))
	    return false;
	boolean truefalse = booleanParse(argList[1]);
	// The parsed flag chooses whether preferences are saved before quitting, while the result text
	// echoes the raw argument.
	currentDataFrame.savePrefsAndQuit(truefalse);
	resultString="Quit, saving prefs = "+argList[1];
	return true;
    }
    

    
    public boolean commandMakeThreeDPlot(int ignored) {
	usage = "MAKE3DIMAGE size";
	int size;
	if(!checkEnoughArguments(2))
	    return false;
	try {
		size = sqNumberFormat.parseInt(argList[1]);
		// A false return from the frame stops the sequence with the usage text.
		if(!currentDataFrame.doThreeDImage(size))
		    return false;
		resultString="Make 3D Image, size = "+size;
		return true;
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
		    return false;
	    	  }
    }
    
    
    
    public boolean commandSaveThreeDImage(int ignored) {
	usage = "SAVE3DIMAGE filename filetype";
	if(!checkEnoughArguments(3))
	    return false;
	makeImagePanelVisible();
	String fname = argList[1];
	String filetype = argList[2];
	resultString = currentDataFrame.saveThreeDImage(fname,filetype);
	return true;
    }
    
    
    public boolean commandSavePolarImage(int ignored) {
	usage = "SAVEPOLARIMAGE filename filetype";
	// Checks nargs directly instead of through checkEnoughArguments, so a short command produces
	// no report here; the dispatch loop's usage message is the only report.
	if(nargs<3)
	    return false;
	String fname = argList[1];
	String filetype = argList[2];
	resultString = currentDataFrame.savePolarImage(fname,filetype);
	return true;
    }
    

    public boolean commandZoomCen(int ignored) {
	usage = "ZOOMCEN xc yc";
	if(!checkEnoughArguments(3))
	    return false;
	double xc,yc;
	try {
		makeAppearanceAndImageVisible();
		// Any zoom dialog is hidden before the zoom centre changes, and after success the image
		// panel's Q centre goes back to its default.
		currentDataFrame.getImagePanel().hideZoomDialog();
		xc = sqNumberFormat.parseDouble(argList[1]);
		yc = sqNumberFormat.parseDouble(argList[2]);
		currentDataFrame.getSqData().setZoomCen(xc,yc);
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
		    return false;
	      	}
	resultString="Zoom Center Set to "+argList[1]+", "+argList[2];
	currentDataFrame.getImagePanel().setDefaultQCenter();
	return true;
    }

    public boolean commandBeamCen(int ignored) {
	usage = "BEAMCEN xc yc";
	if(!checkEnoughArguments(3))
	    return false;
	double xc,yc;
	try {
		makeAppearanceAndImageVisible();
		currentDataFrame.getImagePanel().hideZoomDialog();
		xc = sqNumberFormat.parseDouble(argList[1]);
		yc = sqNumberFormat.parseDouble(argList[2]);
		// SqData receives the centre as given, while the image panel receives it after the
		// conversion calculator's datToImConvert.
		Point2D cen=new Point2D.Double(xc,yc);
		currentDataFrame.getSqData().setBeamCen(xc,yc);
		currentDataFrame.getImagePanel().setImageQCenter(
		    currentDataFrame.getConversionCalculator().datToImConvert(cen));
	    	} catch (NumberFormatException e) {
		    reportParseFailure();		      
		    return false;
	      	}
	resultString="Beam Center"+setToString+argList[1]+", "+argList[2];
	// The reset and full recalculation run only after both numbers have parsed and been applied.
	currentDataFrame.sqReset();
	currentDataFrame.getSqData().recalc(true); // recalculate both images
	return true;
    }


        public boolean commandTwoThetaRange(int ignored) {
	usage = "TWOTHETARANGE de";
	if(!checkEnoughArguments(2))
	    return false;
	try {
		double de = sqNumberFormat.parseDouble(argList[1]);
		currentDataFrame.getSqData().setTwoThetaRange(de);
	    	} catch (NumberFormatException e) {
		    reportParseFailure(); 
		    return false;
	      	}
	resultString = "Detector 2ThetaRange"+setToString+argList[1];
	return true;
    }
    
    public boolean commandPrint(int ignored) {
	usage = "PRINT printtype [Usertext]";
	if(!checkEnoughArguments(2))
	    return false;
	int typePrint = 0;
	// Type words are case-sensitive: IMAGE selects 1, PLOT selects 2, and anything else selects 0.
	if(argList[1].equals("IMAGE")) {
	    typePrint = 1;
	} else if(argList[1].equals("PLOT")) {
	    typePrint = 2;
	}
	String usertext = null;
	if(nargs>=3) {
	    usertext = argList[2];
	} else {
	    // Missing user text becomes a single blank rather than null.
	    usertext = " ";
	}
	currentDataFrame.printThePage(usertext,typePrint);
	resultString="Printed page";
	return true;
    }

    public boolean commandSavePlot(int ignored) {
	// Always fails, so a file that still uses SAVEPLOT stops at that command with this message.
	usage = "SAVEPLOT deprecated, use EXPORTPLOT instead";
	reportActionFailed(argList,nargs,usage);
	return false;
    }
    
    public boolean commandExportPlot(int ignored) {
	usage = "EXPORTPLOT filename format [anodetype]";
	if(!checkEnoughArguments(3))
	    return false;
	makeImageAndPlotVisible();
	String fname = argList[1];
	String format = argList[2];
	// A fourth token selects the exportPlot overload that takes an anode type.
	if(nargs>=4) {
	    String anodeType=argList[3];
	    currentDataFrame.getPlotPanel().exportPlot(fname,format,anodeType);
	} else {
	    currentDataFrame.getPlotPanel().exportPlot(fname,format);
	}
	resultString="Exported as "+format+" in  "+fname;
	return true;
    }
    
    
    public boolean commandSaveData(int ignored) {
	usage = "SAVEDATA filename separator";
	if(!checkEnoughArguments(3))
	    return false;
	makeImagePanelVisible();
	String fname = argList[1];
	String separator = argList[2];
	showLogSlowly("Saving data to "+fname+"--this may take some time");
	currentDataFrame.getSqData().saveDataAsAscii(fname,separator,null);
	showLogSlowly("Finished saving data to "+fname);
	resultString="Saved data in  "+fname;
	return true;
    }

    public boolean commandSaveDataAsTiff(int ignored) {
	usage = "SAVEDATAASTIFF filename";
	if(!checkEnoughArguments(2))
	    return false;
	makeImagePanelVisible();
	String fname = argList[1];
	showLogSlowly("Saving data to "+fname);
	currentDataFrame.getSqData().saveDataAsTiff(fname);
	showLogSlowly("Finished saving data to "+fname);
	resultString="Saved data in  "+fname;
	return true;
    }

    
        public boolean commandSaveDataAsMatlab(int ignored) {
	usage = "SAVEDATAASMATLAB filename";
	if(!checkEnoughArguments(2))
	    return false;
	makeImagePanelVisible();
	String fname = argList[1];
	showLogSlowly("Saving data to "+fname);
	currentDataFrame.getSqData().saveDataAsMatlab(fname);
	showLogSlowly("Finished saving data to "+fname);
	resultString="Saved data in  "+fname;
	return true;
    }

    /**
     * Needs six values after the keyword: plot names at positions 1 and 4, and limits at 2, 3, 5
     * and 6. An unrecognised name returns false before any number is parsed.
     */
    public boolean commandSelectRegion(int ignored) {
	usage = "SELECTREGION  indvar mini maxi depvar minc maxc";
	if(!checkEnoughArguments(7))
	    return false;
	double indMinVal,indMaxVal,depMinVal,depMaxVal;
	String indname,depname;
	try {
	    makePlotPanelVisible();
	    indname = argList[1];
	    depname = argList[4];
	    if(!(currentDataFrame.getPlotPanel().checkPlotName(indname) &&
		currentDataFrame.getPlotPanel().checkPlotName(depname))) {
		return false;
	    }
	    indMinVal = sqNumberFormat.parseDouble(argList[2]);
	    indMaxVal = sqNumberFormat.parseDouble(argList[3]);
	    depMinVal = sqNumberFormat.parseDouble(argList[5]);
	    depMaxVal = sqNumberFormat.parseDouble(argList[6]);
	    
	    currentDataFrame.getPlotPanel().setSelectedRegion(
		indname,indMinVal,indMaxVal,depname,depMinVal,depMaxVal);
	} catch (NumberFormatException e) {
	    reportParseFailure();
	    return false;
	}
	resultString = "Selected Region";
	return true;
    }
    

    
    public boolean commandPlot(int ignored) {
	// Needs ten values, and two more are optional: the dependent step at position 11 defaults to
	// 1.0 and the intensity exponent at position 12 defaults to 0. Example: "PLOT false true false
	// q 0 1 0.01 i 0 100" has nargs 11, so doBatchPlot receives step 1.0 and exponent 0.
	usage = "PLOT  xlog ylog sumup indvar mini maxi deltai depvar mind maxd [deltad]";
	if(!checkEnoughArguments(11))
	    return false;
	double indMinVal,indMaxVal,indDeltVal,depMinVal,depMaxVal,depDeltVal;
	boolean xlog,ylog,sumup;
	String indname,depname;
	try {
	    makePlotPanelVisible();
	    makePlotImageVisible();
	    xlog = booleanParse(argList[1]);
	    ylog = booleanParse(argList[2]);
	    sumup = booleanParse(argList[3]);
	    indname = argList[4];
	    depname = argList[8];
	    if(!(currentDataFrame.getPlotPanel().checkPlotName(indname) &&
		currentDataFrame.getPlotPanel().checkPlotName(depname))) {
		return false;
	    }
	    indMinVal = sqNumberFormat.parseDouble(argList[5]);
	    indMaxVal = sqNumberFormat.parseDouble(argList[6]);
	    indDeltVal = sqNumberFormat.parseDouble(argList[7]);
	    depMinVal = sqNumberFormat.parseDouble(argList[9]);
	    depMaxVal = sqNumberFormat.parseDouble(argList[10]);
	    depDeltVal = 1.0;
	    if(nargs>=12) 
		depDeltVal = sqNumberFormat.parseDouble(argList[11]);
	    int intensityExponent = 0;
	    if(nargs>=13)
		intensityExponent = sqNumberFormat.parseInt(argList[12]);
	    currentDataFrame.getPlotPanel().doBatchPlot(
		xlog,ylog,sumup,indname,indMinVal,indMaxVal,indDeltVal,depname,depMinVal,depMaxVal,depDeltVal,intensityExponent);
	} catch (NumberFormatException e) {
	    reportParseFailure();
	    return false;
	}
	resultString = "Made Plot";
	return true;
    }
    

    public boolean commandAxisRange(int ignored) {
	usage = "AXISRANGE  axisname startval endval deltaval";
	if(!checkEnoughArguments(5))
	    return false;
	double startval,stopval,deltaval;
	String axisName;
	try {
	    makePlotPanelVisible();
	    axisName = argList[1];
	    startval = sqNumberFormat.parseDouble(argList[2]);
	    stopval = sqNumberFormat.parseDouble(argList[3]);
	    deltaval = sqNumberFormat.parseDouble(argList[4]);
	    currentDataFrame.getPlotPanel().setAxisRange(
		axisName,startval,stopval,deltaval);
	} catch (NumberFormatException e) {
	    reportParseFailure();
	    return false;
	}
	resultString = "Set Axis Range";
	return true;
    }
    
    
    /**
     * Changes the data, then recomputes the displayed image from it and resets the frame; the
     * result text is what deZing returns.
     */
    public boolean commandDezing(int ignored) {
	makeAppearanceAndImageVisible();
	resultString = currentDataFrame.getSqData().deZing();
	currentDataFrame.getImagePanel().recalculateWithNewData();
	currentDataFrame.sqReset();
	return true;
    }

    /**
     * The value reaches SqData, and the frame is reset, only if it parses. LENGTH, DIAMETER,
     * PIXELSIZE, QRANGE, TILT and the angle commands below follow the same pattern.
     */
    public boolean commandLambda(int ignored) {
	usage = "LAMBDA la";
	if(!checkEnoughArguments(2))
	    return false;
	double la;
	try {
		la = sqNumberFormat.parseDouble(argList[1]);
		currentDataFrame.getSqData().setLambda(la);
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
		    return false;
     		   }
	resultString="Lambda"+setToString+argList[1];
	currentDataFrame.sqReset();
	return true;
    }

    public boolean commandSetCosineAB(int ignored) {
	usage = "SETCOSINEAB A B";
	if(!checkEnoughArguments(3))
	    return false;
	double ca,cb;
	try {
		ca = sqNumberFormat.parseDouble(argList[1]);
		cb = sqNumberFormat.parseDouble(argList[2]);
		currentDataFrame.getPlotPanel().setABValues(ca,cb);
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
		    return false;
     		   }
	resultString="Cosine A, B"+setToString+argList[1]+" "+argList[2];
	currentDataFrame.sqReset();
	return true;
    }


    public boolean commandLength(int ignored) {
	usage = "LENGTH le";
	if(!checkEnoughArguments(2))
	    return false;
	double le;
	try {
		le = sqNumberFormat.parseDouble(argList[1]);
		currentDataFrame.getSqData().setLen(le);
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
		    return false;
	      	}
	resultString = "Length"+setToString+argList[1];
	currentDataFrame.sqReset();
	return true;
    }

    public boolean commandChiOffset(int ignored) {
	usage = "CHIOFFSET co";
	if(!checkEnoughArguments(2))
	    return false;
	double co;
	try {
		makeImagePanelVisible();
		co = sqNumberFormat.parseDouble(argList[1]);
		currentDataFrame.getSqData().setChiOffset(co);
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
		    return false;
	       	}
	resultString="Chi Offset"+setToString+argList[1];
	currentDataFrame.sqReset();
	return true;
    }

    public boolean commandFraserChiOffset(int ignored) {
	usage = "SETFIBEREQUATOR fi";
 	if(!checkEnoughArguments(2)) {
	    return false;
	}
	double fi;
	try {
		makeImagePanelVisible();
		fi = sqNumberFormat.parseDouble(argList[1]);
		currentDataFrame.getSqData().setFraserChiOffset(fi);
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
		    return false;
    		}
	resultString="Fiber Equator Set To"+setToString+argList[1];
	currentDataFrame.sqReset();
	return true;
    }


    public boolean commandSetFiberBeta(int ignored) {
	usage = "SETFIBERBETA b";
 	if(!checkEnoughArguments(2)) {
	    return false;
	}
	double be;
	try {
		be = sqNumberFormat.parseDouble(argList[1]);
		currentDataFrame.getSqData().setBeta(be);
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
		    return false;
    		}
	resultString="Beta"+setToString+argList[1];
	currentDataFrame.sqReset();
	return true;
    }


    public boolean commandCalcStatistics(int ignored) {
	usage = "CALCSTATISTICS userranges";
	if(!checkEnoughArguments(2))
	    return false;
	makeStatPanelVisible();	
	boolean userranges = booleanParse(argList[1]);
	currentDataFrame.getDataBinner().batchCalcStatistics(userranges);
	resultString = "Calculated Statistics";
	return true;
    }

    public boolean commandSaveStatistics(int ignored) {
	usage = "SAVESTATISTICS fname";
	if(!checkEnoughArguments(2))
	    return false;
	makeStatPanelVisible();	
	currentDataFrame.getDataBinner().saveStatistics(argList[1]);
	resultString = "Saved Statistics in  "+argList[1];
	return true;
    }


    /**
     * The row/column flag is the third token, and the current data file name is passed along with
     * the target file.
     */
    public boolean commandSaveFitParameters(int ignored) {
	usage = "SAVEFITPARAMETERS fname rowcol";
	if(!checkEnoughArguments(3))
	    return false;
	makeFitInterfaceVisible();
	boolean rowcol = booleanParse(argList[2]);
	currentDataFrame.getFitPanel().saveParameters(argList[1],rowcol,currentDataFrame.getSqData().fileName());
	resultString = "Saved Fit Parameters in  "+argList[1];
	return true;
    }


    public boolean commandNumStatBins(int ignored) {
	usage = "NUMSTATBINS bin_count";
	if(!checkEnoughArguments(2))
	    return false;
	int numbins;
	try {
		makeStatPanelVisible();
		numbins = sqNumberFormat.parseInt(argList[1]);
		currentDataFrame.getDataBinner().setBinNumber(numbins,true);
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
		    return false;
      		 }
	resultString = "Number of Statistics Bins"+setToString+argList[1];
	return true;
    }


    public boolean commandSetStatBin(int ignored) {
	usage = "SETSTATBIN bin_number lowval highval";
	if(!checkEnoughArguments(4))
	    return false;
	int lowval,highval,bin_number;

	try {
		makeStatPanelVisible();
		bin_number = sqNumberFormat.parseInt(argList[1]);
		lowval = sqNumberFormat.parseInt(argList[2]);
		highval = sqNumberFormat.parseInt(argList[3]);
		// Bins are numbered from 1 in commands and from 0 in the binner, so "SETSTATBIN 1 10 20"
		// calls setOneRange(0, 10, 20); the limits are parsed as integers, so "10.5" fails.
		currentDataFrame.getDataBinner().setOneRange(bin_number-1,lowval,highval);
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
		    return false;
     		  }
	resultString = "Set bin "+argList[1]+" to range "+argList[2]+", "+argList[3];
	return true;
    }




    public boolean commandQrange(int ignored) {
	usage = "QRANGE q";
	if(!checkEnoughArguments(2))
	    return false;
	double qr;
	try {
		makeImagePanelVisible();
		qr = sqNumberFormat.parseDouble(argList[1]);
		currentDataFrame.getSqData().setQRange(qr);
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
		    return false;
     		  }
	resultString="Q-Range"+setToString+argList[1];
	currentDataFrame.sqReset();
	return true;
    }
  

    public boolean commandDiameter(int ignored) {
	usage = "DIAMETER da";
	if(!checkEnoughArguments(2))
	    return false;
	double da;
	try {
		da = sqNumberFormat.parseDouble(argList[1]);
		currentDataFrame.getSqData().setDetDiameter(da);
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
		    return false;
     		  }
	resultString="Diameter"+setToString+argList[1];
	currentDataFrame.sqReset();
	return true;
    }
    
    public boolean commandPixel(int ignored) {
	usage = "PIXELSIZE pi";
	if(!checkEnoughArguments(2))
	    return false;
	double pi;
	try {
		pi = sqNumberFormat.parseDouble(argList[1]);
		currentDataFrame.getSqData().setDetPixel(pi);
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
		    return false;
     		  }
	resultString="Pixel Size"+setToString+argList[1];
	currentDataFrame.sqReset();
	return true;
    }

    public boolean commandReadin(int ignored) {
	// The old form needs all eight values; it reads positions 1, 2, 4, 5, 6, 7 and 8 into file
	// number, restore flag, name, detector type, add, multiply and image number, and it never
	// reads position 3.
	usage = "READIN  filenumber  restore accstats filename dettype addval multval imageno {DEPRECATED}";
	if(!checkEnoughArguments(9))
	    return false;
	int whichFile;
	boolean restorevals;
	String fname,detType;
	double addVal,multVal;
	int imageVal;
	try {
	    makeImagePanelVisible();
	    restorevals = booleanParse(argList[2]);
	    fname = argList[4];
	    detType = argList[5];	    
	    whichFile = sqNumberFormat.parseInt(argList[1]);
	    addVal = sqNumberFormat.parseDouble(argList[6]);
	    multVal = sqNumberFormat.parseDouble(argList[7]);
	    imageVal = sqNumberFormat.parseInt(argList[8]);
	    if(!currentDataFrame.getFileDiag().readin(whichFile,
		restorevals,fname,detType,addVal,multVal,imageVal)) {
		return false;
	    }
	} catch (NumberFormatException e) {
	    reportParseFailure();
	    return false;
	 }
	resultString = "Read in File "+argList[4];
	currentDataFrame.sqReset();
	return true;
    }

  
    /**
     * Only file number and name are required, and later tokens override defaults in order:
     * detector type from SqData, restore flag from the file dialog, add 0.0, multiply 1.0, image
     * -1. Example: "READFILE 1 a.tif" calls readin(1, dialog flag, "a.tif", current type, 0.0,
     * 1.0, -1).
     */
    public boolean commandReadfile(int ignored) {
	usage = "READFILE filenumber filename [dettype usefilecalib addval multval imageno]";
	if(!checkEnoughArguments(3))
	    return false;
	int whichFile;
	boolean restorevals;
	String fname,detType;
	double addVal,multVal;
	int imageVal;
	try {
	    makeImagePanelVisible();
	    SqFileDiag sfd = currentDataFrame.getFileDiag();
	    whichFile = sqNumberFormat.parseInt(argList[1]);
	    fname = argList[2];
	    detType = currentDataFrame.getSqData().getDetectorType();
	    if(nargs>=4) 
	        detType = argList[3];
	    restorevals = sfd.getRestoreSelected();
	    if(nargs>=5) {
		restorevals = booleanParse(argList[4]);
	    }
	    addVal = 0.0;
	    if(nargs>=6)
		addVal = sqNumberFormat.parseDouble(argList[5]);
            multVal = 1.0;
	    if(nargs>=7)
		multVal = sqNumberFormat.parseDouble(argList[6]);
	    imageVal = -1;
	    if(nargs>=8)
		imageVal = sqNumberFormat.parseInt(argList[7]);
	    // A false return from readin stops the sequence with the usage text, and sqReset runs only
	    // after a successful read.
	    if(!sfd.readin(whichFile,
		restorevals,fname,detType,addVal,multVal,imageVal))
		return false;
	} catch (NumberFormatException e) {
	    reportParseFailure();
	    return false;
	 }
	resultString = "Read in File "+argList[2];
	currentDataFrame.sqReset();
	return true;
	}

   /**
    * The zoom is parsed as a number and the filter passed on as text, with null as the third
    * doImageFt argument; a false return stops the sequence.
    */
   public boolean command2DFft(int ignored) {
      	usage = "2DFFTzoom  filter";
   	if(!checkEnoughArguments(3))
	    return false;	
   	double zoom;
      	String filter;
      	try {
	        zoom=sqNumberFormat.parseDouble(argList[1]);
	        filter=argList[2];
	        boolean ifftok = currentDataFrame.doImageFt(zoom,filter,null);
	        if(!ifftok) return false;
      	} catch (NumberFormatException e) {
	        reportParseFailure();
	        return false;
        }
      	resultString="Create FT Image";
      	return true;
   }

   /**
    * Needs file, variable name and two log flags. An optional lambda is applied to SqData at once;
    * then come lines to skip (default 0), lines to read (default -1) and a locale tag, which
    * defaults to the JVM default such as en-US.
    */
   public boolean commandImportOneD(int ignored) {
    	usage = "IMPORT1D fname  variable_name  xlog ylog [lambda] [nskip] [nread] [localization]";
	if(!checkEnoughArguments(5))
	    return false;
	makePlotPanelVisible();
	// The frame is switched to 1D data before any optional argument is parsed, so a later parse
	// failure leaves it switched.
	currentDataFrame.setData1D();
	String fname = argList[1];
	String vname = argList[2];
	boolean xlog = booleanParse(argList[3]);
	boolean ylog = booleanParse(argList[4]);
	int linesToSkip=0;
	int linesToRead=-1;
	if(nargs>=6) {
	    try {
		double la = sqNumberFormat.parseDouble(argList[5]);
		currentDataFrame.getSqData().setLambda(la);
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
		    return false;
     		   }
	}
	if(nargs>=7) {
	    try {
		linesToSkip = sqNumberFormat.parseInt(argList[6]);
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
		    return false;
	      	}
	}
	if(nargs>=8) {
	    try {
		linesToRead = sqNumberFormat.parseInt(argList[7]);
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
		    return false;
	      	}
	}
	String language = Locale.getDefault().toLanguageTag();
	if(nargs>=9) {
	    language = argList[8];
	}
	currentDataFrame.getPlotPanel().importData(fname,vname,xlog,ylog,
			linesToSkip,linesToRead,language);
	// this amounts to a reset
	currentDataFrame.sqReset();
	resultString="Import data from "+fname;
	return true;
    }


    // --- mask commands ---
    public boolean commandImportMask(int ignored) {
	usage = "IMPORTMASK filename";
	if(!checkEnoughArguments(2))
	    return false;
	String fname = argList[1];
	SqMaskEditor maskEditor = currentDataFrame.getMaskEditor();
	// Without a mask editor the command fails and the sequence stops.
	if(maskEditor==null) return false;	
	resultString = maskEditor.importMask(fname);
	return true;
    }

    public boolean commandShowMask(int ignored) {
	usage = "SETSHOWMASK"+tfString;
	if(!checkEnoughArguments(2))
	    return false;
	boolean doshow = booleanParse(argList[1]);
	currentDataFrame.setShowMask(doshow);
	resultString = "Set showing mask to "+doshow;
	return true;
    }


     public boolean commandNMask(int ignored) {
	usage = "NMASK nmask";
	if(!checkEnoughArguments(2))
	    return false;
	int nm=0;
	try {
	    nm = sqNumberFormat.parseInt(argList[1]);
	} catch (NumberFormatException e) {
	   reportParseFailure();
	   return false;
	}
	SqMaskEditor maskEditor = currentDataFrame.getMaskEditor();
	if(maskEditor==null) return false;
	maskEditor.setNMask(nm,currentDataFrame);
	resultString = "Number of Masks"+setToString+nm;
	return true;
    }

    public boolean commandMask(int ignored) {
	usage = "MASK maskname v1 [v2 v3 v4 [v5 v6 v7 v8]]";
	if(!checkEnoughArguments(3))
	    return false;
	boolean tf = false;
	SqMaskEditor maskEditor = currentDataFrame.getMaskEditor();
	if(maskEditor==null) return tf;	
	// The editor receives the whole argList, keyword at index 0, together with nargs, and its
	// result decides success.
	tf=maskEditor.parseNewMask(argList,nargs);
	resultString = "Set mask of type "+argList[0];
	return tf;
    }

    public boolean commandApplyMask(int ignored) {
	usage = "APPLYMASK";
	boolean tf = false;
	SqMaskEditor maskEditor = currentDataFrame.getMaskEditor();
	if(maskEditor==null) return tf;	
	tf=maskEditor.applyMask();
	resultString = "Apply Defined Masks";
	return tf;
    }

    // --- movie commands ---
    public boolean commandInitializeMovie(int ignored) {
	currentDataFrame.getMovieController().initializeMovie();
	return true;
    }

    public boolean commandAddMovieFrame(int ignored) {
	currentDataFrame.getMovieController().addFrame();
	return true;
    }

    public boolean commandPlayMovie(int ignored) {
	usage = "PLAYMOVIE [latency [ncycles]]";
	// Both values default to -1 when their tokens are absent and are passed to playMovie as is.
	int lt = -1;
	int nc = -1;
	try {
	    if(nargs>=2)
		lt = sqNumberFormat.parseInt(argList[1]);
	    if(nargs>=3)
		nc = sqNumberFormat.parseInt(argList[2]);
	    currentDataFrame.getMovieController().playMovie(false,lt,nc);
	    return true;
	} catch (NumberFormatException e) {
	   reportParseFailure();
	   return false;
	}
    }

    public boolean commandSaveMovie(int ignored) {
	usage = "SAVEMOVIE latency filename";
	if(!checkEnoughArguments(3))
	    return false;	
	try {
	    // Latency comes before the file name here, the reverse of the order in the other save
	    // commands.
	    int lt = sqNumberFormat.parseInt(argList[1]);
	    String fname = argList[2];
	    currentDataFrame.getMovieController().saveMovie(lt,fname);
	    return true;
	} catch (NumberFormatException e) {
	   reportParseFailure();
	   return false;
	}	
    }
    


    // --- image manipulation ---
    public boolean commandFSwap(int ignored) {
	// Accepted and ignored, so files that still use FILESWAP keep running.
	resultString="File Swapping [DEPRECATED]";
	return true;
    }


    /**
     * Rotate, the symmetry commands, the flips and smooth all follow this order: transform SqData,
     * recompute the image from the new data, then reset the frame. The transform's returned text
     * becomes the result.
     */
    public boolean commandRotate(int ignored) {
	makeImagePanelVisible();
	resultString = currentDataFrame.getSqData().rotate();
	currentDataFrame.getImagePanel().recalculateWithNewData();
	currentDataFrame.sqReset();
	return true;
    }

    public boolean commandHorizSym(int ignored) {
	makeImagePanelVisible();
	resultString = currentDataFrame.getSqData().horizontalSymmetry();
	currentDataFrame.getImagePanel().recalculateWithNewData();
	currentDataFrame.sqReset();
	return true;
    }

    public boolean commandVertSym(int ignored) {
	makeImagePanelVisible();
	resultString = currentDataFrame.getSqData().verticalSymmetry();
	currentDataFrame.getImagePanel().recalculateWithNewData();
	currentDataFrame.sqReset();
	return true;
    }

    public boolean commandInvertSym(int ignored) {
	makeImagePanelVisible();
	resultString = currentDataFrame.getSqData().inversionSymmetry();
	currentDataFrame.getImagePanel().recalculateWithNewData();
	currentDataFrame.sqReset();
	return true;
    }

    public boolean commandFlipHorizontal(int ignored) {
	makeImagePanelVisible();
	resultString = currentDataFrame.getSqData().flipHorizontal();
	currentDataFrame.getImagePanel().recalculateWithNewData();
	currentDataFrame.sqReset();
	return true;
	
    }

    public boolean commandFlipVertical(int ignored) {
	makeImagePanelVisible();
	resultString = currentDataFrame.getSqData().flipVertical();
	currentDataFrame.getImagePanel().recalculateWithNewData();
	currentDataFrame.sqReset();
	return true;
    }


    public boolean commandSmooth(int ignored) {
	makeImagePanelVisible();
	resultString = currentDataFrame.getSqData().smoothIt();
	currentDataFrame.getImagePanel().recalculateWithNewData();
	currentDataFrame.sqReset();
	return true;
    }


    public boolean commandTilt(int ignored) {
	usage = "TILT ti";
	if(!checkEnoughArguments(2))
	    return false;
	double ti;
	try {
		makeImagePanelVisible();
		ti = sqNumberFormat.parseDouble(argList[1]);
		currentDataFrame.getSqData().setTilt(ti);
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
		    return false;
      		 }
	resultString="Tilt"+setToString+argList[1];
	currentDataFrame.sqReset();
	return true;
    }

    public boolean commandSetGrid(int ignored) {
	usage = "SETGRID gridtype";
	if(!checkEnoughArguments(2))
	    return false;
	makeImagePanelVisible();
	String gridType = argList[1];
	resultString = currentDataFrame.getGridPanel().setGridType(gridType);
	return true;
    }

    public boolean commandSaveOverlay(int ignored) {
	usage = "SAVEOVERLAY dosave";
	if(!checkEnoughArguments(2))
	    return false;
	makeImagePanelVisible();	
	boolean dosave = booleanParse(argList[1]);
	resultString = currentDataFrame.getImagePanel().setSaveOverlay(dosave);
	return true;
    }
    
    public boolean commandWriteName(int ignored) {
	usage = "WRITEFILENAME dowrite";
	if(!checkEnoughArguments(2))
	    return false;
	makeImagePanelVisible();	
	boolean dowrite = booleanParse(argList[1]);
	resultString = currentDataFrame.getImagePanel().setWriteName(dowrite);
	return true;
    }
    
    public boolean commandShowScaleBar(int ignored) {
	usage = "SHOWSCALEBAR show";
	if(!checkEnoughArguments(2))
	    return false;
	makeImagePanelVisible();	
	boolean doshow = booleanParse(argList[1]);
	resultString = currentDataFrame.getImagePanel().setScaleBarEnabled(doshow);
	return true;
    }
    
    /**
     * Only the Q step is required, and unspecified steps are passed as -1.0. Example:
     * "GRIDINCREMENTS 0.1 5" calls setDeltasFromBatch(0.1, 5.0, -1.0, -1.0, -1.0).
     */
    public boolean commandGridIncrement(int ignored) {
	usage = "GRIDINCREMENTS qdelta tthdelta chidelta qxdelta qydelta";
	if(!checkEnoughArguments(2))
	    return false;
	try {
	    makeImagePanelVisible();	
	    double qdelta = sqNumberFormat.parseDouble(argList[1]);
	    double tthdelta = -1.0;
	    double chidelta = -1.0;
	    double qxdelta = -1.0;
	    double qydelta = -1.0;
	    if(nargs>=3) {
		tthdelta = sqNumberFormat.parseDouble(argList[2]);
	    }
	    if(nargs>=4) {
		chidelta = sqNumberFormat.parseDouble(argList[3]);
	    }
	    if(nargs>=5) {
		qxdelta = sqNumberFormat.parseDouble(argList[4]);
	    }
	    if(nargs>=6) {
		qydelta = sqNumberFormat.parseDouble(argList[5]);
	    }
	    resultString = currentDataFrame.getGridPanel().setDeltasFromBatch(qdelta,tthdelta,chidelta,qxdelta,qydelta);
	    return true;
	} catch (NumberFormatException e) {
	   reportParseFailure();
	   return false;
	}
    }

    public boolean commandForceGrid(int ignored) {
	usage = "FORCEGRID fg";
	if(!checkEnoughArguments(2))
	    return false;
	makeImagePanelVisible();	
	boolean fg = booleanParse(argList[1]);
	resultString = currentDataFrame.getImagePanel().setForceDelta(fg);
	currentDataFrame.getGridPanel().sqReset();
	return true;
    }
    
   public boolean commandSaveImage(int ignored) {
	usage = "SAVEIMAGE filename filetype [resolution]";
	if(!checkEnoughArguments(3))
	    return false;
	makeImagePanelVisible();	
	String fname = argList[1];
	String filetype = argList[2];
        int resolution = 0;
	try {
	    if(nargs>=4)
		resolution = sqNumberFormat.parseInt(argList[3]);
	    else
		resolution = currentDataFrame.getAppearancePanel().getImageResoution(); 		
	} catch (NumberFormatException e) {
	    reportParseFailure();
	    return false;	
	}
	// Resolution comes from the fourth token or else from the appearance panel. The full-size
	// image is then built, calculated, saved and cleaned up in that order, and the result is the
	// text that saveGraphicImage returns.
	SqFullSizeImage sfsi = new SqFullSizeImage(currentDataFrame,null,resolution);
	sfsi.calculateFullImage();
	resultString=sfsi.saveGraphicImage(fname,filetype);
	sfsi.cleanup();
	sfsi=null;
	return true;
    }
    
    public boolean commandRetrieveInstrumentParameters(int ignored) {
	usage = "RETRIEVEINSTRUMENTPARAMETERS filename ";
	if(!checkEnoughArguments(2))
	    return false;
	String fname = argList[1];
	currentDataFrame.getCalibPanel().retrieveParameters(fname);
	return true;
    }

    public boolean commandSaveInstrumentParameters(int ignored) {
	usage = "SAVEINSTRUMENTPARAMETERS filename ";
	if(!checkEnoughArguments(2))
	    return false;
	String fname = argList[1];
	currentDataFrame.getCalibPanel().saveParameters(fname,null);
	return true;
    }
    
   public boolean commandSavePlotImage(int ignored) {
	usage = "SAVEPLOTIMAGE filename filetype";
	if(!checkEnoughArguments(3))
	    return false;
	SqPlotImage pip=currentDataFrame.getPlotImagePanel();
	// With no plot image panel, the command fails and the result text says so.
	if(pip==null) resultString = "Could not open plot image panel"; 
	if(pip==null) return false;
	makePlotImageVisible();		
	String fname = argList[1];
	String filetype = argList[2];
	resultString=pip.saveGraphicImage(fname,filetype);
	return true;
    }
    
    
    public boolean commandSetColor(int ignored) {
	usage = "SETCOLOR ncolor";
	if(!checkEnoughArguments(2))
	    return false;
	int ncolor;
	try {
		makeAppearanceAndImageVisible();
		ncolor = sqNumberFormat.parseInt(argList[1]);
		currentDataFrame.getImagePanel().setColorImage(ncolor);
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
	    	    return false;
     			}
	resultString="Color"+setToString+argList[1];
	currentDataFrame.sqReset();
	return true;
    }

    public boolean commandRecalcImage(int ignored) {
	makeImagePanelVisible();	
	currentDataFrame.getImagePanel().recalc();
	resultString="Recalculate Image";
	return true;
    }
    
    /**
     * The result text echoes every given token. nargs picks the overload: 1 uses none, 2 uses
     * radial only, 3 or 4 use radial and lchi, and 5 or more use all four. Example:
     * "MAKEPOLARIMAGE Q 10" (nargs 3) calls makePolarImage("Q", 10.0); with four tokens lowrad is
     * parsed but not passed.
     */
    public boolean commandMakePolarImage(int ignored) {
	usage = "MAKEPOLARIMAGE[ radial_parameter  [ lchi [ lowrad highrad ]]]";
	resultString="Make Polar Image";
	String radial = null;
	double lchi=0.0;
	double lrad=0.0;
	double hrad=0.0;
	for(int i=1;i<nargs;++i) {
	    resultString = resultString + " "+argList[i];
	}
	try {
	    if(nargs>=2)
		radial = argList[1];
	    if(nargs>=3)
		lchi = sqNumberFormat.parseDouble(argList[2]); 
	    if(nargs>=4)
		lrad = sqNumberFormat.parseDouble(argList[3]); 
	    if(nargs>=5)
		hrad = sqNumberFormat.parseDouble(argList[4]);	    	    
	} catch (NumberFormatException e) {
	    reportParseFailure();
	    return false;
	}
	SqManip manip = currentDataFrame.getManip();
	switch(nargs) {
	    case 0:
		return false;
	    case 1:
		manip.makePolarImage();
		break;
	    case 2:
		manip.makePolarImage(radial);
		break;
	    case 3:
	    case 4:
	        manip.makePolarImage(radial,lchi);
		break;
	     default:
	        manip.makePolarImage(radial,lchi,lrad,hrad);
		break;
	}
	return true;
    }

    
    public boolean commandPolarMaxValue(int ignored) {
	usage = "POLARMAXVALUE val";
	if(!checkEnoughArguments(2))
	    return false;
	double maxval;
	try {
		maxval = sqNumberFormat.parseDouble(argList[1]);
		currentDataFrame.getManip().setPolarMax(maxval);
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
	    	    return false;
     			}
	resultString="Polar Max Value"+setToString+argList[1];
	return true;
    }

    public boolean commandPolarMinValue(int ignored) {
	usage = "POLARMINVALUE val";
	if(!checkEnoughArguments(2))
	    return false;
	double minval;
	try {
		minval = sqNumberFormat.parseDouble(argList[1]);
		currentDataFrame.getManip().setPolarMin(minval);
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
	    	    return false;
     			}
	resultString="Polar Min Value"+setToString+argList[1];
	return true;
    }

    public boolean commandMaxValue(int ignored) {
	usage = "MAXVALUE val";
	if(!checkEnoughArguments(2))
	    return false;
	double maxval;
	try {
	    makeImagePanelVisible();
	    maxval = sqNumberFormat.parseDouble(argList[1]);
	    currentDataFrame.getImagePanel().setMaxValue(maxval);
	    // MAXVALUE and MINVALUE apply through a threaded recolour, while CONTRAST below uses a
	    // threaded reimage.
	    currentDataFrame.getImagePanel().threadedRecolor();
	} catch (NumberFormatException e) {
	    reportParseFailure();
	    return false;
        }
	resultString="Max Value"+setToString+argList[1];
	return true;
    }

    public boolean commandMinValue(int ignored) {
	usage = "MINVALUE val";
	if(!checkEnoughArguments(2))
	    return false;
	double minval;
	try {
	    makeAppearanceAndImageVisible();	    
	    minval = sqNumberFormat.parseDouble(argList[1]);
	    currentDataFrame.getImagePanel().setMinValue(minval);   
	    currentDataFrame.getImagePanel().threadedRecolor();
	} catch (NumberFormatException e) {
	    reportParseFailure();
	    return false;
        }
	resultString="Min Value"+setToString+argList[1];
	return true;
    }

    public boolean commandContrast(int ignored) {
	usage = "CONTRAST val";
	if(!checkEnoughArguments(2))
	    return false;
	double contrastval;
	try {
	    makeAppearanceAndImageVisible();
	    contrastval = sqNumberFormat.parseDouble(argList[1]);
	    currentDataFrame.getImagePanel().setContrastValue(contrastval);
	    currentDataFrame.getImagePanel().threadedReimage();
	} catch (NumberFormatException e) {
	    reportParseFailure();
	    return false;
        }
	resultString="Contrast"+setToString+argList[1];
	return true;
    }
   
    /**
     * The linear, log and contour scale commands each set the mode, recalculate and reset the
     * frame; linear and log also turn contour mode off.
     */
    public boolean commandLinearScale(int ignored) {
	makeAppearanceAndImageVisible();
	currentDataFrame.getImagePanel().setLinearScale();
	currentDataFrame.getImagePanel().setContourMode(false);
	currentDataFrame.getImagePanel().recalc();
	currentDataFrame.sqReset();
	resultString="Set Linear Scale";
	return true;
    }

    public boolean commandPlotfont(int ignored) {
	usage = "SETPLOTFONT font_name size";
	if(!checkEnoughArguments(3))
	    return false;
	makePlotImageVisible();
	String fontName;
	int size;
	try {
	    fontName = argList[1];
	    size = sqNumberFormat.parseInt(argList[2]);
	    currentDataFrame.getPlotPanel().setFontNameAndSize(fontName,size);
	} catch (NumberFormatException e) {
	    reportParseFailure();
	    return false;
        }
	resultString="Plot Font"+setToString+fontName+", "+size;
	return true;
    }

    public boolean commandSetXAxisName(int ignored) {
	usage = "SETXAXISNAME x-axis name label";
	if(!checkEnoughArguments(2))
	    return false;
	makePlotImageVisible();
	String name = argList[1];
	currentDataFrame.getPlotPanel().setXAxisName(name);
	resultString="X-axis name "+setToString+name;
	return true;
    }

    public boolean commandSetYAxisName(int ignored) {
	usage = "SETYAXISNAME y-axis name label";
	if(!checkEnoughArguments(2))
	    return false;
	makePlotImageVisible();
	String name = argList[1];
	currentDataFrame.getPlotPanel().setYAxisName(name);
	resultString="Y-axis name "+setToString+name;
	return true;
    }

    public boolean commmandSetPlotGrid(int ignored) {
	usage = "SETPLOTGRID grid_type";
	if(!checkEnoughArguments(2))
	    return false;
	String gridType = argList[1];
	makePlotImageVisible();
	currentDataFrame.getPlotPanel().setPlotGridType(gridType);
	resultString="Plot Grid"+setToString+gridType;
	return true;
    }

    public boolean commandSetPlotGridColor(int ignored) {
	usage = "SETPLOTGRIDCOLOR grid_color";
	if(!checkEnoughArguments(2))
	    return false;
	String gridColor = argList[1];
	makePlotImageVisible();
	currentDataFrame.getPlotPanel().setPlotGridColor(gridColor);
	resultString="Plot Grid Color"+setToString+gridColor;
	return true;
    }
    
    public boolean commandLogScale(int ignored) {
	makeAppearanceAndImageVisible();
	currentDataFrame.getImagePanel().setLogScale();
	currentDataFrame.getImagePanel().setContourMode(false);
	currentDataFrame.getImagePanel().recalc();
	currentDataFrame.sqReset();	
	resultString="Set Logarithmic Scale";
	return true;
    }
    

    public boolean commandContourScale(int ignored) {
	makeAppearanceAndImageVisible();
	currentDataFrame.getImagePanel().setContourMode(true);
	currentDataFrame.getImagePanel().recalc();
	currentDataFrame.sqReset();
	resultString="Set Contour Scale";
	return true;
    }

    /**
     * After SqData is condensed, the image is recomputed from the new data and the panes are reset
     * before sqReset; for example, "CONDENSE 2" logs "Condensed 2X2".
     */
    public boolean commandCondense(int ignored) {
	usage = "CONDENSE nxn";
	if(!checkEnoughArguments(2))
	    return false;
	    int nxn;
	try {
	    makeAppearanceAndImageVisible();	    
	    nxn = sqNumberFormat.parseInt(argList[1]);
	    currentDataFrame.getSqData().condenseIt(nxn);
	    currentDataFrame.getImagePanel().recalculateWithNewData();
	    currentDataFrame.resetPanes();
	    } catch (NumberFormatException e) {
		reportParseFailure();
		return false;
	      }
	resultString="Condensed "+argList[1]+"X"+argList[1];
	currentDataFrame.sqReset();
	return true;
    }
    

    
    
    // ---- contour commands
    public boolean commandNContour(int ignored) {
	usage = "NCONTOUR number";
	if(!checkEnoughArguments(2))
	    return false;
	int nc;
	try {
	    makeAppearanceAndImageVisible();
	    nc = sqNumberFormat.parseInt(argList[1]);
	    currentDataFrame.getImagePanel().setNContour(nc);
	} catch (NumberFormatException e) {
	    reportParseFailure();
	    return false;
        }
	resultString="Reset Number of Contours";
	return true;
    }

    // --- fit commands
    public boolean commandNModels(int ignored) {
	usage = "NMODELS number_models";
	if(!checkEnoughArguments(2))
	    return false;
	int nmodel;	
	try {
	    	makeFitInterfaceVisible();
	    	nmodel = sqNumberFormat.parseInt(argList[1]);
	    	if(!currentDataFrame.getFitPanel().setNModel(nmodel)) {
		    // A rejected count replaces usage with the reason, so the dispatch loop prints that
		    // after "Usage: ".
		    usage="Cannot set number of models to  to "+nmodel;
		    return false;
		}
		abortWindowToFront();
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
		    return false;
	      	}
	resultString="Define "+argList[1]+" models";
	return true;
    }

    public boolean commandSetModel(int ignored) {
	usage = "SETMODEL model_number model_name";
	if(!checkEnoughArguments(3))
	    return false;
	int nmodel;	
	String modelname;
	try {
	    	makeFitInterfaceVisible();
	    	nmodel = sqNumberFormat.parseInt(argList[1]);
	    	modelname = argList[2];
	    	if(!currentDataFrame.getFitPanel().setNthModel(nmodel,modelname)) {
		    usage="Cannot set model "+nmodel+" to "+modelname;
		    return false;
		}
		abortWindowToFront();
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
		    return false;
	      	}
	resultString="Set model "+argList[1]+" to "+argList[2];
	return true;
	
    }


    public boolean commandConstructModel(int ignored) {
	currentDataFrame.getFitPanel().constructModel();
	resultString="Constructed fit model";
	makeFitInterfaceVisible();
	return true;
    }

    /**
     * Both flags set checkboxes on the fit panel before generateFit(true, true); APPLYFIT below
     * calls generateFit(false, true) and leaves the MPEB box alone.
     */
    public boolean commandDoFit(int ignored) {
	usage = "DOFIT set_mpeb show_submodel";
	if(!checkEnoughArguments(3))
	    return false;
	makeFitInterfaceVisible();
	makePlotPanelVisible();	
	boolean setMPEB = booleanParse(argList[1]);
	currentDataFrame.getFitPanel().setMPEBChecked(setMPEB);
	boolean showSubmodel = booleanParse(argList[2]);
	currentDataFrame.getFitPanel().setSubmodelChecked(showSubmodel);	
	currentDataFrame.getFitPanel().generateFit(true,true);
	abortWindowToFront();
	resultString="Fit to data with mpeb = "+setMPEB;
	return true;
    }

    public boolean commandApplyFit(int ignored) {
	usage = "APPLYFIT  show_submodel";
	if(!checkEnoughArguments(2))
	    return false;
 	makePlotPanelVisible();
	makePlotImageVisible();
	boolean showSubmodel = booleanParse(argList[1]);
	currentDataFrame.getFitPanel().setSubmodelChecked(showSubmodel);	
	currentDataFrame.getFitPanel().generateFit(false,true);
	abortWindowToFront();
	resultString="Apply model to data";
	return true;
    }

 
    public boolean commandFitVersusQ(int ignored) {
	usage = "FITVSQ  fq";
	if(!checkEnoughArguments(2))
	    return false;
	boolean fq = booleanParse(argList[1]);
	// only touch the check box when the value changes
	boolean oldfq = currentDataFrame.getFitPanel().getForceQCheckBox();
	if(fq!=oldfq) currentDataFrame.getFitPanel().setForceQCheckBox(fq);
	resultString="Set Force Q Check Box "+fq;
	return true;
    }
    // ----- end of fit commands

    public boolean commandSetContour(int ignored) {
	// All five values must be integers: contour number, level, and red, green and blue components.
	usage = "SETCONTOUR contour_number val redval greenval blueval";
	if(!checkEnoughArguments(6))
	    return false;
	int nc,val,rv,gv,bv;
	try {
	    makeAppearanceAndImageVisible();
	    nc = sqNumberFormat.parseInt(argList[1]);
	    val = sqNumberFormat.parseInt(argList[2]);
	    rv = sqNumberFormat.parseInt(argList[3]);
	    gv = sqNumberFormat.parseInt(argList[4]);
	    bv = sqNumberFormat.parseInt(argList[5]);	    
	    currentDataFrame.getImagePanel().setContourFields(nc,val,rv,gv,bv);
	} catch (NumberFormatException e) {
	    reportParseFailure();
	    return false;
        }
	resultString="Reset Contour Number "+argList[1];
	return true;
    }

    public boolean commandZoom(int ignored) {
	usage = "ZOOM zoomval";
	if(!checkEnoughArguments(2))
	    return false;
	double zoomval;
	try {
	    makeAppearanceAndImageVisible();
	    zoomval = sqNumberFormat.parseDouble(argList[1]);
	    // A rejected zoom appends SqZoom's message to usage for the failure report.
	    if(!currentDataFrame.getImagePanel().checkSetZoomTo(zoomval)) {
		usage=usage+SqZoom.getZoomMessage();
		return false;
	    }	    
	} catch (NumberFormatException e) {
	    reportParseFailure();
	    return false;
        }
	resultString="Zoom"+setToString+argList[1];
	return true;
    }


    // --- set the azimuthal angle
    public boolean commandAzimuth(int ignored) {
	usage = "AZIMUTH az";
	if(!checkEnoughArguments(2))
	    return false;
	double az;
	try {
		makeImagePanelVisible();
		az = sqNumberFormat.parseDouble(argList[1]);
		currentDataFrame.getSqData().setAzimuth(az);
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
		    return false;
     		   }
	resultString="Tilt Azimuth"+setToString+argList[1];
	currentDataFrame.sqReset();
	return true;
    }


    // --- set the detector azimuthal angle
    public boolean commandDetectorAzimuth(int ignored) {
	usage = "DETECTORAZIMUTH az";
	if(!checkEnoughArguments(2))
	    return false;
	double az;
	try {
		makeImagePanelVisible();
		az = sqNumberFormat.parseDouble(argList[1]);
		currentDataFrame.getSqData().setDetectorAzimuth(az);
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
		    return false;
     		   }
	resultString="2Theta Azimuth"+setToString+argList[1];
	currentDataFrame.sqReset();
	return true;
    }


    // --- set the detector 2Theta
    public boolean commandDetectorTwoTheta(int ignored) {
	usage = "DETECTORTWOTHETA tt";
	if(!checkEnoughArguments(2))
	    return false;
	double tt;
	try {
		makeImagePanelVisible();
		tt = sqNumberFormat.parseDouble(argList[1]);
		currentDataFrame.getSqData().setDetectorTwoTheta(tt);
	    	} catch (NumberFormatException e) {
		    reportParseFailure();
		    return false;
     		   }
	resultString="Detector 2Theta"+setToString+argList[1];
	currentDataFrame.sqReset();
	return true;
    }
    
    /**
     * Reached through the SETMARKERINDEX keyword; the integer index goes to the plot panel's
     * setMarkerSizeIndex.
     */
    public boolean commandMarkerSize(int ignored) {
	usage = "SETMARKERINDEX index";
	if(!checkEnoughArguments(2))
	    return false;
	int in;
	try {
	    makePlotImageVisible();	    
	    in = sqNumberFormat.parseInt(argList[1]);
	    currentDataFrame.getPlotPanel().setMarkerSizeIndex(in);
	} catch (NumberFormatException e) {
	    reportParseFailure();
	    return false;
        }
	resultString="Reset Marker Size";
	return true;
    }

    public boolean commandMarkerType(int ignored) {
	usage = "SETMARKERTYPE markertype";
	if(!checkEnoughArguments(2))
	    return false;
	String markerType;
	makePlotImageVisible();	    
	markerType = argList[1];
	resultString=currentDataFrame.getPlotPanel().setMarkerType(markerType);
	return true;
    }

    public boolean commandExponent(int ignored) {
	usage = "SETINTENSITYEXPONENT exponent";
	if(!checkEnoughArguments(2))
	    return false;
	int in;
	try {
	    makePlotPanelVisible();
	    makePlotImageVisible();	    
	    in = sqNumberFormat.parseInt(argList[1]);
	    currentDataFrame.getPlotPanel().setIntensityExponent(in);
	} catch (NumberFormatException e) {
	    reportParseFailure();
	    return false;
        }
	resultString="Reset x^n exponent";
	return true;
    }

    public boolean commandSetAntiAlias(int ignored) {
	usage = "SETANTIALIAS  antialias";
	if(!checkEnoughArguments(2))
	    return false;
	boolean antialias;
	makePlotPanelVisible();	    
	antialias = booleanParse(argList[1]);
	currentDataFrame.getPlotPanel().setAntiAlias(antialias);
	resultString="Antialias"+setToString+antialias;
	return true;
    }

    public boolean commandShowCursor(int ignored) {
	usage = "SHOWCURSOR sc";
	if(!checkEnoughArguments(2))
	    return false;
	boolean sc;
	makePlotPanelVisible();	    
	sc = booleanParse(argList[1]);
	currentDataFrame.getPlotPanel().setShowCursor(sc);
	resultString="Plot Cursor Display"+setToString+sc;
	return true;
    }

    public boolean commandShowText(int ignored) {
	usage = "SHOWTEXT st";
	if(!checkEnoughArguments(2))
	    return false;
	boolean st;
	makePlotPanelVisible();	    
	st = booleanParse(argList[1]);
	currentDataFrame.getPlotPanel().setShowText(st);
	resultString="Plot Text Display"+setToString+st;
	return true;
    }

    public boolean commandShowEb(int ignored) {
	usage = "SHOWEB ev";
	if(!checkEnoughArguments(2))
	    return false;
	boolean st;
	makePlotPanelVisible();	    
	st = booleanParse(argList[1]);
	currentDataFrame.getPlotPanel().setShowEb(st);
	resultString="Error Bar Display"+setToString+st;
	return true;
    }
    
    
    /**
     * Matches "true" in any letter case only, so "TRUE" gives true, while "yes", "1" or any other
     * text gives false without being reported as an error.
     */
    private boolean booleanParse(String s) {
	if(s.toLowerCase().equals("true")) {
	    return true;
	}
	return false;
    }
    

    /**
     * The cleandone flag makes this run only once; afterwards the reader holds no frame reference
     * for handlers to use.
     */
    @Override
    public void cleanup() {
	if(cleandone) return;
	cleandone=true;
	currentDataFrame=null;
    }


}
