/*
 * Runs a Function on its own thread and lets getResult wait until timeout milliseconds have passed
 * since the thread started. If the task has finished by then, its result is returned; otherwise
 * the thread is stopped and InterruptedException is thrown.
 */
package beldetia.marvin.modules.nameexport;

public class TimeLimitedTask extends Thread {
    int timeout;
    Function function;
    public Object result;
    long startTime;

    public TimeLimitedTask(int timeout, Function function) {
        this.timeout = timeout;
        this.function = function;
    }

    public void start() {
        super.start();
        // The clock starts just after the thread is launched, so the deadline counts from then.
        this.startTime = System.currentTimeMillis();
    }

    public void run() {
        this.result = this.function.run();
    }

    public Object getResult() throws InterruptedException {
        // getResult starts a task that has not been started yet.
        if (this.getState() == Thread.State.NEW) {
            this.start();
        }

        // time left before the timeout expires
        long remaining = (long)this.timeout + this.startTime - System.currentTimeMillis();
        // Thread.join(0) would wait with no limit, so join is called only while time is left.
        if (remaining > 0L) {
            this.join(remaining);
        }

        // A task still running at the deadline is stopped with Thread.stop before the exception is
        // thrown.
        if (this.isAlive()) {
            this.stop();
            throw new InterruptedException("Timeout after " + this.timeout + "ms");
        } else {
            return this.result;
        }
    }

    public interface Function {
        Object run();
    }
}
