/*
 * Reads CrysAlis-style image files that begin with "OD", filling the fields and data array
 * inherited from SqFormat. quickFormatCheck only tests the first two characters of the file.
 * readHeader parses a 256-byte text header for size, overflow counts and section lengths, then
 * reads the binary sections in order and takes binning, detector type, pixel size and wavelength
 * from them. This leaves the stream at the pixel data, which readBinary then decodes as one byte
 * per pixel, each a difference from the previous pixel, with marker bytes sending the value to
 * separate 2-byte or 4-byte overflow tables that follow the main block.
 */
import java.awt.Point;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.StringTokenizer;

//Class for loading Oxford Diffraction CrysAlis image files
public class SqCrysalis extends SqFormat {
	/**
	 * Length of the text part of the header; readHeader subtracts it from the total header size to
	 * find the bytes to skip.
	 */
	private final static int HEADBUFSIZ=256;
	
	/**
	 * Only type 1, differential compression, is accepted by readHeader.
	 */
	private int compressionType=0;
	
	/**
	 * Overflow counts come from the header's OI and OL values and size the tables that readBinary
	 * reads after the main byte block.
	 */
	private int nOverflowShort=0;
	
	private int nOverflowLong=0;
	
	private int nHeader=0;
	
	private int nGeneralSection=0;
	
	private int nSpecialSection=0;
	
	private int nKmSection=0;
	
	private int nStatSection=0;
	
	private int nHistorySection=0;
	
	private int nRemainder=0;
	
	private final static int LTYPEOFFSET=548;
	private final static int IBXOFFSET=0;
	private final static int IBYOFFSET=2;
	private final static int XPIXELSIZEOFFSET=568;
	private final static int WAVELENGTHOFFSET=568;
	
	private final static int SAPPHIRE_LONGOVERFLOW=255;
	private final static int SAPPHIRE_SHORTOVERFLOW=254;
	
	
	public boolean readBinary(DataInputStream dataIn) {
		// The header must already have set nRows, nCols and the overflow counts, because they size
		// every buffer below.
		if (!newDataArray()) return false;
		
		addPadding();
		
		numFormat.setBytesPerPixel(1);
		
		int totalDataSize=nRows*nCols;
		
		if (totalDataSize<=0) return false;
		
		// The whole pixel block, then the 2-byte overflow table, then the 4-byte one are read in
		// file order before any decoding starts.
		byte[] mainBuffer=new byte[totalDataSize];
		byte[] shortBuffer=new byte[1];
		byte[] longBuffer=new byte[1];
		int mainPointer=0;
		int shortPointer=0;
		int longPointer=0;
		Point p=new Point();
		p.x=xpad;
		p.y=ypad;
		int remainingSize=totalDataSize;
		try {
			dataIn.readFully(mainBuffer);
			if (nOverflowShort>0) {
				shortBuffer=new byte[2*nOverflowShort];
				dataIn.readFully(shortBuffer);
			}
			if (nOverflowLong>0) {
				longBuffer=new byte[4*nOverflowLong];
				dataIn.readFully(longBuffer);
			}
			
			int numberShortRead=0;
			int numberLongRead=0;
			SqNumFormat shortFormat=new SqNumFormat();
			shortFormat.setBytesPerPixel(2);
			SqNumFormat longFormat=new SqNumFormat();
			longFormat.setBytesPerPixel(4);
			long newDat=0;
			long previous=0L;
			// icase chooses the decoder: 0 with no overflow tables, 1 with only 2-byte, 2 with
			// only 4-byte, 3 with both.
			int icase=0;
			if (nOverflowShort>0) icase++;
			if (nOverflowLong>0) icase+=2;
			// Progress starts at 5 and rises by one for every fractionSize pixels, and it is only
			// updated every 10000 pixels.
			int fractionSize=remainingSize/(binaryProgressFraction-5);
			if (fractionSize<=0) fractionSize=1;
			while (remainingSize>0) {
				// The cursor begins at the padding offset and wraps to the next row at xend.
				if (p.x>=xend) {
					p.y++;
					p.x=xpad;
				}
				if (mainPointer%10000==0) setProgressVal(5+mainPointer/fractionSize);
				newDat=(mainBuffer[mainPointer++] & 0xff);
				switch (icase) {
					//normal operations
					case 0:
						// Each byte holds a difference offset by 127, e.g. with a previous value
						// of 1000 a byte of 130 gives 1003 and a byte of 120 gives 993.
						newDat=previous+newDat-127L;
						break;
					case 1:
						if (newDat==SAPPHIRE_SHORTOVERFLOW) {
							if (numberShortRead<nOverflowShort) {
								// An overflow marker takes its difference from the next 2-byte
								// table entry instead of from the byte itself.
								newDat=previous+shortFormat.byteToShort(shortBuffer,shortPointer,2);
								shortPointer+=2;
								numberShortRead++;
							}
							//Otherwise the raw marker value is kept: there are more overflow
							//markers than overflow points defined by the file header
						} else {
							newDat=previous+newDat-127L;
						}
						break;
					case 2:
						if (newDat==SAPPHIRE_LONGOVERFLOW) {
							if (numberLongRead<nOverflowLong) {
								newDat=previous+longFormat.byteToInt(longBuffer,longPointer,4);
								longPointer+=4;
								numberLongRead++;
							}
							//Otherwise the raw marker value is kept: there are more overflow
							//markers than overflow points defined by the file header
						} else {
							newDat=previous+newDat-127;
						}
						break;
					case 3:
						if (newDat==SAPPHIRE_LONGOVERFLOW) {
							// Here the counts are not checked, so surplus markers index past the
							// overflow buffers, and the ArrayIndexOutOfBoundsException catch below
							// returns false.
							newDat=previous+longFormat.byteToInt(longBuffer,longPointer,4);
							longPointer+=4;
						} else if (newDat==SAPPHIRE_SHORTOVERFLOW) {
							newDat=previous+shortFormat.byteToShort(shortBuffer,shortPointer,2);
							shortPointer+=2;
						} else {
							newDat=previous+newDat-127L;
						}
						break;
					default:
						return false;
				}
				// With 4-byte overflows present, values may exceed the int range, so the long form
				// is stored.
				if (nOverflowLong>0) {
					addNewPoint(p, newDat);
				} else {
					addNewPoint(p,(int)newDat);
				}
				previous=newDat;
				remainingSize--;
				p.x++;
			}
		} catch (IOException e) {
			return false;
		} catch (ArrayIndexOutOfBoundsException e) {
			return false;
		}
		
		return true;
	}
	
