/*
 * Builds the widgets for one data-file entry: a file name field, a browse button, and numeric
 * fields for an additive offset, a multiplier and an image index, each read back with a fallback
 * default. The file-type menu, combo box and accessory panel are static, built once from the
 * sorted keys of the type map and shared by every instance. refreshAccessory must run before
 * getDatatype or setDatatype, since they use the combo it creates. Browsing does nothing until
 * setEditable(true) sets isComponentEnabled, and then copies the chosen file name into the text
 * field or shows the file error.
 */
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

/**
*  Contains all the components of a file entry block for reading data files into the program.
*/

class FileEntry implements ActionListener
{
	
	private static Font medf = SqFont.medFont;
	
	private SqJButton browseButton;
	private SqNumField pixAddField;
	private SqNumField pixMultField; 
	private SqNumField pixImageField; 
	dataFrame currentDataFrame;

	private SqTextField fileText;

	// this and fileTypePanel show up as the accessory when choosing a file, so it gets configured just once.
	private static SqJCombo fileTypeCombo;
	
	// Menu for changing the type of the current dataFrame
	private static JMenu filetypeMenu;
	private static JPanel fileTypePanel;

	// Only a reference
    private Map <String, String> fileTypeMap;

	/**
	 * Starts false, so the browse button does nothing until setEditable(true) is called.
	 */
	public boolean isComponentEnabled = false;
	 
    public FileEntry(dataFrame parent, Map <String, String> typeMap)
	{
	    currentDataFrame = parent; // this is for the menu stuff
		fileTypeMap = typeMap;
        Insets zeroInsets = new Insets(0,0,0,0);
        
        pixAddField = new SqNumField(0.0, 3, "Add this value to each pixel on readin", "50.00");
        pixAddField.setMargin(zeroInsets); 
        
        pixAddField.setFont(medf);
        pixAddField.setMaximumSize(pixAddField.getMinimumSize());

        pixMultField = new SqNumField(1.0, 3, "Multiply pixel by this value", "1.000" );
        pixMultField.setFont(medf);
        pixMultField.setMargin(zeroInsets);

        pixImageField = new SqNumField(-1.0, 0, "Use this image (-1 to add all in file)", "-99" );
        pixImageField.setFont(medf);
        pixImageField.setMargin(zeroInsets);

        String typicalDirectory = "/Directory/Subdirectory/Name/xxxxxxx/";

        fileText = new SqTextField("Enter name of file here", typicalDirectory, medf, true);
        
        fileText.setFont(medf);
        fileText.setMargin(zeroInsets);
        fileText.setHorizontalAlignment(SwingConstants.TRAILING);

        browseButton = new SqJButton("Browse", "Browse File System to find File", medf); 
        browseButton.addActionListener(this);
        
        // Only the first constructed entry builds the menu, so the type maps of later entries
        // never change it, and its listeners use the first entry's currentDataFrame.
        if(filetypeMenu==null) // create this stuff once.
        {
			filetypeMenu = new JMenu("Set Datafile Type");
			// The treemap gives alphabetical order.
			for(Iterator<String> it=new TreeMap<String, String>(fileTypeMap).keySet().iterator();it.hasNext();) 
			{
                JMenuItem item = new JMenuItem(it.next());
                filetypeMenu.add(item);
                item.addActionListener
                (
                    new ActionListener()
                    {
                        @Override
                        public void actionPerformed(ActionEvent e)
                        {
                            // The item text is a key of the type map, so it matches a combo entry
                            // and becomes the data's detector type.
                            String name = ((JMenuItem)e.getSource()).getText();
                            refreshAccessory(name);
                            currentDataFrame.getSqData().setDetectorType(name);
                        }
                    }
                );
			}
		}	
	}
	
	public Component getAddField() { return pixAddField; }
	
	public Component getMultField() { return pixMultField; }
	
	public Component getImageField() { return pixImageField; }

	public Component getFileField() { return fileText;} 
	
	public Component getBrowseButton() { return browseButton;} 
	
