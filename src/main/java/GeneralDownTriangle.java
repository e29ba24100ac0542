/************************   GeneralDownTriangle    *****************************/
/**
 *   A generic triangle pointing down graph data symbol
 */
//++++++++++++++++++++++++++++++++++++++++++++++++++++++++

class GeneralDownTriangle extends GeneralPolygon
{
	/****************************************/
	//	Implement abstract member
	protected void setUpValues()
	{
		nPoint = 3;
		// Vertices at -30, 90 and 210 degrees; with y growing downward, the 90-degree vertex is at
		// the bottom.
		startAngle = - Math.PI / 6.0;
	} // end setUpValues()

} // end class GeneralDownTriangle
