import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Date;

import javax.swing.JPanel;

/**
 * SqMovie is a component of the GUI of SQUID, and is responsible for the
 * logic running the Movie window. The user can initialize a movie, add frames
 * to the movie, play the movie, and save the movie in an AVI file.
 * The SqMovie class uses the MovieFrameManager class to display, manage and save movies.
 * @see MovieFrameManager
 *
 */

public class SqMovie extends SqGlassFrame implements ActionListener {

	private static final long serialVersionUID = 163L;

	//panel carrying movie window GUI
	private GriddedPanel moviePanel;

	//buttons
	private SqJButton initializeButton, addButton, playButton, stopButton,
	                    saveButton;

	//flags to keep track of what logic must be executed; these are
	//set in actionPerformed() when a button is pressed
	private boolean initializeFlag = false, addFlag = false, playFlag = false,
	                stopFlag = false, saveFlag = false;

	//set when a movie is playing; used by play and buffer-refreshing threads
	private boolean playingMovie = false;

	private MovieFrameManager frameManager;  //the movie frame manager

	private SqJCombo rateBox;   //combo box to set frame rate

	/**
	 * Index i of this table matches item i of rateBox, so the selected combo index can look up the
	 * latency directly. Keep the order in step with the loop that fills the combo.
	 */
	private int[] latencies =         //latency times in ms, for each frame rate
	        {50, 100, 200, 500, 1000, 2000, 5000, 10000};

	/**
	 * Used by setLatencyTime for negative input. The result is then held to [MINIMUMLATENCY,
	 * MAXIMUMLATENCY].
	 */
	private static final long DEFAULTLATENCY = 100;   //default latency (ms)
	private static final long MINIMUMLATENCY = 20;   //minimum latency (ms)
	private static final long MAXIMUMLATENCY = 30000; //maximum latency (ms)

	private SwingWorker movieWorker;   //the movie worker thread
	private SwingWorker bufferWorker;  //the buffer replenishment thread

	//sleep time, in [ms] in main loop when no frame is ready for display
	private static final int MINSLEEPTIME = 5;

	//sleep time, in [ms], in loop for replenishing frame buffer
	private static final int BUFFERSLEEPTIME = 10;


	private SqLabel numberLabel; //label to display number of frames in buffer
	private int numSavedFrames = 0;  //number of frames currently saved

	//number of times to play sequence in non-GUI logic
	private static final int DEFAULTCYCLES = 5;
	private static final int MINIMUMCYCLES = 1;
	private static final int MAXIMUMCYCLES = 32767;

	//instance variables to hold latency time and # of cycles
	//(for play command) if GUI is not playing the sequence
	private long latencyTime;   //time between frames
	private int nCycles;        //number of loops

	//true if playing movie via GUI

	private boolean isGuiMode;


	/**
	 * SqMovie constructor.
	 *
	 * @param frame dataFrame to which the SqMovie instance belongs
	 */

