/************************   LorSqModel    *****************************/
/**
 *    Squared Lorentzian peak, Ampl * Kappa^4 / ((x-Pos)^2 + Kappa^2)^2; the half width at half
 *    maximum is Kappa*sqrt(sqrt(2)-1), about 0.64 Kappa, and the area is pi/2 * Ampl * |Kappa|.
 */
//++++++++++++++++++++++++++++++++++++++++++++++++++++++++

class LorSqModel extends LorModel
{

public LorSqModel()
{
	modelName =	 "Lorentzian Squared";
	shortModelName = "LorSq";
	plotControlPoint[0] = new PlotControlPoint(0, this, namePlusAmplPlusPos());
	plotControlPoint[1] = new PlotControlPoint(1, this, namePlusKappa() );
} // end LorSqModel()
//=========================

protected double areaFactor()	{	return PIOVERTWO;	}
//=========================

protected double rawModel(double x)
{
	double lor = super.rawModel(x);
	return lor * lor;
}

} // end class LorSqModel
