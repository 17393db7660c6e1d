// Stand-in for the host agent framework (org.cougaar), which no registry serves: a plain version that lets the project run.
package org.cougaar.core.service;

import java.util.ArrayList;
import java.util.Collection;

import org.cougaar.core.blackboard.IncrementalSubscription;
import org.cougaar.core.blackboard.SubscriptionWatcher;
import org.cougaar.util.UnaryPredicate;

/**
 * One in-memory, thread-safe store. It stands for the blackboards of two agents that talk and
 * for the relay delivery between them: a relay one agent publishes is seen here by the other.
 * Transactions are per thread; when one that published or subscribed anything closes, every
 * registered watcher is signaled.
 */
public class BlackboardService
{
    private ArrayList<Object> _objects = new ArrayList<Object>();
    private ArrayList<SubscriptionWatcher> _watchers = new ArrayList<SubscriptionWatcher>();
    /** Per thread, while its transaction is open: whether it has changed anything. */
    private ThreadLocal<boolean[]> _changed = new ThreadLocal<boolean[]>();

    public void openTransaction()
    {
        if (_changed.get() != null)
            throw new IllegalStateException("a transaction is already open in this thread");
        _changed.set(new boolean[1]);
    }

    public void closeTransactionDontReset()
    {
        boolean changed = transaction()[0];
        _changed.remove();
        if (changed)
        {
            ArrayList<SubscriptionWatcher> watchers;
            synchronized (this)
            {
                watchers = new ArrayList<SubscriptionWatcher>(_watchers);
            }
            for (SubscriptionWatcher watcher : watchers)
                watcher.signalNotify(0);
        }
    }

    /** The objects that match now. */
    public synchronized Collection query(UnaryPredicate predicate)
    {
        ArrayList<Object> matches = new ArrayList<Object>();
        for (Object o : _objects)
            if (predicate.execute(o))
                matches.add(o);
        return matches;
    }

    /**
     * Returns an empty subscription that never fills, unlike Cougaar, whose subscription holds the
     * matching objects with their added, changed and removed lists.
     */
    public IncrementalSubscription subscribe(UnaryPredicate predicate)
    {
        transaction()[0] = true;
        return new IncrementalSubscription();
    }

    public void publishAdd(Object o)
    {
        transaction()[0] = true;
        synchronized (this)
        {
            _objects.add(o);
        }
    }

    public void publishChange(Object o)
    {
        transaction()[0] = true;
    }

    public void publishRemove(Object o)
    {
        transaction()[0] = true;
        synchronized (this)
        {
            _objects.remove(o);
        }
    }

    public synchronized void registerInterest(SubscriptionWatcher watcher)
    {
        _watchers.add(watcher);
    }

    private boolean[] transaction()
    {
        boolean[] changed = _changed.get();
        if (changed == null)
            throw new IllegalStateException("no transaction is open in this thread");
        return changed;
    }
}
