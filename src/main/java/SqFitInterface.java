/*
 * Builds the Swing panel for a least-squares fit and places it in the shared fit frame. The panel
 * has two header rows and one row per non-sharpness fit parameter, holding its vary box, value
 * field and error-bar fields. A right-hand column holds the caller's buttons, local buttons and
 * option checkboxes, and a scrolling data area sits below everything. After layout the constructor
 * registers and shows the frame, then creates an SqFit wired to the message area, correlation
 * displayer, data area, MPEB checkbox and progress bar. The fit, data and best-value methods
 * simply forward to that SqFit. cleanup runs once and nulls the references these methods use.
 */
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JCheckBox;
import javax.swing.JScrollPane;

public class SqFitInterface implements MouseListener {
	private fitModel model;
	private JScrollPane scroller;
	private SqGlassFrame fitFrame;
	private CorrelationDisplayer correlationDisplayer;
	private SqTextArea secondMessageArea;
	private SqTextArea dataArea;

	private JCheckBox mpebBox;
	private JCheckBox showSubfitBox;
	private JCheckBox showCursorsBox;

	private SqFit sqfit;
	private ActionListener correlationListener;
	private SqJButton correlationButton;
	private SqJButton revertButton;
	private ActionListener revertListener;
	/**
	 * Data frame that supplies the fit frame, registers it as a window and is told whenever it is
	 * selected.
	 */
	protected dataFrame currentDataFrame;
	private SqProgress fitProgress;
	private GriddedPanel fitPanel;

	/**
	 * The method that actually does the fitting is in the SqFit class.
	 */
	public SqFitInterface(fitModel m,
			SqJButton applyButton, SqJButton fitButton, SqJButton cancelButton,
			SqJButton resetButton,
			dataFrame cdf) {
		currentDataFrame = cdf;

		model=m;
		// The header labels below take popup listeners from fpar[0], so the array must hold at
		// least one entry, and the row loop reads nmax entries from it.
		fitParameter[] fpar = model.getFpArray();
		int nmax = model.getNmax();

		Font myfont = SqFont.medFont;
		// With fewer than 18 parameters the labels use the big font; from 18 up they use the
		// medium font and each parameter's own fields are shrunk by smallerFont in the loop.
		if (nmax < 18) {
			myfont = SqFont.bigFont;
		}

		// The frame is shared rather than created here, so cleanup hides it and removes this
		// panel's content instead of disposing of it.
		fitFrame=dataFrame.getFitFrame();

		fitPanel = new GriddedPanel(0,0.1,0,17);

		fitPanel.setSize(FramePositionRepository.fitFrameSize);
		fitPanel.setInsets(new Insets(4,2,4,2));
		new SqPopup(fitPanel,"Least Squares Fit Panel", "cm_fitparameterpanel.html");

		scroller = new JScrollPane(fitPanel);
		scroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		scroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);

		// An empty cell at column 0 keeps the parameter names in column 1.
		fitPanel.addComponentAtPositionAndWidth(fitPanel.getBlankLabel(),0,0,1);

		SqLabel parmNameLabel = new SqLabel("Parameter Name",myfont);
		fitPanel.addComponentAtPositionAndWidth(parmNameLabel,1,0,1);
		SqPopup fitParmNamePopup = new SqPopup(parmNameLabel,"Fit Parameters", "cm_fitparmname.html");

		String varyString;
		varyString = "Vary";
		SqLabel varyLabel = new SqLabel(varyString,myfont);
		fitPanel.addComponentAtPosition(varyLabel,2,0);
		SqPopup varyPopup = new SqPopup(varyLabel,varyString, "cm_fitvary.html");

		SqLabel valueLabel =new SqLabel("Value",myfont);
		fitPanel.addComponentAtPosition(valueLabel,3,0);
		valueLabel.addMouseListener(fpar[0].valuePopup);

		SqLabel oneParmLabel = new SqLabel("One-Parm",myfont);
		fitPanel.addComponentAtPosition(oneParmLabel,4,0);
		oneParmLabel.addMouseListener(fpar[0].oneParmPopup);

		SqLabel ebLabel = new SqLabel("Error Bars",myfont);
		// Placed in row 1 under "One-Parm", so the two labels read as a two-line header; "Low
		// Value" and "High Value" likewise sit in row 1 under the two-column multi-parameter
		// heading.
		fitPanel.addComponentAtPosition(ebLabel,4,1);
		ebLabel.addMouseListener(fpar[0].oneParmPopup);