	public SqMovie(dataFrame frame) {
		super("Movie Control", new Point(FramePositionRepository.movieX,
		                                 FramePositionRepository.movieY),
		                              FramePositionRepository.movieSize,
		                                  1,
		                                  true, "Movie", frame, true, true);

		moviePanel = new GriddedPanel(0.0, 0.0, 17, 17);

		SqPopup moviePopup = new SqPopup(moviePanel, "Movie", "cm_movie.html");

		moviePanel.setBounds(0, 0, FramePositionRepository.movieSize.width,
		                           FramePositionRepository.movieSize.height);

		//text line at top of window:
		moviePanel.addComponentAtPosition(moviePanel.getBlankLabel(), 0, 0);
		moviePanel.addComponentAtPositionAndWidth(new SqLabel(
		                   "This window allows you to make a movie of "
		                       + "successive false color images."), 1, 0, 8);

		//first row of buttons:
		initializeButton = new SqJButton("New Movie",
		                                 "Click to initialize a new movie.");

		initializeButton.addActionListener(this);
		moviePanel.addComponentAtPositionAndWidth(initializeButton, 1, 1, 1);
		initializeButton.addMouseListener(moviePopup);

		addButton = new SqJButton("Add Frame", "Click to add current "
		                          + "false color image.");

		addButton.addActionListener(this);
		addButton.addMouseListener(moviePopup);

		moviePanel.addComponentAtPositionAndWidth(addButton, 2, 1, 1);

		//second row of buttons:
		playButton = new SqJButton("Play", "Click to play the movie you made.");
		playButton.addActionListener(this);
		playButton.addMouseListener(moviePopup);

		moviePanel.addComponentAtPositionAndWidth(playButton, 1, 2, 1);

		stopButton = new SqJButton("Stop", "Stop playing movie");
		stopButton.addActionListener(this);
		stopButton.addMouseListener(moviePopup);
		moviePanel.addComponentAtPositionAndWidth(stopButton, 2, 2, 1);

		saveButton = new SqJButton("Save", "Save movie in avi file");
		saveButton.addActionListener(this);
		saveButton.addMouseListener(moviePopup);
		moviePanel.addComponentAtPositionAndWidth(saveButton, 3, 2, 1);


		//after this, movie display rate:
		moviePanel.setWeight(1.0,0.0);

		moviePanel.addComponentAtPosition(moviePanel.getBlankLabel(), 5, 1);
		moviePanel.addComponentAtPosition(moviePanel.getBlankLabel(), 6, 1);
		moviePanel.addComponentAtPosition(moviePanel.getBlankLabel(), 7, 1);
		moviePanel.addComponentAtPosition(moviePanel.getBlankLabel(), 8, 1);

		//movie display rate combo box and label
		SqLabel timeLabel = new SqLabel("Set frame rate for  display");
		String descript = "L = nominal time per frame (msec), R = frames/sec";
		timeLabel.setToolTipText(descript);
		moviePanel.addComponentAtPositionAndWidth(timeLabel, 1, 3, 2);
		timeLabel.addMouseListener(moviePopup);

		rateBox = new SqJCombo();
		// Each item shows the latency and its frame rate; for example, 200 ms shows as "L = 200 R
		// = 5.0".
		for(int i = 0; i < latencies.length; i++) {
			rateBox.addItem("L = " + (Integer.valueOf(latencies[i]).toString())
			                + " R = " + (1000.0/(1.0*latencies[i])));
		}
		// Index 1 is the 100 ms entry of latencies.
		rateBox.setSelectedIndex(1);  //default is 100 msec
		rateBox.setToolTipText(descript);
		rateBox.addMouseListener(moviePopup);
		moviePanel.addComponentAtPositionAndWidth(rateBox, 3, 3, 1);

		//label showing the number of frames in the buffer
		numberLabel = new SqLabel(" ", "Number of frames that will be "
			       				         + "displayed during the movie");
		numberLabel.addMouseListener(moviePopup);
		updateNumberLabel();
		moviePanel.addComponentAtPositionAndWidth(numberLabel, 1, 4, 2);

		moviePanel.addSpaceAtBottomRight();

		getContentPane().add(moviePanel);

	}

	/**
	 * enableWindow is called to make the Movie window visible.
	 */

	public void enableWindow() {

		// Hiding first, then showing, brings the window back up even if it was already visible.
		hideWindow();
		implementThisWindow(true);
		setVisible(true);

	}

	//displays the number of frames now in the movie buffer
	private void updateNumberLabel() {
		numberLabel.setText("Frames in Buffer = "  + numSavedFrames);
	}


	/**
	 * Process GUI button presses by setting the flags that checkFlags()
	 * acts upon.
	 * @param e the GUI generated event.
	 */

	public void actionPerformed(ActionEvent e) {

		// Presses only set flags here; the work runs later, when checkFlags() is called.
		Object source = e.getSource();

		if(source == initializeButton)
	    	initializeFlag = true;
		else if(source == addButton)
			addFlag = true;
		else if(source == playButton)
			playFlag = true;
		else if(source == stopButton)
			stopFlag = true;
		else if(source == saveButton)
			saveFlag = true;

	}


	/**
	 * checkFlags() determines which actions should be taken by SqMovie,
	 * based on the flags set by button presses.
	 */

	public void checkFlags() {
		// After cleanup() currentDataFrame is null, so no flagged action may run.
		if (cleandone) {
			return;
		}
		// Any pending button press resets the data frame's timer.
		if(initializeFlag || addFlag || playFlag || stopFlag || saveFlag)
			currentDataFrame.resetTimer();

		// Actions run in a fixed order: initialize, add, play, stop, save. If play and stop are
		// both pending, stop runs last. All flags are cleared only after every pending action has
		// run.
		if(initializeFlag)
	    	initializeMovie();
		if(addFlag)
			addFrame();
		if(playFlag)
			playMovie(true,-1,-1);
		if(stopFlag)
			stopMovie();
		if(saveFlag)
			saveMovie(-1,null);

		//reset internal flags
		initializeFlag = false;
		addFlag = false;
		playFlag = false;
		stopFlag = false;
		saveFlag = false;
	}


	/** initializeMovie initializes an entirely new movie, which means
	 * tossing any previous movie. It executes INITIALIZEMOVIE. */