	public boolean readOverflow(DataInputStream in) {
		return true;
	}
	
	protected boolean quickFormatCheck() {
		InputStream in=null;
		DataInputStream d=null;
		boolean couldBeGood=false;
		try {
			in=new FileInputStream(fname);
			// Files shorter than 512 available bytes are rejected without decoding anything.
			if (in.available()>=512) {
				d=new DataInputStream(in);
				byte[] tmpBuffer=new byte[512];
				d.readFully(tmpBuffer);
				String s=new String(tmpBuffer,"UTF8");
				if (s.substring(0,2).equals("OD")) couldBeGood=true;
			}
		} catch(IOException e){} 
		  catch (SecurityException e){}
		  catch (StringIndexOutOfBoundsException e) {}
		  catch (ArrayIndexOutOfBoundsException e) {}
		
		try {
			if (in != null) in.close();
			if (d != null) d.close();
		} catch (IOException e) {
		}
		return couldBeGood;
	}
	
	protected boolean readHeader(DataInputStream in) {
		remarks="";
		
		byte[] headbuffer=new byte[HEADBUFSIZ];
		try {
			in.readFully(headbuffer);
		} catch (IOException e) {
			readError="Error reading file header, possibly corrupted";
			return false;
		}
		
		String hdString;
		try {
			 hdString=new String(headbuffer,"UTF8");
			 headbuffer=null;
		} catch (UnsupportedEncodingException uee) {
			readError="Error reading file header, possibly corrupted";
			return false;
		}
		StringTokenizer lineToken;
		
		int nyindex;
		int oiindex;
		int olindex;
		
		int ngindex;
		int nsindex;
		int nkindex;
		int nssindex;
		int nhindex;
		
		String linebuf;
		
		String shortString;
		String longString;
		
		try {
		lineToken=new StringTokenizer(hdString,"\n");
		if (lineToken.hasMoreTokens()) {
			linebuf=lineToken.nextToken().trim();
			// The first line must start with "OD", and the rest of it is kept as the type suffix.
			if (!linebuf.substring(0,2).equals("OD")) {
				readError="Error reading file header, possibly corrupted";
				return false;
			}
			filetype="Oxford Diffraction Crysalis "+linebuf.substring(2);
		}
		if (lineToken.hasMoreTokens()) {
			linebuf=lineToken.nextToken().trim();
			if (!linebuf.substring(0,11).equals("COMPRESSION")) {
				readError="Error reading file header, possibly corrupted";
				return false;
			}
			// Characters 12 to 14 must read "TY" with the digit after them as the type; with no
			// "TY" the file counts as uncompressed and parsing continues.
			if (linebuf.substring(12,14).equals("TY")) {
				compressionType=Integer.parseInt(linebuf.substring(14,15));
				if (compressionType==0) {
					return false; //type0=raw data
				} else if (compressionType==1) {
					//type1=rows compressed on the fly
					compression="Differential Compression";
				} else {
					return false; //if it's anything else we don't know what it is. and shouldn't read it...
				}
			} else {
				compressionType=0;
				compression="None";
			}
		}
		if (lineToken.hasMoreTokens()) {
			linebuf=lineToken.nextToken().trim();
			nyindex=linebuf.indexOf("NY");
			oiindex=linebuf.indexOf("OI");
			olindex=linebuf.indexOf("OL");
			// Each value starts three characters after its two-letter key, so a line shaped like
			// "NX=1024 NY=1024 OI=12 OL=3" gives 1024 columns, 1024 rows, 12 short and 3 long
			// overflows.
			nCols=Integer.parseInt(linebuf.substring(3,nyindex).trim());
			nRows=Integer.parseInt(linebuf.substring(nyindex+3,oiindex).trim());
			shortString=linebuf.substring(oiindex+3,olindex).trim();
			nOverflowShort=Integer.parseInt(shortString);
			longString=linebuf.substring(olindex+3).trim();
			nOverflowLong=Integer.parseInt(longString);
			
			if (!(checkLen(nRows)&&checkLen(nCols))) return false;
			
			if ((nOverflowShort<0)||(nOverflowLong<0)) return false;
			// Summed as long so that large counts cannot wrap around, and there can never be more
			// overflow points than pixels.
			if ((long)nOverflowShort+(long)nOverflowLong>(long)nRows*(long)nCols) return false;
			
			if (!((nOverflowShort==0)&&(nOverflowLong==0))) {
				numOverflow=nOverflowShort+nOverflowLong;
				overflowDescriptionString=shortString+" 2-byte overflow points and "+longString+" 4-byte overflow points";
			}
		}
		if (lineToken.hasMoreTokens()) {
			linebuf=lineToken.nextToken().trim();
			ngindex=linebuf.indexOf("NG");
			nsindex=linebuf.indexOf("NS");
			nkindex=linebuf.indexOf("NK");
			// "NS" appears twice on this line, so the second one and "NH" are searched for only
			// after "NK".
			nssindex=nkindex+linebuf.substring(nkindex).indexOf("NS");
			nhindex=nkindex+linebuf.substring(nkindex).indexOf("NH");
			nHeader=Integer.parseInt(linebuf.substring(8,ngindex).trim());
			nGeneralSection=Integer.parseInt(linebuf.substring(ngindex+3,nsindex).trim());
			nSpecialSection=Integer.parseInt(linebuf.substring(nsindex+3,nkindex).trim());
			nKmSection=Integer.parseInt(linebuf.substring(nkindex+3,nssindex).trim());
			nStatSection=Integer.parseInt(linebuf.substring(nssindex+3,nhindex).trim());
			nHistorySection=Integer.parseInt(linebuf.substring(nhindex+3).trim());
			if ((nHeader<=0)||(nGeneralSection<=0)||(nSpecialSection<=0)) return false;
			if ((nKmSection<0)||(nStatSection<0)||(nHistorySection<0)) return false;
			// Bytes of header left over after the text and the five sections, e.g. a header of
			// 5120 with sections of 512, 768, 1024, 512 and 2048 leaves 0.
			long remainder=(long)nHeader-((long)HEADBUFSIZ+(long)nGeneralSection+(long)nSpecialSection+(long)nKmSection+(long)nHistorySection+(long)nStatSection);
			if (remainder<0) return false;
			nRemainder=(int)remainder;
		}
		// The fifth line is skipped, but a sixth line must exist for the header to count as valid.
		if (lineToken.hasMoreTokens()) {
			linebuf=lineToken.nextToken().trim();
		}
		if (lineToken.hasMoreTokens()) {
			linebuf=lineToken.nextToken().trim();
			if (linebuf.substring(0,4).equals("TIME")) creationDate=linebuf.substring(5).trim();
		} else {
			readError="Error reading file header, possibly corrupted";
			return false;
		}
		} catch (IndexOutOfBoundsException iobe) {
			readError="Error reading file header, possibly corrupted";
			return false;
		} catch (NumberFormatException nfee) {
			readError="Error reading file header, possibly corrupted";
			return false;
		}
		
		lineToken=null;
		hdString=null;
		
		byte[] ngbuffer=new byte[nGeneralSection];
		byte[] nsbuffer=new byte[nSpecialSection];
		byte[] nkbuffer=new byte[nKmSection];
		byte[] nstatbuffer=new byte[nStatSection];
		byte[] nhbuffer=new byte[nHistorySection];
		try {
			// The section reads must keep this order, and the remainder must be skipped, so that
			// readBinary starts exactly at the pixel data.
			in.readFully(ngbuffer);
			in.readFully(nsbuffer);
			in.readFully(nkbuffer);
			in.readFully(nstatbuffer);
			in.readFully(nhbuffer);
			if (nRemainder>0) {
				byte[] nremainbuffer=new byte[nRemainder];
				in.readFully(nremainbuffer);
			}
			
			//Now interpret the arrays
			int ibx=numFormat.byteToInt(ngbuffer,IBXOFFSET);
			// Binning comes from offsets 0 and 2 of the general section, in the byte order set in
			// numFormat.
			int iby=numFormat.byteToInt(ngbuffer,IBYOFFSET);
			appendToRemarks("Binning = ",(Integer.valueOf(ibx)).toString()+" x "+(Integer.valueOf(iby)).toString());
			
			int ltype=(int)numFormat.byteToLong(nsbuffer,LTYPEOFFSET);
			switch (ltype) {
				case 0:
					detDesc="Sapphire/KM4CCD (1x1: 0.06mm, 2x2: 0.12mm)";
					break;
				case 1:
					detDesc="Sapphire2-Kodak (1x1: 0.06mm, 2x2: 0.12mm)";
					break;
				case 2:
					detDesc="Sapphire3-Kodak (1x1: 0.03mm, 2x2: 0.06mm, 4x4: 0.12mm)";
					break;
				case 3:
					detDesc="Onyx-Kodak (1x1: 0.06mm, 2x2: 0.12mm, 4x4: 0.24mm)";
					break;
				default:
					detDesc="Oxford Instruments, Unknown Model";
			}
			// Pixel size and wavelength come from the same offset but from different sections; a
			// zero-length section makes this read fail, and the method then returns false.
			detPixel=1000.0*numFormat.ieeeToDouble(nsbuffer,XPIXELSIZEOFFSET);
			lambda=numFormat.ieeeToDouble(nkbuffer,WAVELENGTHOFFSET);
			
		} catch (IOException e) {
			readError="Error reading file header, possibly corrupted";
			return false;
		} catch (IndexOutOfBoundsException e) {
			readError="Error reading file header, possibly corrupted";
			return false;
		}
		
		
		return true;
	}
	
	protected void appendToRemarks(String prefix, String fromString) {
		remarks=appendIfPossible(remarks,prefix,fromString,"\n");
	}
	
	/**
	 * Pixel values map to int through the standard SqFormat mapping.
	 */
	@Override
	int mapInt(byte[] buffer, int position) {
		return standardMapInt(buffer,position);
	}
	
	/**
	 * No size check is made here, since readHeader bounds the counts.
	 */
	public boolean checkFileSize() {
		return true;
	}
	
	public String formatInfoFile() {
		return "ds_fm_crysalis.html";
	}
	
	protected void finalize() {
		cleanup();
	}
	
}
