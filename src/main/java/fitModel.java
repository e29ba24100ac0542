/*
 * Holds the abstract base of a fit model: an array of fitParameter objects, of which only the
 * first nmax count, plus shared label strings and model hooks left to subclasses. Every
 * single-index accessor first calls checkFpN, so a null fpar or an index outside 0..nmax-1 gives
 * null, 0.0, false or no action instead of an exception. The bulk methods loop over the first nmax
 * entries and call the matching fitParameter method on each, so those entries must be non-null.
 * setParmVaried runs its change on the Swing event thread.
 */
import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * parent model class, builds base patterns and fields from which specific fit model will implement
 * .. ..note that nmax is zero here!!
 *
 */
public abstract class fitModel {
	/**
	 * Stays 0 unless changed elsewhere, which makes checkFpN reject every index; with nmax 3,
	 * indexes 0, 1 and 2 pass and 3 is refused even if fpar is longer.
	 */
	protected int nmax=0;
	protected fitParameter[] fpar;
	public fitParameter amplitudeParameter;
	public fitParameter widthParameter;
	public fitParameter sharpnessParameter;
	protected String modelName;
	protected String shortModelName;
	//
	//strings for all model parameters
	//
	protected static final String shortAmplString = "Ampl";//4
	protected static final String deltaString = "Delta";//5
	protected static final String shortDispersionString = "Dispersion";//10
	protected static final String longDispersionString = "Radius Dispersion (Sigma)";
	protected static final String shortAspectString = "Ratio";//5
	protected static final String longAspectString = "Aspect Ratio";
	protected static final String longAmplString = "Amplitude Parameter";
	protected static final String shortPosString = "Pos";//3
	protected static final String longPosString = "Position of Peak";
	protected static final String shortKappaString = "Kappa";//5
	protected static final String longPeakWidthString = "Width of Peak";
	protected static final String shortAreaString = "Area";//4
	protected static final String longAreaString = "Integrated Intensity Under Peak";
	protected static final String shortSharpnessString = "Sharpness";//9
	protected static final String longSharpnessString = "Sharpness of  Peak";
	protected static final String shortRString = "R";//1
	protected static final String longRString = "Scale factor, multiplies q in argument";
	protected static final String shortNString = "n";
	protected static final String longNString = "Order of Function (integer)";
	protected static final String shortRadiusString = "Radius";
	protected static final String longRadiusString = "Ball Radius (inverse units from q)";

	protected static final String longRcaString="Distance of closest approach of 2 spheres";
	protected static final String shortRcaString="Rca";

	protected static final String spaceString = " ";
	protected static final String commaString = ",";
	protected static final String alphaString= "Alpha";
	protected static final String shortVolString = "Vol_fr";
	protected static final String volString = "Volume fraction of scatterers";
	
	/**
	 * Built by concatenation as " Ampl" + "," + "Pos", giving " Ampl,Pos" with a leading space.
	 */
	protected static final String amplCommaPos = " Ampl" + commaString + shortPosString;

	public boolean intensitySharpnessMode = false;
	
	static final double REALLYBIG=1.0e30;

	public boolean useQForIndependent = false;
	
	abstract double model(dataPoint dp,boolean deriv);
	abstract void calcIntIntensity(); //calculate the integrated intensity parameter value
	abstract void calcIntEb(double stderr);//calculate the intensity parameter error bars, stderr is the standard error of the fit
	abstract boolean badSimultaneousVariedParameters();//true if simultaneous varied parameters are bad....
	abstract String getSimultaneousParameterExplanation();//what to say to user
	

	public int getNmax(){return nmax;}
	/**
	 * The catch covers fpar being shorter than nmax, which checkFpN does not test.
	 */
	public fitParameter getFpN(int n) {
	
		if (!checkFpN(n)) return null;
		try{
			return fpar[n];
		}
		catch(IndexOutOfBoundsException e){
			return null;
		}
	
		
		}
	public fitParameter[] getFpArray() {
		if (fpar==null) return null;
		return fpar;
		}
	/**
	 * Delegates to fitParameter.setValue, which updates both pb and the on-screen value field; any
	 * exception is swallowed, so a failed set leaves no trace.
	 */
	public void setParmValue(int n,double v) {
		if (!checkFpN(n)) return;
		try{
			fpar[n].setValue(v);
		}
		catch(IndexOutOfBoundsException e){}
		catch(Exception e){}
		
	}
	/**
	 * invokeAndWait blocks the caller until the vary state is applied on the event thread;
	 * interruption or an exception in the task is ignored.
	 */
	public void setParmVaried(final int n,final boolean tf) {
		if (!checkFpN(n)) return;
		final Runnable setv = new Runnable(){
			public void run() {
				fpar[n].setVarySelected(tf);
			}
		};
		try {
			SwingUtilities.invokeAndWait(setv);
		} catch (InterruptedException | InvocationTargetException e) {}
		
	}
	public boolean getParmVaried(int n) {
		if (!checkFpN(n)) return false;
		return fpar[n].getVarySelected();
	}
	/**
	 * Returns the stored working value pb, not whatever text is currently in the value field.
	 */
	public double getParmValue(int n) {
		
		if (!checkFpN(n)) return 0.0;
		try{
			return fpar[n].pb;
		}
		catch(IndexOutOfBoundsException e){
			return 0.0;
		}
	}
	/**
	 * Unlike getPreviousValuesFromFields, each parameter here also blanks its uncertainty fields
	 * to dashes after reading.
	 */
	public void getValuesFromFields() {
		for (int i=0;i<nmax;i++){
			fpar[i].getValuesFromFields();
		}
		
	}
	public void getPreviousValuesFromFields() {
		for (int i=0;i<nmax;i++){
			fpar[i].getPreviousValuesFromFields();
		}
		
	}
	/**
	 * Pairs with restoreParameter: only pb is copied, so vary flags and uncertainties are not
	 * restored.
	 */
	public void backupParameter(){
		 for(int i=0;i<nmax;i++) {
			 fpar[i].backupParameter();
			}
			
	}
	public void restoreParameter(){
		 for(int i=0;i<nmax;i++) {
			 fpar[i].restoreParameter();
			}
			
	}
	public String getModelName(){return modelName;}
	public String getShortModelName(){return shortModelName;}

	abstract boolean getRequiresRadial();//true if requires radial data,(polar data not ok)
	
	/**
	 * Both guards are needed: fpar null means no parameters exist yet, and n beyond nmax-1 is
	 * outside the active parameters.
	 */
	private boolean checkFpN(int n){
		if (fpar == null) return false;
		if (n<0 || n>=nmax) return false;
		return true;
	}

	public void setUseQ(boolean useQ){useQForIndependent=useQ;}

}//fitModel
