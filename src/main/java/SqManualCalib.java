/*
 * Builds the manual-calibration form inside the data frame's manual-calibration window. The form
 * has beam-center controls taken from SqBeamCenter, a checkbox for letting the center lie outside
 * the image, boxes for tilt and detector geometry, chi offset controls, and a Done button. Each
 * edited value comes back through propval, which checks it against that keyword's range before
 * writing it to SqData, then notifies the parent and recalculates. Button, window and checkbox
 * listeners only raise flags; checkFlags acts on them later, hiding the window and keeping the
 * beam-center and chi tools from being active together. cleanup runs once, detaches listeners and
 * drops references.
 */
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JCheckBox;

///////////////////////////////////////////////////////////////////////////
// Provides the panel for manual calibration.                            //
//                                                                       //
///////////////////////////////////////////////////////////////////////////

public class SqManualCalib extends SqPropContainer implements ItemListener {

	private static final long serialVersionUID = 150L;

	/**
	 * Supplies the beam-center buttons, labels and coordinate fields placed in the first rows, and
	 * handles its own flags inside checkFlags.
	 */
	private SqBeamCenter	sqcenter;

	/**
	 * Each panel keeps its own data frame's manual-calibration frame.
	 */
	private SqGlassFrame		thisFrame;	// the frame for this panel

	// done button and its listener
	private SqJButton	doneBut;
	/**
	 * Only sets doneFlag; the window is hidden later, when checkFlags calls doCancelAction.
	 */
	private ActionListener		doneListener;

	// flags for dialog display and selections
	private boolean	doneFlag		= false;
	/**
	 * Raised by the chi start button and cleared on every checkFlags pass; while raised,
	 * checkFlags turns the beam-center tool off so the two tools are not active together.
	 */
	private boolean	chiStartedFlag       	= false;

	// Tells whether finish has been called for this frame
	private boolean	isFinished = false;

	// properties displayed in this panel
	private PropBox tiltProp;
	private PropBox azimuthProp;
	private PropBox detectorAzimuthProp;
	private PropBox detectorTwoThetaProp;
	private PropBox qRangeProp;
	private PropBox lambdaProp;
	private PropBox tthetaProp;
	private PropBox lenProp;
	private PropBox pixelProp;
	private PropBox detDiagProp;
	private PropBox detectorWidthProp;

	/**
	 * Supplies the chi start and done buttons, label and value box for the last block of rows;
	 * checkFlags deactivates it whenever the beam-center tool is active.
	 */
	private SqChiOffset chiOffset;

	// property keyword strings
	private final static	String detTiltString = "Detector Tilt";
	/**
	 * Each keyword is both the name given to its PropBox and the key propval compares pName
	 * against, so changing a string's text changes which branch handles that box.
	 */
	private final static	String detWidString = "Detector Width";
	private final static	String detDiagString = "Detector Diagonal";
	private final static	String azimuthString = "Tilt Azimuth";
	private final static	String detectorAzimuthString = "2Theta Azimuth";
	private final static	String detectorTwoThetaString = "Detector 2Theta";
	private final static	String qRangeString = "Maximum Q";
	private final static	String lambdaString = "Wavelength";
	private final static	String tthetaString = 	"2theta Max";
	private final static	String samDetString = 	"Sample-Detector Distance";
	private final static	String detPixelString = 	"Pixel Size";


	// property box labels and popups
	private SqLabel tiltLabel;
	private SqPopup tiltPopup;
	private SqLabel azimuthLabel;
	private SqLabel lambdaLabel;
	private SqPopup lambdaPopup;
	private SqLabel qrangeLabel;
	private SqPopup qrangePopup;
	private SqLabel tthetaLabel;
	private SqPopup tthetaPopup;
	private SqLabel samdetLabel;
	private SqPopup samdetPopup;
	private SqLabel detWidLabel;
	private SqPopup detWidPopup;
	private SqPopup detDiagPopup;
	private SqLabel detPixelLabel;
	private SqLabel detDiagLabel;
	private SqPopup detPixelPopup;
	private SqLabel detectorAzimuthLabel;
	private SqLabel detectorTwoThetaLabel;
	private SqPopup detector2ThetaPopup;