	public void initializeMovie() {

	    currentDataFrame.writeToBatch("INITIALIZEMOVIE");

	    // Stop the worker threads before dropping the old manager, so they no longer read its
	    // buffer.
	    if(frameManager != null) {            //if movie manager is already
	    	stopMovie();                      //tell any active movie to stop
			frameManager.cleanup();           //gets rid of old movie manager
	    }

        frameManager = new MovieFrameManager(currentDataFrame); //new manager
		numSavedFrames = 0;
		updateNumberLabel();

	}

	/**
	 * addFrame adds the current color image to the MovieFrameManager.
	 * If there isn't one, initializeMovie is called to create it.
	 * executes ADDMOVIEFRAME
	 */

	public void addFrame() {
		if (frameManager == null) {
		   initializeMovie();
		}

		currentDataFrame.writeToBatch("ADDMOVIEFRAME");

		// Playback threads also use the frame manager, so stop them before a frame is added.
		stopMovie();    //stop ongoing movie, if any

		boolean added = frameManager.addFrame(currentDataFrame.getImagePanel());
		// The count only grows for frames the manager accepted.
		if(added)
			numSavedFrames++;
		updateNumberLabel();

	}

	/**
	 * stopMovie halts the movie now playing, if any. This is also
	 * called to terminate a movie for other reasons.
	 * stopMovie is not put into the batch queue.
	 */

	public void stopMovie() {
		// Cleared first, even with no manager, so both worker loops exit on their next check.
		playingMovie = false;    //signal for threads to terminate
		if (frameManager == null) return;
		// The interrupt cuts short a worker's sleep, and join waits until it has returned. After
		// this, no thread touches the frame buffer.
		if(movieWorker != null) {
			movieWorker.interrupt();
			movieWorker.join();
		}
		movieWorker = null;
		if(bufferWorker != null) {
			bufferWorker.interrupt();
			bufferWorker.join();
		}
		movieWorker = null;
		// Repaints the live image over the last movie frame, but only when a data file is loaded.
		if (currentDataFrame.getSqData().fileReadIn())
	    	currentDataFrame.getImagePanel().threadedRecolor();
		frameManager.flushImageBuffer();
	}

	/**
	 * okToSave queries MovieFrameManager for its internal state. If it is
	 * OK to save the movie, true is returned, else false is returned.
	 */

	public boolean okToSave() {
		if (frameManager == null) return false;
		return frameManager.oKtoSave();
	}

	/**
	 * saveMovie saves movie to avi file fname. If fname is null, it queries
	 * the user to select the file name. If lt < 0, set latency time (ms)
	 * to the value selected on the GUI; else to lt.
	 * executes SAVEMOVIE lt_ms fname
	 */

	public String saveMovie(int lt, String fname) {
		if (frameManager == null) {
			String mesg = "No movie created";
			currentDataFrame.showRedLog(mesg);
			return mesg;
		}
		stopMovie();
		double rate = 10.0;
		// A negative lt means "use the rate selected on the GUI".
		if (lt < 0) {
			setLatencyTime(latencies[rateBox.getSelectedIndex()]);
		} else {
			setLatencyTime(lt);
		}
		// For example, lt = 200 gives 5.0 frames/sec. lt = 5 is raised to 20 ms, which gives 50.0.
		rate = 1000.0/latencyTime;
		String errorMessage = "Save Movie Failed";
		if (! frameManager.oKtoSave()) {
		   currentDataFrame.showRedLog(errorMessage);
		   return errorMessage;
		}
		// A null fname asks the user for a file. If that dialog fails, nothing is saved.
		if (fname == null) {   //if fname was passed in, just use it
			JPanel infoPanel = new JPanel();
	 		infoPanel.setLayout(new GridLayout(6, 1));
	 		infoPanel.add(new SqLabel("File size will be about "));
	 		infoPanel.add(new SqLabel(frameManager.getSizeString()));
			SqFile sqfile = currentDataFrame.getSqFile();
			if (! sqfile.openWriteFile("Saving movie...", infoPanel, "movie", ".avi") ) {
			   currentDataFrame.showRedLog(errorMessage);
			   return errorMessage;
			}
			fname = sqfile.getFileName();
		}
		if (! frameManager.saveMovie(rate, fname)) {
		   currentDataFrame.showRedLog(errorMessage);
		   return errorMessage;
		}
		String savedMovie = "Saved Movie";
	    currentDataFrame.showLog(savedMovie);
	    currentDataFrame.writeToBatch("SAVEMOVIE " + latencyTime + " " +
	    		         " " + "\"" + fname + "\" ");
	    return savedMovie;

	}

