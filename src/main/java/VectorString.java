//////////////////////////////////////////////////////////////////////////////////
public class VectorString {
	public String drawString;
	public float x, y;
	public VectorString(String st, float xx, float yy) {
		// Takes its own String copy; a null st throws NullPointerException.
		drawString = new String(st);
		x=xx;
		y=yy;
	}
	public VectorString makeCopy() {
		return new VectorString(drawString, x, y);
	}
	public void rescale(double scaleValue) {
		// Scales the position about the origin, computing in double and then narrowing back to
		// float.
		x=(float)(x*scaleValue);
		y=(float)(y*scaleValue);
	}
}
