/*
 * Builds a zoom and centering settings panel inside a frame obtained from the data frame, and
 * applies its choices to the shared SqData and SqImage. Swing listeners on the buttons, radio
 * buttons, checkbox and window only raise boolean flags. checkFlags later reads and clears those
 * flags in a fixed order, so nothing changes the image until it runs. Apply stores a zoom mode (0
 * beam center, 1 data center, 2 user center) and a center taken from the SqZoomCenter fields, sets
 * the image zoom from the combo, then recalculates. showWindow copies the stored mode and zoom
 * back into the controls, and cleanup detaches listeners once.
 */
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;

public class ZoomChooser extends SqPropContainer implements ActionListener,ItemListener {
	private static final long serialVersionUID = 190L;
	private SqGlassFrame thisFrame;
	private SqJCombo zoomCombo;
	private SqJButton applyBut;
	private ActionListener applyListener;
	private ActionListener buttonListener;
	/**
	 * Raised by any of the three center radio buttons; checkFlags then loads the center fields for
	 * the newly chosen mode.
	 */
	private boolean centerButtonChangedFlag = false;
	/**
	 * Raised by Apply, setDefaults, stopEverything and the Done path inside checkFlags; cleared
	 * when checkFlags applies the settings.
	 */
	private boolean applyFlag = false;
	private boolean zoomAndDragStartFlag = false;
	private boolean zoomAndDragStopFlag = false;
	private SqJButton closeBut;
	private ActionListener closeListener;
	/**
	 * Raised by the Close button, the window's close box, setDefaults and stopEverything;
	 * checkFlags hides the window when it sees it.
	 */
	private boolean closeFlag = false;
	private SqRadioButton beamCenterBut,dataCenterBut,userCenterBut;
	private ButtonGroup centerGroup;
	private SqLabel topLabel;
	private SqLabel zoomAndDragLabel;
	private SqJButton zoomAndDragStart;
	private SqJButton zoomAndDragStop;
	private SqLabel zoomLabel;
	private GriddedPanel zoomModePanel;
	private GriddedPanel zoomComboPanel;
	private SqPopup zoomPopup;
	private SqLabel centerLabel;
	private GriddedPanel zoomCenterEnablePanel;
	private GriddedPanel zoomCenterChoicePanel;
	private GriddedPanel actionButtonPanel;
	private SqZoomCenter sqcenter;
	private JCheckBox outsideImageEnabled;
	/**
	 * Set on every checkbox toggle, on or off; the actual checked state is read only in
	 * checkFlags.
	 */
	private boolean outsideImageFlag;
	
