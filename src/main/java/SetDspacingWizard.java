/*
 * Wizard step that collects, for each Bragg ring, the scattering vector q, the angle 2theta and
 * the spacing d, keeping all three consistent through q = 2π/d and the data's q-to-2theta
 * conversion. addWizardContent seeds each ring from a default d or from the parent's q list and
 * writes that q into the ring. executeActionOrFocus recomputes the other two values whenever one
 * field is edited and pushes q to the ring again. Each ring's enabled box belongs to the ring
 * itself, and moving on requires at least one enabled ring.
 */
import java.util.ArrayList;

class SetDspacingWizard extends SqFitCalibWizard {
	private static final long serialVersionUID = 95;
	private SqNumField reflectionDField[];
	private double reflectionD[];
	private SqNumField reflectionQField[];
	private double reflectionQ[];
	private SqNumField reflectionTThetaField[];
	private double reflectiontTheta[];
	private SqPopup setDPopup;
	private SqLabel ttLabel, dLabel, qLabel;
	private int nRing;
	private ArrayList<Double> qValueList;

	public SetDspacingWizard() {
	}

	@Override
	protected void addWizardContent() {
		qValueList = sqParent.getQValueList();
		nRing = sqParent.getNRing();
		SqData sqdata = currentDataFrame.getSqData();
		int yPosition = 0;
		SqLabel stepTwoLabel = newLabel(
				" Set q, 2theta, or d for each Bragg Ring You Are Using For Calibration",
				1, yPosition++, 6);
		setDPopup = new SqPopup(stepTwoLabel, "Identify Reflections",
				"cm_setd.html");
		qLabel = newLabel("Q", 2, yPosition, 1);
		ttLabel = newLabel("2Theta", 3, yPosition, 1);
		dLabel = newLabel("D", 4, yPosition, 1);
		newLabel("Enabled", 5, yPosition++, 1);
		qLabel.addMouseListener(setDPopup);
		ttLabel.addMouseListener(setDPopup);
		dLabel.addMouseListener(setDPopup);
		reflectionDField = new SqNumField[nRing];
		reflectionQField = new SqNumField[nRing];
		reflectionTThetaField = new SqNumField[nRing];
		reflectionD = new double[nRing];
		reflectiontTheta = new double[nRing];
		reflectionQ = new double[nRing];
		for (int i = 0; i < nRing; i++) {
			// Default spacing falls as 10/(ring+1): ring 0 gets d = 10 and q = 2π/10 ≈ 0.628, and
			// ring 1 gets d = 5 and q ≈ 1.257.
			reflectionD[i] = 10.0 / (i + 1);
			reflectionQ[i] = 2.0 * Math.PI / reflectionD[i];
			SqBraggRings br = sqParent.getBraggRing(i);
			// if a q value list exists, use it for the reflection q if applicable
			if (qValueList != null && i < qValueList.size()) {
				reflectionQ[i] = qValueList.get(i).doubleValue();
				if (reflectionQ[i] > 0)
					reflectionD[i] = 2.0 * Math.PI / reflectionQ[i];
				sqParent.getBraggRing(i).setReflectionQ(reflectionQ[i]);
			}
			br.setReflectionQ(reflectionQ[i]);
			newLabel("Ring " + (i + 1), 1, yPosition, 1);
			// 2theta is always derived from q through the data object, never from d directly.
			reflectiontTheta[i] = sqdata.qToTtheta(reflectionQ[i]);
			String forThe = " for the Reflection You Are Using For Calibration";
			reflectionQField[i] = addField(reflectionQ[i], "Set q" + forThe, 2,
					yPosition);
			reflectionTThetaField[i] = addField(reflectiontTheta[i],
					"Set 2theta" + forThe, 3, yPosition);
			reflectionDField[i] = addField(reflectionD[i], "Set d" + forThe, 4,
					yPosition);
			reflectionQField[i].addMouseListener(setDPopup);
			reflectionTThetaField[i].addMouseListener(setDPopup);
			reflectionDField[i].addMouseListener(setDPopup);
			// The enabled checkbox belongs to the ring, so toggling it changes the state that
			// localStartNextWizard reads, with no handler needed here.
			contentPanel.addComponentAtPosition(br.getHeldFixedBox(), 5,
					yPosition++);
		}
	}

	@Override
	protected String getWizardTitle() {
		return new String(calibrationString + "Enter Bragg Ring Parameters");
	}

	@Override
	public void localNotifyCancelled() {
	}

	@Override
	public void localBackButtonAction() {
	}

