import java.awt.Point;
import java.awt.geom.Point2D;

/**
 * Operations on the open data: condense, Fraser correction, polar and Fourier views, smoothing,
 * de-zinging, rotation, reflection and symmetrizing. Returned strings starting with "]]]" report
 * failure; some methods return null instead.
 */
public class DataMassager {
	private static String hammingString   = "Hamming";
	private static String lorpowString    = "Pseudo-Lorentzian";
	private static String gaussString     = "Gaussian";
	private static String noneString      = "None";

	/**
	 * Names offered for getFtData; getFilter matches these exact strings.
	 */
	public static String[] filterStrings = {hammingString, lorpowString, gaussString, noneString};
	private SqFormat sqformat; // requires use of raw format in order to write back data
	private MappedData copyOfData; // for reflections
	private MappedData copyOfStatData; // for reflections
	private boolean fileExists;
	private SqProgress manipProgress;
	private SqData sqdata;
	private String message = ": No file open";
	private String abortString = "Action aborted";
	private int size;
	private double Xcen = 0;
	private double Ycen = 0;
	/**
	 * Set by abortManip and polled by the long loops, mostly once per row.
	 */
	private boolean abortFlag = false;;
	private static final String memoryErrorString = "Insufficient memory to complete operation";

	// Fraser correction variables and constants
	private final double THREESIXTY = 360.;
	private final double ONEEIGHTY = 180.;
	private double cosbeta, sinbeta, fraserDq;
	private int fraserCenX, fraserCenY;
	private double ki;

	/**
	 *  Create data managipulation object with access to the file to be manipulated,
	 *    and the progress bar for updating.
	 */
	public DataMassager(SqFormat sqfm, boolean fe, SqProgress mp, SqData sqd) {
		sqformat = sqfm;
		fileExists = fe;
		manipProgress = mp;
		sqdata = sqd;
	}

	/**
	 *  Client has requested that file manipulation be aborted, set flag that will be
	 *    caught at an appropriate time during the manipulation.
	 */
	public void abortManip() {
		abortFlag = true;
	}

	/**
	 * Also caches the data edge length in size, which every operation relies on. The message is
	 * changed first so that a non-positive size reports an invalid size rather than no open file.
	 */
	private boolean testFileExists() {
		if (sqformat == null) return false;
		if (!fileExists) return false;
		message = ": Invalid file size";
		size = sqformat.getSize();
		if (size <= 0) return false;
		return true;
	}

	private String badMessage(String s) {
		return "]]]Cannot "+s+message;
	}

	/**
	 *  Average condamount x condamount regions of the current file data,
	 *    this creates a smaller data set with dense contents.
	 */
	public String condenseIt(int condamount) {
		if (!testFileExists()) {
			cleanup();
			return badMessage(" Condense");
		}
		// Requires 1 <= condamount < size/2, which leaves newsize at least 2. Example: size 1000
		// and condamount 3 give newsize 333, and the last input row and column are not read.
		if (condamount <= 0 || condamount >= size/2) {
			cleanup();
			return "]]]Invalid condense parameter "+condamount;
		}
		sqdata.writeDoubleToBatch("CONDENSE",condamount,0);
		startManip();
		int newsize = size/condamount;
		FormatMaker fma = new FormatMaker(newsize, sqformat.isFloating());
		MappedData newdata = fma.getNewData();
		MappedData newstats = fma.getNewStatData();
		if (newdata == null) {
			cleanup();
			return memoryErrorString;
		}
		startedManip();
		Point pout = new Point();
		Point pin = new Point();
		float sum, sumstats;
		boolean pixelMask[] = new boolean[newsize * newsize];
		for (pout.y = 0;pout.y < newsize;pout.y++) {
			if (abortFlag) {
				cleanup();
				return abortString;
			}
			goingManip(pout.y, newsize);
			for (pout.x = 0;pout.x < newsize;pout.x++) {
				int pixelIndex = pout.y * newsize + pout.x;
				pixelMask[pixelIndex] = true;
				sum = 0;
				sumstats = 0;
				// Each output point is the sum, not the mean, of its condamount x condamount
				// block, and it is masked if any input pixel in the block is masked.
				for (int k = 0;k < condamount;k++)
					for (int l = 0;l < condamount;l++) {
						pin.setLocation(pout.x*condamount+k, pout.y*condamount+l);
						if (sqdata.isAllowedByMask(pin) == false)pixelMask[pixelIndex] = false;
						sum += sqformat.getPoint(pin);
						sumstats += sqformat.getStatPoint(pin);
					}
				newdata.putPoint(pout,sum);
				newstats.putPoint(pout,sumstats);
			}
		}

		// reset some class private variables
		sqformat.replaceData(newdata,newstats,newsize,true);

		// Centers are in pixels, so they shrink by the same factor, e.g. a beam center at 500 with
		// condamount 4 moves to 125.
		Point2D dataCenter = new Point2D.Double(sqdata.getDataCen().getX(), sqdata.getDataCen().getY());
		sqdata.setDataCen(dataCenter.getX()/condamount, dataCenter.getY()/condamount);
		Point2D zoomCenter = new Point2D.Double(sqdata.getZoomCen().getX(), sqdata.getZoomCen().getY());
		sqdata.setZoomCen(zoomCenter.getX()/condamount, zoomCenter.getY()/condamount);
		Point2D beamCenter = new Point2D.Double(sqdata.getBeamCen().getX(), sqdata.getBeamCen().getY());
		sqdata.setBeamCen(beamCenter.getX()/condamount, beamCenter.getY()/condamount);
		// reset the pixel mask info in the data object 
		sqdata.setNewPixelMask(pixelMask);
		endManip();
		cleanup();
		return "Data condensed";
	}