		SqLabel multiParmLabel = new SqLabel("Multi-Parameter Error Bar",myfont);
		fitPanel.addComponentAtPositionAndWidth(multiParmLabel,5,0,2);
		SqLabel lowValLabel = new SqLabel("Low Value",myfont);
		fitPanel.addComponentAtPositionAndWidth(lowValLabel,5,1,1);
		SqLabel highValLabel = new SqLabel("High Value",myfont);
		fitPanel.addComponentAtPosition(highValLabel,6,1);
		multiParmLabel.addMouseListener(fpar[0].multiParmPopup);
		lowValLabel.addMouseListener(fpar[0].multiParmPopup);
		highValLabel.addMouseListener(fpar[0].multiParmPopup);
		// The five-row, two-column span applies to the message area placed at column 7, row 1,
		// which therefore covers rows 1 to 5 of columns 7 and 8; the span is reset to single cells
		// right after so later components don't inherit it.
		fitPanel.setGridHeight(5);
		fitPanel.setGridWidth(2);
		secondMessageArea = new SqTextArea();
		secondMessageArea.setEditable(false);
		secondMessageArea.setFont(SqFont.medFont);
		Dimension mh = FramePositionRepository.secondFitMessageAreaSize;
		secondMessageArea.setPreferredSize(mh);
		secondMessageArea.setMinimumSize(mh);
		fitPanel.addComponentAtPosition(secondMessageArea,7,1);
		fitPanel.setGridHeight(1);
		fitPanel.setGridWidth(1);
		// gridy is incremented before each placed row, so the first parameter lands in row 2 below
		// the two header rows; sharpness parameters are skipped without leaving a gap, and their
		// pnameLabel entries stay null.
		int gridy=1;
		SqLabel[] pnameLabel = new SqLabel[nmax];
		for(int i=0; i<nmax; i++) {
			if(!fpar[i].isSharpnessParameter) {
				if(nmax >= 18) {
					fpar[i].smallerFont();
				}
				gridy++;
				fitPanel.setFill(GridBagConstraints.NORTH);
				fitPanel.setAnchor(GridBagConstraints.NORTH);
				pnameLabel[i]= new SqLabel(fpar[i].parmName,myfont);
				pnameLabel[i].setToolTipText(fpar[i].parmDescription);
				fitPanel.addComponentAtPosition(pnameLabel[i],1,gridy);
				pnameLabel[i].addMouseListener(fitParmNamePopup);
				fitPanel.setFill(GridBagConstraints.NORTHWEST);
				fitPanel.setAnchor(GridBagConstraints.NORTHWEST);

				if (!fpar[i].isIntensityParameter) {
					// intensity parameters get no vary checkbox
					fitPanel.addComponentAtPosition(fpar[i].getVaryCheckBox(),2,gridy);
				}
				fpar[i].getVaryCheckBox().addMouseListener(varyPopup);
				fitPanel.addComponentAtPosition(fpar[i].valueField,3,gridy);
				fitPanel.addComponentAtPosition(fpar[i].singleUncertaintyField,4,gridy);
				fitPanel.addComponentAtPosition(fpar[i].lowerUncertaintyField,5,gridy);
				fitPanel.addComponentAtPosition(fpar[i].upperUncertaintyField,6,gridy);
			}
		}
		// Remembers the last parameter row so the data area can go below both the list and the
		// button column.
		int bottomListY = gridy;

		// Rows 1 to 5 of columns 7 and 8 hold the message area, so the buttons start just below
		// it.
		gridy = 6; // the button column starts at a fixed row
		fitPanel.addComponentAtPosition(applyButton,7,gridy);
		fitPanel.addComponentAtPosition(fitButton,8,gridy);

		gridy++;
		correlationDisplayer = new CorrelationDisplayer(currentDataFrame);

