/*
 * A radio button that joins the given ButtonGroup on creation, with a tooltip and either a chosen
 * font or, by default, SqFont.bigFont.
 */
import java.awt.Font;

import javax.swing.ButtonGroup;
import javax.swing.JRadioButton;

public class SqRadioButton extends JRadioButton {
   private static final long serialVersionUID = 181L;
   
   public SqRadioButton (String name, String toolText, boolean enabled, ButtonGroup bg) {
	   // The boolean sets the initial selected state, not whether it is enabled.
	   super (name,enabled);
	   super.setToolTipText(toolText);
	   super.setFont(SqFont.bigFont);
	   bg.add(this);
   }
   public SqRadioButton (String name, String toolText, boolean enabled, ButtonGroup bg, Font ft) {
	   super (name,enabled);
	   super.setToolTipText(toolText);
	   super.setFont(ft);
	   bg.add(this);
   }
}
