// Stand-in for the host agent framework (org.cougaar), which no registry serves: a plain version that lets the project run.
package org.cougaar.core.blackboard;

/** Told by the blackboard when something it holds has changed; its clients act in signalNotify. */
public class SubscriptionWatcher
{
    public void signalNotify(int event) { }

    public void clearSignal() { }
}