	/**
	 *  Do the Fraser correction on the current data.  This is a forward mapping:
	 *    each input point is spread onto the new grid.
	 */
	public String fraserCorrection(double beta, SqProgress prog) {
		if (!testFileExists()) {
			cleanup();
			return badMessage(" Fraser Correction");
		}
		FormatMaker fma = new FormatMaker(size, true);
		MappedData newdata = fma.getNewData();
		MappedData newstats = fma.getNewStatData();
		MappedData pointcount = fma.getNewStatData();
		if (newdata == null || newstats == null || pointcount == null) {
			cleanup();
			return null;
		}
		prog.setValue(0);
		double qzmax, qzmin, qrmax, twoqmax, qzqr[], twoqz, betaInRadians;
		float val, newval, statval, newstat;
		double fi, fj, ffi, ffj;
		float newcount;
		Point2D pout = new Point2D.Double();
		Point pset = new Point();
		Point pin = new Point();
		double sign;
		int ii, jj, iii, jjj;
		betaInRadians = Math.toRadians(beta);
		sinbeta = Math.sin(betaInRadians);
		cosbeta = Math.cos(betaInRadians);
		// ki is half of sqdata.getTki(); oldQChiToQzQr scales qz by it.
		ki = sqdata.getTki()/2.;
		// find limits for qz and qr in new coordinate system given old q and chi coordinates
		qzmax = -1000;
		qzmin = 1000;
		qrmax = -1000;
		// find the range of qz and qr along the edges of the image
		int di;
		di = size-1;
		// With step size-1 only the first and last rows are visited; the next loop does the same
		// for the first and last columns, so the q limits come from the image edges only.
		for (pin.y = 0;pin.y < size;pin.y+=di) {
			for (pin.x = 0;pin.x < size;++pin.x) {
				qzqr = fraserIjToQzqr(pin);
				if (qzqr[0] > qzmax) qzmax = qzqr[0];
				if (qzqr[0] < qzmin) qzmin = qzqr[0];
				if (qzqr[1] > qrmax) qrmax = qzqr[1];
			}
		}
		prog.setValue(3);
		for (pin.x = 0;pin.x < size;pin.x+=di) {
			for (pin.y = 0;pin.y < size;++pin.y) {
				qzqr = fraserIjToQzqr(pin);
				if (qzqr[0] > qzmax) qzmax = qzqr[0];
				if (qzqr[0] < qzmin) qzmin = qzqr[0];
				if (qzqr[1] > qrmax) qrmax = qzqr[1];
			}
		}
		prog.setValue(6);
		// Forcing qzmax >= 0 >= qzmin keeps qz = 0 on the new grid, which fraserCenY relies on.
		if (qzmax < 0) qzmax=0;
		if (qzmin > 0) qzmin=0;
		// fraserCenY below assumes data center and fraser center are at qz=0 
		// we need square pixels in new coordinates
		twoqz = qzmax-qzmin;
		twoqmax = 2*qrmax;
		if (twoqz > twoqmax) twoqmax = twoqz;
		fraserDq = twoqmax/size;
		fraserCenX = size/2;
		fraserCenY = (int)Math.floor(qzmax/fraserDq);
		// Loop over the input data
		for (pin.y = 0;pin.y < size;pin.y+=1) {
			prog.setValue(6+90*pin.y/size);
			for (pin.x = 0;pin.x < size;pin.x+=1) {
				if (sqdata.isAllowedByMask(pin) == false) continue;
				qzqr = fraserIjToQzqr(pin);
				val = sqformat.getPoint(pin);
				statval = sqformat.getStatPoint(pin);
				// Bilinearly distribute onto the four closest points of the Fraser corrected data.
				for (sign = 1.;sign > -2;sign-=2.) {
					qzqr[1] = sign*qzqr[1];
					pout = fraserQzQrToNewIJ(qzqr,pout);
					ii = (int)Math.floor(pout.getX());
					fi = pout.getX()-ii;
					jj = (int)Math.floor(pout.getY());
					fj = pout.getY()-jj;
					for (iii=0;iii<2;++iii) {
						if (iii==1) ffi = fi; else ffi = 1.-fi;
						for (jjj=0;jjj<2;++jjj) {
							if (jjj==1) ffj = fj; else ffj = 1.-fj;
							pset.x = ii+iii;
							pset.y = jj+jjj;
							newval = (float)(newdata.getPoint(pset)+ffi*ffj*val);
							newdata.putPoint(pset,newval);
							newstat = (float)(newstats.getPoint(pset)+ffi*ffj*statval);
							newstats.putPoint(pset,newstat);
							newcount = (float)(pointcount.getPoint(pset)+ffi*ffj);
							pointcount.putPoint(pset,newcount);
						}
					}
				}
			}
		}
		// average (pointcount = 0 means we didn't calculate a value, so don't use it)
		for (pset.y = 0;pset.y < size;pset.y+=1) {
			prog.setValue(96+pin.y*2/size);
			for (pset.x = 0;pset.x < size;pset.x+=1) {
				newcount = pointcount.getPoint(pset);
				// Cells with total weight at or below 1e-6 received no data and are left as they
				// are. Values are divided by the weight, and statistics by its square.
				if (newcount <= 1.e-6) continue;
				val = newdata.getPoint(pset)/newcount;
				newdata.putPoint(pset,val);
				statval = newstats.getPoint(pset)/(newcount*newcount);
				newstats.putPoint(pset,statval);
			}
		}
		// find limits on i for each j
		int ijBoundary[][] = new int[2][size];
		// For each row, record the nearest columns left and right of fraserCenX that received
		// data. If the center column has data, the defaults cenX+1 and cenX-1 are kept, so left
		// exceeds right.
		for (pset.y = 0;pset.y < size;pset.y+=1) {
			prog.setValue(98+pin.y*2/size);
			ijBoundary[0][pset.y]  = fraserCenX+1;
			ijBoundary[1][pset.y]  = fraserCenX-1;
			pset.x = fraserCenX;
			if (pointcount.getPoint(pset) != 0) continue;
			// find left side
			for (pset.x = fraserCenX;pset.x >=0;--pset.x) {
				if (pointcount.getPoint(pset) != 0) {
					ijBoundary[0][pset.y]  = pset.x;
					// Setting pset.x ends the scan at the first column found.
					pset.x = 0;
				}
			}
			// find right side
			for (pset.x = fraserCenX;pset.x < size;pset.x+=1) {
				if (pointcount.getPoint(pset) != 0) {
					ijBoundary[1][pset.y]  = pset.x;
					pset.x = size;
				}
			}
		}
		sqdata.setFraserMaskLimit(new SqFraserMaskLimits(ijBoundary, size));
		// reset some class private variables
		sqformat.replaceData(newdata,newstats,size,false);
		SqNumberFormatter floatFormat = new SqNumberFormatter(3);
		sqformat.appendOrCreateRemarks("Fraser correction applied, ", "Beta = "+floatFormat.format(beta)+" Equator Chi = "+floatFormat.format(sqdata.getFraserChiOffset()));
		// since the data are folded, we move up the origin
		sqdata.setDataCen(fraserCenX,fraserCenY);
		sqdata.setBeamCen(fraserCenX,fraserCenY);
		sqdata.setQRange(twoqmax/2.);
		pointcount.cleanup();
		pointcount = null;
		cleanup();
		return "Correction calculated";
	}

	/**
	 * Chi from sqdata is used as radians; theta is converted from degrees.
	 */
	private double[] fraserIjToQzqr(Point p) {
		return oldQChiToQzQr(sqdata.getQ(p),sqdata.getChi(p),Math.toRadians(sqdata.getTheta(p)));
	}

	private double[] oldQChiToQzQr(double q, double chi, double theta) {
		// Note: qz = kbeta, qr = kchi, this translates between the old qr measurement
		//   and fraser's
		double qzqr[] = new double[2];
		double chif,tanth,tancos;

		tanth = Math.tan(2.*theta);
		tancos = tanth*Math.cos(chi);
		chif = Math.atan(tanth*Math.sin(chi)/Math.sqrt(1.+tancos*tancos));
		qzqr[0] = ki*(sinbeta*(1.-Math.cos(Math.atan(tancos))*Math.cos(chif))+cosbeta*Math.sin(chif));
		// avoid negative problems by imposing limit of q max
		if (Math.abs(qzqr[0]) > q) qzqr[1] = 0; else qzqr[1] = Math.sqrt(q*q-qzqr[0]*qzqr[0]);
		return qzqr;
	}

	/**
	 * Maps qr to x and qz to y around (fraserCenX, fraserCenY), and clamps both into 0..size.
	 */
	private Point2D fraserQzQrToNewIJ(double qzqr[], Point2D pout) {
		// clamp to the new grid
		double xval = fraserCenX+qzqr[1]/fraserDq;
		if (xval < 0) xval = 0;
		if (xval >= size) xval = size;
		double yval = fraserCenY-qzqr[0]/fraserDq;
		if (yval < 0) yval = 0;
		if (yval >= size) yval = size;
		pout.setLocation(xval,yval);
		return pout;
	}

