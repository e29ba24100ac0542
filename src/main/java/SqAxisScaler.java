import java.text.NumberFormat;

/**
 * Works out tick positions, minor ticks and pixel mapping for one plot axis, linear or log. For a
 * log axis all values are log10 of the data, so one unit is one decade. State is fixed by the
 * constructor apart from the limit setters below.
 */
class SqAxisScaler{

    private double vMin = 0.;		// min real value displayed
    private double vTickMin = 0.;	// start point of ticks
    private double vMax = 0.;		// max real value displayed
    private double vDelta = 0.;	/* minimum view width in x of a minor tick; we'll round to */
    private double smallerDelta = 0.; // smaller increment, delta/smallerTNVal
    		               /* nice value that keeps it from jittering, here we can */
		               /* round up or down */
    private static int NLOGTICKVALUES = 10;
    /**
     * Shared by all instances and filled by the first constructor: logTickValues[i] = log10(i+1),
     * so [0] = 0, [1] ≈ 0.301 and [9] = 1. These are the 1..10 mantissa tick positions inside a
     * decade.
     */
    private static double[] logTickValues;
    private double vOrigin = 0.;	/* ivVal which appears at plot origin */
    private double vRange = 0.;	/* height in pixels of y plot = pixcord value for vmax */
    private double vSpan = 0.;	/* range of data displayed */
    private double logVspan = 0.;  	/* vMax to vMin in log base 10 */
    private double logVAvg = 0.;  	/* average of vMax and vMin in log base 10 */
    private int tNval = 0;           /* max number of labels, ticks centerd between these */
    private int smallerTNVal = 0;           /* number of places to put little ticks */
    private NumberFormat tNumberFormat = LocalNumber.getNumberFormat();
    private static final double REALLYSMALL = -1.e20; // set to -1.e20 if delta passed is not valid
    private SqMath sqmath = new SqMath();

    // increments which we round to; vDelta* multiplier
    private double multiplyFactor[] = {0.5, 1, 2};	
    // increments chunks for small numbers, remember these are factors not terminal values
    private double smallerFactor[] = {0.2, 0.2, 0.25};	
    private int multiplyIndex = 0;		// current multiplier
    private double multiplyScale = 1.;	// multiplyFactor*multiplyScale
    private boolean isLog = false;

