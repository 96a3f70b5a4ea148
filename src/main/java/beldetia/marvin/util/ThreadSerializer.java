package beldetia.marvin.util;

import java.util.Vector;

/**
 * Runs tasks one after the other on a worker thread, in the order they were pushed. When the
 * queue runs empty, the task given to {@link #setLast} runs once. Callers that push a task and
 * set the last one together hold {@link #getLock} meanwhile.
 */
public class ThreadSerializer {
    private final Object lock = new Object();
    private final Vector queue = new Vector();
    private Runnable last = null;
    private Thread worker = null;

    /** The lock guarding the queue. */
    public Object getLock() {
        return lock;
    }

    /** Queues a task and starts the worker if it is not running. */
    public void push(Runnable r) {
        synchronized (lock) {
            queue.addElement(r);
            if (worker == null) {
                worker = new Thread(new Runnable() {
                    public void run() {
                        work();
                    }
                }, "ThreadSerializer");
                worker.setDaemon(true);
                worker.start();
            }
        }
    }

    /** Sets the task to run when the queue runs empty. */
    public void setLast(Runnable r) {
        synchronized (lock) {
            last = r;
        }
    }

    /** Waits until every queued task, and the last one, have run. */
    public void waitFor() {
        synchronized (lock) {
            while (worker != null && worker != Thread.currentThread()) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    private void work() {
        while (true) {
            Runnable r;
            synchronized (lock) {
                if (!queue.isEmpty()) {
                    r = (Runnable) queue.remove(0);
                } else if (last != null) {
                    r = last;
                    last = null;
                } else {
                    worker = null;
                    lock.notifyAll();
                    return;
                }
            }
            try {
                r.run();
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }
    }
}
