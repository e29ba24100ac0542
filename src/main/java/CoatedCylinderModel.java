/**
 * Fit model for a core cylinder with a side coating shell and two end caps, each with its own
 * density contrast. model reads the 14 fit parameters and stores every length as a ratio to the
 * core radius in fields, and then calls rawModel. bareIntegrationFunction turns a core qR value
 * into scaled q-lengths, and it must only run after model has set those ratios.
 * integrationFunction uses those fields to give the squared summed amplitude at one orientation
 * angle theta. Expressing each size relative to the core radius lets the core radius dispersion
 * scale every part together.
 */
class CoatedCylinderModel extends GenericCylinder {

	static final int NMAX = 14;

	/**
	 * q-scaled sizes written by bareIntegrationFunction and read by integrationFunction.
	 */
	private double qrcore, qhcore, qrside, qhside, qrcapa, qtcapa, qrcapb, qtcapb;

	private double coreHRRatio = 1.0;

	private double sideRRatio = 1.0;

	private double sideHRatio = 1.0;

	private double capaRRatio = 1.0;

	private double capaHRatio = 1.0;

	private double capbRRatio = 1.0;

	private double capbHRatio = 1.0;

	private double rhoSide;

	private double rhoCapa;

	private double rhoCapb;

	private double rhoCore;

	public CoatedCylinderModel() {
		nmax = NMAX;
		fpar = new fitParameter[nmax];
		for (int i = 0; i < nmax; ++i) {
			fpar[i] = new fitParameter();
		}
		fpar[0].initialize(this, "Ampl", "Amplitude Parameter", false);
		String ofCoreCylinder = " of Core Cylinder";
		String density = "Density";
		String asFraction = " (=rho-rhosolvent), cannot vary Ampl and all densities at once";
		fpar[1].initialize(this, "Rcore", "Core" + ofCoreCylinder, false);
		fpar[2].initialize(this, "Hcore", "Height"
				+ ofCoreCylinder, false);
		fpar[3].initialize(this, "Rhocore", density + ofCoreCylinder
				+ asFraction, false);
		String ofSideCoating = " of Side Coating";
		fpar[4].initialize(this, "Tside", "Thickness" + ofSideCoating,
				false);
		String ifnegative = " (if negative, ";
		fpar[5].initialize(this, "Hside", "Height" + ofSideCoating
				+ ifnegative + "height=core height)", false);
		fpar[6].initialize(this, "Rhoside", density + ofSideCoating
				+ asFraction, false);
		String ofFirstCap = " of First Cap";
		fpar[7].initialize(this, "TcapA", "Thickness" + ofFirstCap, false);
		fpar[8].initialize(this, "RcapA", "Radius" + ofFirstCap
				+ ifnegative + "radius=core radius)", false);
		fpar[9].initialize(this, "RhocapA", density + ofFirstCap
				+ asFraction, false);
		String ofSecondCap = " of Second Cap";
		fpar[10].initialize(this, "TcapB", "Thickness" + ofSecondCap,
				false);
		fpar[11].initialize(this, "RcapB", "Radius" + ofSecondCap
				+ ifnegative + "radius=core radius)", false);
		fpar[12].initialize(this, "RhocapB", density + ofSecondCap
				+ asFraction, false);
		fpar[13].initialize(this, "Dispersion",
				"Dispersion of Core Radius (others proportional)", false);

		modelName = "Coated Cylinder";
		shortModelName = "CCyl";

	} // end CoatedCylinderModel()

	/**
	 * The model is the amplitude times the square of a sum of density terms, so scaling all four
	 * densities by c and the amplitude by 1/c² leaves it unchanged. Fitting all five therefore has
	 * no unique answer.
	 */
	public boolean badSimultaneousVariedParameters() {
		if (fpar[0].pfit && fpar[3].pfit && fpar[6].pfit && fpar[9].pfit
				&& fpar[12].pfit) {
			return true;
		}
		return false;
	} // end badSimultaneousvariedParameters

	public String getSimultaneousParameterExplanation() {
		return "Cannot simultaneously fit amplitude and all densities, at least one must be fixed";
	} // end getSimultaneousParameterExplanation

	public double model(dataPoint dp, boolean deriv) {
		double modl = 0.0;
		double x = dp.x;
		if (useQForIndependent) {
			x = dp.q;
		}
		qToUse = x;
		radiusForDispersion = fpar[1].pb;
		// A near-zero core radius sets dp.m to 0 and returns 0.
		if (radiusForDispersion <= 1e-20) {
			dp.m = 0.0;
			return 0.0;
		}
		// For example, Rcore 20 and Hcore 40 give a height ratio of 2.0, and Tside 2 gives a side
		// radius ratio of 1.1.
		coreHRRatio = fpar[2].pb / radiusForDispersion;
		sideRRatio = 1.0 + fpar[4].pb / radiusForDispersion;
		rhoCore = fpar[3].pb;
		// A negative Hside reuses the core height ratio, and a negative cap radius below gives a
		// ratio of 1, meaning the core radius.
		if (fpar[5].pb < 0.0) {
			sideHRatio = coreHRRatio;
		} else {
			sideHRatio = fpar[5].pb / radiusForDispersion;
		}
		rhoSide = fpar[6].pb;
		capaHRatio = fpar[7].pb / radiusForDispersion;
		if (fpar[8].pb < 0.0) {
			capaRRatio = 1.0;
		} else {
			capaRRatio = fpar[8].pb / radiusForDispersion;
		}
		rhoCapa = fpar[9].pb;
		capbHRatio = fpar[10].pb / radiusForDispersion;
		if (fpar[11].pb < 0.0) {
			capbRRatio = 1.0;
		} else {
			capbRRatio = fpar[11].pb / radiusForDispersion;
		}
		rhoCapb = fpar[12].pb;

		sigma = fpar[13].pb;
		// A zero amplitude skips rawModel and yields 0.
		if (fpar[0].pb != 0.0) {
			modl = fpar[0].pb * rawModel(x);
		}

		dp.m = modl;
		return modl;
	} // end model()

