package unnamed;

final class QueueWorker extends Thread
{

    private final TaskQueue queue;

    QueueWorker(TaskQueue queue)
    {
        this.queue = queue;
    }

    /**
     * Runs tasks until nextTask returns null, then the thread ends.
     */
    public final void run()
    {
        Runnable r = null;
        do if ((r = TaskQueue.nextTask(queue)) != null)
        {
            r.run();
        } else
        {
            return;
        }
        while (true);
    }
}
