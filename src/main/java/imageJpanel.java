import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.image.ImageObserver;
import java.io.File;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;

/**
 * "UI features common to display and CrossSection"
 *
 */
public abstract class imageJpanel extends JPanel implements ImageObserver {
	private static final long serialVersionUID = 18L;
	protected Action cAction;
	protected JFrame thisFrame;
	protected int imageWidth=0;
	protected int imageHeight=0;
	protected boolean saveOverlay=false;
	protected dataFrame currentDataFrame;
	
	//
	//abstract methods
	//
	abstract void drawOnGraphicsImage(Graphics g,boolean overlay);
	abstract String pasteToSystemClipboard();//default paste action
	abstract Image getCurrentImage();



	/**
	 * copy this panel's image to the system clipboard
	 */
	protected void initiateThePaste(){
		sqImageTransferHandler pasteHandler = new sqImageTransferHandler();
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		pasteHandler.exportToClipboard(this, clipboard, TransferHandler.COPY);
	}//initiateThePaste

	
	 /**
	  * Needs thisFrame. Without it, no copy key is bound.
	  */
	 protected void setUpCtrlC(){
		 	if (thisFrame==null) return;
			JComponent thisPane =  (JComponent)thisFrame.getContentPane();//
			cAction = new CAction("Copy", null,"This is the copy key",
					Integer.valueOf(KeyEvent.VK_C));
			int maskKey = 0;
			// Command-C on Mac OS X, Ctrl-C everywhere else.
			if (System.getProperty("os.name").equals("Mac OS X")) maskKey = KeyEvent.META_DOWN_MASK;
			else maskKey = KeyEvent.CTRL_DOWN_MASK;
			String copyString = "copy";
			
			// The WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map, so the key works while the content pane
			// or any component inside it has focus.
			thisPane.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_C, maskKey),  copyString);
			thisPane.getActionMap().put(copyString, cAction);
			
		}//setUpCtrlC
		
		 class CAction extends AbstractAction{
			 
			 private static final long serialVersionUID = 19L;
			 
			public CAction(String text, ImageIcon icon,
						String desc,
						Integer mnemonic) {
					super(text, icon);
					putValue(SHORT_DESCRIPTION, desc);
					putValue(MNEMONIC_KEY, mnemonic);
				}
				
				public void actionPerformed(ActionEvent e) {
					// The returned message is discarded.
					pasteToSystemClipboard();
				}//actionperformed
			}//class CAction

		 /**
		  * graphics off to main thread
		  * @param g is the graphics
		  */
		public void paintInThread(final Graphics g){//called by paint,seperated for use with threading
			// On the event thread, paint directly. invokeAndWait called from that thread throws an
			// Error.
			if (EventQueue.isDispatchThread()) {
				paint(g);
			}
			else{
				final Runnable paintMethod= new Runnable(){
					public void run(){
						try{
							paint(g);
						}
						catch (IllegalArgumentException e){
							
						}
						
						
					}
				};
				try {
					SwingUtilities.invokeAndWait(paintMethod);//put appearance painting on MainThread
				} catch (Exception e) {}
			}
		}//paintInThread//
	

		/**
		 * Renders at imageWidth by imageHeight. saveOverlay decides whether the overlay is drawn.
		 */
		private SqImageSaver getSqImageSaver(){
			SqImageSaver sis = new SqImageSaver();
			Graphics g = sis.getGraphics(imageWidth,imageHeight);
			drawOnGraphicsImage(g,saveOverlay);
			g.dispose();
			return sis;
		}//getSqImageSave
		
		public String saveImage(SqFile sqfile,String suggestedFileName,
				boolean okToContinue,String interfix,String actionString) {
			// When not allowed, nothing is rendered and the fixed message is returned.
			if (!okToContinue) return imageDisabled;
			SqImageSaver sis = getSqImageSaver();
			// The batch line is written only on a successful save. The result text is returned
			// either way.
			if (sis.saveImage(sqfile,suggestedFileName,interfix)){
				writeToBatch(sis.batchMessage(actionString));
			}
			// Copied before cleanup, which may release the saver's fields.
			String s = new String(sis.resultString);//okay this is as copied from sis.result string, not pointer
			sis.cleanup();
			sis=null;
			return s;
		}//saveImage

		public String saveGraphicImage(String fname,String imageFormat,
				boolean okToContinue,String actionString) {
			if (!okToContinue) return imageDisabled;
			SqImageSaver sis = getSqImageSaver();
			if (sis.saveGraphicImage(fname,imageFormat)){
				writeToBatch(sis.batchMessage(actionString));
			}
			String s = new String(sis.resultString);//okay this is as copied from sis.result string, not pointer
			sis.cleanup();
			sis=null;
			return s;
		}//saveGraphicImage
		
		public String getCurrentImageFormat(){
			SqImageSaver sis = new SqImageSaver();
			String s = new String(sis.getCurrentImageFormat());//okay this is as copied from sis.result string, not pointer
			sis.cleanup();
			sis=null;
			return s;
		}//getCurrentImageFormat
		public String getCurrentImageFormatSuffix(){
			SqImageSaver sis = new SqImageSaver();
			String s = new String(sis.getCurrentImageFormatSuffix());//okay this is as copied from sis.result string, not pointer
			sis.cleanup();
			sis=null;
			return s;
		}//getCurrentImageFormatSuffix
		
		protected String saveGraphicImage(String fname,boolean okToContinue,String actionString) {
			if (!okToContinue) return imageDisabled;
			
			SqImageSaver sis = getSqImageSaver();
			if (sis.saveGraphicImage(fname)){
				writeToBatch(sis.batchMessage(actionString));
			}
			String s = new String(sis.resultString);//okay this is as copied from sis.result string, not pointer
			sis.cleanup();
			sis=null;
			return s;
		}//saveGraphicImage
		
		public String saveGraphicImage(File file,String codec,
				boolean okToContinue,String actionString) {
			if (!okToContinue) return imageDisabled;
			SqImageSaver sis = getSqImageSaver();
			if (sis.saveGraphicImage(file,codec)){
				writeToBatch(sis.batchMessage(actionString));
			}
			String s = new String(sis.resultString);//okay this is as copied from sis.result string, not pointer
			sis.cleanup();
			sis=null;
			return s;
		}//saveGraphicImage

	private String imageDisabled = "Image disabled--no action taken";
	/**
	 * write a label and a formatted double value to the batch
	 * @param s label
	 * @param v value
	 * @param digits digits for formatting
	 */
	protected void writeDoubleToBatch(String s,double v,int digits){
		// A NullPointerException while formatting or writing just drops the line.
		try{
			writeToBatch(s+" "+new SqNumberFormatter(digits).format(v));
		}
		catch(NullPointerException e){}
	}
	protected void writeToBatch(String s){
		// Needs currentDataFrame set, or the save methods throw here after a successful save.
		currentDataFrame.writeToBatch(s);
	}
	
}//imageJpanel
