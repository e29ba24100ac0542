/*
 * Writes the currently plotted one-dimensional points to a text file in one of nine formats,
 * chosen either through a shared Swing combo box or by name. All the public exportPlot overloads
 * end in exportPlot(fname, format, anode), which picks a writer for that format. The simple column
 * formats all go through saveOrExportPlot, while CPI, GSAS, PLV and the two profile formats write
 * their own headers and layouts. Some formats first check the data (2θ variable, whole-number
 * counts, whole-centidegree steps) and may open a modal warning dialog whose Continue or Cancel
 * answer decides whether the export goes on. A successful write is logged as an EXPORTPLOT command
 * through the parent frame, and the combos, separator and preferred format are static, so a choice
 * made once carries over to later exporter instances.
 */
import java.awt.GridBagConstraints;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Locale;

import javax.swing.JPanel;

public class PlotExporter {
	dataFrame currentDataFrame;
/**
 * Static and created lazily by the first constructor, so every exporter shares one separator
 * setting.
 */
private static ColumnSeparator columnSeparator;
	private SqPlotVariables plotVariables;
	/**
	 * Number of leading points that were actually plotted; each writer needs more than one of
	 * them.
	 */
	private int pointsToPlot=0;
	/**
	 * Held by reference, so the err values set by saveOrExportPlot and exportAsGSAS are written
	 * into the caller's points.
	 */
	private dataPoint[] dataForActualPlot;
	private boolean withFittingResults=false;
	private dataArray dataArray;
	private static final String crNewLine = "\r\n";
	private static final String exportCanceled = "Export canceled, wrong data ";
	private static final String wrongDataType = exportCanceled + "type";	
	private static final String wrongDataValue = exportCanceled + "values";
	private static final String errWriteData = "Error writing data";
	private static final String noPermissionToOpen = "No permission to open ";
	private static final String dataSavedIn = "Data saved in file ";

	/**
	 * Static combos, built once in startupCombos and reused by every instance and every export
	 * dialog.
	 */
	private static SqJCombo exportCombo;
	private static SqJCombo anodeCombo;
	private static final String CPI = "CPI";
	private static final String CSV = "CSV";
	private static final String GSAS = "GSAS";
	private static final String PLV = "PLV";
	private static final String DBWS = "DBWS";
	private static final String ASCIIPROFILE = "ASCII-PROFILE";
	private static final String ASCII2COLUMN = "ASCII2COLUMN";
	private static final String ASCIISPACE = "ASCIISPACE";
	private static final String ASCIITAB = "ASCIITAB";
	/**
	 * The combo's selected index is used in this array and in exportFormatSuffix alike, so their
	 * entries must stay in the same order.
	 */
	private static final String[] exportFormats = {ASCIISPACE,ASCIITAB,CSV,CPI,GSAS,PLV,DBWS,ASCIIPROFILE,ASCII2COLUMN};
	private static final String plt = "_plot";
	/**
	 * Default file ending for each format by combo index; for example, index 2 (CSV) gives
	 * "_plot.csv".
	 */
	private static final String[] exportFormatSuffix = {plt + ".txt", plt + ".txt",plt+".csv",plt+".cpi",plt+".dat",plt+".plv",plt+".rfl",plt+".pro",plt+".dat",plt+".xml"};
	/**
	 * The first entry is the default anode selected by startupCombos and setDefaults.
	 */
	private static final String[] anodeTypes = {"Cu","Mo","Au","Synch"};
	/**
	 * Last format chosen, kept across instances and put back into the combo when each new exporter
	 * starts.
	 */
	private static String preferredExportFormat;
	private ItemListener exportComboItemListener;
	
	/**
	 * Four-decimal formatter used for x values, errors and model columns; amnEZero below is used
	 * for whole counts and centidegrees.
	 */
	SqNumberFormatter amnEFour =	new SqNumberFormatter(Locale.US,4,-1.e7,1.e7);
	SqNumberFormatter amnEZero =	new SqNumberFormatter(Locale.US,0,-1.e7,1.e7);
	private fitModel[] fitSubModels;
	
	private String howSummedString;
	/**
	 * Record width for GSAS lines, which eightyPad pads or cuts to this length.
	 */
	private static final int FORTRANLENGTH = 80;
	private final String SPACE = " ";
	private final String DSExportOfString = "Datasqueeze Export of ";
	
