/*
 * Builds Swing menu items that add themselves to a given menu when one is supplied; the keyed
 * constructor also sets a mnemonic and an accelerator built from the platform's menu shortcut
 * modifier.
 */
import java.awt.Toolkit;

import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.KeyStroke;

//******************************************************************
/**
*
*
* SqMenuItem: a centralized menu item constructor
*
*/
public class SqMenuItem extends JMenuItem
{
	private static final long serialVersionUID = 161;
	
	public SqMenuItem(String menuName, int keyEventKey, int keyMask, JMenu holdingMenu)
	{
		super(menuName);
    	setMnemonic(keyEventKey);
    	// The extra modifier mask is added to the shortcut mask, so it should name different
    	// modifier bits, such as shift.
    	setAccelerator(KeyStroke.getKeyStroke(keyEventKey,
     		Toolkit.getDefaultToolkit().getMenuShortcutKeyMask() + keyMask));
     	// With a null menu the item is left unattached.
     	if (holdingMenu != null) holdingMenu.add(this);
   }
   
	public SqMenuItem(String menuName, JMenu holdingMenu)
	{
		super(menuName);
     	if (holdingMenu != null) holdingMenu.add(this);
   }
   
}