	// scales all sizes to the core radius x and integrates over orientations
	protected double bareIntegrationFunction(double x) {
		if ((x < 0.0) || (qToUse < 0.0)) {
			return 0.0;
		}
		qrcore = x;
		qrside = qrcore * sideRRatio;
		qrcapa = qrcore * capaRRatio;
		qrcapb = qrcore * capbRRatio;
		// Only layers whose density magnitude exceeds 1e-20 can raise qrMaximum above the core
		// value.
		qrMaximum = qrcore;
		if (Math.abs(rhoSide) > 1e-20) {
			if (qrside > qrMaximum) {
				qrMaximum = qrside;
			}
		}
		if (Math.abs(rhoCapa) > 1e-20) {
			if (qrcapa > qrMaximum) {
				qrMaximum = qrcapa;
			}
		}
		if (Math.abs(rhoCapb) > 1e-20) {
			if (qrcapb > qrMaximum) {
				qrMaximum = qrcapb;
			}
		}
		qhcore = qrcore * coreHRRatio;
		qhside = qrcore * sideHRatio;
		qtcapa = qrcore * capaHRatio;
		qtcapb = qrcore * capbHRatio;
		// The full length is the core plus both cap thicknesses; with ratios of 2, 0.25 and 0.2 it
		// is 2.45 times qrcore. The side height replaces it only when that is longer and the side
		// density is non-zero.
		qhMaximum = qrcore * (Math.abs(capaHRatio) + Math.abs(capbHRatio) + coreHRRatio);
		if (Math.abs(rhoSide) > 1e-20) {
			if (qhside > qhMaximum) {
				qhMaximum = qhside;
			}
		}

		return 1e-12 * threePartIntegrate();
	} // end bare_integration_function()

	// called to evaluate the function at a particular place
	double integrationFunction(double theta) {
		double sintheta = Math.sin(theta);
		double costheta = Math.cos(theta);
		double rawAmplitude = 0.0;

		// The side shell is an outer cylinder minus a core-radius cylinder of the side height. In
		// each cap term the 2·cos factor places the cap at +z and −z: cap A is centred at
		// (hcore+tcapa)/2, and cap B at tcapa+(hcore+tcapb)/2, just beyond cap A.
		if (rhoCore != 0.0) {
			rawAmplitude = rhoCore * rawCylinderAmplitude(qrcore, qhcore,
					costheta, sintheta);
		}
		if (rhoSide != 0.0) {
			rawAmplitude += rhoSide
					* (rawCylinderAmplitude(qrside, qhside, costheta, sintheta) - rawCylinderAmplitude(
							qrcore, qhside, costheta, sintheta));
		}
		if (rhoCapa != 0.0) {
			rawAmplitude += 2.0 * rhoCapa
					* rawCylinderAmplitude(qrcapa, qtcapa, costheta, sintheta)
					* Math.cos(0.5 * (qhcore + qtcapa) * costheta);
		}
		if (rhoCapb != 0.0) {
			rawAmplitude += 2.0
					* rhoCapb
					* rawCylinderAmplitude(qrcapb, qtcapb, costheta, sintheta)
					* Math.cos((qtcapa + 0.5 * (qhcore + qtcapb)) * costheta);
		}

		// Squaring gives the intensity, and the sin theta factor weights each angle for the
		// orientation average.
		return rawAmplitude * rawAmplitude * sintheta;

	} // end integration_function()

	/**
	 * Every size default is a fixed multiple of fpar[1], read after shapeSetDefaultValue runs.
	 * With a core radius of 20 this gives Hcore 40, Tside 2, Hside 42, TcapA 5, RcapA 16, TcapB 4
	 * and RcapB 15.
	 */
	public void setDefaultValue(int index, int nsubmodel, SqPlotImage spi) {
		shapeSetDefaultValue(spi);
		fpar[2].setValue(2.0 * fpar[1].pb);
		fpar[3].setValue(1.0);
		fpar[4].setValue(0.1 * fpar[1].pb);
		fpar[5].setValue(2.1 * fpar[1].pb);
		fpar[6].setValue(0.8);
		fpar[7].setValue(0.25 * fpar[1].pb);
		fpar[8].setValue(0.8 * fpar[1].pb);
		fpar[9].setValue(0.8);
		fpar[10].setValue(0.2 * fpar[1].pb);
		fpar[11].setValue(0.75 * fpar[1].pb);
		fpar[12].setValue(0.6);
		fpar[13].setValue(0.0);
	} // end setDefaultvalue
} // end class CoatedCylinderModel