	/**
	 *  Compute reduced data for polar rendering.  The radialParameter
	 *    should be either "q" or "2 theta".
	 */
	public MappedData getPolarData(double lowRad, double highRad, double lChi, String radialParameter, SqPolarImage polarImage) {
		// lowRad equal to highRad is rejected before the absolute values and the swap below, so
		// values equal only in magnitude still pass.
		if (!testFileExists() || lowRad == highRad || radialParameter == null || polarImage == null) {
			cleanup();
			return null;
		}
		MappedData data = null;
		FormatMaker fma = new FormatMaker(size, true);
		data = fma.getNewData();
		if (data == null) {
			cleanup();
			return null;
		}
		startManip();
		// if lowRad > highRad, swap them for the purposes of setting the range in
		// the SqPolarImage class 
		lowRad = Math.abs(lowRad);
		highRad = Math.abs(highRad);
		if (lowRad > highRad) {
			double tmp = lowRad;
			lowRad = highRad;
			highRad = tmp;
		}
		polarImage.setRange(lowRad, highRad, lChi, radialParameter, size);
		Point2D pina = new Point2D.Double();
		Point2D pinb = new Point2D.Double();
		Point2D pinc = new Point2D.Double();
		double rada, radb, radc, chia, chib, chic, deltaRadData, deltaChiData;
		rada = 0;
		radb = 0;
		radc = 0;
		chia = 0;
		chib = 0;
		chic = 0;
		startedManip();
		double polarDeltaChi = polarImage.getDeltaChi();
		double polarDeltaRad = polarImage.getDeltaRad();
		int nChi, nRad, jRadCenter, iChiCenter;
		boolean isQ = radialParameter.equals("q");
		// Loop over the data points and accumulate their values into the polar image.
		for (int ya=0;ya<size;++ya) {
			if (abortFlag) {
				cleanup();
				return null;
			}
			goingManip(ya,size);
			// yb is either +1 from ya or -1, depending on whether ya is at the upper
			//   or lower boundary, respectively.
			int yb = ya+1;
			if (ya >= size-1) yb=ya-1;
			// yc stays on the same row as ya
			int yc = ya;
			for (int xa=0;xa<size;++xa) {
				// Same logic for xc as yb
				int xc = xa+1;
				if (xa >= size-1) xc=xa-1;
				// xb stays on the same column as xa
				int xb = xa;
				pina.setLocation(xa, ya);
				pinb.setLocation(xb, yb);
				pinc.setLocation(xc, yc);
				// If this original data point is masked, then ignore it
				if (sqdata.isAllowedByMask(pina) == false) continue;
				if (isQ) {
					rada = sqdata.getQ(pina);
					radb = sqdata.getQ(pinb);
					radc = sqdata.getQ(pinc);
				} else {
					rada = sqdata.getTtheta(pina);
					radb = sqdata.getTtheta(pinb);
					radc = sqdata.getTtheta(pinc);
				}
				chia = branchGetChi(pina);
				chib = branchGetChi(pinb);
				// Chi values lie in 0..360. Shifting a neighbour down by 360 when it is more than
				// 180 above chia keeps both on the same branch, e.g. 2 and 359 become 2 and -1.
				if (chib-chia > ONEEIGHTY) chib -= THREESIXTY;
				chic = branchGetChi(pinc);
				if (chic-chia > ONEEIGHTY) chic -= THREESIXTY;
				// chib and chic may now be negative; branchedDelta keeps each
				//   difference within 180 degrees.

				deltaChiData = Math.hypot(branchedDelta(chia-chib), branchedDelta(chia-chic));
				// nChi and nRad are half-widths in polar cells; a pixel smaller than one cell
				// gives 0 and touches only its own cell.
				nChi = (int)Math.floor(deltaChiData/polarDeltaChi);
				deltaRadData = Math.hypot(rada-radb, rada-radc);
				nRad = (int)Math.floor(deltaRadData/polarDeltaRad);
				// Find the polar cell of this point, then spread its value over
				//   the cells covered by its neighbourhood.
				jRadCenter = polarImage.getDataJFromRad(rada);
				iChiCenter = polarImage.getDataIFromChi(chia);
				// Spread the value evenly over the covered cells
				double scaleFactor = (2*nChi+1)*(2*nRad+1);
				// Radial rows outside 0..size-1 are skipped, while chi columns wrap around modulo
				// size because chi is periodic.
				for (int jRad=jRadCenter-nRad; jRad <= jRadCenter+nRad; ++jRad)
					if (jRad >= 0) {
						if (jRad >= size) break;
						for (int iChi=iChiCenter-nChi; iChi <= iChiCenter+nChi; ++iChi) {
							int iiChi = iChi;
							while (iiChi < 0) iiChi += size;
							while (iiChi >= size) iiChi -= size;
							Point dataPoint = new Point(iiChi, jRad);
							float oldData;
							oldData = data.getPoint( dataPoint );
							data.putPoint(dataPoint, oldData + (float)(sqdata.getPoint(pina)/scaleFactor));
						}
					}
			}
		}
		endManip();
		cleanup();
		return data;
	}

	private double branchGetChi(Point2D p) {
		// Translate the chi value to the range 0 to 360.
		double chi;
		chi = Math.toDegrees(sqdata.getChi(p));
		if (chi < 0) chi += THREESIXTY;
		return chi;
	}

	/**
	 * Absolute angular difference on the circle, at most 180, e.g. 350 gives 10.
	 */
	private double branchedDelta(double dChi) {
		dChi = Math.abs(dChi);
		if (dChi < ONEEIGHTY) return dChi;
		return THREESIXTY-dChi;
	}


	// Filters
	//Gauss      exp(-x_rel^2)
	// Lorpow    1/(1+x_rel^6)
	// Hamming   sin(pi x_rel)^2

