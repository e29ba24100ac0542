//----------------------------------------------------------------------------------------------------------------------
/**	NormalIntegrator assumes a relative sigma2 = sigma^2 in dispersity, with magnitude sigmaX in variable
 * x, which may itself be a function of x, like qx or qy.  Given a bare fit function independent of x, it
 * integrates the product of a gaussian and that function weighted by the magnitude of sigma2 at point xcen.
 * argValueMap is used to transform the argument of the function value to be hit with integration.
 */

abstract class NormalIntegrator extends DraggableFitModel {
    /**
     * Integration covers xcen ± 5 sigma.
     */
    private static final double NSIGMA  = 5.;
    /**
     * The grid step is a fifth of smallestDX.
     */
    private static final double DXSTEP = 0.2;

    //----------------------------------------------------------------------------------------------------------------------
    /**	bareIntegrationFunction returns the function to be integrated in terms of the value of the
     * transformed argument.
     */

    abstract protected double bareIntegrationFunction(double x);

    //----------------------------------------------------------------------------------------------------------------------
/**	argValueMap returns the instance-specific transformation to be used for transforming the argument of the
function to be integrated.
 */

    abstract protected double argValueMap(double d);

//----------------------------------------------------------------------------------------------------------------------
    /**	gaussianIntegrate multiplies the bare function and a gaussian multiplied by the absolute value of the
     * function sigmaX at the center. It integrates the product times the bare function numerically with a grid
     * smaller than a specified smaller than dispersion size. If dispersion gaussian is much smaller than this,
     * a Gauss-Hermite integration is used.
     */

    protected double gaussianIntegrate(double xcen, double sigma, double smallestDX)
    {
        // Zero or negative sigma means no smearing, so the function value at xcen is returned.
        if(sigma <= 0. ) {
            return bareIntegrationFunction(argValueMap(xcen));
        }
        // if gaussian wider than minimum qgrid, then integrate over range, else use Hermite quadrature
        else if(sigma > smallestDX){
            // minimum number of intervals to get desired resolution
            double totalRange = 2* NSIGMA  * sigma;
            // Example: sigma 2 and smallestDX 1 give a range of 20 and about 100 intervals. That
            // rounds to 2+3*33 = 101 points, with dx = 20/100 = 0.2.
            int nInt = (int)(totalRange / (smallestDX * DXSTEP));
            nInt = 2 + 3 * (nInt/3);
            if (nInt % 2 == 0) nInt++;
            double dx = totalRange / (nInt - 1);

            double xlow  = xcen - NSIGMA * sigma;
            double xhigh = xcen + NSIGMA * sigma;

            // Stopping half a step short keeps rounding drift from adding xhigh again, since it is
            // already counted below.
            double upperX = xhigh - dx/2.;
            double f = (gaussianTimesBare(xlow, xcen, sigma) + gaussianTimesBare(xhigh, xcen, sigma));
            // odd intermediate terms
            for(double x = xlow+dx; x < upperX; x += 2.*dx) {
                f += 4. * gaussianTimesBare(x, xcen, sigma);
            }
            // even intermediates
            for(double x = xlow+2.*dx; x < upperX; x += 2.*dx) {
                f += 2. * gaussianTimesBare(x, xcen, sigma);
            }
            // simpson's rule
            // '/(1.414213562*sigma*1.77245385)' is needed to normalize it when dx and
            // therefore tot are so small that the enclosed exponential is always =1.0.
            return f *dx/(1.77245385 * 3.*sigma* SQTWO);
        } else
        {	// use 5-point Hermite quadrature here for now.
            // Substitutes x = xcen + √2·sigma·t. Nodes are applied symmetrically at ±t, and the
            // division by √π normalizes the weights.
            double dx = sigma * SQTWO;
            double sum = 0;
            for( int i = 0; i < NHERMITE; i ++)
            {
                sum = sum + (bareIntegrationFunction(argValueMap(xcen + dx * hermitex[i])) +
                        (bareIntegrationFunction(argValueMap(xcen - dx * hermitex[i])))) * hermitew[i];
            }
            return sum/SQPI;
        }
    }
//----------------------------------------------------------------------------------------------------------------------
/**	gaussianTimesBare multiplies a gaussian by the bare function, returning zero when sigma is (nearly) zero
    or the center is huge.
 */

private double gaussianTimesBare(double x, double xcen, double sigma)
{
	if(Math.abs(sigma) < 1.e-10 || Math.abs(xcen)> 1.e15 ) return 0;

	double dx = (x-xcen)/(SQTWO * sigma);
	// Beyond 7 scaled units exp(-49) ≈ 5e-22, which is negligible, so the function call is
	// skipped.
	if(Math.abs(dx) > 7.0) return 0;
	return (Math.exp(-dx * dx)* bareIntegrationFunction(argValueMap(x)));
}

}
