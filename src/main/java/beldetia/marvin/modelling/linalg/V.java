package beldetia.marvin.modelling.linalg;

/**
 * this class supplies methods for basic vector operations.
 * 
 */
public class V {

	/**
	 * computes the square of a given vector (ie. dot product of it with itself)
	 * 
	 * @param v
	 *            vector to calculate
	 * @return dot product of vector with itself as double
	 */
	public static double dot(double[] v) {
		// An empty array gives 0.0; a null array throws before the loop starts.
		double sum = 0.0;
		for (int i = 0; i < v.length; i++) {
			sum += v[i] * v[i];
		}
		return sum;
	}

	/**
	 * computes the square distance of two given vectors
	 * 
	 * @param v
	 *            one point
	 * @param w
	 *            another point
	 * @return the squared distance of the v and w vectors as double
	 */
	public static double vectLenSquare(double[] v, double[] w) {
		// Unequal lengths act as if the shorter one were padded with zeros, so the extra elements
		// count in full. For example v = {1, 2} and w = {1} give {0, 2} and a result of 4.
		return dot(minus(v, w));
	}

	/**
	 * computes the dot product of two given vectors
	 * 
	 * @param v
	 *            first vector
	 * @param w
	 *            second vector
	 * @return v and w vectors dot product
	 */
	public static double dot(double[] v, double[] w) {
		// calculating dot product (v o w)
		int lenV = v.length;
		int lenW = w.length;
		double sum = 0.0;
		// Only the common prefix is summed, so extra elements of the longer vector are ignored.
		// For example {1, 2, 3} and {4, 5} give 4 + 10 = 14.
		int maxlen = (lenV < lenW ? lenV : lenW);
		for (int i = 0; i < maxlen; i++) {
			sum += v[i] * w[i];
		}
		return sum;
	}

	/**
	 * scales a given vector by a given value
	 * 
	 * @param d
	 *            value to scale by
	 * @param v
	 *            vector to scale
	 * @return scaled vector as an array
	 */
	public static double[] dot(double d, double[] v) {
		// d * V
		int i, vlen = v.length;
		// A new array is returned and v is left unchanged.
		double[] w = new double[vlen];
		for (i = 0; i < vlen; i++) {
			w[i] = d * v[i];
		}
		return w;
	}

	/**
	 * computes the cross product of two given vectors
	 * 
	 * @param v
	 *            first vector
	 * @param w
	 *            second vector
	 * @return v and w vectors cross product as an array
	 */
	public static double[] vectProd(double[] v, double[] w) {
		// vector product; missing or short inputs are padded with zeros
		double[] u = new double[3];
		double[] a;
		// A null input or one shorter than 3 is copied into a zero-padded array of length 3. A
		// longer input is read in place, and only its first three elements are used. For example v
		// = {1, 0} and w = {0, 1} give {0, 0, 1}.
		if (v == null) {
			a = new double[3];
		} else {
			if (v.length < 3) {
				a = new double[3];
				for (int i = 0; i < v.length; i++) {
					a[i] = v[i];
				}
			} else {
				a = v;
			}
		}
		double[] b;
		if (w == null) {
			b = new double[3];
		} else {
			if (w.length < 3) {
				b = new double[3];
				for (int i = 0; i < w.length; i++) {
					b[i] = w[i];
				}
			} else {
				b = w;
			}
		}
		u[0] = a[1] * b[2] - a[2] * b[1];
		u[1] = a[2] * b[0] - a[0] * b[2];
		u[2] = a[0] * b[1] - a[1] * b[0];
		return u;
	}

	/**
	 * allocates (if necessary) and calculates result of the arithmetic
	 * operation v + w
	 * 
	 * @param v
	 *            first vector
	 * @param w
	 *            second vector
	 * @return array of doubles
	 */
	public static double[] plus(double[] v, double[] w) {
		return plus(v, w, null);
	}

	/**
	 * calculates an arithmetic operation of sort v + w
	 * 
	 * @param v
	 *            first vector
	 * @param w
	 *            second vector
	 * @param res
	 *            The result array allocated before calculation. Its allocated
	 *            length should be greater than the maximum of the lengths of v
	 *            and w
	 * @returns: The result array
	 */
	public static double[] plus(double[] v, double[] w, double[] res) {
		// When the lengths are equal, a is w and b is v, and the tail loop runs zero times.
		double[] a = v.length < w.length ? v : w; // a is the shorter, b is the
													// longer
		double[] b = (a == v ? w : v);
		// before calculation allocate result (it is allowed to be v or w as
		// well!)
		if (res == null || res.length < b.length) {
			res = new double[b.length];
		}
		for (int i = 0; i < a.length; i++) {
			res[i] = v[i] + w[i];
		}
		// adding the refraining of longer one
		for (int i = a.length; i < b.length; i++) {
			// Entries of res beyond b.length are left as they were.
			res[i] = b[i];
		}
		return res;
	}

	/**
	 * calculates v = v + w in place. the lengths can differ, only the elements
	 * up to the shorter length are updated.
	 * 
	 * @param v
	 *            first vector
	 * @param w
	 *            second vector
	 */
	public static void plusWriteBackToa(double[] v, double[] w) {
		double[] a = v.length < w.length ? v : w; // a is the shorter
		int i;
		for (i = 0; i < a.length; i++) {
			v[i] += w[i];
		}
	}

