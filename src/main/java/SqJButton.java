import java.awt.Font;

import javax.swing.JButton;

/**
 * JButton with tool tip text and font set on creation
 * 
 */
public class SqJButton extends JButton {

	private static final long serialVersionUID = 138L;

	/**
	 * Uses the shared medium font unless a font is passed.
	 */
	public SqJButton(String name, String toolText) {
		super(name);

		setup(toolText, SqFont.medFont);
	} // SqJButton

	public SqJButton(String name, String toolText, Font fn) {
		super(name);

		setup(toolText, fn);
	} // SqJButton

	private void setup(String text, Font fn) {
		setToolTipText(text);

		setFont(fn);
	} // setup

} // SqJButton
