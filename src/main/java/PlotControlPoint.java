/*
 * A draggable marker on a graph. Its own coordinates are its screen position, and it also holds
 * unscaled axis values and, for fit points, a link to a parameter of a fit model. The mouse
 * selects it through setEnabled and moves it through setLocationFromMouse. setUnScaledValues
 * converts the position through the axis tick scales, and setFitValue passes a fitted value back
 * to the model.
 */
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;

//a control point on the graph that can be dragged with the mouse.

public class PlotControlPoint extends Point2D.Double {
	
	private static final long serialVersionUID = 54L;
	
	private boolean inTheCursor = false;
	
	private double totalFitValue = 0.0;
	private Point2D unScaledValues = new Point2D.Double(0.0, 0.0);
	private int fitIndex = -1;
	private DraggableFitModel fitModel;
	public boolean isFitPoint = false;
	public boolean isIndexPoint = false;
	private double qValue;
	public boolean useQForIndependent = false;
	
	public String nameString = null;
	
	public PlotControlPoint (double x, double y) {
		setLocation(x,y);
	}
	
	public PlotControlPoint (int index, DraggableFitModel model, String name) {
		setLocation(1.0, 1.0);
		setFitParameters(index, model, name);
	}

	/**
	 * The name string is copied; without a name, no label is drawn.
	 */
	private void setFitParameters (int index, DraggableFitModel model, String name) {
		fitIndex = index;
		fitModel = model;
		isFitPoint = true;
		useQForIndependent = model.useQForIndependent;
		if (name != null) nameString = new String(name);
		return;
	}
	
	public void setUseQForIndependent (boolean suqfi) {
		useQForIndependent = suqfi;
		return;
	}
	
	public void draw (Graphics2D g2, Font labelFont, Rectangle graphArea) {
		// Points outside the graph area are not drawn at all.
		if (!graphArea.contains(this)) return;
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.setStroke(new BasicStroke(1.0f));
		// The selection colour wins over the fit and index colours.
		if (inTheCursor) g2.setPaint(Color.red);
		else if (isFitPoint) g2.setPaint(Color.green);
		else if (isIndexPoint) g2.setPaint(Color.orange);
		else g2.setPaint(Color.blue);
		g2.fill(getControlPoint());
		g2.draw(getCursorPath());
		// The label offset scales with the size multiplier, e.g. 10 pixels up and right at
		// multiplier 2.
		int five = 5*FramePositionRepository.sizeMultiplier;
		if ((isFitPoint|isIndexPoint)&&(inTheCursor)&&(nameString!=null)) {
			g2.setFont(labelFont);
			g2.setPaint(Color.black);
			g2.drawString(nameString, (int)(this.getX()+five), (int)(this.getY()-five));
		}
	}
	
	public SqControlPoint getControlPoint () {
		return new SqControlPoint(this);
	}
	
	public GeneralPath getCursorPath () {
		GeneralPath cursorPath = new GeneralPath(GeneralPath.WIND_EVEN_ODD,8);
		cursorPath.reset();
		// Cross arms reach 20 units times the multiplier on each side, so 40 at multiplier 2.
		double twenty = (double)FramePositionRepository.sizeMultiplier*20.0;
		double x = this.getX();
		double y = this.getY(); 
		cursorPath.moveTo((float)(x-twenty), (float)y);
		cursorPath.lineTo((float)(x+twenty), (float)y);
		cursorPath.moveTo((float)x, (float)(y-twenty));
		cursorPath.lineTo((float)x, (float)(y+twenty));
		return cursorPath;
	}
	
	public void setEnabled (Point mousePoint) {
		if ((new SqControlPoint(this)).contains(mousePoint)) inTheCursor = true;
		else inTheCursor = false;
		return;
	}
	
	public boolean setLocationFromMouse (Point mousePoint, Rectangle graphArea) {
		// The point moves only when it is selected and the mouse is inside the graph; the return
		// reports selection even if the point did not move.
		if (inTheCursor&&graphArea.contains(mousePoint)) {
			setLocation(mousePoint);
		}
		return inTheCursor;
	}
	
	public boolean isInTheCursor() {
		return inTheCursor;
	}
	
	public void setUnScaledValues (TickVal xTickVal, TickVal yTickVal, boolean xlinlog, boolean ylinlog) {
		double xv = xTickVal.getUnScaledValue(this.getX());
		// Log axes give exponents, so 10^v restores the value, e.g. 2 becomes 100.
		if (xlinlog) xv = makeItLinear(xv);
		double yv = yTickVal.getUnScaledValue(this.getY());
		if (ylinlog) yv = makeItLinear(yv);
		unScaledValues.setLocation(xv, yv);
		return;
	}
	
	public void setQValue (double qv) {
		qValue = qv;
	}
	
	public double getQValue () { return qValue; }
	public double getUnScaledX () { return unScaledValues.getX(); }
	public double getUnScaledY () { return unScaledValues.getY();}
	
	public void setFitValue (double v) {
		totalFitValue = v;
		// Only fit points tell the model; the value is stored either way.
		if (fitModel != null)
			fitModel.controlPointChanged(fitIndex, totalFitValue);
	}
	
	public void setX (double x) {
		// Only the unscaled x changes; the screen position stays where it is.
		unScaledValues.setLocation(x, unScaledValues.getY());
	}
	
	public double makeItLinear (double val) { return Math.pow(10, val); }
}
