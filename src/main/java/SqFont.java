/*
 * Builds the application's shared fonts once, as static fields, through getAFont. getAFont doubles
 * the point size on high-resolution displays when rescaling is allowed, and picks the first of
 * several font families the platform actually provides.
 */
import java.awt.Font;

import javax.swing.JComboBox;

public class SqFont {
	
	// Font sizes
	public final static int SMALLSIZE = 8;
	public final static int MEDSIZE = 10;
	public final static int BIGSIZE = 12;
	public final static int BIGGERSIZE = 14;
	public final static int HUGESIZE = 16;

	/**
	 * Static fields are built in order when the class loads, so the high-resolution flag read by
	 * getAFont must be settled before SqFont is first used.
	 */
	public static Font medFont = getAFont(Font.PLAIN, MEDSIZE, /* rescale */ true); 
	public static Font bigFont = getAFont(Font.PLAIN, BIGSIZE, /* rescale */ true);
	public static Font biggerFont = getAFont(Font.PLAIN, BIGGERSIZE, /* rescale */ true);
	public static Font bigBoldFont = getAFont(Font.BOLD, BIGSIZE, /* rescale */ true);
	public static Font hugeFont = getAFont(Font.PLAIN, HUGESIZE, /* rescale */ true);
	public static Font smallFont = getAFont(Font.PLAIN, SMALLSIZE, /* rescale */true);

	public static Font italicLargeFont = getAFont(Font.ITALIC, BIGSIZE, /* rescale */true);
	public static Font italicMedFont = getAFont(Font.ITALIC, MEDSIZE, true);
	public static Font italicSmallFont = getAFont(Font.ITALIC, SMALLSIZE, true);

	public static Font titleFont = getAFont(Font.BOLD, BIGSIZE, /* rescale */true);

	/**
	 * Example: MEDSIZE 10 on a high-resolution display gives 20. A throwaway JComboBox supplies
	 * the look-and-feel default font name as the last candidate. That candidate is accepted
	 * without the Dialog check, so the loop returns on its final pass at the latest.
	 */
	public static Font getAFont(int style, int size, boolean allowRescaling) {
		if (FramePositionRepository.getIsHighResolution() && allowRescaling) {
			size = size * 2;  // we want big fonts that look big
		} 
		JComboBox<String> dummy = new JComboBox<String>();
		String defaultFontName = dummy.getFont().getFontName();
		String[] fontNameList = {"LucidaGrande", "Arial", "Monospaced", defaultFontName} ;
		for (int i = 0; i < fontNameList.length; i++) {
			Font f = new Font(fontNameList[i], style,  size);
			// An unknown name silently maps to the Dialog family; treat that as "not available".
			if (i == fontNameList.length - 1 || !Font.DIALOG.equals(f.getFamily())) {
				return f;
			}
		}
		return null;
	}
}
