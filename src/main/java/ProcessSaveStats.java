/**
 * Recomputes the data binner's statistics and writes them to barename_stat.txt as one
 * checkbox-driven batch step. getConfirmMessage records the choice in processChoices and
 * performProcessing acts on the same box, skipping the write when checkFileExists returns true.
 */
class ProcessSaveStats extends ProcessElement {

	private String saveStat=" Save Statistics";
	@Override
	protected String getName() {
		return saveStat;
	}

	@Override
	protected void createCheckBoxes() {
		pCheckBox=makeABoxWith(saveStat,"Save statistics as a text file");

	}

	@Override
	public String getConfirmMessage() {
		String mesg="  ";
		if (pCheckBox.isSelected()) {
			mesg=mesg.concat("Will save statistics in FILENAME_stat.txt\n");
		}
		else {
			mesg=mesg.concat("Statistics not saved.\n");
		}
		processChoices.doProcessSaveStats=pCheckBox.isSelected();
		return mesg;
	}

	@Override
	public boolean performProcessing(String barename,String fname) {
		if (!pCheckBox.isSelected()) {
			// nothing to do
			return true;
		}
		// recalculate the statistics before saving
		currentDataFrame.getDataBinner().setVisible(true);
		// Recomputed on every call, before any existence check, so the log line appears even when
		// the file is then skipped.
		currentDataFrame.getDataBinner().batchCalcStatistics(false);
		showLog("Calculated statistics");
		// For barename run1 this gives run1_stat.txt, matching the confirm message.
		String statname=barename+"_stat.txt";
		if (!checkFileExists(statname)) {
			currentDataFrame.getDataBinner().saveStatistics(statname);
		}
		return true;
	}

	@Override
	protected void localCleanup() {

	}

}
