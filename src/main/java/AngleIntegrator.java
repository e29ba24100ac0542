/**
 * This abstract class performs an adaptive Simpson's integration of
 * <CODE>integrationFunction</CODE>.  The interval is halved until the
 * ten-point and five-point results agree to within a fraction of 10^-4,
 * or until a depth of 12 levels is reached.
 */

abstract class AngleIntegrator extends LogNormalIntegrator {
    private static final double MAXERRFRACTION = 0.0001;
    private static final int DEEPESTLEVEL = 12;

    /**
     * Entry point; level 0 makes the first pass compute its own whole-interval estimate and
     * tolerance.
     */
    public double adaptiveIntegrate(final double loval, final double hival) {
        return adaptiveIntegrate(loval, hival, 0.0, 0.0, 0);
    }

    private double adaptiveIntegrate(final double loval, final double hival,
                                     final double prevFivePoint,
                                     double maxErr, final int i) {
        final double midval = (loval + hival) / 2;
        double fivePoint = prevFivePoint;
        int level = i;
        // Below the top level, the parent has already integrated this half, and that value is
        // reused.
        if (level <= 0) {
            fivePoint = fivePointIntegrate(loval, hival);
        }
        final double rightSide = fivePointIntegrate(loval, midval);
        final double leftSide = fivePointIntegrate(midval, hival);
        final double tenPoint = rightSide + leftSide;
        // Caps the recursion, so an interval is split into at most 2^12 = 4096 pieces.
        if (level >= DEEPESTLEVEL) {
            return tenPoint;
        }
        if (level <= 0) {
            // The tolerance comes from the top-level estimate and is passed down unchanged. A
            // total of 2.0 gives 0.0002 for every piece.
            maxErr = Math.abs(MAXERRFRACTION * tenPoint);
        }
        level++;
        if (Math.abs(tenPoint - fivePoint) > maxErr) {
            return
                adaptiveIntegrate(loval, midval, rightSide, maxErr, level)
                + adaptiveIntegrate(midval, hival, leftSide, maxErr, level);
        }
        return tenPoint;
    }

    abstract double integrationFunction(double theta);

    /**
     * Reversed or empty limits give 0, not a negative integral.
     */
    private double fivePointIntegrate(final double loval, final double hival) {
        //Simpson's rule on five equally spaced points.
        if (hival <= loval) {
            return 0;
        }
        // Five points, four steps. Over 0 to 1, delta is 0.25, the weights are 1, 4, 2, 4, 1, and
        // the sum is scaled by delta/3.
        final double deltaTheta = (hival - loval) / 4.0;
        double f = integrationFunction(loval) + integrationFunction(hival);
        f += 4.0 * (integrationFunction(loval + deltaTheta) +
                    integrationFunction(hival - deltaTheta));
        f += 2.0 * integrationFunction((loval + hival) / 2.0);
        f *= deltaTheta / 3.0;
        return f;
    }
}