	public ZoomChooser(dataFrame cuf) {
		super();
		this.outsideImageFlag = false;
		this.currentDataFrame = cuf;
		
		// Closing the frame only raises closeFlag; hiding and ending center editing happen in
		// checkFlags.
		this.thisFrame = this.currentDataFrame.getNewZoomFrame();
		this.thisFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeFlag = true;
			}
		});
		
		// The panel takes the frame's width, and its height less a bottom allowance that differs
		// between Mac and other platforms.
		int thisWidth = this.thisFrame.getBounds().width;
		int thisHeight = this.thisFrame.getBounds().height;
		if (!this.currentDataFrame.isMac()) {
			thisHeight -= FramePositionRepository.pcTabbedPaneSpaceBottom;
		} else {
			thisHeight -= FramePositionRepository.macTabbedPaneSpaceBottom;
		}
		this.setBounds(0,0,thisWidth,thisHeight);

		this.setAnchor(GridBagConstraints.NORTHWEST);
		this.setWeight(1.0,0.1);
		this.setInsets(standardInsets);
		int gridy = 0;
		this.topLabel = new SqLabel("Make Desired Settings, Then Click Apply","Nothing will happen until you click the Apply Button");
		this.addComponentAtPositionAndWidth(this.topLabel,0,gridy++,2);
		this.zoomPopup = new SqPopup(this.topLabel,"Zoom","cm_zoom.html");
		
		//Zoom mode and combo
		this.zoomComboPanel = new GriddedPanel(0.1,0.1,1,GridBagConstraints.WEST);
		this.zoomComboPanel.addMouseListener(this.zoomPopup);
		this.zoomAndDragLabel = new SqLabel("Drag and scroll to set image center and size:");
		this.zoomAndDragLabel.addMouseListener(this.zoomPopup);
		this.zoomComboPanel.addComponentAtPositionAndWidth(this.zoomAndDragLabel,0,0,2);
		this.zoomAndDragStart = new SqJButton("Start","Initiate zoom and center change");
		this.zoomAndDragStart.addActionListener(this);
		this.zoomComboPanel.addComponentAtPositionAndWidth(this.zoomAndDragStart,2,0,1);
		this.zoomAndDragStop = new SqJButton("Done","Terminate zoom and center change");
		this.zoomAndDragStop.addActionListener(this);
		this.zoomComboPanel.addComponentAtPositionAndWidth(this.zoomAndDragStop,3,0,1);
		this.zoomLabel = new SqLabel("Image Zoom","Set magnification of image");
		this.zoomLabel.addMouseListener(this.zoomPopup);
		this.zoomComboPanel.addComponentAtPositionAndWidth(this.zoomLabel,0,1,1);
		// Combo indexes map to zoom values through SqZoom.getDoubleValue, and back through
		// SqZoom.getIndex in showWindow.
		this.zoomCombo = SqZoom.getZoomCombo();
		this.zoomComboPanel.addComponentAtPositionAndWidth(this.zoomCombo,1,1,1);
		this.addComponentAtPositionAndWidth(this.zoomComboPanel,0,gridy++,2);

		
		this.zoomModePanel = new GriddedPanel(0.1,0.1,1,GridBagConstraints.WEST);
		this.zoomModePanel.addMouseListener(this.zoomPopup);
		this.centerLabel = new SqLabel("Choose where the image will be centered","This determines where the center of the image is");
		this.zoomModePanel.addComponentAtPositionAndWidth(this.centerLabel,0,0,2);
		this.centerLabel.addMouseListener(this.zoomPopup);
		this.centerGroup = new ButtonGroup();
		// One listener is shared by all three radio buttons and only records that the choice
		// changed.
		this.buttonListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				centerButtonChangedFlag = true;
			}
		};
		String willbecentered = "Image will be centered ";
		this.beamCenterBut = new SqRadioButton("Beam (Q=0) Center",willbecentered + "on the beamcenter",false,this.centerGroup);
		this.beamCenterBut.addActionListener(this.buttonListener);
		this.zoomModePanel.addComponentAtPositionAndWidth(this.beamCenterBut,0,1,1);
		this.dataCenterBut = new SqRadioButton("Data Center",willbecentered + "on the center of the data array",false,this.centerGroup);
		this.dataCenterBut.addActionListener(this.buttonListener);
		this.zoomModePanel.addComponentAtPositionAndWidth(this.dataCenterBut,1,1,1);
		this.userCenterBut = new SqRadioButton("User Defined",willbecentered + "at position that you choose",false,this.centerGroup);
		this.userCenterBut.addActionListener(this.buttonListener);
		this.zoomModePanel.addComponentAtPositionAndWidth(this.userCenterBut,2,1,1);
		String outsideDataText = "If checked, allow beam center outside data region";
		this.zoomModePanel.addComponentAtPositionAndWidth(new SqLabel("Can beam center be outside data region",outsideDataText),0,2,1);
		this.outsideImageEnabled = new JCheckBox(" ",false);
		this.outsideImageEnabled.setFont(SqFont.medFont);
		this.outsideImageEnabled.setToolTipText(outsideDataText);
		this.outsideImageEnabled.addItemListener(this);
		this.zoomModePanel.addComponentAtPositionAndWidth(this.outsideImageEnabled,1,2,2);
		this.addComponentAtPositionAndWidth(this.zoomModePanel,0,gridy++,2);

		
		
		this.zoomCenterEnablePanel = new GriddedPanel(0.1,0.1,1,GridBagConstraints.WEST);
		this.zoomCenterEnablePanel.addMouseListener(this.zoomPopup);
		// SqZoomCenter supplies the enable button, center labels and x and y fields laid out
		// below, and receives this panel so it can call back.
		this.sqcenter = new SqZoomCenter(this.currentDataFrame,this);
		SqLabel userLabel1 = new SqLabel("If user defined center chosen, select center position","This determines where the center of the image is");
		this.zoomCenterEnablePanel.addComponentAtPositionAndWidth(userLabel1,0,0,2);
		SqLabel userLabel2 = new SqLabel("(Click Enable Center Change, type in boxes or drag cursor, then click Apply)");
		this.zoomCenterEnablePanel.addComponentAtPositionAndWidth(userLabel2,0,1,2);
		SqLabel userLabel3 = new SqLabel("This does NOT change the q=0 center; use the Calibrate panel for that!");
		this.zoomCenterEnablePanel.addComponentAtPositionAndWidth(userLabel3,0,2,2);
		SqJButton cenStart = this.sqcenter.getCenStart();
		this.zoomCenterEnablePanel.addComponentAtPositionAndWidth(cenStart,0,3,1);
		SqLabel userLabel4 = new SqLabel("Click \"Apply\" to implement center change");
		this.zoomCenterEnablePanel.addComponentAtPositionAndWidth(userLabel4,1,3,1);
		this.addComponentAtPositionAndWidth(this.zoomCenterEnablePanel,0,gridy++,2);
		
		
		this.zoomCenterChoicePanel = new GriddedPanel(0.1,0.1,1,GridBagConstraints.WEST);
		this.zoomCenterChoicePanel.addMouseListener(this.zoomPopup);
		SqLabel xCenLabel = this.sqcenter.getXCenLabel();
		this.zoomCenterChoicePanel.addComponentAtPositionAndWidth(xCenLabel,0,0,1);
		PropBox xCenField = this.sqcenter.getXCenField();
		this.zoomCenterChoicePanel.addComponentAtPosition(xCenField,1,0);
		this.zoomCenterChoicePanel.addComponentAtPositionAndWidth(this.getBlankLabel(),2,0,1);
		SqLabel yCenLabel = this.sqcenter.getYCenLabel();
		this.zoomCenterChoicePanel.addComponentAtPosition(yCenLabel,3,0);
		PropBox yCenField = this.sqcenter.getYCenField();
		this.zoomCenterChoicePanel.addComponentAtPosition(yCenField,4,0);
		this.addComponentAtPositionAndWidth(this.zoomCenterChoicePanel,0,gridy++,3);
		
		
		
		this.actionButtonPanel = new GriddedPanel(0.1,0.1,1,GridBagConstraints.WEST);
		this.actionButtonPanel.addMouseListener(this.zoomPopup);
		this.applyBut = new SqJButton("Apply","Implement these changes");
		this.actionButtonPanel.addComponentAtPositionAndWidth(this.applyBut,0,0,1);
		this.applyListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				applyFlag = true;
			}
		};
		this.applyBut.addActionListener(this.applyListener);
		this.closeBut = new SqJButton("Close","Close this window");
		this.actionButtonPanel.addComponentAtPositionAndWidth(this.closeBut,1,0,1);
		this.closeListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				closeFlag = true;
			}
		};
		this.closeBut.addActionListener(this.closeListener);
		this.addComponentAtPositionAndWidth(this.actionButtonPanel,0,gridy++,2);
		this.sqcenter.saveColorScale();
		
		
		this.addSpaceAtBottomRight();
		
		Container ac = this.thisFrame.getContentPane();
		// The finished panel goes into the frame's content pane; showWindow controls whether both
		// are visible.
		ac.add(this);
	}
	
	/**
	 * Fires for both selecting and clearing the checkbox, so the flag means only that the state
	 * may have changed.
	 */
	public void itemStateChanged(ItemEvent e) {
		Object source = e.getItemSelectable();
		if (source == this.outsideImageEnabled) {
			this.outsideImageFlag = true;
		}
	}
	
	/**
	 * Puts SqData into data-center mode, loads the data center into the fields and picks combo
	 * index 1, then raises applyFlag and closeFlag so the next checkFlags applies these settings
	 * and hides the window.
	 */
	public void setDefaults() {
		SqData sqdata = this.currentDataFrame.getSqData();
		sqdata.setZoomMode(1);
		this.dataCenterBut.setSelected(true);
		this.sqcenter.setCenter(sqdata.getDataCen());
		this.zoomCombo.setSelectedIndex(1);
		this.applyFlag = true;
		this.closeFlag = true;
	}
	
	/**
	 * Showing registers the frame with the data frame and syncs the controls from SqData: zoom
	 * mode 1 selects Data Center, 2 selects User Defined, and 0 or any other value selects Beam.
	 * The combo follows the image's current zoom. Hiding also turns off center editing.
	 */
	protected void showWindow(boolean tof) {
		this.thisFrame.setVisible(tof);
		this.setVisible(tof);
		if (tof) {
			this.currentDataFrame.implementNewWindow(this.getTitle(),this.thisFrame);
			this.currentDataFrame.notifyFrameSelected(this.getTitle());
			SqData sqdata = this.currentDataFrame.getSqData();
			switch (sqdata.getZoomMode()) {
			case 1:
				this.dataCenterBut.setSelected(true);
				break;
			case 2:
				this.userCenterBut.setSelected(true);
				break;
			case 0:
			default:
				this.beamCenterBut.setSelected(true);
				break;
			}
			// In beam mode the fields hold the beam center, which Apply writes back unchanged.
			this.sqcenter.setCenter((sqdata.getZoomMode() == 0) ? sqdata.getBeamCen() : sqdata.getZoomCen());
			this.sqcenter.saveColorScale();
			this.zoomCombo.setSelectedIndex(SqZoom.getIndex(this.currentDataFrame.getImagePanel().getZoom()));
		} else {
			this.thisFrame.hideWindow();
			this.sqcenter.setActive(false);
		}

	}
	
	public String getTitle() {
		return this.thisFrame.getTitle();
	}

	public void sqReset() {
		this.sqcenter.sqReset();
	}
	
	/**
	 * Only forwards to the static SqZoom user zoom value; the combo selection is not changed here.
	 */
	public void setNewUserZoom(double zv) {
		SqZoom.setUserZoomValue(zv);
	}
	
	/**
	 * Raises the drag-stop, apply and close flags so one checkFlags call ends drag mode, applies
	 * the settings and hides the window, in that order.
	 */
	public void stopEverything() {
		this.zoomAndDragStopFlag = true;
		this.applyFlag = true;
		this.closeFlag = true;
	}

	
	/**
	 * The start and apply branches clear their flag before checking that a file is read in, so
	 * without data that request is dropped rather than retried. The early return also leaves any
	 * pending close for a later call.
	 */
	public void checkFlags() {
		SqData sqdata = this.currentDataFrame.getSqData();
		SqImage sqimage = this.currentDataFrame.getImagePanel();
		if (this.sqcenter != null) this.sqcenter.checkFlags();
		// Any pending request calls resetTimer on the data frame before the work begins.
		if (this.applyFlag || this.zoomAndDragStartFlag || this.zoomAndDragStopFlag
			|| this.centerButtonChangedFlag || this.outsideImageFlag) {
			this.currentDataFrame.resetTimer();
		}
		// Drag start copies the current combo zoom into the SqZoom user value and switches to
		// user-center mode, seeded from the present field values. The combo then moves to its last
		// entry, and the image is allowed to zoom and scroll.
		if (this.zoomAndDragStartFlag) {
			this.zoomAndDragStartFlag = false;
			if (!sqdata.fileReadIn()) {
				return;
			}
			SqZoom.setUserZoomValue(SqZoom.getDoubleValue(this.zoomCombo.getSelectedIndex()));
			this.sqcenter.setActive(false);
			this.userCenterBut.setSelected(true);
			sqdata.setZoomMode(2);
			this.zoomCombo.setSelectedIndex(SqZoom.getIndexLength()-1);
			sqdata.setZoomCen(this.sqcenter.getCenter());
			sqimage.setZoomAndScrollAllowed(true);
			
		} else if (this.zoomAndDragStopFlag) {
			this.zoomAndDragStopFlag = false;
			sqimage.setZoomAndScrollAllowed(false);
			this.sqcenter.setCenter(sqdata.getZoomCen());
			this.applyFlag = true;
		}
		// Passes the real checked state, so toggling on and then off before this runs still ends
		// with the correct setting.
		if (this.outsideImageFlag) {
			this.sqcenter.setCenterCanBeOutsideImage(this.outsideImageEnabled.isSelected());
			this.outsideImageFlag = false;
		}
		// Fields are reloaded only when the chosen button differs from the mode stored in SqData.
		// For example, with mode 0 stored, clicking Data Center loads the data center, but
		// clicking Beam again afterwards leaves those fields as they are.
		if (this.centerButtonChangedFlag) {
			this.centerButtonChangedFlag = false;
			if (this.beamCenterBut.isSelected() && sqdata.getZoomMode() != 0) {
				this.sqcenter.setCenter(sqdata.getBeamCen());
			} else if (this.dataCenterBut.isSelected() && sqdata.getZoomMode() != 1) {
				this.sqcenter.setCenter(sqdata.getDataCen());
			} else if (this.userCenterBut.isSelected() && sqdata.getZoomMode() != 2) {
				this.sqcenter.setCenter(sqdata.getZoomCen());
			}
		}
		
		
		// Beam mode writes the field center into the beam center, data mode stores no center, and
		// any other selection stores the fields as the user zoom center. The image zoom comes from
		// the combo index, and notifyParent runs only after recalc and waitForImage return.
		if (this.applyFlag) {
			this.applyFlag = false;
			sqimage.setZoomAndScrollAllowed(false);
			if (!sqdata.fileReadIn()) {
				return;
			}
			if (this.beamCenterBut.isSelected()) {
				sqdata.setZoomMode(0);
				sqdata.setBeamCen(this.sqcenter.getCenter());
			} else if (this.dataCenterBut.isSelected()) {
				sqdata.setZoomMode(1);
            } else {
            	sqdata.setZoomMode(2);
            	sqdata.setZoomCen(this.sqcenter.getCenter());
            }
			this.sqcenter.setActive(false);
			sqimage.setZoom(SqZoom.getDoubleValue(this.zoomCombo.getSelectedIndex()));
			sqimage.recalc();
			sqimage.waitForImage();
			this.notifyParent();
		}
		// Close turns off drag zooming and center editing before hiding the window.
		if (this.closeFlag) {
			this.closeFlag = false;
			sqimage.setZoomAndScrollAllowed(false);
			this.sqcenter.setActive(false);
			this.showWindow(false);
		}
	}

	public void tabChanged() {
		this.sqcenter.tabChanged();
	}

	
	public void propval(String pName,double pnum) {
		
	}

	public void notifyParent() {
		this.currentDataFrame.notifyParent();
	}
	
	public void PropertyChange(ActionEvent e) {
	}
	
	
	/**
	 * Only the drag Start and Done buttons report here; Apply, Close and the radio buttons have
	 * their own listeners.
	 */
	public void actionPerformed(ActionEvent e) {
		Object s = e.getSource();
		if (s == this.zoomAndDragStart) {
			this.zoomAndDragStartFlag = true;
		} else if (s == this.zoomAndDragStop) {
			this.zoomAndDragStopFlag = true;
		}
	}


	
	
	/**
	 * Guarded by the inherited cleandone flag, so a second call does nothing. Listeners are
	 * detached before references are cleared, and SqZoomCenter gets its own cleanup.
	 */
	public void cleanup() {
		if (this.cleandone) {
			return;
		}
		this.cleandone = true;
		this.topLabel.removeMouseListener(this.zoomPopup);
		this.topLabel = null;
		this.zoomLabel.removeMouseListener(this.zoomPopup);
		this.zoomLabel = null;
		this.zoomAndDragLabel.removeMouseListener(this.zoomPopup);
		this.zoomAndDragLabel = null;
		this.zoomAndDragStop.removeActionListener(this);
		this.zoomAndDragStop = null;
		this.zoomAndDragStart.removeActionListener(this);
		this.zoomAndDragStart = null;
		this.zoomComboPanel.removeMouseListener(this.zoomPopup);
		this.zoomComboPanel.removeAll();
		this.zoomComboPanel = null;
		this.centerLabel.removeMouseListener(this.zoomPopup);
		this.zoomCenterEnablePanel.removeMouseListener(this.zoomPopup);
		this.zoomCenterEnablePanel.removeAll();
		this.zoomCenterEnablePanel = null;
		this.zoomCenterChoicePanel.removeMouseListener(this.zoomPopup);
		this.zoomCenterChoicePanel.removeAll();
		this.zoomCenterChoicePanel = null;
		this.actionButtonPanel.removeMouseListener(this.zoomPopup);
		this.actionButtonPanel.removeAll();
		this.actionButtonPanel = null;
		this.zoomPopup = null;
		if (this.sqcenter != null) this.sqcenter.cleanup();
		this.zoomModePanel.removeAll();
		this.zoomModePanel = null;
		this.removeAll();
		this.zoomCombo = null;
		this.sqcenter = null;
	}	


}
