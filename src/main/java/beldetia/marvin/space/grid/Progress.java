package beldetia.marvin.space.grid;

import beldetia.marvin.space.ProgressBarInterface;

/**
 * The share [from, to] of a progress bar that one step of the surface pipeline reports into.
 */
class Progress {
    private ProgressBarInterface bar;
    private int from, to;

    void set(ProgressBarInterface bar, int from, int to) {
        this.bar = bar;
        this.from = from;
        this.to = to;
    }

    /** Reports the fraction done (0..1) of this step. */
    void report(double fraction) {
        if (bar != null)
            bar.setValue(from + (int) Math.round((to - from) * Math.min(1, Math.max(0, fraction))));
    }
}
