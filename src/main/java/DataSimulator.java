/*
 * Builds a window of six numeric fields and a Go button that writes a synthetic 1024×1024 detector
 * image for the data already loaded. Pressing Go runs makeData, which first calls setValues to
 * copy the fields into the current data's azimuth, two-theta, beam center and Q range and to
 * rebuild the peak positions. Then, for each pixel, getValue asks the data for that pixel's Q and
 * turns the distance to the nearest peak into an intensity. The result goes to a user-chosen file
 * as 4-byte floats. setValues must run before getValue, because getValue reads qvalues and
 * qResolution.
 */
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

// input window for creating a simulated data file around a chosen beam center
public class DataSimulator extends SqGlassFrame{
	
	private static final long serialVersionUID = 14L;	
	/**
	 * Middle of the 0–1023 pixel grid, so both center fields start at the image center.
	 */
	private static final double STARTINGCENTER = 512;

	// fields are laid out in here
	private GriddedPanel dataPanel;
	private SqNumField azimuthField;
	private SqNumField twoThetaField;
	private SqNumField xCenField;
	private SqNumField yCenField;
	private SqNumField qRangeField;
	private SqNumField qResolutionField;
	/**
	 * Width of each simulated peak in Q; replaced by the Q-resolution field every time Go is
	 * pressed.
	 */
	private double qResolution = 0.002;
	private SqJButton goButton;

	private static int FLOAT_LENGTH = 4;
	private static int DATA_LENGTH = 1024;
	/**
	 * d-spacings that setValues turns into peak positions Q = 2π/d; for example, 3.4809 gives Q ≈
	 * 1.805.
	 */
	private double[] CORUNDUM_D = {3.4809, 2.5516, 2.3801, 2.0859, 1.9647, 1.7404, 1.6018, 1.5470,
			1.5152, 1.5112, 1.4049, 1.3741, 1.3364, 1.2758, 1.2393, 1.2345, 1.1900, 1.1475,
			1.1261, 1.1244, 1.0992};

	/**
	 * Stays null until setValues runs, so getValue is only safe after it.
	 */
	private double[] qvalues;

