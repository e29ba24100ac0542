//Provides a modular way to implement timing benchmarks
public class TimingProfiler {
//*** Call gc() before using new timing and at end of results*******
	private TimingBuffer[] timingBuffer;
	private int nBuffers;
	private long netElapsedTime = 0;
	private SqNumberFormatter sqn;
	
	public TimingProfiler(int n) {
	  nBuffers = n;
	  sqn = new SqNumberFormatter(3);
	  // Counts outside 1..10000 leave the buffer array unallocated.
	  if (nBuffers <= 0 || nBuffers > 10000) {
	     System.err.println("nBuffers = " + nBuffers + " out of range"); return;
	  }
	  timingBuffer = new TimingBuffer[nBuffers];
	  for (int i = 0; i<nBuffers; i++) {
	  	timingBuffer[i] = new TimingBuffer();
	    timingBuffer[i].lastMeasuredTime = -1;
	    timingBuffer[i].totalMeasuredTime = 0;
	    timingBuffer[i].identifierString = "";
	  }
	gc();
	}
	
	/**
	 * Breakpoints must be hit in index order each pass, since each one's time is measured from the
	 * previous index; e.g. with 3 buffers, hits at 1000, 1040 and 1100 ms add 40 and 60 ms and a
	 * net 100 ms.
	 */
	public void hitBreakPoint(int bpn, String ident) {
	  //At each point in the code to track time spent, we call this method.
	  //bpn is a breakpoint index, starting at 0 (the starting place
	  //for the timing) There will be a maximum at
	  //bp#i + 1 - bp#i = total time since the last breakpoint.  
	  //Total time elapsed = netElapsedTime.
	  if (bpn < 0 || bpn >= nBuffers) {
	     System.err.println("illegal breakpoint number " + bpn); return;
	  }
	  timingBuffer[bpn].identifierString = new String(ident);
	  timingBuffer[bpn].lastMeasuredTime = System.currentTimeMillis();
	  if (bpn > 0) {
		timingBuffer[bpn].totalMeasuredTime += timingBuffer[bpn].lastMeasuredTime - 
			timingBuffer[bpn - 1].lastMeasuredTime;
		}
	  // Net time grows only when the last breakpoint is hit.
	  if (bpn == (nBuffers - 1)) netElapsedTime += (timingBuffer[bpn].lastMeasuredTime - timingBuffer[0].lastMeasuredTime);
	}
	
	public String reportResults(int niterations) {
	  // Zero or negative iteration counts are treated as one.
	  if (niterations <= 0) niterations = 1;
	  if (netElapsedTime <= 0) return "Nothing happened, no elapsed time";
	  String s = "Total elapsed time=" + sqn.format(netElapsedTime / 1.0E3) + " sec,  time per iteration = " + sqn.format(netElapsedTime / (niterations * 1.0E3)) + " sec\n";
	  for (int i = 1; i < nBuffers; i++) {
	  	// Percentages are shares of net time, so 40 ms of 100 ms reports 40%.
	  	double percentage = (100.0 * timingBuffer[i].totalMeasuredTime) / netElapsedTime;
		s = s.concat(" " + sqn.format(percentage) + "% between " + 
			timingBuffer[i - 1].identifierString + " and " + 
			timingBuffer[i].identifierString + "\n");
	  }
	  return s;
	}
	
	public void clear() {
	  for (int i = 0; i<nBuffers; i++) {
	  	timingBuffer[i].lastMeasuredTime = 0;
	    timingBuffer[i].totalMeasuredTime = 0;
	  }
	  netElapsedTime = 0;
	}
	
	/**
	 * Ten collections, each followed by a 2 ms pause.
	 */
	public static void gc() {
	  try{
	    for(int i=0; i < 10 ; i++)
	    {
	      System.gc();
	      Thread.currentThread().sleep(2);
	    }
	  }catch(Exception e){e.printStackTrace();}
	}
}