	/**
	 *  Compute fourier transform of the currrent raw data in SqFormat object.
	 */
	public MappedData getFtData(String filterType) {
		if (!testFileExists()) {
			cleanup();
			return null;
		}

		// we need a power of 2 size for the FFT
		int pow = 1;
		int newsize = 2;
		while (pow < 16 && newsize < size) {
			newsize*=2;
			++pow;
		}
		if (pow >= 16) {
			cleanup();
			return null;
		}
		
		// get filter array
		double filterVals[] = getFilter(filterType, newsize);

		FormatMaker fma = new FormatMaker(newsize, true);
		MappedData realData = fma.getNewData();
		MappedData imData = fma.getNewData();
		if (realData == null || imData == null) {
			cleanup();
			return null;
		}
		Point pin = new Point();
		startedManip();
		// Progress is split into seven equal bands, one per pass below; nstep selects the band.
		int numberOfSteps = 7;
		int nstep = 0;
		int dividedSize = newsize/numberOfSteps;
		// copy in the data and filter
		for (pin.y = 0;pin.y < newsize;++pin.y) {
			if (abortFlag) {
				cleanup();
				return null;
			}
			goingManip(nstep*dividedSize+pin.y/numberOfSteps, newsize);
			for (pin.x = 0;pin.x < newsize;++pin.x) {
				if (sqdata.isAllowedByMask(pin) == false) {
					realData.putPoint(pin, 0);
 
				} else if (pin.x < size && pin.y < size) {
					// Points beyond the original size are zero padding; the filter is applied
					// separately along x and y.
					realData.putPoint(pin, (float)(sqformat.getPoint(pin)*filterVals[pin.x]*filterVals[pin.y]));
				} else {
					realData.putPoint(pin, 0);
				}
				imData.putPoint(pin, 0);
			}
		}
		++nstep;


		// Working arrays for calculations
		float x[] = new float[newsize];
		float y[] = new float[newsize];
		// fft the rows
		for (pin.y = 0;pin.y < newsize;++pin.y) {
			if (abortFlag) {
				cleanup();
				return null;
			}
			goingManip(nstep*dividedSize+pin.y/numberOfSteps, newsize);
			for (pin.x = 0;pin.x < newsize;++pin.x) {
				x[pin.x] = realData.getPoint(pin);
				y[pin.x] = 0;
			}
			fft(1, pow, x, y);
			for (pin.x = 0;pin.x < newsize;++pin.x) {
				realData.putPoint(pin, x[pin.x]);
				imData.putPoint(pin, y[pin.x]);
			}
		}
		++nstep;


		int patchSize = realData.getPatchSize();
		// rotate the data for column-wise ffts
		MappedData rotRealData = fma.getNewData();
		MappedData rotImData = fma.getNewData();
		if (rotRealData == null || rotImData == null) {
			cleanup();
			return null;
		}
		Point p1 = new Point();
		Point p2 = new Point();
		for (int jj=0; jj<newsize; jj+=patchSize) {
			if (abortFlag) {
				cleanup();
				return null;
			}
			goingManip(nstep*dividedSize+jj/numberOfSteps, newsize);
			for (int ii=0; ii<newsize; ii+=patchSize) {
				for (p1.y = jj; p1.y<jj+patchSize && p1.y<newsize; ++p1.y)
					for (p1.x = ii; p1.x<ii+patchSize && p1.x<newsize; ++p1.x) {
						// rotation
						p2.setLocation(newsize-1-p1.y, p1.x);
						// Reads source p2 = (newsize-1-y, x); the later pass reads (y,
						// newsize-1-x), which undoes this.
						rotRealData.putPoint(p1, realData.getPoint(p2));
						rotImData.putPoint(p1, imData.getPoint(p2));
					}
			}
		}
		++nstep;

		// fft the rows of the rotated data
		for (pin.y = 0;pin.y < newsize;++pin.y) {
			if (abortFlag) {
				cleanup();
				return null;
			}
			goingManip(nstep*dividedSize+pin.y/numberOfSteps, newsize);
			for (pin.x = 0;pin.x < newsize;++pin.x) {
				x[pin.x] = rotRealData.getPoint(pin);
				y[pin.x] = rotImData.getPoint(pin);
			}
			fft(1, pow, x, y);
			for (pin.x = 0;pin.x < newsize;++pin.x) {
				rotRealData.putPoint(pin, x[pin.x]);
				rotImData.putPoint(pin, y[pin.x]);
			}
		}
		++nstep;

		// rotate back for display
		for (int jj=0; jj<newsize; jj+=patchSize) {
			if (abortFlag) {
				cleanup();
				return null;
			}
			goingManip(nstep*dividedSize+jj/numberOfSteps, newsize);
			for (int ii=0; ii<newsize; ii+=patchSize) {
				for (p1.y = jj; p1.y<jj+patchSize && p1.y<newsize; ++p1.y)
					for (p1.x = ii; p1.x<ii+patchSize && p1.x<newsize; ++p1.x) {
						// rotation
						p2.setLocation(p1.y, newsize-1-p1.x);
						realData.putPoint(p1, rotRealData.getPoint(p2));
						imData.putPoint(p1, rotImData.getPoint(p2));
					}
			}
		}
		++nstep;

		// power spectrum
		for (pin.y = 0;pin.y < newsize;++pin.y) {
			if (abortFlag) {
				cleanup();
				return null;
			}
			goingManip(nstep*dividedSize+pin.y/numberOfSteps, newsize);
			for (pin.x = 0;pin.x < newsize;++pin.x) {
				float r = realData.getPoint(pin);
				float im = imData.getPoint(pin);
				// The power spectrum goes into imData, which the shift below reads, so realData
				// can be overwritten there.
				imData.putPoint(pin, r*r+im*im);
			}
		} 
		++nstep;

		// shift so that zero is in the center
		Point pout = new Point();
		// Swaps quadrants so that zero frequency moves from (0,0) to (halfsize, halfsize).
		int halfsize = newsize/2;
		for (pin.y = 0;pin.y < newsize;++pin.y) {
			if (abortFlag) {
				cleanup();
				return null;
			}
			goingManip(nstep*dividedSize+pin.y/numberOfSteps, newsize);
			if (pin.y < halfsize) 
				pout.y = pin.y+halfsize;
			else
				pout.y = pin.y-halfsize;
			for (pin.x = 0;pin.x < newsize;++pin.x) {
				if (pin.x < halfsize) 
					pout.x = pin.x+halfsize;
				else
					pout.x = pin.x-halfsize;
				realData.putPoint(pout, imData.getPoint(pin));
			}
		} 
		endManip();
		cleanup();
		return realData;
	}

	/**
	 * Filters are evaluated over the original size only; entries size..newsize-1 are 0, so the
	 * padding stays zero. A name that matches none gives all ones, as "None" does.
	 */
	private double[] getFilter(String filterType, int newsize) {
		double v[] = new double[newsize];
		if (filterType.equals(hammingString)) {
			for (int i=0; i<size; ++i) {
				// 0 at both ends and 1 in the middle.
				double sinterm = Math.sin(i*Math.PI/(size-1));
				v[i] = sinterm*sinterm;
			}
		} else if (filterType.equals(lorpowString)) {
			for (int i=0; i<size; ++i) {
				// x runs from about -2 to 2; the weight is 1 at the center and 1/65 at the edges.
				double x = 4.*(i-size/2)/size;
				x *= x;
				v[i] = 1./(1+x*x*x);
			}
		} else if (filterType.equals(gaussString)) {
			for (int i=0; i<size; ++i) {
				// The weight is 1 at the center and exp(-4), about 0.018, at the edges.
				double x = 4.*(i-size/2)/size;
				v[i] = Math.exp(-x*x);
			}
		} else {
			for (int i=0; i<size; ++i) {
				v[i] = 1.;
			}
		}
		for (int i=size; i<newsize; ++i) v[i] = 0;
		return v;
	}

	/**
	 * In-place radix-2 transform of n = 2^m points. x and y hold the real and imaginary parts and
	 * need at least n entries. dir 1 is forward and divides by n, so getFtData's two passes scale
	 * by 1/newsize^2.
	 */
	private void fft(int dir, int m, float[] x, float[] y) {
		int n, i, i1, j, k, i2, l, l1, l2;
		float c1, c2, tx, ty, t1, t2, u1, u2, z;

		// Calculate the number of points
		n = 1;
		for (i = 0; i < m; i++)
			n *= 2;

		// Do the bit reversal
		i2 = n >> 1;
		j = 0;
		for (i = 0; i < n-1; i++) {
			if (i < j) {
				tx = x[i];
				ty = y[i];
				x[i] = x[j];
				y[i] = y[j];
				x[j] = tx;
				y[j] = ty;
			}
			k = i2;
			while (k <= j) {
				j -= k;
				k >>= 1;
			}
			j += k;
		}

		// Compute the FFT 
		c1 = -1.0f; 
		c2 = 0.0f;
		l2 = 1;
		for (l = 0; l < m; l++) {
			l1 = l2;
			l2 <<= 1;
			u1 = 1.0f; 
			u2 = 0.0f;
			for (j = 0; j < l1; j++) {
				for (i = j; i < n; i += l2) {
					i1 = i + l1;
					t1 = u1 * x[i1] - u2 * y[i1];
					t2 = u1 * y[i1] + u2 * x[i1];
					x[i1] = x[i] - t1; 
					y[i1] = y[i] - t2;
					x[i] += t1;
					y[i] += t2;
				}
				z =  u1 * c1 - u2 * c2;
				u2 = u1 * c2 + u2 * c1;
				u1 = z;
			}
			// Turns (c1, c2) into the cosine and sine of half the previous angle for the next
			// stage; the sign of c2 sets the direction.
			c2 = (float)Math.sqrt((1.0 - c1) / 2.0);
			if (dir == 1) 
				c2 = -c2;
			c1 = (float)Math.sqrt((1.0 + c1) / 2.0);
		}

		// Scaling for forward transform 
		if (dir == 1) {
			for (i = 0; i < n; i++) {
				x[i] /= n;
				y[i] /= n;
			}
		}
	}


