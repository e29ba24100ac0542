/*
 * Holds a BufferedImage that callers draw into through getGraphics, then writes it as JPEG, PNG or
 * TIFF. One static format combo, shared by all instances, carries the chosen format, and setFormat
 * keeps the combo, lastCodecIndex and preferredFormat in step. saveImage shows the combo in the
 * file dialog, and a temporary listener renames the suggested file when the format changes. TIFF
 * is written by TiffSaverUtility, and the other formats by ImageIO. lastFname, lastCodec and
 * imageWidth are kept for batchMessage.
 */
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.swing.JPanel;

/**
 * Class to handle image saves to file
 * 
 */
public class SqImageSaver {

	static final String errorString = "Could not save image"; // NORES

	String resultString = "";

	private static final String goodString = "Saved image "; // NORES

	/**
	 * fileFormats and formatSuffix are parallel arrays matched by index, and the combo items
	 * follow the same order.
	 */
	private static final String[] fileFormats = { "JPEG", "PNG", "TIFF" };

	private static final String[] formatSuffix = { ".jpg", ".png", ".tif" };

	private static SqJCombo formatCombo = null;

	private static String preferredFormat = null;

	private BufferedImage image;

	private static String lastFname;

	private static String lastCodec;

	private static int lastCodecIndex = 0;

	private ItemListener imageComboItemListener;

	private int imageWidth = 0;

	public SqImageSaver() {

		startupFormatCombo();
	} //SqImageSaver


	private void startupFormatCombo() {

		// The combo is built only once, but the preferred format is reapplied on every call; a
		// null preference changes nothing.
		if (formatCombo == null) {
			formatCombo = new SqJCombo();

			for (int i = 0; i < fileFormats.length; i++)
				formatCombo.addItem(new String(fileFormats[i] + " Format (*" + formatSuffix[i] + ")"));
				
		} // if null
		setFormat(preferredFormat);

	} // startupFormatCombo

	public Graphics getGraphics(int width, int height) {

		// Each call replaces the held image with a new 8-bit indexed one of the given size.
		image = new BufferedImage(width, height, BufferedImage.TYPE_BYTE_INDEXED);
		return (image.getGraphics());
	}

	public static String getFormatSuffix(String format) {

		// An unmatched name falls back to the first suffix, ".jpg", and "png" in any case gives
		// ".png"; format must not be null.
		String suffix = formatSuffix[0];
		for (int i = 0; i < fileFormats.length; i++)
			if (format.toUpperCase().equals(fileFormats[i]))
				suffix = formatSuffix[i];
		return (suffix);
	} // getFormatSuffix

