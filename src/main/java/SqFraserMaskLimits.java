import java.awt.Point;

public class SqFraserMaskLimits {

	private int[][] ijBoundary;
	private int size;
	
	/**
	 * Copies the first s entries of both rows: row 0 holds the lower x limit and row 1 the upper x
	 * limit for each image row y. ijb[0] and ijb[1] need at least s entries.
	 */
	public SqFraserMaskLimits(int[][] ijb, int s) {
		size = s;
		if (size <= 0 || ijb == null) {
			// no boundary is copied; ijBoundary stays unset
			return;
		}
		ijBoundary = new int[2][size];
		for (int i = 0; i < size; i++) {
			// explicitly copies array of boundary points.
			ijBoundary[0][i] = ijb[0][i];
			ijBoundary[1][i] = ijb[1][i];
		}
	}
	
    // returns true if pixel is to be masked
    public boolean shouldBeMasked(Point p){
    	
    	// Both limits are exclusive; e.g. limits 10 and 20 mask x from 11 to 19. Rows outside
    	// 0..size-1 are never masked.
    	if (ijBoundary != null && p.y >= 0 && p.y < size) {
    		if ((p.x > ijBoundary[0][p.y]) && (p.x < ijBoundary[1][p.y]) ) {
    			// masked ==> trash ==> do not use to make correction
    			return true;
    		} else {
    			// use pixel since it is NOT trash
    			return false;
    		}
    	}
    	return false;
    }
	

	public void cleanup() {
		ijBoundary = null;
        
	}
}
