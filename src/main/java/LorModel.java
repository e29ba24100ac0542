/************************   LorModel    *****************************/
/**
 *    Lorentzian peak, Ampl * Kappa^2 / ((x-Pos)^2 + Kappa^2); Kappa is the half width at half
 *    maximum and the area under the peak is pi * Ampl * |Kappa|.
 */
//++++++++++++++++++++++++++++++++++++++++++++++++++++++++

class LorModel extends DraggableFitModel
{

	/**
	 * Five parameters: Ampl, Pos and Kappa shape the peak, and Area and Sharpness are derived from
	 * them.
	 */
	static final int NMAX =	5;
	/** Area = areaFactor() * Ampl * |Kappa| */
	protected double areaFactor()	{	return PI;	}
//=====================

public LorModel()
{
	nmax =	NMAX;

	fpar =	new fitParameter[nmax];

	for (int i = 0; i < nmax; i++)	fpar[i] = new fitParameter();

	fpar[0].initialize(this, 	"Ampl",
								"Amplitude Parameter",
												false);
	fpar[1].initialize(this, 	"Pos",
								"Position of Peak",
												false);
	fpar[2].initialize(this,	"Kappa",
								"Width of Peak",
												false);
	fpar[3].initialize(this,	"Area",
								"Integrated Intensity Under Peak",
												false, true, false);
	fpar[4].initialize(this,	"Sharpness",
								"Sharpness of  Peak",
												false, false, true);

	amplitudeParameter =	fpar[0];
	widthParameter =		fpar[2];
	sharpnessParameter =	fpar[4];

	modelName =	 "Lorentzian";
	shortModelName = "Lor";

	// Control point 0 moves the amplitude and the position, and point 1 moves the width.
	plotControlPoint = new PlotControlPoint[2];
	plotControlPoint[0] = new PlotControlPoint(0, this, namePlusAmplPlusPos());
	plotControlPoint[1] = new PlotControlPoint(1, this, namePlusKappa() );

} // end LorModel()
//=========================

public double model(dataPoint dp, boolean deriv)
{
	// In this mode Area and Sharpness drive, so Ampl and Kappa are rebuilt from them first.
	if (intensitySharpnessMode)
			calcAmplitude();

	double x =	dp.x;
	if (useQForIndependent)	x = dp.q;
	// rawModel has unit height at Pos, so Ampl is the peak height; LorSqModel squares rawModel and
	// keeps this scaling.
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
	return lorentzian(x, 1, fpar[1].pb, fpar[2].pb);
}
//=========================

public void calcIntIntensity()
{
	// Area is Ampl*|Kappa|*areaFactor() and Sharpness is Ampl/|Kappa|. For example, Ampl 2 and
	// Kappa 0.5 give Area π ≈ 3.14 and Sharpness 4. A width at or below 1e-20 would blow up the
	// ratio, so Sharpness becomes 1 instead.
	double absWid =	Math.abs(fpar[2].pb);
	fpar[3].setValue(fpar[0].pb * absWid * areaFactor());
	if (absWid > 1.0E-20)	fpar[4].setValue(fpar[0].pb / absWid);
	else fpar[4].setValue( 1.0 );
}
//=========================

private void calcAmplitude()
{
	// Inverts Area = Ampl*Kappa*areaFactor() and Sharpness = Ampl/Kappa.
	if (Math.abs(fpar[4].pb) > 1.0E-20)
		fpar[2].setValue(Math.sqrt(Math.abs(fpar[3].pb / fpar[4].pb / areaFactor())));
	// With the example's Area π and Sharpness 4, Kappa becomes sqrt(π/4/π) = 0.5 and Ampl becomes
	// sqrt(π·4/π) = 2. The absolute values mean Ampl and Kappa always come out non-negative, and
	// Kappa keeps its old value when Sharpness is near zero.
	fpar[0].setValue(Math.sqrt(Math.abs(fpar[3].pb * fpar[4].pb / areaFactor())));
}
//=========================

public void calcIntEb(double stderr)
{
	// Uses the same areaFactor() as calcIntIntensity, so the Area error bar matches the formula
	// for the model's shape.
	calcStandardIntenEb(fpar[3], fpar[0], fpar[2], areaFactor(), stderr);
}
//=========================

public boolean getRequiresRadial()	{	return false;	}
//=========================

public void controlPointChanged(int index, double fitval)
{
	// Dragging and default placement go through the shared peak routines, acting on the amplitude,
	// width and sharpness roles set in the constructor.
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

} // end class LorModel
