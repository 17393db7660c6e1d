// Stand-in for the reference implementation of the agent services API (ri.*), which no registry serves.
package ri.util;

import java.util.LinkedList;

/** A thread-safe first-in first-out queue whose readers can wait for an element. */
public class MessageQueue
{
    private LinkedList<Object> _elements = new LinkedList<Object>();

    public synchronized void enqueue(Object element)
    {
        _elements.addLast(element);
        notifyAll();
    }

    /** Waits until an element is there. */
    public synchronized Object dequeue() throws InterruptedException
    {
        while (_elements.isEmpty())
            wait();
        return _elements.removeFirst();
    }

    /** Waits at most millis for an element, and gives null when none came. */
    public synchronized Object dequeue(long millis) throws InterruptedException
    {
        long end = System.currentTimeMillis() + millis;
        for (long left = millis; _elements.isEmpty() && left > 0; left = end - System.currentTimeMillis())
            wait(left);
        return _elements.poll();
    }

    public synchronized int length() { return _elements.size(); }
}
