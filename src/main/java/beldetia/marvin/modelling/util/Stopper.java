/*
 * Sums elapsed wall-clock milliseconds over start/stop pairs; started is the current interval's
 * start time, or -1 while stopped.
 */
package beldetia.marvin.modelling.util;

/** Accumulating stopwatch: laptime() is the sum of all start-stop intervals in ms. */
public class Stopper {
    private long started = -1;
    private long total = 0;
    private boolean startInvoked = false;

    public Stopper(boolean start) {
        if (start) {
            start();
        }
    }

    public void start() {
        startInvoked = true;
        // A second start while already running keeps the first start time, so no time is counted
        // twice.
        if (started < 0) {
            started = System.currentTimeMillis();
        }
    }

    public void stop() {
        if (started >= 0) {
            total += System.currentTimeMillis() - started;
            started = -1;
        }
    }

    public long laptime() {
        // A running interval is included without stopping it.
        return total + (started >= 0 ? System.currentTimeMillis() - started : 0);
    }

    public boolean isStartInvoked() {
        return startInvoked;
    }
}