	/**
	 * Kept as a field so cleanup can drop the reference; its extra listener only raises
	 * chiStartedFlag.
	 */
	private SqJButton chiStart;


	/**
	 * Its state is read only in checkFlags, and only on a pass where outsideImageFlag is set.
	 */
	private JCheckBox	outsideImageEnabled;


	/**
	 * Raised on every state change of the checkbox, whether it was checked or unchecked, and
	 * cleared at the end of each checkFlags pass.
	 */
	private boolean		outsideImageFlag = false;


	/**
	 * Lays out the grid row by row, adds the panel to the frame's content pane and shows the
	 * window, so the panel is visible when construction returns. The parent must already provide a
	 * manual-calibration frame and SqData.
	 */
	public SqManualCalib(dataFrame parent) {
		currentDataFrame = parent;

		thisFrame = currentDataFrame.getManualCalibFrame();

		// Closing the window is handled like pressing Done: it only raises doneFlag, and the
		// hiding happens at the next checkFlags.
		thisFrame.addWindowListener( new WindowAdapter() {
			public void windowClosing( WindowEvent e ) {
				doneFlag = true;
			}
		});

		// The panel takes the frame's size less the bottom space that the platform's tabbed pane
		// uses, so its height depends on whether the frame runs on a Mac.
		int	thisWidth	= thisFrame.getBounds().width;
		int	thisHeight	= thisFrame.getBounds().height;

		// allow for panel differences between mac and pc
		//
		if( currentDataFrame.isMac() ) {
			thisHeight = thisHeight - FramePositionRepository.macTabbedPaneSpaceBottom;
		} else {
			thisHeight = thisHeight - FramePositionRepository.pcTabbedPaneSpaceBottom;
		}

		this.setBounds( 0, 0, thisWidth, thisHeight );

		// set layout constraints
		//
		setFill( GridBagConstraints.HORIZONTAL );
		setAnchor( GridBagConstraints.NORTH );
		setWeight( 1.0, 0.1 );
		this.setInsets( standardInsets );
		// Row counter: the last component added to a row advances ygrid. Columns 0-1 hold one
		// label and box pair, column 2 is a spacer, columns 3-4 hold the second pair, and dividers
		// span all 5 columns.
		int	ygrid = 0;

		SqData sqdata = currentDataFrame.getSqData();

		// buttons allowing setting of center with mouse
		//
		
		sqcenter = new SqBeamCenter( currentDataFrame, this );
		// Seeds the center fields from the current SqData before they are placed.
		sqcenter.setCenter( sqdata.getBeamCen() );

		SqJButton	cenStart = sqcenter.getCenStart();
		addComponentAtPositionAndWidth( cenStart, 0, ygrid, 2 );

		SqJButton	cenDone = sqcenter.getCenDone();
		addComponentAtPositionAndWidth( cenDone, 3, ygrid++, 2 );

		// beam center x and y position
		//
		SqLabel xCenLabel = sqcenter.getXCenLabel();
		addComponentAtPositionAndWidth( xCenLabel, 0, ygrid, 1 );

		PropBox xCenField = sqcenter.getXCenField();
		addComponentAtPosition( xCenField, 1, ygrid );

		addComponentAtPositionAndWidth( getBlankLabel(), 2, ygrid, 1 );

		SqLabel yCenLabel = sqcenter.getYCenLabel();
		addComponentAtPosition( yCenLabel, 3, ygrid );

		PropBox yCenField = sqcenter.getYCenField();
		addComponentAtPosition( yCenField, 4, ygrid++ );

		String outsideImageText = "If checked, allow beam center outside image";
		SqLabel outsideImageLabel = new SqLabel(
			"Can beam center be outside image", outsideImageText );
		addComponentAtPositionAndWidth( outsideImageLabel, 0, ygrid, 2 );

		// checkbox for allowing beam center outside image
		outsideImageEnabled = new JCheckBox(" ", false);
		outsideImageEnabled.setFont(SqFont.medFont);
		outsideImageEnabled.setToolTipText(outsideImageText);
		outsideImageEnabled.addItemListener(this);
		addComponentAtPositionAndWidth( outsideImageEnabled, 2, ygrid++, 2 );

		SqDivider sqdivider = new SqDivider();
		addComponentAtPositionAndWidth( sqdivider, 0, ygrid++, 5 );


		// Sample strings handed to each PropBox with its starting value: the short one to the
		// angle boxes, the exponent form to the wavelength, scale and length boxes.
		String twoFigureString = "55.55";

		String tiltDesc = "Detector is tilted from normal by this amount (in degrees)";
		tiltLabel = new SqLabel( detTiltString, tiltDesc );
		addComponentAtPositionAndWidth( tiltLabel, 0, ygrid, 1 );

		// The one tilt popup is also attached to the tilt box and to the azimuth label and box, so
		// all of them share the same help page.
		tiltPopup = new SqPopup( tiltLabel, "Tilt and Azimuth", "cm_tilt.html" );

		tiltProp = new PropBox(detTiltString, tiltDesc,
			sqdata.getTilt(), twoFigureString, this, true );
		addComponentAtPositionAndWidth( tiltProp, 1, ygrid, 1 );
		tiltProp.addMouseListener( tiltPopup );

		String azimuthDesc = "Direction of detector tilt is this far from horizontal (in degrees)";
		azimuthLabel = new SqLabel( azimuthString, azimuthDesc );
		addComponentAtPositionAndWidth( azimuthLabel, 3, ygrid, 1 );
		azimuthLabel.addMouseListener( tiltPopup );

		azimuthProp = new PropBox( azimuthString, azimuthDesc,
			sqdata.getAzimuth(), twoFigureString, this, true );

		addComponentAtPositionAndWidth( azimuthProp, 4, ygrid++, 1 );
		azimuthProp.addMouseListener( tiltPopup );

		String sixFigureString = "1.12345e+00";

		// property box for wavelength
		String lambdaDesc = "Wavelength, in Angstroms";
		lambdaLabel = new SqLabel( lambdaString, lambdaDesc );
		addComponentAtPosition( lambdaLabel, 0, ygrid );
		lambdaPopup = new SqPopup( lambdaLabel, lambdaString, "cm_lambda.html" );
		lambdaProp = new PropBox( lambdaString, lambdaDesc,
									sqdata.getLambda(), 5, sixFigureString,
									this, true );
		addComponentAtPosition( lambdaProp, 1, ygrid++ );


		// property box for qrange
		String qRangeDesc = "The value of q (=(4 pi / lambda) sin theta) at the edge of the image (sets scale)";
		qrangeLabel = new SqLabel( qRangeString, qRangeDesc );
		addComponentAtPosition( qrangeLabel, 0, ygrid );
		qrangePopup = new SqPopup( qrangeLabel, qRangeString, "cm_qrange.html" );

		// Maximum Q and 2theta Max sit on one row; both set the image scale, and propval stores
		// each separately in SqData.
		qRangeProp = new PropBox( qRangeString, qRangeDesc,
									sqdata.getQRange(), 5, sixFigureString,
									this, true );
		addComponentAtPosition( qRangeProp, 1, ygrid );

		String tthetaDesc = "Scattering Angle at the edge of the image (sets scale)";
		tthetaLabel = new SqLabel( tthetaString, tthetaDesc );
		tthetaPopup = new SqPopup( tthetaLabel, tthetaString, "cm_ttmax.html" );
		addComponentAtPosition( tthetaLabel, 3, ygrid );

		tthetaProp = new PropBox( tthetaString, tthetaDesc,
									sqdata.getTwoThetaRange(), 5, sixFigureString,
									this, true );
		addComponentAtPosition( tthetaProp, 4, ygrid++ );

		String samDetDesc = "Sample-to-Detector Distance (cm)";
		samdetLabel = new SqLabel( samDetString, samDetDesc );

		addComponentAtPosition( samdetLabel, 0, ygrid );
		samdetPopup = new SqPopup( samdetLabel, samDetString, "cm_samdetdist.html" );

		lenProp = new PropBox( samDetString, samDetDesc, sqdata.getLen(),
								sixFigureString, this, true );
		addComponentAtPosition( lenProp, 1, ygrid );

		String detWidDesc = "Detector Width (cm)";
		detWidLabel = new SqLabel( detWidString, detWidDesc );
		detWidPopup = new SqPopup( detWidLabel, detWidString, "cm_detdiam.html" );
		addComponentAtPosition( detWidLabel, 3, ygrid );

		detectorWidthProp = new PropBox( detWidString, detWidDesc,
										sqdata.getDetDiameter(), sixFigureString,
										this, true );
		addComponentAtPosition( detectorWidthProp, 4, ygrid++ );

		String detPixelDesc = "Detector Pixel Size (microns)";
		detPixelLabel = new SqLabel( detPixelString, detPixelDesc );
		// The pixel label also listens to the detector-width popup, as well as to the one created
		// for it on the next line.
		detPixelLabel.addMouseListener( detWidPopup );
		detPixelPopup = new SqPopup( detPixelLabel, detPixelDesc, "cm_detdiam.html" );
		addComponentAtPosition( detPixelLabel, 0, ygrid );

		pixelProp = new PropBox(detPixelString, detPixelDesc,
								sqdata.getDetPixel(), 5, sixFigureString, this, true );
		addComponentAtPosition( pixelProp, 1, ygrid );

		String detDiagDesc = "Detector Diagonal (cm)";
		detDiagLabel = new SqLabel( detDiagString, detDiagDesc );

		detDiagPopup = new SqPopup( detDiagLabel, detDiagDesc, "cm_detdiam.html" );
		addComponentAtPosition( detDiagLabel, 3, ygrid );

		detDiagProp = new PropBox( detDiagString, detDiagDesc,
										sqdata.getDetDiagonal(), sixFigureString,
										this, true );
		addComponentAtPosition( detDiagProp, 4, ygrid++ );

		// property box for detector azimuth
		String ttarmrot = " of detector 2theta arm rotation (in degrees)";

		String detectorAzimuthDesc = "Direction" + ttarmrot;
		detectorAzimuthLabel = new SqLabel( detectorAzimuthString, detectorAzimuthDesc );
		// Built on the 2theta azimuth label but titled Detector 2Theta; the same popup is attached
		// to both labels and both boxes of this row.
		detector2ThetaPopup = new SqPopup( detectorAzimuthLabel, detectorTwoThetaString,
			"cm_dettwotheta.html" );

		addComponentAtPositionAndWidth( detectorAzimuthLabel, 0, ygrid, 1 );
		detectorAzimuthProp = new PropBox( detectorAzimuthString, detectorAzimuthDesc,
									sqdata.getDetectorAzimuth(), 5, twoFigureString,
									this, true );
		addComponentAtPositionAndWidth( detectorAzimuthProp, 1, ygrid, 1 );
		detectorAzimuthProp.addMouseListener( detector2ThetaPopup );

		// property box for detector twotheta
		String detectorTwoThetaDesc = "Magnitude" + ttarmrot;
		detectorTwoThetaLabel = new SqLabel( detectorTwoThetaString, detectorTwoThetaDesc );
		addComponentAtPositionAndWidth( detectorTwoThetaLabel, 3, ygrid, 1 );

		detectorTwoThetaProp = new PropBox( detectorTwoThetaString, detectorTwoThetaDesc,
									sqdata.getDetectorTwoTheta(), twoFigureString,
									this, true );
		addComponentAtPositionAndWidth( detectorTwoThetaProp, 4, ygrid++, 1 );
		detectorTwoThetaProp.addMouseListener( detector2ThetaPopup );
		detectorTwoThetaLabel.addMouseListener( detector2ThetaPopup );

		SqDivider chidivider = new SqDivider();
		addComponentAtPositionAndWidth( chidivider, 0, ygrid++, 5 );

		// buttons for chi offset correction
		//
		chiOffset = new SqChiOffset( currentDataFrame, this );
		chiStart = chiOffset.getChiStart();
		addComponentAtPositionAndWidth( chiStart, 0, ygrid, 2 );

		// Added alongside SqChiOffset's own handling of the button; it only records the press, so
		// checkFlags can turn off the beam-center tool.
		chiStart.addActionListener(
			new ActionListener() {
				public void actionPerformed( ActionEvent e ) {
					chiStartedFlag = true;
				}
			}
		);

		SqJButton chiDone = chiOffset.getChiDone();
		addComponentAtPositionAndWidth( chiDone, 3, ygrid++, 2 );

		SqLabel chiLabel = chiOffset.getLabel();
		addComponentAtPositionAndWidth( chiLabel, 0, ygrid, 1 );

		PropBox chiProp = chiOffset.getChiProp();
		addComponentAtPosition( chiProp, 1, ygrid++ );

		SqDivider sqdivider2 = new SqDivider();
		addComponentAtPositionAndWidth( sqdivider2, 0, ygrid++, 5 );

		// done button
		doneBut = new SqJButton("Done", "Done entering parameters");
		addComponentAtPositionAndWidth( doneBut, 0, ygrid++, 1 );
		doneListener = new ActionListener() {
			public void actionPerformed( ActionEvent e ) {
				doneFlag = true;
			}
		};
		doneBut.addActionListener(doneListener);

		// Raising the vertical weight before adding the filler lets leftover space collect at the
		// bottom right instead of spreading the rows apart.
		setWeight( 1.0, 1.0 );
		addSpaceAtBottomRight();

		thisFrame.getContentPane().add(this);
		showThisWindow();
	}

