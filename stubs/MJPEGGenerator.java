import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import javax.imageio.ImageIO;

/**
 * Stand-in for the Motion-JPEG AVI writer the movie code uses: writes the frames, each a JPEG, as
 * a RIFF AVI file (one MJPG video stream, 'idx1' index) that ordinary players open.
 */
public class MJPEGGenerator {
	private RandomAccessFile out;
	private int width, height;
	private int numFrames = 0;
	private ArrayList<long[]> index = new ArrayList<long[]>(); // offset from 'movi', size
	private long riffSizePos, avihFramesPos, strhLengthPos, moviSizePos, moviStart;
	private int maxFrameSize = 0;
	private long avihBufferPos, strhBufferPos;

	public MJPEGGenerator(File file, int width, int height, double frameRate, int frameCount) throws IOException {
		this.width = width;
		this.height = height;
		out = new RandomAccessFile(file, "rw");
		out.setLength(0);
		fourcc("RIFF");
		riffSizePos = out.getFilePointer();
		int32(0);
		fourcc("AVI ");
		fourcc("LIST");
		int32(4 + 8 + 56 + 8 + 4 + 8 + 56 + 8 + 40);
		fourcc("hdrl");
		fourcc("avih");
		int32(56);
		int32((int) Math.round(1000000.0 / frameRate)); // microseconds per frame
		int32(0); // max bytes per second
		int32(0); // padding granularity
		int32(0x10); // AVIF_HASINDEX
		avihFramesPos = out.getFilePointer();
		int32(frameCount);
		int32(0); // initial frames
		int32(1); // streams
		avihBufferPos = out.getFilePointer();
		int32(0); // suggested buffer size
		int32(width);
		int32(height);
		for (int i = 0; i < 4; i++) int32(0);
		fourcc("LIST");
		int32(4 + 8 + 56 + 8 + 40);
		fourcc("strl");
		fourcc("strh");
		int32(56);
		fourcc("vids");
		fourcc("MJPG");
		int32(0); // flags
		int16(0); // priority
		int16(0); // language
		int32(0); // initial frames
		int32(1000); // scale: rate / scale = frames per second
		int32((int) Math.round(frameRate * 1000.0));
		int32(0); // start
		strhLengthPos = out.getFilePointer();
		int32(frameCount);
		strhBufferPos = out.getFilePointer();
		int32(0); // suggested buffer size
		int32(-1); // quality
		int32(0); // sample size
		int16(0);
		int16(0);
		int16(width);
		int16(height);
		fourcc("strf");
		int32(40);
		int32(40); // BITMAPINFOHEADER size
		int32(width);
		int32(height);
		int16(1); // planes
		int16(24); // bits per pixel
		fourcc("MJPG");
		int32(width * height * 3);
		int32(0);
		int32(0);
		int32(0);
		int32(0);
		fourcc("LIST");
		moviSizePos = out.getFilePointer();
		int32(0);
		moviStart = out.getFilePointer();
		fourcc("movi");
	}

	/**
	 * Adds one frame, drawn at the movie's size in RGB and stored as a JPEG '00dc' chunk.
	 */
	public void addImage(BufferedImage image) throws IOException {
		BufferedImage rgb = image;
		if (image.getWidth() != width || image.getHeight() != height || image.getType() != BufferedImage.TYPE_INT_RGB) {
			rgb = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = rgb.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(image, 0, 0, width, height, null);
			g.dispose();
		}
		ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
		if (!ImageIO.write(rgb, "jpg", jpeg))
			throw new IOException("No JPEG writer");
		byte[] data = jpeg.toByteArray();
		long chunkStart = out.getFilePointer();
		fourcc("00dc");
		int32(data.length);
		out.write(data);
		if ((data.length & 1) == 1) out.write(0);
		index.add(new long[] { chunkStart - moviStart, data.length });
		if (data.length > maxFrameSize) maxFrameSize = data.length;
		numFrames++;
	}

	/**
	 * Writes the index, puts the real frame count and sizes in the headers and closes the file.
	 */
	public void finishAVI() throws IOException {
		long moviEnd = out.getFilePointer();
		fourcc("idx1");
		int32(16 * index.size());
		for (long[] entry : index) {
			fourcc("00dc");
			int32(0x10); // AVIIF_KEYFRAME
			int32((int) entry[0]);
			int32((int) entry[1]);
		}
		long end = out.getFilePointer();
		out.seek(riffSizePos);
		int32((int) (end - 8));
		out.seek(moviSizePos);
		int32((int) (moviEnd - moviStart));
		out.seek(avihFramesPos);
		int32(numFrames);
		out.seek(strhLengthPos);
		int32(numFrames);
		out.seek(avihBufferPos);
		int32(maxFrameSize + 8);
		out.seek(strhBufferPos);
		int32(maxFrameSize + 8);
		out.close();
	}

	private void fourcc(String s) throws IOException {
		out.write(s.getBytes("US-ASCII"), 0, 4);
	}

	private void int32(int v) throws IOException {
		out.write(v & 0xff);
		out.write((v >>> 8) & 0xff);
		out.write((v >>> 16) & 0xff);
		out.write((v >>> 24) & 0xff);
	}

	private void int16(int v) throws IOException {
		out.write(v & 0xff);
		out.write((v >>> 8) & 0xff);
	}
}