	/**
	 * Asks the user for a file and format, then saves the image there
	 */
	public boolean saveImage(SqFile sqfile, String suggestedFileName, String interfix) {

		JPanel jp = new JPanel();
		jp.setLayout(new GridLayout(10, 1));
		jp.add(formatCombo);
		jp.add(new SqLabel("   Saved image resolution  ")); // intext
		jp.add(new SqLabel("   is set in the Image panel  ")); // intext

		// Reads the current selection before the dialog opens, so the first suggested suffix
		// matches it.
		lastCodecIndex = formatCombo.getSelectedIndex();

		final SqFile sqf = sqfile;
		final String sfn = suggestedFileName;
		final String ifx = interfix;

		// While the dialog is open, each format change renames the suggested file with the new
		// suffix.
		imageComboItemListener = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				lastCodecIndex = (formatCombo).getSelectedIndex();
				sqf.resetName(sfn, formatSuffix[lastCodecIndex], ifx);
			} // itemStateChanged
		};

		formatCombo.addItemListener(imageComboItemListener);

		if (!sqfile.openWriteFile("Saving Image...", // NORES intext
				jp, suggestedFileName, formatSuffix[lastCodecIndex], interfix)) {
			resultString = sqfile.errorMessage();
			formatCombo.removeItemListener(imageComboItemListener);
			return (false);
		}
		// The listener is removed on both the failure and success paths, so it stays attached only
		// while the dialog is up.
		formatCombo.removeItemListener(imageComboItemListener);

		return (saveGraphicImage(sqfile.getFileName()));

	} // saveImage

	private boolean setFormat(String codec) {

		if (codec == null)
			return (false);
		// Matching ignores case; "png" selects index 1 and keeps "png" as the preferred format.
		String iff = codec.toUpperCase();

		for (int i = 0; i < fileFormats.length; i++)
			if (iff.equals(fileFormats[i])) {
				formatCombo.setSelectedIndex(i);
				lastCodecIndex = i;
				preferredFormat = codec;
				return (true);
			} // if found format

		// An unknown codec leaves the selection unchanged and only sets the message.
		resultString = "Image format " + codec + " not recognized";
		return (false);
	} // setFormat

	public boolean saveGraphicImage(String fname, String imageFormat) {
		if (fname == null || imageFormat == null) {
			resultString = ("Save graphics:  invalid arguments");
			return (false);
		} // if bad args

		if (!setFormat(imageFormat))
			return (false);

		return (saveGraphicImage(fname));

	} // saveGraphicImage

	public String getCurrentImageFormat() {
		startupFormatCombo();
		return (fileFormats[formatCombo.getSelectedIndex()]);
	} // getCurrentFormat

	public String getCurrentImageFormatSuffix() {
		return (getFormatSuffix(fileFormats[formatCombo.getSelectedIndex()]));
	}

	public boolean saveGraphicImage(File file, String codec) {
		lastFname = file.getName();
		lastCodec = codec;

		if (!setFormat(codec))
			return (false);

		try {
			FileOutputStream outputStream = new FileOutputStream(file);
			// This success message is replaced by an error message when the later write fails.
			resultString = ("Saved image  in " + lastFname);
			return (saveGraphicImage(outputStream, codec));
		} // try
		catch (Exception e) {
			return (false);
		}

	} // saveGraphicImage

	/**
	 * Save the current image to the named file in the selected format
	 */
	public boolean saveGraphicImage(String fname) {

		// There is nothing to save until getGraphics has created an image.
		if (image == null)
			return (false);

		// The chosen format is kept as the preference, so the next startupFormatCombo reselects
		// it.
		preferredFormat = fileFormats[formatCombo.getSelectedIndex()];

		try {
			lastFname = fname;
			FileOutputStream outputStream = new FileOutputStream(fname);
			resultString = ("Saved image  in " + fname);
			lastCodec = fileFormats[formatCombo.getSelectedIndex()];
			return (saveGraphicImage(outputStream, lastCodec));
		} // try
		catch (Exception e) {
			return (false);
		}

	} // saveGraphicImage(fname)

	/**
	 * Encodes the image to stream according to codec
	 */

	public boolean saveGraphicImage(FileOutputStream stream, String codec) {
		// The width is recorded for the SAVEIMAGE batch line.
		imageWidth = image.getWidth();
		
		// TIFF bypasses ImageIO and the setFormat check below.
		if ("TIFF".equalsIgnoreCase(codec)) {
			TiffSaverUtility tiffUtility = new TiffSaverUtility();
			if (tiffUtility.saveImageAsTiff(stream, image)) return (true);
			resultString = errorString;
			return (false);
		} // if tiff
		
		if (!setFormat(codec))
			return (false);

		try {
			// ImageIO is given the format name, and the stream is flushed and closed only after a
			// successful write.
			ImageIO.write(image, codec, stream);
			
			stream.flush();
			stream.close();
		} // try
		catch (Exception e) {
			resultString = errorString;
			// On failure the stream is still closed, and any error from closing is ignored.
			try {
				stream.close();
			} catch (Exception ce) {
			}
			return (false);
		}

		return (true);
	} // saveGraphicImage

	public void setPreferredFormat(String fm) {
		preferredFormat = fm;
		startupFormatCombo();
	}

	public void setDefaults() {
		startupFormatCombo();
		lastCodecIndex = 0;
		formatCombo.setSelectedIndex(0);
	} // setDefaults

	public String batchMessage(String actionString) {

		// For example, SAVEIMAGE with file out.png, codec PNG and width 800 yields SAVEIMAGE
		// "out.png" PNG 800.
		String batchString = actionString + "  \"" + lastFname + "\" " + lastCodec;

		if (actionString.equals("SAVEIMAGE"))
			batchString = batchString.concat(" " + imageWidth);
		return (batchString);
	} // batchMessage 

	public void cleanup() {

		image = null;

		// The static combo outlives this instance, so only this instance's listener is detached
		// from it.
		if (formatCombo != null)
			formatCombo.removeItemListener(imageComboItemListener);
		imageComboItemListener = null;

	} // cleanup

} // SqImageSaver
