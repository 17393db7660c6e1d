// Stand-in for the host agent framework (org.cougaar), which no registry serves: a plain version that lets the project run.
package org.cougaar.core.blackboard;

public interface BlackboardClient
{
    String getBlackboardClientName();
    long currentTimeMillis();
    boolean triggerEvent(Object event);
}
