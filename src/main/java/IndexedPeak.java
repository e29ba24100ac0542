/**
 * Peaks are ordered by value alone, so peaks with equal values but different hkl compare as 0.
 */
public class IndexedPeak implements Comparable<Object>
{
  public double qvalue, ttvalue;
  public double value;
  public int h,k,l;
  public boolean isInRange;  // so you won't lose track of those in range
  
  
  
  
  
  //===========================================================  constructor
  public IndexedPeak( int hin, int kin, int lin, double val)
  {
    h = hin;
    k = kin;
    l = lin;
    value = val;
  }
  @Override
  public int compareTo( Object b)
  {
    // Any argument that is not an IndexedPeak throws ClassCastException.
    IndexedPeak a = (IndexedPeak)b;  // ugly, but oh well
    if ( value < a.value)
      return -1;
    else if ( value == a.value)
      return 0;
    else
      return 1;
  }
  
  //============================================== get index string
  public String getIndexString()
  {
    // Gives text such as "(1 0 -2)".
    return new String( "(" + h + " " + k + " " + l + ")");
  }
  
  
}
