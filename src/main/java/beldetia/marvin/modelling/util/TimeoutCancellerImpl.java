package beldetia.marvin.modelling.util;

import beldetia.marvin.util.CallbackIface;

/**
 * Cancelled by set() or when the time limit (ms, 0 = none) has passed since construction. With a
 * ping callback, a daemon thread calls it every 100 ms until cancelled or stopped.
 */
public class TimeoutCancellerImpl implements Canceller {
    private final long deadline;
    private volatile boolean cancelled = false;
    private Thread pinger;

    public TimeoutCancellerImpl(long ms) {
        deadline = (ms > 0) ? System.currentTimeMillis() + ms : Long.MAX_VALUE;
    }

    public boolean isCancelled() {
        if (!cancelled && System.currentTimeMillis() > deadline) {
            cancelled = true;
        }
        return cancelled;
    }

    public void set() {
        cancelled = true;
    }

    public void reset() {
        cancelled = false;
    }

    public void setPing100ms(final CallbackIface ping) {
        Thread t = new Thread("Clean3D progress") {
            public void run() {
                while (!isCancelled()) {
                    ping.callback("ping", null);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        t.setDaemon(true);
        t.start();
        pinger = t;
    }

    /** Stops the ping thread and waits until it has made its last call. */
    public void stopPing() {
        if (pinger != null) {
            pinger.interrupt();
            try {
                pinger.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
