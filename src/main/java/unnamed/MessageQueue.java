package unnamed;

import java.util.Vector;

/**
 * A first-in first-out queue of requests, safe to use from several threads. The connection also
 * uses it as the monitor it waits on for new requests.
 */
public final class MessageQueue {
    private final Vector items = new Vector();

    public synchronized void add(Object item) {
        this.items.addElement(item);
    }

    public synchronized void addFirst(Object item) {
        this.items.insertElementAt(item, 0);
    }

    /**
     * The first item, or null when the queue is empty.
     */
    public synchronized Object peek() {
        return this.items.isEmpty() ? null : this.items.firstElement();
    }

    /**
     * Removes and returns the first item, or null when the queue is empty.
     */
    public synchronized Object removeFirst() {
        Object item = this.peek();
        if (item != null) {
            this.items.removeElementAt(0);
        }
        return item;
    }

    /**
     * Removes and returns the last item, or null when the queue is empty.
     */
    public synchronized Object removeLast() {
        if (this.items.isEmpty()) {
            return null;
        }
        Object item = this.items.lastElement();
        this.items.removeElementAt(this.items.size() - 1);
        return item;
    }

    public synchronized boolean isEmpty() {
        return this.items.isEmpty();
    }

    public synchronized int size() {
        return this.items.size();
    }

    public synchronized void clear() {
        this.items.removeAllElements();
    }
}
