/*
 * Shows read-only, wrapped text in a frame whose size is estimated from the text itself. The
 * constructor stores the screen offsets before building the area, because setSizes places the
 * frame at them. setText then measures the lines, resizes through setSizes and only afterward
 * swaps in the text.
 */
import java.awt.Color;
import java.awt.Container;
import java.awt.FontMetrics;
import java.util.StringTokenizer;

import javax.swing.JPanel;

/**************************** FrameWithTextArea ************************/
/**
 *   A frame with a text area for displaying text
 */
//++++++++++++++++++++++++++++++++++++++++++++++++++++++++
class FrameWithTextArea extends SqGlassFrame
{
	private static final long serialVersionUID = 21L;
	private SqTextArea textArea;

	// Expansion sizes over text height
	private static int widthInset =	40;
	private static int heightInset = 80;

	private JPanel infoPanel;
	private int xoffset, yoffset;
//=====================

public FrameWithTextArea(int width, int height, int xof, int yof,
		String title, String text)
{
	xoffset = xof;
	yoffset = yof;
	setTitle(title);

	initializeArea(width, height);
	setDefaultCloseOperation(DISPOSE_ON_CLOSE);
	setText(text);
}
//=========================

private void initializeArea(int width, int height)
{

	textArea = new SqTextArea();
	textArea.setEditable(false);
	textArea.setLineWrap(true);
	textArea.putClientProperty("JEditorPane.honorDisplayProperties",Boolean.TRUE);
	textArea.setFont(SqFont.bigFont);

	Container content = getContentPane();
	// With null layouts nothing is sized automatically, so setSizes must set every bound by hand.
	content.setLayout(null);

	infoPanel = new JPanel();
	infoPanel.setLayout(null);

	infoPanel.add(textArea);
	content.add(infoPanel);
	content.setBackground( Color.white );
	setSizes(width, height);
}
//=========================

private void setSizes(int width, int height)
{
	// The text area is the frame size less fixed insets of 40 in width and 80 in height.
	int smallerWidth =	width - widthInset;
	int smallerHeight = height - heightInset;

	textArea.setBounds(0, 0, smallerWidth, smallerHeight);

	infoPanel.setBounds(FramePositionRepository.informationDisplayerXYOffset,
			FramePositionRepository.informationDisplayerXYOffset,
			smallerWidth, smallerHeight);

	setBounds(xoffset, yoffset, width, height);
}
//=========================

public void setText(String txt)
{
	// Guess the correct size from the direct txt
	FontMetrics fm	= getFontMetrics(SqFont.biggerFont);

	StringTokenizer brokenUp = new StringTokenizer(txt, "\n");
	int nLines = brokenUp.countTokens();

	int width = 0;
	for (int j = 0; j < nLines; j++)
		{
		String s = brokenUp.nextToken();

		int textwidth = (int)(1.15 * fm.stringWidth(s) ) + 2;
		// Keeps the widest scaled line plus the inset; for example, a 200-wide line gives 232, so
		// width becomes 272. Empty text leaves width at 0.
		if (textwidth > width - widthInset)	width = textwidth + widthInset;
		}

	// Should be larger than the areaHeight because of break in lines
	int rows = nLines + 2;
	// Two spare rows allow for wrapped lines; for example, 3 lines of height 16 give 5 * 16 + 80 =
	// 160.
	int height = rows * fm.getHeight() + heightInset;

	setSizes(width, height);

	textArea.selectAll();
	textArea.safelyReplaceSelection(txt);
}

}  // end FrameWithTextArea class def.