	/**
	 * Fires for both selecting and deselecting; the flag only marks a change, and checkFlags reads
	 * the checkbox's actual state with isSelected.
	 */
	public void itemStateChanged(ItemEvent e) {
		
		// Get what was selected
		Object source = (Object)e.getItemSelectable();
		
		// Check the state of the checkbox
		if (source == outsideImageEnabled) {
			
			// Set flag true and process the fact that the checkbox was selected
			outsideImageFlag = true;
		}

	}
	
	/**
	 * Clearing isFinished here lets propval resume notifying the parent and recalculating after
	 * the panel had been hidden.
	 */
	public void showThisWindow() {
		thisFrame.implementThisWindow(false);
		thisFrame.setVisible(true);
		isFinished = false;
	}

	/**
	 * Returns at once after cleanup or when the panel is already finished, so repeated Done
	 * presses or closes do nothing more. Otherwise it deactivates both mouse tools before hiding
	 * the window, then resets the plot panel's limits.
	 */
	public void doCancelAction() {

		if(cleandone) return;

		if( isFinished )
			return;

		sqcenter.setActive( false );
		chiOffset.setActive( false );

		thisFrame.hideWindow();
		isFinished = true;
		currentDataFrame.getPlotPanel().resetLimits();
	}

	public boolean isFinished() {
		return isFinished;
	}


