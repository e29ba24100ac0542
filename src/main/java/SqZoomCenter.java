/*
 * Zoom-center form of the center panel: it supplies the zoom labels and keeps its own zoom center,
 * which resetData reloads from the data's zoom center.
 */
import java.awt.geom.Point2D;

/**
 * Center panel for the zoom center
 *
 */

public class SqZoomCenter extends SqCenter
{
	private static final long serialVersionUID = 184L;

	private Point2D localZoomCenter = new Point2D.Double(0.,0.);

	// Constructor
	
	public SqZoomCenter( dataFrame cdf, SqPanel parent)
	{
      super( cdf, parent);		
	}
	
	protected void setLabels()
	{
	    xCenterString = "Zoom X Center";  
        xCenterDesc = "Set Horizontal Center of Image";
        yCenterString = "Zoom Y Center";
        yCenterDesc = "Set Vertical Center of Image";
	}
    
    /**
     * Returns the live point, so a caller that changes it changes this panel's center.
     */
    protected Point2D getCenterFromData()
    {
       return localZoomCenter;
    }
    
    /**
     * setLocation copies the coordinates, so the caller's points are not kept, and cursorPoint is
     * inherited.
     */
    protected void setCenters( Point2D datcen, Point2D imcen)
    {
       localZoomCenter.setLocation( datcen);
       cursorPoint.setLocation( imcen);
    }
    
    protected void resetData()
    {
       localZoomCenter.setLocation( currentDataFrame.getSqData().getZoomCen());
    }	
}