  public SqAxisScaler(
// current or new min and max of axis (data) input numbers (which are likely to change)
	    double min, double max,
// passed estimate on what vDelta should be; if = REALLYSMALL do not use (but then set tNval)
	    double delta, 
// values for vOrigin (position in pixels of vMin), vRange range in pixels from vMin to vMax
// for regular y axis where +y is in pixels down, vOrigin=vMin and vRange=vMax-vMin for x vOrigin=vMax
// and vRange=vMin-vMax since +x is in pixels to the right
	    double origin, double range,  
// desired range of labels, we'll try to fit in this range but may have more or less
	    int minN, int maxN, boolean iL){
/*------------------------------------------------------------------------------
| sqAxisScale is designed to find preferred values vDelta and vMax given
|  vMin, to find new values of vMax and vDelta for a full scale change, or to
|  find a new value of vMin for a translation of the current axis range.
| A new one of these must be created to translate or full scale.
-------------------------------------------------------------------------------*/

  tNumberFormat.setMaximumFractionDigits(4);
  isLog = iL;
  if(logTickValues == null){
    logTickValues = new double[NLOGTICKVALUES];
    for(int i=0; i<NLOGTICKVALUES ; i++){
      logTickValues[i] = Math.log10((double)i+1.);
    }
  }


  // If max equals min the constructor returns here, leaving vMin, vMax, vDelta, vSpan and tNval at
  // 0. getScaledValue then returns vOrigin for every value.
  vOrigin = origin;
  vRange = range;

/*------------------------------------------------------------------------------
| Since both input precision and pixel resolution are a bit coarse, let's not even
|   mess with axes when you can't distinguish vMin from vMax.
-------------------------------------------------------------------------------*/
    if(max==min)
	return;
    if(max < min){ 
	double tmp = max;
	max = min;
	min = tmp;
    }
/*------------------------------------------------------------------------------
| Ok, we have real range; let's go hunting for a scale
|  We call it scale because it is vDelta*multiplyFactor[i].  If tNval gets too high or low
|  while cleaning up vRange then we will try different multiplyFactors.  Remember never
|  allow min > max, because the calling procedure uses that to check the validity of the scale.
-------------------------------------------------------------------------------*/
  multiplyScale = Math.pow(10., Math.floor(sqmath.log10(max-min)));
  if(multiplyScale <= REALLYSMALL){
	return;
  }
  // multiplyScale is the power of ten at or below the span. For min 3, max 47 the span is 44, so
  // the scale is 10. setMinMaxFromScale then gives vMin 0, vMax 50 and tNval 5, and setDeltaFromN
  // picks factor 1, so vDelta is 10.
  tNval = 0;		// tNval not figured out yet
// while min is in the current multiplyIndex interval, even with vMin, vMax might need expansion
  setMinMaxFromScale(min, max);	/* set new vMin, tNval, vTickMin, vMax from max and min */
// If delta was passed to us, use it for vDelta, otherwise try the heuristic. 
// This might not work just as it sounds, remember delta is just a suggestion, you are not guaranteed to get it.
  if(delta > REALLYSMALL)
       vDelta = delta;
  else{
    // With the heuristic on a log axis, each major tick is one decade.
    if(isLog)
      vDelta = 1.0;		// it is easy for a log axis!
    else{
	// A passed delta must be positive, or -1e20 or lower to use the heuristic. cleanUpVRanges
	// steps vMin and vMax by vDelta until they pass min and max.
	setDeltaFromN();
    }
  }
// now clean up vRange to find a good starting place for vMin,vMax with nice divisions of vDelta
  cleanUpVRanges(min, max);

  // A maxN of zero or less puts no practical upper limit on the tick count.
  if(maxN <= 0)
        maxN = 32000;
  // Keeps the accepted window at least one wide. For example minN 5 and maxN 5 become 4..5.
  if( (maxN - minN) <1)
        minN = maxN - 1;

// ok by now we have 'near' nice values for vMin, and a good guess at vDelta but
//   maybe tNval is too big or too small, if so get a bigger or smaller vDelta
  int nLoop = 0;
  // Each pass moves one step along the 1, 2, 5 ladder (getBiggerDelta / getSmallerDelta) and
  // rebuilds the range. After eleven passes maxN rises by one per pass, so a count that keeps
  // landing above the window is eventually accepted.
  while(tNval > maxN || tNval < minN){
        if(tNval > maxN)
                getBiggerDelta();
        else
                getSmallerDelta();
        cleanUpVRanges(min, max);
// raise maxN if you have to make many passes (giving up on nearest value of N)
        if(nLoop++ > 10)	
                maxN += 1;
  }
  cleanUpVRanges(min, max);
  setSmallerDelta();
  }

/**
 * Linear minor ticks: factor 0.5 and factor 1 get 5 minor steps of 0.2*vDelta, factor 2 gets 4 of
 * 0.25*vDelta. For vDelta 2 that is 0.5 apart. A log axis uses 9 mantissa ticks from
 * logTickValues; smallerDelta -1 is not used as a step there.
 */
private void setSmallerDelta(){
  if(isLog){
	smallerTNVal = NLOGTICKVALUES-1;
	smallerDelta = -1.;
  }
  else{
	smallerDelta = smallerFactor[multiplyIndex]*vDelta;
	smallerTNVal = (int)(1./smallerFactor[multiplyIndex]);
  }
}

/**
 * Few rough ticks (up to 2) choose the 0.5 factor, up to 5 choose 1, and more choose 2. Coarser
 * counts get finer steps.
 */
private void setDeltaFromN(){
    if(tNval <= 2){
	multiplyIndex = 0;
    }
    else if(tNval <=5) {
	multiplyIndex = 1;
    }
    else{
	multiplyIndex = 2;
    }
    vDelta = multiplyFactor[multiplyIndex]*multiplyScale;
    setSmallerDelta();
}

/**
 * Moves down one step with scale 10: 10 -> 5 -> 2 -> 1. From 0.5 it wraps to factor 2 of the next
 * lower decade.
 */
private void getSmallerDelta(){
	switch(multiplyIndex){
	case 0:
          multiplyIndex = 2;
          multiplyScale /= 10.;
	  break;
	case 1:
          multiplyIndex = 0;
  	  break;
	case 2:
          multiplyIndex = 1;
	  break;
	}
        vDelta = multiplyFactor[multiplyIndex]*multiplyScale;
        setSmallerDelta();
}


/**
 * Moves up one step with scale 10: 5 -> 10 -> 20 -> 50. From factor 2 it wraps to 0.5 of the next
 * decade.
 */
private void getBiggerDelta(){
	switch(multiplyIndex){
	case 0:
          multiplyIndex = 1;
  	  break;
	case 1:
          multiplyIndex = 2;
	  break;
	case 2:
          multiplyIndex = 0;
          multiplyScale *= 10.;
	  break;
	}
        vDelta = multiplyFactor[multiplyIndex]*multiplyScale;
        setSmallerDelta();
}

/*------------------------------------------------------------------------------
| setMinMaxFromScale - sets new vMin and vMax rounded out to multiples of the scale,
|  vMin=Floor(min/scale)*scale, vMax=Ceil(max/scale)*scale
| set Global Class values for tNval and vTickMin while there.
| ** THIS IS A ROUTINE USED BY THE CONSTRUCTOR **
|*****
-------------------------------------------------------------------------------*/
  private void setMinMaxFromScale(double min, double max){
  double newMin;
  double newMax;

	vMin = min;
	vMax = max;
	if(isLog){	
	  // A negative ndiv means no whole decade lies inside [min,max]. The end nearer to a whole
	  // decade is pushed out to it. For 2.3..2.6, floor 2 is closer (0.3 against 0.4), so vMin
	  // becomes 2.
	  double ndiv = Math.floor(max) - Math.ceil(min);
	  if(ndiv < 0.){
		double theCeil = Math.ceil(max);
		double theFloor = Math.floor(min);
		if( Math.abs(theCeil-max) < Math.abs(theFloor-min)){
		  vMax = theCeil;
		  vMin = min;
		}
		else{
		  vMin = theFloor;
		  vMax = max;
		}
	  }
	  // The first whole decade at or above vMin. The 0.001 tolerance keeps 2.0005 on decade 2
	  // instead of 3.
	  vTickMin = Math.ceil(vMin-.001);
	  tNval = (int)Math.round(vMax-vMin);
	}
	else{
	  // Rounds outward to multiples of the scale. 3..47 with scale 10 gives 0..50 and 5 rough
	  // ticks.
	  newMin = Math.floor(min/multiplyScale)*multiplyScale;
          vMin = newMin;
          vTickMin = vMin;
	  newMax = Math.ceil(max/multiplyScale)*multiplyScale;
	  vMax = newMax;

// x dimension (infamous vTickMin)
	  tNval = (int)Math.round((vMax - vMin)/multiplyScale);
	}
  }

/*------------------------------------------------------------------------------
| cleanUpVRanges - modifies new vMin
| ** THIS IS A ROUTINE USED BY THE CONSTRUCTOR only**
| this cleans up min,max from vDeltas and possibly expands vMax.  
| Note 0,0 is the top left corner of the page, vMin vTickMin is upper left,+y axis pixels are DOWN.
| For x values exactly the opposite happens, but the same sign is used for Min, Max.
-------------------------------------------------------------------------------*/
   private void cleanUpVRanges(double min, double max) { 

    if(isLog){
      double rndMin = Math.floor(vMin);
      // newMin is the data min's mantissa within the decade of vMin. The loop finds the mantissa
      // interval holding it. With no break, a value exactly on a boundary matches two intervals
      // and the later one wins.
      double newMin = min-rndMin;
      double rndMax = Math.floor(vMax);
      double newMax = max-rndMax;
      for(int i=0; i<NLOGTICKVALUES -1; i++){
        if(newMin > logTickValues[i+1] || newMin < logTickValues[i])
          continue;  
        // In the lower half of an interval vMin drops one mantissa tick further. For min
        // log10(3.2): it lies between log10(3) and log10(4), below their midpoint, so vMin becomes
        // log10(2). Below the midpoint of 1..2 it wraps to log10(9) of the decade below.
        if(newMin <(logTickValues[i]+logTickValues[i+1])/2.){
          if(i==0){
            vTickMin = rndMin;
            vMin = rndMin - 1. + logTickValues[NLOGTICKVALUES -2];
          }
          else{
            vMin = rndMin + logTickValues[i-1];
          }
        }
        else{	
          vMin = rndMin + logTickValues[i];
        }
      }

      for(int i=0; i<NLOGTICKVALUES -1; i++){
        if(newMax > logTickValues[i+1] || newMax < logTickValues[i])
          continue;
        // In the upper half vMax goes two mantissa ticks up, otherwise one. Above the midpoint of
        // 9..10 it wraps to log10(2) of the next decade.
        if(newMax > (logTickValues[i]+logTickValues[i+1])/2.){
          if(i==NLOGTICKVALUES -2){
            vMax = rndMax + 1. + logTickValues[1];
          }
          else{	
            vMax = rndMax + logTickValues[i+2];
          }
        }
        else{	
            vMax = rndMax + logTickValues[i+1];
        }
      }
    }
    else{ 
      double tmin = vMin;
      double tmax = vMax;

 // special case when max or min <=0 and the other >=0, make sure they stride over 0  
      if(max>=0. && min<=0.){
        // A range that touches or spans zero starts stepping from 0, so ticks land on whole
        // multiples of vDelta. For min -3, max 47 and vDelta 10 this gives vMin -10 and vMax 50.
        tmin = 0.;
        tmax = 0.;
      }

/*------------------------------------------------------------------------------
| First adjust vMin exactly so that it lies on a legitemate vdelta to the left 
|    of vMin. Start at something that is an integral number of vDeltas
|    from 0., then test for being in the interval of the min we really want, move
|    backwards or forwards as needed
|    finally test to make sure we are not in between the min we want and the last one before it.
-------------------------------------------------------------------------------*/
     vMin = tmin;
     // Afterwards vMin <= min and min - vMin <= vDelta.
     while(vMin > min) /* move vMin so that vMin <= min */
	 vMin -= vDelta;
     while(min-vMin > vDelta) /* move vMin so that min-vMin <= vDelta */
	 vMin += vDelta;
     vTickMin = vMin;
    
/*------------------------------------------------------------------------------
| calculate vMax from its start point, stepping up by vDelta until it reaches max.
-------------------------------------------------------------------------------*/
       vMax = tmax;
     while(vMax<max) vMax += vDelta;

// recalculate spans, which in this case is a resum  
    calcSpans();	/* set vSpan, vAvg, tNval, vDelta for vMin,Max,tNval */
// compress large intervals from the top, down to 2 boxes
	while(tNval>2 && max< getV(getN()-1)){
		// While the last tick is already past max, it is dropped. At least two ticks are always
		// kept.
		tNval--;
	}

// then compress from the bottom.  Now this may mean vTickMin != Vmin
        while(tNval>2 && min > getV(1)){
	    // While the second tick is still below min, the first tick is dropped by moving vTickMin
	    // up. From here vTickMin may differ from vMin.
	    tNval--;
	    vTickMin += vDelta;
        }
	// Clamps vMax to one step past the last remaining tick.
	if(vMax > getV(getN()))
		vMax = getV(getN());
    }   // not isLog
    calcSpans();
}


/*------------------------------------------------------------------------------
| calcSpans - set statistics for number of ticks
| ** THIS IS A ROUTINE USED BY THE CONSTRUCTOR **
|*****
-------------------------------------------------------------------------------*/
   private void calcSpans()
{
// Recomputes the span figures from vMin, vMax and vDelta. It also swaps a reversed range and makes
// vDelta non-negative first.
double temp;
/*
 * recalculate spans, which in this case is a resum
 */
    if(vMax < vMin){
        temp = vMax;
        vMax = vMin;
        vMin = temp;
    }
    if(vDelta<0)        //  no negative deltas
        vDelta = -vDelta;
    vSpan = vMax - vMin;
    // logVspan is the label exponent used by getNumText and getExponentText.
    logVspan = Math.floor(sqmath.log10(vSpan)); 
    logVAvg = Math.floor(sqmath.log10((vMax+vMin)/2.)); 
    // Span 50 with vDelta 10 gives 6 ticks. The loop below then removes any tick beyond vMax.
    tNval =  1 + (int)(Math.round(vSpan/vDelta));
    /* drop ticks that would land past vMax */
    while(vMin + (tNval-1)*vDelta > vMax)
      tNval--;
    setSmallerDelta();
}
/*------------------------------------------------------------------------------
| end sqAxisScal section of startup
|*****
-------------------------------------------------------------------------------*/

/*---------------------------------------------------------------------------
 * Method setNewLimits- function
 * takes new vMin, vMax (and vDelta for a linear axis) and recalculates the spans.
 *   This only changes vMin, vMax, vTickMin, vDelta, vSpan, logVspan, logVAvg, and tNval
 *---------------------------------------------------------------------------
 */
    public void setNewLimits(
        double startval,
        double stopval,
	double deltaval)
    {
        // On a log axis deltaval is ignored, and vTickMin only moves down to the first whole
        // decade at or above vMin.
        vMin = startval;        // Floor will be called externally
        vMax = stopval;
	if(isLog){
		double rndMin = Math.ceil(vMin);
		if(vTickMin >= rndMin)
			vTickMin = rndMin;
	}
	else{
          vTickMin = vMin;
          vDelta = deltaval;
	}
// set spans, shrink tNval if vMax passed is out too far
	calcSpans();
    }
/*---------------------------------------------------------------------------
 * Loosenup- function keeps passed vMin, Vmax within a vdelta of sqax vMin,Vmax
 *---------------------------------------------------------------------------
 */
    public void loosenRange(
        double min,         
        double max)        
    {

	// Widens an end by a full vDelta (half a decade on log) only when the data lies within half a
	// delta of it. For vMin 0, vDelta 10 and min 3, vMin becomes -10.
	if(isLog){
          if(min - vMin < vDelta/2.)
		vMin -= .5;
	  double rndMin = Math.ceil(vMin);
	  if(vTickMin >= rndMin)
		vTickMin = rndMin;
          if(vMax - max < vDelta/2.)
		vMax += .5;
	}
	else{
          if(min - vMin < vDelta/2.)
		vMin -= vDelta;
          if(vMax - max < vDelta/2.)
		vMax += vDelta;
	}
// set spans, shrink tNval if vMax passed is out too far
	calcSpans();
    }
  public double getMinVal(){
        return vMin;
  }