	@Override
	public void localSqReset() {
	}

	@Override
	protected void checkLocalFlags() {
	}

	@Override
	protected void localStartNextWizard() {
		// if all rings are off, cancel the wizard
		int count = 0;
		// Only enabled rings are counted; with none, the wizard logs the problem and cancels
		// instead of advancing.
		for (int i = 0; i < nRing; i++)
			if (sqParent.getBraggRing(i).getIsEnabled())
				count++;
		if (count <= 0) {
			sqParent.showRedLog("No rings left, quitting wizard");
			notifyCancelled();
			return;
		}
		sqParent.setNextRingNumber(0);
		advanceToNextWizard();
	}

	@Override
	public void localExecuteFinishedAction() {
	}

	@Override
	public void localNotifyReturned() {
	}

	@Override
	public void localReGainFocus() {
	}

	@Override
	protected void executeActionOrFocus(Object s) {
		// Fields are nulled in localCleanup, so an event arriving after cleanup must return before
		// the loop dereferences them.
		if (cleandone)
			return;
		SqData sqdata = currentDataFrame.getSqData();
		for (int i = 0; i < nRing; i++) {
			// s is the component that fired. A positive value is accepted and the other two fields
			// are rewritten, for example q = 3.142 gives d = 2π/3.142 ≈ 2. A value of zero or less
			// puts the stored value back into the field and leaves all three unchanged.
			if (s == reflectionQField[i]) {
				double q = reflectionQField[i]
						.getDoubVal(reflectionQ[i]);
				if (q > 0) {
					reflectionQ[i] = q;
					reflectionD[i] = 2.0 * Math.PI / reflectionQ[i];
					reflectionDField[i].resetValue(reflectionD[i]);
					reflectiontTheta[i] = sqdata.qToTtheta(reflectionQ[i]);
					reflectionTThetaField[i].resetValue(reflectiontTheta[i]);
				} else
					reflectionQField[i].resetValue(reflectionQ[i]);
			} else if (s == reflectionDField[i]) {
				double d = reflectionDField[i].getDoubVal(reflectionD[i]);
				if (d > 0) {
					reflectionD[i] = d;
					reflectionQ[i] = 2.0 * Math.PI / reflectionD[i];
					reflectionQField[i].resetValue(reflectionQ[i]);
					reflectiontTheta[i] = sqdata.qToTtheta(reflectionQ[i]);
					reflectionTThetaField[i].resetValue(reflectiontTheta[i]);
				} else
					reflectionDField[i].resetValue(reflectionD[i]);
			} else if (s == reflectionTThetaField[i]) {
				double ttheta = reflectionTThetaField[i]
						.getDoubVal(reflectiontTheta[i]);
				// 2theta is positive definite
				if (ttheta > 0) {
					reflectiontTheta[i] = ttheta;
					// From 2theta, q is computed first and d then follows from q.
					reflectionQ[i] = sqdata.tThetaToQ(reflectiontTheta[i]);
					reflectionQField[i].resetValue(reflectionQ[i]);
					reflectionD[i] = 2.0 * Math.PI / reflectionQ[i];
					reflectionDField[i].resetValue(reflectionD[i]);
				} else
					reflectionTThetaField[i].resetValue(reflectiontTheta[i]);
			}
			// Runs for every ring on every event, not only the edited one, so each ring ends up
			// holding its current q.
			sqParent.getBraggRing(i).setReflectionQ(reflectionQ[i]);
		}
	}

	@Override
	protected void localCleanup() {
		// Detaches the popup, action and focus listeners from every field before nulling it.
		for (int i = 0; i < nRing; i++) {
			reflectionQField[i].removeMouseListener(setDPopup);
			reflectionTThetaField[i].removeMouseListener(setDPopup);
			reflectionDField[i].removeMouseListener(setDPopup);
			reflectionDField[i].removeActionListener(this);
			reflectionDField[i].removeFocusListener(this);
			reflectionQField[i].removeActionListener(this);
			reflectionQField[i].removeFocusListener(this);
			reflectionTThetaField[i].removeActionListener(this);
			reflectionTThetaField[i].removeFocusListener(this);
			reflectionDField[i] = null;
			reflectionQField[i] = null;
			reflectionTThetaField[i] = null;
		}
		qLabel.removeMouseListener(setDPopup);
		ttLabel.removeMouseListener(setDPopup);
		dLabel.removeMouseListener(setDPopup);
		qLabel = null;
		setDPopup = null;
		ttLabel = null;
		dLabel = null;

	}
}
