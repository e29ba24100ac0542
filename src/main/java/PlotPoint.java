//this class holds a plot point (variable, value, uncertainty); points sort by variable
class PlotPoint implements Comparable<Object> {
	
	double var,val,unc;
	
	/**
	 * Orders by var alone. A non-PlotPoint argument throws ClassCastException.
	 */
	public int compareTo(Object o)
	{
		PlotPoint n = (PlotPoint)o;
        if (var<n.var) return -1;
        else if (var==n.var) return 0;
        else return 1;
    }
}
