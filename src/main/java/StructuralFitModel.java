// StructuralFitModel
// Class for common functions of all structural fit models.

public abstract class StructuralFitModel extends fitModel {
	/**
	 * PI matches Math.PI to double precision; PIOVERTWO is the limit that si uses in its
	 * asymptotic branch.
	 */
	public static final double PI = 3.141592653589793;
	public static final double PIOVERTWO = 1.5707963267948966;
	public static final double PIOVERSIX = 0.5235987755982988;
	public static final double PIOVERTHREE = 1.0471975511965976;
	public static final double SQPIOLNTWO = 2.128934039;
	public static final double SQPI = 1.772453851;
	public static final double SQTWO = 1.414213562;
	/**
	 * hermitex and hermitew each hold NHERMITE entries and are paired by index, so any change must
	 * keep both lengths equal to NHERMITE.
	 */
	public static final int NHERMITE = 5;	// For Hermite gaussian fit
	public static final double hermitex[] = { 0.342901327223705, 1.036610829789514, 1.756683649299882, 2.53273167423279, 3.436159118837738 };
	public static final double hermitew[] = { 0.6108626337353, 0.2401386110823, 0.03387439445548, 0.001343645746781, 7.640432885233e-6 };
	public static final double TENTOTHEMINUSTWELVE = 1.e-12;
	public static final double VERYSMALL = 1.e-20;
	public static final double PRETTYSMALL = 1.e-5;
	public static final double VERYBIG = 1.e20;
	public static final double GAUSSIANSMALL = 1.e-10;
	public static final double SQLN2 = 0.8325546112;
	
	// Define Gaussian function
	public static double gaussian (double x, double amp, double pos, double delta) {
		// Returns 0 for a width under GAUSSIANSMALL or a centre beyond 1e15, which also keeps the
		// division in arg finite.
		double modl = 0.;
		if ((Math.abs(delta) < GAUSSIANSMALL) || (Math.abs(pos) > 1.e15))
			modl = 0.;
		else {
			// Scaling by SQLN2, the square root of ln 2, makes delta the half width at half
			// maximum: at x = pos + delta, arg squared is ln 2 and the result is amp/2. The sign
			// of delta drops out when arg is squared.
			double arg = (x-pos)*SQLN2/delta;
			// Beyond |arg| = 7 the factor exp(-49), about 5e-22, is negligible, so the exponential
			// is skipped and 0 returned.
			if ((amp == 0.) || (Math.abs(arg) > 7.)) modl = 0.;
			else modl = amp * Math.exp(-arg*arg);
		}
		return modl;
	}
	
	// Define Lorentzian function
	public static double lorentzian (double x, double amp, double pos, double kappa) {
		double modl=0., kk, qq;
		// kappa is the half width at half maximum: at x = pos + kappa the result is amp·k²/(2k²) =
		// amp/2, and at x = pos it is amp. Zero amplitude, a near-zero kappa or an extreme centre
		// give 0.
		if ((amp == 0.) || (Math.abs(kappa) < 1.e-15) || (Math.abs(pos) > 1.e15)) modl = 0.;
		else {
			qq = x - pos;
			kk = kappa*kappa;
			modl = amp*kk/(qq*qq + kk);
		}
		return modl;
	}
	
	// ===========================================================================
	
	// Function : calcStandardIntenEb
	// Purpose  : Calculate error bar on intensity, if standard deviation is known
	// Parameters passed:
	//   fitParam intenfar  - Pointer to intensity parameter	
	//   fitParam ampfar    - Pointer to amplitude parameter
	//   fitParam widfar    - Pointer to width parameter
	//   double stderr      - Standard error from covariance matrix
	// Uses available parameter information to calculate intensity error bar

