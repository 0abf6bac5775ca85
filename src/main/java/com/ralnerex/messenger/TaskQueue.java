package com.ralnerex.messenger;

import java.util.Vector;

import unnamed.CachedStripImage;

/**
 * A serial queue of tasks that can only be executed by the task queue thread.
 * After all the tasks are drained, the task queue thread will
 * exit but can be started again immediately should any task is submitted.
 */
final class TaskQueue implements Runnable {

	private Thread kicker; // the worker thread, null while no thread is running

	private Vector tasks = new Vector(); // pending tasks

	private Vector idle = new Vector();	// tasks pending on collection

	private static TaskQueue inst;

	private TaskQueue() {}

	public static synchronized TaskQueue getInstance() {

		if(inst==null) {
			inst = new TaskQueue();
		}

		return inst;
	}

	/**
	 * While the queue is empty, idle sources are unloaded as long as free memory stays below
	 * 5*1024 = 5120 bytes. The loop then sleeps 200 ms and exits only if still empty.
	 */
	public final void run() {
		while(true) {
			while(tasks.isEmpty()) {
				System.gc();
				for(int i=0; i<idle.size() && Runtime.getRuntime().freeMemory()<5*1024; i++) {
					CachedStripImage t = (CachedStripImage) idle.elementAt(i);
					if (t.releaseIfStale()) {
						idle.removeElement(t);
						i--; // the next source has moved into slot i
						System.gc(); // hint the GC to collect something, not necessary to succeed
					}
				}

				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {}

				// The check and the clearing of kicker share enqueue's lock. A task added
				// meanwhile is either seen here or starts a new thread.
				synchronized (this) {
					if (tasks.isEmpty()) {
						// dismiss the kicker thread if we have nothing
						// to kick anymore
						kicker = null;
						return;
					}
				}
			}
			
			// The task stays at the head until load returns. It then moves to idle so it can be
			// unloaded later under memory pressure.
			CachedStripImage t = (CachedStripImage) tasks.firstElement();
			t.load();
			tasks.removeElement(t);

			idle.addElement(t);
		}
	}

	protected final synchronized void enqueue(CachedStripImage task) {
		tasks.addElement(task);

		// make sure we always have a kicker thread running
		if (kicker == null) {
			(kicker = new Thread(this)).start();
		}
	}

}