  public double getMaxVal(){
        return vMax;
  }

  public double getDeltaVal(){
        return vDelta;
  }

  public double getSmallDelta(){
	return smallerDelta;
  }
  /* moved out of setNewLimuits Vmin, VMax so we can override locally with minmax &  taper */
  public void setVMin(
	double minval)
  {
	vMin = minval;
  }

  public void setVMax(
	double maxval)
  {
	vMax = maxval;
  }
  public void setVDelta(
	double deltaval)
  {
	vDelta = deltaval;
	setSmallerDelta();
  }

  public double getV(int n){
	return getV(n, 0);
  }
  /**
   * Major tick n plus minor tick m, with m clamped to 0..smallerTNVal. On a log axis m adds
   * log10(m+1), so m 9 reaches the next decade.
   */
  public double getV(int n, int m){
	if(m <0) m=0;
	if(m > smallerTNVal) m = smallerTNVal;
	double val = vTickMin + n*vDelta;
	// Snaps rounding residue such as 1e-17 to an exact 0, measured relative to vDelta.
	if(Math.abs(val/vDelta) <.001)		// make 0 cleanly
		val = 0.;
	if(isLog && m > 0 && m <= logTickValues.length){
		val += logTickValues[m];
	}
	else
		val += m*smallerDelta;
	return val;
  }