	/**
	 * calculates an arithmetic operation of sort v - w
	 * 
	 * @param v
	 *            first vector
	 * @param w
	 *            second vector
	 * @return result of the vector difference as an array
	 */
	public static double[] minus(double[] v, double[] w) {
		double[] a = v.length < w.length ? v : w; // a is the shorter, b is the
													// longer
		double[] b = (a == v ? w : v);
		// The sign of the tail depends on which vector is longer. For example v = {1} and w = {1,
		// 2} give {0, -2}, while v = {1, 2} and w = {1} give {0, 2}.
		double[] res = new double[b.length];
		int i;
		for (i = 0; i < a.length; i++) {
			res[i] = v[i] - w[i];
		}
		if (b == w) {
			// adding the refraining of longer one
			for (i = a.length; i < b.length; i++) {
				res[i] = -w[i];
			}
		} else {
			// adding the refraining of longer one
			for (i = a.length; i < b.length; i++) {
				res[i] = v[i];
			}
		}
		return res;
	}

	/**
	 * @param v
	 *            vector to negate
	 * @return a vector of sort -v
	 */
	public static double[] minus(double[] v) {
		// result is -v
		int i;
		double res[] = new double[v.length];
		for (i = 0; i < v.length; i++) {
			res[i] = -v[i];
		}
		return res;
	}

	/**
	 * calculates v = v - w in place. the lengths can differ, only the elements
	 * up to the shorter length are updated.
	 * 
	 * @param v
	 *            first vector
	 * @param w
	 *            second vector
	 */
	public static void minusWriteBackToa(double[] v, double[] w) {
		double[] a = v.length < w.length ? v : w; // a is the shorter
		int i;
		// calculating v = v - w
		for (i = 0; i < a.length; i++) {
			v[i] -= w[i];
		}
	}

	/**
	 * calculates the dot product of two given vectors using the third vector as
	 * a dot product metric tensor
	 * 
	 * @param v
	 *            first vector
	 * @param w
	 *            second vector
	 * @param g
	 *            third vector as a dot product metric tensor
	 * @return a result of the dot product as double
	 */
	public static double dotUsingMetric(double[] v, double[] w, double[] g) {
		double sum = 0.0;
		// g acts as a diagonal metric, and the sum runs over the shortest of the three arrays. For
		// example v = {1, 2}, w = {3, 4} and g = {2, 1} give 6 + 8 = 14.
		int len = Math.min(Math.min(v.length, w.length), g.length);
		for (int i = 0; i < len; i++) {
			sum += v[i] * w[i] * g[i];
		}
		return sum;
	}

	/**
	 * calculates the dot product of a given vector with itself using the
	 * second vector as a dot product metric tensor
	 * 
	 * @param v
	 *            first vector
	 * @param g
	 *            second vector as a dot product metric tensor
	 * @return a result of the dot product as double
	 */
	public static double dotUsingMetric(double[] v, double[] g) {
		// v o g o v
		return dotUsingMetric(v, v, g);
	}

	/**
	 * calculates the dot product of two given vectors using the third vector as
	 * a dot product metric tensor
	 * 
	 * @param v
	 *            first vector
	 * @param w
	 *            second vector
	 * @param g
	 *            third vector as a dot product metric tensor
	 * @return a result of the dot product as double
	 */
	public static double dot(double[] v, double[] w, double[] g) {
		// dot product in a variable metric
		double sum = 0.0;
		// The loop is bounded by g alone, so v and w must be at least as long as g or indexing
		// throws.
		for (int i = 0; i < g.length; i++) {
			sum += v[i] * w[i] * g[i];
		}
		return sum;
	}

	/**
	 * normalizes a given vector using a given parameter
	 * 
	 * @param v
	 *            vector to normalize
	 * @param d
	 *            value to normalize by
	 */
	public static void normalize(double[] v, double d) {
		// normalize
		for (int i = 0; i < v.length; i++) {
			// A zero divisor is replaced by 1, which leaves v unchanged instead of filling it with
			// NaN or infinity. A negative d also flips the direction.
			v[i] /= d == 0.0 ? 1.0 : d;
		}
	}

	/**
	 * normalizes a given vector
	 * 
	 * @param v
	 *            vector to normalize
	 */
	public static void normalize(double[] v) {
		// A zero vector stays zero because of the zero-divisor guard.
		normalize(v, Math.sqrt(dot(v)));
	}

	/**
	 * sets the values of the given vector to zero
	 * 
	 * @param v
	 *            vector to zeroize
	 */
	public static void setZero(double[] v) {
		for (int i = 0; i < v.length; i++) {
			v[i] = 0.0;
		}
	}

	/**
	 * copies the values of a source vector to the destination vector
	 * 
	 * @param dest
	 *            destination vector
	 * @param src
	 *            source vector
	 */
	public static void copyV(double[] dest, double[] src) {
		int i;
		// Only the overlapping prefix is copied. Extra source elements are dropped, and extra
		// destination elements are zeroed by the next loop.
		for (i = 0; i < dest.length && i < src.length; i++) {
			dest[i] = src[i];
		}
		for (i = src.length; i < dest.length; i++) {
			dest[i] = 0;
		}
	}

	/**
	 * scales a given vector by a given value and stores the result in a
	 * provided result vector
	 * 
	 * @param v
	 *            vector to scale
	 * @param d
	 *            scale value
	 * @param res
	 *            result vector
	 * @return the scaled vector
	 */
	public static double[] scale(double[] v, double d, double[] res) {
		// With a null res, a new array of v's length is allocated. A shorter res gets only its
		// first res.length entries written, and a longer res keeps its tail. Passing v as res
		// scales in place.
		if (res == null) {
			res = new double[v.length];
		}
		int min = Math.min(v.length, res.length);
		for (int i = 0; i < min; i++) {
			res[i] = d * v[i];
		}
		return res;
	}

	/**
	 * @see public static double[] scale(double[] v, double d, double[] res)
	 */
	public static double[] scale(double[] v, double d) {
		return scale(v, d, null);
	}

}