	/**
	 * Stores the plot data, counts the plotted points, and then makes sure the shared combos and
	 * separator exist.
	 */
	public PlotExporter(	dataFrame parent,	SqPlotVariables plotVars,	dataPoint[] dataPoints, 
							boolean withFitting, dataArray dataArrayIn, String howSummed)	{
		currentDataFrame = parent;
		plotVariables = plotVars;

		pointsToPlot = plotVariables.nDepVar;
		// Only the leading points were plotted; the plot marks the slots after them with a zero count.
		while(pointsToPlot > 0 && dataPoints[pointsToPlot-1].count <= 0)pointsToPlot--;

		dataForActualPlot = dataPoints; 
		withFittingResults = withFitting;
		
		dataArray = dataArrayIn;
		fitSubModels = dataArray.fitSubModels;

		howSummedString = howSummed;
		startupCombos();
// Created only on first use; later constructors keep the existing separator and its selection.
if(columnSeparator == null)columnSeparator = new ColumnSeparator();
	}

	public String getExportType(){	return exportFormats[exportCombo.getSelectedIndex()]; }
	
	/**
	 * Matches the name without regard to case by upper-casing it, so "csv" selects index 2. It
	 * returns false and leaves the combo unchanged for null or an unknown name.
	 */
	public boolean setExportType(String exportThis){
		if(exportThis == null)return false;
		String upperType = exportThis.toUpperCase();
		for(int i = 0;i < exportFormats.length;i++){
			if(upperType.equals(exportFormats[i])){
				exportCombo.setSelectedIndex(i);
				// The text is stored as given, which works because setExportType upper-cases it
				// again when startupCombos reapplies it.
				preferredExportFormat = exportThis;
				return true;
			}
		}
		return false;
	}
		 
	public void setSepString(String sepString){
if(sepString == null)return;
columnSeparator.setSelectedSeparator(sepString);
	}
	
	public String getAnodeType(){
		return anodeCombo.getItemAt(anodeCombo.getSelectedIndex());
	}
	
	/**
	 * Compares in lower case, so "au" selects "Au"; an unknown name leaves the current selection
	 * alone.
	 */
	public void setAnodeType(String type){
		if(type == null)return;
		for(int i = 0;i < anodeTypes.length;i++){
			if(anodeTypes[i].toLowerCase().equals(type.toLowerCase()))anodeCombo.setSelectedIndex(i);
		}
	}
	
	/**
	 * Builds each combo only once. It still reapplies preferredExportFormat on every construction;
	 * while that is null, setExportType returns false and the combo keeps its index.
	 */
	private void startupCombos(){
		if(exportCombo == null){
			exportCombo = new SqJCombo();
			for(int i = 0;i < exportFormats.length;i++)exportCombo.addItem(exportFormats[i]);
		}
		setExportType(preferredExportFormat);
		
		if(anodeCombo == null){
			anodeCombo = new SqJCombo(anodeTypes,null);
			anodeCombo.setSelectedIndex(0);
		}
	}

	/**
	 * Writes one line per plotted point with the columns x, y, then optionally the error, and
	 * then, with fitting, the model, the residual and any sub-model values. It returns a status
	 * message rather than throwing.
	 */
	private String saveOrExportPlot(
										String format, String fname, String separator, 
										boolean withFitting, boolean includeError,
										String header, String lineTerminator){
		if(pointsToPlot <= 1)return "No data plotted in "+fname;
		FileOutputStream fileStream = null;
		BufferedOutputStream oStream;
		
		try{
			fileStream = new FileOutputStream(fname);
			oStream = new BufferedOutputStream(fileStream);
			SqNumberFormatter dataFormatter;
			// With the dialog off, checkValuesFractional returns false as soon as any y lies more
			// than 0.001 from a whole number. For example, y = 12.5 makes every y use four
			// decimals; otherwise y is printed with no decimals.
			if(!checkValuesFractional(format,false)){
				dataFormatter = amnEFour;
				}else{
					dataFormatter = amnEZero;
				}
			// The header is written as is, in the platform default charset, before any data line.
			if(header != null)oStream.write(header.getBytes());
			for(int i = 0;i < pointsToPlot;i++){
				if(dataForActualPlot[i].count <= 0.0)continue; // Do NOT write points that weren't actually plotted!
				String thisLine = amnEFour.format((dataForActualPlot[i].plotx))+separator
											+dataFormatter.format(dataForActualPlot[i].ploty);
				if(includeError){
					// The error is 1/w, or 1 when the weight is not positive; for example, w = 4
					// gives 0.25.
					dataForActualPlot[i].err = 1.;
					if(dataForActualPlot[i].w > 0)dataForActualPlot[i].err =1./dataForActualPlot[i].w;
					thisLine += separator+amnEFour.format(dataForActualPlot[i].err);
				}
				if(withFitting){
					thisLine += separator
											+amnEFour.format((dataForActualPlot[i].plotm))+separator
											+amnEFour.format((dataForActualPlot[i].re));
					// Sub-model columns are added only when they are being shown, with one column
					// for each of the nSubModel values.
					if(dataArray.showSubModels){
						for(int j = 0;j < dataArray.nSubModel;j++){
							thisLine +=	separator+amnEFour.format((dataForActualPlot[i].plotSubmodel[j]));
						}
					}
				}
				thisLine +=  lineTerminator;
				oStream.write(thisLine.getBytes());
			}
			// The buffered stream must be flushed before the file is closed, or the buffered lines
			// are lost.
			closeStreams(fileStream,oStream);			
		}catch( IOException e){
			// On a write failure the underlying file is closed quietly and only the generic error
			// text is returned.
			closeAfterError(fileStream);
			return errWriteData;
		}catch (SecurityException s){
			return noPermissionToOpen+fname;
		}
		// Only a completed write is logged, so the batch replays exports that actually succeeded.
		writeToBatch("EXPORTPLOT \""+fname+"\" "+format);
		return dataSavedIn+fname;
	}

