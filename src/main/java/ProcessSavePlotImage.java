/**
 * Saves each processed plot as an image file through the data frame's plot image panel, as one
 * checkbox-driven step of batch processing. getConfirmMessage must run first: it unticks the box
 * when no plot is performed, stores the choice in processChoices and describes the output name and
 * format. performProcessing builds the name from barename, a fixed _plot_img tag and the panel's
 * format suffix, then saves in the panel's current format unless checkFileExists returns true.
 */
class ProcessSavePlotImage extends ProcessElement {
	private String saveName=" Save Plot Image";	
	@Override
	protected String getName() {
		return saveName;
	}
	@Override
	protected void createCheckBoxes() {
		pCheckBox=makeABoxWith(saveName,"Save plotted data as an image file");
	}

	@Override
	public String getConfirmMessage() {
		String mesg="  ";
		SqPlotImage plotimage=currentDataFrame.getPlotImagePanel();
		if (!pCheckBox.isSelected()) {
			mesg=mesg.concat("Plot image not saved.\n");
		}
		else if (!processChoices.doProcessPlot) {
			pCheckBox.setSelected(false);
			mesg=mesg.concat("Plot not performed so plot image not saved.\n");
		}
		else {
			mesg=mesg.concat("Will save each performed plot image as a "+
					plotimage.getCurrentImageFormat()+"-formatted"
					+" image file\n  called FILENAME_plot_img"+plotimage.getCurrentImageFormatSuffix()
					+"\n");
		}
		processChoices.doProcessSavePlotImage=pCheckBox.isSelected();
		return mesg;
	}
	
	@Override
	public boolean performProcessing(String barename,String fname) {
		if (!pCheckBox.isSelected()) {
			// nothing to do
			return true;
		}
		SqPlotImage plotimage=currentDataFrame.getPlotImagePanel();
		// For barename run1 this is run1_plot_img followed by the panel's suffix, the same name
		// the confirm message promises.
		String plotname=barename+"_plot_img"+plotimage.getCurrentImageFormatSuffix();
		if (!checkFileExists(plotname)) {
			currentDataFrame.setPlotImageVisible(true);
			plotimage.saveGraphicImage(plotname, plotimage.getCurrentImageFormat());
		}
			
		return true;
	}
	protected void localCleanup() {
		
	}
}
