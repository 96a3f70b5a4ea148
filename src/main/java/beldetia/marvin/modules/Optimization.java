package beldetia.marvin.modules;

import java.util.BitSet;

/**
 * Gradient minimiser: limited-memory BFGS with a backtracking (Armijo) line search. It stops when
 * the root-mean-square gradient falls below the tolerance, when no step lowers the function, or
 * after the iteration limit. A canceller stops it early, and can hold it (canIStep false) between
 * steps.
 */
public class Optimization {
    /** A differentiable function of the variables in getVariablesScratch(). */
    public interface FunctionOptimization {
        double[] getVariablesScratch();

        double[] getGradientsScratch();

        /** Bits 0 or 3: value; bit 1: also the gradient into getGradientsScratch(). */
        double GetFunction(BitSet flags);

        /** Called after every accepted step. */
        void stepDone();
    }

    /** Order of elements for quickSort. */
    public interface Sortable {
        boolean isGreater(int a, int b);

        void swap(int a, int b);
    }

    private static final int MEMORY = 7;
    private static final int MAX_ITERATIONS = 2000;
    private static final double MAX_STEP = 0.3;

    private final FunctionOptimization funct;
    private final Clean3D.ProgressTool.Canceller canceller;
    public int laststepcount = 0;

    public Optimization(FunctionOptimization f) {
        this(f, null);
    }

    public Optimization(FunctionOptimization f, Clean3D.ProgressTool.Canceller canceller) {
        funct = f;
        this.canceller = canceller;
    }

    public FunctionOptimization getFunct() {
        return funct;
    }

    private double eval(double[] g) {
        BitSet b = new BitSet(4);
        b.set(0);
        b.set(3);
        b.set(1);
        double v = funct.GetFunction(b);
        System.arraycopy(funct.getGradientsScratch(), 0, g, 0, g.length);
        return v;
    }

    private static double dot(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++) {
            s += a[i] * b[i];
        }
        return s;
    }

    /**
     * Minimises the function from the current variables and returns the final value; the
     * variables hold the minimum found. method selects the algorithm in older callers; every
     * value uses L-BFGS.
     */
    public double GradOpt(int method, double tolerance) {
        double[] x = funct.getVariablesScratch();
        int n = x.length;
        laststepcount = 0;
        if (n == 0) {
            return 0;
        }
        double[] g = new double[n], gNew = new double[n], dir = new double[n], x0 = new double[n];
        double[][] s = new double[MEMORY][n], y = new double[MEMORY][n];
        double[] rho = new double[MEMORY], alpha = new double[MEMORY];
        int stored = 0, head = 0;
        double f = eval(g);
        for (int it = 0; it < MAX_ITERATIONS; it++) {
            if (Math.sqrt(dot(g, g) / n) < tolerance) {
                break;
            }
            if (canceller != null) {
                while (!canceller.isCancelled() && !canceller.canIStep()) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return f;
                    }
                }
                if (canceller.isCancelled()) {
                    break;
                }
            }
            // two-loop recursion: dir = -H g
            for (int i = 0; i < n; i++) {
                dir[i] = -g[i];
            }
            for (int k = 0; k < stored; k++) {
                int j = (head - 1 - k + MEMORY) % MEMORY;
                alpha[j] = rho[j] * dot(s[j], dir);
                for (int i = 0; i < n; i++) {
                    dir[i] -= alpha[j] * y[j][i];
                }
            }
            if (stored > 0) {
                int j = (head - 1 + MEMORY) % MEMORY;
                double gamma = dot(s[j], y[j]) / dot(y[j], y[j]);
                for (int i = 0; i < n; i++) {
                    dir[i] *= gamma;
                }
            }
            for (int k = stored - 1; k >= 0; k--) {
                int j = (head - 1 - k + MEMORY) % MEMORY;
                double beta = rho[j] * dot(y[j], dir);
                for (int i = 0; i < n; i++) {
                    dir[i] += (alpha[j] - beta) * s[j][i];
                }
            }
            double slope = dot(dir, g);
            if (slope >= 0) {
                // not a descent direction: restart with steepest descent
                for (int i = 0; i < n; i++) {
                    dir[i] = -g[i];
                }
                slope = -dot(g, g);
                stored = 0;
            }
            double maxd = 0;
            for (int i = 0; i < n; i++) {
                maxd = Math.max(maxd, Math.abs(dir[i]));
            }
            double step = (maxd > MAX_STEP) ? MAX_STEP / maxd : 1.0;
            System.arraycopy(x, 0, x0, 0, n);
            double fNew = f;
            boolean accepted = false;
            for (int ls = 0; ls < 30; ls++) {
                for (int i = 0; i < n; i++) {
                    x[i] = x0[i] + step * dir[i];
                }
                fNew = eval(gNew);
                if (fNew <= f + 1e-4 * step * slope) {
                    accepted = true;
                    break;
                }
                step *= 0.5;
            }
            if (!accepted) {
                System.arraycopy(x0, 0, x, 0, n);
                eval(g);
                break;
            }
            for (int i = 0; i < n; i++) {
                s[head][i] = x[i] - x0[i];
                y[head][i] = gNew[i] - g[i];
            }
            double sy = dot(s[head], y[head]);
            if (sy > 1e-16) {
                rho[head] = 1 / sy;
                head = (head + 1) % MEMORY;
                stored = Math.min(stored + 1, MEMORY);
            }
            System.arraycopy(gNew, 0, g, 0, n);
            f = fNew;
            laststepcount++;
            funct.stepDone();
        }
        return f;
    }

    /** Sorts positions lo..hi ascending by s.isGreater. */
    public static void quickSort(int lo, int hi, Sortable s) {
        while (lo < hi) {
            int p = lo + (hi - lo) / 2, i = lo;
            // move the pivot to hi and partition
            s.swap(p, hi);
            for (int k = lo; k < hi; k++) {
                if (!s.isGreater(k, hi)) {
                    s.swap(k, i++);
                }
            }
            s.swap(i, hi);
            if (i - lo < hi - i) {
                quickSort(lo, i - 1, s);
                lo = i + 1;
            } else {
                quickSort(i + 1, hi, s);
                hi = i - 1;
            }
        }
    }
}
