/*
 * Builds a Swing menu bar whose item actions all forward to the owning dataFrame, and keeps the
 * items' enabled states and a Windows menu in step with that frame. Items that need an open file
 * or a finished plot go into two lists during setup. setDependenciesFromWindows asks the frame for
 * its data and plot state, switches each list on or off as a group, and then sets single items
 * from narrower checks. The Windows menu is rebuilt from another menu by reusing each item's first
 * action listener. A fixed-size array of recent-file items is filled from a passed array or from
 * saved preferences, and it is reordered so that the newest name comes first.
 */
import java.awt.Component;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * Builds and manages the menu bar of a dataFrame, including a copy of the Windows menu.
 */
public class MenuManager {
	/**
	 * Frame that every menu action calls into; cleanup sets it to null.
	 */
	private dataFrame currentDataFrame;
	/**
	 * Checkbox menu of windows; it is created lazily by makeWindowCopy and added to the bar last,
	 * by setUpAllMenus.
	 */
	private JMenu jmenuWindow;

	private JMenuBar jmenubar = new JMenuBar();
	/**
	 * Fixed length of the recent-file array; the index checks and loops in the recent-file methods
	 * all assume exactly this many entries.
	 */
	public static final int NRECENTFILES = 5;
	private JMenu recentFileMenu;
	/**
	 * Holds NRECENTFILES items once setUpMenuFile has run; an empty slot shows DASHSTRING instead
	 * of being null.
	 */
	private RecentFileMenuItem[] recentMenuItems;
    
        public static final String DASHSTRING="-";
        private static final String saveString="Save ";

	protected AboutBox aboutBox;

        /**
         * Items that are enabled or disabled together by setFileDependency and
         * plotDoneDependentMenuItems; both lists are created fresh in setUpAllMenus before any
         * menu is built.
         */
        private LinkedList<JMenuItem> openFileDependentMenuItems;
        private LinkedList<JMenuItem> plotDoneDependentMenuItems;
	
	/**
	 * Components that belong to Windows menu entries, used by bringAllToFront; the list is created
	 * on first use in setUpSingleMenuWindow and holds no duplicates.
	 */
	private LinkedList<Object> componentList;

	/**
	 * These items are kept as fields because setDependenciesFromWindows enables them one by one; a
	 * field stays null when its item is never built, as on a Mac for some Edit items.
	 */
	private SqMenuItem menuSavethreeDImage;
	private SqMenuItem menuSavePolarImage;
	private SqMenuItem menuSaveMovie;
	private SqMenuItem menuCopyFitParameter;
	private SqMenuItem menuSaveParameters;
	private SqMenuItem menuCopyFftImage;
	private SqMenuItem menuCopyPolarImage;
	private SqMenuItem menuSaveLines;
	
/**
 * 
 * @param cdf  the dataFrame that holds this menu
 * @param jmw  Windows menu whose items are copied
 */
	public MenuManager(dataFrame cdf, JMenu jmw){
            currentDataFrame=cdf;
            // makeWindowCopy must run before setUpAllMenus so that jmenuWindow exists when it is
            // added to the bar as the final menu.
            makeWindowCopy(jmw);
            setUpAllMenus(null);
	}
	/**
	 * Same as the other constructor, but the recent-file menu is seeded from rmi when it has at
	 * least NRECENTFILES entries.
	 */
	public MenuManager(dataFrame cdf, JMenu jmw, RecentFileMenuItem[] rmi) {
            currentDataFrame=cdf;
            makeWindowCopy(jmw);
            setUpAllMenus(rmi);
	}
	/**
	 * @return  jmenubar JMenuBar that is held in this class
	 */
	public  JMenuBar getMenuBar() {
            return jmenubar;
	}
	/**
	 * Replaces the contents of this Windows menu with copies of jmw's items; jmenuWindow itself is
	 * reused, so a bar that already holds it picks up the change.
	 */
	public void makeWindowCopy(JMenu jmw) {
            if(jmenuWindow==null) jmenuWindow=new JMenu("Windows");
            try {
                // Removes from the last index down, so that each removal leaves the indices still
                // to be removed unchanged.
                for(int i=jmenuWindow.getItemCount()-1;i>=0;i--) jmenuWindow.remove(i);
                for(int i=0;i<jmw.getItemCount();i++) {
                    JMenuItem jmi = jmw.getItem(i);
                    ActionListener[] actionListenerArray=jmi.getActionListeners();
                    // Only the first action listener and the checked state are carried over, and a
                    // source item with no listener is skipped and gets no copy.
                    if(actionListenerArray.length>0) setUpSingleMenuWindow(jmi.getText(),actionListenerArray[0],jmi.isSelected());
                }

            } catch(ArrayIndexOutOfBoundsException e) {}


            // On the call from the constructor the dependency lists are still null, so the group
            // toggles return early and only the state flags are read.
            setDependenciesFromWindows(); // Update file/plot dependencies from now current Windows
	}

