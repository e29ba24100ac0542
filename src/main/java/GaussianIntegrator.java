/************************   GaussianIntegrator   *****************************/
/**
 *   A normal integrator whose argument mapping is the identity.
 */
//++++++++++++++++++++++++++++++++++++++++++++++++++++++++

abstract class GaussianIntegrator extends NormalIntegrator
{
	//***********************
	/**
	 *	Returns the argument unchanged
	 */
	protected double argValueMap(double x)
	{
		// The identity map, so integration runs directly in the original variable.
		return x;
	} // end argValueMap()

} // end class GaussianIntegrator
