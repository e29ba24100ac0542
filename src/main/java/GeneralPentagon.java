/************************   GeneralPentagon    *****************************/
/**
 *   A generic pentagon data symbol
 */
//++++++++++++++++++++++++++++++++++++++++++++++++++++++++

class GeneralPentagon extends GeneralPolygon
{
	/****************************************/
	//	Implement abstract member
	protected void setUpValues()
	{
		// Five vertices from angle 0, so one vertex points along +x.
		nPoint = 5;
		startAngle = 0.0;
	} // end setUpValues()

} // end class GeneralPentagon
