import java.awt.Point;
import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Saves the 2D data as a level 5 MAT-file holding one single-precision matrix named "data". The
 * first matrix index is x and the second y, the layout SqMatFile reads back.
 */
class MatlabSaver {

	private static final String VARIABLENAME = "data";

	/** Returns "Data saved in fname", or a message saying why nothing was saved. */
	public String saveDataAsMatlab(String fname, SqData sqdata) {
		if (!sqdata.testFileReadable()) return "No file open";
		int n = sqdata.getSize();
		if (n <= 0) return "]]]Invalid file size";
		if (fname == null) return "]]]Bad output file name";
		int dataBytes = 4 * n * n;
		byte[] name = VARIABLENAME.getBytes(StandardCharsets.US_ASCII);
		int namePadded = pad8(name.length);
		int dataPadded = pad8(dataBytes);
		// array flags, dimensions, name and real part, each with its 8-byte tag
		int matrixBytes = 16 + 16 + 8 + namePadded + 8 + dataPadded;
		try {
			BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(fname), 65536);
			try {
				ByteBuffer head = ByteBuffer.allocate(128 + 8 + 48 + namePadded + 8);
				head.order(ByteOrder.LITTLE_ENDIAN);
				String text = "MATLAB 5.0 MAT-file, Created on: " + new SimpleDateFormat("EEE MMM d HH:mm:ss yyyy", Locale.US).format(new Date());
				byte[] textBytes = new byte[116];
				Arrays.fill(textBytes, (byte) ' ');
				byte[] t = text.getBytes(StandardCharsets.US_ASCII);
				System.arraycopy(t, 0, textBytes, 0, Math.min(t.length, 116));
				head.put(textBytes);
				head.put(new byte[8]); // no subsystem data
				head.putShort((short) 0x0100);
				head.put((byte) 'I').put((byte) 'M');
				head.putInt(MatDataTypes.miMATRIX).putInt(matrixBytes);
				head.putInt(MatDataTypes.miUINT32).putInt(8);
				head.putInt(MatArrayTypes.mxSINGLE_CLASS).putInt(0);
				head.putInt(MatDataTypes.miINT32).putInt(8);
				head.putInt(n).putInt(n);
				head.putInt(MatDataTypes.miINT8).putInt(name.length);
				head.put(name).put(new byte[namePadded - name.length]);
				head.putInt(MatDataTypes.miSINGLE).putInt(dataBytes);
				out.write(head.array(), 0, head.position());
				ByteBuffer row = ByteBuffer.allocate(4 * n).order(ByteOrder.LITTLE_ENDIAN);
				Point p = new Point();
				for (p.y = 0; p.y < n; p.y++) {
					row.clear();
					for (p.x = 0; p.x < n; p.x++) {
						row.putFloat(sqdata.getPoint(p));
					}
					out.write(row.array(), 0, row.position());
				}
				out.write(new byte[dataPadded - dataBytes]);
			} finally {
				out.close();
			}
		} catch (SecurityException s) {
			return "]]]No permission to open " + fname;
		} catch (IOException e) {
			return "]]]Error writing data to " + fname;
		}
		return "Data saved in " + fname;
	}

	private static int pad8(int k) {
		return (k + 7) / 8 * 8;
	}
}