	/**
	 *  Smooth the current data.
	 */
	public String smoothIt() {
		if (!testFileExists()) {
			cleanup();
			return badMessage(" Smooth");
		}
		sqdata.writeToBatch("SMOOTH");
		int np,sizeMOne;
		float sum, statsum;
		sizeMOne = size-1;
		startManip();
		if (!sqformat.convertToFloat()) {
			cleanup();
			return memoryErrorString;
		}
		// Keep a local pixel mask of the pixels that get a valid result,
		//   then use it to set the pixel mask in the SqData class.
		startedManip();
		Point p = new Point();
		// Rows are read into arrays one row ahead of the row being written, because results go
		// back into sqformat in place. The minus, current and plus arrays therefore always hold
		// unsmoothed values.
		float[] currentLine = getLine(0, size, false);
		float[] plusLine = getLine(1, size, false);
		float[] currentStatLine = getLine(0, size, true);
		float[] plusStatLine = getLine(1, size, true);
		boolean[] currentMaskLine = getMaskLine(0, size);
		boolean[] plusMaskLine = getMaskLine(1, size);
		boolean[] pixelMask = new boolean[size * size];
		boolean[] minusMaskLine;
		float[] minusLine;
		float[] minusStatLine;
		for (int j=0; j<size; ++j) {
			// update the values
			minusMaskLine = currentMaskLine;
			minusLine = currentLine;
			minusStatLine = currentStatLine;
			if (j > 0) {
				currentLine = plusLine;
				currentStatLine = plusStatLine;
				currentMaskLine = plusMaskLine;
			}
			// get the next values
			if (j < sizeMOne) {
				plusLine = getLine(j+1, size, false); 
				plusStatLine = getLine(j+1, size, true);
				plusMaskLine = getMaskLine(j+1, size);
			}

			for (int i=0; i<size; i++) {
				// Abort is checked per pixel here; rows already finished have been overwritten in
				// sqformat when it returns.
				if (abortFlag) {
					cleanup();
					return abortString;
				}
				np=0; sum=0; statsum=0;
				// onsite
				if (currentMaskLine[i]) {
					sum = currentLine[i];
					statsum = currentStatLine[i];
					++np;
				}
				// one up
				if (j > 0) {
					if (minusMaskLine[i]) {
						sum += minusLine[i];
						statsum += minusStatLine[i];
						++np;
					}
				}
				// one down
				if (j < sizeMOne) {
					if (plusMaskLine[i]) {
						sum += plusLine[i];
						statsum += plusStatLine[i];
						++np;
					}
				}
				// one left
				if (i > 0) {
					if (currentMaskLine[i-1]) {
						sum += currentLine[i-1];
						statsum += currentStatLine[i-1];
						++np;
					}
				}
				// one right
				if (i < sizeMOne) {
					if (currentMaskLine[i+1]) {
						sum += currentLine[i+1];
						statsum += currentStatLine[i+1];
						++np;
					}
				}
				p.setLocation(i, j);
				int pixelIndex = p.y*size+p.x;
				if (np > 0) {
					sqformat.putPoint(p,sum/np);
					sqformat.putStatPoint(p,statsum/(np*np));
					pixelMask[pixelIndex] = true;
				} else {
					sqformat.putPoint(p,0.f);
					sqformat.putStatPoint(p,0.f);
					pixelMask[pixelIndex] = false;
				}
			}
			goingManip(j, size);
		}
		// reset the pixel mask info in the data object
		sqdata.setNewPixelMask(pixelMask);
		endManip();
		cleanup();
		return "Data smoothed";
	}

	/**
	 *  Remove high pixels (cosmic ray hits) from the current data.
	 */
	public String deZing() {
		if (!testFileExists()) {
			cleanup();
			return badMessage(" De-Zing");
		}
		sqdata.writeToBatch("DEZING");
		int nbad = 0;
		int sizeMOne = size-1;
		startManip();
		if (!sqformat.convertToFloat()) {
			cleanup();
			return memoryErrorString;
		}
		startedManip();
		Point p = new Point();
		float[] minusLine;
		float[] currentLine = getLine(0, size, false);
		float[] plusLine = getLine(1, size, false);
		float[] minusStatLine = getLine(0, size, true);
		float[] currentStatLine = getLine(0, size, true);
		float[] plusStatLine = getLine(1, size, true);
		float fiveSigma; 
		// Border rows and columns are never tested or changed. As in smoothIt, the line arrays are
		// copies taken before writing, so a replaced pixel does not change its neighbours' tests.
		for (int j=1; j<sizeMOne; ++j) {
			// update the values
			minusLine = currentLine;
			currentLine = plusLine;
			minusStatLine = currentStatLine;
			currentStatLine = plusStatLine;
			// get the next values
			if (j < sizeMOne) {
				plusLine = getLine(j+1, size, false); 
				plusStatLine = getLine(j+1, size, true);
			}

			for (int i=1; i<sizeMOne; ++i) {
				fiveSigma = (float)sqformat.fiveSigma(currentLine[i]);
				// A pixel is replaced only if it exceeds the mean of every opposite pair of its
				// eight neighbours (horizontal, vertical and both diagonals) by more than
				// fiveSigma.
				if (zingOutRange(currentLine[i],currentLine[i-1],currentLine[i+1],fiveSigma) &&
				    zingOutRange(currentLine[i],minusLine[i],plusLine[i],fiveSigma) &&
				    zingOutRange(currentLine[i],minusLine[i-1],plusLine[i+1],fiveSigma) &&
				    zingOutRange(currentLine[i],minusLine[i+1],plusLine[i-1],fiveSigma)) {
					p.setLocation(i, j);
					// The replacement is the mean of the four nearest neighbours; their statistics
					// are summed and divided by 16, the count squared.
					sqformat.putPoint(p,(float)((currentLine[i-1]+currentLine[i+1]+
						minusLine[i]+plusLine[i])/4.));
					sqformat.putStatPoint(p,(float)((currentStatLine[i-1]+currentStatLine[i+1]+
						minusStatLine[i]+plusStatLine[i])/16.));
					nbad += 1;
				}
			}
			if (abortFlag) {
				cleanup();
				return abortString;
			}
			goingManip(j, size);
		}
		endManip();
		cleanup();
		return "De-zing removed "+nbad+" bad pixels";
	}

	private boolean zingOutRange(float val, float sval1, float sval2, float fiveSigma) {
		if (val - (sval1+sval2)/2.f > fiveSigma) return true;
		return false;
	}

	/**
	 *  Rotate the current data 90 degrees.
	 */
	public String rotate() {
		if (!testFileExists()) {
			cleanup();
			return badMessage(" Rotate");
		}
		sqdata.writeToBatch("ROTATE");
		startManip();
		FormatMaker fma = new FormatMaker(size, sqformat.isFloating());
		MappedData newdata = fma.getNewData();
		MappedData newstats = fma.getNewStatData();
		if (newdata == null) {
			cleanup();
			return memoryErrorString;
		}
		startedManip();
		Point p1 = new Point();
		Point p2 = new Point();
		// work patch by patch
		int patchSize = newdata.getPatchSize();
		for (int jj=0; jj<size; jj+=patchSize) {
			if (abortFlag) {
				cleanup();
				return abortString;
			}
			goingManip(jj, size);
			for (int ii=0; ii<size; ii+=patchSize) {
				for (p1.y = jj; p1.y<jj+patchSize && p1.y<size; ++p1.y)
					for (p1.x = ii; p1.x<ii+patchSize && p1.x<size; ++p1.x) {
						// The new point (x, y) takes old (size-1-y, x), so old (X, Y) lands at (Y,
						// size-1-X). The beam and zoom centers below follow the same mapping.
						p2.setLocation(size-1-p1.y, p1.x);
						newdata.putPoint(p1, sqformat.getPoint(p2));
						newstats.putPoint(p1, sqformat.getStatPoint(p2));
					}
			}
		}

		sqformat.replaceData(newdata,newstats,size,true);
		int oldXPad = sqformat.getXPad(); 
		int oldYPad = sqformat.getYPad(); 
		// The pads swap because x and y trade places.
		sqformat.replacePads(oldYPad,oldXPad);
		endManip();
		Point2D beamCenter = new Point2D.Double(sqdata.getBeamCen().getX(), sqdata.getBeamCen().getY());
		sqdata.setBeamCen(beamCenter.getY(), size-1.-beamCenter.getX());
		Point2D zoomCenter = new Point2D.Double(sqdata.getZoomCen().getX(), sqdata.getZoomCen().getY());
		sqdata.setZoomCen(zoomCenter.getY(), size-1.-zoomCenter.getX());
		// Keeps the azimuth at or below 180 after adding 90, e.g. 120 becomes 30.
		double azimuth = sqdata.getAzimuth()+90.;
		if (azimuth > 180) azimuth -= 180;
		sqdata.setAzimuth(azimuth);
		cleanup();
		return "Data rotated";
	}

