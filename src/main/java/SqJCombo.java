import javax.swing.JComboBox;

/**
 * Combo box subclass with common font and row count settings
 * 
 */
public class SqJCombo extends JComboBox<String> {

	private static final long serialVersionUID = 139L;

	public static final int LARGESTSAFEROWCOUNT = 12;

	public SqJCombo() {
		setFont(SqFont.medFont);
	} // SqJCombo

	public SqJCombo(String[] strings, String toMatch) {
		setFont(SqFont.medFont);
		addStrings(strings, toMatch);
	} // SqJCombo

	public SqJCombo(int lowVal, int highVal) {
		setFont(SqFont.medFont);
		addIntegers(lowVal, highVal);
	} // SqJCombo

	public void addStrings(String[] strings, String toMatch) {

		// Index 0 is selected when nothing matches; with duplicates the last match wins.
		int df = 0;
		for (int i = 0; i < strings.length; i++) {
			addItem(strings[i]);
			if (toMatch != null && toMatch.equals(strings[i]))
				df = i;
		} // for i loop

		// An empty strings array throws here, since index 0 is out of range for an empty combo.
		setSelectedIndex(df);
		safelySetRowCount(strings.length);

	} // addStrings

	public void addIntegers(int lowVal, int highVal) {

		// The second prototype replaces the first, so width is set by the padded "100".
		setPrototypeDisplayValue("File_format_type_here");
		String space = "   ";
		setPrototypeDisplayValue(space + "100" + space);

		for (int i = lowVal; i <= highVal; i++) {
			addItem(space + Integer.valueOf(i).toString() + space);
		} // i loop

		// The range is inclusive: 1 to 5 gives 5 rows.
		safelySetRowCount(highVal + 1 - lowVal);

	} // addIntegers

	/**
	 * Take into account that menu may be too large to display
	 */
	public void safelySetRowCount(int maxRowCount) {
		// Lists longer than LARGESTSAFEROWCOUNT scroll instead of showing every row.
		if (maxRowCount > LARGESTSAFEROWCOUNT)
			setMaximumRowCount(LARGESTSAFEROWCOUNT);
		else
			setMaximumRowCount(maxRowCount);
	} // safelySetRowCount 

} // SqJCombo
