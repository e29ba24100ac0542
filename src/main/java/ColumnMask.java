/*
 * A column-specific form of the shared row/column mask. setMask fixes the column names and limit
 * before delegating to the parent. A rotation returns a new row mask built from the mirrored
 * positions, and a horizontal flip returns a new column mask built from them.
 */
import java.awt.Point;
import java.awt.geom.Point2D;

class ColumnMask extends GenericRowCol {

    @Override
    public String getMaskName(){
        return "COLUMNMASK";
    }

    @Override
    public SqMask getRotatedMask(){
        SqMask newMask = getRowMask();
        // Mirroring maps a position p to maxPixel - p - 1, so with maxPixel 100 an extremum of 10
        // becomes 89.
        Point2D begin = new Point2D.Double(maxPixel  - extremum -1.0,maxPixel  - extremum -1.0);
        Point2D end = new Point2D.Double(maxPixel  - limitExtremum -1.0,maxPixel  - limitExtremum -1.0);
        newMask.setMask(begin,end,isRemovable,maxPixel);
        return newMask;
    }

    @Override
    public SqMask getFlippedMask(boolean isHorizontal){
        if(isHorizontal){
            SqMask newMask = getColumnMask();
            Point2D begin = new Point2D.Double(maxPixel - extremum - 1.0,maxPixel - extremum -1.0);
            Point2D end = new Point2D.Double(maxPixel - limitExtremum -1.0,maxPixel - limitExtremum -1.0);
            newMask.setMask(begin,end,isRemovable,maxPixel);
            return newMask;                
        }
        return getCopy();
    }
    @Override
    public boolean isAllowed(Point p){
        // Only points lying exactly on the extremum column are refused.
        if(p.x == extremum) return false;
        return true;
    }

    public void setMask(Point2D[] p,boolean ir,int maxpixel){
        // If testPoints rejects the array for two points, the mask is left unchanged and no names
        // or limits are set.
        if(!testPoints(p,2)) return;
        variableName = "Column"; altVariableName = "X";
        setLimit(p[0],p[1],0);
        super.setMask( p, ir, maxpixel);
    }
  
    public GenericRowCol makeNewRowColMask(){
        return new ColumnMask();
    }
  
    public boolean endPointNumberingChanged(){
        return false;
    }
  
    public void cleanup(){
        if(alreadyCleaned) return;
        alreadyCleaned = true;
        removeListeners();
    }


}
