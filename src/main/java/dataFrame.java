/*
 * Constructs the main window's parts in a fixed order: file and data objects, tabs, the image
 * area, the plot and mask windows, the tab panels and finally the menus. It then loads settings
 * and resets every panel before showing itself. Menu actions mostly set volatile flags, and the
 * polling thread's call to checkFlags forwards the poll and performs the flagged work, switching
 * to the event thread through runOnEventThread when it rebuilds windows. Getters let the parts
 * find each other, while sqReset, resetPanes and notifyParent spread changes. cleanup tears
 * everything down once, guarded by cleandone.
 */
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * The main window. It holds the image with its progress bar, log and cursor read-out on the left,
 * the tabbed panels on the right, and creates and joins every other part of the program: the data,
 * the plot window, the fit, mask, movie, statistics, batch and image tools. dataSqueeze polls
 * checkFlags, which hands the poll on to each part and acts on the flags set by the menus.
 */
public class dataFrame extends SqGlassFrame {
	private static final long serialVersionUID = 200L;

	/** the window whose parts the static getFitFrame serves */
	private static dataFrame mainFrame;
	/**
	 * Shared by every caller of the static getFitFrame; created on first use and never cleared
	 * here.
	 */
	private static SqGlassFrame fitFrame;

	/**
	 * The dataSqueeze that polls this frame; cleanup sets it to null, after which resetTimer does
	 * nothing.
	 */
	private dataSqueeze parent;
	private SqPrefs prefs;
	private FrameTable frameTable;
	private JMenu windowsMenu = new JMenu("Windows");
	private MenuManager menuManager;
	private SqTabbedPane tabbedPane;

	private SqData sqData;
	private SqFile sqFile;
	private SqFileDiag fileDiag;
	private SqContour sqContour;
	private SqImage imagePanel;
	private SqProgress imageProgressBar;
	private SqLog sqLog;
	private SqMouseImagePosition mousePosition;
	private SqBlownUpImage blownUpImage;
	private SqGlassFrame plotFrame;
	private SqPlotImage plotImagePanel;
	private SqPlot plotPanel;
	private SqFitPanel fitPanel;
	private SqCalib calibPanel;
	private SqAppear appearancePanel;
	private SqManip manip;
	private SqExamine examinePanel;
	private SqMaskEditor maskEditor;
	private SqDataBinner dataBinner;
	private SqMovie movieController;
	private AutoIndexer autoIndexer;
	private FlatFieldCalculator flatFieldCalculator;
	private SqGlassFrame calculatorFrame;
	private SqGlassFrame correlationFrame;

	private SqGlassFrame threeDFrame;
	private SqThreeDImage threeDImage;
	private SqGlassFrame ftFrame;
	private SqFtImage ftImage;
	private SqGlassFrame polarFrame;
	private SqPolarImage polarImage;

	private SqBatchWriter batchWriter;
	private SqErrorLogFrame errorLog;

	private Point wizardFrameLocation;
	private Point latticeFrameLocation;

	/**
	 * Side in pixels of the square image area; read from the settings at start, then stepped
	 * through IMAGESIZES by changeImageSize.
	 */
	private int falseColorImageSize;
	private boolean showingMask = false;
	/**
	 * True from editMask until doneMaskEditing, so a second editMask does not start another
	 * session.
	 */
	private boolean maskEditing = false;
	/**
	 * True after 1D data are imported, while sqReset must leave the plot panel alone; setData2D
	 * clears it.
	 */
	private boolean data1D = false;

	// flags set from the menus (event thread) and acted on in checkFlags (polling thread)
	private volatile boolean upSizeFlag = false;
	private volatile boolean downSizeFlag = false;
	private volatile boolean importDataFlag = false;
	private volatile boolean saveDataAsFlag = false;
	private volatile boolean batchProcessFlag = false;
	private volatile boolean batchReaderFlag = false;
	/**
	 * Written before batchReaderFlag in startBatchReader, so the poll that sees the flag also sees
	 * the name.
	 */
	private volatile String batchReaderName;
	/**
	 * Set once by cleanup; checkFlags then returns at once.
	 */
	private boolean cleandone = false;

