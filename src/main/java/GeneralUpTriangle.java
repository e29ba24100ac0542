/************************   GeneralUpTriangle    *****************************/
/**
 *   A generic triangle pointing up graph data symbol
 */
//++++++++++++++++++++++++++++++++++++++++++++++++++++++++

class GeneralUpTriangle extends GeneralPolygon
{
	/****************************************/
	//	Implement abstract member
	protected void setUpValues()
	{
		nPoint = 3;
		// Vertices at 30, 150 and 270 degrees; with y growing downward, the 270-degree vertex is
		// at the top.
		startAngle = Math.PI / 6.0;
	} // end setUpValues()

} // end class GeneralUpTriangle
