/**
 * Exports each processed plot as a text file through the data frame's plot panel, as one
 * checkbox-driven step of batch processing. getConfirmMessage runs first: it clears the box when
 * plotting is turned off, records the final choice in processChoices and builds the summary line.
 * performProcessing then writes barename plus the panel's current file suffix, and skips the
 * export whenever checkFileExists returns true. Every path returns true, so this step never stops
 * a batch.
 */
class ProcessSavePlot extends ProcessElement {
	private String saveName=" Save Plot Data";	
	@Override
	protected String getName() {
		return saveName;
	}
	@Override
	protected void createCheckBoxes() {
		pCheckBox=makeABoxWith(saveName,"Save plotted data as a text file");
	}

	@Override
	public String getConfirmMessage() {
		String mesg="  ";
		if (!pCheckBox.isSelected()) {
			mesg=mesg.concat("Plots not saved.\n");
		}
		else if (!processChoices.doProcessPlot) {
			pCheckBox.setSelected(false);
			mesg=mesg.concat("Plot not performed so plot not saved.\n");
		}
		else {
			mesg=mesg.concat("Will save each performed plot in a "+
					currentDataFrame.getPlotPanel().getExportType()+" format file called\n     "
				+"FILENAME"+currentDataFrame.getPlotPanel().currentFileSuffix()+"\n");
		}
		processChoices.doProcessSavePlot=pCheckBox.isSelected();
		return mesg;
	}
	
	@Override
	public boolean performProcessing(String barename,String fname) {
		if (!pCheckBox.isSelected()) {
			// nothing to do
			return true;
		}
		String plotname=barename+currentDataFrame.getPlotPanel().currentFileSuffix();
		if (!checkFileExists(plotname)) {
			currentDataFrame.setPlotImageVisible(true);
			currentDataFrame.getPlotPanel().exportPlot(plotname);
		}
		return true;
	}
	protected void localCleanup() {
		
	}
}
