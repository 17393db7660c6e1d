// Stand-in for the host agent framework (org.cougaar), which no registry serves: a plain version that lets the project run.
package org.cougaar.core.blackboard;

/** What subscribing gives; these subscribers query the blackboard when they are signaled. */
public class IncrementalSubscription
{
}