	public void refreshAccessory(String preferredDet)
	{
		// Lazy instantiation of the panel shown in the file dialog
		if(fileTypePanel==null)
		{
             // Built only once, like the menu; TreeMap ordering keeps the combo in the same
             // alphabetical order as the menu.
             fileTypeCombo = new SqJCombo();
             fileTypeCombo.setPrototypeDisplayValue("File_format_type_here");

			// Same tree map stuff as above
			Iterator<String> it = new TreeMap<String, String> (fileTypeMap).keySet().iterator();
			while(it.hasNext())
			{
				String s = it.next();
				fileTypeCombo.addItem(s);
			}
			
			fileTypeCombo.safelySetRowCount(fileTypeMap.size());
			
			fileTypePanel = new JPanel();
			// Ten grid rows give the label and combo a tenth of the panel height each instead of
			// stretching them to fill the accessory.
			fileTypePanel.setLayout(new GridLayout(10,1));
			fileTypePanel.add(new SqLabel("  Datafile type        ", medf));
			fileTypePanel.add(fileTypeCombo);
		}

		// force consistency with current detector type in terms of what gets read
		if(preferredDet!=null) 
		{
			setDatatype(preferredDet);
		}
		
	}
	
	public JMenu getFileTypeMenu() { return filetypeMenu; }
	
	public String getDatatype() { return (String)fileTypeCombo.getSelectedItem(); }
		
	public void setDatatype(String dtype)
	{
		boolean foundCombo = false;
		// Keys come from a map, so at most one item matches; the loop keeps going without
		// breaking, and a later match would win.
		for(int i=0; i<fileTypeCombo.getItemCount(); i++)
		{
			if (fileTypeCombo.getItemAt(i).equals(dtype))
			{
				fileTypeCombo.setSelectedIndex(i);
                foundCombo = true;
			}				
		}
        // An unknown type selects the alphabetically last key; with an empty combo the index is
        // -1, which clears the selection.
        if(foundCombo == false) // fall back to the last entry
            fileTypeCombo.setSelectedIndex(fileTypeCombo.getItemCount()-1);
	}
	
	/**
	 * Selects the whole text as a side effect and returns all of it.
	 */
	public String getFileName() { fileText.selectAll(); return fileText.getSelectedText(); }
	
	public void setFileName(String fname) {fileText.selectAll(); fileText.setText(fname); }

	/**
	 * 0.0 is passed as the default offset, so a missing value adds nothing to pixels.
	 */
	public double getAddVal(){ return pixAddField.getDoubVal(0.0); }
	
	public void setAddVal(double val) { pixAddField.resetValue(val);}
	
	/**
	 * 1.0 is passed as the default, so a missing value leaves pixels unscaled.
	 */
	public double getMultVal() { return pixMultField.getDoubVal(1.0);} 
	
	public void setMultVal(double val) { pixMultField.resetValue(val);} 
	
	/**
	 * -1 is the default, which per the field's tooltip adds all images in the file.
	 */
	public int getImageVal() { return pixImageField.getIntVal(-1);} 
	
	public void setImageVal(int val) { pixImageField.resetValue(val);} 

	public void setColor(Color color) { fileText.setBackground(color); }

	@Override
	public void actionPerformed(ActionEvent e) { browseButtonAction(); }

	private boolean browseWorked = true;
	
	public void browseButtonAction() 
	{ 
		if(isComponentEnabled == false) return; // lockdown
		
		// set up the accessory panel only when browsing is requested
		refreshAccessory(currentDataFrame.getSqData().getDetectorType());

		SqFile sqfile = currentDataFrame.getSqFile();

		// The shared panel is passed as the dialog accessory; on success the selected text is
		// replaced so the whole old name goes.
		if(sqfile.openReadFile("Select data file and format", fileTypePanel)==true)
		{
			fileText.selectAll();
			fileText.replaceSelection(sqfile.getFileName());
			browseWorked=true;
		}	
		else
		{
			currentDataFrame.showRedLog(sqfile.errorMessage());
			browseWorked=false;
		}
	}

	public boolean wasBrowseSuccessful() { return browseWorked; }

	/** Locks or unlocks editing of the entry fields.
	*/	
	public void setEditable(boolean editable)
	{
        if(editable) // keep in synch
        {
			pixAddField.setRoman();
			pixMultField.setRoman();
			pixImageField.setRoman();
		}
        else
        {
			pixAddField.setItalic();
			pixMultField.setItalic();
			pixImageField.setItalic();
		}
		
		fileText.setEditable(editable);
		isComponentEnabled=editable;
	}

	boolean cleandone = false;
	public void cleanup() 
	{
	    // Repeat calls, including the one from finalize, return at once; dropping the frame and
	    // map references ends this entry's ties to them.
	    if(cleandone==true) return;
		cleandone = true;
		currentDataFrame = null;
		fileTypeMap= null;
    }

	@Override
	protected void finalize()
	{
		cleanup();
    }
}