	public String getTitle() {
		return thisFrame.getTitle();
	}

	/**
	 * Callback from the PropBoxes, which were given this panel as owner. A value outside its range
	 * is dropped and SqData keeps the old one, yet the notify and recalc steps below still run.
	 * For example, a tilt of 90 fails the 0 to 85 check and is ignored, and a Maximum Q must be
	 * positive and below sqdata.getTki().
	 */
	public void propval(String pName, double pnum) {

		SqData sqdata = currentDataFrame.getSqData();
		SqImage sqimage = currentDataFrame.getImagePanel();

		if( pName.equals( detTiltString ) ) {
			if( pnum >= 0.0 && pnum <= 85.0 )
				sqdata.setTilt(pnum);

		} else if( pName.equals( azimuthString ) ) {
			if( pnum > -360 && pnum < 360 )
				sqdata.setAzimuth(pnum);

		} else if( pName.equals( detectorAzimuthString ) ) {
			if( pnum > -360 && pnum < 360 )
				sqdata.setDetectorAzimuth(pnum);

		} else if( pName.equals( detectorTwoThetaString ) ) {
			if( pnum > -180 && pnum < 180 )
				sqdata.setDetectorTwoTheta(pnum);

		} else if( pName.equals( qRangeString ) ) {
			if( pnum > 0 && pnum < sqdata.getTki() ) sqdata.setQRange(pnum);

		} else if( pName.equals( lambdaString ) )  {
			if( pnum > 0 ) sqdata.setLambda(pnum);

		} else if( pName.equals( "2theta Max" ) ) {
			if( pnum > 0 && pnum < 180 )
				sqdata.setTwoThetaRange(pnum);

		} else if( pName.equals( samDetString ) ) {
			if( pnum > 0 ) sqdata.setLen(pnum);

		} else if( pName.equals( detWidString ) ) {
			// wasPixelSetLast records whether the pixel size (true) or the width or diagonal
			// (false) was entered most recently.
			if( pnum > 0 ) {
				sqdata.setDetDiameter(pnum);
				sqdata.setWasPixelSetLast( false );
			}

		} else if( pName.equals( detDiagString ) ) {
			if( pnum > 0 ) {
				sqdata.setDetDiagonal( pnum );
				sqdata.setWasPixelSetLast( false );
			}

		} else if( pName.equals( detPixelString ) ) {
			if( pnum > 0 ) {
				sqdata.setDetPixel( pnum );
				sqdata.setWasPixelSetLast( true );
			}
		}

		//
		// do this all regardless of whether an entered parameter
		// was valid
		//
		if( isFinished )
			return;

		notifyParent();

		if( sqdata != null ) sqdata.recalc( true );
		if( sqimage != null ) sqimage.recalc();
		if( currentDataFrame != null ) currentDataFrame.resetTimer();
	}

