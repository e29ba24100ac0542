/**
 * Holds only public static final String constants: quoting tokens, upper-case command keywords,
 * and a few mixed-case labels and unit suffixes for composing readable text. The class has no
 * methods and no mutable state, so callers refer to the fields directly.
 */
class BatchNames {
	/**
	 * These quoting tokens fit together. For example, Startescape + a + Quotequote + b + Endescape
	 * produces ` "a" "b" ` with single spaces outside the quotes.
	 */
	public static final String Space=" ";
	public static final String Startescape = " \"";
	public static final String Endescape  = "\" ";
	public static final String Quotequote = "\" \"";

    /**
     * Upper-case keywords start here. A keyword's value does not always match its field name:
     * MakeThreeDPlot is "MAKE3DIMAGE", Fitversusq is "FITVSQ", Imagerecalculable is
     * "IMAGEAUTORECALCENABLE". Match on the string value, not the field name.
     */
    public static final String Comment="COMMENT";
	public static final String SetFitParameter="SETFITPARAMETER";
    public static final String Beamcen="BEAMCEN";
    public static final String Zoomcen="ZOOMCEN";
    public static final String Twothearange="TWOTHETARANGE";
    public static final String Print="PRINT";  
    public static final String Savedata="SAVEDATA";
    public static final String Savedataastiff="SAVEDATAASTIFF";
    public static final String Savedataasmatlab = "SAVEDATAASMATLAB";
    public static final String Saveplot="SAVEPLOT";
    public static final String Exportplot="EXPORTPLOT";
    public static final String Selectregion="SELECTREGION";
    public static final String Plot="PLOT";
    public static final String Axisrange="AXISRANGE";
    public static final String Dezing="DEZING";
    public static final String Lambda="LAMBDA";
    public static final String Length="LENGTH";
    public static final String Chioffset="CHIOFFSET";
    public static final String Calcstatistics="CALCSTATISTICS";
    public static final String Savestatistics="SAVESTATISTICS";
    public static final String Savefitparameters="SAVEFITPARAMETERS";
    public static final String Numstatbins="NUMSTATBINS";
    public static final String Setstatbin="SETSTATBIN";
    public static final String Qrange="QRANGE";
    /**
     * Unlike the keywords around them, samDetDist and the following Detector, Pixel and unit
     * fields are mixed-case text with spaces and parentheses.
     */
    public static final String samDetDist="Sample-to-Detector Distance";
    public static final String detectorString="Detector ";
    public static final String Diameter="DIAMETER";
    public static final String DetectorDiameter="Detector Diameter";
    public static final String DetectorWidth="Detector Width";
    public static final String DetectorDiagonal="Detector Diagonal";
    public static final String DetectorSize="Detector Size";
    /**
     * Unit suffixes begin with a space so they can be appended directly. For example,
     * DetectorDiameter + Centimeters gives "Detector Diameter (cm)".
     */
    public static final String Centimeters=" (cm)";
    public static final String Pixelsize="PIXELSIZE";
    public static final String PixelSizeSpace="Pixel Size";
    public static final String Microns=" (microns)";
    /**
     * ifKnown and setString are fragments for building labels. For example, setString +
     * PixelSizeSpace + Microns gives "Set Pixel Size (microns)".
     */
    public static final String ifKnown=" If Known";
    public static final String setString="Set ";
    public static final String Readfile="READFILE";
    public static final String Readin="READIN";
    public static final String Rotate="ROTATE";
    public static final String Fliphorizontal="FLIPHORIZONTAL";
    public static final String Flipvertical="FLIPVERTICAL";
    public static final String Smooth="SMOOTH";
    public static final String Horizsym="HORIZSYM";
    public static final String Vertsym="VERTSYM";
    public static final String Invertsym="INVERTSYM";
    public static final String Tilt="TILT";
    public static final String Saveimage="SAVEIMAGE";
    public static final String Savepolarimage="SAVEPOLARIMAGE";
	/**
	 * The keywords from here on continue the same upper-case pattern. Each value is unique except
	 * where noted by name, so a value can be compared directly against an incoming token.
	 */
	public static final String Saveplotimage="SAVEPLOTIMAGE";
	public static final String Setcolor="SETCOLOR";
	public static final String Recalcimage="RECALCIMAGE";
	public static final String Maxvalue="MAXVALUE";
    public static final String Minvalue="MINVALUE";
    public static final String Contrast="CONTRAST";
    public static final String Polarmaxvalue="POLARMAXVALUE";
    public static final String Polarminvalue="POLARMINVALUE";
    public static final String Linearscale="LINEARSCALE";
    public static final String Logscale="LOGSCALE";
    public static final String Contourscale="CONTOURSCALE";
    public static final String Condense="CONDENSE";
	public static final String Ncontour="NCONTOUR";
	public static final String NModels = "NMODELS";
	public static final String Setmodel="SETMODEL";
	public static final String Constructmodel="CONSTRUCTMODEL";

