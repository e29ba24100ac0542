/**
 * Prints a summary page for each batch file when its box is checked and records that choice in
 * doProcessPrint.
 */
class ProcessPrint extends ProcessElement {

		private String printMesg = " Print";
		@Override
		protected String getName() {
			return printMesg;
		}
		
		protected void createCheckBoxes(){
			pCheckBox = makeABoxWith(printMesg,"Print summary page (requires user interaction)");
	    }			

		public String getConfirmMessage() {
			String mesg = "  ";
			String will = "Will ";
			String printsummarypage = "print a summary page\n"; 
			if( pCheckBox.isSelected() ) {
				mesg = mesg.concat( will + printsummarypage);
			} else {
				mesg = mesg.concat( will +"not " + printsummarypage);
			}
			processChoices.doProcessPrint = pCheckBox.isSelected();
			return mesg;
		}

		public boolean performProcessing( String barename, String fname ) {
			if( !pCheckBox.isSelected()) return true;
			// The tooltip says printing needs user interaction, so the batch run may pause here
			// for each file.
			currentDataFrame.printThePage(" ",0);
			showLog ("Printed Summary Page");
			return true;
		}

		protected void localCleanup() {	
		}
	}
