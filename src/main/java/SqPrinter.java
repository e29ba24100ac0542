import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.text.AttributedCharacterIterator;
import java.text.AttributedString;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

import javax.swing.WindowConstants;

public class SqPrinter implements Printable {
	private SqImage imagePanel;
	private SqPlotImage plotImagePanel;
	private SqData sqdata;
	/**
	 * Static, so the layout chosen in pageSetUp is shared by every SqPrinter; it stays null until
	 * a page setup or the first print.
	 */
	private static PageFormat pageformat = null;
	private String printText = "";
	private String printTitle = "";
	private String title = "";
	private boolean printCanceled = false;
	private dataFrame sqParent;
	private static final int MAXIMUMSTRINGARRAYSIZE = 100;
	
	//used to set-up the page
	public void pageSetUp() {
		PrinterJob printJob = PrinterJob.getPrinterJob();
		// pageDialog returns the page it was given, unchanged, when the user cancels, so
		// pageformat is never null afterwards.
		pageformat = printJob.pageDialog(printJob.defaultPage());
	}
	
	//client should call pageSetUp prior to calling printThePage.
	//printThePage will ask for additional information and then print.
	//this class remembers the pageformat that is set up on the fly during pageSetUp
	public void printThePage(SqImage ip, SqPlotImage plp, SqData sqd,
			String ti, String userString, int printType, dataFrame parent){
		
		//set up some members
		imagePanel = ip;
		plotImagePanel = plp;
		sqdata = sqd;
		title = ti;
		sqParent = parent;
		
		showLog("Printing");
		// The cancel and close handlers set this flag, so it must be cleared before the dialog
		// opens.
		printCanceled = false;
		// With a null userString this shows the dialog, and the cancel check below relies on it
		// blocking until the dialog closes.
		setUpTextAndPrintType(userString, printType);
		if (printCanceled) {
			showRedLog("Print canceled");
			return;
		}

		//The following is the printing stuff:
		PrinterJob printJob = PrinterJob.getPrinterJob();
		
		//Initialise the print job with the pageformat stored as a member variable
		if (pageformat==null) pageformat = printJob.defaultPage();
		else printJob.defaultPage(pageformat);
		
		printJob.setPrintable(this,pageformat);
		
		if (printJob.printDialog()) {
			try {
				printJob.print();
				String choicestr = (new PageType()).getPageDescription();
				showLog (new StringBuilder("Printed").append(choicestr).toString());
				writeToBatch (new String(new StringBuilder("PRINT ").append(choicestr).toString()).toUpperCase());
			} catch (Exception ex) {
				showRedLog("Print error");
			}
		} else showRedLog("Printing Aborted");
	}
	
	private void setUpTextAndPrintType (String userString, int printType) {
		Date date = Calendar.getInstance().getTime();
		String startingInfoText = new StringBuilder("\n")
			.append(sqdata.filePrintInfo())
			.append("\nData Analyzed ")
			.append(DateFormat.getDateInstance().format(date))
			.append(" ")
			.append(DateFormat.getTimeInstance().format(date))
			.toString();
		// A non-null userString skips the dialog: the window title is used as it is and printType
		// picks the page layout.
		if (userString !=null) {
			//text to print and print type has already been set, just copy window title.
			printTitle = title;
			printText = new StringBuilder(userString).append(startingInfoText).toString();
			PageType.setSelectedPrintChoice(printType);
		} else {
			showTextDialogBox (startingInfoText);
		}
	}
	
