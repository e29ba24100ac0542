/*
 * Shows log messages in one shared window and echoes each to standard error. All state is static,
 * so the first constructor builds the frame and its read-only scrolled text area, and later
 * instances reuse them. The operating-system banner is logged once per run. showLog makes the
 * window visible and appends the line; showLogSlowly adds a pause; printStackTrace logs each stack
 * frame as its own line. showLog needs a constructor to have run first, since that is where the
 * frame and text area are created.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Graphical display of error messages, log output
 */
public class SqErrorLogFrame
{
    /**
     * Shared by every instance and null until the first constructor call, which is what the check
     * below tests.
     */
    private static JFrame errorFrame;
    private static JPanel errorPanel;
    private static JTextArea errorArea;
    private static Font mediumFont;
    /**
     * closeFile closes it if non-null and then sets it to null, so repeated calls do nothing.
     */
    private static FileOutputStream logStream;
    private static boolean osAlreadyDisplayed;

    static {
	osAlreadyDisplayed=false;
    }

    public SqErrorLogFrame()
    {
	if (errorFrame == null) {
	    int sizeMultiplier = FramePositionRepository.sizeMultiplier;
	    mediumFont = SqFont.medFont;

	    errorFrame = new JFrame("Error Log");
	    errorFrame.setSize(FramePositionRepository.errorLogFrameSize);
	    errorFrame.setLocation(100, 100);
	    errorFrame.setDefaultCloseOperation(javax.swing.
					       WindowConstants.HIDE_ON_CLOSE);
	    Container errorContent = errorFrame.getContentPane();
	    errorContent.setBackground(Color.white);

	    errorPanel = new JPanel();
	    // Rows and columns scale with the multiplier; a multiplier of 2 gives a 60 by 160
	    // character area.
	    errorArea = new JTextArea(sizeMultiplier*30,sizeMultiplier*80);
	    errorArea.setEditable(false);
	    errorArea.setFont(mediumFont);
	    errorArea.setEditable(false);
	    errorArea.setFont(mediumFont);
	    JScrollPane errorAreaScrollPane = new JScrollPane(errorArea);
	    errorAreaScrollPane.setHorizontalScrollBarPolicy(javax.swing.
							     ScrollPaneConstants.
			HORIZONTAL_SCROLLBAR_ALWAYS);
	    errorAreaScrollPane.setVerticalScrollBarPolicy(javax.swing.
							   ScrollPaneConstants.
						VERTICAL_SCROLLBAR_ALWAYS);
	    errorPanel.add(errorAreaScrollPane);
	    errorContent.add(errorPanel);
	    errorFrame.pack();
	}

	// The flag is static, so the banner appears once however many instances are created.
	if (!osAlreadyDisplayed)
	    showLog( "Error logging  on " + System.getProperty("os.name"));
	osAlreadyDisplayed=true;
    }

    /**
     * adds text to error log, and puts thread to sleep
     */
    public void showLogSlowly(String txt)
    {
	showLog(txt);
	try {
	    // An interruption is ignored, so the caller simply returns early.
	    Thread.sleep(2000);
	}catch (InterruptedException e) {
	}
    }

    /** 
     * just prints out the String txt
     */
    public void showLog(String txt)
    {
	errorFrame.setVisible(true);
	String fullTxt = txt+"\r\n";
	errorFrame.setVisible(true);
	errorArea.append(fullTxt);
	System.err.println(txt);
    }

    public void closeFile()
    {
	try{
	    if (logStream != null)
		logStream.close();
	    logStream=null;
	} catch (IOException e) {
	}
    }
	    
    /** 
     * prints out an exceptions stack trace
     */
    public void printStackTrace(Exception e)
    {
	// Only the frames are logged, not the exception's message.
	StackTraceElement[] stackTrace = e.getStackTrace();
	for (int i=0; i<stackTrace.length; i++) {
	    showLog(stackTrace[i].toString());
	}
    }
}
