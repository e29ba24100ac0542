/*
 * A text field sized from the width of a sample string, or its own text, measured in the field's
 * base font plus a fudge margin. It switches between an editable roman font and a read-only italic
 * font, at small or big sizes.
 */
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;

import javax.swing.JTextField;

public class SqTextField extends JTextField {
    private static final long serialVersionUID=183L;

    protected Font sFont = SqFont.medFont;
    protected Font isFont = SqFont.italicMedFont;
    protected Font currentFont;
    protected boolean isEditable = true;

    public SqTextField(String initialText, String toolText, String sample, Font font, boolean ed) {
	super(initialText);
	setup(toolText, sample, font, ed);
    }
    public SqTextField(String toolText, String sample, Font font, boolean ed) {
	setup(toolText, sample, font, ed);
    }
    protected void setup(String toolText, String sample, Font font, boolean ed) {

	setHorizontalAlignment(LEADING);
	if(font != null) currentFont = font;
	else currentFont = sFont;
	setFont(currentFont);
	setToolTipText(toolText);

	// Sizing always measures with sFont, not the font passed in, so a larger supplied font can
	// overflow the computed width.
	FontMetrics fontMetrics = getFontMetrics(sFont);

	String exampleString;
	// Without a sample, the four-argument constructor has no text yet, so the width is just the
	// fudge margin.
	if(sample != null) exampleString = sample;
	else exampleString = getText();
	int fudge = FramePositionRepository.fontMetricsFudge;
	Dimension textSize = new Dimension(fontMetrics.stringWidth(exampleString)+fudge,
					   fontMetrics.getHeight()+fudge);
	setMinimumSize(textSize);
	setPreferredSize(textSize);

	isEditable = ed;
	setEditable(isEditable);
    }

    /**
     * smallerFont and biggerFont swap both fonts of the pair, then reapply whichever one matches
     * the current editable state.
     */
    public void smallerFont() {
	sFont = SqFont.smallFont;
	isFont = SqFont.italicSmallFont;
	resetFont();
    }
    public void biggerFont() {
	sFont = SqFont.bigFont;
	isFont = SqFont.italicLargeFont;
	resetFont();
    }
    /**
     * Uses the component's isEditable() state. setRoman and setItalic change that state but leave
     * the isEditable field untouched.
     */
    private void resetFont() {
	if(isEditable()) setRoman();
	else setItalic();
    }
    public void setRoman() {
	currentFont = sFont;
	setFont(sFont);
	setEditable(true);
    }
    public void setItalic() {
	currentFont = isFont;
	setFont(isFont);
	setEditable(false);
    }
}
