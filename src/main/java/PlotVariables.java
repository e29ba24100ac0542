/**
 * The settings that make one plot: axis scales, sum or average, the independent variable's batch
 * name with its min, max and step, the averaged variable's batch name with its min, max and step,
 * and the intensity exponent. The presets and the user-defined plots hold one each; SqPlot reads
 * and writes the fields directly. Unlike SqPlotVariables, which is the state of the plot on
 * screen, this only describes a plot to be made.
 */
public class PlotVariables {

	public boolean xlog;

	public boolean ylog;

	public boolean sumup;

	public String indname;

	public double indMinVal;

	public double indMaxVal;

	public double indDeltVal;

	public String depname;

	public double depMinVal;

	public double depMaxVal;

	public double depDeltVal;

	public int intenExpon;

	public PlotVariables(boolean xlog, boolean ylog, boolean sumup,
			String indname, double indMinVal, double indMaxVal, double indDeltVal,
			String depname, double depMinVal, double depMaxVal, double depDeltVal,
			int intenExpon) {
		this.xlog = xlog;
		this.ylog = ylog;
		this.sumup = sumup;
		this.indname = indname;
		this.indMinVal = indMinVal;
		this.indMaxVal = indMaxVal;
		this.indDeltVal = indDeltVal;
		this.depname = depname;
		this.depMinVal = depMinVal;
		this.depMaxVal = depMaxVal;
		this.depDeltVal = depDeltVal;
		this.intenExpon = intenExpon;
	}
}