	//allows user to modify text hilights before printing.
	private void showTextDialogBox(String startingText) {
		printText = startingText;
	    final GridJDialog textDialog = new GridJDialog (new Frame(), "Set Up Printing", true);
	    textDialog.setFill(GridBagConstraints.HORIZONTAL);
	    textDialog.setLocation(50,50);
	    textDialog.setInsets(GridJDialog.standardInsets);	
	    //label at the top of the interactive page
	    SqLabel titleLabel = new SqLabel("Modify Title If Desired", "This title will appear at the top of the page");
	    textDialog.addComponentAtPositionAndWidth(titleLabel, 0, 0, 2);
	    //text area next
	    final SqTextArea titleArea = new SqTextArea(title,
	    		FramePositionRepository.printWidthForText, FramePositionRepository.printHeightForTitle,
	    		SqFont.titleFont);
	    textDialog.addComponentAtPositionAndWidth(titleArea, 0, 1, 3);
	    //label for text to summarize hits at the main portion of the page
	    SqLabel enterLabel = new SqLabel("Modify Or Add Text If Desired", "This text will appear on the summary page");
	    textDialog.addComponentAtPositionAndWidth(enterLabel, 0, 2, 2);
	    //text area for the summary
	    final SqTextArea textarea = new SqTextArea(printText,
	    		FramePositionRepository.printWidthForText, FramePositionRepository.printHeightForSummaryText,
	    		SqFont.medFont);
	    textDialog.addComponentAtPositionAndWidth(textarea, 0, 3, 4);
	    //pick a subset of the image or image plus plot.
	    textDialog.addComponentAtPositionAndWidth(PageType.getJCombo(), 0, 4, 2);
	    //done button
	    SqJButton doneBut = new SqJButton ("Done", "Click here when finished modifying text");
	    textDialog.addComponentAtPositionAndWidth(doneBut, 2, 4, 1);
	    doneBut.addActionListener (new ActionListener() {
	    	public void actionPerformed (ActionEvent e) {
	    		// Only Done copies the edited text; Cancel or closing the window leaves printTitle
	    		// and printText unchanged.
	    		printText = textarea.getText();
	    		printTitle = titleArea.getText();
	    		textDialog.removeAll();
	    		textDialog.dispose();
	    	}
	    });
	  //cancel button
	    SqJButton cancelBut = new SqJButton ("Cancel", "Cancel printing");
	    textDialog.addComponentAtPosition(cancelBut, 3, 4);
	    cancelBut.addActionListener (new ActionListener() {
	    	public void actionPerformed (ActionEvent e) {
	    		printCanceled = true;
	    		textDialog.removeAll();
	    		textDialog.dispose();
	    	}
	    });
	    // Closing the window must count as a cancel, so the default close action is replaced by
	    // the listener below.
	    textDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
	    textDialog.addWindowListener (new WindowAdapter() {
	    	public void windowClosing (WindowEvent we) {
	    	   printCanceled = true;
	    	   textDialog.removeAll();
	    	   textDialog.dispose();
	    	}
	   });
	   textDialog.addSpaceAtBottom();
	   textDialog.setSize(FramePositionRepository.textDialogSize);
	   textDialog.setVisible(true);
	   textDialog.getOwner().dispose();
   }
	/**
	 * Holds at most 100 lines; paragraphParse drops any text beyond that.
	 */
	private String [] stringArray = new String [MAXIMUMSTRINGARRAYSIZE]; //used for Paragraph Parsing
	/***************************************************************************
	**
	**
	** Class Printable Listener.
	**
	** Prints the title, image, summary text and plot
	**
	***************************************************************************/
	public int print (Graphics g, PageFormat pf, int pi) throws PrinterException {
		// Everything fits on one page, so any page index past 0 ends the job.
		if (pi >=1) return Printable.NO_SUCH_PAGE;
		Graphics2D g2 = setUpGraphicsStuff(g);
		// The printing system may call print more than once for the same page; a fresh PageType
		// restarts the layout cursor at the top each time.
		PageType pt = new PageType();
		pt.setPageFormat(pf);
		if (printTitle.length() > 0) printTheTitle (g2, pt);
		else showRedLog("Zero length title not printed");
		int imageHeight = pt.getImageHeight();
		if (pt.shouldIDrawImage()) {
			printTheImage(g, pt, imageHeight);
		}
		// Drawing the image never advances Y, so getCurrentY is still the image top; e.g. a top of
		// 100 and imageHeight 300 give a limit of 360 for summary text and for where the plot
		// starts.
		double bottomOfImage = pt.getCurrentY() + imageHeight - 40.0;
		if (pt.shouldIDrawSummary()) {
			printTheSummary(g2, pt, bottomOfImage); //printed text summary
		}
		if (pt.shouldIDrawPlot()) {
			printThePlot (g2, pt, bottomOfImage);
		}
		return Printable.PAGE_EXISTS;
	}
	//Graphics2D allows for high quality drawing, make sure its on.
	private Graphics2D setUpGraphicsStuff (Graphics g) {
		Graphics2D g2 = (Graphics2D)g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
		g2.setPaint(Color.black);
		return g2;
	}
	//Gets required positions and sizes. Writes text at the tope of the page.
	private void printTheTitle (Graphics2D g2, PageType pt) {
		Font titleFont = SqFont.titleFont;
		g2.setFont(titleFont);
	    FontMetrics titleFontMetrics = g2.getFontMetrics(titleFont);
	    // 1.3 times the font height leaves room below the title; a height of 20 gives 26.
	    double textHeight = 1.3*titleFontMetrics.getHeight();
	    double textwidth = titleFontMetrics.stringWidth(printTitle);
	    // Centers the title; a page width of 500 and a text width of 200 give an offset of 150. A
	    // title wider than the page gives a negative offset.
	    double textOffSet = (pt.getTotalAvailableWidth() - textwidth) / 2.;
	    pt.advanceXY(textOffSet,textHeight);
	    g2.drawString (printTitle, pt.getCurrentX(), pt.getCurrentY());
	    // Negating the offset returns X to the left edge while Y moves down another line below the
	    // title.
	    pt.advanceXY(-textOffSet,textHeight);
	}
	//Gets latest scaled image, draws it to Graphics g.
	private void printTheImage (Graphics g, PageType pt, int imageHeight) {
		Image im = imagePanel.getScaledImage();
		if (im != null) {
			try {
		    	    // Drawn as a square of side imageHeight, whatever the proportions of the
		    	    // scaled image.
		    	    g.drawImage(im, (int)(pt.getCurrentX()), (int)(pt.getCurrentY()),imageHeight,imageHeight, null);
			} catch (Exception e) {
				showRedLog ("Error when printing false color image");
			}
		}
	}
	//Parses a printText, breaks it into shorter printable strings, writes them to the page.
	private void printTheSummary (Graphics2D g2, PageType pt, double bottomOfImage) {
		pt.setXForSummary(); //move to upper left corner of possibly blocked off left half of the page
		Font textFont = SqFont.smallFont;
		g2.setFont(textFont);
	    FontMetrics textFontMetrics = g2.getFontMetrics(textFont);
	    int nStringArray = paragraphParse (printText, textFontMetrics, pt.getWidthForSummary());
	    for (int i=0; i< nStringArray; i++) {
	    	// A line of only spaces trims to empty and just advances one line height; blank lines
	    	// from paragraphParse arrive as " " and go through the layout path.
	    	if (stringArray[i].length() > 0) {
	    		// a nonzero length string, write the lines onto the page:
	    		AttributedString str = new AttributedString(stringArray[i]);
	    		str.addAttribute(TextAttribute.FONT, textFont);
	    		AttributedCharacterIterator paragraph = str.getIterator();
	    		FontRenderContext frc = g2.getFontRenderContext();
	    		int paragraphStart = paragraph.getBeginIndex();
	    		int paragraphEnd = paragraph.getEndIndex();
	    		LineBreakMeasurer lineMeasurer = new LineBreakMeasurer(paragraph, frc);
	    		lineMeasurer.setPosition(paragraphStart);
	    		while (lineMeasurer.getPosition() < paragraphEnd) {
	    			TextLayout layout = lineMeasurer.nextLayout((int)pt.getWidthForSummary());
	    			pt.advanceXY(0., layout.getAscent());
	    			// This check comes after the ascent step but before drawing, so a line whose
	    			// baseline would reach bottomOfImage is never drawn; setting i also ends the
	    			// outer loop once the while loop breaks.
	    			if (pt.getCurrentY() >= bottomOfImage) {
	    				showRedLog(new StringBuilder("Text truncated at \"").append(stringArray[i]).append("\"").toString());
	    				i = nStringArray; //forces loop exit
	    				break; //forces while loop exit
	    			}
	    			layout.draw(g2, pt.getCurrentX(), (int)pt.getCurrentY());
	    			pt.advanceXY(0., layout.getDescent() + layout.getLeading());
	    		}
	    	} else pt.advanceXY(0.,textFontMetrics.getHeight()); //empty string, just advance through a line space
	    }
	}
    private void printThePlot (Graphics2D g2, PageType pt, double bottomOfImage) {
    	pt.moveDownForPlot(bottomOfImage);
    	// The plot panel is also shown on screen, so it is resized to the page area and painted,
    	// then restored to its screen size and path.
    	plotImagePanel.resetPlotSize((int)(pt.getCurrentX()), (int)(pt.getCurrentY()), pt.getTotalAvailableWidth(), pt.getRemainingAvailableHeight());
    	//Resizes the plot with layout data provided by the PageType object.
    	plotImagePanel.calculatePlotPath(true); //with potential new size
    	plotImagePanel.paintTheCanvas(g2,true);
    	plotImagePanel.resetPlotSize(); //restore to screen size
    	plotImagePanel.calculatePlotPath(true); //restore on-screen path
    	plotImagePanel.repaintLater(); //will draw the canvas properly on the screen
    	//need to restore plot size info and calculate new path since printing changes things
    }
	