	public static void calcStandardIntenEb(fitParameter intenfar, 
			fitParameter ampfar, fitParameter widfar, double scaleFactor, double stderr) {
		double eb;

		// peakErrorBar returns -1 when it cannot form an error bar, and only a positive result is
		// kept. It is stored as stderr/eb, so dividing stderr by psa, as peakErrorBar does for its
		// inputs, recovers eb; otherwise pfit is cleared and psa left unchanged.
		eb = peakErrorBar(ampfar,widfar,scaleFactor,stderr);
		if (eb > 0.) {
			intenfar.psa = stderr/eb;
			intenfar.pfit = true;
		}
		else intenfar.pfit = false;
	}

	// ===========================================================================
	
	// Function : peakErrorBar
	// Purpose  : Calculate error bar on peak intensity
	// Parameters passed:
	//   fitParam ampfar    - Pointer to amplitude parameter
	//   fitParam widfar    - Pointer to width parameter (dimension L, not sigma)
	//   double   stderr    - Standard error from covariance matrix

	public static double peakErrorBar(fitParameter ampfar, 
			fitParameter widfar, double scaleFactor, double stderr) {
		
		double eb, amperr, widerr, intensity;
		// -1 is the failure value; callers test for eb > 0.
		if ((!ampfar.pfit) && (!widfar.pfit)) return -1.;
		amperr = 0.;
		widerr = 0.;
		// Each parameter's absolute error is stderr divided by its psa, the same convention
		// calcStandardIntenEb writes; an unfitted parameter or one with psa ≤ 0 contributes no
		// error.
		if (ampfar.pfit && (ampfar.psa > 0.)) amperr = stderr/ampfar.psa;
		if (widfar.pfit && (widfar.psa > 0.)) widerr = stderr/widfar.psa;
		// Intensity is the product of amplitude, absolute width and scale; a negative amplitude
		// makes it, and so eb, negative, which calcStandardIntenEb treats like failure.
		intensity = ampfar.pb * Math.abs(widfar.pb)*scaleFactor;
		if (Math.abs(intensity) < VERYSMALL) return -1.;
		// Absolute errors become relative ones and are added in quadrature. Example: amp 10 with
		// error 1 and width 2 with error 0.2, scale 1, give intensity 20 and eb = 20·sqrt(0.01 +
		// 0.01) ≈ 2.83.
		if ((amperr > 0.) && (Math.abs(ampfar.pb) > VERYSMALL)) amperr = amperr/ampfar.pb;
		if ((widerr > 0.) && (Math.abs(widfar.pb) > VERYSMALL)) widerr = widerr/widfar.pb;
		eb = intensity * Math.sqrt(amperr*amperr + widerr*widerr);
		return eb;
	}
	
	// Function sinXOverX

	public static double sinXOverX(double x) {
		// Near 0 the quotient would be 0/0, so the series 1 - x²/6 is used; the next term, x⁴/120,
		// is below 1e-22 there.
		if (Math.abs(x) < PRETTYSMALL) return ((1. - x*x/6.));
		else return (Math.sin(x)/x);
	}
	
