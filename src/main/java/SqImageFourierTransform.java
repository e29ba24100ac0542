import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Panel for managing Fourier Transform processing of images
 * 
 */
class SqImageFourierTransform extends SqPanel implements ActionListener {

	private static final long serialVersionUID = 146L;

	private SqJButton ftBut;

	/**
	 * Set by the button and consumed by checkFlags, so the transform itself runs outside the event
	 * handler.
	 */
	private boolean ftFlag = false;

	private SqJCombo zoomCombo;

	private SqJCombo filterCombo;

	private SqPopup ftPopup;

	/**
	 * Constructor to set up the panel, creates components
	 */
	public SqImageFourierTransform(dataFrame df, SqPopup ftp) {
		currentDataFrame = df;
		ftPopup = ftp;

		setFill(13);
		setWeight(0.3, 1.0);

		// top row
		SqLabel zoomLabel = new SqLabel("FT Image Zoom", // NORES
				// intext
				"Set magnification of FT image"); // intext
		addComponentAtPositionAndWidth(zoomLabel, 0, 0, 1);
		zoomLabel.addMouseListener(ftPopup);
		zoomCombo = SqZoom.getZoomCombo();
		addComponentAtPositionAndWidth(zoomCombo, 1, 0, 1);

		// middle row
		filterCombo = new SqJCombo(DataMassager.filterStrings, null);

		SqLabel filterLabel = new SqLabel("Filter", // NORES intext
				"Filter for Fourier Transform"); // intext
		addComponentAtPositionAndWidth(filterLabel, 2, 0, 1);
		filterLabel.addMouseListener(ftPopup);
		addComponentAtPositionAndWidth(filterCombo, 3, 0, 1);

		ftBut = new SqJButton("Perform FT", // NORES intext
				"Perform Fourier Transform of Data"); // intext
		ftBut.addActionListener(this);
		addComponentAtPositionAndWidth(ftBut, 0, 1, 1);

		// Controls start disabled; something must call enableComponents(true) before the transform
		// can be requested.
		enableComponents(false);

	} // SqImageFourierTransform

	public void enableComponents(boolean tf) {

		zoomCombo.setEnabled(tf);
		filterCombo.setEnabled(tf);
		ftBut.setEnabled(tf);
	} // enableComponents

	/**
	 * Check flags set by actions in the box and do appropriate processing
	 */
	public void checkFlags() {

		if (ftFlag) {

			currentDataFrame.resetTimer();

			// Cleared before the transform so that one press runs it only once.
			ftFlag = false;
			double zoom = SqZoom.getDoubleValue(zoomCombo.getSelectedIndex());

			String filter = (String) filterCombo.getSelectedItem();

			currentDataFrame.doImageFt(zoom, filter, ftPopup);

			// Records the same zoom and quoted filter name, for example 2DFFT 0.50000 "name".
			currentDataFrame.writeToBatch(("2DFFT " + // NORES
					new SqNumberFormatter(5).format(zoom) + " \"" + filter + "\" "));

		} // ftFlag

	} // checkFlags

	/**
	 * Property change handler; does nothing
	 */
	public void PropertyChange(ActionEvent e) {
	} // PropertyChange

	/**
	 * Actionlisteners go here
	 */
	public void actionPerformed(ActionEvent e) {

		Object s = e.getSource();
		// With no data loaded the press is only logged and ftFlag stays unset.
		if (!currentDataFrame.getImagePanel().gotData()) {
			currentDataFrame.showLog("No data loaded!");
			return;
		}

		if (s == ftBut)
			ftFlag = true;

	} // actionPerformed

	public void sqReset(){} 
	
	public void notifyParent() {
		currentDataFrame.notifyParent();
	}

	/**
	 * Shut down components and release memory.
	 */
	public void cleanup() {

		// The cleandone guard lets cleanup run once even though finalize calls it again.
		if (cleandone)
			return;
		cleandone = true;

		ftBut.removeActionListener(this);

		removeAll();

		currentDataFrame = null;

	} // cleanup

	protected void finalize() {

		cleanup();

	} // finalize

} // SqImageFourierTransform
