/************************   GeneralDiamond    *****************************/
/**
 *   A generic diamond data symbol
 */
//++++++++++++++++++++++++++++++++++++++++++++++++++++++++

class GeneralDiamond extends GeneralPolygon
{
	/****************************************/
	//	Implement abstract member
	protected void setUpValues()
	{
		// Four vertices starting at angle 0 put the corners on the axes, giving a diamond, not a
		// square.
		nPoint = 4;
		startAngle = 0.0;
	} // end setUpValues()

} // end class GeneralDiamond
