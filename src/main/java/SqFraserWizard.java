/*
 * Builds the interactive Fraser fiber-correction panel inside the data frame's Fraser correction
 * window: a warning, chi and beta property boxes supplied by SqFraserOffset, and Apply and Cancel
 * buttons. The button listeners and the window-closing handler only set flags, and nothing acts on
 * them until checkFlags is polled from outside. showThisWindow switches the data to use the Fraser
 * chi offset and disables the calibration panel. doCancelAction undoes both once, and Apply runs
 * that same teardown before converting the data.
 */
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
*	SqFraserWizard - A panel for the interactive Fraser correction
*	display routine.
*/
public class SqFraserWizard extends SqPropContainer
{	private static final long serialVersionUID = 151;
	/**
	 * The frame fetched from this wizard's own data window.
	 */
	private SqGlassFrame thisFrame;
	private SqJButton applyBut, cancelBut;
	private ActionListener applyListener, cancelListener;
	/**
	 * Set on the event thread by the listeners and cleared by checkFlags when it acts on them.
	 */
	private boolean applyFlag = false, cancelFlag = false;
	private boolean isFinished = false;
	private SqFraserOffset fraserOffset;
	private SqPopup fraserPopup;
	
	public SqFraserWizard(dataFrame parent, SqPopup fp)
		{super();
		currentDataFrame = parent;		
		fraserPopup = fp;
		addMouseListener(fraserPopup);
		thisFrame = currentDataFrame.getFraserCorrectionFrame();
		thisFrame.addWindowListener( new WindowAdapter() { public void windowClosing( WindowEvent e )
			{	cancelFlag = true;}});
		int thisWidth = thisFrame.getBounds().width;
		int thisHeight = thisFrame.getBounds().height;
		// The panel height is the window height minus the platform's tabbed-pane bottom space, so
		// the panel fits above the tabs.
		if (!currentDataFrame.isMac())
			{thisHeight -= FramePositionRepository.pcTabbedPaneSpaceBottom;}
		else 
			{thisHeight -= FramePositionRepository.macTabbedPaneSpaceBottom;}		
		setBounds (0, 0, thisWidth, thisHeight);
		
		setFill(GridBagConstraints.HORIZONTAL);
		setAnchor(GridBagConstraints.NORTH);		
		setWeight(1., .1);				
		setInsets(standardInsets);				
				
		GriddedPanel warningPanel = new GriddedPanel(.1, .1, 17, 17);
		warningPanel.addComponentAtPositionAndWidth(new SqLabel("Fraser fiber correction only works if calibration parameters"), 0, 0, 1);
		warningPanel.addComponentAtPositionAndWidth(new SqLabel(" (beam center, qrange, etc.) already set!"), 0, 1, 1);
		warningPanel.addComponentAtPositionAndWidth(new SqLabel("Drag cursors to equivalent meridional reflections (layer lines)"), 0, 2, 1);
		addComponentAtPositionAndWidth (warningPanel, 0, 0, 5);  				
			
		int ygrid = 1;
		GriddedPanel chiPanel = new GriddedPanel(.1, .1, 17, 17);
		fraserOffset = new SqFraserOffset(currentDataFrame, this);
		SqLabel chiLabel = fraserOffset.getLabel();
		chiPanel.addComponentAtPositionAndWidth(chiLabel, 0, 0, 1);
		PropBox chiProp = fraserOffset.getChiProp();
		chiPanel.addComponentAtPosition (chiProp, 1, 0);
		SqLabel betaLabel = new SqLabel("Beta");
		chiPanel.addComponentAtPositionAndWidth(betaLabel, 0, 1, 1);
		PropBox betaProp = fraserOffset.getBetaProp();
		chiPanel.addComponentAtPosition (betaProp, 1, 1);
		chiPanel.addSpaceAtBottomRight();
		addComponentAtPositionAndWidth (chiPanel, 0, ygrid++, 2);

		GriddedPanel applyPanel = new GriddedPanel(.1,.1, 17, 17);
		applyBut = new SqJButton("Apply", "Apply these parameters");
		applyPanel.addComponentAtPositionAndWidth(applyBut, 0, 0, 1);
		applyListener = new ActionListener() 
			{   public void actionPerformed( ActionEvent e ) {applyFlag = true;}};
		applyBut.addActionListener( applyListener );
		cancelBut = new SqJButton("Cancel", "Quit without applying changes");
		applyPanel.addComponentAtPositionAndWidth(cancelBut, 1, 0, 1);
		cancelListener =
			new ActionListener() { public void actionPerformed( ActionEvent e )
				{   cancelFlag = true;}}; 
		cancelBut.addActionListener(cancelListener);
		
		setWeight(1.0, 1.0);
		applyPanel.addSpaceAtBottomRight();
		addComponentAtPositionAndWidth (applyPanel, 0, ygrid++, 2);
			
				
		addSpaceAtBottom();
		thisFrame.getContentPane().add(this);

		// Showing the window at the end of construction means the chi offset is active as soon as
		// the wizard exists.
		showThisWindow();
		} 
	public void showThisWindow()
		//show window
		{thisFrame.implementThisWindow(false);
		thisFrame.setVisible(true);
		isFinished = false;
		currentDataFrame.getSqData().setUseFraserChiOffset(true);
		fraserOffset.doChiStartActions();
		currentDataFrame.getCalibPanel().enableComponents(false);
		fraserOffset.setActive(true);			
		}
	
