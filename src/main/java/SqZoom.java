/**
 * Zoom values offered by the zoom selector; the last entry is the
 * user-specified value.
 */


public class SqZoom
{
   /**
    * Entries 0 to 6 are fixed magnifications and entry 7 holds the user value, and the combo item
    * indices match these indices. The array is static, so setUserZoomValue changes it for every
    * caller.
    */
   private static double[] doubleList = {.5,1,2,4,8, 16, 32, 1.0001};
   
   public static final int BEAMCENTERZOOM = 0;
   public static final int DATACENTERZOOM = 1;
   public static final int USERCENTERZOOM = 2;
   
   public static final double MAXIMUMALLOWEDZOOM = 200;
   public static final double MININUMALLOWEDZOOM = 0.1;
   
   public static final double SCROLLZOOMINCREMENT = 1.04;
   
   public static SqJCombo getZoomCombo()
   {
      SqJCombo zc = new SqJCombo();
      // Items for every entry but the last read like "Magnification = 0.5". The last slot becomes
      // "Variable", and index 1, magnification 1, is preselected.
      for (int i=0; i<doubleList.length-1; i++)
      {
         zc.addItem(""+"Magnification = " + doubleList[i]);
      }
      zc.addItem("Variable");
      zc.setSelectedIndex(1);
      zc.safelySetRowCount(doubleList.length);
      return zc;
   }
   
   public static void setUserZoomValue(double zv)
   {
      doubleList[doubleList.length-1] = zv;
   }
   
   public static int getIndexLength()
   {
      return doubleList.length;
   }
   
   public static int getIndex(double v)
   {
      // The comparison is an exact double match: 2.0 gives index 3, while a near value such as
      // 2.0000001 falls back to 1, the entry for magnification 1.
      for (int i=0; i<doubleList.length; i++)
      {
         if (v == doubleList[i])
            return i;
      }
      // Everything is relative to 1.
      return 1;
   }
   public static double getDoubleValue(int i)
   {
      if (i>=0 && i<doubleList.length)
         return doubleList[i];
      // Default zoom
      return 1.0;
   }
   
   public static boolean isAllowedValue(double val)
   { 
      for (int i=0; i<doubleList.length; i++)
      {
         if (val == doubleList[i])
         {
            return true;
         }  
      }
      return false; 
   }
   
   public static String getZoomMessage()
   {
      
      String message
       = ", zoom value must be one of";
      // Lists every entry, the user value included, separated by commas with none after the last.
      for (int i=0; i<doubleList.length; i++)
      { 
         message += " " + doubleList[i];
         if (i<doubleList.length-1)
            message += ",";
      }   
      return message;
   }
}