	/**
	 * Shows the save dialog with the format and anode choices. While the dialog is open, changing
	 * the format renames the suggested file with that format's suffix. The listener is removed on
	 * both the cancel path and the success path so that listeners do not build up on the static
	 * combo.
	 */
	public String exportPlot(SqFile sqfile, String suggestedFileName){
		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(10,1));
		panel.add(new SqLabel("     Format","Choose from list of common data file formats"));
		panel.add(exportCombo);
		panel.add(new SqLabel("     Anode", "CPI and PLV formats expect to know the name of the anode type, e.g. Au"));
		panel.add(anodeCombo);panel.add(new SqLabel("          "));
		SqFile file = sqfile;
		String suggestedName = suggestedFileName;
		exportComboItemListener = new ItemListener() {
			public void itemStateChanged(ItemEvent e){ 
				file.resetName(suggestedName, exportFormatSuffix[exportCombo.getSelectedIndex()], null);
			}
		};
		exportCombo.addItemListener(exportComboItemListener);
		
		// A false result means the user cancelled or the file could not be opened; the SqFile
		// error text is passed back.
		if(!sqfile.openWriteFile("Exporting Plot...",panel,suggestedFileName,exportFormatSuffix[exportCombo.getSelectedIndex()])){ 
					String formatResultString = sqfile.errorMessage();
					exportCombo.removeItemListener(exportComboItemListener);
					return formatResultString;
		}
		exportCombo.removeItemListener(exportComboItemListener);		
		// Remembered so that the next exporter opens with the same format selected.
		preferredExportFormat = exportFormats[exportCombo.getSelectedIndex()];
		return exportPlot(	sqfile.getFileName(),exportFormats[exportCombo.getSelectedIndex()],
												anodeCombo.getItemAt(anodeCombo.getSelectedIndex()));
	}
	
	public String exportPlot(String fname){
		return exportPlot(	fname,exportFormats[exportCombo.getSelectedIndex()],
		 										anodeCombo.getItemAt(anodeCombo.getSelectedIndex()));
	}
	
	public String exportPlot(String fname, String formatType){
		return exportPlot(	fname,formatType,
 											anodeCombo.getItemAt(anodeCombo.getSelectedIndex()));
	}
	
	/**
	 * Unlike setExportType, this compares names case-sensitively, so it expects the upper-case
	 * constants. An unmatched name falls through to the unknown-format message.
	 */
	public String exportPlot(String fname, String formatType, String anodeType){
		if(pointsToPlot <= 1)return "No data plotted in "+fname;	
		if(formatType.equals(CPI))return exportAsCpi(fname,anodeType);
		// The tab and space formats carry the error column but no header, and end lines with CR
		// LF.
		if(formatType.equals(ASCIITAB)) return saveOrExportPlot(ASCIITAB,fname,"\t",withFittingResults,true,null,crNewLine);
		if(formatType.equals(ASCIISPACE)) return saveOrExportPlot(ASCIISPACE,fname," ",withFittingResults,true,null,crNewLine);
		if(formatType.equals(CSV))return exportAsCsv(fname);
		if(formatType.equals(GSAS))return exportAsGSAS(fname);
		if(formatType.equals(PLV))return exportAsPLV(fname,anodeType);
		if(formatType.equals(DBWS))return exportAsDBWS(fname);
		if(formatType.equals(ASCIIPROFILE))return exportAsAsciiProfile(fname);
		if( formatType.equals(ASCII2COLUMN) ) return exportAsAsciiTwoColumn(fname);
		return "]]]Format "+formatType+" unknown.";
	}

	public String currentFileSuffix() {
		return exportFormatSuffix[exportCombo.getSelectedIndex()];
		}

	/**
	 * Builds a header row of column names and then uses saveOrExportPlot with "\n" line ends. When
	 * there are too few sub-models to name each column, generic names are used; for example,
	 * nSubModel = 3 with two sub-models gives Fcn0, Fcn1 and Fcn2.
	 */
	private String exportAsCsv(String fname){
		String comma = ",";
		String header = plotVariables.vName + comma + "Counts" +comma + "Err";
		if(withFittingResults){
			header = header.concat(comma + "Model" + comma + "Residual");
			if(dataArray.showSubModels && fitSubModels != null){
				if(fitSubModels.length >= dataArray.nSubModel) {
					for(int j = 0; j < dataArray.nSubModel; j++) {
						header = header.concat(comma + fitSubModels[j].getShortModelName());
					}
				} else {
					for(int j = 0;j < dataArray.nSubModel;j++){
						header = header.concat(comma + "Fcn"+j);
					}
				}
			}
		}
		header = header.concat("\n");
		return saveOrExportPlot(CSV,fname,comma,withFittingResults,true,header,"\n");
	}			

	/**
	 * Writes a fixed header of title, first x, last x, step, anode, wavelength, date, the literal
	 * 1, the optional summation note and SCANDATA. After it comes one y value per line for every
	 * point up to pointsToPlot, without the zero-count skip used in saveOrExportPlot.
	 */
	private String exportAsCpi(String fname, String anodeType){
		// When the variable is not 2θ, a dialog asks the user; Cancel ends the export with the
		// wrong-type message.
		if(!checkIsTwoTheta(CPI))return wrongDataType;
		SqData sqd = currentDataFrame.getSqData();
		SqNumberFormatter dataFormatter;
		if(!checkValuesFractional(CSV,false)){
			dataFormatter = amnEFour;
			}else{
				dataFormatter = amnEZero;
			};
		FileOutputStream fileStream = null;
		BufferedOutputStream oStream;
		try{
			fileStream = new FileOutputStream(fname);
			oStream = new BufferedOutputStream(fileStream);
			oStream.write(new String("SIETRONICS XRD SCAN\r\n").getBytes());
			oStream.write((amnEFour.format(dataForActualPlot[0].plotx ) + crNewLine).getBytes());
			oStream.write((amnEFour.format(dataForActualPlot[pointsToPlot-1].plotx)+crNewLine).getBytes());
			oStream.write((amnEFour.format(plotVariables.dVar)+crNewLine).getBytes());
			oStream.write((anodeType+crNewLine).getBytes());
			oStream.write(	(new SqNumberFormatter(Locale.US,6,-10.,10.).format(sqd.getLambda())	+crNewLine).getBytes());
			String creationDate = sqd.getCreationDate();
			// With no stored creation date, today's date is written in the default locale's date
			// format.
			if(creationDate == null){
				DateFormat dateFormatter = DateFormat.getDateInstance();
				Calendar cal = Calendar.getInstance();
				creationDate = dateFormatter.format(cal.getTime());
			}			
			oStream.write((creationDate+crNewLine).getBytes());
			oStream.write("1\r\n".getBytes());
			if(howSummedString != null) oStream.write((howSummedString+crNewLine).getBytes());  
			oStream.write(new String("SCANDATA\r\n").getBytes());
			for(int i = 0;i < pointsToPlot;i++){
				oStream.write((dataFormatter.format(dataForActualPlot[i].ploty) + crNewLine).getBytes()) ;
			}
			closeStreams(fileStream,oStream);
		}catch( IOException e){
			closeAfterError(fileStream);
			return errWriteData;
		}catch (SecurityException s){
			return noPermissionToOpen+fname;
		}		
		writeToBatch("EXPORTPLOT \""+fname+"\" "+CPI+" "+anodeType);
		return dataSavedIn+fname;
	}
		
	/**
	 * Needs a 2θ variable whose start and step fall on whole centidegrees. It writes 80-character
	 * title records, then a BANK line, then one record per point holding x in centidegrees, y and
	 * the error.
	 */
	private String exportAsGSAS(String fname){
		if(!checkIsTwoTheta(GSAS))return wrongDataType;
		if(!checkIsCentidegrees(GSAS))return wrongDataValue;
		SqData sqd = currentDataFrame.getSqData();
		FileOutputStream fileStream = null;
		BufferedOutputStream oStream;
		try{
			fileStream = new FileOutputStream(fname);
			oStream = new BufferedOutputStream(fileStream);
			oStream.write(eightyPad(sqd.fileName()));
			oStream.write(eightyPad("#Converted by Datasqueeze"));
			String detector = sqd.getDetectorType();
			oStream.write(eightyPad("#Detector Type "+detector));
			String creationDate = sqd.getCreationDate();
			if(creationDate == null){
				DateFormat dateFormatter = DateFormat.getDateInstance();
				Calendar cal = Calendar.getInstance();
				creationDate = dateFormatter.format(cal.getTime());
			}			
			oStream.write(eightyPad("#Measured "+creationDate));
			if(howSummedString != null) oStream.write(eightyPad("#"+howSummedString));
			// The BANK line repeats the point count twice, followed by CONST, the start and step
			// in centidegrees, and the FXYE layout tag.
			String pplotStr = amnEZero.format(pointsToPlot);
			String startAng = toCentidegrees(dataForActualPlot[0].plotx);
			String deltaAng = toCentidegrees(plotVariables.dVar);
			oStream.write(eightyPad("BANK 1 "+pplotStr+" "+pplotStr+" CONST "
								+							startAng+" "+deltaAng+" 0 0 FXYE"));
			for(int i = 0;i < pointsToPlot;i++){
				dataForActualPlot[i].err = 1.;
				if(dataForActualPlot[i].w > 0)dataForActualPlot[i].err =1./dataForActualPlot[i].w;		
				oStream.write(eightyPad( toCentidegrees(dataForActualPlot[i].plotx) + " "
																+ amnEFour.format(dataForActualPlot[i].ploty) +" "
																+ amnEFour.format(dataForActualPlot[i].err) ));
			}
			closeStreams(fileStream,oStream);
		}catch( IOException e){
			closeAfterError(fileStream);
			return errWriteData;
		}catch (SecurityException s){
			return noPermissionToOpen+fname;
		}		
		writeToBatch("EXPORTPLOT \""+fname+"\" "+GSAS+" "+getAnodeType());
		return dataSavedIn+fname;
	}
	
	/**
	 * Turns each line into a fixed record: null becomes blank, anything longer is cut to its first
	 * 80 bytes, shorter text is padded with spaces, and CR LF is added. For example, an
	 * 11-character line gets 69 spaces, for 82 bytes in all.
	 */
	private byte[] eightyPad(String text){
		if(text == null)text = new String(" ");
		if(text.length() > FORTRANLENGTH)text = new String(text.getBytes(),0,FORTRANLENGTH);
		while(text.length() < FORTRANLENGTH)text = text.concat(" ");
		text = text.concat(crNewLine);
		return text.getBytes();
	}
	
	/**
	 * Scales degrees by 100 before formatting with no decimals; for example, 10.25° becomes 1025.
	 */
	private String toCentidegrees(double angle){
		return amnEZero.format(100. * angle);
	}
	
	/**
	 * Writes a "Key= value" header, using "?" wherever the data has no value. The data section
	 * follows, with x and y on each line and y right-aligned to nine characters.
	 */
	private String exportAsPLV(String fname, String anodeType){
		if(!checkIsTwoTheta(PLV))return wrongDataType;
		SqData sqd = currentDataFrame.getSqData();
		String newline = "\n";
		FileOutputStream fileStream = null;
		BufferedOutputStream oStream;
		try{
			fileStream = new FileOutputStream(fname);
			oStream = new BufferedOutputStream(fileStream);
			oStream.write(new String("XPowder diffraction software. PLV file format Ver. 3.0. Exported by "
												+ProgramVersion.getProgramName()+newline).getBytes());
			String sample = sqd.fileName();
			// The sample name takes priority; the data file name is used only when no sample name
			// is set.
			if(sqd.getSampleName() != null)sample = sqd.getSampleName();
			oStream.write(new String("Sample= "+sample+newline).getBytes());
			oStream.write(new String("Site= ?"+newline).getBytes());
			oStream.write(new String("User= "+stringOrQuestion(sqd.getUserName())+newline).getBytes());
			String dateAndTime = sqd.getCreationDate();
			
			String date = null;
			String time = null;
			// The date is the text before the first space and the time is the text after the last
			// space, so any middle words are dropped.
			if(dateAndTime != null){
				dateAndTime = dateAndTime.trim();
				date = dateAndTime; time =dateAndTime;
				date = date.substring(0,date.indexOf(' '));
				if(date != null)date  = date.trim();
				time = time.substring(time.lastIndexOf(' '));
				 if(time != null)time  = time.trim();
			 }
			 oStream.write(new String("Date= "+stringOrQuestion(date)+newline).getBytes());
			 oStream.write(new String("Time= "+stringOrQuestion(time)+newline).getBytes());
			oStream.write(new String("Start 2-theta scan= "+amnEFour.format(dataForActualPlot[0].plotx)+newline).getBytes());				
			oStream.write(new String("End 2-theta scan= "+amnEFour.format(dataForActualPlot[pointsToPlot-1].plotx)+newline).getBytes());
			// The step here is the gap between the first two points, whereas CPI and GSAS use the
			// plot's dVar.
			oStream.write(new String("Step size= "+amnEFour.format((dataForActualPlot[1].plotx-dataForActualPlot[0].plotx))+newline).getBytes());
			oStream.write(new String("Scan mode= Continuous"+newline).getBytes());
			String countingTime = sqd.getCountingTime();
			// Drops the unit word; for example, "40 kV" becomes "40".
			if(countingTime != null)countingTime = unitsRemoved(countingTime);
			oStream.write(new String("Integration time(sec)= "+stringOrQuestion(countingTime)+newline).getBytes());
			oStream.write(new String("Anode= "+anodeType+newline).getBytes());
			oStream.write(new String("Filter= "+stringOrQuestion(sqd.getFilter())+newline).getBytes());
 			oStream.write(new String("Monochromator= "+stringOrQuestion( sqd.getMonochromator())+newline).getBytes());
 			// The one wavelength is written for K-Alpha 1, K-Alpha 2 and K-Beta alike.
 			String lambda = new SqNumberFormatter(Locale.US,6,-10.,10.).format(sqd.getLambda());
 			String equalSpace = "= ";
 			oStream.write(new String("K-Alpha 1"+equalSpace+lambda+newline).getBytes());
 			oStream.write(new String("K-Alpha 2"+equalSpace+lambda+newline).getBytes());
 			oStream.write(new String("Ka2/Ka1 Ratio"+equalSpace+newline).getBytes());
 			oStream.write(new String("K-Beta= "+lambda+newline).getBytes());
			oStream.write(new String("Automatic sampler changer= ?"+newline).getBytes());
			oStream.write(new String("Single Gobel mirror= ?"+newline).getBytes());
			oStream.write(new String("Divergence slit= ?"+newline).getBytes());
			oStream.write(new String("Receiving slit= ?"+newline).getBytes());
			String volts = sqd.getVoltage();
			if(volts != null)volts = unitsRemoved(volts);
			oStream.write(new String("Generator voltage(Kv)= "+stringOrQuestion(volts)+newline).getBytes());
			String amps = sqd.getAmps();
			if(amps != null)amps = unitsRemoved(amps);
			oStream.write(new String("Tube currrent(mA)= "+stringOrQuestion(amps)+newline).getBytes());
			// Starts far below any real count so that the first point always replaces it.
			double maxcounts = -1.e30;
			for(int i = 0;i < pointsToPlot;i++)if(dataForActualPlot[i].ploty > maxcounts)maxcounts = dataForActualPlot[i].ploty;
			oStream.write(new String("Maximun counts= "+amnEZero.format(maxcounts)+newline).getBytes());
			oStream.write(new String("Data "+newline).getBytes());
			SqNumberFormatter dataFormatter;
			// Fractional intensities get one decimal place here, and whole counts get none.
			if(!checkValuesFractional(PLV,false)){
				dataFormatter = new SqNumberFormatter(Locale.US,1,-10.,10.);
				}else{
					dataFormatter = amnEZero;
				}
			for(int i = 0;i < pointsToPlot;i++){
				oStream.write(	(amnEFour.format(dataForActualPlot[i].plotx)+" "+
												frontPad(dataFormatter.format(dataForActualPlot[i].ploty),9)+newline)
														.getBytes());
			}
			closeStreams(fileStream,oStream);
		}catch( IOException e){
			closeAfterError(fileStream);
			return errWriteData;
		}catch (SecurityException s){
			return noPermissionToOpen+fname;
		}		
		writeToBatch("EXPORTPLOT \""+fname+"\" "+PLV+" "+getAnodeType());
		return dataSavedIn+fname;
	}
	
	/**
	 * Keeps only the first space-separated word after trimming; a value with no space is returned
	 * whole.
	 */
	private String unitsRemoved(String value){
		if(value == null)return null;
		value = value.trim();
		int unitsStart = value.indexOf(' ');
		if(unitsStart < 0)return value;
		return value.substring(0,unitsStart);
	}
	
	private String stringOrQuestion(String text){
		if(text == null) return "?";
		return text;
	}
	
	/**
	 * Right-aligns text in a field of the given width, cutting longer text to its leftmost
	 * characters. For example, "123" at width 7 becomes four spaces followed by "123": the loop
	 * starts with one space and adds width-oldLen-1 more.
	 */
	private String frontPad(String text, int width){
		int oldLen = text.length();
		if(oldLen > width)return text.substring(0,width);
		if(oldLen == width)return text;
		String space = new String(" ");
		String padded = space;
		for(int i = 1;i < width-oldLen;i++)padded = padded.concat(space);
		return padded.concat(text);
	}
	
