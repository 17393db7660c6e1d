// Stand-in for the host agent framework (org.cougaar), which no registry serves: a plain version that lets the project run.
package org.cougaar.util;

public interface TriggerModel
{
    void initialize();
    void load();
    void start();
    void trigger();
}
