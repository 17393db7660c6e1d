// Stand-in for the host agent framework (org.cougaar), which no registry serves: a plain version that lets the project run.
package org.cougaar.core.blackboard;

/** Told by the blackboard when something it holds has changed. */
public class SubscriptionWatcher
{
    protected boolean _signaled = false;

    public synchronized void signalNotify(int event) { _signaled = true; }

    public synchronized void clearSignal() { _signaled = false; }
}
