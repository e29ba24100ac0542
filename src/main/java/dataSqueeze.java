import java.awt.event.ActionEvent;
import java.lang.reflect.InvocationTargetException;

import javax.swing.AbstractAction;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;

/**
 * Controlling class. The constructor never returns: it shows the first frame and then polls every
 * frame's flags forever.
 */
public class dataSqueeze {
	/**
	 * Only one frame slot. addFrame fills the first null slot and does nothing when every slot is
	 * taken.
	 */
	private dataFrame[] frame = new dataFrame[1];//array of frame pointers
	dataSqueeze thisClass;
	static int clickCount=0;
	//
	//the controlling thread
	//
public dataSqueeze(String[] args){
	
		thisClass = this;
		if (isMac()){
			doMacSpecificStuff();
		}

		try{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		}
		catch(UnsupportedLookAndFeelException | ClassNotFoundException | InstantiationException | IllegalAccessException exc){
		}

		AbstractAction updateSystemAction = new AbstractAction(){
			private static final long serialVersionUID = 15L;
			public void actionPerformed(ActionEvent e){System.gc();}
		};

		int nargs = args.length;
		// Only the first command-line argument is used. Any others are ignored.
		if (nargs>1) nargs=1;
		if (nargs <=0) addFrame(null,false);
		else addFrame(parseName(args[0]),false);
		Timer updateTimer = new Timer(10000,updateSystemAction);
		updateTimer.start();
		int interval=100;
		// This loop never exits. The process ends only through System.exit in deleteFrame or
		// handleQuit.
		while(true){
			//polling interval grows as clickCount rises since the last reset
			try {
				// After a reset, 2400 ticks at 25 ms take about 60 s. The next 4800 ticks at 50 ms
				// take about 240 s. After that it polls every 100 ms.
				synchronized (dataSqueeze.class) {
					interval = 100;
					if (clickCount<7200) interval=50;
					if (clickCount<2400) interval=25;
					// The count stops at 7300, so it cannot overflow however long the program runs.
					if (clickCount<7300) clickCount=clickCount+1;
				}
				Thread.sleep(interval);
			} catch (InterruptedException e) {}
			for (int i=0;i<frame.length;i++) if (frame[i] != null) frame[i].checkFlags(); 
		}
	
	}
public void resetTimer(){
	synchronized (dataSqueeze.class) {
		clickCount=0;
	}
}


public void slowDownTimer(){
	// Skips the fastest stage, so the next sleep is 50 ms.
	synchronized (dataSqueeze.class) {
		clickCount=2400;
	}
}

private void addFrame(String filename,boolean restoreSelected){
	final String fname = filename;
	final boolean tf = restoreSelected;
	final Runnable startUpFrame = new Runnable(){
		public void run() {
			for (int i=0;i<frame.length;i++){
				if (frame[i] == null){
					frame[i]=new dataFrame(i,thisClass);
					if (fname !=null) frame[i].openStartingFile(fname);
					if (tf) frame[i].setRestoreSelected(true);
					return;
				}
			}
		}
	};
	try {
		// invokeAndWait must not be called from the event thread. The constructor runs on the main
		// thread.
		SwingUtilities.invokeAndWait(startUpFrame);
	} catch (InterruptedException | InvocationTargetException e) {}
	
}

public void deleteFrame(int j){
	
	final int jj = j;
	
	//run the frame removal on the Swing event thread
	final Runnable deleteTheFrame = new Runnable(){
		public void run() {
			if (frame[jj] != null) frame[jj].cleanup();
			frame[jj].setVisible(false);
			frame[jj]=null;
		}
	};
	try {
		SwingUtilities.invokeAndWait(deleteTheFrame);
	} catch (InterruptedException | InvocationTargetException e) {}
	
	// Runs after the frame is removed. The loop below then exits only when no slot holds a frame.
	System.gc();


	//decide if we quit program or not....
	for (int i=0;i<frame.length;i++){
		if (frame[i] != null) return;//we have at least one open frame so return...
	}
	System.exit(0);
}
//
//
//passed name from args[0] is a file, return an absolute file name
public String parseName(String name){
	// Relative names are made absolute only on Linux. On Linux the name must be non-empty.
	if (!System.getProperty("os.name").equals("Linux")
			|| name.charAt(0)=='/') return name; 
	else return(System.getProperty("user.dir") + "/" + name);

}
public void handleQuit(boolean savePrefsDialog){
	// The save-preferences question is asked once, for the first open frame only.
	boolean arePrefsSaved = !savePrefsDialog;
	for (int j=0;j<frame.length;j++){//ask save prefs just once for all frames
		if (frame[j] != null){
			if (!arePrefsSaved){
				frame[j].setData2D();//ensure all data saved
				if (!frame[j].verifySavePrefs("About to Quit")){
					if (isMac()) doMacSpecificStuff();
					// Cancel returns with every frame still open and nothing cleaned up.
					return;//hit cancel, stay alive 
				}
			}
			arePrefsSaved=true;
			frame[j].cleanup();
			
		}
	} 
	System.exit(0);
	
}




private void doMacSpecificStuff(){
	System.setProperty("apple.laf.useScreenMenuBar", "true");
	System.setProperty("com.apple.macos.useScreenMenuBar", "true");
}

private boolean macLAFAvailable = true;
protected  AboutBox aboutBox;

public boolean useMacLAF(){
	if (!isMac()) return false;
	return macLAFAvailable;
}
public boolean isMac(){//boolean return for if this is macintosh
	return System.getProperty("os.name").equals("Mac OS X");
}

public static void main( String[] args ){

new dataSqueeze(args);
}

}