  public int getN(){
	return tNval;
  }

  public int getSmallerN(){
	return smallerTNVal;
  }

  //---------------------------------------------------------------------------
  // public interface for holding onto these calculations and seeing if a mouse goes were they shouldn't
  //---------------------------------------------------------------------------
  public double getUnScaledValue(double val){
   	// Inverse of getScaledValue, from pixel back to data. With vMin 0, vSpan 50, vOrigin 100 and
   	// vRange 200, pixel 200 gives 25.
   	if(vRange == 0.) 
	  return 0.;
   	return vMin + (val-vOrigin)*vSpan/vRange;
  }
  /**
   * Inclusive at both ends: [vMin, vMin+vSpan].
   */
  public boolean getIsInRange(double val){
   	if(val < vMin) return false;  
	if((val - vMin) > vSpan) return false; 
  	return true;
  }
  public float getScaledValue(double val){
   	if(vSpan <= 0.) 
	  return (float)vOrigin;
   	// Only values above the range are clamped to the far end. Values below vMin map past vOrigin.
   	if( (val - vMin) > vSpan)
	  return (float)(vOrigin + vRange);
  	return (float)(vOrigin + (val-vMin)*vRange/vSpan);
  }
  public float getScaledN(int n, int m){
	return getScaledValue(getV(n,m));
  }
  public float getScaledN(int n){
	return getScaledValue(getV(n));
  }

  public String getNumText(
	int n,
	boolean linlog)
  {
   // linlog true prints the raw value. Otherwise the value is divided by 10^logVspan, so with
   // logVspan 3 the value 2000 prints as 2, to go with getExponentText and getDivTen.
   if(linlog)
        return tNumberFormat.format(getV(n));
   else
        return tNumberFormat.format(getV(n)/Math.pow(10., logVspan));
  }

  public String getExponentText()
  {
   	// An exponent of 0 needs no exponent label.
   	if(logVspan == 0.) return "";
        return "" + (int)logVspan;
  }
  public int getLogVSpan()
  {
   	return (int)logVspan;
  }
  public int getLogVAgv()
  {
   	return (int)logVAvg;
  }
  public String getDivTen()
  {
   	if(logVspan == 0.) return "";
        return " /10";
  }
  public boolean getIsLog()
  {
   	return isLog;
  }

} // public class sqAxisScale
