// Stand-in for the host agent framework (org.cougaar), which no registry serves: a plain version that lets the project run.
package org.cougaar.core.service;

import java.util.concurrent.atomic.AtomicLong;

import org.cougaar.core.util.UID;

/** Gives a new UID on each call, unique within this program. */
public class UIDService
{
    private static AtomicLong _last = new AtomicLong();

    public UID nextUID() { return new UID(_last.incrementAndGet()); }
}
