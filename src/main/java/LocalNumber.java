import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Locale;

/**
 * The locale the program writes and reads numbers in (decimal mark, grouping). One locale is
 * shared by the whole program; it is stored in the preferences as language_country and chosen by
 * the user the first time the program runs.
 */
public class LocalNumber {

	private static Locale numberLocale = Locale.getDefault();

	/** A new number format of the program's locale; callers set digits and grouping on it. */
	public static NumberFormat getNumberFormat() {
		return NumberFormat.getNumberInstance(numberLocale);
	}

	public Locale getLocale() {
		return numberLocale;
	}

	/** Sets the locale from its language_country form (e.g. "en_US", "de_DE", or "fr"). */
	public void setLocale(String s) {
		if (s == null || s.length() == 0) {
			return;
		}
		String[] parts = s.split("_", -1);
		if (parts.length == 1 || parts[1].length() == 0) {
			numberLocale = new Locale(parts[0]);
		} else {
			numberLocale = new Locale(parts[0], parts[1]);
		}
	}

	/** Asks the user which locale numbers are written in, and makes it the program's locale. */
	public void chooseLocale(dataFrame frame) {
		final Locale[] locales = NumberFormat.getAvailableLocales();
		Arrays.sort(locales, new Comparator<Locale>() {
			public int compare(Locale a, Locale b) {
				return a.getDisplayName().compareTo(b.getDisplayName());
			}
		});
		String[] names = new String[locales.length];
		String current = null;
		for (int i = 0; i < locales.length; i++) {
			names[i] = locales[i].getDisplayName();
			if (locales[i].equals(numberLocale)) {
				current = names[i];
			}
		}
		final GridJDialog dialog = new GridJDialog(frame, "Number Format", true);
		dialog.setInsets(GridJDialog.standardInsets);
		dialog.addComponentAtPositionAndWidth(new SqLabel("Choose how numbers are written",
				"Sets the decimal mark used when numbers are shown, read and saved"), 0, 0, 2);
		final SqJCombo localeBox = new SqJCombo(names, current);
		final SqLabel example = new SqLabel("");
		ActionListener showExample = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				NumberFormat nf = NumberFormat.getNumberInstance(locales[localeBox.getSelectedIndex()]);
				nf.setMinimumFractionDigits(2);
				example.setText("Example: " + nf.format(12345.67));
			}
		};
		localeBox.addActionListener(showExample);
		showExample.actionPerformed(null);
		dialog.addComponentAtPositionAndWidth(localeBox, 0, 1, 2);
		dialog.addComponentAtPositionAndWidth(example, 0, 2, 2);
		SqJButton okButton = new SqJButton("OK", "Use this number format");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				numberLocale = locales[localeBox.getSelectedIndex()];
				dialog.dispose();
			}
		});
		dialog.addComponentAtPositionAndWidth(okButton, 1, 3, 1);
		dialog.pack();
		dialog.setLocationRelativeTo(frame);
		dialog.setVisible(true);
	}
}