        // Selects the jmenuWindow item at the given index and unselects all others.
        private static int lastTabSelected=0;
        /**
         * lastTabSelected is static, so the last chosen index is shared by every MenuManager, not
         * kept per menu bar.
         */
        public void setWindowIndex(int index) {
            if(jmenuWindow==null) return;
            try {
                // An index at or beyond the item count is ignored and leaves both the selection
                // and lastTabSelected unchanged.
                if(index>=jmenuWindow.getItemCount()) return; // index not in the menu yet
                for(int i=0;i<jmenuWindow.getItemCount();i++) {
                  jmenuWindow.getItem(i).setSelected(false);
                }
                jmenuWindow.getItem(index).setSelected(true);
                lastTabSelected=index;
            } catch(ArrayIndexOutOfBoundsException e) {}
        }
        public void setWindowName(String frameName) {
            if(jmenuWindow==null) return;
            if(jmenuWindow.getItemCount()<=0) return;
            // Clears every check first, then checks each item whose text equals frameName, so two
            // items with the same name would both end up checked.
            try {
                for(int i=0;i<jmenuWindow.getItemCount();i++) {
                  JMenuItem menuItem=jmenuWindow.getItem(i);
                  if(menuItem!=null) menuItem.setSelected(false);
                }
                for(int i=0;i<jmenuWindow.getItemCount();i++) {
                  JMenuItem menuItem=jmenuWindow.getItem(i);
                  if(menuItem==null) continue;
                  if(menuItem.getText().equals(frameName)) {
                      menuItem.setSelected(true);
                  }
                }
            } catch(ArrayIndexOutOfBoundsException e) {}
            // For "Main", setWindowIndex clears all checks again and checks the entry at the
            // stored index, so the menu shows the last selected tab rather than Main.
            if(frameName.equals("Main")) setWindowIndex(lastTabSelected); // Main reselects the last selected tab
        }
        public void deleteWindow(String windowName, Component comp) {
            if(jmenuWindow==null) return;
            if(jmenuWindow.getItemCount()<=0) return;
            try {
              for(int i=0;i<jmenuWindow.getItemCount();i++) {
                // Compares the item's text with windowName exactly.
                if(jmenuWindow.getItem(i).getText().equals(windowName)) {
                  jmenuWindow.remove(i);
                  // Pushing i far past the item count ends the loop after the first match, so
                  // later items with the same text stay.
                  i=10000;
                }
              }
            } catch(ArrayIndexOutOfBoundsException e) {}
            // The menu entry is removed even when no components have been registered yet.
            if(componentList==null) return;
            while(componentList.contains(comp)) componentList.remove(comp);
            
        }
   
        /**
         * Makes each registered component visible and asks it for focus.
         */
        public void bringAllToFront() {
            Iterator<Object> it = componentList.iterator();
            while(it.hasNext()) {
              Component c=(Component)it.next();
              try {
                      c.setVisible(true);
                      c.requestFocusInWindow();
              } catch(Exception e){}
            }

        }

	public JMenu getJMenuWindow() {
		return jmenuWindow;
	}

	
	/**
	 * Both dependency lists must exist before the setUpMenu methods run, because those methods add
	 * items to them; the menus appear on the bar in the order these calls run.
	 */
	private void setUpAllMenus(RecentFileMenuItem[] rmi) {
            openFileDependentMenuItems = new LinkedList<JMenuItem>();
            plotDoneDependentMenuItems = new LinkedList<JMenuItem>();
            setUpMenuFile(rmi);
            setUpMenuEdit();
            setUpMenuBatch();
            setUpMenuView();
            setUpMenuMask();
            setUpMenuTools();
            setUpMenuHelp();
            jmenubar.add(jmenuWindow);
            setDependenciesFromWindows(); // Update file/plot dependencies from now current Windows
	}
	
