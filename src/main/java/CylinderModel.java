/**
 * Computes a cylinder scattering model from amplitude, radius, height and radius dispersion. model
 * stores q, the radius and the height-to-radius ratio in fields, then scales rawModel by the
 * amplitude. bareIntegrationFunction sets qr and qh from those fields before the inherited
 * threePartIntegrate. integrationFunction returns the squared cylinder amplitude at angle theta,
 * weighted by sin theta.
 */
class CylinderModel extends GenericCylinder {

    static final int NMAX = 4;
    private double qr;
    private double qh;
    private double v = 1.0;


    public CylinderModel() {
        nmax = NMAX;

        fpar = new fitParameter[nmax];
        for (int i = 0; i < nmax; i++) {
            fpar[i] = new fitParameter();
        }
        fpar[0].initialize(this, "Ampl", "Amplitude Parameter", false);
        fpar[1].initialize(this, "Radius", "Ball Radius (inverse units from q)", false);
        String shortHeightString = "Height";
        String heightString = "Height of Cylinder";
        fpar[2].initialize(this, shortHeightString, heightString, false);
        fpar[3].initialize(this, "Dispersion", "Radius Dispersion (Sigma)", false);

        modelName = "Cylinder"; shortModelName = "Cyl";


    }

    public double model(dataPoint dp, boolean deriv) {
        double modl = 0.0;
        double x = dp.x; if(useQForIndependent) x = dp.q;
        qToUse = x;
        radiusForDispersion = fpar[1].pb;
        // A radius at or below 1e-20 sets dp.m to 0 and returns 0.
        if (radiusForDispersion <= 1e-20) { dp.m = 0.0; return 0.0; }

        // v is height over radius, so qh = qr × v; radius 10 and height 20 give v = 2, and qr 0.5
        // then gives qh 1.0.
        v = fpar[2].pb / radiusForDispersion;
        sigma = fpar[3].pb;

        if (fpar[0].pb == 0.0) {
            //skip adding zeros
        } else {
            modl += fpar[0].pb * rawModel(x);
        }

        dp.m = modl;
        return modl;
    }

    public boolean badSimultaneousVariedParameters(){
        return false;
    }

    public String getSimultaneousParameterExplanation(){
        return null;
    }

    protected double bareIntegrationFunction(double x) {
        if (x < 0.0 || qToUse < 0.0) return 0.0;
        qr = x;qrMaximum = qr;
        qh = qr * v;qhMaximum = qh;

        double tpi = threePartIntegrate();
        return 1.e-12 * tpi;
    }

    double integrationFunction(double theta) {
        double costheta = Math.cos(theta);
        double sintheta = Math.sin(theta);
        double rawAmplitude = rawCylinderAmplitude(qr, qh, costheta, sintheta);
        return(rawAmplitude * rawAmplitude * sintheta);
    }

    public void setDefaultValue(int index, int nsubmodel, SqPlotImage spi) {
        shapeSetDefaultValue(spi);
        // Defaults make the height twice the radius, so v starts at 2, and set the dispersion to
        // zero.
        fpar[2].setValue(2.0 * fpar[1].pb);
        fpar[3].setValue(0.0);

    }

}
