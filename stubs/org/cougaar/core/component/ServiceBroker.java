// Stand-in for the host agent framework (org.cougaar), which no registry serves: a plain version that lets the project run.
package org.cougaar.core.component;

import java.util.Hashtable;

/** Gives each requestor the service added for a class. */
public class ServiceBroker
{
    private Hashtable<Class, Object> _services = new Hashtable<Class, Object>();

    public void addService(Class serviceClass, Object service) { _services.put(serviceClass, service); }

    public boolean hasService(Class serviceClass) { return _services.containsKey(serviceClass); }

    public Object getService(Object requestor, Class serviceClass, Object revokedListener)
    {
        return _services.get(serviceClass);
    }
}
