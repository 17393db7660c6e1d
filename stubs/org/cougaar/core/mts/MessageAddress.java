// Stand-in for the host agent framework (org.cougaar), which no registry serves: a plain version that lets the project run.
package org.cougaar.core.mts;

import java.io.Serializable;

/** The address of an agent; equal when the address strings are. */
public class MessageAddress implements Serializable
{
    private String _address;

    private MessageAddress(String address) { _address = address; }

    public static MessageAddress getMessageAddress(String address) { return new MessageAddress(address); }

    public String getAddress() { return _address; }

    public String toAddress() { return _address; }

    public boolean equals(Object o)
    {
        return o instanceof MessageAddress && ((MessageAddress)o)._address.equals(_address);
    }

    public int hashCode() { return _address.hashCode(); }

    public String toString() { return _address; }
}
