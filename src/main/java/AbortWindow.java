import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * This class brings up an 'abort window', which shows a text message and a
 * progress bar, along with an Abort button.  The calling program updates
 * it and closes it when it is done.
 */
public class AbortWindow extends SqGlassFrame implements
ActionListener {

    private static final long serialVersionUID = 1L;
    private SqProgress progress;
    private int nItems;
    private int currentPosition;
    private int currentPercentage;
    private SqTextArea informationArea;
    private SqJButton abortButton;
    private boolean abortFlag = false;

    /**
     * Constructor to bring up the window.
     *
     * @param cdf The data frame that the window belongs to
     * @param title The title to give the AbortWindow
     * @param ni The estimate of the number of items to be calculated
     * (values of zero or less are treated as 1)
     */
    public AbortWindow(dataFrame cdf, String title, int ni) {
        //Go ahead and create the glass pane
        super(title, FramePositionRepository.abortFramePosition,
                FramePositionRepository.abortFrameSize,
                0, true, "Abort", cdf, false, false);
        // Clamped to at least 1 because incrementPosition divides by nItems; a zero or negative
        // estimate would otherwise divide by zero or give negative percentages.
        nItems = ni;
        if (nItems <= 0) {
            nItems = 1;
        }
        //Make sure nothing happens if the user tries to close the window
        addWindowListener(new WindowAdapter() {
            // Closing the window from its title bar does nothing, so the window goes away only
            // through closeWindow and abortion can only come from the Abort button.
            @Override
            public void windowClosing(final WindowEvent wevent) {
            }
        });
        // One column is blank on each side, the text spans the two middle columns, and the
        // progress bar and button sit below it.
        final GriddedPanel abortPanel = new GriddedPanel();
        //Size this to cover the full window
        abortPanel.setBounds(0, 0, getSize().width, getSize().height);
        abortPanel.setFill(GridBagConstraints.HORIZONTAL);
        abortPanel.setWeight(1.0, 0.1);
        abortPanel.setInsets(new Insets(2, 2, 2, 2));
        abortPanel.addComponentAtPositionAndWidth(
                abortPanel.getBlankLabel(), 0, 0, 1);
        abortPanel.addComponentAtPositionAndWidth(
                abortPanel.getBlankLabel(), 3, 0, 1);
        informationArea = new SqTextArea("         ",
                FramePositionRepository.abortWindowWidth,
                FramePositionRepository.abortWindowHeight, SqFont.bigFont);
        abortPanel.addComponentAtPositionAndWidth(
                informationArea, 1, 0, 2);
        progress = new SqProgress();
        progress.setValue(0);
        currentPosition = 0;
        currentPercentage = 0;
        abortPanel.addComponentAtPosition(progress, 1, 1);
        abortButton = new SqJButton("Abort", "Cancel action");
        abortButton.addActionListener(this);
        //This is to make the abort button small
        abortButton.setMaximumSize(abortButton.getMinimumSize());
        abortPanel.addComponentAtPositionAndWidth(abortButton, 1, 2, 1);
        abortPanel.addComponentAtPositionAndWidth(
                abortPanel.getBlankLabel(), 2, 2, 1);
        abortPanel.addSpaceAtBottom();
        getContentPane().add(abortPanel);
        //Put in the glass pane
        implementThisWindow(false);
        //Make it visible
        setVisible(true);
    }

    /**
     * Advances one item and redraws the bar only when the whole-number percentage rises. With
     * nItems 3, calls give 33, 66 and 100. Calls past nItems push the value above 100.
     */
    public void incrementPosition() {

        currentPosition++;
        final int percentage = (currentPosition * 100) / nItems;
        if (percentage > currentPercentage) {
            currentPercentage = percentage;
            progress.setValue(currentPercentage);
        }
    }

    public void setText(final String s) {
        informationArea.safelySetText(s);
    }

    /**
     * This method closes the window and its associated glass pane.
     */
    public void closeWindow() {
        //Save its position in the frame repository
        final SqPrefs sqPrefs = new SqPrefs();
        // Positions are saved while the window is still showing, before it is hidden.
        sqPrefs.saveCurrentFramePositions();
        //Stop mouse listening
        removeMouseListener();
        //Hide the window
        hideWindow();
        //Release resources
        informationArea = null;
        // After closeWindow these fields are null, so setText, incrementPosition and further Abort
        // clicks must not follow it.
        abortButton = null;
        progress = null;
    }

    /**
     * The calling program polls this between items. The flag is never cleared, so one instance
     * reports an abort for good.
     */
    public boolean haveWeAborted() {
        return abortFlag;
    }

    @Override
    public void actionPerformed(final ActionEvent e) {
        // Only events from this window's own Abort button set the flag.
        if (e.getSource() == abortButton) {
            abortFlag = true;
        }
    }
}
