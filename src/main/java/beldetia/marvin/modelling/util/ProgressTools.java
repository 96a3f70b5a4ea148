package beldetia.marvin.modelling.util;

import beldetia.marvin.util.MProgressMonitor;

/** Progress monitor helpers: splitting a monitor by weights and adapting MProgressMonitor. */
public class ProgressTools {
    private static final int FORK_RANGE = 10000;

    /**
     * Splits parent into weights.length children. The parent is set to a range of FORK_RANGE, and
     * child i covers the share weights[i] / sum of it, after the shares of the children before it.
     */
    public static ProgressMonitor[] forkPM(final ProgressMonitor parent, double[] weights, String[] names) {
        double sum = 0;
        for (double w : weights) {
            sum += w;
        }
        parent.init(FORK_RANGE);
        ProgressMonitor[] r = new ProgressMonitor[weights.length];
        double start = 0;
        for (int i = 0; i < weights.length; i++) {
            final double from = (sum > 0) ? start / sum : 0;
            final double share = (sum > 0) ? weights[i] / sum : 0;
            start += weights[i];
            r[i] = new ProgressMonitor() {
                int max = 1;

                public void init(int m) {
                    max = Math.max(m, 1);
                }

                public void set(int v) {
                    parent.set((int) (FORK_RANGE * (from + share * Math.min(v, max) / max)));
                }

                public void close() {
                    set(max);
                }
            };
        }
        return r;
    }

    /**
     * Forwards progress to an MProgressMonitor, and raises the canceller when the user cancels
     * there.
     */
    public static class MProgressMonitorHolder implements ProgressMonitor {
        private final MProgressMonitor mpm;
        private final String note;
        private final Canceller canceller;
        private int max = 0;

        public MProgressMonitorHolder(MProgressMonitor mpm, String note, Canceller canceller) {
            this.mpm = mpm;
            this.note = note;
            this.canceller = canceller;
        }

        public void init(int max) {
            this.max = max;
            mpm.initProgressMonitor(note, 0, max);
        }

        public void set(int value) {
            mpm.setProgressValue(value);
            if (mpm.isCanceled() && canceller != null) {
                canceller.set();
            }
        }

        public void close() {
            mpm.setProgressValue(max);
        }
    }
}
