// Stand-in for the host agent framework (org.cougaar), which no registry serves: a plain version that lets the project run.
package org.cougaar.core.service;

/** Debug output is off; warnings and errors go to standard error. */
public class LoggingService
{
    public boolean isDebugEnabled() { return false; }
    public void debug(String message) { System.err.println("DEBUG " + message); }
    public boolean isWarnEnabled() { return true; }
    public void warn(String message) { System.err.println("WARN " + message); }
    public boolean isErrorEnabled() { return true; }
    public void error(String message) { System.err.println("ERROR " + message); }
}