	public DataSimulator(dataFrame cdf) {
		super("Simulate", FramePositionRepository.simulateFramePosition, FramePositionRepository.simulateFrameSize, 
				2, true, "Simulate", cdf, true, true); 
		this.implementThisWindow(false);

		// initiate the data panel to put stuff in 
		dataPanel = new GriddedPanel();
		// The panel height leaves room for the tab area at the bottom, and that space differs
		// between Mac and other platforms.
		int dph = this.getSize().height;
		int dpw = this.getSize().width;
		if (!cdf.isMac())
			dph = dph - FramePositionRepository.pcTabbedPaneSpaceBottom;
		else
			dph = dph - FramePositionRepository.macTabbedPaneSpaceBottom;
		dataPanel.setBounds(0,0, dpw, dph);
		dataPanel.setFill(GridBagConstraints.NONE);	
		dataPanel.setWeight(.3,.3);
		dataPanel.setInsets(new Insets(1,1,1,1));

		// two columns: labels and six fields, then one button
		String tenMillion = "10000000";
		String azAxis = "Azimuth";
		this.addLabel(azAxis,0,0);
		azimuthField = this.addField(0,3,azAxis,tenMillion,1,0);
		String tthName = "2theta Offset";
		this.addLabel(tthName,0,1);
		twoThetaField = this.addField(5,3,tthName,tenMillion,1,1);

		String xName = "X-Cen";
		this.addLabel(xName,0,2);
		xCenField = this.addField(STARTINGCENTER,3,xName,tenMillion,1,2);
		String yName = "Y-Cen";
		this.addLabel(yName,0,3);
		yCenField = this.addField(STARTINGCENTER,3,yName,tenMillion,1,3);

		String qName = "Q-range";
		this.addLabel(qName,0,4);
		qRangeField = this.addField(1,3,qName,tenMillion,1,4);

		String qResName = "Q-resolution";
		this.addLabel(qResName,0,5);
		qResolutionField = this.addField(qResolution,3,qResName,"100.0000e-05",1,5);

		// button goes
		goButton = new SqJButton("Go","Create and save data file");
		goButton.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent ae){
				makeData();
			}
		});
		this.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent we) {
				cleanup();
			}
		});
		dataPanel.addComponentAtPosition(goButton, 0,6);

		dataPanel.addSpaceAtBottomRight();

		getContentPane().add(dataPanel);
		setVisible(true);
	}

	private SqNumField addField(double numVal, int nDigit, String toolText, String sample, int xpos, int ypos){
		SqNumField field = new SqNumField(numVal,nDigit,toolText,sample);
		field.setFont(SqFont.medFont);
		dataPanel.addComponentAtPosition(field,xpos,ypos);
		return field;
	}

	private void addLabel(String s, int xpos, int ypos){
		dataPanel.addComponentAtPosition(new SqLabel(s, SqFont.medFont), xpos, ypos);
	}

	private void makeData(){
		// Q for each pixel comes from the loaded data's geometry, so nothing is written until a
		// file has been read.
		if (!currentDataFrame.getSqData().fileReadIn()){
			System.err.println("open a file first so simulating one will work properly");
			return;
		}
		this.setValues();
		// Holds 4 × 1024 × 1024 = 4,194,304 bytes, one float per pixel.
		int floatBufferLength = FLOAT_LENGTH*DATA_LENGTH*DATA_LENGTH;

		// create bytes
		byte[] byteArray = new byte[floatBufferLength];
		ByteBuffer bb = ByteBuffer.wrap(byteArray);

		SqFile sqfile = currentDataFrame.getSqFile();
		// If the save dialog returns false, the method stops before any file is opened.
		if (!sqfile.openWriteFile("Save New Data", null,"xxx",".dat",null)){
			System.err.println("error");
			return;
		}
		RandomAccessFile raf = null;
		try {
			// Mode "rwd" writes file content through to storage on each write.
			raf = new RandomAccessFile(sqfile.getFileName(),"rwd");
		} catch ( FileNotFoundException e ) {
			raf = null;
			System.err.println("raf failed");
			return;
		}

		Point2D dataPoint = new Point2D.Double();
		for (int i = 0; i<DATA_LENGTH; i++){
			for (int j=0; j<DATA_LENGTH; j++){
				dataPoint.setLocation(i,j);
				float x = this.getValue(dataPoint); 
				// Writes at an absolute index with the first coordinate varying fastest, so pixel
				// (3,2) lands at byte (3 + 2×1024) × 4 = 8204. A wrapped ByteBuffer uses
				// big-endian order by default.
				bb.putFloat((i+j*DATA_LENGTH)*FLOAT_LENGTH,x);
			}
		}
		try {
			raf.write(byteArray);
		} catch (IOException e) {
			System.err.println("io exception");
		} finally {
			try {
				raf.close();
			} catch (IOException e) {
				System.err.println("io exception");
			}
		}
		return;
	}

	// intensity at a data point, assuming a corundum powder pattern
	private float getValue(Point2D datapoint){
		// This depends on the azimuth, two-theta, center and Q range that setValues has just
		// stored.
		double q = currentDataFrame.getSqData().getQ(datapoint);
		int besti = -1;
		// A peak is chosen only when its squared Q distance is below 2000. If none qualifies,
		// besti stays at -1 and the pixel gets 0.
		double smallestdq = 2000;
		for (int i=0; i<qvalues.length; i++){
			double dq = q - qvalues[i];
			dq *= dq;
			if (dq<smallestdq){
				besti = i;
				smallestdq = dq;
			}
		}
		if (besti>=0){
			// Measures the distance in units of qResolution. An offset of exactly one resolution
			// gives dq² = 1, so the pixel gets 100·e⁻¹ ≈ 36.8, which rounds to 37.
			double dq = (q - qvalues[besti])/qResolution;
			dq *= dq;
			// Pixels 4.47 or more resolutions from the nearest peak (dq² ≥ 20) get 0, so each peak
			// ends sharply. The peak center itself gets 100.
			if (dq < 20.0){
				return Math.round(100.*Math.exp(-dq));
			}
		}
		return 0.0f;
	}

	// take the values from the fields and transfer them to the data
	private void setValues(){

		SqData sqdata = currentDataFrame.getSqData();

		// Each field getter is given the data's current value for that quantity as its argument.
		sqdata.setDetectorAzimuth(azimuthField.getDoubVal(sqdata.getDetectorAzimuth()));

		sqdata.setDetectorTwoTheta(twoThetaField.getDoubVal(sqdata.getDetectorTwoTheta()));

		Point2D cen = sqdata.getBeamCen();
		sqdata.setBeamCen(xCenField.getDoubVal(cen.getX()),yCenField.getDoubVal(cen.getY()));

		sqdata.setQRange(qRangeField.getDoubVal(sqdata.getQRange()));

		// The new resolution is stored before any getValue call divides by it.
		qResolution = qResolutionField.getDoubVal(qResolution);
		
		// recalculate qvalues
		qvalues = new double[CORUNDUM_D.length];
		// Rebuilt on every Go, in the same order as CORUNDUM_D.
		for (int i=0; i< CORUNDUM_D.length; i++){
			qvalues[i] = Math.PI*2.0/CORUNDUM_D[i];
		}
	}
	
	// make sure this doesn't happen twice
	private boolean cleandone = false;

	/**
	 * Runs when the window closes. The cleandone flag makes later calls return at once, so frame
	 * positions are saved and references are dropped only once.
	 */
	public void cleanup(){
		if (cleandone)
			return;
		new SqPrefs().saveCurrentFramePositions();
		cleandone = true;

		// Dropping the reference lets the data frame be collected once the window is gone.
		currentDataFrame = null;

		dataPanel.removeAll();
		dataPanel = null;
		azimuthField = null;
		azimuthField = null;
		twoThetaField = null;
		xCenField = null;
		yCenField = null;
		qRangeField = null;
		qResolutionField = null;
	}
}
