// Stand-in for the reference implementation of the agent services API (ri.*), which no registry serves.
package ri.acr;

import java.io.Serializable;

public class AcrAgentName implements Serializable
{
    private String _name;

    public AcrAgentName(String name) { _name = name; }

    public String getName() { return _name; }
}
