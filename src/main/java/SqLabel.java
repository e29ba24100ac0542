import java.awt.Font;

import javax.swing.JLabel;

/**
 * <br>
 * <br>This is a simple derived class from JLabel that just
 * overrides the default font size with the one used consistently
 * throughout the program. 
 */
public class SqLabel extends JLabel {
	
	/**
	 * Required serialization descriptor
	 */
	private static final long serialVersionUID = 140L;
	
	/**
	 * Same shared large font as the other constructor, plus hover text.
	 */
	public SqLabel(String text, String toolText){
		super(text);
		setFont(SqFont.bigFont); 
		setToolTipText(toolText);
	}
	public SqLabel(String text){
		super(text);
		setFont(SqFont.bigFont); 
	}
	 /**
	  * Uses the caller's font in place of the shared large font.
	  */
	 public SqLabel(String text, Font myFont) {
		 super(text);
		 setFont(myFont);
	}
}
