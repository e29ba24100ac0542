/**
 * Bessel functions of the first kind, J_n(x), of integer order, for the Bessel fit models, the
 * thin disk and the cylinders.
 */
final class Bessel {
	/**
	 * Up to this |x| the power series is summed; beyond it the Hankel asymptotic expansion gives
	 * J0 and J1, and upward recurrence the higher orders.
	 */
	private static final double SERIESLIMIT = 12.0;
	private static final double TINY = 1.e-17;

	private Bessel() {
	}

	/**
	 * J_n(x). The order is rounded to the nearest integer; J_-n = (-1)^n J_n and J_n(-x) =
	 * (-1)^n J_n(x).
	 */
	public static double getValue(double x, double order) {
		int n = (int) Math.round(order);
		double sign = 1.0;
		if (n < 0) {
			n = -n;
			if (n % 2 == 1) sign = -sign;
		}
		if (x < 0.0) {
			x = -x;
			if (n % 2 == 1) sign = -sign;
		}
		return sign * positiveJn(n, x);
	}

	/**
	 * J1(x)/x, which tends to 1/2 at x = 0. 2*J1(x)/x is the amplitude of a disk of radius
	 * x/q.
	 */
	public static double besselOneXOverX(double x) {
		double ax = Math.abs(x);
		if (ax < 1.e-8) return 0.5 - x * x / 16.0;
		return positiveJn(1, ax) / ax;
	}

	/**
	 * The argument x*R at which a control point sets the scale R of J_n(x*R): the first
	 * maximum of J_n for n >= 1, and 1.5 for J0, which has fallen to about half there (the same
	 * 1.5 the shape models use).
	 */
	public static double getGoodScalePosition(double order) {
		int n = Math.abs((int) Math.round(order));
		if (n == 0) return 1.5;
		// The first maximum lies above n, where the derivative (J_n-1 - J_n+1)/2 turns negative.
		double step = 0.05;
		double lo = n;
		double hi = lo + step;
		while (derivative(n, hi) > 0.0) {
			lo = hi;
			hi += step;
		}
		for (int i = 0; i < 50; i++) {
			double mid = 0.5 * (lo + hi);
			if (derivative(n, mid) > 0.0) lo = mid;
			else hi = mid;
		}
		return 0.5 * (lo + hi);
	}

	private static double derivative(int n, double x) {
		return 0.5 * (positiveJn(n - 1, x) - positiveJn(n + 1, x));
	}

	/** J_n(x) for n >= 0 and x >= 0. */
	private static double positiveJn(int n, double x) {
		if (x <= SERIESLIMIT || n >= x) return series(n, x);
		double jm = hankel(0, x);
		if (n == 0) return jm;
		double j = hankel(1, x);
		// Upward recurrence J_k+1 = 2k/x J_k - J_k-1 is stable while k < x.
		for (int k = 1; k < n; k++) {
			double jp = 2.0 * k / x * j - jm;
			jm = j;
			j = jp;
		}
		return j;
	}

	/** Sum over k of (-1)^k (x/2)^(2k+n) / (k! (k+n)!). */
	private static double series(int n, double x) {
		double half = 0.5 * x;
		double term = 1.0;
		for (int i = 1; i <= n; i++) term *= half / i;
		double sum = term;
		double biggest = Math.abs(term);
		double halfSquared = half * half;
		for (int k = 1; k < 1000; k++) {
			term *= -halfSquared / (k * (double) (k + n));
			sum += term;
			double a = Math.abs(term);
			if (a > biggest) biggest = a;
			else if (a <= TINY * biggest) break;
		}
		return sum;
	}

	/**
	 * Hankel's expansion J_n(x) = sqrt(2/(pi x)) (P cos(chi) - Q sin(chi)), chi = x - (n/2 +
	 * 1/4) pi, summed until its terms stop falling; for x > 12 the error is below 1e-10.
	 */
	private static double hankel(int n, double x) {
		double mu = 4.0 * n * n;
		double p = 1.0;
		double q = 0.0;
		double term = 1.0;
		double last = Double.MAX_VALUE;
		for (int k = 1; k < 40; k++) {
			double odd = 2 * k - 1;
			term *= (mu - odd * odd) / (k * 8.0 * x);
			double a = Math.abs(term);
			if (a >= last || a < TINY) break;
			last = a;
			// Terms k = 1, 2, 3, 4 ... go to Q, -P, -Q, P ...
			switch (k % 4) {
			case 1: q += term; break;
			case 2: p -= term; break;
			case 3: q -= term; break;
			default: p += term; break;
			}
		}
		double chi = x - (0.5 * n + 0.25) * Math.PI;
		return Math.sqrt(2.0 / (Math.PI * x)) * (p * Math.cos(chi) - q * Math.sin(chi));
	}
}
