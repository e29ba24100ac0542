/**
 * Saves each file's false color image as barename_img plus the suffix of the image panel's current
 * format. getConfirmMessage caches that format and suffix, so it must run before
 * performProcessing.
 */
class ProcessImage extends ProcessElement {

	private String saveName = " Save Image";
	@Override
	protected String getName(){ return saveName; }
	private String imageFormat =  "";
	private String imageSuffix = "";

	
	protected void createCheckBoxes(){
		pCheckBox = makeABoxWith( saveName, "Save false color image as a graphics file");
	}

	public String getConfirmMessage() {
		imageSuffix = SqImageSaver.getFormatSuffix( currentDataFrame.getImagePanel().getCurrentImageFormat() );
		imageFormat = currentDataFrame.getImagePanel().getCurrentImageFormat();
		processChoices.doProcessImage = pCheckBox.isSelected();
		if( pCheckBox.isSelected()) {
			return "  Will save each image to FILENAME"+ "_img" + imageSuffix + "\n";
		}
		return "  False color image not saved.\n" ;
	}

	public boolean performProcessing( String barename, String fname ) {
		if( !pCheckBox.isSelected() ) return true;
		String imagename = barename + "_img" + imageSuffix;
		currentDataFrame.setImageVisible(true);
		// An existing output file is left alone; the full-size image is then neither built nor
		// saved.
		if( !checkFileExists(imagename)){
			SqFullSizeImage sfsi = new SqFullSizeImage(currentDataFrame, null, currentDataFrame.getAppearancePanel().getImageResoution() );
			sfsi.calculateFullImage();
			showLog( sfsi.saveGraphicImage(imagename,imageFormat));
			sfsi.cleanup();
			sfsi = null;
		}
		return true;
	}
	
	protected void localCleanup() {
	}	
}