        /**
         * The group toggles run first and the single-item checks after them, so a narrower
         * condition, such as a 3D image existing, overrides the general open-file state for that
         * item.
         */
        public void setDependenciesFromWindows() {        
            SqData sqdata=currentDataFrame.getSqData();
            
            if(sqdata!=null) {
               this.setFileDependency(sqdata.fileReadIn());
            }
            SqPlotImage pli=currentDataFrame.getPlotImagePanel();
            
            boolean plotExists=false;
            boolean diffractionLinesExist=false;
            if(pli!=null) {
              plotExists=pli.plotExists();
              // This is skipped when the frame has no plot panel, so the plot-dependent items then
              // keep their previous state.
              this.plotDoneDependentMenuItems(plotExists);
              diffractionLinesExist=pli.doIndexedLinesExist();
            }
            
            if(this.menuSavethreeDImage!=null) {
               menuSavethreeDImage.setEnabled(currentDataFrame.threeDImageExists());
            }
            if(this.menuSavePolarImage!=null) {
               menuSavePolarImage.setEnabled(currentDataFrame.polarImageExists());
            }
            if(menuSaveMovie!=null) {
               // When the movie controller is null, Save Movie keeps its current state.
               if(currentDataFrame.getMovieController()!=null)
               menuSaveMovie.setEnabled(currentDataFrame.getMovieController().okToSave());
            }
            
            if(currentDataFrame.getFitPanel()!=null) {
              // Fit items need both a drawn plot and a fit panel that reports its parameters are
              // ready; for example, a plot with no fit leaves Copy and Save Fitting Parameters
              // disabled.
              boolean fitExists=(plotExists && currentDataFrame.getFitPanel().okToGetParametersAsString());
              if(menuCopyFitParameter!=null) menuCopyFitParameter.setEnabled(fitExists);
              if(menuSaveParameters!=null) menuSaveParameters.setEnabled(fitExists);
            }
            
            if(menuCopyFftImage!=null) menuCopyFftImage.setEnabled(currentDataFrame.ftImageExists());
            
            // Saving diffraction lines needs a plot and indexed lines; either missing disables it.
            if(menuSaveLines!=null) menuSaveLines.setEnabled(plotExists && diffractionLinesExist);
        }       
	//Null state of file dependencies/plot dependencies so that setting these initially sets menu
	// status correctly:
        private boolean someFilesAreOpen=true;
        /**
         * Both flags start at true while the items start enabled, so a first call with false
         * disables the group and a first call with true changes nothing.
         */
        private boolean plotHasBeenDone=true;
	/**
	 * Enables or disables the menu items that need an open file.
	 * @param fileOpen
	 */
	public void setFileDependency(boolean fileOpen) {
            // Acts only on a change of state, so repeated calls with the same value cost nothing.
            if(fileOpen==someFilesAreOpen) return; // no need to turn on and off again;
            // While the list is null the flag is not updated, so the next call with a real list
            // still applies the change.
            if(openFileDependentMenuItems==null) return; // might not be defined yet.
            Iterator<JMenuItem> ofdmiIterator = openFileDependentMenuItems.iterator();
            someFilesAreOpen=fileOpen;
            while(ofdmiIterator.hasNext()) {
              ofdmiIterator.next().setEnabled(fileOpen);
            }
	}
	/**
	 * Same change-only rule as setFileDependency, applied to the items that need a finished plot.
	 */
	public void plotDoneDependentMenuItems(boolean plotDone) {
            if(plotDone==plotHasBeenDone) return; // no need to turn on and off
            if(plotDoneDependentMenuItems==null) return;
            Iterator<JMenuItem> pltIterator = plotDoneDependentMenuItems.iterator();
            plotHasBeenDone=plotDone;
            while(pltIterator.hasNext()) {
               pltIterator.next().setEnabled(plotDone);
            }
	}

        public boolean getFilesAreOpen() {return someFilesAreOpen;}      
        public boolean getPlotDone() {return plotHasBeenDone;}      

