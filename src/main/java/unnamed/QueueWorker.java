/*
 * Thread that runs tasks taken one at a time from its TaskQueue through TaskQueue.nextTask until
 * that returns null.
 */
package unnamed;

final class QueueWorker extends Thread
{

    private final TaskQueue queue;

    QueueWorker(TaskQueue queue)
    {
        this.queue = queue;
    }

    public final void run()
    {
        Runnable task = null;
        do if ((task = TaskQueue.nextTask(queue)) != null)
        {
            task.run();
        } else
        {
            return;
        }
        while (true);
    }
}