	//Given a block of text, breaks it into shorter strings by hard returns and stores them in the stringArray of
    //this class. The returned value is the number of shorter strings in the array.
	//Note that a paragraph tag in a block of text in an htm document does not correspond to a hard return.
	private int paragraphParse (String s, FontMetrics textFontMetrics, double maximumWidth) {
		int stringLength = s.length();
		int endLine = 0;
		int nStringArray = 0;
		int startLine = 0;
		while (endLine < stringLength && startLine < stringLength-1) {
			// Once 100 lines are stored, the rest of the text is ignored.
			if (nStringArray >= MAXIMUMSTRINGARRAYSIZE) return MAXIMUMSTRINGARRAYSIZE;
			//extract a new line
			int newlinePosition = s.indexOf(10, startLine); //linefeed character signals the end of a line
			int carriageReturnPosition = s.indexOf(13, startLine); //carriage return character signals the end of a line
			// The earlier of a linefeed or a carriage return ends the line; with neither, the line
			// runs to the end of the text.
			if (newlinePosition<0 && carriageReturnPosition<0) endLine = stringLength; //end of the text
			else if (carriageReturnPosition<0) endLine = newlinePosition; //no mention of carriage return in the rest of the text, use newlinePosition
			else if (newlinePosition<0) endLine = carriageReturnPosition; //no mention of linefeed return in the rest of the text, use carriageReturnPosition
			else if (newlinePosition<carriageReturnPosition) endLine = newlinePosition;
			else endLine = carriageReturnPosition;
			// indexOf starts at startLine, so endLine can only equal startLine here, which means
			// an empty line.
			if (endLine <= startLine)  endLine = startLine; //blank line
			boolean isStringOKLength = false;
			int breakPosition = endLine;
			String ts = new String();
			// Shortens the line two characters at a time until it fits the summary width.
			while (!isStringOKLength) {
				if (endLine > startLine) ts = s.substring(startLine,endLine).trim();
				else ts = " "; //don't send zero length string to stringArray, needs at least one blank pace for stringWidth to work properly.
				//could also hand zero length string to stringArray but much easier to print a line if something is there...
				if (textFontMetrics.stringWidth(ts)>maximumWidth) endLine -= 2; //two character at a time
				else isStringOKLength = true;
			}
			stringArray[nStringArray++] = ts;
		    // Skips the line-break character unless the line was shortened.
		    startLine = (endLine < breakPosition) ? endLine : endLine + 1; //prepare for next string
		}
		return nStringArray;
	}
   /**
    * sqParent is set only in printThePage, so these log calls need a print to have been started
    * first.
    */
   public void showLog(String s) {
	   sqParent.showLog(s);
   }
   public void showRedLog(String s) {
	   sqParent.showRedLog(s);
   }
   public void writeToBatch(String s) {
	   sqParent.writeToBatch(s);
   }
}