	/**
	 *  Flip the current data.
	 */
	public String flipGeneral(boolean isHorizontal) {
		if (!testFileExists()) {
			cleanup();
			return badMessage(" Reflect");
		}
		startManip();
		Point p1 = new Point();
		Point p2 = new Point();
		int xmax = 0, ymax = 0;
		float oldval;
		// Only half the lines are visited, because each step swaps a point with its mirror;
		// visiting all of them would swap every pair back. With an odd size, the middle line maps
		// to itself.
		if (isHorizontal) {
			xmax = size/2;
			ymax = size;
		} else {
			xmax = size;
			ymax = size/2;
		}
		startedManip();
		for (p1.y = 0;p1.y < ymax;++p1.y) {
			if (abortFlag) {
				cleanup();
				return abortString;
			}
			goingManip(p1.y, ymax);
			for (p1.x = 0;p1.x < xmax;++p1.x) {
				oldval = sqformat.getPoint(p1);
				if (isHorizontal) 
					p2.setLocation(size-1-p1.x, p1.y);
				else 
					p2.setLocation(p1.x, size-1-p1.y);
				sqformat.putPoint(p1,sqformat.getPoint(p2));
				sqformat.putPoint(p2,oldval);
				oldval = sqformat.getStatPoint(p1);
				sqformat.putStatPoint(p1,sqformat.getStatPoint(p2));
				sqformat.putStatPoint(p2,oldval);
			}
		}
		endManip();
		Point2D beamCenter = new Point2D.Double(sqdata.getBeamCen().getX(), sqdata.getBeamCen().getY());
		Point2D zoomCenter = new Point2D.Double(sqdata.getZoomCen().getX(), sqdata.getZoomCen().getY());
		if (isHorizontal) {
			sqdata.setBeamCen(size-1.-beamCenter.getX(), beamCenter.getY());
			sqdata.setZoomCen(size-1.-zoomCenter.getX(), zoomCenter.getY());
		} else {
			sqdata.setBeamCen(beamCenter.getX(),size-1.-beamCenter.getY());
			sqdata.setZoomCen(zoomCenter.getX(),size-1.-zoomCenter.getY());
		} 
		cleanup();
		return "Data reflected";
	}

	/**
	 * Snapshots the current data and statistics. getDualPoint and getDualStatPoint read rows at or
	 * below Ycen from this copy, so it must exist before any interpolation.
	 */
	private void checkNeedCopy() {
		copyOfData = MappedData.getFileSwappedData(size, size, sqformat.isFloating());
		copyOfStatData = MappedData.getFileSwappedData(size, size, sqformat.isFloating());
		Point p = new Point();
		for (p.y=0; p.y<size; ++p.y)
			for (p.x=0; p.x<size; ++p.x) {
				copyOfData.putPoint(p,sqformat.getPoint(p));
				copyOfStatData.putPoint(p,sqformat.getStatPoint(p));
			}
	}

	/**
	 * Drops the file, data and progress references, so each DataMassager serves one operation.
	 * Every public method calls this on every exit, and a later call on the same object fails
	 * testFileExists because sqformat is null.
	 */
	private void cleanup() {
		sqformat = null;
		manipProgress = null;
		sqdata = null;
		if (copyOfData != null) copyOfData.cleanup();
		if (copyOfStatData != null) copyOfStatData.cleanup();
		copyOfData = null;
		copyOfStatData = null;
	}

	/**
	 *  Fold the current data over the x-center point into a new file,
	 *    and give feedback about the size it will be if the client
	 *    wants to cancel the operation.
	 */
	public int horizontalSymmetrySize() {
		size = sqformat.getSize();
		int newsize = getNewSymSize(sqdata.getBeamCen().getX());
		// Example: newsize 1000 reports 4.
		return newsize*newsize/250000;
	}

	/**
	 *  Fold the current data over the x-center point into a new file.
	 */
	public String horizontalSymmetry() {
		if (!testFileExists()) {
			cleanup();
			return badMessage(" Horizontal Symmetrize");
		}
		sqdata.writeToBatch("HORIZSYM");
		Xcen = sqdata.getBeamCen().getX();
		// the new size is twice the larger distance from Xcen to an edge
		//   of the original data
		int newsize = getNewSymSize(Xcen);
		startManip();
		FormatMaker fma = new FormatMaker(newsize, true);
		MappedData newdata = fma.getNewData();
		MappedData newstats = fma.getNewStatData();
		if (newdata == null) {
			cleanup();
			return memoryErrorString;
		}
		checkNeedCopy();
		// use the old center, the new center is half way
		startedManip();
		float countsum, sum, sumstatsq;
		float newval, tmp;
		// newval is the x coordinate in the original data that folds over
		//   to give the new point, left (-) and right (+) of Xcen
		int starty = (newsize-size)/2;
		int stopy = starty+size;
		int yorig;
		Point pout = new Point();
		goingManip(2*starty, newsize);
		int newHalfWay = newsize/2;
		boolean pixelMask[] = new boolean[newsize * newsize];
		for (pout.y=starty; pout.y<stopy; ++pout.y) {
			yorig = pout.y-starty;
			if (abortFlag) {
				cleanup();
				return abortString;
			}
			goingManip(pout.y, newsize);
			for (int i=0; i<newHalfWay; ++i) {
				countsum = 0; sum = 0; sumstatsq = 0;
				// Samples Xcen-i and Xcen+i, averages the allowed ones and writes the result to
				// both mirrored columns. Statistics add in quadrature and are divided by the
				// count.
				for (int isign = -1; isign<=1; isign+=2) {
					newval = (float)(Xcen+i*isign);
					// if the folded point is outside the original data, ignore it
					// remember that size is strictly outside the data, so Xcen=size
					// is not allowed
					if (newval < 0 || newval >= size) continue;
					if (valXMaskInterpolate(newval, yorig) == false) continue;
					++countsum;
					sum += valXinterpolate(newval, yorig, false);
					tmp = valXinterpolate(newval, yorig, true);
					sumstatsq += tmp*tmp;
				}
				if (countsum!=0) {
					sum /= countsum;
					// Example: two samples with statistics 3 and 4 give sqrt(25)/2 = 2.5.
					sumstatsq = (float)Math.sqrt(sumstatsq)/countsum;
					for (int isign = -1; isign<=1; isign+=2) {
						pout.x = newHalfWay+isign*i;
						if (pout.x < 0 || pout.x >=newsize) continue;
						newdata.putPoint(pout,sum);
						newstats.putPoint(pout,sumstatsq);
						pixelMask[pout.y*newsize + pout.x] = true;
					}
				} else {
					for (int isign = -1; isign<=1; isign+=2) {
						pout.x = newHalfWay+isign*i;
						if (pout.x < 0 || pout.x >= newsize) continue;
						pixelMask[pout.y*newsize + pout.x] = false;
					}
				}
			}

		}


		// replace the data and statistics
		sqformat.replaceData(newdata,newstats,newsize,true);

		// reset some private class variables
		// set the new data center to newsize/2
		double oldBeamY = sqdata.getBeamCen().getY();
		double oldzoomY = sqdata.getZoomCen().getY();
		sqdata.setDataCen(newHalfWay,newHalfWay);
		sqdata.setBeamCen(newHalfWay,oldBeamY+starty);

		// shift the zoom center into the new data
		sqdata.setZoomCen(newHalfWay,oldzoomY+starty);

		setRangeFromSize(newsize);
		// set the pixel mask info in the data object
		sqdata.setNewPixelMask(pixelMask);
		endManip();
		cleanup();
		return "Data folded for horizontal symmetry";
	}

