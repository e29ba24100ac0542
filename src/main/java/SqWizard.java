/*
 * Base for a chain of wizard panels, each in its own frame and linked to the wizard before and
 * after it. Button presses and closing the window only raise flags, and checkFlags acts on them
 * later before passing the call on to the next wizard, as sqReset and reGainFocus also do. Cancel
 * is forwarded to the last wizard and then unwound back through every previous one, while Back and
 * Finish work from the current panel toward its predecessors. Subclasses supply the title, size,
 * content and per-step hooks, and initialize must run before setupWizard builds the frame.
 */
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public abstract class SqWizard extends SqPanel implements ActionListener,
                                                          MouseListener, 
                                                          FocusListener         
{
	private static final long serialVersionUID = 184L;
	protected SqJButton backButton;
	protected SqJButton cancelButton;
	protected SqJButton nextButton;
	protected SqJButton finishButton;
	protected SqGlassFrame thisFrame;
	protected boolean backButtonFlag = false;
	protected boolean cancelButtonFlag = false;
	protected boolean nextButtonFlag = false;
	protected boolean finishButtonFlag = false;
	/**
	 * prevWizard is fixed by initialize, while nextWizard is only read and cleared in this class,
	 * so flag checks, cancels and focus reach a successor only once something else has set it.
	 */
	protected SqWizard prevWizard;
	protected SqWizard nextWizard;
	protected GriddedPanel contentPanel;
	private GriddedPanel buttonPanel;
	/**
	 * Chosen at initialize: a terminal panel gets a Finish button and any other panel gets a Next
	 * button, never both.
	 */
	private boolean isTerminalPanel;
	private ActionListener backButtonListener;
	private ActionListener cancelButtonListener;
	private ActionListener finishButtonListener;
	private ActionListener nextButtonListener;
	protected CalibrationLogic calibrationLogic;
	protected SqCalib sqParent;
	protected SqPrefs sqPrefs;
		
	public SqWizard()
	{
	    // Empty constructor for use by calling classes
	    // Constructed this way, initialize must be called before
	    // using instance.
	}
	public SqWizard( dataFrame cdf, SqWizard prev, boolean ist)
	{
		initialize( cdf, prev, ist);
	}
	
	/**
	 * Only records the data frame, the back link and the terminal flag, and nothing visible is
	 * built until setupWizard.
	 */
	public void initialize( dataFrame cdf, SqWizard prev, boolean ist)
	{
		currentDataFrame = cdf;
		prevWizard = prev;
		isTerminalPanel = ist;
	}
	/**
	 * Calibration variant that also keeps the calibration owner and logic, which cleanup later
	 * clears.
	 */
	public void initialize( dataFrame cdf, SqWizard prev, boolean ist, SqCalib parent, CalibrationLogic cl)
    {
		initialize( cdf, prev, ist);
		sqParent = parent;
		calibrationLogic = cl;	   
    }
	public void initialize( dataFrame cdf, SqWizard prev, boolean ist, SqPrefs pre)
	{
	   initialize( cdf, prev, ist);
	   sqPrefs = pre;
	}
	
	protected void setupWizard()
	{
        // Create frame
        thisFrame = new SqGlassFrame( getWizardTitle(),
                FramePositionRepository.dummyWizardPosition, 
                FramePositionRepository.dummyWizardSize, 
                0, 
                true,
                "none", 
                currentDataFrame, true, false);
        
        // Note of how frame moves
        thisFrame.setLocation( currentDataFrame.getWizardFrameLocation());
        // Each move of the frame is written back to the data frame, whose stored location was used
        // just above to place the frame, so the next wizard frame opens where this one was left.
        thisFrame.addComponentListener( new ComponentAdapter()
        {
            public void componentMoved(ComponentEvent e)
            {
                currentDataFrame.setWizardFrameLocation( thisFrame.getLocation());
            }
        });
        
        // Size the frame for this wizard panel
        setFrameSize();
        
        // Closing the window counts as Cancel: it only raises the flag, and the cancel itself
        // happens on the next checkFlags.
        thisFrame.addWindowListener( new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                cancelButtonFlag = true;
            }
        });     
        // Clicks on the glass pane reach mouseClicked and mousePressed, which select this frame,
        // and cleanup removes this listener.
        thisFrame.getGlassPane().addMouseListener(this);
        
        // Find frame size
        int thisWidth = thisFrame.getBounds().width;
        int thisHeight = thisFrame.getBounds().height;
        if (!currentDataFrame.isMac())
            thisHeight -= FramePositionRepository.pcTabbedPaneSpaceBottom;
        else
            thisHeight -= FramePositionRepository.macTabbedPaneSpaceBottom;
        setBounds(0,0, thisWidth, thisHeight);
        
        // Anchor at the top left
        setAnchor( GridBagConstraints.NORTHWEST);
        setWeight(0.3,0.3);
        // Next, contentPanel is created before addWizardContent runs, so subclasses add into a
        // panel that already exists. The content takes row 0 and the buttons take row 1.
        setInsets( new Insets( 1, 1, 1, 1));
        
        /*************************************************************/
        // Create the content panel
        contentPanel = new GriddedPanel( 1, .1, 1, 10);
        
        // Put content in this panel
        addWizardContent();
        
        // Add contentPanel to top of global panel
        addComponentAtPositionAndWidth( contentPanel, 0, 0, 3);
        
        /*************************************************************/
        // Create the button panel, has its own insets
        buttonPanel = new GriddedPanel( 1, .1, 1, 10); 
        backButton = new SqJButton("Back", "Return to previous item");
        // On the first wizard of a chain there is nothing to return to, so Back is disabled.
        if (prevWizard == null)
            backButton.setEnabled( false);
        buttonPanel.addComponentAtPosition( backButton, 0, 0);
        // Each listener only sets a flag, and the listener objects are kept in fields so cleanup
        // can remove exactly these.
        backButtonListener = new ActionListener()
           {
               public void actionPerformed(ActionEvent e)
               {
                   backButtonFlag = true;
               }
           };
        backButton.addActionListener( backButtonListener);
        
        cancelButton = new SqJButton("Cancel", "Abort wizard");
        buttonPanel.addComponentAtPosition( cancelButton, 1, 0);
        cancelButtonListener = new ActionListener()
           {
               public void actionPerformed(ActionEvent e)
               {
                   cancelButtonFlag = true;
               }
           };
        cancelButton.addActionListener( cancelButtonListener);
        
        // Finish sits in column 2 and Next in column 3, so a non-terminal panel leaves column 2
        // empty.
        if (isTerminalPanel)
        {
            finishButton = new SqJButton("Finish", "Conclude actions");
            buttonPanel.addComponentAtPosition( finishButton, 2, 0);
            finishButtonListener = new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                       finishButtonFlag = true;
                   }
               };
            finishButton.addActionListener( finishButtonListener);
        }
        else
        {
            nextButton = new SqJButton("Next", "Next item");
            buttonPanel.addComponentAtPosition( nextButton, 3, 0);
            nextButtonListener = new ActionListener()
               {
                   public void actionPerformed(ActionEvent e)
                   {
                       nextButtonFlag = true;
                   }
               };
            nextButton.addActionListener( nextButtonListener);
        }
        
        // Add button panel to global panel
        addComponentAtPositionAndWidth( buttonPanel, 0, 1, 3);
        addSpaceAtBottom();
        
        // Add me
        thisFrame.getContentPane().add( this);
        // Showing comes last, so the frame appears with its content and buttons already in place.
        showThisWindow();
    }
    
    abstract public void localNotifyReturned();
    /**
     * Runs on the previous wizard when Back is pressed on its successor. It shows this frame
     * again, runs the subclass hook and drops the link to that successor.
     */
    public void notifyReturned()
    {
        showThisWindow();
        localNotifyReturned();
        
        // Clear nextWizard link
        nextWizard = null;
    }
    abstract protected String getWizardTitle();

    abstract protected void addWizardContent();

    abstract public void localExecuteFinishedAction();
    /**
     * Hooks run from the current wizard backward, and cleanup runs on the way out of the
     * recursion. For a chain A, B, C, finishing on C runs the hooks of C, B and A, and cleans up
     * A, then B, then C.
     */
    public void executeFinishedAction()
    {
        // Each wizard is responsible for its
        // own cleanup.
        localExecuteFinishedAction();
        
        // Global cleanup
        hideThisWindow();
        
        // Tell the chain of wizards that we are finished,
        // they are then responsible for cleanup for themselves.
        if (prevWizard != null)
            prevWizard.executeFinishedAction();
        cleanup();
    }
    
    /**
     * Only hides this wizard, which stays alive so that Back from the next one can show it again.
     */
    protected void startNextWizard()
    {
        hideThisWindow();
        localStartNextWizard();
    }
    abstract protected void localStartNextWizard();
    abstract protected void setFrameSize();
    
    abstract protected void executeActionOrFocus(Object source);
    /**
     * Enter in a field and focus leaving it both reach executeActionOrFocus with the field as
     * source, so subclasses handle both in one place.
     */
    public void actionPerformed(ActionEvent e)
    {
        executeActionOrFocus( e.getSource());    
    }

    public void focusGained(FocusEvent e)
    {
        // Nothing  
    }
    public void focusLost(FocusEvent e)
    {
        executeActionOrFocus( e.getSource());    
        
    }

    /**
     * This wizard first, then each successor down the chain.
     */
    public void reGainFocus()
    {
        localReGainFocus();
        // Let next wizard have the focus
        if (nextWizard != null)
            nextWizard.reGainFocus();
    }
    abstract public void localReGainFocus();
    
    public String getTitle()
    {
        return thisFrame.getTitle();
    }
    public void mouseClicked(MouseEvent me)
    {
        // Only clicks on this frame's own glass pane select it, by its title.
        if (me == null)
            return;
        // Select this frame if clicked
        if (me.getSource() == thisFrame.getGlassPane())
        {
            currentDataFrame.notifyFrameSelected(getTitle());
        }
            
        
    }
    public void mousePressed(MouseEvent me)
    {
        if (me == null)
            return;
        // Make myself the active panel if clicked
        if (me.getSource() == thisFrame.getGlassPane())
        {
            currentDataFrame.notifyFrameSelected(getTitle());
        }
    }
    public void mouseEntered(MouseEvent me) {}
    public void mouseExited(MouseEvent me) {}
    
    public void mouseReleased(MouseEvent me) {}
    
    abstract protected void checkLocalFlags();
    
    protected void hideThisWindow()
    {
        thisFrame.hideWindow();
    }
    
    /**
     * Besides making the frame visible, it registers the frame with the data frame under its title
     * and marks it selected.
     */
    protected void showThisWindow()
    {
        thisFrame.setVisible(true);
        currentDataFrame.implementNewWindow( getTitle(), thisFrame);
        currentDataFrame.notifyFrameSelected(getTitle(), false);
    }
    
    /**
     * For a chain A, B, C, cancelling from A reaches C. The cancel hooks then run for C, B and A,
     * and cleanup runs for A, B and then C as the recursion returns.
     */
    public void notifyCancelled()
    {
        // Tell the last wizard that user has cancelled
        if (nextWizard != null)
            nextWizard.notifyCancelled();  
        else
            parentNotifyCancelled();
    }
    public void parentNotifyCancelled()
    {
        // Each wizard is responsible for its own cleanup
        localNotifyCancelled();

        // Hide me
        hideThisWindow();
        
        // Tell every previous wizard of the cancel
        if (prevWizard != null)
            prevWizard.parentNotifyCancelled();
        
        // Clear links
        nextWizard = null;
        
        // Finalize
        cleanup();
    }
    abstract public void localNotifyCancelled();
    
    abstract public void localBackButtonAction();
    
    /**
     * Returns at once once cleandone is set. Any raised button flag first resets the data frame's
     * timer.
     */
    public void checkFlags()
    {   
        if (cleandone)
            return;
        
        if (cancelButtonFlag || backButtonFlag || nextButtonFlag || finishButtonFlag)
            currentDataFrame.resetTimer();
        
        // Cancel button
        if (cancelButtonFlag)
        {
            // Each flag is cleared before it is acted on, so one press triggers its action once.
            cancelButtonFlag = false;
            notifyCancelled();
            return;
        }
        
        // Goto previous panel
        if (backButtonFlag)
        {
            // The subclass hook runs, this frame hides, the previous wizard reappears and drops
            // its link here, and then this wizard is cleaned up.
            backButtonFlag = false;
            // Do any extra processing
            localBackButtonAction();
            
            // Hide this window, show previous stuff
            hideThisWindow();
            if (prevWizard != null)
                prevWizard.notifyReturned();
         
            // Do cleanup for this wizard
            cleanup();
            return;
        }
            
        if (nextButtonFlag)
        {
            // Processing goes on after Next, so the finish flag, the local flags and any successor
            // are still checked in this same call.
            nextButtonFlag = false;
            startNextWizard();
        }
        
        // Finish button
        if (finishButtonFlag)
        {
            finishButtonFlag = false;
            executeFinishedAction();
            // The whole chain was cleaned up by the finish, so nothing more is processed.
            return;
        }
    
        // Reached only when neither Cancel, Back nor Finish fired.
        checkLocalFlags();
        
        // Check up the tree
        if (nextWizard != null)
            nextWizard.checkFlags();
    }
    
    @Override
    abstract public void notifyParent();

    abstract protected void localCleanup();
    
    /**
     * This wizard first, then every successor down the chain.
     */
    public void sqReset()
    {
        localSqReset();
        if (nextWizard != null)
            nextWizard.sqReset();
    }
    abstract protected void localSqReset();

    /************************************************************************
     * GUI helpers below here
     ************************************************************************/
    
    protected SqLabel newLabel(String text, int xpos, int ypos, int width)
    {
        // Labels use the big font and always go into contentPanel, so these helpers work only
        // after setupWizard has created it.
        SqLabel label = new SqLabel(text);
        label.setFont( SqFont.bigFont);
        contentPanel.addComponentAtPositionAndWidth(label,xpos, ypos, width);
        return label;
    }
    protected SqLabel newLabel(String text, String tipText, int xpos, int ypos, int width)
    {
        SqLabel label = newLabel( text, xpos, ypos, width);
        label.setToolTipText(tipText);
        return label;
    }

    protected SqNumField addField(double val, String text, int xpos, int ypos)
    {
        // The maximum is pinned to the preferred size so the grid cannot stretch the field. This
        // wizard listens for both Enter and focus loss on it.
        SqNumField field = new SqNumField( val, 5, text, "1.5418e+00");
        field.setMaximumSize( field.getPreferredSize());
        field.addActionListener(this);
        field.addFocusListener(this);
        contentPanel.addComponentAtPosition( field, xpos, ypos);
        return field;
    }
    
    /**
     * Order matters: hide first, then run the subclass cleanup while fields and panels still
     * exist, then remove the listeners and null every link.
     */
    public void cleanup()
    {
        if (cleandone)
            return;
        
        // Hide me first
        hideThisWindow();
        
        // Call local cleanup first,
        // so we don't remove stuff before its used
        localCleanup();
        
        // Remove references
        thisFrame.getGlassPane().removeMouseListener(this);
        if (backButton != null)
            backButton.removeActionListener( backButtonListener);
        if (cancelButton != null)
            cancelButton.removeActionListener( cancelButtonListener);
        if (finishButton != null)
            finishButton.removeActionListener( finishButtonListener);
        if (nextButton != null)
            nextButton.removeActionListener( nextButtonListener);
        
        backButton = null;
        cancelButton = null;
        finishButton = null;
        nextButton = null;
        currentDataFrame = null;
        prevWizard = null;
        nextWizard = null;
        calibrationLogic = null;
        sqParent = null;
        sqPrefs = null;
        
        // Both subpanels are emptied before they are dropped, and this panel's own children are
        // removed last.
        contentPanel.removeAll();
        contentPanel = null;
        buttonPanel.removeAll();
        buttonPanel = null;
        
        
        removeAll();
    }
}