	public static final String Dofit="DOFIT";
	public static final String Applyfit="APPLYFIT";
	public static final String Setcontour="SETCONTOUR";
	public static final String Zoom="ZOOM";
	public static final String Detectorazimuth="DETECTORAZIMUTH";
	public static final String Azimuth="AZIMUTH";
	public static final String Detectortwotheta="DETECTORTWOTHETA";
	public static final String Setmarkerindex="SETMARKERINDEX";
	public static final String Setmarkertype="SETMARKERTYPE";
	public static final String Setintensityexponent="SETINTENSITYEXPONENT";
	public static final String Setantialias="SETANTIALIAS";
	public static final String Fileswap="FILESWAP";
	public static final String Setgrid="SETGRID";
	public static final String Saveoverlay="SAVEOVERLAY";
	/**
	 * The field name says ThreeDPlot, but the value is "MAKE3DIMAGE"; the neighbouring Save3Dimage
	 * uses "SAVE3DIMAGE".
	 */
	public static final String MakeThreeDPlot="MAKE3DIMAGE";
	public static final String Save3Dimage="SAVE3DIMAGE";
	public static final String Writefilename="WRITEFILENAME";
	public static final String Gridincrements="GRIDINCREMENTS";
	public static final String Forcegrid="FORCEGRID";
	public static final String Import1d="IMPORT1D";
	public static final String Initializemovie="INITIALIZEMOVIE";
	public static final String Addmovieframe="ADDMOVIEFRAME";
	public static final String Playmovie="PLAYMOVIE";
	public static final String Savemovie="SAVEMOVIE";
	public static final String Nmask="NMASK";
	public static final String Mask="MASK";
	public static final String Applymask="APPLYMASK";
	public static final String Importmask="IMPORTMASK";
	public static final String Setshowmask="SETSHOWMASK";
	/**
	 * This is the only keyword value that begins with a digit ("2DFFT"), while its field name
	 * spells the digit out.
	 */
	public static final String Twodfft="2DFFT";
	public static final String Imagedisplayenable="IMAGEDISPLAYENABLE";
	/**
	 * The value adds "AUTO" and "ENABLE", which the field name Imagerecalculable does not show.
	 */
	public static final String Imagerecalculable="IMAGEAUTORECALCENABLE";
	public static final String Setlinewidth="SETLINEWIDTH";
	public static final String Setplotfont="SETPLOTFONT";
	public static final String Showcursor="SHOWCURSOR";
	public static final String Showtext="SHOWTEXT";
	public static final String Showeb="SHOWEB";
	public static final String Setplotgrid="SETPLOTGRID";
	public static final String Setplotgridcolor="SETPLOTGRIDCOLOR";
	public static final String Retrieveinstrumentparameters="RETRIEVEINSTRUMENTPARAMETERS";
	public static final String Saveinstrumentparameters="SAVEINSTRUMENTPARAMETERS";
	public static final String Waxsmode="WAXSMODE";
	/**
	 * The value is the abbreviation "FITVSQ", not a spelled-out "FITVERSUSQ".
	 */
	public static final String Fitversusq="FITVSQ";
	public static final String SetCosineAB="SETCOSINEAB";
	public static final String MultiplySinTheta="MULTIPLYSINTHETA";
	public static final String MultiplySinTTheta="MULTIPLYSINTTHETA";
	public static final String AppendToFile="APPENDTOFILE";
	public static final String SetXAxisName="SETXAXISNAME";
	public static final String SetYAxisName="SETYAXISNAME";
	public static final String RestoreDefaultImageValues="RESTOREDEFAULTIMAGEVALUES";
	public static final String SaveFitEnvironment="SAVEFITENVIRONMENT";
	public static final String RestoreFitEnvironment="RESTOREFITENVIRONMENT";
	public static final String ShowScaleBar="SHOWSCALEBAR";
	public static final String MakePolarImage="MAKEPOLARIMAGE";
	public static final String SetFiberBeta="SETFIBERBETA";
	public static final String EnableFiberMode="ENABLEFIBERMODE";
	public static final String ApplyFraserCorrection="APPLYFRASERCORRECTION";

	/**
	 * The field name says ChiOffset, but the value is "SETFIBEREQUATOR". It is distinct from
	 * Chioffset, whose value is "CHIOFFSET".
	 */
	public static final String FraserChiOffset="SETFIBEREQUATOR";
	public static final String Quit="QUIT";
	// Flat-field related commands
	public static final String StartFlatField="STARTFLATFIELD";
	/**
	 * The flat-field keywords share the FLATFIELD stem, except ApplyCorrection, whose value
	 * "APPLYFLATFIELDCORRECTION" has the stem only in the string.
	 */
	public static final String CalculateFlatField="CALCULATEFLATFIELD";
	public static final String ResetFlatField="RESETFLATFIELD";
	public static final String SaveFlatField="SAVEFLATFIELD";
	public static final String ApplyCorrection="APPLYFLATFIELDCORRECTION";
	
}