private String exportAsDBWS(String fname){
	return exportAsProfile(fname,DBWS);
}

private String exportAsAsciiProfile(String fname){
	return exportAsProfile(fname,ASCIIPROFILE);
}

/**
 * Writes a three-line "#" header, then x and y separated by ", ", with no error or fitting columns
 * whatever the plot holds.
 */
private String exportAsAsciiTwoColumn(String fname){
	SqData sqd = currentDataFrame.getSqData();
	String header = "#Datasqueeze Export of " + sqd.fileName() + crNewLine;
	header += "#Created  " + sqd.getCreationDate() + crNewLine;
	header += "#Collection time   " + sqd.getCountingTime() + crNewLine;
	return saveOrExportPlot(ASCII2COLUMN,fname,", ",false,false,header,crNewLine);
}

	/**
	 * Needs 2θ and whole-number counts, and here the count check may show its dialog. The header
	 * line holds start, step and end, each right-aligned to 7; DBWS adds a label after them. The
	 * counts follow, rounded, eight per line.
	 */
	private String exportAsProfile(String fname, String format){
		if(!checkIsTwoTheta(format))return wrongDataType;
		if(!checkValuesFractional(format,true))return wrongDataType;
		SqNumberFormatter amnEThree = new SqNumberFormatter(Locale.US,3,-10.,10.);
		FileOutputStream fileStream = null;
		BufferedOutputStream oStream;
		try{
			fileStream = new FileOutputStream(fname);
			oStream = new BufferedOutputStream(fileStream);
			String header = frontPad(amnEThree.format(dataForActualPlot[0].plotx),7) +" ";
			header += frontPad( amnEThree.format(dataForActualPlot[1].plotx-dataForActualPlot[0].plotx),7)+" ";				
			header += frontPad(amnEThree.format(dataForActualPlot[pointsToPlot-1].plotx),7) +" ";
			if(format.equals(DBWS))									header += "Datasqueeze"+"_"+"Converted";
header += crNewLine;
			oStream.write(header.getBytes());

			int pointsPerLine = 8;
			// For example, 20 points give lines of 8, 8 and 4 values; jstop is clamped so the last
			// line stops at the final point.
			for(int i = 0; i < pointsToPlot; i += pointsPerLine){
				int jstop = i+pointsPerLine;
				if(jstop >= pointsToPlot)jstop = pointsToPlot;
			for(int j = i; j < jstop-1; j++){
				// floor(0.5 + y) rounds halves up, so 12.5 is written as 13 and 12.4 as 12.
				oStream.write (	( frontPad(amnEZero.format(Math.floor(0.5+dataForActualPlot[j].ploty)),7)
							+" ").getBytes());
				}		
				// The last value on each line ends with CR LF instead of a trailing space.
				oStream.write(	( frontPad(amnEZero.format(Math.floor(0.5+dataForActualPlot[jstop-1].ploty)),7)
							+crNewLine).getBytes());
			}
			closeStreams(fileStream,oStream);
		}catch( IOException e){
			closeAfterError(fileStream);
			return errWriteData;
		}catch (SecurityException s){
			return noPermissionToOpen+fname;
		}		
		writeToBatch("EXPORTPLOT \""+fname+"\" "+format+" "+getAnodeType());
		return dataSavedIn+fname;
	}		

	/**
	 * Set by the warning dialog's buttons and read once the modal dialog returns.
	 */
	private boolean acceptBadVariable=false;
	
	/**
	 * Returns true for a 2θ variable; otherwise it returns whatever the user picks in the warning
	 * dialog.
	 */
	private boolean checkIsTwoTheta(String selectedFormat){
		if(plotVariables.isTwoTheta())return true;
		return warningMessage(selectedFormat,"2Theta");
	}
			
	private boolean warningMessage(String selectedFormat, String neededFormat){
		String warnTitle = "Variables Incompatible";
		String expectation = selectedFormat + " format expects the independent variable to be " + neededFormat;
		String found = "You chose "+plotVariables.vName+" instead!";
		return displayWarnDialog(warnTitle,expectation,null,found);
	}
	
	/**
	 * Returns true when every y lies within 0.001 of a whole number. At the first fractional point
	 * it either returns false silently or shows that point's index and value and returns the
	 * user's choice, so true means "integers or accepted".
	 */
	private boolean checkValuesFractional(String selectedFormat, boolean disPlayWarningDialog){
		for(int i = 0; i < pointsToPlot;i++){
			if(bigFractionalValue(dataForActualPlot[i].ploty)){ 
				if(!disPlayWarningDialog)return false;
				String warnTitle = "Fractional intensities";
				String expect1 = selectedFormat + " format expects intensities to be ";				
				String expect2 = "     integer number of counts";
				String found = 	"You have I(" + i + ") = " 
								+ amnEFour.format(dataForActualPlot[i].ploty);
				return displayWarnDialog(warnTitle,expect1,expect2,found);
			}
		}
		return true;
	}
	
	/**
	 * Measures the distance to the nearest whole number; for example, 3.0004 is within tolerance
	 * (false) and 3.4 is not (true).
	 */
	private boolean bigFractionalValue(double value){
		double remainder = Math.abs(value - Math.floor(value+0.5));
		if(remainder < 0.001) return false;
		return true;
	}
	
	/**
	 * Checks both the first x and the step. If either is off a whole centidegree, the user decides
	 * whether to go on.
	 */
	private boolean checkIsCentidegrees(String selectedFormat){
		if(onCentidegreeBoundary(dataForActualPlot[0].plotx)
		&& onCentidegreeBoundary(plotVariables.dVar)){
			return true;
		}
		String warnTitle = "Bad Angles";
		String expect1 = selectedFormat + " format expects 2theta_0 "+ 
								"and increment to be";
		String expect2 = "     integer number of centidegrees";
		String found = "You have 2theta_0 = " + amnEFour.format(dataForActualPlot[0].plotx)+
										" and Delta = " + amnEFour.format(plotVariables.dVar);
		return displayWarnDialog(warnTitle,expect1,expect2,found);
	}
	
	/**
	 * Works on the absolute value times 100. For example, 10.25 gives 1025 and passes, while
	 * 10.255 gives 1025.5 and fails.
	 */
	private boolean onCentidegreeBoundary(double value){
		double valcent = Math.abs(100.*value);
		double valround = Math.floor(0.5+ valcent);
		if(Math.abs(valcent - valround) > 0.001) return false;
		return true;
	}
	
	private GridJDialog warningDialog;
	
	/**
	 * Lays out spacer columns 0 and 4, puts the messages in columns 1 to 3 one row each, and
	 * places Cancel and Continue on the next row. It returns the flag set by whichever button
	 * closed the modal dialog.
	 */
	private boolean displayWarnDialog(String warnTitle, String expect1, String expect2, String found){
		warningDialog = new GridJDialog(currentDataFrame, warnTitle,true);
		warningDialog.setFill(GridBagConstraints.BOTH);
		warningDialog.setWeight(1.,1.);
		warningDialog.setInsets(GridJDialog.standardInsets);
		int rownumber = 0;
		warningDialog.addComponentAtPositionAndWidth(new SqLabel("  "),0,rownumber,1);
		warningDialog.addComponentAtPositionAndWidth(new SqLabel("  "),4,rownumber,1);
		warningDialog.addComponentAtPositionAndWidth(new SqLabel(expect1),1,rownumber++,3);
		if(expect2 != null)	warningDialog.addComponentAtPositionAndWidth(new SqLabel(expect2),1,rownumber++,3);
		warningDialog.addComponentAtPositionAndWidth(new SqLabel(found),1,rownumber++,3);
		SqJButton cancelBut = new SqJButton("Cancel","Cancel export and try again.");
		warningDialog.addComponentAtPositionAndWidth(cancelBut,1,rownumber,1);
		ActionListener cancelAction = new ActionListener() {
											public void actionPerformed(ActionEvent e){
												acceptBadVariable = false;
												warningDialog.removeAll();
												warningDialog.dispose();
											}
										};
		cancelBut.addActionListener(cancelAction);
		SqJButton continueBut = new SqJButton("Continue","It's OK, I think I know what I am doing.");
		warningDialog.addComponentAtPositionAndWidth(continueBut,2,rownumber,1);
		ActionListener continueAction = new ActionListener() {
											public void actionPerformed(ActionEvent e){
												acceptBadVariable = true;
												warningDialog.removeAll();
												warningDialog.dispose();
											}
										};
		continueBut.addActionListener(continueAction);
		warningDialog.addSpaceAtBottom();
		warningDialog.setSize(FramePositionRepository.plotWarningDialogSize);
		warningDialog.setLocationRelativeTo(currentDataFrame);
		warningDialog.setVisible(true); //That statement doesn't return to here until the user has dismissed the dialog!
		// The listeners are removed after the dialog closes so the buttons hold no reference back
		// to this exporter.
		cancelBut.removeActionListener(cancelAction);
		continueBut.removeActionListener(continueAction);
		return acceptBadVariable;
	}

	public String getSeparatorString(){ return columnSeparator.getCurrentSeparatorString();}

