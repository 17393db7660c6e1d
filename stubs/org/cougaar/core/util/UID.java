// Stand-in for the host agent framework (org.cougaar), which no registry serves: a plain version that lets the project run.
package org.cougaar.core.util;

import java.io.Serializable;

public class UID implements Serializable
{
    private long _id;

    public UID(long id) { _id = id; }

    public boolean equals(Object o) { return o instanceof UID && ((UID)o)._id == _id; }

    public int hashCode() { return Long.hashCode(_id); }

    public String toString() { return "UID" + _id; }
}
