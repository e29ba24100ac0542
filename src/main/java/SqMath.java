/************************************************************************
**
**
*
* SqMath: encapsulate a number of math functions, mainly special functions
*
*/
public class SqMath
{
	/**
	 * Tables are built on first use and shared by all instances.
	 */
	private static InterpDegreeSin ids;
	private static InterpRadianAsin ira;
	
	private final static double THREESIXTY = 360.0;
	private final static int THOUSAND = 1000;
	
   //******************************************************************
   /**
   *
   * degreeSin gets the sin in degrees, make this a huge lookup table
   * @return sin
   *
   */
   public double degreeSin(double angle)
   {
 		if (ids == null)
		{
			ids = new InterpDegreeSin(0, null, 0.0, THREESIXTY, THOUSAND);
		}
		
		// The angle is wrapped into 0..360, so -30 becomes 330 and 725 becomes 5.
		double a = angle;
		while (a < 0.0) a += THREESIXTY;
		while (a > THREESIXTY) a -= THREESIXTY;
		return ids.estimateFunction(a);
   }
  
   //******************************************************************
   /**
   *
   * radianAsin gets the arcsin in radians, lookup table
   * @param value the sin value
   * @return arcsin in radians
   *
   */
   public double radianAsin(double value)
   {
 		if (ira == null)
		{
			// Table spans -1..1; inputs are passed through without clamping.
			ira = new InterpRadianAsin(0, null, -1.0, 1.0, THOUSAND);
		}
		
		return ira.estimateFunction(value);
   }

   //******************************************************************
   /**
   *
   * log10 takes the log, but avoids a close to zero call.
   * Zero or negative numbers give -100.
   * @return log10 of x
   *
   */
   public double log10(double x)
   {
   		// Zero and negative inputs return -100 instead of NaN or negative infinity.
   		if (x <= 0.0) return -100.0;
   		try
   		{
			return Math.log10(x);
		}
		catch (ArithmeticException e)
		{
			return 1.0;
		}
   }
}
