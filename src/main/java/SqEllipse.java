public class SqEllipse {

    // Scale the region radius of the inner ellipse.
    //  This is used so that the inner ellipse is compressed by scale factor,
    //  but simultaneously compressed in the radial direction
    //  by transforming it correctly to the distortion of the outer ellipse
    //   (whose axes are compressed, not scaled).
    //  After the inner ellipse is scaled to be smaller,
    //  then it is 'gooshed' towards the angle of the outer edge.
    //
    // An ellipse is described by its two axes, a and b.
    //  alternatively it could be described by the semimajor axis and
    //  the eccentricity.  The semimajor axis refers to the longer
    //  of them (usually 'a', but 'b' in certain cases)
	
    // a = xaxis, b=yaxis
    private double a = 1.0, asq = 1.0;
    private double b = 1.0, bsq = 1.0;

    // defined as (asq-bsq)/asq if a>b
    //  and as (bsq-asq)/bsq otherwise.
    // (eccentricity).  must be less than 1.0
    private double epsilonsq = 0.0;
    
    private static final int ABIGGERMODE = 0, BBIGGERMODE = 1;
    private int biggermode = ABIGGERMODE;
    
    private static final double PIOTWO = Math.PI / 2.0;
    
    public SqEllipse(double aaxis, double baxis) {
        setA(aaxis);
        setB(baxis);
    }
    
    public void setA(double aaxis) {
        a = Math.abs(aaxis);
        asq = a*a;
        setEpsilon();
    }
    
    public void setB(double baxis) {
        b = Math.abs(baxis);
        bsq = b*b;
        setEpsilon();
    }
    
    public void setAB(double aaxis, double baxis) {
        setA(aaxis);
        setB(baxis);
    }
    
    /**
     * A zero axis leaves epsilonsq and biggermode as they were. Equal axes give epsilonsq 0, a
     * circle.
     */
    private void setEpsilon() {
        if (a==0.0 || b==0.0) {
            return;
        }
        
        // the biggermode determines whether semimajor axis is in vertical
        //   or horizontal direction
        if (a > b) {
            biggermode = ABIGGERMODE;
            epsilonsq = (asq-bsq)/asq;
        } else {
            biggermode = BBIGGERMODE;
            epsilonsq = (bsq-asq)/bsq;
        }
    }
    
    /**
     * Radius of the ellipse at angle chi from the x axis. For a=2, b=1: chi=0 gives 2, chi=pi/2
     * gives 1.
     */
    public double getRPrime(double chi) {
        double sqfactor = getSqRootFactor(chi);
        if (biggermode == ABIGGERMODE) {
            return a*sqfactor;
        } else {
            return b*sqfactor;
        }
    }
    
    /**
     * The extreme radii lie along the axes, so only angles 0 and pi/2 are checked.
     */
    double getMinimumRadius() {
        double val1 = getRPrime(0.0);
        double val2 = getRPrime(PIOTWO);
        return (val1 > val2) ? val2 : val1;
    }
    double getMaximumRadius() {
        double val1 = getRPrime(0.0);
        double val2 = getRPrime(PIOTWO);
        return (val1 < val2) ? val2 : val1;
    }
    
    
    
    /**
     * In both modes this equals q * a / getRPrime(chi), mapping the ellipse onto a circle of
     * radius a. For a=2, b=1, chi=pi/2, q=1 gives 2.
     */
    public double getScaledValue(double q, double chi) {
        double sqfactor = getSqRootFactor(chi);
        // Returns 0 instead of dividing by zero for a degenerate ellipse.
        if (sqfactor <= 0.0 || a <= 0 || b <= 0 ) {
            return 0.0;
        } 
        
        if (biggermode == ABIGGERMODE) {
            return q/sqfactor;
        } else {
            return a*q/b/sqfactor;
        }
    }
    
    /**
     * sqrt((1 - epsilonsq) / (1 - epsilonsq * t^2)), where t is cos(chi) when a is the major axis
     * and sin(chi) otherwise. A non-positive denominator or negative numerator returns 0.
     */
    private double getSqRootFactor(double chi) {
        double trigfactor = 0.0;
        if (biggermode == ABIGGERMODE) {
            trigfactor = Math.cos(chi);
        } else {
            trigfactor = Math.sin(chi);
        }
        double trisq = trigfactor*trigfactor;
        double denominator = 1.0 - epsilonsq*trisq;
        if (denominator <= 0.0) return 0.0;
        double numerator = 1.0 - epsilonsq;
        if (numerator < 0.0) return 0.0;
        return Math.sqrt(numerator/denominator);
    }
    
}