	/**
	 * Negative input becomes 100 ms, and the result is then held to 20..30000 ms. For example, -1
	 * gives 100, 0 gives 20 and 50000 gives 30000.
	 */
	private void setLatencyTime(int lt) {
		latencyTime = lt;

		if(latencyTime < 0)
			latencyTime = DEFAULTLATENCY;
		if(latencyTime < MINIMUMLATENCY)
			latencyTime = MINIMUMLATENCY;
		if(latencyTime > MAXIMUMLATENCY)
			latencyTime = MAXIMUMLATENCY;
	}


	/**
	 * playMovie plays back the displayed images in the movie. If the GUI is
	 * active, play the movie until it is stopped, using the frame rate
	 * selected on the GUI.
	 * In non-GUI mode, play the movie with a specified latency time,
	 * and a defined number of cycles.
	 * executes PLAYMOVIE lt_ms  ncycles
	 */

	public void playMovie(boolean guiMode, int lt, int cycles) {

		// The worker thread reads this flag on every frame.
		isGuiMode = guiMode;

	    if(! isGuiMode) {
		   setLatencyTime(lt);

	       nCycles = cycles;
		   // Negative cycles become 5, zero becomes 1, and values above 32767 are capped.
		   if(nCycles < 0)
			nCycles = DEFAULTCYCLES;
		   if(nCycles < MINIMUMCYCLES)
			nCycles = MINIMUMCYCLES;
		   if(nCycles > MAXIMUMCYCLES)
			nCycles = MAXIMUMCYCLES;
		   }

		else
			setLatencyTime(latencies[rateBox.getSelectedIndex()]);

		currentDataFrame.writeToBatch("PLAYMOVIE " + latencyTime
		                               + " " + (isGuiMode ? DEFAULTCYCLES : nCycles));

		// The command is already in the batch, but with no frames nothing plays and no thread
		// starts.
		if(frameManager == null || ! frameManager.hasData())
			return;

		if(playingMovie)
			stopMovie();
		frameManager.startAtBeginning();
		// Set before the workers start; otherwise both loops would exit at once.
		playingMovie = true;

//		regularly replenish the image buffer up to full capacity:
		bufferWorker = new SwingWorker() {

			public Object construct() {
				try {
					// Keeps the frame buffer full every 10 ms while playing. An interrupt only
					// cuts a sleep short, and the loop then checks the flag again.
					while(playingMovie) {

						frameManager.topOffBuffer();

						try {
							Thread.sleep(BUFFERSLEEPTIME);}
						catch (InterruptedException e) {}
					}
					return "";
				}
				catch (Exception e) { return "";}
			}
		};

		bufferWorker.start();

//		cycle through displaying images:
        movieWorker = new SwingWorker() {

			public Object construct() {
				try {
					while(true) {   //loop runs until playingMovie set false

						// In non-GUI mode playback ends on its own after nCycles full passes.
						if((! isGuiMode) &&
   			               (frameManager.getExecutedLoops()
   			                             >= nCycles)
   			              )
    	                  playingMovie = false;

						if(! playingMovie) //exit if required
						  return "";

						long prevTime = new Date().getTime();

						boolean frameShown = frameManager.showNextFrame
						  (currentDataFrame.getImagePanel());

						long diffTime = new Date().getTime() - prevTime;

						// In GUI mode the combo is re-read for each frame, so a rate change takes
						// effect during playback.
						if(isGuiMode)
							latencyTime = latencies[rateBox.getSelectedIndex()];

						// The time spent showing a frame counts toward its latency. If showing
						// took longer, there is no sleep.
						long sleepTime = latencyTime - diffTime;

						// If no frame was ready, retry after a short wait instead of waiting a
						// full frame time.
						if(! frameShown)
		                   sleepTime = MINSLEEPTIME;

						if(sleepTime > 0) {
							try {
								Thread.sleep(sleepTime);}
							catch (InterruptedException e) {}
						}
					}
				} catch (Exception e) { return ""; }
            }
		};

		movieWorker.start();


//		in non-GUI mode, wait for the movie play to end and for the
//		buffer thread to finish
		if(! isGuiMode) {

			// Blocks the caller until all cycles have played and both workers have returned.
			movieWorker.join();
			bufferWorker.join();

	    }

	}

	private boolean cleandone = false;
	/**
	 * cleanup drops the references so the garbage collector will take care
	 * of releasing this instance.
	 */

	public void cleanup() {
		// Safe to call more than once; only the first call releases anything.
		if (cleandone) {
			return;
		}
		cleandone = true;
		if (frameManager != null) {
			stopMovie();
			frameManager.cleanup();
		}
		frameManager = null;
		moviePanel.removeAll();
		moviePanel= null;
		currentDataFrame = null;
		moviePanel = null;
		movieWorker = null;
		bufferWorker = null;
	}

}