	// Table of Si(x)/x, starting at x = SIXLOWLIMIT in steps of SIXINCREMENT
	private static final double SIXLOWLIMIT = .5;
	private static final double SIXINCREMENT = .05;
	private static final double siXOverXValues[] = { 0.986214836, 0.9833461729, 0.9802146827, 0.9768231602, 0.9731746273,
		0.9692723296, 0.9651197319, 0.9607205144, 0.9560785674, 0.9511979874, 0.9460830704, 0.9407383079,
		0.9351683809, 0.929378153, 0.9233726658, 0.9171571328, 0.91073693, 0.9041175933, 0.8973048093, 0.8903044069,
		0.883122354, 0.8757647471, 0.8682378038, 0.860547857, 0.8527013471, 0.8447048109, 0.8365648778, 0.82828826,
		0.8198817442, 0.8113521831, 0.8027064885, 0.7939516224, 0.7850945886, 0.7761424251, 0.7671021941,
		0.7579809769, 0.7487858617, 0.7395239391, 0.7302022921, 0.7208279873, 0.7114080692, 0.7019495506,
		0.6924594042, 0.6829445566, 0.67341188, 0.6638681847, 0.6543202104, 0.6447746214, 0.6352379983,
		0.6257168298, 0.6162175093, 0.6067463246, 0.5973094542, 0.5879129594, 0.5785627803, 0.5692647277,
		0.5600244797, 0.5508475743, 0.5417394068, 0.5327052226, 0.523750114, 0.5148790152, 0.5060966989,
		0.4974077715, 0.4888166705, 0.4803276605, 0.4719448303, 0.4636720901, 0.4555131692, 0.4474716139,
		0.4395507848, 0.4317538553, 0.4240838112, 0.4165434484, 0.4091353724, 0.4018619974, 0.3947255467,
		0.3877280522, 0.3808713543, 0.3741571034, 0.3675867587, 0.3611615916, 0.3548826854, 0.3487509366,
		0.3427670579, 0.3369315789, 0.3312448496, 0.3257070414, 0.3203181506, 0.3150780016, 0.309986249,
		0.3050423818, 0.3002457265, 0.2955954505, 0.2910905667, 0.286729937, 0.2825122762, 0.2784361574,
		0.2745000154, 0.2707021519, 0.2670407405, 0.2635138308, 0.2601193545, 0.256855129, 0.2537188647,
		0.250708168, 0.2478205486, 0.2450534239, 0.2424041244, 0.2398699002, 0.2374479252, 0.2351353043,
		0.2329290775, 0.230826227, 0.2288236813, 0.2269183222, 0.2251069897, 0.2233864877, 0.2217535897,
		0.2202050443, 0.2187375806, 0.2173479137, 0.2160327498, 0.2147887917, 0.213612744, 0.2125013184,
		0.2114512376, 0.210459242, 0.2095220932, 0.2086365784, 0.2077995163, 0.2070077603, 0.2062582034,
		0.205547782, 0.2048734799, 0.2042323327, 0.2036214308, 0.2030379231, 0.2024790207, 0.2019419996,
		0.2014242041, 0.2009230497, 0.2004360251, 0.1999606961, 0.1994947062, 0.1990357803, 0.1985817254,
		0.1981304335, 0.1976798823, 0.1972281374, 0.1967733528, 0.1963137724, 0.1958477311, 0.1953736551,
		0.1948900623, 0.1943955632, 0.1938888605, 0.1933687497, 0.1928341187, 0.192283947, 0.1917173059,
		0.1911333574, 0.1905313541, 0.1899106371, 0.1892706357, 0.1886108663, 0.1879309302, 0.1872305131,
		0.1865093826, 0.1857673869, 0.1850044529, 0.1842205839, 0.1834158578, 0.1825904248, 0.1817445052,
		0.1808783868, 0.1799924224, 0.1790870276, 0.178162678, 0.177219906, 0.1762592992, 0.1752814963,
		0.1742871854, 0.1732771002, 0.1722520175, 0.1712127544, 0.170160165, 0.1690951376, 0.1680185916,
		0.1669314746, 0.1658347594, 0.1647294409, 0.1636165333, 0.1624970669, 0.1613720853, 0.1602426427,
		0.1591098008, 0.1579746258, 0.1568381862, 0.1557015497, 0.1545657803, 0.1534319361, 0.1523010668,
		0.1511742109, 0.1500523934, 0.1489366235, 0.1478278928, 0.1467271722, 0.1456354106, 0.1445535327,
		0.143482437, 0.1424229941, 0.141376045, 0.1403423994, 0.1393228344, 0.1383180928, 0.1373288822,
		0.1363558734, 0.1353996995, 0.1344609548, 0.1335401945, 0.1326379329, 0.1317546435, 0.1308907583,
		0.1300466672, 0.1292227178, 0.1284192148, 0.1276364207, 0.1268745545, 0.126133793, 0.1254142702,
		0.1247160775, 0.1240392649, 0.1233838402, 0.1227497706, 0.1221369826, 0.1215453632, 0.1209747603,
		0.1204249837, 0.1198958062, 0.1193869642, 0.1188981592, 0.1184290587, 0.1179792975, 0.1175484788,
		0.1171361758, 0.1167419327, 0.1163652663, 0.1160056678, 0.1156626036, 0.1153355172, 0.1150238308,
		0.114726947, 0.11444425, 0.1141751075, 0.1139188725, 0.1136748844, 0.1134424716, 0.113220952, 0.1130096358,
		0.1128078261, 0.1126148217, 0.1124299177, 0.1122524078, 0.1120815855, 0.1119167463, 0.1117571883,
		0.1116022146, 0.1114511345, 0.111303265, 0.1111579321, 0.1110144725, 0.1108722344, 0.1107305795,
		0.1105888839, 0.1104465392, 0.1103029539, 0.1101575544, 0.1100097861, 0.1098591142, 0.109705025,
		0.1095470263, 0.1093846487, 0.109217446, 0.1090449961, 0.1088669014, 0.1086827895, 0.1084923137,
		0.1082951534, 0.1080910145, 0.1078796296, 0.1076607581, 0.107434187, 0.10719973, 0.1069572283, 0.1067065504,
		0.1064475919, 0.1061802752, 0.1059045498, 0.1056203915, 0.105327802, 0.1050268093, 0.1047174663,
		0.104399851, 0.1040740654, 0.1037402353, 0.1033985096, 0.1030490593, 0.1026920772, 0.1023277769,
		0.1019563918, 0.1015781745, 0.101193396, 0.1008023446, 0.1004053247, 0.1000026563, 0.09959467393,
		0.0991817252, 0.0987641703, 0.09834238055, 0.09791673758, 0.09748763196, 0.09705546247, 0.09662063483,
		0.09618356048, 0.09574465564, 0.09530434018, 0.09486303656, 0.09442116864, 0.09397916065, 0.09353743624,
		0.09309641718, 0.09265652263, 0.09221816787, 0.09178176343, 0.09134771414, 0.09091641809, 0.09048826576,
		0.09006363925, 0.08964291117, 0.089226444, 0.08881458929, 0.08840768676, 0.08800606385, 0.08761003463,
		0.08721989966, 0.08683594494, 0.08645844162, 0.08608764531, 0.08572379582, 0.0853671165, 0.08501781391,
		0.08467607768, 0.08434207989, 0.08401597494, 0.08369789962, 0.08338797246, 0.0830862939, 0.0827929462,
		0.08250799344, 0.08223148146, 0.08196343779, 0.0817038721, 0.08145277598, 0.08121012348, 0.08097587093,
		0.08074995766, 0.08053230594, 0.08032282143, 0.08012139367, 0.07992789642, 0.07974218803, 0.07956411215,
		0.07939349791, 0.07923016073, 0.07907390286, 0.07892451383, 0.07878177121, 0.07864544124, 0.07851527928,
		0.07839103097, 0.07827243243, 0.07815921117, 0.07805108697, 0.07794777244, 0.07784897367, 0.07775439136,
		0.07766372126, 0.07757665497, 0.07749288095, 0.07741208505 };
	
