import java.awt.geom.GeneralPath;

/************************   GeneralPair    ***************************/
/**
 *	Abstract selection shape built on a pair of selectable end points.
 */
//++++++++++++++++++++++++++++++++++++++++++++++++++++++++
abstract class GeneralPair extends SelectionShape
{
	protected static final int HALFLENGTH =	15;

//=====================

public GeneralPair()
{
	// Exactly two end points; the array must exist before initializeEndPoints fills it.
	endPoints =	new SelectableEndPoint[2];
	initializeEndPoints();

	// Even-odd path with an initial capacity of 8.
	path =		new GeneralPath(GeneralPath.WIND_EVEN_ODD, 8);
}
//=========================

} // end GeneralPair class