	public void tabChanged() {
		sqcenter.tabChanged();
		chiOffset.tabChanged();
	}

	/**
	 * Polled from outside; the steps run in a set order. Any raised flag first resets the data
	 * frame's timer. Done hides the panel. A chi start turns the beam-center tool off before that
	 * tool's flags are checked. The outside-image setting is passed on before sqcenter.checkFlags
	 * runs, so it applies on the same pass. An active center then turns chi off before chi checks
	 * its own flags.
	 */
	public void checkFlags() {

		if( doneFlag || chiStartedFlag || outsideImageFlag) currentDataFrame.resetTimer();

		if( doneFlag ) {
			doneFlag = false;
			doCancelAction();
		}

		if( chiStartedFlag )
			sqcenter.setActive( false );

		// Cleared whether or not it was raised, so each button press is acted on once.
		chiStartedFlag = false;

		if( sqcenter != null ) {

			// The value passed on is the checkbox's current state, so unchecking sends false.
			if(outsideImageFlag)sqcenter.setCenterCanBeOutsideImage(outsideImageEnabled.isSelected());

			sqcenter.checkFlags();

			if( sqcenter.isActive()) {
				chiOffset.setActive( false );
			}
		}
		
		outsideImageFlag = false;

		if( chiOffset != null ) chiOffset.checkFlags();

	}