	// Sine integral divided by x, Si(|x|)/|x|
	public static double si(double xx) {
		double xsquared,x,deltaX;
		int n,index;
		double lastterm = 0.;
		double nextterm = 0.;
	
		// Si(x)/x is even in x, so only |x| matters.
		x = Math.abs(xx);
		xsquared = x*x;
		deltaX = x - SIXLOWLIMIT;
		// Inside the table the result is interpolated linearly between two neighbouring entries;
		// index must stay below length-1 so that index+1 exists. Example: x = 0.52 gives index 0,
		// fraction 0.4 and 0.6·0.986214836 + 0.4·0.9833461729 ≈ 0.98507.
		index = (int)Math.floor(deltaX/SIXINCREMENT);
		if ((index >= 0) && (index < siXOverXValues.length-1)) {
				double fraction = (deltaX - index*SIXINCREMENT)/SIXINCREMENT;
				return (fraction*siXOverXValues[index+1] + (1.-fraction)*siXOverXValues[index]);
		}
		
		// Here index was negative. Sums Si(x)/x = Σ (-x²)^k / ((2k+1)(2k+1)!) for k = 0 to 5;
		// jjfact holds (2k+1)(2k+1)! for k = 1 to 5, and lastterm carries (-x²)^k.
		if (x < .5) {	// Use power series for small x
			double jjfact[] = { 18., 600., 35280., 3265920., 439084800. };
			lastterm = 1.;
			nextterm = 0.;
			int N = 2;
			double sum = lastterm;	// First term
			for (n = N; n < 7; n++) {
				nextterm = -lastterm*xsquared;
				sum += nextterm/jjfact[n-2];
				lastterm = nextterm;
			}
			return sum;
		}
		
// Otherwise use asymptotic expansion of the sine and cosine terms
		double jsfact[] = { 6., 120., 5040., 362880., 39916800., 6227020800. };
		lastterm = 1./x;
		nextterm = 0.;
		int N = 1;
		double sinsum = lastterm;	// First term
		for (n = N+1; n < 8; n++) {
			nextterm = -lastterm/xsquared;
			sinsum += jsfact[n-2]*nextterm;
			lastterm = nextterm;
		}
		
		double jcfact[] = { 2., 24., 720., 40320., 3628800., 479001600., 87178291200. };
		sinsum *= Math.sin(x)/x;
		lastterm = 1.;
		double cossum = 1.;	// Again initialize sum to first term
		for (n = 1; n < 8; n++) {
			nextterm = -lastterm/xsquared;
			cossum += jcfact[n-1]*nextterm;
			lastterm = nextterm;
		}
		cossum *= Math.cos(x)/x;
		// Both sums are subtracted from π/2 to give Si(x), then divided by x like the other
		// branches.
		return (PIOVERTWO - sinsum - cossum)/x;		
	}
	
