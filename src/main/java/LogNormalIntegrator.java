//----------------------------------------------------------------------------------------------------------------------
/**	LogNormalIntegrator averages the bare fit function over a log-normal dispersion of its argument, the way
 * sizes are spread: the argument (q times a radius, say) has mean xcen and standard deviation sigma, in the
 * same units, and never goes negative. It is the size-dispersion counterpart of gaussianIntegrate.
 */

abstract class LogNormalIntegrator extends GaussianIntegrator {
    /**
     * Integration covers the log of the argument ± 5 of its standard deviations.
     */
    private static final double NSIGMA = 5.;
    /**
     * Near the top of the range the step in the argument is a fifth of smallestDX.
     */
    private static final double DXSTEP = 0.2;

    //----------------------------------------------------------------------------------------------------------------------
    /**	logNormalIntegrate returns the mean of the bare function over a log-normal distribution with mean xcen
     * and standard deviation sigma. A spread wider than smallestDX is integrated with Simpson's rule in the log
     * of the argument, a narrower one with 5-point Gauss-Hermite quadrature. A negative xcen mirrors the
     * distribution to negative arguments.
     */

    protected double logNormalIntegrate(double xcen, double sigma, double smallestDX)
    {
        // No spread, or no positive mean to spread about: the function value at xcen.
        if (sigma <= 0. || xcen == 0.) {
            return bareIntegrationFunction(argValueMap(xcen));
        }
        double sign = 1.;
        if (xcen < 0.) {
            sign = -1.;
            xcen = -xcen;
        }
        // ln(x) is normal with variance s2 = ln(1 + (sigma/xcen)^2) and mean ln(xcen) - s2/2, which gives
        // the argument exactly the mean xcen and standard deviation sigma.
        double ratio = sigma / xcen;
        double s2 = Math.log(1. + ratio * ratio);
        double s = Math.sqrt(s2);
        double mu = Math.log(xcen) - s2 / 2.;
        if (sigma <= smallestDX) {
            // Substitutes ln(x) = mu + √2·s·t; the weights sum to √π.
            double dy = s * SQTWO;
            double sum = 0.;
            for (int i = 0; i < NHERMITE; i++) {
                sum += (bareAt(sign, mu + dy * hermitex[i]) + bareAt(sign, mu - dy * hermitex[i])) * hermitew[i];
            }
            return sum / SQPI;
        }
        double ylow = mu - NSIGMA * s;
        double yhigh = mu + NSIGMA * s;
        // The step in ln(x) that gives a step of DXSTEP*smallestDX at the largest argument; an even
        // number of intervals for Simpson's rule.
        double dy = DXSTEP * smallestDX / Math.exp(yhigh);
        int nInt = (int) ((yhigh - ylow) / dy) + 1;
        if (nInt % 2 == 1) nInt++;
        dy = (yhigh - ylow) / nInt;
        double f = 0.;
        double w = 0.;
        for (int i = 0; i <= nInt; i++) {
            double y = ylow + i * dy;
            double t = (y - mu) / s;
            double g = Math.exp(-t * t / 2.);
            // Simpson weights 1, 4, 2, 4, ..., 4, 1
            double simpson = (i == 0 || i == nInt) ? 1. : ((i % 2 == 1) ? 4. : 2.);
            w += simpson * g;
            f += simpson * g * bareAt(sign, y);
        }
        // Dividing by the summed weights normalizes the gaussian in ln(x) over the range actually covered.
        return f / w;
    }

    private double bareAt(double sign, double logx) {
        return bareIntegrationFunction(argValueMap(sign * Math.exp(logx)));
    }
}
