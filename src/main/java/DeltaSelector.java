/*
 * Builds a window for grid increments in Q, 2θ, χ, Qx and Qy, with one DeltaField each. Labels sit
 * on the left spanning two columns and the fields sit in column 2. Getters and setters pass
 * straight through to the fields, so an unset field shows dashes and reads as -1e30. Apply and
 * Revert get no listeners here; the owning code reaches them through the getters. setAllValues
 * either overwrites every field or fills only the unset ones. getValueString joins all five into
 * one line separated by spaces.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

// input window for setting the grid increment values
class DeltaSelector extends SqClosableFrame {
	
	private static final long serialVersionUID = 134L;
	private String incrementfor = "Increment for ";
	private String qRadial = "Q (Radial)";
	private String chiAzimuthal = "Chi (Azimuthal)";
	private String tthRadial = "2-Theta (Radial)";
	private String qxString = "Qx";
	private String qyString = "Qy";

	private DeltaField qDelta = new DeltaField(incrementfor+qRadial);
	private DeltaField tthDelta = new DeltaField(incrementfor+tthRadial);
	private DeltaField chiDelta = new DeltaField(incrementfor+chiAzimuthal);
	private DeltaField qxDelta = new DeltaField(incrementfor+qxString);
	private DeltaField qyDelta = new DeltaField(incrementfor+qyString);
	
	/**
	 * Static, so every instance shares one font.
	 */
	private static Font medf = SqFont.medFont; 
	private SqJButton applyButton;
	private SqJButton revertButton;
	private GriddedPanel deltaPanel; 

	public DeltaSelector(){
		super("Set Grid Increment Values");

		// set windows size
		int width = FramePositionRepository.deltaSelectorWidth;
		int height = FramePositionRepository.deltaSelectorHeight;
		setBounds(FramePositionRepository.deltaSelectorXPos, FramePositionRepository.deltaSelectorYPos,
				width,height); 

		// hide on close
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

		// set background
		setBackground (Color.white);

		Container content = getContentPane();
		// With no layout manager, the panel's setBounds alone decides where it appears.
		content.setLayout(null);
 
		// initiate the data panel to put stuff in 
		deltaPanel = new GriddedPanel();
		deltaPanel.setBounds(0,0,width, height);
		deltaPanel.setWeight(.2,1.0);
		deltaPanel.setInsets(FramePositionRepository.gridPanelSmallInsets);
		// The labels are added under this fill; it is switched before the fields so they get a
		// different alignment.
		deltaPanel.setFill(GridBagConstraints.EAST);

		deltaPanel.addComponentAtPositionAndWidth(new SqLabel(qRadial, medf),0,0,2);
		deltaPanel.addComponentAtPositionAndWidth(new SqLabel(tthRadial, medf),0,1,2);
		deltaPanel.addComponentAtPositionAndWidth(new SqLabel(chiAzimuthal, medf),0,2,2);
		deltaPanel.addComponentAtPositionAndWidth(new SqLabel(qxString, medf),0,3,2);
		deltaPanel.addComponentAtPositionAndWidth(new SqLabel(qyString, medf),0,4,2);
		deltaPanel.setFill(GridBagConstraints.WEST);
		deltaPanel.addComponentAtPositionAndWidth(qDelta,2,0,1);
		deltaPanel.addComponentAtPositionAndWidth(tthDelta,2,1,1);
		deltaPanel.addComponentAtPositionAndWidth(chiDelta,2,2,1);
		deltaPanel.addComponentAtPositionAndWidth(qxDelta,2,3,1);
		deltaPanel.addComponentAtPositionAndWidth(qyDelta,2,4,1);
		
		applyButton = new SqJButton("Apply","Force Grid to Use These Values");
		deltaPanel.addComponentAtPositionAndWidth(applyButton,0,5,2);
		
		revertButton = new SqJButton("Revert","Revert to previous values");
		deltaPanel.addComponentAtPositionAndWidth(revertButton,2,5,2);
		
		deltaPanel.addSpaceAtBottomRight();
		// An empty label at column 3, row 6 keeps that grid cell in use so the layout spans it.
		deltaPanel.addComponentAtPosition(new JLabel(" "),3,6);

		content.add(deltaPanel); 
	}
	
	// enable the fields that are applicable to the current situation
	public void enableComponents(boolean enableQ, boolean enableTTheta, boolean enableChi,
			boolean enableQx, boolean enableQy){
		// A disabled field keeps its value; only editing is turned off.
		qDelta.setEnabled(enableQ);
		tthDelta.setEnabled(enableTTheta);
		chiDelta.setEnabled(enableChi);
		qxDelta.setEnabled(enableQx);
		qyDelta.setEnabled(enableQy);
	}
	
	// getters and setters
	public void setQDelta(double val){
		qDelta.setDeltaVal(val);
	}
	public double getQDelta(){
		return qDelta.getDeltaVal();
	}
	
	public void setTthDelta(double val){
		tthDelta.setDeltaVal(val);
	}
	public double getTthDelta(){
		return tthDelta.getDeltaVal();
	}
	
	public void setChiDelta(double val){
		chiDelta.setDeltaVal(val);
	}
	public double getChiDelta(){
		return chiDelta.getDeltaVal();
	}

	public void setQxDelta(double val){
		qxDelta.setDeltaVal(val);
	}
	public double getQxDelta(){
		return qxDelta.getDeltaVal();
	}

	public void setQyDelta(double val){
		qyDelta.setDeltaVal(val);
	}
	public double getQyDelta(){
		return qyDelta.getDeltaVal();
	}

	public JButton getApplyButton(){
		return applyButton;
	}
	public JButton getRevertButton(){
		return revertButton;
	}
	
	/**
	 * Always five values in the order Q, 2θ, χ, Qx, Qy. If only Q shows text T, the result is " T
	 * -1 -1 -1 -1".
	 */
	public String getValueString(){
		return qDelta.getDeltaValueString() +
				tthDelta.getDeltaValueString() +
				chiDelta.getDeltaValueString() +
				qxDelta.getDeltaValueString() +
				qyDelta.getDeltaValueString();
	}
	// set all values, or only the unset ones when changeIfPositive is false
	public void setAllValues(double qdelta, double tthdelta, double chidelta,
			double qxdelta, double qydelta, boolean changeIfPositive){
		// When this is true, every field is set. A zero or negative argument blanks that field.
		if (changeIfPositive){
			this.setQDelta(qdelta);
			this.setTthDelta(tthdelta);
			this.setChiDelta(chidelta);
			this.setQxDelta(qxdelta);
			this.setQyDelta(qydelta);
		} else {
			// An unset field reads -1e30, so only those take the new value. A field that already
			// shows a positive value keeps it.
			if (this.getQDelta()<0.0)
				this.setQDelta(qdelta);
			if (this.getTthDelta()<0.0)
				this.setTthDelta(tthdelta);
			if (this.getChiDelta()<0.0)
				this.setChiDelta(chidelta);
			if (this.getQxDelta()<0.0)
				this.setQxDelta(qxdelta);
			if (this.getQyDelta()<0.0)
				this.setQyDelta(qydelta);
		}
		return;
	}
	
	// clean up pointers
	public void cleanup(){
		// All references are dropped here, so this must be the last call made on the window.
		applyButton = null;
		revertButton = null;
		qDelta = null;
		tthDelta = null;
		chiDelta = null;
		qxDelta = null;
		qyDelta = null;
		
		deltaPanel.removeAll();
		deltaPanel = null;
	}

	/**
	 * The garbage collector calls this, which runs cleanup when the object is collected.
	 */
	protected void finalize(){
		cleanup();
	}
	
}