	// Returns the volume of a sphere of radius r

	public double getSphereVolume(double r) {
		return (4.*PI*r*r*r/3.);
	}
	
	// FUNCTION : rayleigh
	// Rayleigh function calculates the form factor of a sphere in the
	// Rayleigh-Gans approximation to second order in (m-1)

	public static double rayleigh (double u) {
		double val = 0.;
		
		// For |u| < 1e-5 the exact form cancels badly, so its expansion 1 - u²/10 is used; the
		// result tends to 1 as u goes to 0.
		if (Math.abs(u) < 1.e-5) val = 1. - .1*u*u;
		else val = 3. * (Math.sin(u) - u*Math.cos(u)) / (u*u*u);
		return val;
	}
	
	// FUNCTION : rayleigh2
	// Returns square of Rayleigh function

	public static double rayleigh2 (double u) {
		double  val = rayleigh(u);
		return (val*val);
	}

	//   Function : percusYevick
	//   Purpose  : Return percus-Yevick structure factor
	public static double percusYevick(double q, double r, double eta) 
	{
		double alpha, beta, gama;
		double kappa;
		// A radius ≤ 0 or an eta outside [0, 1) returns 0. rho is eta divided by one sphere's
		// volume, so rho·π·d³ works out to 6·eta.
		if ((r <= 0.) || (eta < 0.) || (eta >= 1.)) return 0.;
		final double d = 2. * r;
		final double rho = 3. * eta/(4.*PI*r*r*r);
		final double onePlusTwoEtaSquared = 1. + 2.*eta;
		double onePlusTwoEtaFullSquared = onePlusTwoEtaSquared*onePlusTwoEtaSquared;
		double oneMinusEtaFourth = 1. - eta;
		oneMinusEtaFourth = oneMinusEtaFourth * oneMinusEtaFourth * oneMinusEtaFourth * oneMinusEtaFourth;
		double onePlusHalfEtaSquared = 1. + eta/2.;
		onePlusHalfEtaSquared *= onePlusHalfEtaSquared;
		// alpha, beta and gama are built from (1+2η)², (1+η/2)² and (1-η)⁴; at eta = 0 they are 1,
		// 0 and 0.
		alpha = onePlusTwoEtaFullSquared/oneMinusEtaFourth;
		beta = -6. * eta * onePlusHalfEtaSquared/oneMinusEtaFourth;
		gama = eta/2. * alpha;
		double qd = q*d;
		final double dCubedPi =  PI * d*d*d;
		// At qd near 0 the general form divides by (qd)⁶, so its limit is returned in closed form.
		if (Math.abs(qd) < 1.e-10) return 3./(3. + rho*dCubedPi*(2.*gama + 4.*alpha + 3.*beta));
		double qdSquared = qd*qd;
		double qdFourth = qdSquared*qdSquared;
		double qdCubed = qd*qdSquared;
		kappa = 2.*beta*qdSquared - 24.*gama;								// CONSTANT TERM
		kappa += Math.cos(qd) * (24.*gama - qdSquared*(2.*beta + 12.*gama) 	// COS(qd) TERM
		        + qdFourth * (alpha + beta + gama));
		kappa += Math.sin(qd) * (24.*gama*qd - qdCubed*(alpha + 2.*beta + 4.*gama));	 // SIN(QD) TERM
		// The bracket is scaled by 4·π·d³·rho/(qd)⁶, which is 24·eta/(qd)⁶, and the structure
		// factor is 1/(1 - kappa). At eta = 0, kappa is 0, so the result is 1 for every q.
		kappa *= 4.*  dCubedPi * rho / qdCubed / qdCubed;
		kappa = 1. - kappa;
		// A non-positive denominator returns 0 rather than a negative or infinite value.
		if (kappa <= 0.) return 0.;
		else return 1./kappa;
	}
	
