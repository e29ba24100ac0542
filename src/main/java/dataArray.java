/*
 * Holds plot points with display and fit settings, keeping the logical count ndata apart from the
 * length of dp, which the constructor makes at least one.
 */
import java.util.List;

public class dataArray {
    public dataPoint[] dp;
    private int ndata;

    public boolean xLinLog;
    public boolean yLinLog;
    public boolean sumUp;
    public String fitErrorMesg;
    public int nSubModel;
    public boolean showSubModels, showFitCursors;
    public fitModel[] fitSubModels;
    public List<PlotControlPoint> controlPointList;
    public List<PlotControlPoint> indexPointList;

    public dataArray(int n) {
        this.xLinLog = false;
        this.yLinLog = false;
        this.sumUp = false;
        this.nSubModel = 0;
        this.showSubModels = false;
        this.showFitCursors = true;
        this.ndata = n;
        if (this.ndata > 0)
        {
            this.allocateDataArray(this.ndata);
        } else { //if ndata <= 0, allocate at least one element
            this.allocateDataArray(1);
        }

    }

    /**
     * Reuses the first min(n, old length) points and creates new ones for the rest; for example,
     * old length 3 and n 5 keeps 0 to 2.
     */
    private void allocateDataArray(int n) {
        dataPoint[] temp_dp = this.dp;
        this.dp = new dataPoint[n];
        int i = 0;
        if (temp_dp != null) {
            while (i < (n) && i < temp_dp.length) {
                this.dp[i] = temp_dp[i];
                i++;
            }
        }
        while (i<(n)) {
            this.dp[i] = new dataPoint();
            i++;
        }
        temp_dp = null;
    }

    public int getNData() {
        return this.ndata;
    }

    /**
     * Compares n with ndata, not dp's length. Shrinking 5 to 2 keeps five elements; then setting 4
     * rebuilds dp at length 4.
     */
    public void setNData(int n) {
        if (n > this.ndata) {
            this.allocateDataArray(n);
        }
        this.ndata = n;
    }

}
