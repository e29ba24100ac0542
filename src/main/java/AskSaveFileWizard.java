/*
 * A calibration wizard step that asks whether to write the d-spacings of the fitted rings to a
 * standard file. addWizardContent builds a No/Yes radio pair in one ButtonGroup, with No selected
 * by default. checkYesNoButtons does the writing when Yes is selected, and it runs on reset, on
 * Next and on Finish. After a successful write it puts the selection back to No, so a later call
 * in the same session does not prompt and write again. localCleanup detaches the help popup and
 * drops the widget references.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

import javax.swing.ButtonGroup;

	class AskSaveFileWizard extends SqFitCalibWizard {
		
		private static final long serialVersionUID = 110L;

		private SqLabel label1;
		
		/*************************************************************************************************
		* what about saving the calibration fit file
		*************************************************************************************************/
		private ButtonGroup noYesGroup;
		private SqRadioButton noBut;
		private SqRadioButton yesBut;
		private SqPopup askSaveFilePopup;
		
		public AskSaveFileWizard() {}

		protected void addWizardContent() {
			//this is the part where we put the content which will go into the Wizard Frame
			label1=newLabel(" Save the d-spacings used in a standard calibration file?",1, 1,3);
			// localCleanup later removes this popup from label1 as a mouse listener, so the label
			// must be created before it.
			askSaveFilePopup=new SqPopup(label1, "Save d-spacings?", "cm_savedspacings.html");
			noYesGroup=new ButtonGroup();
			// No starts selected, so moving on without touching the buttons writes nothing.
			noBut=new SqRadioButton("No", "Continue without saving", true, noYesGroup);
			contentPanel.addComponentAtPositionAndWidth(noBut,1, 2,1);
			yesBut=new SqRadioButton("Yes", "You will be prompted to name a file to save them in", false, noYesGroup);
			contentPanel.addComponentAtPositionAndWidth(yesBut,2, 2,1);
			newLabel("                              ", 3, 2,1);
		}

		
		protected String getWizardTitle() {
			return new String(calibrationString + "Check if we want to save calibration file");
		}

		public void localNotifyCancelled() {
			if (sqParent!=null) {
				sqParent.removeCircles();
			}
		}

		public void localBackButtonAction() {
		}

		public void localSqReset() {
			checkYesNoButtons();
		}

		protected void checkLocalFlags() {
		}

		protected void localStartNextWizard() {
			checkYesNoButtons();
			advanceToNextWizard();
		}

		private void checkYesNoButtons() {
			// if "Yes" is selected, write the d-spacings of the rings to a file
			if(yesBut.isSelected()) {
				SqFile sqfile=currentDataFrame.getSqFile();
				// If the file dialog is cancelled, nothing is written and Yes stays selected, so
				// the next reset, Next or Finish prompts again.
				if(!sqfile.openWriteFile("Save D-spacings", null, "D-spacings", ".std")) {
					return;// cancelled
				}
				// The stream is opened without append, so an existing file of that name is
				// overwritten rather than extended.
				try(FileOutputStream outputStream = new FileOutputStream(sqfile.getFileName())) {
					int nRing=sqParent.getNRing();
					SqNumberFormatter nf= new SqNumberFormatter(4);
					double d;
					// The header line carries the current time; every line ends in CRLF.
					outputStream.write(new String("D-spacings used "+Calendar.getInstance().getTime().toString()+"\r\n").getBytes());
					for(int i=0; i < nRing; i++) {
						SqBraggRings br=sqParent.getBraggRing(i);
						double q=br.getReflectionQ();
						d=1;
						// d = 2π/q, so q = 2.0 gives d ≈ 3.1416. A ring with q ≤ 0 writes d = 1
						// instead of dividing by zero or a negative.
						if(q>0) d=2.*Math.PI/q;
						// Each ring adds one line: d from the formatter, followed by a fixed
						// "100." column.
						outputStream.write(new String(nf.format(d)+"   100.\r\n").getBytes());
					}
					outputStream.flush();
					outputStream.close();
					// The selection returns to No only after a complete write; an IOException or
					// SecurityException skips this line and leaves Yes selected.
					noBut.setSelected(true);
				} catch(IOException | SecurityException e) {
					// write errors are silently ignored
				}
			}
		}

		public void localExecuteFinishedAction() {
			checkYesNoButtons();
			// The d-spacings are written before the display is restored and before the parent is
			// told that the calibration fit is done.
			currentDataFrame.getAppearancePanel().restoreSetDisplayDisabled();
			sqParent.doneFitCalibration();
		}

		public void localNotifyReturned() {
		}

		public void localReGainFocus() {
		}

		protected void executeActionOrFocus(Object component) {
		}

		@Override
		protected void localCleanup() {
			label1.removeMouseListener(askSaveFilePopup);
			label1=null;
			askSaveFilePopup=null;
			noBut=null;
			yesBut=null;
			noYesGroup=null;
		}

	}
