/************************   GaussCoilModel    *****************************/
/**
 *    This is the model associated with Gaussian Coils.
 */
//++++++++++++++++++++++++++++++++++++++++++++++++++++++++

class GaussCoilModel extends DraggableFitModel
{
	static final int NMAX =	2;
//=====================

public GaussCoilModel()
{
	nmax =	NMAX;

	fpar =	new fitParameter[nmax];
	String shortRgString = "Rg";

	// Deal with real Parameters here
	for (int i = 0; i < nmax; i++)	fpar[i] = new fitParameter();

	fpar[0].initialize(this, 	"Ampl",
								"Amplitude Parameter",
												false);
	fpar[1].initialize(this, shortRgString,
								"Radius of Gyration",
												false);

	modelName =	 "GaussianCoil";
	shortModelName = "GCoil";

	plotControlPoint = new PlotControlPoint[1];
	// One control point, labelled with the amplitude and Rg.
	plotControlPoint[0] = new PlotControlPoint(0, this, namePlusAmpl()
		+ "," + shortRgString );

} // end GaussCoilModel()
//=========================

public boolean badSimultaneousVariedParameters()	{	return false;	}
//=========================

public String getSimultaneousParameterExplanation()	{	return null;	}
//=========================

public double model(dataPoint dp, boolean deriv)
{
	double modl =	0.0;  // default

	double x =	dp.x;
	if (useQForIndependent)	x = dp.q;
	// With zero amplitude rawModel is skipped and the model is 0.
	if (fpar[0].pb != 0.0)	// Ampl = 0 is a special case to shorten computation
		{
		modl = fpar[0].pb * rawModel(x); // Multiplicative model
		}

	// The result is also stored on the data point.
	dp.m =	modl;
	return	modl;
}
//=========================

protected double rawModel(double x)
{
	// To avoid difficulties in computing as qrg -> 0 and qrg -> infinity,
	// truncated expansions in u = qrg * qrg are used at each extreme.

	double qrg =	x * fpar[1].pb;
	// u is (x * Rg) squared.
	double u = qrg * qrg;

	// Below 0.002, 1 - u/3 stands in for the exact form, whose numerator exp(-u) + u - 1 loses
	// precision when u is tiny. Above 30, exp(-u) is under 1e-13 and is dropped.
	if (u < 0.002)
		{
		return (1 - u / 3.0);
		}
	// It is not necessary to calc the exp(-u) for large u
	if (u > 30.0)	return (2 * (u - 1) / (u * u));
	else return (2 * ( (Math.exp(-u) + u - 1.0) / (u * u) ) );
}
//=========================

public void calcIntIntensity()	{}
//=========================

public void calcIntEb(double stderr)	{}
//=========================

public boolean getRequiresRadial()	{	return true;	}
//=========================

public void controlPointChanged(int index, double fitval)
{
	shapeControlPointChanged(index, fitval);
}
//=========================

public void setDefaultValue(int index, int nsubmodel, SqPlotImage spi)
{
	shapeSetDefaultValue(spi);
}
//=========================

public void setControlPointsFromParameters()
{
	shapeSetControlPointsFromParameters();
}

} // end class GaussCoilModel
