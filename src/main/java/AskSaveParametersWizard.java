/*
 * A calibration wizard step that offers to save the current calibration parameters, using a No/Yes
 * radio pair that defaults to No. The saving itself is delegated to the parent's saveParameters,
 * and it can happen either when moving on with Next or at Finish. Next switches the choice back to
 * No after saving, so a Finish that follows does not save a second time. localCleanup detaches the
 * help popup from the label and clears the widget references.
 */
import javax.swing.ButtonGroup;

	class AskSaveParametersWizard extends SqFitCalibWizard {
		private static final long serialVersionUID = 111L;

		private SqLabel label1;
		private SqPopup askSaveRetrievePopup;
		
		/*************************************************************************************************
		* what about saving the calibration file
		*************************************************************************************************/
		private ButtonGroup yesNoGroup;
		private SqRadioButton yesBut,noBut;

		public AskSaveParametersWizard() {	
		}
	
		protected void addWizardContent() {
			//this is the part where we put the content which will go into the Wizard Frame
			String blank=new String("   ");
			// Blank labels at positions 0 and 4 flank the three-wide question label, which sits at
			// positions 1 to 3 of the same row.
			contentPanel.addComponentAtPositionAndWidth(new SqLabel(blank), 0,0,1);
			contentPanel.addComponentAtPositionAndWidth(new SqLabel(blank), 4,0,1);
			label1=new SqLabel("Save these calibration parameters in a file?");
			contentPanel.addComponentAtPositionAndWidth(label1,1, 0,3);
			askSaveRetrievePopup=new SqPopup(label1, "Save Calibration Parameters", "cm_saveretrieve.html");
			yesNoGroup=new ButtonGroup();
			noBut  = new SqRadioButton("No",  "Do not save parameters",   true,  yesNoGroup);
			contentPanel.addComponentAtPositionAndWidth(noBut, 1, 1,1);
			yesBut = new SqRadioButton("Yes", "Choose file to save parameters in", false, yesNoGroup);
			contentPanel.addComponentAtPositionAndWidth(yesBut,2, 1,1);		
		}

	
		protected String getWizardTitle() {
			return new String(calibrationString + "Save Parameters in File?");
		}
		
		public void localNotifyCancelled() {
			// Cancelling removes the circles drawn on the parent; a null parent skips this.
			if (sqParent!=null) sqParent.removeCircles();
		}
		
		public void localBackButtonAction() {
		}
		
		public void localSqReset() {
		}
		

		protected void localStartNextWizard() {
			// Switching back to No after saving keeps Finish, which comes later, from saving again.
			if(yesBut.isSelected()) {
				sqParent.saveParameters();
				noBut.setSelected(true);
			}
			advanceToNextWizard();
		}
		
		public void localExecuteFinishedAction() {
			// Unlike Next, Finish leaves Yes selected after saving.
			if(yesBut.isSelected()) sqParent.saveParameters();
		}
		
		protected void executeActionOrFocus(Object component) {
		}
		
		protected void checkLocalFlags() {
		}

		
		public void localNotifyReturned() {// nothing should be needed here.
		}
		
		public void localReGainFocus() {
		}
		
		@Override
		protected void localCleanup() {
			label1.removeMouseListener(askSaveRetrievePopup);
			label1=null;
			askSaveRetrievePopup=null;
			yesNoGroup=null;
			yesBut=null;
			noBut=null;
		}

	}
