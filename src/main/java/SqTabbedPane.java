/*
 * A tabbed pane that mirrors each tab added through the three-argument addTab as an item in a
 * window menu. Choosing that item selects its tab and makes the frame visible. Every selection
 * change is passed to the frame through notifyTabIndex. The pane also registers as a mouse
 * listener on the frame, but all its mouse handlers are empty.
 */
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class SqTabbedPane extends JTabbedPane implements ChangeListener,MouseListener {
    private static final long serialVersionUID = 183L;
    private JMenu jmenu;
    /**
     * Stays equal to the index of the next tab only while every tab is added through addTab(name,
     * component, toolTipText), because tabIndex is the only place that count is kept.
     */
    private int tabIndex = 0;
    private dataFrame currentDataFrame;

    public SqTabbedPane(JMenu jm, dataFrame cdf) {
	jmenu = jm;
	currentDataFrame = cdf;
	addChangeListener(this);
	currentDataFrame.addMouseListener(this);
    }

    //MouseListener code:
    public void mouseClicked(MouseEvent me) {}
    public void mousePressed(MouseEvent me) {}
    public void mouseExited(MouseEvent me) {}
    public void mouseEntered(MouseEvent me) {}
    public void mouseReleased(MouseEvent me) {}
	
    public void stateChanged(ChangeEvent e) {
	currentDataFrame.notifyTabIndex(getSelectedIndex());
	return;
    }

    public void addTab(String name, Component component, String toolTipText) {

	addTab(name, component);
	setToolTipTextAt(tabIndex, toolTipText);
	windowMenuAdd(name, tabIndex);
	tabIndex++;

    }

    /**
     * Keys are menu item texts. A repeated name overwrites the earlier index, so after adding "A"
     * at 0 and again at 2, both "A" items select tab 2.
     */
    private HashMap<String, Integer> windowMap = new HashMap<String, Integer>();

    public void windowMenuAdd(String name, int index) {
	SqMenuItem item =  new SqMenuItem(name, jmenu);

	windowMap.put(new String(name), Integer.valueOf(index));

	item.addActionListener (
				new ActionListener() {
				    public void actionPerformed(ActionEvent e) {
					int j;
					// Looks the tab up by the clicked item's text. An unknown text returns with no
					// change, and a negative index is ignored.
					Integer ind = windowMap.get(((JMenuItem) e.getSource()).getText());
					if(ind == null) return;
					else j = ind.intValue();
					if(j >= 0) {
					    setSelectedIndex(j);
					    currentDataFrame.setVisible(true);
					}
				    } } );


    }


}