	public void doCancelAction()
		{if (cleandone) return;
		if (isFinished) return;
		currentDataFrame.getSqData().setUseFraserChiOffset(false);
		fraserOffset.setActive(false);
		thisFrame.hideWindow();
		isFinished = true;
		currentDataFrame.getCalibPanel().enableComponents(true);
		currentDataFrame.getPlotPanel().resetLimits();
		}
	public boolean isFinished() {return isFinished;}
	
	public String getTitle() {return thisFrame.getTitle(); }
	
	public void propval(String pName, double pnum)
		{SqData sqdata = currentDataFrame.getSqData();
		SqImage sqimage = currentDataFrame.getImagePanel();
		// Once finished, property edits trigger no notification or recalculation.
		if (isFinished) return;
		notifyParent();				
		if (sqdata != null) sqdata.recalc(true);	
		if (sqimage != null) sqimage.recalc();
		if (currentDataFrame != null) currentDataFrame.resetTimer();	
		}
	
	public void tabChanged()
		{fraserOffset.tabChanged();}
			
	public void checkFlags()
		{if (!thisFrame.isVisible()) return;
		// Apply is checked before cancel, so if both flags are set in one poll, the apply path
		// runs.
		if (applyFlag)
			{applyFlag = false;
			// The teardown runs first, turning the chi offset off and re-enabling calibration,
			// before the batch command is written and the data is converted.
			doCancelAction();
			currentDataFrame.writeToBatch("APPLYFRASERCORRECTION");						
			currentDataFrame.getSqData().convertToFraser(false);
			currentDataFrame.getImagePanel().recalc();
			} 
		else if (cancelFlag)
			{cancelFlag = false;
			doCancelAction();
			//update the currently displayed image
			currentDataFrame.getImagePanel().recalc();
			}
		// The offset's own flags are polled on every call while the window is visible, whichever
		// button flag was handled.
		if (fraserOffset != null) fraserOffset.checkFlags();	
		}

	public void sqReset()
		{fraserOffset.sqReset();			
		}
	
	public void notifyParent()
		{	currentDataFrame.notifyParent();
		}
	
	public void cleanup()
		{if (cleandone) return;
		// Marking done before clearing references makes later doCancelAction and cleanup calls
		// return early.
		cleandone = true;
		removeAll();
		fraserOffset = null;
		currentDataFrame = null;
		removeMouseListener(fraserPopup);
		fraserPopup = null;
		}

}