	/**
	 *  Fold the current data over the y-center point into a new file,
	 *    and give feedback about the size it will be if the client
	 *    wants to cancel the operation.
	 */
	public int verticalSymmetrySize() {
		size = sqformat.getSize();
		int newsize = getNewSymSize(sqdata.getBeamCen().getY());
		return newsize*newsize/250000;
	}

	/**
	 *  Fold the current data over the y-center point into a new file.
	 */
	public String verticalSymmetry() {
		if (!testFileExists()) {
			cleanup();
			return badMessage(" Vertical Symmetrize");
		}
		sqdata.writeToBatch("VERTSYM");
		Ycen = sqdata.getBeamCen().getY();
		// the new size is twice the larger distance from Ycen to an edge
		//   of the original data
		int newsize = getNewSymSize(Ycen);
		startManip();
		FormatMaker fma = new FormatMaker(newsize, true);
		MappedData newdata = fma.getNewData();
		MappedData newstats = fma.getNewStatData();
		if (newdata == null) {
			cleanup();
			return memoryErrorString;
		}
		checkNeedCopy();
		// use the old center, the new center is half way
		startedManip();
		float countsum, sum, sumstatsq;
		float newval,tmp;
		int startx = (newsize-size)/2;
		int stopx = startx+size;
		// newval is the y coordinate in the original data that folds over
		//   to give the new point, below (-) and above (+) Ycen
		int xorig;
		Point pout = new Point();
		goingManip(2*startx, newsize);
		int newHalfWay = newsize/2;
		boolean pixelMask[] = new boolean[newsize * newsize];
		for (int j=0; j<newHalfWay; ++j) {
			if (abortFlag) {
				cleanup();
				return null;
			}
			goingManip(j, newsize);
			for (pout.x=startx; pout.x<stopx; ++pout.x) {
				xorig = pout.x-startx;
				countsum = 0; sum=0; sumstatsq = 0;
				// Samples Ycen-j and Ycen+j and writes their average to both mirrored rows, as the
				// horizontal fold does with columns.
				for (int jsign = -1; jsign<=1; jsign+=2) {
					newval = (float)(Ycen+jsign*j);
					if (newval < 0 || newval >= size) continue;
					if (valYMaskInterpolate(newval, xorig) == false) continue;
					++countsum;
					sum += valYinterpolate(newval, xorig, false);
					tmp = valYinterpolate(newval, xorig, true);
					sumstatsq += tmp*tmp;
				}
				if (countsum!=0) {
					sum /= countsum;
					sumstatsq = (float)Math.sqrt(sumstatsq)/countsum;
					for (int jsign = -1; jsign<=1; jsign+=2) {
						pout.y = newHalfWay + jsign*j;
						if (pout.y < 0 || pout.y >=newsize) continue;
						newdata.putPoint(pout,sum);
						newstats.putPoint(pout,sumstatsq);
						pixelMask[pout.y*newsize + pout.x] = true;
					}
				} else {
					for (int jsign = -1; jsign<=1; jsign+=2) {
						pout.y = newHalfWay + jsign*j;
						if (pout.y < 0 || pout.y >= newsize) continue;
						pixelMask[pout.y*newsize + pout.x] = false;
					}
				}
			}
		}

		// replace the data and statistics
		sqformat.replaceData(newdata,newstats,newsize,true);

		// reset some private class variables, set the new data center to newsize/2
		double oldBeamX = sqdata.getBeamCen().getX();
		double oldZoomX = sqdata.getZoomCen().getX();
		sqdata.setDataCen(newHalfWay,newHalfWay);
		sqdata.setBeamCen(oldBeamX+startx,newHalfWay);
		sqdata.setZoomCen(oldZoomX+startx,newHalfWay);
		endManip();
		setRangeFromSize(newsize);
		// reset the pixel mask info in the data object
		sqdata.setNewPixelMask(pixelMask);

		cleanup();
		return "Data folded for vertical symmetry";
	}

	/**
	 *  Fold the current data over the (x,y)-center point into a new file,
	 *    and give feedback about the size it will be if the client
	 *    wants to cancel the operation.
	 */
	public int inversionSymmetrySize() {
		size = sqformat.getSize();
		Ycen = sqdata.getBeamCen().getY();
		Xcen = sqdata.getBeamCen().getX();
		// size the new data from whichever of Xcen and Ycen is farther
		//   off center (|cen-size/2|)
		double biggerCen = Xcen;
		if (Math.abs(Ycen-size/2) > Math.abs(Xcen-size/2)) biggerCen = Ycen;
		int newsize = getNewSymSize(biggerCen);
		return newsize*newsize/250000;
	}

	/**
	 *  Fold the current data over the (x,y)-center point into a new file.
	 */
	public String inversionSymmetry() {
		if (!testFileExists()) {
			cleanup();
			return badMessage(" Inversion Symmetrize");
		}
		sqdata.writeToBatch("INVERTSYM");
		Ycen = sqdata.getBeamCen().getY();
		Xcen = sqdata.getBeamCen().getX();
		// size the new data from whichever of Xcen and Ycen is farther
		//   off center (|cen-size/2|)
		double biggerCen = Xcen;
		if (Math.abs(Ycen-size/2) > Math.abs(Xcen-size/2)) biggerCen = Ycen;
		int newsize = getNewSymSize(biggerCen);
		checkNeedCopy();
		startManip();
		FormatMaker fma = new FormatMaker(newsize, true);
		MappedData newdata = fma.getNewData();
		MappedData newstats = fma.getNewStatData();
		if (newdata == null) {
			cleanup();
			return memoryErrorString;
		}
		// use the old center, the new center is half way
		startedManip();
		float countsum, sum, sumstatsq;
		float newx,newy,tmp;
		int newHalfWay = newsize/2;
		boolean pixelMask[] = new boolean[newsize * newsize];
		countsum=0; sum=0; sumstatsq=0;
		newx=0; newy=0;  tmp=0;
		Point pout = new Point();
		for (int j=0; j<newHalfWay; ++j) {
			if (abortFlag) {
				cleanup();
				return null;
			}
			goingManip(j, newsize);
			for (int i=0; i<newHalfWay; ++i) {
				// Pairs (Xcen+i, Ycen+j*jsign) with its inversion partner (Xcen-i, Ycen-j*jsign),
				// and writes their average to both points mirrored about the new center.
				// Coordinates of exactly 0 are excluded along with out-of-range ones.
				for (int jsign = -1; jsign<=1; jsign+=2) {
					countsum=0; sum=0; sumstatsq=0;
					for (int isign = -1; isign<=1; isign+=2) {
						newx = (float)(Xcen+isign*i);
						newy = (float)(Ycen+isign*jsign*j);
						if (newx <= 0 || newy <= 0 || newx >= size || newy >= size) continue;
						if (valXYMaskInterpolate(newx, newy) == false) continue;
						++countsum;
						sum += valXYinterpolate(newx, newy, false);
						tmp = valXYinterpolate(newx, newy, true);
						sumstatsq += tmp*tmp;
					}
					if (countsum!=0) {
						sum /= countsum;
						sumstatsq = (float)Math.sqrt(sumstatsq)/countsum;
						for (int isign = -1; isign<=1; isign+=2) {
							pout.x = newHalfWay + i*isign;
							pout.y = newHalfWay + j*isign*jsign;
							newdata.putPoint(pout,sum);
							newstats.putPoint(pout,sumstatsq);
							pixelMask[pout.y*newsize + pout.x] = true;
						}
					} else {
						for (int isign = -1; isign<=1; isign+=2) {
							pout.x = newHalfWay + i*isign;
							pout.y = newHalfWay + j*isign*jsign;
							pixelMask[pout.y*newsize + pout.x] = false;
						}
					}

				}
			}

		}


		// replace the data and statistics
		sqformat.replaceData(newdata,newstats,newsize,true);

		// reset some private class variables
		// set the new data center to newsize/2
		sqdata.setDataCen(newHalfWay,newHalfWay);
		sqdata.setBeamCen(newHalfWay,newHalfWay);
		sqdata.setZoomCen(newHalfWay,newHalfWay);
		setRangeFromSize(newsize);
		// reset the pixel mask info in the data object
		sqdata.setNewPixelMask(pixelMask);
		endManip();
		cleanup();
		return "Data folded for inversion symmetry";
	}

