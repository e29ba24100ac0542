/*
 * Builds the user-defined plot panel: ten plot slots stacked in a frame that the parent data frame
 * supplies, with help text under them. Each slot raises its own set and plot flags. checkSetFlags
 * or checkPlotFlags finds the lowest-numbered raised one and records its index, and
 * getPlotVariables and setPlotVariables then act on that slot, so a check should come before them.
 * Closing the frame only hides it, and the frame is implemented only on its first show.
 */
import java.awt.GridBagConstraints;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

public class SqUserPlot extends SqPanel
{
    private static final long serialVersionUID = 210L;

    /**
     * Per instance, so each panel keeps the frame its own constructor obtained. The close
     * listener reads this field when the window closes, not when it is added.
     */
    private SqGlassFrame thisFrame;
    
    /**
     * Number of plot slots. The grid rows, the flag scans and the index checks in getTitleString
     * and getCustomString all use it, and getNUserPlot reports it.
     */
    private static final int NWIDGET = 10;
    private PlotWidget plotWidget[];
    /**
     * Slot found by the latest flag check. It starts at 0, so get or setPlotVariables called
     * before any check act on slot 0.
     */
    private int lastIndexUsed;
    
    public SqUserPlot(dataFrame parent)
    {
        plotWidget = new PlotWidget[NWIDGET];
        lastIndexUsed = 0;
        currentDataFrame = parent;
        thisFrame = currentDataFrame.getUserPlotFrame();
        thisFrame.addWindowListener( new WindowAdapter()
        {
            public void windowClosing(WindowEvent e)
            {
                // Hiding rather than disposing keeps the panel and its slots intact for the next
                // showThisWindow.
                thisFrame.setVisible(false);
            }
        });
        
        setWeight(1,.1);
        
        // Find frame size
        int thisWidth = thisFrame.getBounds().width;
        int thisHeight = thisFrame.getBounds().height;
        // The panel is made shorter than the frame by the tabbed-pane bottom allowance, which has
        // one constant for Mac and another for other platforms.
        if (!currentDataFrame.isMac())
            thisHeight -= FramePositionRepository.pcTabbedPaneSpaceBottom;
        else
            thisHeight -= FramePositionRepository.macTabbedPaneSpaceBottom;
        setBounds(0,0, thisWidth, thisHeight);
        
        // Fill horizontally, anchored at the top
        setFill(GridBagConstraints.HORIZONTAL);
        setAnchor(GridBagConstraints.NORTH);
        setWeight(1.,.1);
        setInsets(standardInsets);
        
        SqPopup userDefPopup = new SqPopup( this, "User-Defined Plots", "cm_userdef.html");
        
        // Fill with plot widgets
        int ygrid = 0;
        // Slots take rows 0 to 9, each two columns wide, and all of them share one popup listener.
        // ygrid ends at 10 for the rows below.
        for (int i=0; i<NWIDGET; i++)
        {
            plotWidget[i] = new PlotWidget(i);
            plotWidget[i].addMouseListener( userDefPopup);
            addComponentAtPositionAndWidth(plotWidget[i], 0,ygrid++,2);
        }
        
        // Extra space
        addComponentAtPositionAndWidth( getBlankLabel(), 0,ygrid,1);
        
        // Fill with help labels
        addComponentAtPositionAndWidth( new SqLabel(
          "To save defined plot:  create plot using Plot panel, then click \"Set\""),1,ygrid++,1);
        // The blank label holds column 0 of row 10 without advancing ygrid, so the help lines sit
        // in column 1 at rows 10, 11 and 12.
        addComponentAtPositionAndWidth( new SqLabel(
          "Optional:  type in name for that plot in the text box"),1,ygrid++,1);
        addComponentAtPositionAndWidth( new SqLabel(
          "To implement saved plot, click \"Plot\""),1,ygrid++,1);

        setWeight(1,1);
        addSpaceAtBottom();

        // Add me
        thisFrame.getContentPane().add( this);
    }

    public void setDefaults()
    {
        for (int i=0; i<NWIDGET; i++)
            plotWidget[i].setDefaults();
    }
    
    private boolean windowImplemented = false;
    public void showThisWindow()
    {
        // implementThisWindow runs only on the first call, and later calls just make the frame
        // visible.
        if (!windowImplemented)
            thisFrame.implementThisWindow(false);
        windowImplemented = true;
        thisFrame.setVisible(true);
    }
    
    public int getNUserPlot()
    {
        return NWIDGET;
    }
    
    public boolean checkSetFlags()
    {
        for (int i=0; i<NWIDGET; i++)
        {
            // Each call reports and records only the lowest-numbered slot whose flag is raised.
            if (plotWidget[i].checkSetFlag())
            {
                lastIndexUsed = i;
                return true;
            }
        }
        return false;
    }
    
    public boolean checkPlotFlags()
    {
        for (int i=0; i<NWIDGET; i++)
        {
            if (plotWidget[i].checkPlotFlag())
            {
                lastIndexUsed = i;
                return true;
            }
        }
        return false;
    }
    
    public PlotVariables getPlotVariables()
    {
        return plotWidget[lastIndexUsed].getPlotVariables();        
    }
    public void setPlotVariables( PlotVariables pv)
    {
        plotWidget[lastIndexUsed].setPlotVariables(pv);
    }
    public String getTitleString(int index)
    {
        // Out-of-range indices, negative ones included, give null instead of an array exception.
        if (index >= 0 && index < NWIDGET)
            return plotWidget[index].getTitleString();
        return null;
    }
    public String getCustomString( int n)
    {
        if (n >=0 && n < NWIDGET)
            return plotWidget[n].getCustomString();
        return null;
    }
    
    public String getTitle()
    {
        return thisFrame.getTitle();
    }

    public void checkFlags()
    {}

    public void sqReset()
    {}

    @Override
    public void notifyParent()
    {
        currentDataFrame.notifyParent();
        
    }

    @Override
    public void cleanup()
    {
        if (cleandone)
            return;
        cleandone = true;
        removeAll();
        currentDataFrame = null;
    }
}
