import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;

/**
Base wizard for the steps of the fit calibration process.
*/
public abstract class SqFitCalibWizard extends SqWizard {
	
	private static final long serialVersionUID = 113L;
	protected static final double TWOPI = Math.PI*2;
	protected static Font currentFont = SqFont.bigFont;
	/**
	 * These labels are shared by the calibration wizard steps. xbcpString reads "X-value of beam
	 * center pixel".
	 */
	protected static String calibrationString = "Calibration:  ";
	
	private static String ofBeamCenter="-value of beam center pixel";
	
	protected static String xbcpString = 
		new StringBuilder("X")
		.append(ofBeamCenter)
		.toString();
	
	protected static String ybcpString = 
		new StringBuilder("Y")
		.append(ofBeamCenter)
		.toString();
	
	protected static String qscString = "Scale of detector in Q units";

	/** to set up */
	public SqFitCalibWizard() {
	}
	
	/** to set up */
	public SqFitCalibWizard(dataFrame cdf,
												 SqWizard prev,
												 boolean ist,
												 SqCalib parent,
												 CalibrationLogic cl) {
		initialize(cdf,prev,ist,parent,cl);
	}
	
	/** initializes the wizard. */
	@Override
	public void initialize(dataFrame cdf,
												 SqWizard prev,
												 boolean ist,
												 SqCalib parent,
												 CalibrationLogic cl) {
		super.initialize(cdf,prev,ist,parent,cl);
		setupWizard();
		// In these wizards, cancel restores the earlier calibration, so its button is labelled
		// Restore.
		cancelButton.setText("Restore");
	}
	
	/** overrides sqframe to make size correct */
	@Override
	protected void setFrameSize() {
		thisFrame.setSize(FramePositionRepository.calibWizardWidth ,
											FramePositionRepository.calibWizardHeight);
	}

	/**
	    asks the calibration logic for the next wizard
	*/
	protected void advanceToNextWizard() {
		// The next step comes from CalibrationLogic, not from this class, so the order of steps
		// lives in one place.
		nextWizard = 
			calibrationLogic.getNextWizard(
				currentDataFrame, this, sqParent);
	}
	
	/**
	    tests whether a mouse is properly on the image panel
	*/
	protected boolean checkGoodMouse(MouseEvent me) {
		if (me==null) {
			return false;
		}
		Point mousePoint = me.getPoint();
		if (mousePoint==null) {
			return false;
		}
		if (currentDataFrame==null) {
			return false;
		}
		int imagesize = currentDataFrame.getImagePanel().getImageSize();
		if (!(new Rectangle(imagesize,imagesize)).contains(mousePoint)) {
			return false;
		}
		return true;
	}

	/**
	    overriding sqpanel. tell the parent to notify
	    since it's the calib panel
	*/
	@Override
	public void notifyParent() {
		// The wizard has no parent of its own to reset, so the calibration panel passes the notice
		// on.
		sqParent.notifyParent();
	}


}
