/*
 * Shows a fit's parameter correlation table in a frame supplied by the data frame. The constructor
 * installs a placeholder label in a scroll pane and hides the frame. showTable swaps in the real
 * table, sizes its rows to the font, and sizes the frame to an estimate of the table's extent,
 * clamped between repository minimum and maximum sizes. showWindow toggles visibility and
 * registers or removes the frame with the data frame's window list.
 */
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class CorrelationDisplayer {

    private SqGlassFrame correlationDisplayerFrame;
    private static JPanel correlationPanel;
    private JScrollPane correlationAreaScrollPane;
    private Font correlationPanelFont;
    private dataFrame currentDataFrame;

    public CorrelationDisplayer(dataFrame cdf){

        currentDataFrame = cdf;

        correlationDisplayerFrame = currentDataFrame.getCorrelationDisplayerFrame();
        // Closing goes through showWindow(false), so the data frame also drops the window from its
        // tracking.
        correlationDisplayerFrame.addWindowListener(new WindowAdapter(){ 
            public void windowClosing(WindowEvent e)
	        { showWindow(false);} } );

        // correlationPanel is static and shared by all instances, so the previous instance's panel
        // is removed to keep the frame from holding two.
        if(correlationPanel != null) correlationDisplayerFrame.getContentPane().remove(correlationPanel);
        correlationPanel = new JPanel();
        correlationPanel.setBounds(0,0,FramePositionRepository.correlationDisplayerMinWidth,FramePositionRepository.correlationDisplayerMinHeight); 
        correlationPanel.setMinimumSize(FramePositionRepository.startingCorrelationScrollPaneSize);
        correlationDisplayerFrame.setSize(FramePositionRepository.correlationDisplayerMinWidth,FramePositionRepository.correlationDisplayerMinHeight);
        correlationDisplayerFrame.setMinimumSize(FramePositionRepository.startingCorrelationScrollPaneSize);

        correlationAreaScrollPane = new JScrollPane(new SqLabel("No Fit Performed Yet",correlationPanelFont));
        correlationPanel.add(correlationAreaScrollPane);
        correlationDisplayerFrame.getContentPane().add(correlationPanel);

        showWindow(false);

    }

    public void showTable(JTable correlationTable){
        correlationTable.setShowGrid(true);
        Dimension interpanel = FramePositionRepository.correlationInterpanelSpacing;
        correlationTable.setIntercellSpacing(interpanel);
        correlationTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF); // don't freak out if panel is squeezed

        int columns = correlationTable.getColumnCount();
        correlationPanelFont = SqFont.medFont;

        correlationTable.getTableHeader().setFont(correlationPanelFont);
        correlationTable.setFont(correlationPanelFont);

        if(correlationAreaScrollPane != null) correlationPanel.remove(correlationAreaScrollPane);
        correlationAreaScrollPane = new JScrollPane(correlationTable);
        correlationAreaScrollPane.setFont(correlationPanelFont);

        int startingRowHeight = correlationTable.getRowHeight();
        int correctedRowHeight = correlationDisplayerFrame.getFontMetrics(correlationPanelFont).getHeight();
        // Row height takes the larger of the table default and the font line height, so rows never
        // shrink below the default.
        int heightToSet = startingRowHeight;if(correctedRowHeight > startingRowHeight) heightToSet = correctedRowHeight;
        correlationTable.setRowHeight(heightToSet);

        // Column width is estimated from the pixel width of a sample label drawn in the table
        // font.
        String testString = "Func(1): Abcdefg";
        int estimatedColumnWidth = correlationDisplayerFrame.getFontMetrics(correlationPanelFont).stringWidth(testString);

        // With 5 columns, a 120 pixel sample and 4 pixel spacing, the width is 5 × 124 = 620
        // before it is clamped to the repository bounds.
        int preferredWidth = columns*(estimatedColumnWidth + interpanel.width);
        if(preferredWidth < FramePositionRepository.correlationDisplayerMinWidth) preferredWidth = FramePositionRepository.correlationDisplayerMinWidth;
        if(preferredWidth > FramePositionRepository.correlationDisplayerMaxWidth) preferredWidth = FramePositionRepository.correlationDisplayerMaxWidth;
        int estimatedRowHeight = correlationTable.getRowHeight();
        // One extra row is counted for the header; for example 10 rows of 18 pixels give 198
        // before clamping.
        int preferredHeight = (1 + correlationTable.getRowCount()) * estimatedRowHeight;
        if(preferredHeight > FramePositionRepository.correlationDisplayerMaxHeight) preferredHeight = FramePositionRepository.correlationDisplayerMaxHeight;
        if(preferredHeight < FramePositionRepository.correlationDisplayerMinHeight) preferredHeight = FramePositionRepository.correlationDisplayerMinHeight;
        correlationTable.setPreferredScrollableViewportSize(new Dimension(preferredWidth, preferredHeight));

        // Fixed repository offsets are added to the viewport size to size both the frame and the
        // panel.
        int containerWidth = preferredWidth + FramePositionRepository.correlationDisplayerHorizOffset;
        int containerHeight = preferredHeight + FramePositionRepository.correlationDisplayerVertOffset;
        correlationDisplayerFrame.setSize(containerWidth,containerHeight);
        correlationPanel.setSize(containerWidth,containerHeight);
  
        correlationPanel.add( correlationAreaScrollPane );

    }


    public void showWindow(boolean visible){
        correlationDisplayerFrame.setVisible(visible);
        String thisTitle = correlationDisplayerFrame.getTitle();
        if(visible){
            // Showing registers the frame under its title and marks it selected; hiding removes it
            // under the same title.
            currentDataFrame.implementNewWindow(thisTitle,correlationDisplayerFrame);
            currentDataFrame.notifyFrameSelected(thisTitle);
        }
        else currentDataFrame.deleteWindow(thisTitle,correlationDisplayerFrame);

    }

}