	/**
	 * Copies every value from the current SqData back into the center, chi and property boxes, for
	 * use after SqData has changed outside this panel. Wavelength and 2theta Max go through
	 * resetValue rather than setVal.
	 */
	public void sqReset() {

		SqData sqdata = currentDataFrame.getSqData();

		sqcenter.sqReset();
		chiOffset.sqReset();

		azimuthProp.setVal( sqdata.getAzimuth() );
		detectorAzimuthProp.setVal( sqdata.getDetectorAzimuth() );
		detectorTwoThetaProp.setVal( sqdata.getDetectorTwoTheta() );
		tiltProp.setVal( sqdata.getTilt() );
		qRangeProp.setVal( sqdata.getQRange() );
		lenProp.setVal( sqdata.getLen() );
		detectorWidthProp.setVal( sqdata.getDetDiameter() );
		detDiagProp.setVal( sqdata.getDetDiagonal() );
		pixelProp.setVal( sqdata.getDetPixel() );
		lambdaProp.resetValue( sqdata.getLambda() );
		tthetaProp.resetValue( sqdata.getTwoThetaRange() );
	}

	/**
	 * Passes the change notice up to the data frame.
	 */
	public void notifyParent() {
		this.currentDataFrame.notifyParent();
	}

	/**
	 * Runs only once, guarded by cleandone, which also makes doCancelAction a no-op from then on.
	 * Child components are removed and each sub-control is cleaned up first. The popup listeners
	 * are then detached, and the property boxes are set to null only after that, because detaching
	 * needs them. currentDataFrame is dropped last.
	 */
	public void cleanup() {
		
		if(cleandone) return;
		cleandone = true;
		
		this.removeAll();
		
		if(sqcenter != null)sqcenter.cleanup();
		if(azimuthProp != null)azimuthProp.cleanup();
		if(detectorAzimuthProp != null)detectorAzimuthProp.cleanup();
		if(detectorTwoThetaProp != null)detectorTwoThetaProp.cleanup();
		if(tiltProp != null)tiltProp.cleanup();
		if(qRangeProp != null)qRangeProp.cleanup();
		if(lambdaProp != null)lambdaProp.cleanup();
		if(tthetaProp != null)tthetaProp.cleanup();
		if(lenProp != null)lenProp.cleanup();
		if(pixelProp != null)pixelProp.cleanup();
		if(detDiagProp != null)detDiagProp.cleanup();
		if(detectorWidthProp != null)detectorWidthProp.cleanup();
		
		if(chiOffset != null)chiOffset.cleanup();
		
		tiltLabel.removeMouseListener(tiltPopup);
		tiltLabel = null;
		tiltProp.removeMouseListener(tiltPopup);
		azimuthLabel.removeMouseListener(tiltPopup);
		azimuthLabel = null;
		azimuthProp.removeMouseListener(tiltPopup);
		tiltPopup = null;

		lambdaLabel.removeMouseListener(lambdaPopup);
		lambdaLabel = null;
		lambdaPopup = null;
		
		qrangeLabel.removeMouseListener(qrangePopup);
		qrangeLabel = null;
		qrangePopup = null;
		
		tthetaLabel.removeMouseListener(tthetaPopup);
		tthetaLabel = null;
		tthetaPopup = null;
		
		samdetLabel.removeMouseListener(samdetPopup);
		detWidLabel.removeMouseListener(detWidPopup);
		detDiagLabel.removeMouseListener(detDiagPopup);
		detPixelLabel.removeMouseListener(detPixelPopup);
		
		detectorAzimuthLabel.removeMouseListener(detector2ThetaPopup);
		detectorAzimuthProp.removeMouseListener(detector2ThetaPopup);
		detectorTwoThetaLabel.removeMouseListener(detector2ThetaPopup);
		detectorTwoThetaProp.removeMouseListener(detector2ThetaPopup);
		
		sqcenter = null;
		chiOffset = null;
		tiltProp = null;
		azimuthProp = null;
		detectorAzimuthProp = null;
		detectorTwoThetaProp = null;
		qRangeProp = null;
		lambdaProp = null;
		tthetaProp = null;
		lenProp = null;
		pixelProp = null;
		detDiagProp = null;
		chiStart = null;
		detectorWidthProp = null;
		currentDataFrame = null;
		
	}
}