	private void setUpMenuFile(RecentFileMenuItem[] rmi) {
		JMenu jmenuFile=new JMenu("File");
		SqMenuItem menuOpenFile = new SqMenuItem("Open Single File", KeyEvent.VK_O, 0, jmenuFile);
		menuOpenFile.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
                          currentDataFrame.getFileDiag().openSingleFile();
			}
		});

		recentMenuItems = new RecentFileMenuItem[NRECENTFILES];
		recentFileMenu = new JMenu("Open Recent Files");
        boolean okToUseRmi=true; // unless found otherwise
		// The passed array is used only if it is non-null and has at least NRECENTFILES entries;
		// otherwise names come from preferences.
		if(rmi==null) okToUseRmi=false;
		else if(rmi.length<NRECENTFILES) okToUseRmi=false;
                
		String[] recentFileNames=new String[NRECENTFILES];
                
                if(!okToUseRmi) {
                  String[] rfn = new SqPrefs().getRecentFileNames();
                  // Preference names are accepted only if there are at least NRECENTFILES of them;
                  // otherwise every slot stays null here and later shows DASHSTRING.
                  if(rfn!=null) if(rfn.length>=NRECENTFILES) recentFileNames=rfn;
                }
                
		for(int i=0;i<NRECENTFILES;i++){
                  // When the passed array is in use but a slot has no name, recentFileNames was
                  // never filled, so that slot falls through to DASHSTRING.
                  if(okToUseRmi && rmi[i].getFileName()!=null){
                   recentMenuItems[i] = new RecentFileMenuItem(rmi[i].getFileName(), recentFileMenu);
                   }
                   else {
                     if(recentFileNames[i]!=null)
                      recentMenuItems[i] = new RecentFileMenuItem(recentFileNames[i], recentFileMenu);
                   else recentMenuItems[i] = new RecentFileMenuItem(DASHSTRING, recentFileMenu);
                  }
                  recentMenuItems[i].addActionListener(new ActionListener() {
                          public void actionPerformed(ActionEvent e) {
                             // The file name is read from the clicked item when the click happens,
                             // so later renames through setFileName or cloneFields need no new
                             // listener.
                             RecentFileMenuItem rfmi =(RecentFileMenuItem) e.getSource();
                             currentDataFrame.openFileByName(rfmi.getFileName());
                          }
                  });
		}
		jmenuFile.add(recentFileMenu);
                
                SqMenuItem menuImportOneD = new SqMenuItem("Import 1D Data",KeyEvent.VK_I,KeyEvent.SHIFT_DOWN_MASK,jmenuFile);
                menuImportOneD.addActionListener(new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        currentDataFrame.setImportDataFlag(true);
                    }
                });
		jmenuFile.addSeparator();

		SqMenuItem menuSaveImage = new SqMenuItem("Save False Color Image", KeyEvent.VK_S, 0, jmenuFile);
		openFileDependentMenuItems.add(menuSaveImage);
		menuSaveImage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
                          SqFullSizeImage sfsi=new SqFullSizeImage(currentDataFrame,null,currentDataFrame.getAppearancePanel().getImageResoution());
                          sfsi.calculateFullImage();
                          showLog(sfsi.saveImage(currentDataFrame.getSqFile(),currentDataFrame.getSqData().fileName()));
                          sfsi.cleanup();
                          sfsi=null;
			}
		});
                menuSavethreeDImage = new SqMenuItem("Save 3D Image",jmenuFile);
                // Starts disabled; setDependenciesFromWindows enables it only when the frame
                // reports that a 3D image exists.
                menuSavethreeDImage.setEnabled(false);
                openFileDependentMenuItems.add(menuSavethreeDImage);
                menuSavethreeDImage.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
                          currentDataFrame.saveThreeDImage();
			}
		});
                        menuSavePolarImage = new SqMenuItem("Save Polar Image",jmenuFile);
                menuSavePolarImage.setEnabled(false);
                openFileDependentMenuItems.add(menuSavePolarImage);
                menuSavePolarImage.addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent e) {currentDataFrame.savePolarImage();}
                });
                
                String twoddataas="2D Data as ";
                String asciifile="Ascii File";
		SqMenuItem menuSaveDataAs = new SqMenuItem(saveString+twoddataas, jmenuFile);
                openFileDependentMenuItems.add(menuSaveDataAs);
		menuSaveDataAs.addActionListener(new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
		    	  // Saving runs first and the frame's flag is set afterwards.
		    	  currentDataFrame.getSqData().SaveDataAs(currentDataFrame.getSqFile());
		    	  currentDataFrame.setSaveDataAs(true);
		      }
		});
    
		SqMenuItem menuSavePlotImage = new SqMenuItem("Save Plot Image", jmenuFile);
		plotDoneDependentMenuItems.add(menuSavePlotImage);
		menuSavePlotImage.addActionListener(new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
                        showLog(currentDataFrame.getPlotImagePanel().saveImage(currentDataFrame.getSqFile(),currentDataFrame.getPlotImagePanel().getNameOfFile()));
		     }
		});
                
                String plotdata="Plot Data ";
		SqMenuItem menuExportPlot = new SqMenuItem(saveString+plotdata+" As",KeyEvent.VK_S,KeyEvent.SHIFT_DOWN_MASK,jmenuFile);
		plotDoneDependentMenuItems.add(menuExportPlot);
		menuExportPlot.addActionListener(new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
                        showLog(currentDataFrame.getPlotImagePanel().exportPlot(currentDataFrame.getSqFile(),currentDataFrame.getPlotImagePanel().getNameOfFile()));
		      }
		}); 
                menuSaveLines = new SqMenuItem("Save Calculated Diffraction Lines",jmenuFile);
                plotDoneDependentMenuItems.add(menuSaveLines);
		menuSaveLines.addActionListener(new ActionListener() {
                  public void actionPerformed(ActionEvent e){
                    showLog(currentDataFrame.getPlotImagePanel().saveIndexedLines(currentDataFrame.getSqFile(),currentDataFrame.getSqData().fileName()));
                  }
                });
                
                String asascii=" as "+asciifile;                
		SqMenuItem menuSaveStatistics = new SqMenuItem("Save Dataset Statistics"+asascii,jmenuFile);
		openFileDependentMenuItems.add(menuSaveStatistics);
		menuSaveStatistics.addActionListener(new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
                        showLog(currentDataFrame.getDataBinner().saveStatistics(currentDataFrame.getSqFile()));
		      }
		});  
		// menuSaveStatistics is added to the open-file list a second time here, so the group
		// toggle sets it twice.
		openFileDependentMenuItems.add(menuSaveStatistics);
		menuSaveParameters = new SqMenuItem("Save Fitting Parameters"+asascii, jmenuFile);
		plotDoneDependentMenuItems.add(menuSaveParameters);
		menuSaveParameters.addActionListener(new ActionListener() {
                      public void actionPerformed(ActionEvent e){
                        showLog(currentDataFrame.getFitPanel().saveParameters(currentDataFrame.getSqFile(),currentDataFrame.getPlotImagePanel().getNameOfFile()));
                      }
		});

                menuSaveMovie = new SqMenuItem("Save Movie",jmenuFile);
                openFileDependentMenuItems.add(menuSaveMovie);
                menuSaveMovie.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
                          showLog(currentDataFrame.getMovieController().saveMovie(-1,null));                      
			}
		});
                // Disabled after being added to the open-file list; setDependenciesFromWindows
                // later enables it only if the movie controller says saving is allowed.
                menuSaveMovie.setEnabled(false);

		jmenuFile.addSeparator();
		
		SqMenuItem menuPage = new SqMenuItem("Page Setup", jmenuFile);
		menuPage.addActionListener(new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
                        new SqPrinter().pageSetUp();
		      }
		});
		SqMenuItem menuPrint = new SqMenuItem("Print", KeyEvent.VK_P, 0, jmenuFile);
		openFileDependentMenuItems.add(menuPrint);
		menuPrint.addActionListener(new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
                        currentDataFrame.printThePage(null,0);                        
		      }
		});
		jmenuFile.addSeparator();
                SqMenuItem menuSavePrefs = new SqMenuItem("Save Current Settings",jmenuFile);
                menuSavePrefs.addActionListener(new ActionListener() {
                   public void actionPerformed(ActionEvent e) {
                    new SqPrefs().setVals(currentDataFrame);
                   }
                });
                SqMenuItem menuRestorePrefs = new SqMenuItem("Restore Default Settings (Program Restart Required)",jmenuFile);
                menuRestorePrefs.addActionListener(new ActionListener() {
                   public void actionPerformed(ActionEvent e) {
                   // Default settings are written first, and then the frame is asked to quit.
                   new SqPrefs().restartWithDefaults();
                       currentDataFrame.handleQuit(false);
                   }
                });
                jmenuFile.addSeparator();
                SqMenuItem menuQuit = new SqMenuItem("Exit", KeyEvent.VK_Q, 0, jmenuFile);
		menuQuit.addActionListener(new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
		          currentDataFrame.handleQuit(true);
		      }
		});
		jmenubar.add(jmenuFile);

	
	} // end setUpMenuFile

  /**
   * An index outside 0 to NRECENTFILES-1 is ignored.
   */
  public void changeRecentFileName(String name, int index) {
     if((index<0)||(index>=NRECENTFILES)) return;
     recentMenuItems[index].setFileName(name);
  }
  public void updateMostRecentFileName(String name) { // Puts name first; entries above its old position
	// (or all entries if it was not listed) move down by one.
	  
		int istart=NRECENTFILES-1;
		// istart shrinks to the first matching slot, which also ends the loop; if the name is
		// absent it stays at the last slot.
		for(int i=0;i<=istart;i++){
			if(recentMenuItems[i].isSameFile(name)) istart=i;
		}

		 // Example: with entries A,B,C,D,E and name C, istart is 2, slots 2 and 1 take B and A,
		 // and slot 0 becomes C, giving C,A,B,D,E. With new name F, all slots shift, E is dropped,
		 // and the result is F,A,B,C,D.
		 for(int i=istart;i>0;i--) recentMenuItems[i].cloneFields(recentMenuItems[i-1]);
	     recentMenuItems[0].setFileName(name);
       
  }
  public void clearRecentFileNameArray() {
     // Each slot shows DASHSTRING instead of being emptied, so the array keeps its fixed length.
     for(int i=0;i<NRECENTFILES;i++) recentMenuItems[i].setFileName(DASHSTRING);
  }
  public  String[] getRecentFileNameArray() {
    String[] nameArray=new String[NRECENTFILES];
    for(int i=0;i<NRECENTFILES;i++){
             String s= recentMenuItems[i].getFileName();
             // A null name is returned as DASHSTRING, so callers always get NRECENTFILES non-null
             // strings.
             if(s==null) nameArray[i]=new String(DASHSTRING);
             else nameArray[i]=s;
    }
    return nameArray;
  }
  public RecentFileMenuItem[] getRecentMenuItems() {
	  return recentMenuItems;
  }
	private void setUpMenuHelp() {
		JMenu jmenuHelp=new JMenu("Help");
		addHelpItem("Quick Start","ds_quickstart.html",jmenuHelp);
		addHelpItem("Help:  General Information","ds_help.html",jmenuHelp);
		addHelpItem("Help: Creating and Using Batch Files","ds_batch.html",jmenuHelp);
		addHelpItem("Help: Least Squares Fits","ds_fit.html",jmenuHelp);
		addHelpItem("Tutorial:  Sample Session","ds_sample.html",jmenuHelp);
		addHelpItem("FAQ:  Frequently Asked Questions","ds_faq.html",jmenuHelp);
		addHelpItem("Version History","ds_version.html",jmenuHelp);
        String aboutstr="About";
		SqMenuItem aboutItem = new  SqMenuItem(aboutstr, jmenuHelp);

		aboutItem.addActionListener(new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
		       // The About box is built on first use and reused on later clicks.
		       if(aboutBox==null) {
                 aboutBox=new AboutBox();
		       }
		       aboutBox.setResizable(false);
		       aboutBox.setVisible(true);
		      }
		});
		SqMenuItem menuCheckUpdates = new SqMenuItem("Check For Updates", jmenuHelp);
		menuCheckUpdates.addActionListener(new ActionListener() {
                  public void actionPerformed(ActionEvent e) {
                     currentDataFrame.checkForUpdates();
                  }
		});
		jmenubar.add(jmenuHelp);

	}


	private void setUpMenuEdit() {
		String copystring="Copy ";
		JMenu jmenuEdit=new JMenu("Edit");

                // On a Mac these Copy items are never built, and their fields stay null.
                if(!currentDataFrame.isMac()) {
                  SqMenuItem menuCopyFalseColorImage = new SqMenuItem(copystring+"False Color Image", jmenuEdit);
                  openFileDependentMenuItems.add(menuCopyFalseColorImage);
                  menuCopyFalseColorImage.addActionListener(new ActionListener() {
                          public void actionPerformed(ActionEvent e) {
                            showLog(currentDataFrame.getImagePanel().pasteToSystemClipboard());
                          }
                  });
                }
                if(!currentDataFrame.isMac()) {
                  SqMenuItem menuCopyPlotImage = new SqMenuItem(copystring+"Plot Image", jmenuEdit);
                  plotDoneDependentMenuItems.add(menuCopyPlotImage);
                  menuCopyPlotImage.addActionListener(new ActionListener() {
                          public void actionPerformed(ActionEvent e) {
                                showLog(currentDataFrame.getPlotImagePanel().pasteToSystemClipboard());
                          }
                  });
                }
                menuCopyFitParameter = new SqMenuItem(copystring+"Fit Parameters", jmenuEdit);
                plotDoneDependentMenuItems.add(menuCopyFitParameter);
                menuCopyFitParameter.addActionListener(new ActionListener() {
                      public void actionPerformed(ActionEvent e) {
                            StringSelection data = new StringSelection(
                            currentDataFrame.getFitPanel().getParametersAsString(false,currentDataFrame.getSqData().fileName(),false));
                            // The StringSelection is passed as both the clipboard contents and the
                            // owner.
                            Toolkit.getDefaultToolkit().getSystemClipboard().setContents(data, data);
                                showLog("Fit parameters copied to clipboard.");
                      }
                });
                if(!currentDataFrame.isMac()) {
                  menuCopyFftImage = new SqMenuItem(copystring+"Fourier Transform Image", jmenuEdit);
                  openFileDependentMenuItems.add(menuCopyFftImage);
                  menuCopyFftImage.addActionListener(new ActionListener() {
                          public void actionPerformed(ActionEvent e) {
                            showLog(currentDataFrame.ftPasteToClipboard());
                          }
                  });
                }
                if(!currentDataFrame.isMac()) {
                  menuCopyPolarImage = new SqMenuItem(copystring+"Polar Image", jmenuEdit);
                  openFileDependentMenuItems.add(menuCopyPolarImage);
                  menuCopyPolarImage.addActionListener(new ActionListener() {
                          public void actionPerformed(ActionEvent e) {
                            showLog(currentDataFrame.polarPasteToClipboard());
                          }
                  });
                }
		jmenubar.add(jmenuEdit);
	}

	private void setUpMenuBatch() {
		JMenu jmenuBatch= new JMenu("Batch");
                String loggingcommands=" Logging Commands";
                String errorlogging=" Batch Error Logging";
                SqMenuItem openLog = new SqMenuItem("Enable"+loggingcommands, KeyEvent.VK_L, 0, jmenuBatch);
		openLog.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
                           currentDataFrame.startBatchWriter(true);
			}
		});
		// Uses the same key as Enable Logging Commands but with a different modifier value.
		SqMenuItem closeLog = new SqMenuItem("Disable"+loggingcommands, KeyEvent.VK_L, 64, jmenuBatch);
		closeLog.addActionListener(new ActionListener() {
                      public void actionPerformed(ActionEvent e) {
                         currentDataFrame.startBatchWriter(false);
                      }
                });
		SqMenuItem openInput = new SqMenuItem("Batch (Read from Command File)", KeyEvent.VK_B, 0, jmenuBatch);
		openInput.addActionListener(new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
                        currentDataFrame.startBatchReader(null);
		      }
		});
		SqMenuItem processFiles = new SqMenuItem("Process Multiple Files", jmenuBatch);
                openFileDependentMenuItems.add(processFiles);
		processFiles.addActionListener(new ActionListener() {
		      public void actionPerformed(ActionEvent e) {
                         currentDataFrame.setUpBatchProcess();
		      }
		});
                SqMenuItem openBatchLog = new SqMenuItem("Enable"+errorlogging, jmenuBatch);
		openBatchLog.addActionListener(new ActionListener() {
                      public void actionPerformed(ActionEvent e) {
                           currentDataFrame.startBatchLogWriter(true);
                      }
                });
		SqMenuItem closeBatchLog = new SqMenuItem("Disable"+errorlogging, jmenuBatch);
		closeBatchLog.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
                            currentDataFrame.startBatchLogWriter(false);
			}
		});

		jmenubar.add(jmenuBatch);
	}

	 private void setUpMenuView() {
		JMenu jmenuView   =new JMenu("View");
		SqMenuItem menuInfo = new SqMenuItem("Information (Current File)", KeyEvent.VK_I, 0, jmenuView);
		openFileDependentMenuItems.add(menuInfo);
		menuInfo.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				String finfo=currentDataFrame.getSqData().fileInfo();
				String dfi="Data File Information";
				if(finfo==null) {
					new InformationDisplayer(currentDataFrame).showTextFrame(dfi,"No file open.                      ");
				}
				else {
					new InformationDisplayer(currentDataFrame).showTextFrame(dfi,currentDataFrame.getSqData().fileInfo());
				}
			}
		});

		JMenu menuFormatInfo = new JMenu("File Format Information");
                // Copying into a TreeMap sorts the file-type names, so the submenu lists them in
                // ascending key order.
                TreeMap<String,String> tm = new TreeMap<String,String>(currentDataFrame.getSqData().getFiletypeMap());
                Iterator<String> ii = tm.keySet().iterator();
                JMenuItem[] fmi = new JMenuItem[tm.size()];
                int i=0;
                while(ii.hasNext()) {
                    fmi[i]=new JMenuItem(ii.next());
                    fmi[i].addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // The listener gets the format name from the clicked item's text, so
                            // one listener body serves every entry.
                            String fnName=((JMenuItem)e.getSource()).getText();
                            new InformationDisplayer(currentDataFrame).showHelpFrame("Data File Format Information", 
                                    getClass().getResource("/resources/html/"+currentDataFrame.getSqData().formatInfoFile(fnName)), true);
                        }
                    });
                    menuFormatInfo.add(fmi[i]);
                    i++;
                }
                jmenuView.add(menuFormatInfo);
		SqMenuItem menuStatistics = new SqMenuItem("Statistics", KeyEvent.VK_T, 0,jmenuView);
		      menuStatistics.addActionListener(new ActionListener() {
			      public void actionPerformed(ActionEvent e) {
			    	  SqDataBinner dataBinner=currentDataFrame.getDataBinner();
			    	  // Shows the statistics window and then sets the binner's rebin flag.
			    	  dataBinner.enableWindow();
                          dataBinner.setRebinFlag();
			      }
		    });
		SqMenuItem menuAccessKey = new SqMenuItem("Show Access Key", jmenuView);
		menuAccessKey.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
		    	new InformationDisplayer(currentDataFrame).showTextFrame("Access Key",new SqPrefs().getKeyMessages());
			}
		});
    
		SqMenuItem menuZoomOutKey = new SqMenuItem("Zoom Out", KeyEvent.VK_MINUS, 0, jmenuView);    

		menuZoomOutKey.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
		    	currentDataFrame.getImagePanel().zoomOut();
			}
		});
		openFileDependentMenuItems.add(menuZoomOutKey);

                // On a Mac the equals key is the Zoom In accelerator:
                int zoomKey=KeyEvent.VK_PLUS;
                // VK_PLUS is the default accelerator; a Mac uses VK_EQUALS instead.
                if(currentDataFrame.isMac())zoomKey=KeyEvent.VK_EQUALS;
		SqMenuItem menuZoomInKey  = new SqMenuItem("Zoom In", zoomKey, 0, jmenuView);
		menuZoomInKey.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
		    	currentDataFrame.getImagePanel().zoomIn();
			}
		});
		openFileDependentMenuItems.add(menuZoomInKey);
    
		SqMenuItem menuBiggerImageKey  = new SqMenuItem("Bigger Image", KeyEvent.VK_UP, 0, jmenuView);
		menuBiggerImageKey.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e){
			    	currentDataFrame.setUpSizeFlag(true);
				}
			});
		SqMenuItem menuSmallerImageKey  = new SqMenuItem("Smaller Image", KeyEvent.VK_DOWN, 0, jmenuView);
		menuSmallerImageKey.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e){
			    	currentDataFrame.setDownSizeFlag(true);
				}
			});
		jmenubar.add(jmenuView);

	}
        
	private SqMenuItem showHideItem;
        private String showMask="Show Masks";
        private String hideMask="Hide Masks";
        private void setUpMenuMask() {
		JMenu jmenuMask = new JMenu("Mask");
                
                String masks="Masks";
                showHideItem = new SqMenuItem(showMask,jmenuMask);
                // Sets the label from the frame's current mask state before the menu is shown.
                sideShowHideMask();
                openFileDependentMenuItems.add(showHideItem);
                showHideItem.addActionListener(new ActionListener() {
                   public void actionPerformed(ActionEvent e) {
                        currentDataFrame.toggleShowingMask();
                   }
                });
                SqMenuItem editMask = new SqMenuItem("Edit "+masks, jmenuMask);
                openFileDependentMenuItems.add(editMask);
                editMask .addActionListener(new ActionListener() {
                   public void actionPerformed(ActionEvent e) {
                        currentDataFrame.editMask();
                   }
                });
                SqMenuItem saveMask = new SqMenuItem("Save "+masks, jmenuMask);
                openFileDependentMenuItems.add(saveMask);
                saveMask .addActionListener(new ActionListener() {
                   public void actionPerformed(ActionEvent e) {
                        currentDataFrame.saveMask();
                   }
                });
                SqMenuItem saveMaskAsArray = new SqMenuItem("Save Mask as Pixel Array", jmenuMask);
                openFileDependentMenuItems.add(saveMaskAsArray);
                saveMaskAsArray .addActionListener(new ActionListener() {
                   public void actionPerformed(ActionEvent e) {
                     currentDataFrame.saveMaskAsArray();                       
                   }
                });
                SqMenuItem importMasks = new SqMenuItem("Import "+masks, jmenuMask);
                openFileDependentMenuItems.add(importMasks);
                importMasks .addActionListener(new ActionListener() {
                   public void actionPerformed(ActionEvent e) {
                        currentDataFrame.importMask();
                   }
                });
                SqMenuItem restoreMasks = new SqMenuItem("Restore Default "+masks, jmenuMask);
                openFileDependentMenuItems.add(restoreMasks);
                restoreMasks .addActionListener(new ActionListener() {
                   public void actionPerformed(ActionEvent e) {
                        currentDataFrame.restoreMask();
                   }
                });

                jmenubar.add(jmenuMask);
	}
        /**
         * Call this after the frame's mask visibility changes so that the label offers the
         * opposite action.
         */
        public void sideShowHideMask() {
           if(!currentDataFrame.getShowingMask()) showHideItem.setText(showMask);
           else showHideItem.setText(hideMask);
        }

        private void setUpMenuTools() {
		JMenu jmenuTools= new JMenu("Tools");
                SqMenuItem calculator = new SqMenuItem("Q-S-D-Theta Calc", jmenuTools);
                openFileDependentMenuItems.add(calculator);
		calculator.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
			    currentDataFrame.showCalculator();
			}
		});
                SqMenuItem simulate = new SqMenuItem("Simulate", jmenuTools);
                // Each click constructs a new DataSimulator for the frame.
                simulate.addActionListener(e -> new DataSimulator(currentDataFrame));
                SqMenuItem flatField = new SqMenuItem("Flat Field Calculation", jmenuTools);
                openFileDependentMenuItems.add(flatField);
                flatField.addActionListener(e -> currentDataFrame.showFlatFieldCalculator());
                jmenubar.add(jmenuTools);
	}


        /**
         * Adds a Windows entry whose click makes comp visible and reports the entry's name to the
         * frame, and registers comp for bringAllToFront.
         */
        public void setUpSingleMenuWindow(String menuName, Component  comp) {
        Component c = comp;
          SqCheckBoxMenuItem  thisItem = new SqCheckBoxMenuItem(menuName,  jmenuWindow);
          final String desc = menuName;
		  thisItem.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e){
				c.setVisible(true);
				currentDataFrame.notifyFrameSelected(desc);
                        }
                });
          if (componentList == null) componentList = new LinkedList<Object> ();
		// Calling this twice with the same component adds a second menu entry but registers the
		// component only once.
		if(!componentList.contains(c)) {
                  componentList.add(c);
                }
        }
	/**
	 * Used by makeWindowCopy to recreate a copied entry with its original listener and checked
	 * state.
	 */
	private void setUpSingleMenuWindow(String menuName, ActionListener  actionListener, boolean isSelected) {
		SqCheckBoxMenuItem  thisItem = new SqCheckBoxMenuItem(menuName,  jmenuWindow);
		thisItem.addActionListener(actionListener);
		thisItem.setSelected(isSelected);
	}

  private void addHelpItem(final String title, final String filename,JMenu holdingMenu) {
      SqMenuItem menuitem = new SqMenuItem(title, holdingMenu);
      menuitem.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
              // Help pages are loaded as class-path resources under /resources/html/ using the
              // given file name.
              new InformationDisplayer(currentDataFrame).showHelpFrame(
            	  title,getClass().getResource("/resources/html/"+filename), false);
      }
  });
}

  /**
   * Every menu action that reports a result sends its message through here to the frame.
   */
  public void showLog(String mesg) {
    currentDataFrame.showLog(mesg);
  }
  
  private boolean cleandone=false;

  /**
   * Runs once: later calls return at once, and finalize calls it too, so clearing the frame
   * reference happens a single time.
   */
  public void cleanup() {
    if(cleandone) return;
    cleandone=true;
    currentDataFrame=null;
  }

  protected void finalize() {
    cleanup();
  }	

    
}
