package unnamed;

import java.util.Vector;

/**
 * A first-in first-out queue of Runnables run one after another by a QueueWorker thread. The
 * worker ends when the queue runs dry and a new one starts with the next task.
 */
public final class TaskQueue {

    private final Vector tasks = new Vector();

    private QueueWorker worker;

    public final synchronized void enqueue(final Runnable task) {
        tasks.addElement(task);
        if (worker == null) {
            (worker = new QueueWorker(this)).start();
        }
    }

    /**
     * Takes the next task off the queue; null when it is empty, and the worker then ends.
     */
    static Runnable nextTask(final TaskQueue queue) {
        synchronized (queue) {
            if (queue.tasks.isEmpty()) {
                queue.worker = null;
                return null;
            }
            final Runnable task = (Runnable) queue.tasks.firstElement();
            queue.tasks.removeElementAt(0);
            return task;
        }
    }
}
