package safe.util;

import java.util.Hashtable;

/**
 * Published on the blackboard so that it outlives a restart: maps each destination MessageAddress
 * to the Vector of SAFERelays queued for it, its head first.
 */
public class OutgoingRelayTable
    extends Hashtable
{
}