	public dataFrame(int index, dataSqueeze ds) {
		parent = ds;
		// Set first so that the static getFitFrame has an owner window as soon as any part asks
		// for it.
		mainFrame = this;
		prefs = new SqPrefs();
		// The image size must reach FramePositionRepository before mainFrameSize and
		// buildImageArea read the positions it derives.
		falseColorImageSize = prefs.getFalseColorImageSize();
		FramePositionRepository.setImageSize(falseColorImageSize,
				Toolkit.getDefaultToolkit().getScreenResolution(), isMac());
		setFrameParameters(ProgramVersion.getProgramName(),
				new Point(0, 0), mainFrameSize(), WindowConstants.DO_NOTHING_ON_CLOSE, true, "Main",
				this, false, false);
		// With DO_NOTHING_ON_CLOSE the window stays open until handleQuit, through the parent,
		// acts; true is passed as savePrefsDialog.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				handleQuit(true);
			}
		});
		frameTable = new FrameTable(this);
		wizardFrameLocation = new Point(FramePositionRepository.defaultWizardPosition);
		latticeFrameLocation = new Point(FramePositionRepository.latticeCalculatorFramePosition);

		// The file and data objects exist before any panel is built, so getSqFile and getSqData
		// already return them while the panels below are constructed.
		sqFile = new SqFile(this);
		sqData = new SqData(this);
		tabbedPane = new SqTabbedPane(windowsMenu, this);
		sqContour = new SqContour(this);
		// Builds imagePanel and sqLog, so getImagePanel and showLog work for blownUpImage and
		// every panel built after this.
		buildImageArea();
		blownUpImage = new SqBlownUpImage(this, this);
		plotFrame = new SqGlassFrame("Plot", FramePositionRepository.plotImageFramePosition,
				FramePositionRepository.plotImageFrameSize, WindowConstants.HIDE_ON_CLOSE, true,
				"Plot", this, true, true);
		Dimension pd = FramePositionRepository.plotImageFrameSize;
		plotImagePanel = new SqPlotImage(this, plotFrame, 0, 0, pd.width, pd.height);
		plotFrame.getContentPane().add(plotImagePanel);
		SqGlassFrame maskFrame = new SqGlassFrame("Mask Editor",
				FramePositionRepository.maskEditorFramePosition,
				FramePositionRepository.maskEditorFrameSize, WindowConstants.DO_NOTHING_ON_CLOSE,
				false, "Mask_Editor", this, true, false);
		maskEditor = new SqMaskEditor(this, maskFrame, sqData);

		fileDiag = new SqFileDiag(this);
		appearancePanel = new SqAppear(this);
		calibPanel = new SqCalib(this);
		plotPanel = new SqPlot(this);
		fitPanel = new SqFitPanel(this);
		examinePanel = new SqExamine(this);
		manip = new SqManip(this);
		tabbedPane.addTab("Open", fileDiag, "Open and read data files");
		tabbedPane.addTab("Image", appearancePanel, "Image appearance");
		tabbedPane.addTab("Calib", calibPanel, "Calibrate the instrument parameters");
		tabbedPane.addTab("Plot", plotPanel, "Make 1D plots from the image");
		tabbedPane.addTab("Fit", fitPanel, "Least squares fits of the plot");
		tabbedPane.addTab("Examine", examinePanel, "Examine pixel values");
		tabbedPane.addTab("Manipulate", manip, "Manipulate the data");
		tabbedPane.setBounds(FramePositionRepository.tabbedFramePosition.x,
				FramePositionRepository.tabbedFramePosition.y,
				FramePositionRepository.tabbedFrameSize.width,
				FramePositionRepository.tabbedFrameSize.height);
		getContentPane().add(tabbedPane);

		dataBinner = new SqDataBinner(this);
		movieController = new SqMovie(this);
		batchWriter = new SqBatchWriter(this);
		// Built after every panel and tool above, so all getters return real objects by the time
		// its menus are made.
		menuManager = new MenuManager(this, windowsMenu);
		setJMenuBar(menuManager.getMenuBar());

		// the settings, the number locale, the licence check and the agreement come before the
		// window is shown
		prefs.getVals(this);
		prefs.checkLocale(this);
		prefs.checkIsVersionRegistered(this);
		if (!prefs.agreementRead())
			prefs.readAgreement(this);

		// manip exists now, so this reset reaches every panel before the window appears.
		sqReset();
		setVisible(true);
		showLog("Open a file to begin");
	}

	/**
	 * Width is the fixed total plus room right of the tabs. Height is the larger of the fixed
	 * total and the image area's bottom edge, plus the menu bar, so a bottom edge of 900 under a
	 * total of 800 gives 900 plus the menu height.
	 */
	private Dimension mainFrameSize() {
		int height = Math.max(FramePositionRepository.totalFrameHeight,
				FramePositionRepository.imageFramePosition.y + FramePositionRepository.imageframeHeight);
		return new Dimension(FramePositionRepository.totalFrameWidth
				+ FramePositionRepository.pcTabbedPaneSpaceRight,
				height + FramePositionRepository.pcMenuHeight);
	}

	/** the image, its progress bar, the log and the cursor read-out, one above the other */
	private void buildImageArea() {
		// Parts are stacked downward from imageFramePosition, y growing by each height; with size
		// 512 the progress bar starts 512 below the image top and the log starts below the bar.
		Container content = getContentPane();
		int size = falseColorImageSize;
		int x = FramePositionRepository.imageFramePosition.x;
		int y = FramePositionRepository.imageFramePosition.y;
		imagePanel = new SqImage(this, this, size);
		imagePanel.setBounds(x, y, size, size);
		content.add(imagePanel);
		y += size;
		imageProgressBar = new SqProgress();
		imageProgressBar.setBounds(x, y, size, FramePositionRepository.imageProgressHeight);
		content.add(imageProgressBar);
		y += FramePositionRepository.imageProgressHeight;
		sqLog = new SqLog(ProgramVersion.getProgramName(), x, y, size,
				FramePositionRepository.sqLogHeight, content);
		y += FramePositionRepository.sqLogHeight;
		mousePosition = new SqMouseImagePosition(x, y, size,
				FramePositionRepository.getMousePositionHeight(isMac()), this, content, imagePanel);
	}

	// ---------------------------------------------------------------- polling

	/** Handed the poll by dataSqueeze; passes it on to every part and acts on its own flags. */
	public void checkFlags() {
		// Once cleanup has run the parts are torn down, so the poll is passed on no further.
		if (cleandone)
			return;
		fileDiag.checkFlags();
		appearancePanel.checkFlags();
		calibPanel.checkFlags();
		imagePanel.checkFlags();
		plotPanel.checkFlags();
		fitPanel.checkFlags();
		manip.checkFlags();
		// The mask editor is polled only after a file has been read in.
		if (sqData.fileReadIn())
			maskEditor.checkFlags();
		dataBinner.checkFlags();
		movieController.checkFlags();
		if (autoIndexer != null)
			autoIndexer.checkFlags();
		if (flatFieldCalculator != null)
			flatFieldCalculator.checkFlags();

		// If both size flags are set, upsizing wins and both are cleared, so at most one step is
		// taken per poll.
		if (upSizeFlag || downSizeFlag) {
			int step = upSizeFlag ? 1 : -1;
			upSizeFlag = downSizeFlag = false;
			changeImageSize(step);
		}
		if (importDataFlag) {
			importDataFlag = false;
			// 1D mode is set first so later sqReset calls leave the imported plot in place.
			setData1D();
			setPlotPanelVisible(true);
			plotPanel.importData(sqFile);
		}
		if (saveDataAsFlag) {
			saveDataAsFlag = false;
			showLog(sqData.executeSaveDataAs(imageProgressBar));
		}
		if (batchReaderFlag) {
			batchReaderFlag = false;
			runBatchReader(batchReaderName);
		}
		if (batchProcessFlag) {
			batchProcessFlag = false;
			// A fresh processor per request, cleaned up when its processing returns.
			SqBatchProcessor processor = new SqBatchProcessor(this);
			processor.setupProcessData();
			processor.executeProcessing();
			processor.cleanup();
		}
	}

	public void resetTimer() {
		// parent is null after cleanup, and then nothing is reset.
		if (parent != null)
			parent.resetTimer();
	}

	public void setUpSizeFlag(boolean tf) {
		upSizeFlag = tf;
	}

	public void setDownSizeFlag(boolean tf) {
		downSizeFlag = tf;
	}

	public void setImportDataFlag(boolean tf) {
		importDataFlag = tf;
	}

	public void setSaveDataAs(boolean tf) {
		saveDataAsFlag = tf;
	}

	/** The image sizes offered, smallest first; Bigger and Smaller Image step through them. */
	private static final int[] IMAGESIZES = { 256, 384, 512, 640, 768, 896, 1024 };

	/** Rebuilds the image area at the next size up or down and lays the window out again. */
	private void changeImageSize(int step) {
		// Finds the first listed size not below the current one, or else the last. A current 600
		// stops at 640 (index 3), so Bigger gives 768 and Smaller 512, while 1024 at index 6 plus
		// one is out of range and only logs.
		int index = 0;
		while (index < IMAGESIZES.length - 1 && IMAGESIZES[index] < falseColorImageSize)
			index++;
		index += step;
		if (index < 0 || index >= IMAGESIZES.length) {
			showLog("Image is already at its " + (step > 0 ? "largest" : "smallest") + " size");
			return;
		}
		final int newSize = IMAGESIZES[index];
		// Swing parts are rebuilt on the event thread, and runOnEventThread waits for that, so
		// sqReset below already sees the new size.
		runOnEventThread(new Runnable() {
			public void run() {
				falseColorImageSize = newSize;
				FramePositionRepository.setImageSize(newSize,
						Toolkit.getDefaultToolkit().getScreenResolution(), isMac());
				Container content = getContentPane();
				// The cursor read-out is built for one size, so it is cleaned up here and made
				// again below rather than resized.
				mousePosition.cleanup();
				content.remove(mousePosition);
				content.remove(sqLog);
				content.remove(imageProgressBar);
				content.remove(imagePanel);
				// Zooming stops and the color map is saved before setUpParameters, then restored
				// after it.
				imagePanel.stopZoomScroll();
				int colorMap = imagePanel.getColorImage();
				imagePanel.setUpParameters(dataFrame.this, dataFrame.this, newSize);
				imagePanel.setColorImage(colorMap);
				// Coordinate conversion depends on the image size, so a new calculator replaces
				// the old one.
				imagePanel.conversionCalculator = new SqConversionCalculator(dataFrame.this, newSize);
				// Same stacking as buildImageArea: image, progress bar, log, then cursor read-out.
				int x = FramePositionRepository.imageFramePosition.x;
				int y = FramePositionRepository.imageFramePosition.y;
				imagePanel.setBounds(x, y, newSize, newSize);
				content.add(imagePanel);
				y += newSize;
				imageProgressBar.setBounds(x, y, newSize, FramePositionRepository.imageProgressHeight);
				content.add(imageProgressBar);
				y += FramePositionRepository.imageProgressHeight;
				sqLog.setBounds(x, y, newSize, FramePositionRepository.sqLogHeight);
				content.add(sqLog);
				y += FramePositionRepository.sqLogHeight;
				mousePosition = new SqMouseImagePosition(x, y, newSize,
						FramePositionRepository.getMousePositionHeight(isMac()), dataFrame.this,
						content, imagePanel);
				// The tabs move to the positions setImageSize recomputed.
				tabbedPane.setBounds(FramePositionRepository.tabbedFramePosition.x,
						FramePositionRepository.tabbedFramePosition.y,
						FramePositionRepository.tabbedFrameSize.width,
						FramePositionRepository.tabbedFrameSize.height);
				// The frame takes the size that mainFrameSize now derives from the new positions.
				setSize(mainFrameSize());
				imagePanel.recalculateWithNewData();
				validate();
				repaint();
			}
		});
		sqReset();
		showLog("Image size " + newSize);
	}

	/** Runs r on the event thread and waits for it; panels that build windows share it. */
	void runOnEventThread(Runnable r) {
		// invokeAndWait throws an Error when called on the event thread itself, so there r runs
		// directly.
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
			return;
		}
		try {
			SwingUtilities.invokeAndWait(r);
		} catch (Exception e) {
			// When r itself fails, invokeAndWait wraps the failure, and getCause gives the
			// exception that r threw.
			showRedLog("Could not update the window: " + e.getCause());
		}
	}

	// ---------------------------------------------------------------- the parts

	public SqData getSqData() {
		return sqData;
	}

	public SqFile getSqFile() {
		return sqFile;
	}

	public SqFileDiag getFileDiag() {
		return fileDiag;
	}

	public SqImage getImagePanel() {
		return imagePanel;
	}

	public SqProgress getImageProgressBar() {
		return imageProgressBar;
	}

	public SqContour getSqContour() {
		return sqContour;
	}

	public SqConversionCalculator getConversionCalculator() {
		// Delegates to the current imagePanel, so callers get the replacement made by
		// changeImageSize.
		return imagePanel.getConversionCalculator();
	}

	public SqBlownUpImage getBlownUpImage() {
		return blownUpImage;
	}

	public SqPlotImage getPlotImagePanel() {
		return plotImagePanel;
	}

	public SqPlot getPlotPanel() {
		return plotPanel;
	}

	public SqFitPanel getFitPanel() {
		return fitPanel;
	}

	public SqCalib getCalibPanel() {
		return calibPanel;
	}

	public SqAppear getAppearancePanel() {
		return appearancePanel;
	}

	public SqGrid getGridPanel() {
		return appearancePanel.getGridPanel();
	}

	public SqManip getManip() {
		return manip;
	}

	public SqExamine getExaminePanel() {
		return examinePanel;
	}

	public SqMaskEditor getMaskEditor() {
		return maskEditor;
	}

	public SqDataBinner getDataBinner() {
		return dataBinner;
	}

	public SqMovie getMovieController() {
		return movieController;
	}

	public int getFalseColorImageSize() {
		return falseColorImageSize;
	}

	public boolean isMac() {
		return parent.isMac();
	}

	// the frames that the panels and tools fill in

	private SqGlassFrame newFrame(String title, Point position, Dimension size, String prefsBase) {
		// Each call builds a new frame with DO_NOTHING_ON_CLOSE, leaving closing to listeners on
		// that frame.
		return new SqGlassFrame(title, position, size, WindowConstants.DO_NOTHING_ON_CLOSE, true,
				prefsBase, this, true, false);
	}

	/** The fit window, made once; SqFitInterface fills it. */
	public static SqGlassFrame getFitFrame() {
		// The owner is mainFrame, the most recently constructed dataFrame.
		if (fitFrame == null)
			fitFrame = new SqGlassFrame("Least Squares Fit", FramePositionRepository.fitFramePosition,
					FramePositionRepository.fitFrameSize, WindowConstants.DO_NOTHING_ON_CLOSE, false,
					"Fit", mainFrame, true, true);
		return fitFrame;
	}

	public SqGlassFrame getContourFrame() {
		return newFrame("Contour", FramePositionRepository.contourFramePosition,
				FramePositionRepository.contourFrameSize, "Contour");
	}

	public SqGlassFrame getManualCalibFrame() {
		return newFrame("Manual Calibration", FramePositionRepository.manCalibFramePosition,
				FramePositionRepository.manCalibFrameSize, "Manual_Calibration");
	}

	public SqGlassFrame getFraserCorrectionFrame() {
		return newFrame("Fraser Correction", FramePositionRepository.fraserCorrectionFramePosition,
				FramePositionRepository.fraserCorrectionFrameSize, "Fraser_Correction");
	}

	public SqGlassFrame getUserPlotFrame() {
		// Like the frames from newFrame except that this one hides on close instead of ignoring
		// the close box.
		return new SqGlassFrame("User Defined Plots", FramePositionRepository.userPlotFramePosition,
				FramePositionRepository.userPlotFrameSize, WindowConstants.HIDE_ON_CLOSE, true,
				"User_Plot", this, true, false);
	}

	public SqGlassFrame getNewZoomFrame() {
		return newFrame("Zoom", FramePositionRepository.zoomFramePosition,
				FramePositionRepository.zoomFrameSize, "Zoom");
	}

	public SqGlassFrame getAutoIndexFrame() {
		return newFrame("Autoindex", FramePositionRepository.autoIndexFramePosition,
				FramePositionRepository.autoIndexFrameSize, "Autoindex");
	}

	/** One window, which every CorrelationDisplayer refills. */
	public SqGlassFrame getCorrelationDisplayerFrame() {
		// Made once and then reused by every displayer.
		if (correlationFrame == null)
			correlationFrame = newFrame("Correlations", FramePositionRepository.correlationFramePosition,
					FramePositionRepository.correlationFrameSize, "Correlation");
		return correlationFrame;
	}

	public Point getWizardFrameLocation() {
		// Points are copied in and out, so a caller changing its Point does not move the stored
		// location.
		return new Point(wizardFrameLocation);
	}

	public void setWizardFrameLocation(Point p) {
		wizardFrameLocation = new Point(p);
	}

	public Point getLatticeFrameLocation() {
		return new Point(latticeFrameLocation);
	}

	public void setLatticeFrameLocation(Point p) {
		latticeFrameLocation = new Point(p);
	}

	public void setAutoIndexer(AutoIndexer ai) {
		autoIndexer = ai;
	}

	// ---------------------------------------------------------------- windows

	public void implementNewWindow(String title, SqGlassFrame frame) {
		frameTable.put(title, frame);
		menuManager.deleteWindow(title, frame);
		menuManager.setUpSingleMenuWindow(title, frame);
	}

	public void deleteWindow(String title, SqGlassFrame frame) {
		frameTable.remove(title);
		menuManager.deleteWindow(title, frame);
	}

	public void deleteWindow(String title, LatticeCalculator calculator) {
		// LatticeCalculator is a SqGlassFrame, so this only forwards with the cast.
		deleteWindow(title, (SqGlassFrame) calculator);
	}

	public void notifyFrameSelected(String title) {
		notifyFrameSelected(title, true);
	}

	/** Marks the named window as the current one, and raises the windows in use when asked. */
	public void notifyFrameSelected(String title, boolean bringToFront) {
		// The main window is tracked as "Main", the name given in setFrameParameters, not under
		// its title, which changes with each opened file.
		String name = title.equals(getTitle()) ? "Main" : title;
		if (bringToFront)
			frameTable.toFrontReverseOrder(name);
		else
			frameTable.pushOnToList(name);
		setSelectedWindowName(name);
	}

	public void setSelectedWindowName(String name) {
		if (menuManager != null)
			menuManager.setWindowName(name);
	}

	public void renameFrame(String oldTitle, String newTitle) {
		// The plot window is also looked for by title, because until it is named it is not in the
		// frame table.
		SqGlassFrame frame = FrameTable.get(oldTitle);
		if (frame == null && oldTitle.equals(plotFrame.getTitle()))
			frame = plotFrame;
		if (frame == null)
			return;
		// Only listed windows have menu entries to move; an unlisted plot window is just retitled.
		boolean listed = FrameTable.get(oldTitle) != null;
		if (listed)
			deleteWindow(oldTitle, frame);
		frame.setTitle(newTitle);
		if (listed)
			implementNewWindow(newTitle, frame);
	}

	public void updateWindowMenus() {
		// Callable before MenuManager is built, in which case nothing happens.
		if (menuManager != null)
			menuManager.setDependenciesFromWindows();
	}

	public void notifyTabIndex(int index) {
		if (menuManager != null)
			menuManager.setWindowIndex(index);
		// Until both plotPanel and manip exist, no panel is told of the tab change.
		if (plotPanel == null || manip == null)
			return;
		appearancePanel.tabChanged();
		calibPanel.tabChanged();
		plotPanel.tabChanged();
		examinePanel.tabChanged();
		manip.tabChanged();
		imagePanel.tabChanged();
	}

	private void selectTab(java.awt.Component panel) {
		tabbedPane.setSelectedComponent(panel);
		// Selecting a tab also makes the main window visible.
		setVisible(true);
	}

	public void setAppearanceVisible(boolean tf) {
		if (tf)
			selectTab(appearancePanel);
	}

	public void setPlotPanelVisible(boolean tf) {
		if (tf)
			selectTab(plotPanel);
	}

	public void setImageVisible(boolean tf) {
		setVisible(tf);
		if (tf)
			toFront();
	}

	public void setPlotImageVisible(boolean tf) {
		plotFrame.setVisible(tf);
		// Until a plot names it, the plot window has the Plot tab's title and is not listed, so
		// the tab's entry stays in the Windows menu.
		if (plotFrame.getTitle().equals("Plot"))
			return;
		if (tf)
			implementNewWindow(plotFrame.getTitle(), plotFrame);
		else
			deleteWindow(plotFrame.getTitle(), plotFrame);
	}

	// ---------------------------------------------------------------- resets and notices

	/** A panel changed something: the menus follow what now exists. */
	public void notifyParent() {
		updateWindowMenus();
		if (imagePanel != null)
			imagePanel.repaint();
	}

	/** New data (or new parameters): every panel starts again from the data now held. */
	public void sqReset() {
		// Does nothing until manip, the last tab panel built in the constructor, exists, so resets
		// asked for while panels are still being constructed are ignored.
		if (manip == null)
			return;
		fileDiag.sqReset();
		appearancePanel.sqReset();
		calibPanel.sqReset();
		// imported 1D data stay on the plot until image data are read again (setData2D)
		if (!data1D)
			plotPanel.sqReset();
		fitPanel.sqReset();
		examinePanel.sqReset();
		manip.sqReset();
		imagePanel.sqReset();
		blownUpImage.sqReset();
		// Menus are updated last, after every panel has reset.
		updateWindowMenus();
	}

	/** After the data changed shape: the derived images no longer match, so they close. */
	public void resetPanes() {
		// The 3D image is disposed outright. The FT and polar windows are only hidden and
		// unlisted, and their objects are kept for reuse by doImageFt and getPolarImage.
		closeThreeDImage();
		if (ftFrame != null) {
			deleteWindow(ftFrame.getTitle(), ftFrame);
			ftFrame.setVisible(false);
		}
		if (polarFrame != null) {
			deleteWindow(polarFrame.getTitle(), polarFrame);
			polarFrame.setVisible(false);
		}
		// Conversion and the blown-up view are recalculated for the new data shape.
		getConversionCalculator().recalculateWithNewData();
		blownUpImage.recalc();
	}

	public void finishOpeningFile(String fileName, String detectorType, boolean restoreSelected) {
		setTitle(ProgramVersion.getProgramName() + ": " + FileNamer.afterSlash(fileName));
		imagePanel.recalculateWithNewData();
		blownUpImage.recalc();
		// With restoreSelected true the line ends in "user calibration)", otherwise in "file
		// calibration)".
		showLog("Opened " + fileName + " (" + detectorType + ", "
				+ (restoreSelected ? "user" : "file") + " calibration)");
		updateWindowMenus();
	}

	public void openStartingFile(String fileName) {
		openFileByName(fileName);
	}

	public void openFileByName(String fileName) {
		if (fileName == null || fileName.equals(MenuManager.DASHSTRING))
			return;
		// Shows the Open tab before asking it to open the file.
		selectTab(fileDiag);
		fileDiag.openFileByName(fileName);
	}

	public void setRestoreSelected(boolean tf) {
		fileDiag.setRestoreSelected(tf);
	}

	public void setFileAppend(boolean tf) {
		fileDiag.setFileAppend(tf);
	}

	public void updateMostRecentFileName(String name) {
		menuManager.updateMostRecentFileName(name);
	}

	public String[] getRecentFileNameArray() {
		return menuManager.getRecentFileNameArray();
	}

	public void setData1D() {
		data1D = true;
	}

	/** Back to image data after imported 1D data. */
	public void setData2D() {
		// The plot panel is reset only when leaving 1D mode, which clears the imported curve once.
		if (data1D)
			plotPanel.sqReset();
		data1D = false;
	}

	public void resetCalibGoodnessOfFit() {
		if (calibPanel != null)
			calibPanel.resetGoodnessOfFit();
	}

	public void setFiberCorrection(boolean tf) {
		calibPanel.sqReset();
		getConversionCalculator().recalculateWithNewData();
		showLog(tf ? "Fiber mode" : "Fiber mode off");
	}

	/** The factory settings of every part, before the startup wizard asks for the instrument. */
	public void setDefaults() {
		sqData.setDefaults();
		sqFile.setDefaults();
		imagePanel.setDefaults();
		appearancePanel.setDefaults();
		plotPanel.setDefaults();
		manip.setDefaults();
		showingMask = false;
	}

	// ---------------------------------------------------------------- log

	public void showLog(String mesg) {
		// sqLog is made in buildImageArea, so messages from parts built before it are dropped.
		if (sqLog != null)
			sqLog.showLog(mesg);
	}

	public void showRedLog(String mesg) {
		if (sqLog != null)
			sqLog.showRedLog(mesg);
	}

	// ---------------------------------------------------------------- masks

	public boolean getShowingMask() {
		return showingMask;
	}

	public void setShowMask(boolean tf) {
		// Keeps the flag, the image and the menu's show/hide entry in step.
		showingMask = tf;
		imagePanel.setShowMask(tf);
		if (menuManager != null)
			menuManager.sideShowHideMask();
	}

	public void toggleShowingMask() {
		setShowMask(!showingMask);
		// Recorded after the toggle, so the batch log holds the new state, for example
		// "SETSHOWMASK true".
		writeToBatch("SETSHOWMASK " + showingMask);
	}

	public void editMask() {
		// maskEditing stays set until doneMaskEditing, so a second request while editing is
		// ignored.
		if (maskEditing)
			return;
		maskEditing = true;
		setShowMask(true);
		maskEditor.editMaskArray(sqData.getMask(), true);
		showLog("Editing masks");
	}

	/** The mask editor closed its window. */
	public void doneMaskEditing() {
		maskEditing = false;
		// Turns image recalculation and the appearance controls back on before redrawing with the
		// edited mask.
		imagePanel.setRecalcEnabled(true);
		appearancePanel.restoreSetDisplayDisabled();
		imagePanel.recalculateWithNewData();
		showLog("Done editing masks");
	}

	/** The image wants the mask editor off its mouse. */
	public void stopMaskEditing() {
		if (maskEditing)
			maskEditor.closeWindow();
	}

	public void saveMask() {
		showLog(maskEditor.saveMask(sqFile, sqData.getMask()));
	}

	public void saveMaskAsArray() {
		showLog(maskEditor.saveMaskAsArray(sqFile, sqData.getMask()));
	}

	public void importMask() {
		showLog(maskEditor.importMask(sqFile));
	}

	public void restoreMask() {
		showLog(maskEditor.restoreDefaultMask());
	}

	// ---------------------------------------------------------------- derived images

	public boolean doThreeDImage(int size) {
		// A 3D image needs data and a size that the appearance panel accepts; any old 3D image is
		// closed before a new one is built.
		if (!sqData.fileReadIn()) {
			showRedLog("No data for a 3D image");
			return false;
		}
		if (!appearancePanel.isGoodImageSize(size))
			return false;
		closeThreeDImage();
		final int s = size;
		// Frame and image are made on the event thread, and the plot is generated on the calling
		// thread between the two event-thread steps, so the window shows only once it has been
		// drawn.
		runOnEventThread(new Runnable() {
			public void run() {
				// The window exceeds s by the image's extra-height and side-shift fractions; with
				// a fraction of 0.25 and s = 400 the height is 500.
				int height = (int) Math.round(s * (1.0 + SqThreeDImage.EXTRAHEIGHT));
				int width = (int) Math.round(s * (1.0 + SqThreeDImage.XMOVEOVER));
				threeDFrame = new SqGlassFrame("3D Image", FramePositionRepository.threeDFramePosition,
						new Dimension(width, height + FramePositionRepository.pcMenuHeight),
						WindowConstants.HIDE_ON_CLOSE, true, "Three_D", dataFrame.this, true, true);
				threeDImage = new SqThreeDImage(dataFrame.this, threeDFrame, s);
				threeDImage.setBounds(0, 0, width, height);
				threeDFrame.getContentPane().add(threeDImage);
			}
		});
		threeDImage.generatePlot(appearancePanel.getThreeDProgress());
		runOnEventThread(new Runnable() {
			public void run() {
				threeDFrame.implementThisWindow(true);
				threeDFrame.setVisible(true);
			}
		});
		showLog("Display 3D Image");
		updateWindowMenus();
		return true;
	}

	public void closeThreeDImage() {
		if (threeDFrame != null) {
			deleteWindow(threeDFrame.getTitle(), threeDFrame);
			threeDFrame.setVisible(false);
			threeDFrame.dispose();
		}
		if (threeDImage != null) {
			// each 3D image listens to the shared contour Apply button
			sqContour.getApplyButton().removeActionListener(threeDImage);
			threeDImage.cleanup();
		}
		// Fields are cleared even when nothing was open, so threeDImageExists turns false and
		// another call only refreshes the menus.
		threeDFrame = null;
		threeDImage = null;
		updateWindowMenus();
	}

	public boolean threeDImageExists() {
		return threeDImage != null;
	}

	public void saveThreeDImage() {
		if (threeDImage != null)
			showLog(threeDImage.saveImage(sqFile, sqData.fileName()));
	}

	public String saveThreeDImage(String fileName, String fileType) {
		if (threeDImage == null)
			return "]]]No 3D image to save";
		return threeDImage.saveGraphicImage(fileName, fileType);
	}

	/** Makes the Fourier transform image of the data in its own window. */
	public boolean doImageFt(double zoom, String filter, SqPopup popup) {
		if (!sqData.fileReadIn()) {
			showRedLog("No data for a Fourier transform");
			return false;
		}
		final SqPopup p = popup;
		runOnEventThread(new Runnable() {
			public void run() {
				// Window and image are made on first use only and kept afterwards, even through
				// resetPanes.
				if (ftFrame == null) {
					Dimension d = FramePositionRepository.ftImageFrameSize;
					ftFrame = new SqGlassFrame("Fourier Transform Image",
							FramePositionRepository.ftImageFramePosition,
							new Dimension(d.width, d.height + FramePositionRepository.pcMenuHeight),
							WindowConstants.HIDE_ON_CLOSE, true, "FT_Image", dataFrame.this, true, true);
					ftImage = new SqFtImage(dataFrame.this, ftFrame, falseColorImageSize);
					ftImage.setBounds(0, 0, d.width, d.height);
					ftFrame.getContentPane().add(ftImage);
				}
				if (p != null)
					ftImage.addMouseListener(p);
			}
		});
		// The transform runs on the calling thread, and the window appears only if it succeeded.
		boolean ok = ftImage.doft(zoom, filter);
		if (ok) {
			runOnEventThread(new Runnable() {
				public void run() {
					ftFrame.implementThisWindow(true);
					ftFrame.setVisible(true);
					ftImage.repaint();
				}
			});
		}
		updateWindowMenus();
		return ok;
	}

	public boolean ftImageExists() {
		// The FT object exists after the first attempt, so dataExist tells whether it holds a
		// result.
		return ftImage != null && ftImage.dataExist;
	}

	public String ftPasteToClipboard() {
		if (!ftImageExists())
			return "]]]No Fourier transform image";
		return ftImage.pasteToSystemClipboard();
	}

	/** The polar image, with its window, made on first use; the polar transform fills it. */
	public SqPolarImage getPolarImage() {
		// Built on first request and kept; its window stays hidden until showPolarImage.
		if (polarImage == null) {
			runOnEventThread(new Runnable() {
				public void run() {
					Dimension d = FramePositionRepository.polarImageFrameSize;
					polarFrame = new SqGlassFrame("Polar Image", FramePositionRepository.polarImageFramePosition,
							new Dimension(d.width, d.height + FramePositionRepository.pcMenuHeight),
							WindowConstants.HIDE_ON_CLOSE, true, "Polar_Image", dataFrame.this, true, true);
					polarImage = new SqPolarImage(dataFrame.this, polarFrame, falseColorImageSize);
					polarImage.setBounds(0, 0, falseColorImageSize, falseColorImageSize);
					polarFrame.getContentPane().add(polarImage);
					// The polar cursor read-out sits directly under the square image, at y =
					// falseColorImageSize.
					new SqMousePolarPosition(0, falseColorImageSize, falseColorImageSize,
							FramePositionRepository.getMousePositionHeight(isMac()), dataFrame.this,
							polarFrame.getContentPane(), polarImage);
				}
			});
		}
		return polarImage;
	}

	/** Shows the polar image window once the polar transform has drawn into it. */
	public void showPolarImage() {
		runOnEventThread(new Runnable() {
			public void run() {
				polarFrame.implementThisWindow(true);
				polarFrame.setVisible(true);
				polarImage.repaint();
			}
		});
		updateWindowMenus();
	}

	public boolean polarImageExists() {
		return polarImage != null && polarImage.dataExist;
	}

	public void savePolarImage() {
		if (polarImageExists())
			showLog(polarImage.saveImage(sqFile, sqData.fileName()));
	}

	public String savePolarImage(String fileName, String fileType) {
		if (!polarImageExists())
			return "]]]No polar image to save";
		return polarImage.saveGraphicImage(fileName, fileType);
	}

	public String polarPasteToClipboard() {
		if (!polarImageExists())
			return "]]]No polar image";
		return polarImage.pasteToSystemClipboard();
	}

	public void abortImageFtPol() {
		if (ftImage != null)
			ftImage.abortImageFt();
		if (polarImage != null)
			polarImage.abortPolarImage();
	}

	// ---------------------------------------------------------------- tools

	/** Tools > Q-S-D-Theta Calc */
	public void showCalculator() {
		// Made once; it hides on close, so later calls show the same calculator again.
		if (calculatorFrame == null) {
			calculatorFrame = new SqGlassFrame("Q-S-D-Theta Calculator",
					FramePositionRepository.calculatorFramePosition,
					FramePositionRepository.calculatorFrameSize, WindowConstants.HIDE_ON_CLOSE, true,
					"Calculator", this, true, false);
			calculatorFrame.getContentPane().add(new QDCalculator(this, calculatorFrame));
		}
		calculatorFrame.implementThisWindow(true);
		calculatorFrame.setVisible(true);
	}

	/** Tools > Flat Field Calculation: one window, polled while it exists */
	public void showFlatFieldCalculator() {
		// Once made, it is polled by every checkFlags call.
		if (flatFieldCalculator == null)
			flatFieldCalculator = new FlatFieldCalculator(this);
		flatFieldCalculator.implementThisWindow(true);
		flatFieldCalculator.setVisible(true);
	}

	public void printThePage(String userText, int printType) {
		new SqPrinter().printThePage(imagePanel, plotImagePanel, sqData, sqData.fileName(), userText,
				printType, this);
	}

	public void checkForUpdates() {
		prefs.testNewerVersionExists(this, true);
	}

	// ---------------------------------------------------------------- batch

	/** Batch > Batch (Read from Command File): runs the named command file, or asks for one. */
	public void startBatchReader(String fileName) {
		// Only recorded here; the next poll runs the reader on the polling thread.
		batchReaderName = fileName;
		batchReaderFlag = true;
	}

	private void runBatchReader(String fileName) {
		SqBatchReader reader = new SqBatchReader(this);
		// A null name makes the reader ask for the command file.
		if (fileName == null)
			reader.openInputFile();
		else
			reader.setFileName(fileName);
		reader.executeFromInput(false);
		reader.cleanup();
	}

	/** Batch > Process Multiple Files */
	public void setUpBatchProcess() {
		batchProcessFlag = true;
	}

	/** Batch > Enable / Disable Logging Commands */
	public void startBatchWriter(boolean tf) {
		if (tf)
			batchWriter.enableOutput("Log batch commands to", "commands.txt", ">");
		else
			batchWriter.disableOutput();
	}

	/** Batch > Enable / Disable Batch Error Logging */
	public void startBatchLogWriter(boolean tf) {
		if (tf) {
			// Each enable opens a new error log; disable closes its file and drops it.
			errorLog = new SqErrorLogFrame();
		} else if (errorLog != null) {
			errorLog.closeFile();
			errorLog = null;
		}
	}

	public void writeToBatch(String s) {
		if (batchWriter != null)
			batchWriter.writeToLog(s);
	}

	public void writeToLogBatch(String s) {
		if (errorLog != null)
			errorLog.showLog(s);
	}

	public void suspendWritingToBatch() {
		batchWriter.suspendWriting();
	}

	public void resumeWritingToBatch() {
		batchWriter.resumeWriting();
	}

	public void setRunningBatchMode(boolean tf) {
		if (tf)
			sqLog.startBatchLogging("Batch: ");
		else
			sqLog.endBatchLogging();
	}

	// ---------------------------------------------------------------- quitting

	/** Asks whether to save the settings; false when the user cancels. */
	public boolean verifySavePrefs(String title) {
		int answer = JOptionPane.showConfirmDialog(this, "Save the current settings?", title,
				JOptionPane.YES_NO_CANCEL_OPTION);
		// Cancel and closing the dialog both return false so the caller can abort; No returns true
		// without saving.
		if (answer == JOptionPane.CANCEL_OPTION || answer == JOptionPane.CLOSED_OPTION)
			return false;
		if (answer == JOptionPane.YES_OPTION)
			prefs.setVals(this);
		return true;
	}

	public void handleQuit(boolean savePrefsDialog) {
		parent.handleQuit(savePrefsDialog);
	}

	public void savePrefsAndQuit(boolean savePrefs) {
		if (savePrefs)
			prefs.setVals(this);
		// false because the settings question was already settled here.
		parent.handleQuit(false);
	}

	public void cleanup() {
		if (cleandone)
			return;
		// The flag is set first so a repeated call or a later poll stops at once.
		cleandone = true;
		batchWriter.cleanup();
		startBatchLogWriter(false);
		closeThreeDImage();
		if (ftImage != null)
			ftImage.cleanup();
		if (polarImage != null)
			polarImage.cleanup();
		if (autoIndexer != null)
			autoIndexer.hideWindow();
		fitPanel.cleanup();
		plotPanel.cleanup();
		calibPanel.cleanup();
		appearancePanel.cleanup();
		manip.cleanup();
		examinePanel.cleanup();
		dataBinner.cleanup();
		movieController.cleanup();
		sqContour.cleanup();
		plotImagePanel.cleanup();
		mousePosition.cleanup();
		imagePanel.cleanup();
		fileDiag.cleanup();
		sqFile.cleanup();
		menuManager.cleanup();
		prefs.cleanup();
		// parent is cleared last, after every part; from then on resetTimer does nothing.
		parent = null;
	}
}
