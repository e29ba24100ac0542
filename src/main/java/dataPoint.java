/**
 * plot data
 */
public class dataPoint {

   public double x;
   public double q;
   public double sumttheta;
   public double ttheta;
   public int numExtraInd;
   public double[] extraX;
   public double plotx;
   public double sumy,avgy,y,yoriginal,statCount,ploty,m,plotm,err,w,re,count;
   public double scaledx,scaledy,scaledm;

   /**
    * Both submodel arrays have this fixed length, and copyData copies all 22 slots.
    */
   static final int maxNSubModel = 22;
   public double[] submodel = new double[maxNSubModel];
   public double[] plotSubmodel = new double[maxNSubModel];

public dataPoint() {
    this.x = 0.0;
    this.q = 0.0;
    this.sumttheta = 0.0;
    this.ttheta = 0.0;
    this.numExtraInd = 0;
    this.plotx = 0.0;
    this.statCount=this.sumy = this.avgy = this.y = this.yoriginal = this.ploty = this.m =
        this.plotm = this.err = this.w = this.re = this.count = 0.0;
    this.scaledx = this.scaledy = this.scaledm = 0.0;

}

/**
 * Copies every value field except sumttheta, ttheta and yoriginal. extraX is copied into a new
 * array only when the source has extras; otherwise this point keeps its own numExtraInd and
 * extraX.
 */
public void copyData(dataPoint dat) {

      this.x = dat.x;
      this.q = dat.q;
      this.plotx = dat.plotx;
      this.sumy = dat.sumy;
      this.avgy = dat.avgy;
      this.y = dat.y;
      this.statCount = dat.statCount;
      this.ploty = dat.ploty;
      this.m = dat.m;
      this.plotm = dat.plotm;
      this.err = dat.err;
      this.w = dat.w;
      this.re = dat.re;
      this.count = dat.count;
      this.scaledx = dat.scaledx;
      this.scaledy = dat.scaledy;
      this.scaledm = dat.scaledm;
      for (int i=0;i<maxNSubModel;i++) {
          this.submodel[i] = dat.submodel[i];
          this.plotSubmodel[i] = dat.plotSubmodel[i];
      }
      if (dat.numExtraInd > 0) {
          this.numExtraInd = dat.numExtraInd;
          this.extraX = new double[this.numExtraInd];
          for (int i = 0; i < this.numExtraInd;i++) this.extraX[i] = dat.extraX[i];
      }
  }

   public void setX(double x) {
       this.x = x;
   }

   /**
    * Sets weight 1/sqrt(y) for positive y, so y 4 gives w 0.5; zero or negative y gives weight 1.
    */
   public void setY(double y) {
      this.y = y;
      if (y > 0.0) this.setW(1.0/Math.sqrt(y));
      else this.setW(1.0);
   }

   public void setXY(double x,double y) {
      this.setX(x);
      this.setY(y);

   }

   public void setW(double w) {
       this.w = w;
   }

   /**
    * Zero or negative counts become 0; call this before setEx, which relies on the count.
    */
   public void setNE(int n) {
       if (n>0)  this.numExtraInd = n;
       else      this.numExtraInd = 0;
   }

   /**
    * Copies the first numExtraInd values into a new array; null or too-short input is ignored,
    * leaving any earlier extraX in place.
    */
   public void setEx(double[] ex) {
       if (this.numExtraInd <= 0) return;
       if (ex == null) return;
       if (ex.length < this.numExtraInd) return;
       this.extraX = new double[this.numExtraInd];
       for (int i = 0; i < this.numExtraInd;i++) this.extraX[i] = ex[i];

   }

}
