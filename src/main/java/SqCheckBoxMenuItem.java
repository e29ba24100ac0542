import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;

/**A JCheckBoxMenuItem which automatically gets added to a JMenu*/
public class SqCheckBoxMenuItem extends JCheckBoxMenuItem
{
    private static final long serialVersionUID = 72L;
    public SqCheckBoxMenuItem(String menuName, JMenu holdingMenu)
    {
        super(menuName);
        // Each item is added to its menu as it is created.
        holdingMenu.add(this);
    }
    
}