/**
 * Resets the shared separator and the anode choice to their defaults; the export format is left as
 * it is.
 */
public void setDefaults(){
setSepString(columnSeparator.getDefaultSeparatorString());
anodeCombo.setSelectedIndex(0);
	}

	protected void writeToBatch(String s){
		currentDataFrame.writeToBatch(s);
	}
	
	/**
	 * Flushes and closes the buffered stream and then closes the file stream, so the buffered
	 * bytes reach the file before it is released.
	 */
	private void closeStreams(FileOutputStream fileStream,BufferedOutputStream bufferedStream) throws IOException, SecurityException{  
	bufferedStream.flush();
	bufferedStream.close();
	fileStream.close();
	}

	/**
	 * Closes quietly after a failure; a null stream means the file was never opened.
	 */
	private void closeAfterError(FileOutputStream fileStream){
		if(fileStream == null)return;
		try{
			fileStream.close();
		}catch(IOException ignored){
		}
	}


	private boolean cleandone = false;
		
	/**
	 * Runs only once, releasing the frame, plot data and listener, while the static combos and
	 * separator stay for later exporters.
	 */
	public void cleanup() {
		if(cleandone)return;
		cleandone = true;
		currentDataFrame = null;
		plotVariables=null;
		dataForActualPlot = null;
		dataArray = null;
		exportComboItemListener=null;
		fitSubModels = null;
	}

	
}
