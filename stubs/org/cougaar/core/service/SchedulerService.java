// Stand-in for the host agent framework (org.cougaar), which no registry serves: a plain version that lets the project run.
package org.cougaar.core.service;

/** The service the trigger models are given; these trigger models run on threads of their own. */
public class SchedulerService
{
}
