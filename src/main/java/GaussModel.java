/************************   GaussModel    *****************************/
/**
 *    This is the Gaussian model/form factor.
 */
//++++++++++++++++++++++++++++++++++++++++++++++++++++++++

class GaussModel extends DraggableFitModel
{

	static final int NMAX =	5;
//=====================

public GaussModel()
{
	nmax =	NMAX;

	fpar =	new fitParameter[nmax];

	// Deal with real Parameters here
	for (int i = 0; i < nmax; i++)	fpar[i] = new fitParameter();

	fpar[0].initialize(this, 	"Ampl",
								"Amplitude Parameter",
												false);
	fpar[1].initialize(this, 	"Pos",
								"Position of Peak",
												false);
	fpar[2].initialize(this,	"Delta",
								"Width of Peak",
												false);
	fpar[3].initialize(this,	"Area",
								"Integrated Intensity Under Peak",
												false, true, false);
	fpar[4].initialize(this,	"Sharpness",
								"Sharpness of  Peak",
												false, false, true);

	// Point the inherited amplitude, width and sharpness references at Ampl, Delta and Sharpness.
	amplitudeParameter =	fpar[0];
	widthParameter =		fpar[2];
	sharpnessParameter =	fpar[4];

	modelName =	 "Gaussian";
	shortModelName = "Gauss";

	plotControlPoint = new PlotControlPoint[2];
	plotControlPoint[0] = new PlotControlPoint(0, this, namePlusAmplPlusPos());
	plotControlPoint[1] = new PlotControlPoint(1, this, namePlusDelta() );

} // end GaussModel()
//=========================

public double model(dataPoint dp, boolean deriv)
{
	// Ampl and Delta are recomputed from Area and Sharpness before the curve is evaluated.
	if (intensitySharpnessMode)
			calcAmplitude();  // if in this mode, the amplitude is not correct.

	double x =	dp.x;
	if (useQForIndependent)	x = dp.q;
	// rawModel passes 1 as gaussian's second argument, and Ampl is applied here as a multiplier.
	double modl = fpar[0].pb * rawModel(x);

	dp.m =	modl;
	return	modl;
}
//=========================

public boolean badSimultaneousVariedParameters()	{	return false;	}
//=========================

public String getSimultaneousParameterExplanation()	{	return null;	}
//=========================

protected double rawModel(double x)
{
	return gaussian(x, 1, fpar[1].pb, fpar[2].pb);
} // end rawModel
//=========================

public void calcIntIntensity()
{
	// Area is Ampl times |Delta| times SQPIOLNTWO, and Sharpness is Ampl / |Delta|, falling back
	// to 1 for widths under 1e-20. For example, Ampl 10 and Delta 2 give Sharpness 5 and Area 20
	// times the constant.
	double absWid =	Math.abs(fpar[2].pb);
	fpar[3].setValue(fpar[0].pb * absWid *
				SQPIOLNTWO);

	if (absWid > 1.0E-20)	fpar[4].setValue(fpar[0].pb / absWid);
	else fpar[4].setValue( 1.0 );

} // end calcIntIntensity
//=========================

private void calcAmplitude()
{
	// Derived from:
	//   	fpar[3].pb = fpar[0].pb * fpar[2].pb * 2.128934039
	//   	fpar[4].pb = fpar[0].pb / fpar[2].pb
	if (Math.abs(fpar[4].pb) > 1.0E-20)
		fpar[2].setValue(Math.sqrt(Math.abs(fpar[3].pb / fpar[4].pb /
						SQPIOLNTWO)));

	// Inverts calcIntIntensity: Area / Sharpness / SQPIOLNTWO is Delta squared, and Area *
	// Sharpness / SQPIOLNTWO is Ampl squared. So Area 20 * SQPIOLNTWO and Sharpness 5 give back
	// Delta 2 and Ampl 10. The absolute values make both results non-negative, and a near-zero
	// Sharpness leaves Delta unchanged.
	fpar[0].setValue(Math.sqrt(Math.abs(fpar[3].pb * fpar[4].pb /
						SQPIOLNTWO)));
} // end calcAmplitude
//=========================

public void calcIntEb(double stderr)
{
	// Error bar for Area, from Ampl and Delta with the same constant.
	calcStandardIntenEb(fpar[3], fpar[0], fpar[2],
			SQPIOLNTWO, stderr);
}
//=========================

public boolean getRequiresRadial()	{	return false;	}
//=========================

public void controlPointChanged(int index, double fitval)
{
	// Control-point handling is delegated to the inherited peak helpers.
	peakControlPointChanged(index, fitval);
}
//=========================

public void setDefaultValue(int index, int nsubmodel, SqPlotImage spi)
{
	peakSetDefaultValue(index, nsubmodel, spi);
}
//=========================

public void setControlPointsFromParameters()
{
	peakSetControlPointsFromParameters();
}

} // end class GaussModel
