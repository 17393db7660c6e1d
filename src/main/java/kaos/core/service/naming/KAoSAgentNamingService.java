package kaos.core.service.naming;

import kaos.core.util.UniqueIdentifier;

import ri.acr.AcrAgentName;

/** Gives agents their names. */
public class KAoSAgentNamingService
{
    /** Each call gives a new, unique name. */
    public AcrAgentName createAgentName()
    {
        // Random UUID text, so names do not collide across calls or restarts.
        return new AcrAgentName(UniqueIdentifier.GenerateUID());
    }
}