		correlationButton = new SqJButton("Correlations","Show Parameter Correlation Matrix");
		fitPanel.addComponentAtPosition(correlationButton,7,gridy);
		correlationListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				correlationDisplayer.showWindow(true);
			}
		};
		correlationButton.addActionListener(correlationListener);

		revertButton = new SqJButton("Revert","Revert to previous values");
		fitPanel.addComponentAtPosition(revertButton,8,gridy);
		revertListener = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				revertParameters();
			}
		};
		revertButton.addActionListener(revertListener);
		gridy++;
		fitPanel.addComponentAtPosition(cancelButton,7,gridy);
		// The post-increment moves to the next row after placing reset, giving rows 6 (apply,
		// fit), 7 (correlations, revert), 8 (cancel, reset), 9 (progress), 10 (MPEB), 11
		// (submodels) and 12 (cursors).
		fitPanel.addComponentAtPosition(resetButton,8,gridy++);

		fitProgress = new SqProgress(FramePositionRepository.fitProgressXWidth,
				FramePositionRepository.fitProgressYHeight);
		fitPanel.addComponentAtPositionAndWidth(fitProgress,7,gridy,2);

		// provide place for the mpeb calculation checkbox
		String question = "?";
		String calculatempeb = "Calculate MPEB";
		gridy++;
		SqLabel mpebLabel = new SqLabel(calculatempeb+question, myfont);
		fitPanel.addComponentAtPosition(mpebLabel,7,gridy);
		new SqPopup(mpebLabel,calculatempeb, "cm_mpeb.html");

		mpebBox = new JCheckBox();
		String checkIfYouWant = "Check if you want ";
		mpebBox.setToolTipText(checkIfYouWant + "to calculate multi-parameter error bars");
		fitPanel.addComponentAtPosition(mpebBox,8,gridy);

		gridy++;
		String displaysub = "Display Submodels";
		SqLabel subModelLabel = new SqLabel(displaysub+question, myfont);
		fitPanel.addComponentAtPositionAndWidth(subModelLabel,7,gridy,1);
		new SqPopup(subModelLabel,displaysub, "cm_submodel.html");

		showSubfitBox = new JCheckBox();
		showSubfitBox.setToolTipText(checkIfYouWant + "the plot to show sub-models");
		fitPanel.addComponentAtPosition(showSubfitBox,8,gridy);

		// provide place for the fit cursor checkbox
		gridy++;
		String dispFitCursorsString = "Display fit cursors";
		SqLabel showFitCursorsLabel = new SqLabel(dispFitCursorsString+question, myfont);
		fitPanel.addComponentAtPositionAndWidth(showFitCursorsLabel,7,gridy,1);
		new SqPopup(showFitCursorsLabel,dispFitCursorsString, "cm_fitcursor.html");

		showCursorsBox = new JCheckBox();
		showCursorsBox.setSelected(true);
		showCursorsBox.setToolTipText(checkIfYouWant + "the plot to show the fit cursors");
		fitPanel.addComponentAtPosition(showCursorsBox,8,gridy);
		// The data area must clear whichever column is longer: with 5 parameters bottomListY is 6
		// and the data area starts at row 13, while with 20 parameters bottomListY is 21 and it
		// starts at row 22.
		if (gridy < bottomListY) {
			gridy = bottomListY;
		}
		gridy++;
		// The data area is five rows tall and spans seven columns from column 1.
		fitPanel.setGridHeight(5);
		dataArea = new SqTextArea();
		dataArea.setEditable(false);

		JScrollPane dataAreaScrollPane = new JScrollPane(dataArea);
		dataAreaScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
		dataAreaScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		Dimension dh = FramePositionRepository.fitDataSize;
		dataAreaScrollPane.setPreferredSize(dh);
		dataAreaScrollPane.setMinimumSize(dh);
		dataArea.setFont(SqFont.medFont);
		fitPanel.addComponentAtPositionAndWidth(dataAreaScrollPane,1,gridy, 7);
		fitFrame.getContentPane().add(scroller);
		String frameTitle = fitFrame.getTitle();
		// Registers the frame under its title and marks it selected so the data frame knows it is
		// active before it is shown.
		currentDataFrame.implementNewWindow(frameTitle, fitFrame);
		currentDataFrame.notifyFrameSelected(frameTitle);
		// Clicks on the glass pane reach mouseClicked and mousePressed, which reselect this frame.
		fitFrame.getGlassPane().addMouseListener(this);
		fitPanel.addSpaceAtBottomRight();
		fitFrame.setVisible(true);

		// The message area already exists here, so setMessageText writes to it even though SqFit
		// isn't built yet.
		setMessageText("Begin by setting initial values of all\nparameters, deciding which to vary,\nand clicking on Fit");
		// SqFit is created last and keeps references to the message area, correlation displayer,
		// data area, MPEB checkbox and progress bar built above.
		sqfit = new SqFit(model, secondMessageArea, /* message area */
				correlationDisplayer, dataArea, mpebBox, fitProgress);
	}

	public String getFitStatusString(){
		// sqfit is null once cleanup has run, so callers get null instead of a status string.
		if (sqfit == null) {
			return null;
		}
		return sqfit.fitStatusString;
	}   

	/**
	 * implementing MouseListener, so triggered when the mouse is clicked on fitFrame's glass pane;
	 *   makes sure the fit frame is selected
	 */
	public void mouseClicked(MouseEvent me) {
		currentDataFrame.notifyFrameSelected(fitFrame.getTitle());
	} // end mouseClicked

	/**
	 * Selection also happens on press, so the frame is marked selected as soon as the button goes
	 * down.
	 */
	public void mousePressed(MouseEvent me) {
		currentDataFrame.notifyFrameSelected(fitFrame.getTitle());
	}
	public void mouseExited(MouseEvent me){} // we don't care
	public void mouseEntered(MouseEvent me){} // we don't care
	public void mouseReleased(MouseEvent me){} // we don't care

	private void setMessageText(String text) {
		// Guards calls made after cleanup has nulled the message area.
		if (secondMessageArea != null) {
			secondMessageArea.safelySetText(text);
		}                   
	}

	/**
	 * Restores the model's parameters; model is null after cleanup.
	 */
	public void revertParameters() {
		model.restoreParameter();
	}

	public void setVisible(boolean status) {
		fitFrame.setVisible(status);
	}

	public void setData(dataArray ddA) {
		sqfit.setData(ddA);
	}

	public void abort() {
		sqfit.abort();
	}

	public void doFit(boolean verbose) {
		// The message is written before the fit starts, so it is visible while SqFit works.
		setMessageText("Doing Fit, Please Be Patient\n");
		sqfit.doFit(false, verbose);
	}

	public void applyFit() {
		setMessageText("Applying Fit");
		sqfit.applyFit();
	}

	public void saveBestFitValues() {
		sqfit.saveBestFitValues();
	}

	public void restoreBestFitValues() {
		sqfit.restoreBestFitValues();
	}

	// the next methods pass on the state of the interface checkboxes
	public boolean getMPEBChecked() {
		// Reads the checkbox live; SqFit also holds this checkbox and can read it itself.
		return mpebBox.isSelected();
	}
	public void setMPEBChecked(boolean tf) {
		mpebBox.setSelected(tf);
	}

	public boolean getShowFitChecked() {
		return showSubfitBox.isSelected();
	}
	public void setShowFitChecked(boolean tf) {
		showSubfitBox.setSelected(tf);
	}

	public boolean getShowCursorsChecked() {
		return showCursorsBox.isSelected();
	}

	/**
	 * Makes cleanup idempotent; a second call returns at once.
	 */
	private boolean cleandone = false;;

	public void cleanup()  {
		if (cleandone) return;
		cleandone = true;
		// SqFit is cleaned up first, while the components it was given are still in place.
		sqfit.cleanup();
		fitFrame.getContentPane().remove(scroller);

		fitPanel.removeAll();
		fitPanel = null;

		// The glass-pane listener is removed and the window deregistered before the frame is
		// hidden and its reference dropped.
		fitFrame.getGlassPane().removeMouseListener(this);
		currentDataFrame.deleteWindow(fitFrame.getTitle(), fitFrame);
		if (correlationButton != null) {
			correlationButton.removeActionListener(correlationListener);
		}
		if (revertButton != null) {   
			revertButton.removeActionListener(revertListener);
		}
		model = null;

		fitFrame.setVisible(false);
		fitFrame = null;

		// Also hides the correlation window, which otherwise stays open after the fit frame goes
		// away.
		correlationDisplayer.showWindow(false);

		correlationDisplayer = null;
		correlationDisplayer = null;
		secondMessageArea = null;
		dataArea = null;
		sqfit = null;
		currentDataFrame = null;
		fitProgress = null;
	}
}