	/**
	 * Returns twice the larger distance from oldCen to an edge, never less than size. Example:
	 * with size 1000, a center at 300 or at 700 gives 1400.
	 */
	private int getNewSymSize(double oldCen) {
		int moiety = size-(int)oldCen;
		// give new size only numbers larger than the old ones
		if (moiety < size/2) moiety = size-moiety;
		int newsize = 2*moiety;
		if (newsize < size) newsize = size;
		return newsize;
	}

	private boolean valXMaskInterpolate(float newnum, int yval) {
		// The neighbours are floor(n) and ceil(n+0.5), so high is always above low and can be two
		// apart: 3.2 gives 3 and 4, while 3.6 gives 3 and 5 with fraction 0.3.
		int lowxval = (int)Math.floor(newnum);
		int highxval = (int)Math.ceil(newnum+.5);
		return valMaskInterpolate(lowxval, yval, highxval, yval);
	}

	private boolean valYMaskInterpolate(float newnum, int xval) {
		int lowyval = (int)Math.floor(newnum);
		int highyval = (int)Math.ceil(newnum+.5);
		return valMaskInterpolate(xval, lowyval,xval,  highyval);
	}

	private boolean valXYMaskInterpolate(float newx, float newy) {
		int lowxval = (int)Math.floor(newx);
		int highxval = (int)Math.ceil(newx+.5);
		int lowyval = (int)Math.floor(newy);
		int highyval = (int)Math.ceil(newy+.5);
		if (valMaskInterpolate(lowxval, lowyval, lowxval, highyval) &&
		      valMaskInterpolate(highxval, lowyval, highxval, highyval)) return true;
		return false;
	}

	private float valXinterpolate(float newnum, int yval, boolean isStats) {
		int lowxval = (int)Math.floor(newnum);
		int highxval = (int)Math.ceil(newnum+.5);
		//compute average
		return valinterpolate(lowxval, yval,highxval,yval, 
			newnum,lowxval,highxval, isStats);
	}

	private float valYinterpolate(float newnum, int xval, boolean isStats) {
		int lowyval = (int)Math.floor(newnum);
		int highyval = (int)Math.ceil(newnum+.5);
		//compute average
		return valinterpolate(xval, lowyval,xval,highyval,
			newnum,lowyval,highyval, isStats);
	}

	private float valXYinterpolate(float newx, float newy, boolean isStats) {
		int lowxval = (int)Math.floor(newx);
		int highxval = (int)Math.ceil(newx+.5);
		int lowyval = (int)Math.floor(newy);
		int highyval = (int)Math.ceil(newy+.5);
		float xfrac,omxfrac,yfrac,omyfrac,sum;
		if (highxval > lowxval && highyval > lowyval) {
			xfrac = (newx-lowxval)/(highxval-lowxval);
			omxfrac = (float)(1.-xfrac);
			yfrac = (newy-lowyval)/(highyval-lowyval);
			omyfrac = (float)(1.-yfrac);
			sum = 0;
			if (isStats) {
				sum = omxfrac*omyfrac*getDualStatPoint(new Point(lowxval,lowyval));
				sum += omxfrac*yfrac*getDualStatPoint(new Point(lowxval,highyval));
				sum += xfrac*omyfrac*getDualStatPoint(new Point(highxval,lowyval));
				sum += xfrac*yfrac*getDualStatPoint(new Point(highxval,highyval));
			} else {
				sum = omxfrac*omyfrac*getDualPoint(new Point(lowxval,lowyval));
				sum += omxfrac*yfrac*getDualPoint(new Point(lowxval,highyval));
				sum += xfrac*omyfrac*getDualPoint(new Point(highxval,lowyval));
				sum += xfrac*yfrac*getDualPoint(new Point(highxval,highyval));
			}
			return sum;
		} else return 0;
	}

	private void setRangeFromSize(int newsize) {
		if (newsize <= 0 || size <= 0) return;
		// The Q range scales with the grid, e.g. 5 at size 1000 becomes 7 at newsize 1400.
		sqdata.setQRange(sqdata.getQRange()*newsize/size);
	}

	private float valinterpolate(int lowx, int lowy, int hix, int hiy,
		float newnum, int lownum, int highnum, boolean isStats) {
		if (highnum <= lownum) return 0;
		float frac = (newnum-lownum)/(highnum-lownum);
		float omfrac = (float)(1.-frac);
		float sum = 0;
		if (isStats) {
			sum = omfrac*getDualStatPoint(new Point(lowx,lowy)); 
			sum += frac*getDualStatPoint(new Point(hix,hiy));
		} else {
			sum += omfrac*getDualPoint(new Point(lowx,lowy)); 
			sum += frac*getDualPoint(new Point(hix,hiy));
		}
		return sum;
	}

	private boolean valMaskInterpolate(int lowx, int lowy, int hix, int hiy) {
		if (sqdata.isAllowedByMask(new Point(lowx,lowy)) == false) return false;
		if (sqdata.isAllowedByMask(new Point(hix,hiy)) == false) return false;
		return true;
	}

	/**
	 * Rows below Ycen come from the live data, others from the copy made by checkNeedCopy.
	 * horizontalSymmetry does not set Ycen, so the field keeps whatever value it had before.
	 */
	private float getDualPoint(Point p) {
		if (p.y < Ycen) return sqformat.getPoint(p);
		else return copyOfData.getPoint(p);
	}

	private float getDualStatPoint(Point p) {
		if (p.y < Ycen) return sqformat.getStatPoint(p);
		else return copyOfStatData.getPoint(p);
	}

	/**
	 * The size parameter shadows the field.
	 */
	private float[] getLine(int index, int size, boolean isStatLine) {
		float newline[] = new float[size];
		Point p = new Point();
		p.y = index;
		if (isStatLine) {
			p.x = 0;
			while (p.x < size) {
				newline[p.x] = sqformat.getStatPoint(p);
				++p.x;
			}
		} else {
			p.x = 0;
			while (p.x < size) {
				newline[p.x] = sqformat.getPoint(p);
				++p.x;
			}
		}
		return newline;
	}

	private boolean [] getMaskLine(int index, int size) {
		boolean newMaskLine[] = new boolean[size];
		Point p = new Point();
		p.y = index;
		p.x = 0;
		while (p.x < size) {
			newMaskLine[p.x] = sqdata.isAllowedByMask(p);
			++p.x;
		}
		return newMaskLine;
	}

	private void startManip() {
		setManipProgressVal(1);
	}

	private void startedManip() {
		setManipProgressVal(5);
	}

	/**
	 * Updates only every 50th index, mapping 0..maxindex onto 5..95, e.g. 500 of 1000 gives 50.
	 */
	private void goingManip(int index, int maxindex) {
		if (index%50 == 0) {
			setManipProgressVal(5 + (90*index)/maxindex);
		}
	}


	private void endManip() {
		setManipProgressVal(100);
	}

	private void setManipProgressVal(int v) {
		if (manipProgress != null) manipProgress.setValue(v);
	}

}
