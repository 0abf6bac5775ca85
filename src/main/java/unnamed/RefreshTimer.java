package unnamed;

/**
 * A one-shot timer whose fire time can be moved while it waits. It runs its task once, when the
 * clock passes the fire time, unless it is cancelled first.
 */
final class RefreshTimer extends Thread {

    private final Runnable task;
    private long fireTime;
    private boolean cancelled;

    RefreshTimer(final Runnable task) {
        this.task = task;
    }

    /**
     * Sets the time (System.currentTimeMillis) at which the task runs; a time in the past makes it
     * run at once.
     */
    final synchronized void setFireTime(final long time) {
        fireTime = time;
        notify();
    }

    final synchronized void cancel() {
        cancelled = true;
        notify();
    }

    public final void run() {
        synchronized (this) {
            long wait;
            while (!cancelled && (wait = fireTime - System.currentTimeMillis()) > 0) {
                try {
                    wait(wait);
                } catch (InterruptedException e) {
                    return;
                }
            }
            if (cancelled) {
                return;
            }
        }
        // The task runs outside the lock, since it cancels this timer itself.
        task.run();
    }
}
