/*
 * Lets a user view and edit an array of SqMask objects for a SqData image, and saves, loads and
 * replays those masks. editMaskArray builds a scrolling Swing panel with one row per mask plus
 * creation controls, and attaches this object to the image panel for mouse editing. The button,
 * combo and mouse handlers only set flags; checkFlags later runs safelyCheckFlags on the Swing
 * event thread, which acts on those flags in a fixed order and then clears them. Arrays start with
 * the four boundary masks from createMaskArray, and both the import path and the batch path keep
 * them at the head. Masks go out as batch lines, tab-separated parameter files or 0/1 pixel
 * arrays, and come back through setNMask, parseNewMask and applyMask or through importMask.
 */
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.geom.Point2D;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Arrays;
import java.util.StringTokenizer;

import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

/** 
 * SqMaskEditor.java
 * 
 *
 * A selection of masks
 *
 */

public class SqMaskEditor implements ActionListener, MouseListener, MouseMotionListener,
			ItemListener {
	/**
	 * Number of boundary masks that createMaskArray builds, and the lower clamp for requested
	 * array sizes.
	 */
	public static final int INITIALSIZE = 4;
	/**
	 * Upper clamp for array sizes in createMaskArray and setNMask, and the cap on the value count
	 * in parseNewMask.
	 */
	public static final int MAXIMUMSIZE = 32000;
	/**
	 * Whole text of the last file read by openMaskFile; the two parsers read it and set it to null
	 * once they succeed.
	 */
	private String fileString;
	private SqJButton doneBut,CreateBut,cancelBut;
	/**
	 * Masks under edit, and the array handed to sqdata each time the mask is pushed.
	 */
	protected SqMask[] currentMask;
	/**
	 * Deep copies taken when editing begins, so that Cancel can return to that state even after
	 * many refreshes.
	 */
	private SqMask[] backupMask;
	protected dataFrame currentDataFrame;
	private SqJCombo newMaskCombo;
	protected SqData sqdata;
	private MaskSelectionShape maskSelectionShape;
	/**
	 * These flags are set by the listeners and read by safelyCheckFlags, which resets all of them
	 * at the end of each pass.
	 */
	private boolean doneFlag=false,createOrDestroyFlag=false;
	private boolean cancelFlag=false;
	private boolean mouseDraggedFlag=false,mouseReleasedFlag=false,textChangedFlag=false;
	private boolean redoImageFlag=false;
	private SqGlassFrame maskEditorFrame;
	private static final String endline="\n",tab="\t";
	private static final String noMask="No mask defined";
	/**
	 * Next free slot in the array being filled by setMaskValues; it advances by one for each
	 * appended mask.
	 */
	protected int newMaskPosition=0;
	private GriddedPanel maskEditorPanel,newPanel,butPanel;
	/**
	 * Filled by the batch path between setNMask and applyMask, separately from currentMask.
	 */
	private SqMask[] nextMask;
	/**
	 * Combo index of the mask type to append, with 0 meaning none; it is static, so the choice
	 * carries over to later editor instances.
	 */
	private static int whichToAdd=0;
	/**
	 * Set by testIsFoxtrotMask when a 0/1 file has the wrong row or column count, so importMask
	 * reports a size mismatch instead of trying the parameter format.
	 */
	private boolean wasFoxTrotWrongSize=false;
	public SqMaskEditor(dataFrame parent,SqGlassFrame tf,SqData sqd) {
		currentDataFrame=parent;
		maskEditorFrame=tf;
		sqdata=sqd;
		// Closing the frame from its title bar goes through closeWindow, like Done and Cancel, but
		// writes no batch lines.
		maskEditorFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				closeWindow();
			}
		});
	}
	public SqMask[] createMaskArray() {
		return createMaskArray(INITIALSIZE);
	}
	/**
	 * The size is clamped to [INITIALSIZE, MAXIMUMSIZE], but only slots 0 to 3 are filled. With
	 * size 100 and both pads 2, p1 is (1,1), the last padding pixel on the low side, and p2 is
	 * (98,98), the first padding pixel on the high side, matching the padding layout used in
	 * testIsFoxtrotMask.
	 */
	private SqMask[] createMaskArray(int nmask) {
		if(nmask<INITIALSIZE) nmask=INITIALSIZE;
		if(nmask>MAXIMUMSIZE) nmask=MAXIMUMSIZE;
		currentMask=new SqMask[nmask];
		double xpad=sqdata.getXPad();
		double ypad=sqdata.getYPad();
		Point2D p1=new Point2D.Double(xpad-1.,ypad-1.);
		int size=sqdata.getSize();
		Point2D p2=new Point2D.Double(size-xpad,size-ypad);
		currentMask[0]=SqMask.getMinXMask();
		currentMask[0].setMask(p1,p1,false,size);
		currentMask[1]=SqMask.getMinYMask();
		currentMask[1].setMask(p1,p1,false,size);
		currentMask[2]=SqMask.getMaxXMask();
		currentMask[2].setMask(p2,p2,false,size);
		currentMask[3]=SqMask.getMaxYMask();
		currentMask[3].setMask(p2,p2,false,size);
		return currentMask;
	}
	/**
	 * Copies each mask with getCopy, so later edits to currentMask leave the backup untouched; an
	 * empty or null array gives a null backup.
	 */
	private void backupMask() {
		if(currentMask==null) {
			backupMask=null;
		}
		else if(currentMask.length>0) {
			backupMask= new SqMask[currentMask.length];
			for(int i=0;i<currentMask.length;i++) {
				backupMask[i]=currentMask[i].getCopy();
			}
		}
		else backupMask=null;
	}
	/**
	 * Copies again instead of reusing backupMask, so the backup stays intact across repeated
	 * cancels. With no backup, currentMask is left as it is.
	 */
	private void restoreMask() {
		if(backupMask==null) return;
		if(backupMask.length<=0) return;
		currentMask=new SqMask[backupMask.length];
		for(int i=0;i<backupMask.length;i++) {
			currentMask[i]=backupMask[i].getCopy();
		}
	}
	/**
	 * A null argument keeps the current array, but it is still pushed to sqdata and marked for an
	 * image redraw.
	 */
	public void setMask(SqMask[] newMask) {
		if(newMask!=null) currentMask=newMask;
		sqdata.setMask(currentMask);
		redoImageFlag=true;
	}
	/**
	 * A null prevmask starts from the four boundary masks. Recalculation and display are held off
	 * while the panel is rebuilt.
	 */
	public void editMaskArray(SqMask[] prevmask,boolean doBackup)  {
		if(prevmask==null) createMaskArray();
		else currentMask=prevmask;
		SqImage sqimage=currentDataFrame.getImagePanel();
		currentDataFrame.getImagePanel().setRecalcEnabled(false);
		currentDataFrame.getAppearancePanel().temporarySetDisplayDisabled();;
		// Only the first call of an editing session passes true; refreshList passes false, so the
		// mouse listener is added once and the backup keeps the state from before editing.
		if(doBackup) {
			backupMask();
			sqimage.addMaskMouse(this);
		}
		maskSelectionShape=new MaskSelectionShape(currentMask);
		sqimage.setShape(maskSelectionShape);
		cleanUPPanels();
		int yindex=0;
		maskEditorPanel=new GriddedPanel(0.,0.1,0,GridBagConstraints.WEST);
// Have added a scroller, which needs the size of the window, which seems
// to be set when it is displayed
		maskEditorPanel.setBounds(0,0,maskEditorFrame.getSize().width,maskEditorFrame.getSize().height);
		maskEditorPanel.setInsets(new Insets(4,2,4,2));
		SqPopup maskEditorPopup=new SqPopup(maskEditorPanel,"Edit Masks",
		"cm_maskedit.html");
		JScrollPane scroller=new JScrollPane(maskEditorPanel);
		scroller.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
		scroller.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
		// Each mask gets this editor and supplies its own widgets, laid out in one sub-panel per
		// row. After the loop, yindex equals the mask count, so the creation row and the buttons
		// go directly below the masks.
		for(yindex=0;yindex<currentMask.length;yindex++) {
			currentMask[yindex].setEditor(this);
			Component[] dc=currentMask[yindex].getDisplayComponents();
// Have to make a new GriddedPanel here in order to align data with left side.  
			GriddedPanel comPanel=new GriddedPanel(0.1,0.1,0,GridBagConstraints.WEST);
			for(int i=0;i<dc.length;i++) {
				comPanel.addComponentAtPositionAndWidth(dc[i],i,0,1);
			}
			maskEditorPanel.addComponentAtPositionAndWidth(comPanel,0,yindex,9);
			comPanel.addMouseListener(maskEditorPopup);
		}
		newPanel=new GriddedPanel(0.1,0.1,0,GridBagConstraints.WEST);
		String instructions="Instructions for creating new mask";
		newPanel.addComponentAtPositionAndWidth(new SqLabel(
			"To create new mask, use drop-down menu to select type, then drag or type to edit",
			instructions),0,0,2);
		newPanel.addComponentAtPositionAndWidth(new SqLabel("Create New Mask Of Type:",
			"Creates New Mask and Resets Window"),0,1,1);
		newPanel.addMouseListener(maskEditorPopup);
		String excludeString="Exclude Points ";
		// The order of these entries must match the switch cases in refreshList, where index 1 is
		// a row mask and index 8 a value-range mask.
		String[] typeExclude={"None","In Row","In Column","In One Pixel","Inside Box",
			"Inside Circle","Outside Circle","Inside Quadrilateral","Outside Value Range"};
		String[] fullExclude=new String[typeExclude.length];
		fullExclude[0]="None";
		for(int i=1;i<fullExclude.length;i++) {
			fullExclude[i]=new String(excludeString+typeExclude[i]);
		}
		newMaskCombo=new SqJCombo(fullExclude,null);
		// The index is set before the listener is attached, so restoring the previous choice
		// triggers no refresh.
		newMaskCombo.setSelectedIndex(whichToAdd);
		newMaskCombo.setToolTipText("Select desired type of new mask");
		newMaskCombo.safelySetRowCount(fullExclude.length);
		newMaskCombo.addItemListener(this);
		newPanel.addComponentAtPositionAndWidth(newMaskCombo,1,1,1);
		maskEditorPanel.addComponentAtPositionAndWidth(newPanel,0,yindex++,2);
		butPanel=new GriddedPanel(0.1,0.1,0,GridBagConstraints.WEST);
		butPanel.addMouseListener(maskEditorPopup);
		doneBut=new SqJButton("Done","Click here when you are done creating or deleting masks.");
		doneBut.addActionListener(this);
		butPanel.addComponentAtPositionAndWidth(doneBut,0,0,1);
		CreateBut=new SqJButton("Create Again","Click here to make another mask of the same type.");
		CreateBut.addActionListener(this);
		butPanel.addComponentAtPositionAndWidth(CreateBut,1,0,1);
		cancelBut=new SqJButton("Cancel","Revert to previous values");
		cancelBut.addActionListener(this);
		butPanel.addComponentAtPositionAndWidth(cancelBut,2,0,1);
		maskEditorPanel.addComponentAtPositionAndWidth(butPanel,0,yindex,3);
		maskEditorPanel.addSpaceAtBottomRight();
		// Replaces whatever an earlier call put in the frame, because refreshList rebuilds the
		// whole panel through this method.
		maskEditorFrame.getContentPane().removeAll();
		maskEditorFrame.getContentPane().add(scroller);
		maskEditorFrame.setVisible(true);
		sqdata.setMask(currentMask);
		redoImageFlag=true;
		currentDataFrame.sqReset();
	}
	/**
	 * Detaches mouse editing and region selection, then pushes the current masks and resets the
	 * data frame so the image shows the final masks.
	 */
	private void shutDownImageListeners() {
		SqImage sqimage=currentDataFrame.getImagePanel();
		sqimage.removeMaskMouse(this);
		sqimage.regionDisable();
		maskSelectionShape=null;
		sqdata.setMask(currentMask);
		redoImageFlag=true;
		currentDataFrame.sqReset();
	}
	/**
	 * Must run only once per editing session, after editMaskArray has created the buttons and the
	 * combo, because it sets them to null.
	 */
	private void shutDownListeners() {
		shutDownImageListeners();
		maskEditorFrame.setVisible(false);
		currentDataFrame.getAppearancePanel().restoreSetDisplayDisabled();
		cancelBut.removeActionListener(this);
		maskEditorFrame.getGlassPane().removeMouseListener(this);
		cancelBut=null;
		doneBut.removeActionListener(this);
		doneBut=null;
		CreateBut.removeActionListener(this);
		CreateBut=null;
		newMaskCombo.removeItemListener(this);
		newMaskCombo=null;
	}
	/**
	 * Drops masks marked for deletion and may append one default mask of the selected type, then
	 * rebuilds the panel. Example: 6 masks with 1 marked and whichToAdd 4 give 5 masks, because
	 * any deletion resets whichToAdd to 0. With none marked and whichToAdd 5, the result has 7
	 * masks, the last a default inside-circle mask.
	 */
	private void refreshList() {
		int numberToDelete=0;
		for(int yindex=0;yindex<currentMask.length;yindex++) {
			currentMask[yindex].removeEditor();
			if(currentMask[yindex].isMarkedForDeletion()) numberToDelete++;
		}
		int newlength=currentMask.length-numberToDelete;
		if(numberToDelete>0) whichToAdd=0;
		if(whichToAdd!=0) newlength++;
		SqMask[] newMask=new SqMask[newlength];
		int nl=0;
		for(int i=0;i<currentMask.length;i++) {
			if(!currentMask[i].isMarkedForDeletion()) newMask[nl++]=currentMask[i].getCopy();
		}
		// The old objects are detached from the editor; only the copies in newMask get the editor
		// again in editMaskArray.
		for(int i=0;i<currentMask.length;i++) currentMask[i].setEditor(null);
		if(whichToAdd!=0) {
			int size=sqdata.getSize();
			switch (whichToAdd) {
				case 1:newMask[nl++]=SqMask.defaultRowMask(size);break;
				case 2:newMask[nl++]=SqMask.defaultColumnMask(size);break;
				case 3:newMask[nl++]=SqMask.defaultPixelMask(size);break;
				case 4:newMask[nl++]=SqMask.defaultBoxMask(size);break;
				case 5:newMask[nl++]=SqMask.defaultInsideCircleMask(size);break;
				case 6:newMask[nl++]=SqMask.defaultOutsideCircleMask(size);break;
				case 7:newMask[nl++]=SqMask.defaultQuadrilateralMask(size);break;
				case 8:newMask[nl++]=SqMask.defaultValueRangeMask(sqdata);break;
				default: break;
			}
		}
		editMaskArray(newMask,false);
	}
	/**
	 * Listeners must be removed first, while the data frame and the buttons are still reachable.
	 */
	protected void cleanup() {
//Before getting rid of these pointers I have to remove myself as Listener
//from all of the elements
		shutDownListeners();
		cleanUPPanels();
		maskEditorPanel=null;
		currentDataFrame=null;
		sqdata=null;
	}	
	private void cleanUPPanels() {
		if(maskEditorPanel!=null) maskEditorPanel.removeAll();
		maskEditorPanel=null;
		if(newPanel!=null) newPanel.removeAll();
		newPanel=null;
		if(butPanel!=null) butPanel.removeAll();
		butPanel=null;
	}
	/**
	 * Hides the frame and detaches from the image but keeps the button listeners, so editMaskArray
	 * can show the same editor again.
	 */
	public void closeWindow() {
		maskEditorFrame.hideWindow();
		shutDownImageListeners();
//Let the dataFrame know I am no longer editing.
		currentDataFrame.doneMaskEditing();
	}
	public void textChanged() {
		textChangedFlag=true;
	}
	public void actionPerformed(ActionEvent e) {
		Object s=e.getSource();
		if(s==doneBut)	{
			doneFlag=true;
		}
		else if(s==CreateBut) {
			createOrDestroyFlag=true;
		}
		else if(s==cancelBut) {
			cancelFlag=true;
		}
	}
	/**
	 * Reads the selected index rather than the event, so the deselect and select events of one
	 * change both store the same value. The refresh then appends that type; Create Again reuses it
	 * later.
	 */
	public void itemStateChanged(ItemEvent e) {
		whichToAdd=newMaskCombo.getSelectedIndex();
		createOrDestroyFlag=true;
	}
	public void mouseClicked(MouseEvent me) {}
	/**
	 * Only presses on the image panel count, since this listener may also be registered on other
	 * components.
	 */
	public void mousePressed(MouseEvent me) {
		if(me==null) return;
		SqImage sqimage=currentDataFrame.getImagePanel();
		if(me.getComponent()!=sqimage) return;
		Point mousePoint=me.getPoint();
		if(mousePoint==null) return;
		if(maskSelectionShape==null) return;
		maskSelectionShape.setLastMousePressed(me.getPoint());
		maskSelectionShape.mousePressed(mousePoint,true);
		sqimage.setShape(maskSelectionShape);
	}
	public void mouseEntered(MouseEvent me) {}
	public void mouseExited(MouseEvent me) {}
	/**
	 * Any release triggers a recalculation on the next flag check, whether or not a drag changed
	 * anything.
	 */
	public void mouseReleased(MouseEvent me) {
		mouseReleasedFlag=true;
	}
	public void mouseMoved(MouseEvent me) {} 
	/**
	 * The flag holds whether the shape reports that the drag moved something.
	 */
	public void mouseDragged(MouseEvent me) {
		if(me==null) return;
		Point mousePoint=me.getPoint();
		if(mousePoint==null) return;
		if(maskSelectionShape==null) return;
		mouseDraggedFlag=maskSelectionShape.setMousePosition(mousePoint,true);
	}
	/**
	 * Listeners and other threads call this; the work is queued onto the Swing event thread.
	 */
	public void checkFlags() {
//For thread safety
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				safelyCheckFlags();
			}
		});
	}
	/**
	 * Steps run in this order: find deleted masks, push the masks and redraw the shape,
	 * recalculate after a release or text change, then handle Done, create or delete, Cancel and
	 * the image redo, and finally clear every flag.
	 */
	private void safelyCheckFlags() {
		for(int yindex=0;yindex<currentMask.length;yindex++) {
			// A batch may be filling a new array on another thread meanwhile.
			if(currentMask[yindex]!=null && currentMask[yindex].isMarkedForDeletion()) {
				createOrDestroyFlag=true;
			}
		}
		boolean anyChanges=textChangedFlag || mouseDraggedFlag ||
				doneFlag || createOrDestroyFlag || cancelFlag || mouseReleasedFlag;
		if(anyChanges) {
			if(mouseDraggedFlag && maskSelectionShape!=null)
				maskSelectionShape.updateText(currentDataFrame.getImagePanel());
			currentDataFrame.resetTimer();
			sqdata.setMask(currentMask);
			currentDataFrame.getImagePanel().setShape(maskSelectionShape);
		}
		if(mouseReleasedFlag || textChangedFlag) {
			currentDataFrame.getImagePanel().recalculateWithNewData();
		}
		if(doneFlag) {
			// Done writes a batch script that setNMask, parseNewMask and applyMask can replay: for
			// example "NMASK 5", then one "MASK name index values" line per mask, then
			// "APPLYMASK".
			currentDataFrame.writeToBatch("NMASK "+currentMask.length);
			SqNumberFormatter nf=new SqNumberFormatter(7);
			for(int yindex=0;yindex<currentMask.length;yindex++) {
				try {
					double[] values=currentMask[yindex].getValues();
					String desc="MASK "+currentMask[yindex].getMaskName()+" "+yindex;
					for(int k=0;k<values.length;k++) desc=desc.concat(" "+nf.format(values[k]));
					currentDataFrame.writeToBatch(desc);
				}
				catch(NullPointerException e) {}
			}
			currentDataFrame.writeToBatch("APPLYMASK");
			closeWindow();
		}
		if(createOrDestroyFlag) {
			refreshList();
		}
		if(cancelFlag) {
			// Restoring before closeWindow matters: shutDownImageListeners pushes currentMask to
			// sqdata, so the restored masks are what the image ends up with.
			restoreMask();
			closeWindow();
		}
		if(redoImageFlag) {
			currentDataFrame.getImagePanel().recalculateWithNewData();
			currentDataFrame.sqReset();
		}
		mouseDraggedFlag=textChangedFlag=doneFlag=createOrDestroyFlag=
			cancelFlag=mouseReleasedFlag=redoImageFlag=false;
	}
	/**
	 * Puts back only the four boundary masks; the redraw waits for the next safelyCheckFlags pass.
	 */
	public String restoreDefaultMask() {
		createMaskArray();
		sqdata.setMask(currentMask);
		redoImageFlag=true;
		return "Restored default mask";
	}
	/**
	 * Replaces each element in place, so the returned array is the same one the editor holds.
	 */
	public SqMask[] getRotatedMaskArray() {
		for(int i=0;i<currentMask.length;i++) {
			currentMask[i]=currentMask[i].getRotatedMask();
		}
		return currentMask;
	}
	public SqMask[] getFlippedMask(boolean isHorizontal) {
		for(int i=0;i<currentMask.length;i++) {
			currentMask[i]=currentMask[i].getFlippedMask(isHorizontal);
		}
		return currentMask;
	}
	/**
	 * The IMPORTMASK line is logged as soon as a file is chosen, before the file is read.
	 */
	public String importMask(SqFile sqfile) {
		if(!sqfile.openReadFile("Import Saved Mask Parameters",null)) {
			return sqfile.errorMessage();
		}
		String fname=sqfile.getFileName();
		currentDataFrame.writeToBatch("IMPORTMASK \""+fname+"\" ");
		return importMask(fname);
	}
	public String importMask(String fname) {
		SqNumberFormatter numberFormat = new SqNumberFormatter(5);
		// Resets currentMask to the four boundary masks, whose copies become the head of the
		// result in either file format.
		createMaskArray();
		if(!openMaskFile(fname)) {
			return "]]]Unable to open file "+fname;
		}
		if(testIsFoxtrotMask()) {
			return "Foxtrot pixel array imported from "+fname;
		}
		if(wasFoxTrotWrongSize) {
			return "]]]Mask size does not match data file";
		}
		// The parameter format has one mask per line: a name, a tab, then tab-separated numbers,
		// which is the layout saveMask writes.
		StringTokenizer lineTokens=new StringTokenizer(fileString,endline);
		int numberOfLines=lineTokens.countTokens();
		if((numberOfLines>10000) || (numberOfLines<INITIALSIZE)) {
			return "]]]Bad file length: "+fname;
		}
		// Each line adds at most one mask to the four boundary copies. Lines naming a boundary
		// mask update its copy in place instead.
		SqMask[] newMask=new SqMask[numberOfLines+INITIALSIZE];
		for(int i=0;i<INITIALSIZE;i++) newMask[i]=currentMask[i].getCopy();
		newMaskPosition=INITIALSIZE;
		String badFormatInFile="Bad format in file ";
		for(int lineNumber=0;lineNumber<numberOfLines;lineNumber++) {
			String thisLine=lineTokens.nextToken().trim();
// This line has to be moderate sized
			if(thisLine.length()>1000) return badFormatInFile+fname;
			StringTokenizer valueTokens=new StringTokenizer(thisLine,tab);
			int nTokens=valueTokens.countTokens();
// if the line has more than 10 parameters, something is wrong
			if((nTokens<2)||(nTokens>10)) return badFormatInFile+fname;
			String maskNameString=valueTokens.nextToken().trim();
			if(maskNameString==null) return badFormatInFile+fname;
			nTokens--;
			double[] values=new double[nTokens];
			for(int j=0;j<nTokens;j++) {
				values[j]=numberFormat.parseDouble(valueTokens.nextToken().trim());
			}
			if(!setMaskValues(maskNameString,values,newMask,sqdata.getSize())) {
				return "]]]Could not parse "+fname;
			}
		}
		lineTokens=null;
		fileString=null;
		// Trims unused slots. Example: 6 lines, 2 naming boundary masks and 4 naming other types,
		// fill a 10-slot array up to newMaskPosition 8, so 8 masks are kept.
		newMask=Arrays.copyOf(newMask,newMaskPosition);
		currentMask=newMask;
		sqdata.setMask(newMask);
		currentDataFrame.setShowMask(true);
		redoImageFlag=true;
		return "Mask Parameters imported from "+fname;
	}
	/**
	 * Only the first character is checked to choose this format. The row count must equal
	 * sqdata.getSize() less the two y pads, as saveMaskAsArray writes. Padding borders are masked
	 * first, then each ';'-separated row sets a pixel true where its value is 1. The index is
	 * row*size+column, so with size 100 the pixel at x=3, y=5 is element 503.
	 */
	private boolean testIsFoxtrotMask() {
		wasFoxTrotWrongSize=false;
		SqNumberFormatter numberFormat = new SqNumberFormatter(5);
		if((fileString.charAt(0)!='0')&&(fileString.charAt(0)!='1')) return false;
		StringTokenizer lineTokens=new StringTokenizer(fileString,endline);
		int size=sqdata.getSize();
		int numberOfLines=lineTokens.countTokens();
		if(numberOfLines<=0) return false;
		// With size 100 and ypad 2, the file must have exactly 96 lines.
		if((numberOfLines>10000) || (numberOfLines!=size-2*sqdata.getYPad())) {
			wasFoxTrotWrongSize=true;
			return false;
		}
		SqMask[] newMask=new SqMask[INITIALSIZE+1];
		for(int i=0;i<INITIALSIZE;i++) newMask[i]=currentMask[i].getCopy();
		int totalMaskLength=size*size;
		boolean[] pixelMask=new boolean[totalMaskLength];
		for(int i=0;i<totalMaskLength;i++) pixelMask[i]=false;
		int ypad=sqdata.getYPad();
		int yp=ypad;
		int xpad=sqdata.getXPad();
		for(int i=0;i<xpad;i++) {
			for(int j=0;j<size;j++) pixelMask[(j*size)+i]=true;
		}
		for(int i=size-xpad;i<size;i++) {
			for(int j=0;j<size;j++) pixelMask[(j*size)+i]=true;
		}
		for(int i=0;i<size;i++) {
			for(int j=0;j<ypad;j++) pixelMask[(j*size)+i]=true;
		}
		for(int i=0;i<size;i++) {
			for(int j=size-ypad;j<size;j++) pixelMask[(j*size)+i]=true;
		}
		for(int lineNumber=0;lineNumber<numberOfLines;lineNumber++) {
			String thisLine=lineTokens.nextToken().trim();
// This line has to be moderate sized
			if(thisLine.length()>20000) return false;
			StringTokenizer valueTokens=new StringTokenizer(thisLine,";");
			int nTokens=valueTokens.countTokens();
// A row needs at least two values and no more than the data width
			if((nTokens<2)||(nTokens>10000)) return false;
			if(nTokens>size) {
				wasFoxTrotWrongSize=true;
				return false;
			}
			// Column i lands at x = xpad + i on row yp, and writing stops at the right edge.
			for(int i=0;(i<nTokens)&&(xpad+i<size);i++) {
				int val=numberFormat.parseInt(valueTokens.nextToken().trim());
				pixelMask[((yp)*size)+xpad+i]=(val==1);
			}
			// Rows start at y = ypad; the loop stops if a row would pass the bottom of the image.
			if(++yp>=size) break;
		}
		lineTokens=null;
		fileString=null;
		// The result has five masks: the four boundary copies followed by the pixel array.
		SqMask pmask=SqMask.getPixelArrayMask();
		pmask.setPixelMask(pixelMask,size);
		newMaskPosition=INITIALSIZE;
		newMask[newMaskPosition]=pmask;
		currentMask=newMask;
		sqdata.setMask(currentMask);
		currentDataFrame.setShowMask(true);
		redoImageFlag=true;
		return true;
	}
	/**
	 * Builds the same five-mask layout as the 0/1 file import, from a pixel array the caller
	 * supplies.
	 */
	public void setNewPixelMask(boolean[] pm) {
		SqMask[] newMask=new SqMask[INITIALSIZE+1];
		for(int i=0;i<INITIALSIZE;i++) newMask[i]=currentMask[i].getCopy();
		SqMask pmask=SqMask.getPixelArrayMask();
		pmask.setPixelMask(pm,sqdata.getSize());
		newMaskPosition=INITIALSIZE;
		newMask[newMaskPosition]=pmask;
		currentMask=newMask;
		sqdata.setMask(currentMask);
		currentDataFrame.setShowMask(true);
		redoImageFlag=true;
	}
	protected boolean setMaskValues(String maskNameString,double[] values,SqMask[] newMask,int size) {
// If we have the mask in the array, just set its values
		for(int i=0;i<currentMask.length;i++) {
			if(maskNameString.equals(newMask[i].getMaskName())) {
				return newMask[i].setValues(values);
			}
		}
// If not in the array, we have to get a new default
		if(maskNameString.equals(SqMask.getRowMask().getMaskName())) {
			newMask[newMaskPosition]=SqMask.defaultRowMask(size);
		}
		else if(maskNameString.equals(SqMask.getColumnMask().getMaskName())) {
			newMask[newMaskPosition]=SqMask.defaultColumnMask(size);
		}
		else if(maskNameString.equals(SqMask.getPixelMask().getMaskName())) {
			newMask[newMaskPosition]=SqMask.defaultPixelMask(size);
		}
		else if(maskNameString.equals(SqMask.getBoxMask().getMaskName())) {
			newMask[newMaskPosition]=SqMask.defaultBoxMask(size);
		}
		else if(maskNameString.equals(SqMask.getInsideCircleMask().getMaskName())) {
			newMask[newMaskPosition]=SqMask.defaultInsideCircleMask(size);
		}
		else if(maskNameString.equals(SqMask.getOutsideCircleMask().getMaskName())) {
			newMask[newMaskPosition]=SqMask.defaultOutsideCircleMask(size);
		}
		else if(maskNameString.equals(SqMask.getQuadrilateralMask().getMaskName())) {
			newMask[newMaskPosition]=SqMask.defaultQuadrilateralMask(size);
		}
		else if(maskNameString.equals(SqMask.getValueRangeMask().getMaskName())) {
			newMask[newMaskPosition]=SqMask.defaultValueRangeMask(sqdata);
		} else return false;
		// Stores the new default at newMaskPosition and advances it; the result is whatever
		// setValues reports for these values.
		return newMask[newMaskPosition++].setValues(values);
	}
	private boolean openMaskFile(String fname)  {
		try {
			fileString=" ";
			// The buffer is sized from the file length; a single read fills it, and the text keeps
			// only the characters that read returned.
			int fileSize=(int)(new File(fname).length());
			if(fileSize <= 0) return false;
			char[] fileBuffer=new char[fileSize];
			FileReader in=new FileReader(fname);
			int charsread;
			try {
				charsread=in.read(fileBuffer);
			}
			finally {
				in.close();
			}
			if(charsread <= 0) return false;
			fileString=new String(fileBuffer,0,charsread);
			return true;
		}
		catch(IOException e) {
			return false;
		}
		catch(SecurityException s) {
			return false;
		}
	}
	public String saveMask(SqFile sqfile,SqMask[] cmask) {
		if(!sqfile.openWriteFile("Saving Mask Parameters",null,"mask",".txt")) {
			return sqfile.errorMessage();
		}
		String fname=sqfile.getFileName();
		return saveMask(fname,cmask);
	}
	public String saveMask(String fname,SqMask[] cmask) {
		if(cmask==null) return noMask;
		if(cmask.length<=0) return noMask;
		try {
			FileOutputStream outputStream=new FileOutputStream(fname,false);
			try {
			SqNumberFormatter floatFormat = new SqNumberFormatter(4);
			for(int i=0;i<cmask.length;i++) {
				// Each line is the name and then each value, each followed by a tab; importMask's
				// tokenizer ignores the trailing tab.
				int length=cmask[i].getValues().length;
				String thisLine=cmask[i].getMaskName()+"\t";
				for(int j=0;j<length;j++) {
					thisLine=thisLine.concat(floatFormat.format(cmask[i].getValues()[j])+"\t");
				}
				thisLine=thisLine.concat(endline);
				outputStream.write(thisLine.getBytes());
			}
			outputStream.flush();
			}
			finally {
				outputStream.close();
			}
		}
		catch(SecurityException s) {
			return "No permission to open "+fname;
		}
		catch(NullPointerException n) {
			return "Invalid file name "+fname;
		}
    catch(IOException e) {
			return "Error writing parameters to"+fname;
		}
		return "Mask Parameters saved in file "+fname;
	}
	public String saveMaskAsArray(SqFile sqfile,SqMask[] cmask) {
		if(!sqfile.openWriteFile("Saving Mask Save Mask As Array",null,"mask",".txt")) {
			return sqfile.errorMessage();
		}
		String fname=sqfile.getFileName();
		return saveMaskAsArray(fname,cmask);
	}
	public String saveMaskAsArray(String fname,SqMask[] cmask) {
		if(cmask==null) return noMask;
		if(cmask.length<=0) return noMask;
		try {
			FileOutputStream outputStream=new FileOutputStream(fname,false);
			try {
			int size=sqdata.getSize();
			int ypad=sqdata.getYPad();
			int xpad=sqdata.getXPad();
			Point p=new Point();
			String zero="0;";
			String one="1;";
			String	str=zero;
			// One line per image row inside the padding. An entry is "1;" only when every mask
			// allows that point, otherwise "0;". With size 100 and both pads 2 this gives 96 lines
			// of 96 entries, the shape testIsFoxtrotMask accepts.
			for(p.y=ypad;p.y<(size-ypad);p.y++) {
				String thisLine=" ";
				for(p.x=xpad;p.x<(size-xpad);p.x++) {
					boolean allowed=true;
					for(int k=0;k<cmask.length;k++) {
						if(!cmask[k].isAllowed(p)) allowed=false;
					}
					str=(allowed) ? one:zero;
					// The first column replaces the placeholder start of the line instead of being
					// appended to it.
					if(p.x==xpad) thisLine=str;
					else thisLine=thisLine.concat(str);
				}
				thisLine=thisLine.concat(endline);
				outputStream.write(thisLine.getBytes());
			}
			outputStream.flush();
			}
			finally {
				outputStream.close();
			}
		}
		catch(SecurityException s) {
			return "No permission to open "+fname;
		}
		catch(NullPointerException n) {
			return "Invalid file name "+fname;
		}
    catch(IOException e) {
			return "Error writing parameters to"+fname;
		}
		return "Mask Parameters saved in file "+fname;
	}
	/**
	 * Clamps the size, rebuilds the four boundary masks, and puts those same objects, not copies,
	 * in the first slots of nextMask; the remaining slots stay null until parseNewMask fills them.
	 */
	public void setNMask(int nm,dataFrame cdf) {
		currentDataFrame=cdf;
		if(nm<INITIALSIZE) nm=INITIALSIZE;
		if(nm>MAXIMUMSIZE) nm=MAXIMUMSIZE;
		createMaskArray();
		nextMask=new SqMask[nm];
		for(int i=0;i<currentMask.length;i++) nextMask[i]=currentMask[i];
	}
	/**
	 * argList holds the whole batch line: index 1 is the mask name, index 2 the slot and the rest
	 * the values. Example: "MASK name 4 10 20 30 40" gives nargs 7, four values and slot 4,
	 * clamped into [0, nextMask.length-1].
	 */
	public boolean parseNewMask(String[] argList,int nargs) {
		if(argList==null) return false;
		if(nargs<3) return false;
		if(nextMask==null) return false;
		if(nextMask.length<INITIALSIZE) return false;
		String maskName=new String(argList[1]);
		int nvalues=nargs-3;
		if(nvalues>MAXIMUMSIZE) nvalues=MAXIMUMSIZE;
		double[] values=new double[nvalues];
		SqNumberFormatter sqNumberFormat=new SqNumberFormatter(5);
		try {
			int nmp=sqNumberFormat.parseInt(argList[2]);
			newMaskPosition=nmp;
			if(newMaskPosition<0) newMaskPosition=0;
			if(newMaskPosition>=nextMask.length) newMaskPosition=nextMask.length-1;
			for(int k=0;k<nvalues;k++) values[k]=sqNumberFormat.parseDouble(argList[k+3]);
		}
		catch(NumberFormatException e) {
			return false;
		}
		if(!setMaskValues(maskName,values,nextMask,sqdata.getSize())) return false;
		return true;
	}
	/**
	 * Swaps in the replayed array as the current masks but sets no redraw flag.
	 */
	public boolean applyMask() {
		if(nextMask==null) return false;
		currentMask=nextMask;
		sqdata.setMask(nextMask);
		return true;
	}
}
