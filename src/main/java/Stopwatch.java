public class Stopwatch {
    /**
     * -1 means not running. stop resets both times to -1, so a second stop reports that the timer
     * was never started.
     */
    private long startTime = -1;
    private long stopTime = -1;
    private String identifier; 

   public Stopwatch(String whereAreWe) {
     identifier = whereAreWe;
     
     // Do garbage collection, which makes timer more accurate
     gc();
     startTime = System.currentTimeMillis();
   }

   public String stop() {
      stopTime = System.currentTimeMillis();
      long elapsedTime = stopTime - startTime;
      String resultMesg = identifier + ": never started timer";
      if ( startTime != -1) {
        resultMesg = identifier + ": " + elapsedTime + " msec";
      }
      // Printed to standard error and also returned.
      System.err.println(resultMesg);
      startTime = -1;
      stopTime = -1;
      return resultMesg;
   }
   
   /**
    * A static method that asks the java gc to
    * clean up housekeeping. Before timing
    * any operation, it is better to call the gc first
    * to get meaningful numbers.
    */
   public static void gc() {
       try {
           // Ten collection requests with a 2 ms sleep after each add at least 20 ms. An exception
           // is printed and ends the loop early.
           for (int i=0; i<10; i++) {
              System.gc();
              Thread.currentThread().sleep(2);
           }
       } catch (Exception e) {e.printStackTrace();}
   }
}