	/**
	 * Interpolates depList against indList at val, using only as many entries as the shorter array
	 * has; null or empty tables give 0. Example: indList {0, 10}, depList {1, 3}: val 2.5 gives
	 * 1.5, and val 12 gives the end value 3.
	 */
	protected double lookup(double[] indList, double[] depList, double val) {
		int ntable;
		if ((indList == null) || (depList == null)) return 0.;
		ntable = indList.length;
		if (depList.length < ntable) ntable = depList.length;
		if (ntable <= 0) return 0.;
		// The copy limits the endpoint checks to the first ntable entries, so the index that
		// getExtremeIndex returns is always valid in depList.
		double[] ind = (ntable < indList.length) ? java.util.Arrays.copyOf(indList, ntable) : indList;
		// A val not strictly between the endpoints, including one equal to an endpoint, takes the
		// dependent value of the nearer end.
		if (!arrayContains(val,ind)) {
			int	 jj = getExtremeIndex(val,ind);
			return depList[jj];
		}
		// The scan expects indList in ascending order; the first segment whose ends bracket val is
		// used.
		for (int j = 0; j < ntable - 1; j++) {
			if ((val < indList[j]) || (val > indList[j+1])) continue;
			double value = 0.;
			try {
				value = depList[j] + (depList[j+1]-depList[j])*(val-indList[j])
					/ (indList[j+1]-indList[j]);
				return value;
			}
			catch (ArithmeticException e) {
			}
		}
		return 0.;
	}
	
	/**
	 * Checks only the first and last elements, so it works for either sort order; equality with an
	 * end, a null array or an empty array gives false.
	 */
	protected boolean arrayContains(double value, double[] array) {
		if (array == null) return false;
		if (array.length <= 0) return false;
		double v1 = array[0];
		double v2 = array[array.length-1];
		if (((value > v1) && (value < v2)) || ((value < v1) && (value > v2))) return true;
		else return false;		
	}
	
	/**
	 * Returns the index of the end nearer to value; a tie goes to the last index, and a null or
	 * empty array gives 0.
	 */
	protected int getExtremeIndex(double value, double[] array) {
		if (array == null) return 0;
		if (array.length <= 0) return 0;
		double v1 = array[0];
		double v2 = array[array.length-1];
		if (Math.abs(value-v1) < Math.abs(value - v2)) return 0;
		else return (array.length-1); 
	}
}
